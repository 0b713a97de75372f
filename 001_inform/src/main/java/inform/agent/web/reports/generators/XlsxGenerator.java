/*
 * Converts a report Document into an .xlsx workbook with Apache POI's streaming SXSSF API, one
 * sheet per document section. generateHeaders sets the HTTP content type and the attachment file
 * name. generateBody builds the workbook and writes it to the output stream: for each section it
 * sets up paging, protection, headers, footers and column widths, then generateComponents passes
 * paragraphs, tables and page breaks to generateParagraph, generateTable and generateCell. A
 * SheetInfo record carries the running row and column counts for the current sheet, and
 * generateBody must set wb, sheet and dataFormat before those helpers run. Fonts and cell styles
 * are cached under computed int hashes, so equal formatting reuses one workbook entry.
 */
package inform.agent.web.reports.generators;

import inform.adt.InformException;
import inform.adt.collections.Cursor;
import inform.adt.collections.IntHashMap;
import inform.adt.collections.IntegerList;
import inform.agent.db.types.DataType;
import inform.agent.scripts.PageFormatLibrary;
import inform.agent.web.reports.controls.PageNumbers;
import inform.agent.web.reports.controls.ReportPageOrientation;
import inform.agent.web.reports.document.DocBorders;
import inform.agent.web.reports.document.DocCell;
import inform.agent.web.reports.document.DocColumn;
import inform.agent.web.reports.document.DocColumns;
import inform.agent.web.reports.document.DocComponent;
import inform.agent.web.reports.document.DocImage;
import inform.agent.web.reports.document.DocPageBreak;
import inform.agent.web.reports.document.DocParagraph;
import inform.agent.web.reports.document.DocRow;
import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.DocTable;
import inform.agent.web.reports.document.DocText;
import inform.agent.web.reports.document.Document;
import inform.agent.web.reports.document.Type;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.VerticalAlign;

import java.awt.Color;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.poifs.crypt.CryptoFunctions;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.PaperSize;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.Units;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPrintSetup;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlToken;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetView;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorkbookProtection;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

/**
 * Holds state for one generation run. _frozenRows and _isFrozenRows are reset after each sheet,
 * while _frozenCols keeps the largest fixed column count seen across the whole workbook. The font
 * and style caches are shared by every sheet.
 */
public class XlsxGenerator implements WebReportGenerator {

  /**
   * Set once correctParagraphs has run for the current sheet and cleared at the start of each
   * section. This way paragraph rows are merged at most once per sheet: either early, when a table
   * reaches CRITICAL_ROW_INDEX, or after the sheet's components are generated.
   */
  private boolean parCorrected = false;
  /**
   * When a table's running row index reaches exactly this value, generateTable merges the
   * paragraph rows written so far instead of waiting for the end of the sheet.
   */
  private static final int CRITICAL_ROW_INDEX = 50;
  /**
   * Row access window of the SXSSFWorkbook. Rows older than the last 15000 are flushed to disk and
   * getRow returns null for them, so code that revisits earlier rows (span filling,
   * correctParagraphs) can only reach rows still inside this window.
   */
  private static final int MAX_UNFLUSHED_ROW_COUNT = 15000;

  /**
   * Running per-sheet state. rowCount is the next free row index, and colCount grows as addNewCell
   * creates cells at or beyond it.
   */
  private static class SheetInfo {
    int rowCount = 0;
    int colCount = 0;
    /**
     * Set by generateComponents before any component is written, so a sheet with any table keeps
     * its configured width for column 0 even for paragraphs that come before the table.
     */
    boolean hasTables = false;
    SXSSFSheet sheet = null;
    /**
     * Row index of each paragraph row, in creation order; correctParagraphs later merges these
     * rows across colCount columns.
     */
    IntegerList paraRowIndexes = new IntegerList(16);
    /**
     * Line-align value of each paragraph, kept in the same order as paraRowIndexes.
     */
    IntegerList paraRowLineAlignes = new IntegerList(16);
    /**
     * Page width of the section in millimetres; used as a paragraph's width when its line align is
     * 0.
     */
    double sheetWidth = 0.0;
    /**
     * Running sum of the section's configured column widths.
     */
    double sheetColWidths = 0.0;
  }

  /**
   * Created in generateBody; generateCell resolves number format strings through it, so it must
   * exist before any cell is generated.
   */
  private DataFormat dataFormat = null;

  private final Document doc;
  private final String caption;
  /**
   * Streaming workbook created by each generateBody call; convertToXSSFFont throws when it is
   * still null.
   */
  private SXSSFWorkbook wb;
  /**
   * Current sheet. generateCell places pictures on this field rather than on info.sheet;
   * generateBody points both at the same sheet.
   */
  private SXSSFSheet sheet;
  /**
   * Largest table column count over all sections; it sizes the second dimension of the
   * grouped-columns matrix.
   */
  private int NC;
  private int _frozenCols = 0;
  /**
   * One past the row index of the last header row (rowType 1) in the first table on the sheet that
   * has header rows; 0 means no frozen rows.
   */
  private int _frozenRows = 0;
  private boolean _isFrozenRows = false;

  /**
   * The caption is URL-encoded as UTF-8 and '+' is turned back into a space, so it can go into the
   * filename* header. For example, "a b&c" becomes "a+b%26c" and then "a b%26c"; a literal '+' is
   * encoded as %2B and is left as it is.
   */
  public XlsxGenerator(Document doc, String caption) throws Exception {
    this.doc = doc;
    this.caption = URLEncoder.encode(caption, "UTF-8").replace('+', ' ');
  }

  /**
   * The int packs red in the low byte, green in the next byte and blue in the third. For example,
   * 0x0000FF gives (255, 0, 0), which is red. For 0 the RGB bytes are set explicitly to black
   * after construction.
   */
  private XSSFColor convertToXSSFColor(int c) throws InformException {
    XSSFColor result = new XSSFColor(new Color(c & 0xFF, (c >> 8) & 0xFF, (c >> 16) & 0xFF));
    if (c == 0) {
      result.setRGB(new byte[] {0x00, 0x00, 0x00});
    }
    return result;
  }

  /**
   * Returns a cached workbook font when one with the same name, size, style and colour hash
   * exists. Otherwise it creates a font and registers it. Style bits: 0x01 bold, 0x02 italic, 0x04
   * single underline, 0x08 strikeout.
   */
  private XSSFFont convertToXSSFFont(Font font) throws InformException {
    if (wb == null) {
      throw new InformException("Попытка получения шрифта у несозданного Workbook объекта");
    }
    int idx = getFontIndex(font);
    if (idx != -1) {
      return (XSSFFont) wb.getFontAt((short) idx);
    }
    XSSFFont newFont = (XSSFFont) wb.createFont();
    newFont.setColor(convertToXSSFColor(font.getColor()));
    newFont.setBold((font.getStyle() & 0x01) != 0);
    newFont.setFontHeightInPoints((short) font.getSize());
    // An empty name leaves POI's default font name on the new font.
    if (! font.getName().isEmpty()) {
       newFont.setFontName(font.getName());
    }
    newFont.setItalic((font.getStyle() & 0x02) != 0);
    newFont.setStrikeout((font.getStyle() & 0x08) != 0);
    newFont.setUnderline((font.getStyle() & 0x04) != 0 ? XSSFFont.U_SINGLE : XSSFFont.U_NONE);
    // Records the new font's index under the same hash that getFontIndex looks up.
    addFontToFontTable(font, newFont.getIndex());
    return newFont;
  }

  /**
   * WIDTH maps to JUSTIFY, and any other unlisted value falls back to LEFT.
   */
  private HorizontalAlignment convertToXSSFHorAlign(HorizontalAlign val) {
    switch (val) {
      case LEFT:
        return HorizontalAlignment.LEFT;
      case CENTER:
        return HorizontalAlignment.CENTER;
      case RIGHT:
        return HorizontalAlignment.RIGHT;
      case WIDTH:
        return HorizontalAlignment.JUSTIFY;
      default:
        return HorizontalAlignment.LEFT;
    }
  }

  /**
   * MIDDLE maps to CENTER and BASELINE to JUSTIFY; anything else falls back to TOP.
   */
  private VerticalAlignment convertToXSSVertFAlign(VerticalAlign val) {
    switch (val) {
      case TOP:
        return VerticalAlignment.TOP;
      case BOTTOM:
        return VerticalAlignment.BOTTOM;
      case MIDDLE:
        return VerticalAlignment.CENTER;
      case BASELINE:
        return VerticalAlignment.JUSTIFY;
      default:
        return VerticalAlignment.TOP;
    }
  }

  /**
   * Border codes 0 to 5 map to none, dotted, thin, medium, thick and double; any other code gives
   * no border.
   */
  private BorderStyle convertToXSSFBorderStyle(int val) {
    switch (val) {
      case 0: return BorderStyle.NONE;
      case 1: return BorderStyle.DOTTED;
      case 2: return BorderStyle.THIN;
      case 3: return BorderStyle.MEDIUM;
      case 4: return BorderStyle.THICK;
      case 5: return BorderStyle.DOUBLE;
      default: return BorderStyle.NONE;
    }
  }

  /**
   * Creates the cell and adds one to colCount when idx is at or past the current count. For
   * example, colCount 3 and idx 3 give colCount 4.
   */
  private SXSSFCell addNewCell(int  idx, SXSSFRow row, XlsxGenerator.SheetInfo info) {
    if (idx > info.colCount - 1) {
      info.colCount += 1;
    }
    return row.createCell(idx);
  }

  /**
   * Writes one DocCell at (rowIdx, cellIdx). It builds rich text from the cell value and TEXT
   * components, anchors any images, and stores the cell as a formula, a number or rich text. It
   * then derives a number format and reuses or creates a cached style. The style is returned so
   * generateTable can apply it to the placeholder cells covered by spans.
   */
  private XSSFCellStyle generateCell(DocCell c, DocRow r, SXSSFRow row, int rowIdx, int cellIdx, XlsxGenerator.SheetInfo info) throws InformException {
    SXSSFCell cell = addNewCell(cellIdx, row, info);
    boolean isNum = false;
    DataType dataType = c.getDataType();
    boolean isFormatSeparateThausand = c.isCellFormatSeparateThausand();
    boolean isKeepTailZero = c.isCellFormatKeepTailZero();
    int formatScale = c.getCellFormatScale();
    // Holds the plain cell value, then each TEXT component's text replaces it; the formula and
    // number decisions below use only the last string seen.
    String text = "";
    XSSFRichTextString content = new XSSFRichTextString();
    if (! c.isCellValueEmpty()) {
      text = c.getCellValue().asText();
      content.append(text);
    }
    for (DocComponent cm : c.components()) {
      switch (cm.getType()) {
        case TEXT: {
          DocText t = (DocText) cm;
          text = t.getText();
          content.append(text, convertToXSSFFont(t.getFont()));
          break;
        }
        // Image type 3 is added as WMF, type 4 as EMF, and every other type as DIB.
        case IMAGE: {
          DocImage im = (DocImage) cm;
          byte[] data = im.getImageContent();
          if (data != null) {
            int pictureIdx = 0;
            if (im.getImageType() != 4 && im.getImageType() != 3) {
              pictureIdx = wb.addPicture(data, Workbook.PICTURE_TYPE_DIB);
            }
            else if (im.getImageType() == 3) {
              pictureIdx = wb.addPicture(data, Workbook.PICTURE_TYPE_WMF);
            }
            else {
              pictureIdx = wb.addPicture(data, Workbook.PICTURE_TYPE_EMF);
            }
            // Shrinks the column span while the image is narrower than the column group starting
            // at cellIdx. For example, colSpan 3, with the image narrower than the 3-column and
            // 2-column groups but not the 1-column group, ends at 1. The clamp keeps at least one
            // column.
            DocTable table = c.getTable();
            double imWidth = im.getWidth();
            int colSpan = c.colSpan();
            while (imWidth < table.getColGroupWidth(cellIdx, colSpan)) {
              colSpan -= 1;
            }
            if (colSpan < 1) {
              colSpan = 1;
            }
            CreationHelper helper = wb.getCreationHelper();
            ClientAnchor anchor = helper.createClientAnchor();
            // MOVE_DONT_RESIZE makes the picture move with its cells without being stretched when
            // they are resized.
            anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_DONT_RESIZE); // TODO как режим выбирается
            // The anchor starts at the top-left of the cell. The end offsets are the image's width
            // and height converted from mm to points to EMU, measured inside the last anchored
            // column and row.
            anchor.setCol1(cellIdx);
            anchor.setCol2(cellIdx + colSpan - 1);
            anchor.setRow1(rowIdx);
            anchor.setRow2(rowIdx + c.rowSpan() - 1);
            anchor.setDx1(Units.toEMU(0));
            anchor.setDy1(Units.toEMU(0));
            anchor.setDx2(Units.toEMU(mm2pt(im.getWidth())));
            anchor.setDy2(Units.toEMU(mm2pt(im.getHeight())));
            // Reuses the sheet's existing drawing, so all pictures on a sheet share one patriarch,
            // and creates it only the first time.
            Object drawingPatriarch = sheet.getDrawingPatriarch();
            if (drawingPatriarch == null) {
              drawingPatriarch = sheet.createDrawingPatriarch();
            }
            ((Drawing) drawingPatriarch).createPicture(anchor, pictureIdx);

            // Only a row with no fixed height holding a single-row cell is grown to the picture
            // height; the row is never shrunk.
            if (r.getHeight() == 0 && c.rowSpan() == 1) {
              float picHeight = mm2pt(im.getHeight());
              if (picHeight > row.getHeightInPoints()) {
                row.setHeightInPoints(picHeight);
              }
            }
            doc.addImage(im);
          }
          break;
        }
        // A nested paragraph or table inside a cell stops the whole generation with an exception.
        case PARAGRAPH:
        case TABLE: {
          throw new InformException("Попытка вставки таблицы в ячейку");
        }
      }
    }
    // A cell is treated as a number only when it has text and its data type is FLOAT or INTEGER.
    isNum = (! text.isEmpty()) && (dataType == DataType.FLOAT || dataType == DataType.INTEGER);
    // A formula flag wins over the numeric path; the text is used as the formula string unchanged.
    if (! text.isEmpty() && c.isCellFormula()) {
      cell.setCellType(CellType.FORMULA);
      cell.setCellFormula(text);
    }
    else {
      if (isNum) {
          int intVal = 0;
          double dblVal = 0;
          try {
            // With thousand separators the text is written with spaces, such as "1 234", which is
            // reduced to "1234" before parsing.
            if (isFormatSeparateThausand) {
              text = text.replace(" ", "");
            }
            // INTEGER values go through Integer.parseInt, so text with a decimal point or outside
            // int range, such as "3000000000", fails and the cell keeps its rich-text content.
            if (dataType == DataType.INTEGER) {
              intVal = Integer.parseInt(text);
            }
            else {
              dblVal = Double.parseDouble(text);
            }
          }
          catch (NumberFormatException nfe) {
            isNum = false;
          }
          if (isNum) {
            cell.setCellType(CellType.NUMERIC);
            if (dataType == DataType.INTEGER) {
              cell.setCellValue(intVal);
            } else {
              cell.setCellValue(dblVal);
            }
          }
      }
      if (! isNum) {
        cell.setCellValue(content);
      }
    }
    // The format string is built only for numeric cells and stays empty for text and formulas.
    String fmtStr = "";
    if (isNum) {
      // The "#,##" prefix followed by "0" gives "#,##0", Excel's grouped-integer pattern.
      if (isFormatSeparateThausand) {
        fmtStr = "#,##";
      }
      if (dataType == DataType.INTEGER) {
        fmtStr += "0";
      }
      else {
        // The decimal places come from the digits after '.', unless a format scale is given and
        // trailing zeros must be kept. For example, "12.50" gives 2 places, so the format is
        // "0.00", or "#,##0.00" with separators. A scale of 3 with keep-tail-zero gives "0.000".
        int p = text.indexOf('.');
        int realScale = 0;
        if (p != -1) {
          realScale = text.length() - p - 1;
        }
        if (formatScale >= 0 && isKeepTailZero) {
          realScale = formatScale;
        }
        if (isFormatSeparateThausand || realScale >= 0) {
          fmtStr += "0";
          if (realScale > 0) {
            fmtStr += ".";
            for (int i = 0; i < realScale; i ++) {
              fmtStr += "0";
            }
          }
        }
      }
    }
    // The number format index is part of the style key, so cells that look alike but have
    // different formats get separate styles.
    int idx = getStyleIndex(c, dataFormat.getFormat(fmtStr));
    // A cache hit applies the existing style and creates no new one, which keeps the workbook's
    // style count down.
    if (idx != -1) {
      XSSFCellStyle stl = (XSSFCellStyle) wb.getCellStyleAt(idx);
      cell.setCellStyle(stl);
      return stl;
    }
    XSSFCellStyle style = (XSSFCellStyle) wb.createCellStyle();
    // A data format is set only for numeric cells; other styles keep the default format.
    if (! fmtStr.isEmpty()) {
      style.setDataFormat(dataFormat.getFormat(fmtStr));
    }
    // Orientation 1 becomes a rotation of 90, and any other non-zero value becomes 180.
    if (c.getTextOrientation() != 0) {
      int buff;
      if (c.getTextOrientation() == 1) {
        buff = 90;
      }
      else {
        buff = 180;
      }
      style.setRotation((short) buff);
    }
    style.setAlignment(convertToXSSFHorAlign(c.horizontalAlign()));
    style.setVerticalAlignment(convertToXSSVertFAlign(c.verticalAlign()));
    // The indent is the left margin halved and truncated; for example, a margin of 5 gives 2.5 and
    // then 2.
    style.setIndention((short) (int) (c.getCellMargins().getLeft() / 2d));
    style.setWrapText(c.isCellWordWrap());
    int bgColor = c.getEffectiveColor();
    // для 0x1FFFFFFF и белого цвета заливка не задаётся
    if (bgColor != 0x1FFFFFFF && bgColor != 0xFFFFFF) {
      style.setFillForegroundColor(convertToXSSFColor(bgColor));
      style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    }
    style.setFont(convertToXSSFFont(c.getFont()));
    // The packed border int is split by DocBorders into a style and a colour for each side; the
    // colours are resolved through the document.
    int b = c.borders();
    style.setBorderBottom(convertToXSSFBorderStyle(DocBorders.bottomStyle(b)));
    style.setBottomBorderColor(convertToXSSFColor(DocBorders.bottomColor(doc, b)));
    style.setBorderLeft(convertToXSSFBorderStyle(DocBorders.leftStyle(b)));
    style.setLeftBorderColor(convertToXSSFColor(DocBorders.leftColor(doc, b)));
    style.setBorderRight(convertToXSSFBorderStyle(DocBorders.rightStyle(b)));
    style.setRightBorderColor(convertToXSSFColor(DocBorders.rightColor(doc, b)));
    style.setBorderTop(convertToXSSFBorderStyle(DocBorders.topStyle(b)));
    style.setTopBorderColor(convertToXSSFColor(DocBorders.topColor(doc, b)));
    // Registers the new style under the same key used by the lookup above, so the next matching
    // cell reuses it.
    addStyleToStyleTable(c, dataFormat.getFormat(fmtStr), style.getIndex());
    cell.setCellStyle(style);
    return style;
  }

  /**
   * An open outline level during table generation. hide_kind comes from the row just before the
   * level opened: 0 means no group, 2 means a collapsed group, and any other non-zero value means
   * an expanded group.
   */
  private static class Level {
    public int beginRow; // Номер сроки (в excel) начала уровня
    public int hide_kind;

    public Level(int beginRow, int hide_kind) {
      this.beginRow = beginRow;
      this.hide_kind = hide_kind;
    }
  }

  /**
   * A row group collected while a table is written and applied to the sheet after the table's last
   * row.
   */
  private static class Group {
    public int beginRow;
    public int endRow;
    public boolean collapsed;

    public Group(int beginRow, int endRow, boolean collapsed) {
      this.beginRow = beginRow;
      this.endRow = endRow;
      this.collapsed = collapsed;
    }
  }

  /**
   * Removes every level deeper than level, deepest first, and turns each one with a non-zero
   * hide_kind into a group ending at lastRow. For example, with levels 0 to 3 open and level 1,
   * levels 3 and 2 are closed. Level 0 is never removed.
   */
  private void closeLevels(ArrayList<Level> Levels, ArrayList<Group> Groups, int level, int lastRow, XlsxGenerator.SheetInfo info) {

    // Все уровни, что выше нужного - закрываем...
    for (int i = Levels.size() - 1; i > level; i --) {
      Level L = Levels.get(i);
      if (L.hide_kind != 0) {
        Groups.add(new Group(L.beginRow, lastRow, L.hide_kind == 2));
      }

      Levels.remove(i);
    }
  }

  /**
   * Writes a table's rows starting at info.rowCount and leaves advancing rowCount to the caller,
   * except for the bottom-margin spacer row. It handles row and column spans, autofilter ranges,
   * frozen header rows, and outline groups built from row levels.
   */
  private void generateTable(DocTable t, XlsxGenerator.SheetInfo info) throws InformException {
    // Frozen columns take the largest fixed_cols of any table generated so far.
    if (_frozenCols < t.fixed_cols) {
      _frozenCols = t.fixed_cols;
    }
    int curRowIndex = info.rowCount;
    int firstAutoFilterRowIndex = -1;
    int colsInFilter = 0;
    // Remaining row span for each column position; a value above 1 means a cell from a row above
    // still covers that column.
    int[] rs = new int[t.getColumns().size()];
    ArrayList<Level> Levels = new ArrayList<Level>(10);
    ArrayList<Group> Groups = new ArrayList<Group>(100);
    int prev_hide_kind = 0;
    // The base level starts at the table's first row with hide_kind 0; closeLevels never removes
    // it, so it never becomes a group.
    Levels.add(new Level(curRowIndex, 0));

    for (DocRow r : t.rows()) {
      // Calls the task host's idle hook once for each row.
      if (doc != null) {
        doc.getTask().getHost().idle();
      }
      // The row may already exist because a cell with a row span in an earlier row created it.
      SXSSFRow row = info.sheet.getRow(curRowIndex);
      if (row == null) {
        row = info.sheet.createRow(curRowIndex);
      }
      // A fixed row height in millimetres is converted to points; 0 leaves the row at its default
      // height.
      if (r.getHeight() != 0) {
        row.setHeightInPoints(mm2pt(r.getHeight()));
      }
      // Each header row moves the frozen boundary to just below itself, but only while no earlier
      // table on this sheet has already set it.
      if (r.rowType == 1 && ! _isFrozenRows) {
        _frozenRows = curRowIndex + 1;
      }
      // A run of autoFilter rows starts at the first flagged row, taking its cell count as the
      // column range, and ends at the first unflagged row. For example, flagged rows 2 to 5
      // followed by row 6 give a filter over rows 2 to 5 and columns 0 to size-1.
      if (r.autoFilter && firstAutoFilterRowIndex < 0) {
        colsInFilter = r.size();
        firstAutoFilterRowIndex = curRowIndex;
      }
      else if (! r.autoFilter && firstAutoFilterRowIndex >= 0) {
        info.sheet.setAutoFilter(new CellRangeAddress(firstAutoFilterRowIndex, curRowIndex - 1, 0, colsInFilter -1));
        colsInFilter = 0;
        firstAutoFilterRowIndex = -1;
      }
      // cellIdx is the sheet column. cs counts the DocCells still covered by the last column span
      // in this row's cell list, which holds an entry for each grid position.
      int cellIdx = 0;
      int cs = 1;
      for (DocCell c : r.getCells()) {
        // A cell covered by a column span is skipped without moving cellIdx, because cellIdx was
        // already moved past the whole span when the spanning cell was written.
        if (cs > 1) {
          cs -= 1;
          continue;
        }
        else if (rs[cellIdx] > 1) {
          rs[cellIdx] -= 1;
          cellIdx += 1;
          continue;
        }
        // A cell with a zero span takes up one column and writes nothing.
        if (c.colSpan() == 0 || c.rowSpan() == 0) {
          cellIdx += 1;
          continue;
        }
        // For example, a cell with colSpan 3 at column 1 makes the next two DocCells skipped and
        // leaves cellIdx at 4.
        cs = c.colSpan();
        rs[cellIdx] = c.rowSpan();

        XSSFCellStyle cellStyle = generateCell(c, r, row, curRowIndex, cellIdx, info);

        // Styled placeholder cells are created in the rows below so that borders and fill show
        // across the merged area. These merges use the unsafe call with no overlap check;
        // generateBody validates all regions once per sheet.
        if (c.rowSpan() > 1) {
          for (int i = 1; i < c.rowSpan(); i ++) {
            SXSSFRow tmp = info.sheet.getRow(curRowIndex + i);
            if (tmp == null) {
              tmp = info.sheet.createRow(curRowIndex + i);
            }
            SXSSFCell cell = addNewCell(cellIdx, tmp, info);
            cell.setCellStyle(cellStyle);
          }
          if (c.colSpan() == 1) {
            // если есть объединение и по столбцам, то диапазон будет указан ниже
            info.sheet.addMergedRegionUnsafe(new CellRangeAddress(curRowIndex, curRowIndex + c.rowSpan() - 1, cellIdx, cellIdx));
          }
        }
        // Placeholders to the right are filled in every spanned row; the rows below the first were
        // already created by the row-span block.
        if (c.colSpan() > 1) {
          for (int i = 0; i < c.rowSpan(); i ++) {
            SXSSFRow tmp = info.sheet.getRow(curRowIndex + i);
            for (int j = 1; j < c.colSpan(); j ++) {
              SXSSFCell cell = addNewCell(cellIdx + j, tmp, info);
              cell.setCellStyle(cellStyle);
            }
          }
          // One region covers both directions. For example, rowSpan 2 and colSpan 3 at row 10,
          // column 1 merge rows 10 to 11 and columns 1 to 3.
          int rwsn = c.rowSpan() - 1;
          info.sheet.addMergedRegionUnsafe(new CellRangeAddress(curRowIndex, curRowIndex + rwsn, cellIdx, cellIdx + c.colSpan() - 1));
          cellIdx += c.colSpan() - 1;
        }
        cellIdx += 1;
      }
      // ----------------------------------------------------------
      if (r.level > Levels.size() - 1) {
        Levels.add(new Level(curRowIndex, prev_hide_kind));
      }
      else if (r.level < Levels.size() - 1) {
        closeLevels(Levels, Groups, r.level, curRowIndex - 1, info);
      }
      // The hide_kind of a parent row decides whether the child rows after it form a group and
      // whether that group is collapsed.
      prev_hide_kind = r.hide_kind;
      // ----------------------------------------------------------
      curRowIndex += 1;
      // The check is for equality, so it fires only when the table actually passes row 50 and no
      // merge has run yet on this sheet.
      if (curRowIndex == CRITICAL_ROW_INDEX && ! parCorrected) {
        correctParagraphs(info);
      }
    }
    // Once a table with header rows is done, later tables on the same sheet no longer move the
    // freeze boundary.
    if (_frozenRows > 0) {
      _isFrozenRows = true;
    }
    // Closes every level still open at the table's last row.
    closeLevels(Levels, Groups, 0, curRowIndex - 1, info);

    // Groups are applied from last closed to first, so outer groups, which close after their inner
    // ones, are grouped before them.
    for (int i = Groups.size() - 1; i >= 0; i --) {
      Group g = Groups.get(i);
      info.sheet.groupRow(g.beginRow, g.endRow);
      if (g.collapsed) {
        info.sheet.setRowGroupCollapsed(g.beginRow, true);
      }
    }

    // A filter run still open at the end of the table extends to the last table row.
    if (firstAutoFilterRowIndex >= 0) {
      info.sheet.setAutoFilter(new CellRangeAddress(firstAutoFilterRowIndex, curRowIndex - 1, 0, colsInFilter -1));
    }
    // The spacer row sits right after the table rows; rowCount gains one here because the caller
    // adds only t.rowCount().
    if (t.bottomMargin() != 0) {
      SXSSFRow row = info.sheet.createRow(curRowIndex);
      row.setHeightInPoints(mm2pt(t.bottomMargin()));
      info.rowCount += 1;
    }
  }

  /**
   * Writes a paragraph as one row at info.rowCount with a single cell in column 0. All of its text
   * is joined into plain text in one font: the font of the first TEXT component that does not use
   * the parent font, or else the paragraph's font. The row index is recorded so correctParagraphs
   * can later merge it across the sheet's columns.
   */
  private void generateParagraph(DocParagraph p, XlsxGenerator.SheetInfo sheet) throws InformException {
    XSSFRichTextString content = new XSSFRichTextString();
    int tw = 0;
    // Post-increment: the row takes the old rowCount, so rowCount - 1 below is this row's index.
    SXSSFRow row = sheet.sheet.createRow(sheet.rowCount ++);
    if (p.getHeight() != 0) {
      row.setHeightInPoints(mm2pt(p.getHeight()));
    }
    sheet.paraRowIndexes.add((int)sheet.rowCount - 1);
    sheet.paraRowLineAlignes.add(p.getLineAlign());
    SXSSFCell cell = addNewCell(0, row, sheet);
    XSSFFont font = null;
    StringBuilder text = new StringBuilder();
    for (DocComponent cm : p.components()) {
      switch (cm.getType()) {
        case TEXT: {
          DocText t = (DocText) cm;
          String _text = t.getText();
          // Only the first component with its own font sets the cell font; fonts of later
          // components are not applied.
          if (font == null && ! t.getUseParentFont()) {
            font = convertToXSSFFont(t.getFont());
          }
          text.append(_text);
          // Sums the text widths, rounding each piece, to estimate the width column 0 needs.
          tw += (int) Math.round(t.getWidth());
          break;
        }
        case IMAGE: {
          DocImage im = (DocImage) cm;
          byte[] data = im.getImageContent();
          if (data != null) {
            int pictureIdx = 0;
            if (im.getImageType() != 4 && im.getImageType() != 3) {
              pictureIdx = wb.addPicture(data, Workbook.PICTURE_TYPE_DIB);
            }
            else if (im.getImageType() == 3) {
              pictureIdx = wb.addPicture(data, Workbook.PICTURE_TYPE_WMF);
            }
            else {
              pictureIdx = wb.addPicture(data, Workbook.PICTURE_TYPE_EMF);
            }
            CreationHelper helper = wb.getCreationHelper();
            ClientAnchor anchor = helper.createClientAnchor();
            // MOVE_AND_RESIZE makes the picture follow the cell range when rows or columns are
            // resized.
            anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE); // TODO как режим выбирается
            anchor.setCol1(0);
            // colCount is at least 1 here because the column-0 cell was created above.
            anchor.setCol2(sheet.colCount - 1);
            anchor.setRow1(sheet.rowCount - 1);
            anchor.setRow2(sheet.rowCount - 1);
            anchor.setDx1(Units.toEMU(0));
            anchor.setDy1(Units.toEMU(0));
            anchor.setDx2(Units.toEMU(mm2pt(im.getWidth())));
            anchor.setDy2(Units.toEMU(mm2pt(im.getHeight())));
            Object drawingPatriarch = sheet.sheet.getDrawingPatriarch();
            if (drawingPatriarch == null) {
              drawingPatriarch = sheet.sheet.createDrawingPatriarch();
            }
            ((Drawing) drawingPatriarch).createPicture(anchor, pictureIdx);

            // Unlike table cells, the paragraph row is grown to the picture height even when the
            // paragraph has a fixed height.
            float picHeight = mm2pt(im.getHeight());
            if (picHeight > row.getHeightInPoints()) {
              row.setHeightInPoints(picHeight);
            }
            doc.addImage(im);
          }
          break;
        }
        case TABLE: {
          throw new InformException("Попытка вставки таблицы в параграф");
        }
        case PARAGRAPH: {
          throw new InformException("Попытка вставки параграфа в параграф");
        }
      }
    }
    content.append(text.toString());
    // POI column widths are in 1/256 of a character, and two width units count as one character.
    // For example, tw 40 gives 5120, or 20 characters. With line align 0, a 210 mm page gives
    // 26880 instead.
    int w = tw * 256 / 2;
    if (p.getLineAlign() == 0) {
      w = (int)(sheet.sheetWidth * 256 / 2);
    }
    // Column 0 is only widened, never narrowed, and only on sheets without tables.
    if (! sheet.hasTables && w > 0 && sheet.sheet.getColumnWidth(0) < w) {
  		sheet.sheet.setColumnWidth(0, w);
    }
    cell.setCellValue(content);
    // Paragraph styles are created anew on each call and do not use the style cache.
    XSSFCellStyle style = (XSSFCellStyle) wb.createCellStyle();
    style.setAlignment(convertToXSSFHorAlign(p.align()));
    int bgColor = p.getEffectiveColor();
    // для 0x1FFFFFFF и белого цвета заливка не задаётся
    if (bgColor != 0x1FFFFFFF && bgColor != 0xFFFFFF) {
      style.setFillForegroundColor(convertToXSSFColor(bgColor));
      style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    }
    style.setBorderBottom(convertToXSSFBorderStyle(p.getBorders().bottomBorder.getType()));
    style.setBottomBorderColor(convertToXSSFColor(p.getBorders().bottomBorder.getColor()));
    style.setBorderLeft(convertToXSSFBorderStyle(p.getBorders().leftBorder.getType()));
    style.setLeftBorderColor(convertToXSSFColor(p.getBorders().leftBorder.getColor()));
    style.setBorderRight(convertToXSSFBorderStyle(p.getBorders().rightBorder.getType()));
    style.setRightBorderColor(convertToXSSFColor(p.getBorders().rightBorder.getColor()));
    style.setBorderTop(convertToXSSFBorderStyle(p.getBorders().topBorder.getType()));
    style.setTopBorderColor(convertToXSSFColor(p.getBorders().topBorder.getColor()));
    style.setWrapText(p.getWordWrap());
    if (font != null) {
      style.setFont(font);
    }
    else {
      style.setFont(convertToXSSFFont(p.getFont()));
    }
    cell.setCellStyle(style);
  }

  /**
   * Turns off automatic breaks and fit-to-page, then places a row break under the last written
   * row, or row 0 on an empty sheet. This runs after generateBody's page setup, so a page break
   * cancels the section's fit-to-page setting.
   */
  private void generatePageBreak(DocPageBreak pageBreak, XlsxGenerator.SheetInfo sheet) throws InformException {
    sheet.sheet.setAutobreaks(false);
    sheet.sheet.setFitToPage(false);
    int splitRow = sheet.rowCount - 1;
    if (splitRow < 0) {
      splitRow = 0;
    }
    sheet.sheet.setRowBreak(splitRow);
  }

  /**
   * The first pass sets hasTables before anything is written. The second pass dispatches each
   * component in document order; text placed directly in a section throws.
   */
  private void generateComponents(Iterable<? extends DocComponent> components, XlsxGenerator.SheetInfo sheet) throws InformException {

    for (DocComponent cm : components) {
      if (cm.getType() == Type.TABLE) {
        sheet.hasTables = true;
        break;
      }
    }

    for (DocComponent cm : components) {
      switch (cm.getType()) {
        case PARAGRAPH: {
          DocParagraph p = (DocParagraph) cm;
          generateParagraph(p, sheet);
          break;
        }
        case TABLE: {
          DocTable t = (DocTable) cm;
          generateTable((DocTable) cm, sheet);
          // generateTable writes rows but does not advance rowCount, so the table's row count is
          // added here.
          sheet.rowCount += t.rowCount();
          break;
        }
        case TEXT:
          throw new InformException("Попытка вставки текста вне параграфа");
        case PageBreak:
          generatePageBreak((DocPageBreak) cm, sheet);
          break;
      }
    }
  }

    /**
     * When the sheet has more than one column, each paragraph row is merged across columns 0 to
     * colCount-1. The column-0 style is copied to the new cells so fill and borders cover the
     * merge. Rows no longer in the streaming window are skipped. Paragraphs written after this
     * call are not merged.
     */
    private void correctParagraphs(XlsxGenerator.SheetInfo sheet) {
    if (sheet.colCount > 1) {
      for (Cursor.Integer i : sheet.paraRowIndexes) {
        SXSSFRow row = sheet.sheet.getRow(i.value);
        if (row == null) {
          continue;
        }
        int colCount = sheet.colCount;
        sheet.sheet.addMergedRegionUnsafe(new CellRangeAddress(i.value, i.value, 0, colCount - 1));
        // извлечение стиля
        XSSFCellStyle style = (XSSFCellStyle) row.getCell(0).getCellStyle();
        for (int cellIdx = 1; cellIdx < colCount; cellIdx ++) {
          SXSSFCell cell = addNewCell(cellIdx, row, sheet);
          cell.setCellStyle(style);
        }
      }
    }
    // Set even when colCount is 1 or less, so the merge is not tried again for this sheet.
    parCorrected = true;
  }

  /**
   * Switches a sheet to page break preview by editing its underlying XML view. It returns without
   * change for a null workbook or an index outside the sheet range.
   */
  private static void setPageBreakPreview(SXSSFWorkbook wb, int sheetIdx) throws Exception {
    if (wb == null) {
      return;
    }
    if (! (sheetIdx >= 0 && sheetIdx < wb.getXSSFWorkbook().getNumberOfSheets())) {
      return;
    }
    CTWorksheet worksheet = wb.getXSSFWorkbook().getSheetAt(sheetIdx).getCTWorksheet();
    CTSheetView view;
    // A sheet with no view list gets one view bound to workbook view 0 before the view is
    // replaced.
    if (worksheet.getSheetViews() == null) {
      worksheet.addNewSheetViews().addNewSheetView();
      view = worksheet.getSheetViews().getSheetViewArray(0);
      view.setWorkbookViewId(0);
    } else {
      view = worksheet.getSheetViews().getSheetViewArray(0);
    }
    XmlToken xmlToken = null;
    // The fragment replaces the first sheet view's content: it keeps workbook view 0, marks the
    // tab selected and sets the page break preview mode.
    try {
      xmlToken = XmlToken.Factory.parse(
          "<xml-fragment workbookViewId=\"0\" tabSelected=\"true\" view=\"pageBreakPreview\"/>");
    }
    catch (XmlException xe) {
      xe.printStackTrace();
    }
    view.set(xmlToken);
  }

  /**
   * Builds the whole workbook in several passes. The first pass reads protection settings, the
   * second finds the widest table per section, and the third marks grouped columns. Then each
   * section is written as a sheet, the workbook password is applied, and the result is written to
   * out.
   */
  @Override
  public void generateBody(OutputStream out, String encoding) throws Exception {
    wb = new SXSSFWorkbook(MAX_UNFLUSHED_ROW_COUNT);
    dataFormat = wb.createDataFormat();
    doc.prepareStore();
    // Each protection flag latches on the first section that enables it and keeps that section's
    // password. The workbook password is taken from the last section whose password is not empty.
    boolean useGlobalProtect = false;
    boolean useFirstSheetProtect = false;
    String globalPassword = "";
    String firstSheetPassword = "";
    String password = "";
    int sectionCount = 0;
      for (DocSection s : doc.sections()) {
          sectionCount += 1;
          if (! useFirstSheetProtect) {
              useFirstSheetProtect = s.getFirstPageProtection().getEnabled();
              firstSheetPassword = s.getFirstPageProtection().getPassword();
          }
          if (! useGlobalProtect) {
              useGlobalProtect = s.getAllPageProtection().getEnabled();
              globalPassword = s.getAllPageProtection().getPassword();
          }
          if (! s.getPassword().isEmpty()) {
              password = s.getPassword();
          }
      }
    NC = 0;
    // Widest table column count for each section; NC is the maximum of these across all sections.
    int[] sectionColCounts = new int[sectionCount];
    int sectionIdx = 0;
    for (DocSection s : doc.sections()) {
      for (DocComponent cm : s.elements()) {
        if (cm.getType() == Type.TABLE) {
          DocTable tbl = (DocTable) cm;
          DocColumns columns = tbl.getColumns();
          if (sectionColCounts[sectionIdx] < columns.size()) {
            sectionColCounts[sectionIdx] = columns.size();
          }
          if (NC < sectionColCounts[sectionIdx]) {
            NC =sectionColCounts[sectionIdx];
          }
        }
      }
      sectionIdx += 1;
    }
    // grouped[section][col] is true when any table in that section marks the column as grouped.
    boolean[][] grouped = new boolean[sectionCount][NC];
    sectionIdx = 0;
    for (DocSection s : doc.sections()) {
      for (DocComponent cm : s.elements()) {
        if (cm.getType() == Type.TABLE) {
          DocTable tbl = (DocTable) cm;
          DocColumns columns = tbl.getColumns();
          for (int i = 0; i < columns.size(); i ++) {
            DocColumn column = columns.get(i);
            if (column.getGrouped()) {
              grouped[sectionIdx][i] = true;
            }
        }
      }
    }
      sectionIdx += 1;
    }

    int idx = 0;
    for (DocSection s : doc.sections()) {
        parCorrected = false;
      idx += 1;
      // Sections with an empty caption get "Лист " followed by their 1-based section number.
      String sheetCaption = s.getPageCaption();
      if (sheetCaption.isEmpty()) {
        sheetCaption = "Лист " + idx;
      }
      sheet = wb.createSheet(sheetCaption);
      if (s.getPageBreakPreview()) {
        setPageBreakPreview(wb, idx - 1);
      }
      sheet.setDisplayGridlines(! s.getGridNotShow());
      // A global password protects every sheet; failing that, the first-sheet password protects
      // only sheet 1. An empty password gives no sheet protection.
      if (useGlobalProtect && ! "".equals(globalPassword)) {
        sheet.protectSheet(globalPassword);
      }
      else if (useFirstSheetProtect && ! "".equals(firstSheetPassword) && idx == 1) {
        sheet.protectSheet(firstSheetPassword);
      }
      // Outline summary rows are placed above and to the left, which matches groups that start on
      // the row after their parent row.
      sheet.setRowSumsBelow(false);
      sheet.setRowSumsRight(false);
      double h = s.getPageHeight();
      double w = s.getPageWidth();
      ReportPageOrientation orientation = ReportPageOrientation.PORTRAIT;
      PaperSize ps;
      // Exact portrait sizes in millimetres pick A4, A3 or A5. The same sizes with width and
      // height swapped pick landscape. Any other size falls back to A4 landscape; for example, 297
      // x 210 gives landscape A4.
      if (w == 210 && h == 297) {
          ps = PaperSize.A4_PAPER;
      }
      else if (w == 297 && h == 420) {
          ps = PaperSize.A3_PAPER;
      }
      else if (w == 148 && h == 210) {
          ps = PaperSize.A5_PAPER;
      }
      else {
          orientation = ReportPageOrientation.LANDSCAPE;
          if (w == 297 && h == 210) {
              ps = PaperSize.A4_PAPER;
          }
          else if (w == 420 && h == 297) {
              ps = PaperSize.A3_PAPER;
          }
          else if (w == 210 && h == 148) {
              ps = PaperSize.A5_PAPER;
          }
          else {
              ps = PaperSize.A4_PAPER;
          }
      }
      // When PageFormatLibrary classifies the size as its custom format, the section's own
      // orientation replaces the one guessed above.
      if (PageFormatLibrary.pageFormat(
              s.getPageWidth(), s.getPageHeight(),
              s.getOrientation() == ReportPageOrientation.LANDSCAPE).id ==
              PageFormatLibrary.PageFormat.CustomPageFormat.id) {
          orientation = s.getOrientation();
      }
      sheet.getPrintSetup().setLandscape(orientation == ReportPageOrientation.LANDSCAPE);
      sheet.getPrintSetup().setNoColor(s.getBlackAndWhite());
      ((XSSFPrintSetup)sheet.getPrintSetup()).setPaperSize(ps);
      // With no page-count limits, a fixed print scale is applied only when the section asks for
      // it; otherwise the sheet is fitted to the given page counts.
      if (s.getMaxPagesPerHeight() == 0 && s.getMaxPagesPerWidth() == 0) {
	      if (s.isUseXlsScale()) {
		      sheet.getPrintSetup().setScale(s.getScale());
	      }
      }
      else {
	      sheet.getPrintSetup().setFitHeight((short) s.getMaxPagesPerHeight());
	      sheet.getPrintSetup().setFitWidth((short) s.getMaxPagesPerWidth());
          sheet.setFitToPage(true);
      }

      // отступы
      sheet.setMargin(Sheet.LeftMargin, s.margins().getLeft() / 25d);
      // POI takes margins in inches; each section margin is divided by 25, so a margin of 20
      // becomes 0.8.
      sheet.setMargin(Sheet.RightMargin, s.margins().getRight() / 25d);
      sheet.setMargin(Sheet.TopMargin, s.margins().getTop() / 25d);
      sheet.setMargin(Sheet.BottomMargin, s.margins().getBottom() / 25d);

      // масштабирование
      sheet.setZoom(s.getZoom());

      putHeaderFooterText(sheet, s);
      // The dimension string is passed unchanged as the print area of this sheet, and an empty
      // string skips it.
      if (s.getDimension().length() != 0) {
        wb.setPrintArea(idx - 1, s.getDimension());
      }
      SheetInfo info = new SheetInfo();
      info.sheet = sheet;
      info.sheetWidth = s.getPageWidth();
      info.sheetColWidths = 0;
      int colIndex = 0;
        // Each configured width w becomes round(w * 128) in 1/256-character units; for example, 30
        // gives 3840, or 15 characters.
        for (Double width : s.widths) {
            double colWidth = width;
            info.sheetColWidths += colWidth;
            int cur = (int) Math.round(colWidth * 256 / 2);
            sheet.setColumnWidth(colIndex, cur);
            colIndex += 1;
        }
      generateComponents(s.elements(), info);
      // Merges paragraph rows now if no table reached CRITICAL_ROW_INDEX on this sheet.
      if (! parCorrected) {
        correctParagraphs(info);
      }
	    // Runs of consecutive grouped columns become one outline group each. For example, grouped
	    // columns 1, 2, 3 and 5 give groups 1 to 3 and 5 to 5.
	    int col = 0;
      while (col < sectionColCounts[idx - 1]) {
        if (! grouped[idx - 1][col]) {
          col += 1;
          continue;
        }
        int start = col;
                for (; col < sectionColCounts[idx - 1]; col += 1) {
                    if (!grouped[idx - 1][col]) {
                        break;
                    }
                }
        info.sheet.groupColumn(start, col - 1);
		  }

      // The freeze pane uses the frozen columns and header rows. The header rows are also set as
      // print-title rows repeated on each printed page.
      if (_frozenCols > 0 || _frozenRows > 0) {
        sheet.createFreezePane(_frozenCols, _frozenRows);
        if (_frozenRows > 0) {
          sheet.setRepeatingRows(new CellRangeAddress(0, _frozenRows - 1, 0, info.colCount));
        }
      }

      // Checks all merged regions that were added without validation; POI throws if any of them
      // overlap.
      sheet.validateMergedRegions();
      _frozenRows = 0;
      _isFrozenRows = false;

    }
    // Only the section password sets workbook protection. It is stored as the 16-bit legacy XOR
    // verifier, high byte first.
    if (! password.isEmpty() || ! globalPassword.isEmpty() || ! firstSheetPassword.isEmpty()) {
      XSSFWorkbook workbook = wb.getXSSFWorkbook();
      CTWorkbook ctWorkbook = workbook.getCTWorkbook();
    if (! password.isEmpty()) {
      CTWorkbookProtection protection = ctWorkbook.addNewWorkbookProtection();
      int passwordHash = CryptoFunctions.createXorVerifier1(password);
      protection.setWorkbookPassword(new byte[] {(byte) (passwordHash >> 8), (byte) passwordHash});
    }
    }
    // dispose runs in finally so SXSSF's temporary row files are removed even when writing fails.
    try {
      wb.write(out);
    }
    finally {
      wb.dispose();
    }
  }

    /**
     * Declares an xlsx attachment; the encoded caption goes into a filename* parameter with a
     * UTF-8 charset and a language tag, and an empty caption becomes "noname".
     */
    @Override
    public void generateHeaders(HttpServletResponse resp) throws Exception {
      resp.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
      resp.setHeader("Content-disposition", String.format("attachment; filename*=\"utf8'ru-ru'%s.xlsx\"", caption.isEmpty() ? "noname" : caption));
    }

    //__________________________________________________________________________
    private String getColorString(int c) throws InformException {
        // Uses the same byte packing as convertToXSSFColor and prints RRGGBB; for example,
        // 0x0000FF gives "FF0000".
        return String.format("%02X%02X%02X", c & 0xFF, (c >> 8) & 0xFF, (c >> 16) & 0xFF);
    }


    /**
     * Builds the Excel header/footer codes for a font: &"name", then &size, &K with a hex colour,
     * then &B, &I, &U and &S for the style bits. For example, Arial 10 bold with colour 0 gives
     * &"Arial"&10&K000000&B. A null font adds no codes.
     */
    private String getHeaderFontAsText(Font font) {
        //&"-,полужирный курсив"&K FF0000&18Красный шрифт.
        if (font == null) {
            return "";
        }
        String fontName = font.getName();
        int fontSize = font.getSize();
        int fontStyle = font.getStyle();
        int color = font.getColor();
        StringBuilder hfText = new StringBuilder();
        hfText.append("&\"").append(fontName).append("\"")
                .append("&").append(fontSize)
                .append("&K").append(this.getColorString(color));
        if ((fontStyle & 0x01) == 1) {
            hfText.append("&B");
        }
        if ((fontStyle & 0x02) == 2) {
            hfText.append("&I");
        }
        if ((fontStyle & 0x04) == 4) {
            hfText.append("&U");
        }
        if ((fontStyle & 0x08) == 8) {
            hfText.append("&S");
        }
        return hfText.toString();
    }

    /**
     * Appends the TEXT components of a header or footer section's paragraphs to the left, center
     * or right buffer, depending on the paragraph's alignment; any other alignment goes to the
     * left. Field kind 1 becomes &P (page number) and kind 2 becomes &N (page count). It returns
     * false only when an argument is null.
     */
    private boolean fillHeaderFooterText(DocSection section, StringBuilder left, StringBuilder center, StringBuilder right) {
        if (section != null && left != null && center != null && right != null) {
            String docTextString = "";
            for (DocComponent cm : section.elements()) {
                if (cm.getType() == Type.PARAGRAPH) {
                    DocParagraph p = (DocParagraph) cm;
                    for (DocComponent pc : p.components()) {
                        if (pc.getType() == Type.TEXT) {
                            DocText dt = (DocText) pc;
                            switch (dt.getDocumentWriterFiedKind()) {
                                case 0:
                                    docTextString = dt.getText();
                                    break;
                                case 1:
                                    docTextString = "&P";
                                    break;
                                case 2:
                                    docTextString = "&N";
                                    break;
                            }
                            switch (p.align()) {
                                case LEFT:
                                    left.append(this.getHeaderFontAsText(dt.getFont())).append(docTextString);
                                    break;
                                case CENTER:
                                    center.append(this.getHeaderFontAsText(dt.getFont())).append(docTextString);
                                    break;
                                case RIGHT:
                                    right.append(this.getHeaderFontAsText(dt.getFont())).append(docTextString);
                                    break;
                                default:
                                    left.append(this.getHeaderFontAsText(dt.getFont())).append(docTextString);
                                    break;
                            }
                        }
                    }
                }
            }
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Header parts from the first-page, other-page and all-pages sections all go into the same
     * three header buffers, and the footer parts likewise, so the sheet gets one header and one
     * footer for all pages. Page numbers go to the header for location 0 and to the footer
     * otherwise, with align 0, 1 or 2 choosing left, center or right, as the caption followed by
     * &P.
     */
    private boolean putHeaderFooterText(SXSSFSheet sheet, DocSection section) {
        if (sheet == null || section == null) {
            return false;
        }
        StringBuilder lhText = new StringBuilder();
        StringBuilder chText = new StringBuilder();
        StringBuilder rhText = new StringBuilder();
        StringBuilder lfText = new StringBuilder();
        StringBuilder cfText = new StringBuilder();
        StringBuilder rfText = new StringBuilder();
        if (section.getFirstPageHeader() != null) {
            this.fillHeaderFooterText(section.getFirstPageHeader(), lhText, chText, rhText);
        }
        if (section.getOtherPageHeader() != null) {
            this.fillHeaderFooterText(section.getOtherPageHeader(), lhText, chText, rhText);
        }
        if (section.getAllPagesHeader() != null) {
            this.fillHeaderFooterText(section.getAllPagesHeader(), lhText, chText, rhText);
        }
        if (section.getFirstPageFooter() != null) {
            this.fillHeaderFooterText(section.getFirstPageFooter(), lfText, cfText, rfText);
        }
        if (section.getOtherPageFooter() != null) {
            this.fillHeaderFooterText(section.getOtherPageFooter(), lfText, cfText, rfText);
        }
        if (section.getAllPagesFooter() != null) {
            this.fillHeaderFooterText(section.getAllPagesFooter(), lfText, cfText, rfText);
        }
        PageNumbers pn = section.getPageNumbers();
        if (pn != null && pn.enabled) {
            if (pn.location == 0) {
                switch (pn.align) {
                    case 0:
                        lhText.append(this.getHeaderFontAsText(pn.getFont()))
                                .append(pn.getCaption()).append("&P");
                        break;
                    case 1:
                        chText.append(this.getHeaderFontAsText(pn.getFont()))
                                .append(pn.getCaption()).append("&P");
                        break;
                    case 2:
                        rhText.append(this.getHeaderFontAsText(pn.getFont()))
                                .append(pn.getCaption()).append("&P");
                        break;
                    default:
                        break;
                }
            }
            else {
                switch (pn.align) {
                    case 0:
                        lfText.append(this.getHeaderFontAsText(pn.getFont()))
                                .append(pn.getCaption()).append("&P");
                        break;
                    case 1:
                        cfText.append(this.getHeaderFontAsText(pn.getFont()))
                                .append(pn.getCaption()).append("&P");
                        break;
                    case 2:
                        rfText.append(this.getHeaderFontAsText(pn.getFont()))
                                .append(pn.getCaption()).append("&P");
                        break;
                    default:
                        break;
                }
            }
        }
        sheet.getHeader().setLeft(lhText.toString());
        sheet.getHeader().setCenter(chText.toString());
        sheet.getHeader().setRight(rhText.toString());
        sheet.getFooter().setLeft(lfText.toString());
        sheet.getFooter().setCenter(cfText.toString());
        sheet.getFooter().setRight(rfText.toString());
        return true;
    }


    /**
     * One point is 25.4/72 mm; for example, 10 mm becomes about 28.35 pt.
     */
    private float mm2pt(double val) {
        return (float) (val / 0.35277777777777775d);
    }

    //__________________________________________________________________________
    // cache for fonts & cellstyles

    private void addFontToFontTable(Font font, int index) {
       // The first index stored for a hash is kept; later registrations under the same hash are
       // ignored.
       final int fontTableItemHash = getFontTableItemHash(font);
        if (fontTable.get(fontTableItemHash) == null) {
            fontTable.put(fontTableItemHash, new FontTableItem(index));
        }
    }

    private void addStyleToStyleTable(DocCell cell, short cellFormat, int index) {
        final int styleTableItemHash = getStyleTableItemHash(cell, cellFormat);
        if (styleTable.get(styleTableItemHash) == null) {
            styleTable.put(styleTableItemHash, new StyleTableItem(index));
        }
    }

    /**
     * Returns -1 when no font is cached under this font's hash.
     */
    private int getFontIndex(Font font) {
        int index = -1;
        FontTableItem item = fontTable.get(getFontTableItemHash(font));
        if (item != null) {
            index = item.getIndex();
        }
        return index;
    }

    /**
     * Returns -1 when no style is cached for this combination of cell formatting and number
     * format.
     */
    private int getStyleIndex(DocCell cell, short cellFormat) {
        int index = -1;
        StyleTableItem item = styleTable.get(getStyleTableItemHash(cell, cellFormat));
        if (item != null) {
            index = item.getIndex();
        }
        return index;
    }

    private class FontTableItem {
        private final int _index;
        public FontTableItem(int index) {
            _index = index;
        }
        public int getIndex() {
            return _index;
        }
    }

    private class StyleTableItem {
        private final int _index;
        public StyleTableItem(int index) {
            _index = index;
        }
        public int getIndex() {
            return _index;
        }
    }

    /**
     * Both caches map a computed int hash to a workbook index, and two fonts or styles count as
     * equal only by that hash.
     */
    private final IntHashMap<FontTableItem> fontTable = new IntHashMap<FontTableItem>();
    private final IntHashMap<StyleTableItem> styleTable = new IntHashMap<StyleTableItem>();

    //__________________________________________________________________________
    private int getFontTableItemHash(Font font) {
        // A 31-multiplier hash over name, size, style and colour; a null name adds 0.
        int result = 0;
    if (font.getName() != null) {
      result = font.getName().hashCode();
    }
        result = 31 * result + font.getSize();
        result = 31 * result + font.getStyle();
        result = 31 * result + font.getColor();
        return result;
    }

    /**
     * Combines every property generateCell puts on a style: alignments, orientation, the left
     * margin truncated to int, wrap, background colour, the font hash, the packed borders and the
     * number format index.
     */
    private int getStyleTableItemHash(DocCell cell, short cellFormat) {
        int result = 0;
        result = 31 * result + cell.horizontalAlign().value();
        result = 31 * result + cell.verticalAlign().value();
        result = 31 * result + cell.getTextOrientation();
        result = 31 * result + (int)cell.getCellMargins().getLeft();
        result = 31 * result + (cell.isCellWordWrap() ? 1 : 0);
        result = 31 * result + cell.getEffectiveColor();
        result = 31 * result + getFontTableItemHash(cell.getFont());
        int borders = cell.borders();
        result = 31 * result + borders;
        result = 31 * result + cellFormat;
        return result;
    }
}
