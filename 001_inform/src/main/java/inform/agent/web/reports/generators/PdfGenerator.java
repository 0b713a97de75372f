/*
 * Renders a report Document model into a PDF with PDFBox and sends it as an HTTP download.
 * generateBody walks each section, opening a page and then feeding paragraphs and tables through
 * begin/end method pairs that guard nesting with boolean flags. Collected text and image items are
 * wrapped into lines and per-page LinesGroups by makeLinesGroups, then drawn by printLinesGroup.
 * Layout runs in millimetres on one vertical axis, _y, that spans every page of a section, where
 * page n covers (n-1)*_pageHeight to n*_pageHeight; conversion to PDF points with a bottom-up
 * origin happens only at paint time. Tables are collected into a cell grid, laid out completely by
 * makeTable, bucketed by page and only then printed, so page breaks and repeated header rows are
 * settled before drawing.
 */
package inform.agent.web.reports.generators;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.agent.Ini;
import inform.agent.web.reports.controls.PageNumbers;
import inform.agent.web.reports.document.DocBorders;
import inform.agent.web.reports.document.DocCell;
import inform.agent.web.reports.document.DocComponent;
import inform.agent.web.reports.document.DocImage;
import inform.agent.web.reports.document.DocParagraph;
import inform.agent.web.reports.document.DocRow;
import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.DocTable;
import inform.agent.web.reports.document.DocText;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.TableMargins;
import inform.agent.web.utils.TextOrientation;
import inform.agent.web.utils.VerticalAlign;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;

/**
 * Holds mutable layout state for one rendering pass. Nothing is reset at the start of
 * generateBody, so counters such as _absolutePageNum, _firstSection and the font cache carry over
 * if generateBody runs twice on one instance.
 */
public class PdfGenerator implements WebReportGenerator
{
	private final Document _doc;
	/**
	 * Created anew in generateBody; every font and image loaded by this class is bound to it.
	 */
	private PDDocument _pdf;
	private PDPage _page;
	/**
	 * Content stream of the page being drawn; addPage and endSection close it, and every paint
	 * call writes into it, so it is only usable between addPage and the end of the section.
	 */
	PDPageContentStream _contentStream = null;	
	private final String _caption;
	/**
	 * Lazily filled font cache, one slot per family and style; getPDFont fills a slot the first
	 * time that combination is requested. Tahoma has only plain and bold slots, and every family
	 * other than Arial, Tahoma and Courier New shares the Times slots.
	 */
	private PDFont _arial  = null;
	private PDFont _arialbd    = null;
	private PDFont _arialbi    = null;
	private PDFont _ariali     = null;
	private PDFont _cour   = null;
	private PDFont _courbd  = null;
	private PDFont _courbi     = null;
	private PDFont _couri = null;
	private PDFont _tahoma = null;
	private PDFont _tahomabd      = null;
	private PDFont _times  = null;
	private PDFont _timesbd = null;
	private PDFont _timesbi = null;
	private PDFont _timesi = null;
    /**
     * Built on the first font cache miss, so the ini files are read at most once per generator.
     */
    private IniFile _ini = null;
    /**
     * Counter appended to "img" so each image handed to PDImageXObject gets a distinct name;
     * background and inline images share it.
     */
    private int _imageIndex = 1;
  	/**
  	 * Counts sections that actually carry a background image, so writeBGImage can tell the first
  	 * one from later ones.
  	 */
  	private int _bgImageCount = 0;

	public PdfGenerator(Document doc, String caption) throws Exception
	{
		_doc = doc;
		// URLEncoder turns spaces into '+' and other non-ASCII characters into %XX escapes;
		// putting '+' back as spaces leaves the value used in the extended filename parameter
		// below, while a literal '+' in the caption was already escaped.
		_caption = URLEncoder.encode(caption, "UTF-8").replace('+', ' ');
	}

	@Override
	public void generateHeaders(HttpServletResponse resp) throws Exception
	{
		resp.setContentType("application/pdf");
		// The filename* form charset'language'value carries the percent-encoded caption with its
		// non-ASCII characters intact; an empty caption becomes noname.pdf.
		resp.setHeader("Content-disposition", String.format("attachment; filename*=\"utf8'ru-ru'%s.pdf\"", _caption.isEmpty() ? "noname" : _caption));
	}

	/**
	 * Reads and parses the ini content only on the first call; later calls reuse the parsed
	 * entries. A missing fonts directory or empty ini content surfaces here as an InformException
	 * from the IniFile constructor.
	 */
	String getFontFileNameFromINI(String fontName, boolean isBold, boolean isItalic) throws Exception
	{
        if (_ini == null) {
			_ini = new IniFile();
		}
		return _ini.getFontFileNameFromINI(fontName, isBold, isItalic);
	}

	/**
	 * Maps a Font to a cached PDFont, loading the TrueType file on a miss. Style 3 sets both bits
	 * and so selects bold italic. The boolean flags remember which cache slot was chosen so the
	 * freshly loaded font is stored back into that same slot. Because loading embeds into _pdf,
	 * the cache is only meaningful for the document currently being built.
	 */
	private PDFont getPDFont(Font f) throws Exception
	{
		String fontName = f.getName();
		int fontStyle = f.getStyle();
		// 1 - жирный, 2 - курсив
		boolean isBold = (fontStyle & 1) != 0;
		boolean isItalic = (fontStyle & 2) != 0;

		boolean isArial = false;
		boolean isArialbd = false;
		boolean isArialbi = false;
		boolean isAriali = false;
		boolean isCour = false;
		boolean isCourbd = false;
		boolean isCourbi = false;
		boolean isCouri = false;
		boolean isTahoma = false;
		boolean isTahomabd = false;
		boolean isTimes = false;
		boolean isTimesbd = false;
		boolean isTimesbi = false;
		boolean isTimesi = false;

		PDFont font;

		if (fontName.equalsIgnoreCase("Arial")) {
			if (isBold && isItalic)	{
				font = _arialbi;
				isArialbi = true;
			}
			else if (isBold && !isItalic) {
				font = _arialbd;
				isArialbd = true;
			}
			else if (!isBold && isItalic) {
				font = _ariali;
				isAriali = true;
			}
			else {
				font = _arial;
				isArial = true;
			}
		}
		else if (fontName.equalsIgnoreCase("Tahoma")) {
			if (isBold)	{
				font = _tahomabd;
				isTahomabd = true;
			}
			else {
				font = _tahoma;
				isTahoma = true;
			}
		}
		else if (fontName.equalsIgnoreCase("Courier New"))	{
			if (isBold && isItalic)	{
				font = _courbi;
				isCourbi = true;
			}
			else if (isBold && !isItalic) {
				font = _courbd;
                isCourbd = true;
			}
			else if (!isBold && isItalic) {
				font = _couri;
                isCouri = true;
			}
			else {
				font = _cour;
                isCour = true;
            }
		}
		else {
			if (isBold && isItalic)	{
				font = _timesbi;
                isTimesbi = true;
			}
			else if (isBold && !isItalic) {
				font = _timesbd;
                isTimesbd = true;
			}
			else if (!isBold && isItalic) {
				font = _timesi;
                isTimesi = true;
			}
			else {
				font = _times;
                isTimes = true;
			}
		}

        // A miss resolves the file through the ini mapping, which falls back to Tahoma when no
        // entry matches; a path that does not exist on disk aborts the whole render.
        if (font == null) {
			String fileName = getFontFileNameFromINI(fontName, isBold, isItalic);
			File file = new File(fileName);
			if (!file.exists()) {
				throw new InformException("The file doesn't exist: " + fileName);
			}
			try(FileInputStream fin = new FileInputStream(file)) {
				// PDType0Font.load embeds a subset of the TrueType font into _pdf, so characters
				// beyond the standard 14 PDF fonts can be shown.
				font = PDType0Font.load(_pdf, fin);
                if (isArial) {
					_arial = font;
				}
                if (isArialbd) {
					_arialbd = font;
				}
                if (isArialbi) {
					_arialbi = font;
				}
                if (isAriali) {
					_ariali = font;
				}
                if (isCour) {
					_cour = font;
				}
                if (isCourbd) {
					_courbd = font;
				}
                if (isCourbi) {
					_courbi = font;
				}
                if (isCouri) {
					_couri = font;
				}
                if (isTahoma) {
					_tahoma = font;
				}
                if (isTahomabd) {
					_tahomabd = font;
				}
                if (isTimes) {
					_times = font;
				}
                if (isTimesbd) {
					_timesbd = font;
				}
                if (isTimesbi) {
					_timesbi = font;
				}
                if (isTimesi) {
					_timesi = font;
				}
			}
		}

		return font;
	}

	@Override
	@SuppressWarnings("NestedAssignment")
	public void generateBody(OutputStream out, String encoding) throws Exception
	{
		// Temp-file-only buffering keeps PDFBox's working data for large reports on disk rather
		// than on the heap.
		_pdf = new PDDocument(MemoryUsageSetting.setupTempFileOnly());

		// The header and footer pairs only toggle _headerStarted and _footerStarted with nothing
		// between them, so they are already cleared when the body components run and beginTable's
		// check on them passes.
		for (DocSection s: _doc.sections()) {
			beginSection(s);
			beginSectionHeader();
			endSectionHeader();
			beginSectionFooter();
			endSectionFooter();
			beginSectionBody();
			generateComponents(s.elements());
			endSectionBody();
			endSection();
		}

		// endSection has already closed the last content stream, which must happen before save
		// writes the pages; the document is closed right after writing.
		_pdf.save(out);
	  	_pdf.close();
	}

	/**
	 * Starts a physical page sized from the current section. The previous content stream is closed
	 * first because each PDPageContentStream is tied to one page. Both page counters advance, and
	 * the page number, if enabled, is drawn immediately.
	 */
	private void addPage() throws Exception
	{
		if (_contentStream != null) {
			_contentStream.close();
			_contentStream = null;
		}

		// Page size is converted from millimetres to points and truncated to whole points: an A4
		// section of 210 x 297 mm gives 595 x 841.
		_page = new PDPage(new PDRectangle((int)mmTo1_72inch(_currentSection.getPageWidth()), (int)mmTo1_72inch(_currentSection.getPageHeight())));
	  	_pdf.addPage(_page);
		PDRectangle vRect = _page.getBleedBox();

		vRect.setLowerLeftX((float)mmTo1_72inch(_currentSection.margins().getLeft()));
		vRect.setUpperRightX((float)mmTo1_72inch(_currentSection.getPageWidth() - _currentSection.margins().getRight()));
		vRect.setLowerLeftY((float)mmTo1_72inch(_currentSection.margins().getTop()));
		vRect.setUpperRightY((float)mmTo1_72inch(_currentSection.getPageHeight() - _currentSection.margins().getBottom()));

	  	_contentStream = new PDPageContentStream(_pdf, _page);

	  	// _x returns to the left margin, but _y is left alone, so callers forcing a break must
	  	// move _y to the page boundary themselves.
	  	_x = _currentSection.margins().getLeft();
	   	// _pageNum counts pages within the section (beginSection resets it) while _absolutePageNum
	   	// keeps counting across sections and is the number printed.
	   	_pageNum++;
		_absolutePageNum++;

		printPageNumber();
	}


	/**
	 * Draws the document-wide page number using the first section's numbering settings and font,
	 * but the current section's page size and margins.
	 */
	private void printPageNumber()  throws Exception
	{
		PageNumbers pn = _firstSection.getPageNumbers();
		// The number is printed if numbering is enabled. On the first page it is printed only when
		// fromFirstPage is true.
		if (!pn.enabled || (_absolutePageNum == 1 && !pn.fromFirstPage)) {
			return;
		}

		Font font = _firstSection.getFont();

		_contentStream.beginText();
		_contentStream.setFont(getPDFont(font), font.getSize());

		String text = String.valueOf(_absolutePageNum);
		// getStringWidth is in thousandths of the font size, so width/1000*size gives points and
		// *25.4/72 gives millimetres; for a 10 pt font h is 3.53 mm.
		double w = getPDFont(font).getStringWidth(text)/1000.0f * font.getSize() * 25.4 / 72.0;
		double h = font.getSize() * 25.4 / 72.0;
		double x = 0.0;
		double y = 0.0;

		// 0 - номер вверху страницы, иначе внизу
		if (pn.location == 0) {
			// At the top the baseline sits 2 mm below the middle of the top margin: a 20 mm margin
			// gives y = 12 mm.
			y = _currentSection.margins().getTop()/2.0 + 2;
		}
		else {
			// At the bottom the text is centred in the bottom margin and lifted 1 mm: page 297,
			// margin 20 and h 3.53 give y = 297 - (10 - 1.76) - 1 = 287.76 mm.
			y = _currentSection.getPageHeight() - (_currentSection.margins().getBottom()/2.0 - h/2.0) - 1;
		}

		// 1 - по центру, 2 - справа, иначе слева
		switch (pn.align) {
			case 1:
				x = _currentSection.getPageWidth()/2.0 - w/2;
				break;
			case 2:
				// Right alignment leaves a further 7 mm gap before the right margin, measured from
				// the text's right end.
				x = _currentSection.getPageWidth() - _currentSection.margins().getRight() - w - 7;
				break;
			default:
				x = _currentSection.margins().getLeft();
				break;
		}

		// y is measured from the page top, so it is flipped against the page height before being
		// used as the text baseline.
		Point2D vPoint = getTranslatedCoord(x, y, _currentSection.getPageHeight());
		_contentStream.newLineAtOffset((float)vPoint.getX(), (float)vPoint.getY());
		_contentStream.showText(text);
		_contentStream.endText();
	}

	/**
	 * Opens a section: resets the running position to the top of its first page, derives the
	 * printable area from page size minus margins, opens the first page and draws the background
	 * image. _y and _pageNum restart at zero for every section, so all page arithmetic is relative
	 * to the section's own first page.
	 */
	private void beginSection(DocSection section) throws Exception
	{
		if (_sectionStarted) {
			throw new InformException("Попытка открытия раздела без завершения предыдущего");
		}

		_currentSection = section;
		//фиксируем первый раздел в отчете, от него берутся параметры шрифта для НУМЕРАЦИИ СТРАНИЦ
		if (_firstSection == null) {
			_firstSection = section;
		}

		_y = 0.0;
		_pageNum = 0;
		// A 297 mm page with 20 mm top and bottom margins gives a printable height of 257 mm.
		_pageHeight = section.getPageHeight() - section.margins().getTop() - section.margins().getBottom();
		_pageWidth = section.getPageWidth() - section.margins().getLeft() - section.margins().getRight();

		// addPage needs _currentSection already set and writeBGImage needs the stream addPage
		// opens, which fixes this order; the background is drawn before any content so later
		// content covers it.
		addPage();

		_sectionStarted = true;

		writeBGImage(section);
	}
	private void beginSectionBody()
	{   }
	private void beginSectionFooter() throws Exception
	{
		_footerStarted = true;
	}
	private void beginSectionHeader() throws Exception
	{
		_headerStarted = true;
	}
	/**
	 * Only closes the content stream and clears the flag; pages were already added as content
	 * flowed.
	 */
	@SuppressWarnings("UnusedAssignment")
	private void endSection() throws Exception
	{
		if (!_sectionStarted) {
			throw new InformException("Попытка закрытия раздела при отсутствии открытых разделов");
		}

		if (_contentStream != null) {
			_contentStream.close();
			_contentStream = null;
		}

		_sectionStarted = false;
	}
	private void endSectionBody()
	{   }
	private void endSectionFooter() throws Exception
	{
		_footerStarted = false;
	}
	private void endSectionHeader() throws Exception
	{
		_headerStarted = false;
	}

	/**
	 * Only paragraphs and tables render at section level; bare text is rejected, and any other
	 * component type, such as an image, is passed over without output.
	 */
	private void generateComponents(Iterable<? extends DocComponent> components) throws Exception
	{
		for (DocComponent cm: components) {
			switch (cm.getType()) {
				case PARAGRAPH:
					generateParagraph((DocParagraph)cm);
					break;
				case TABLE:
					generateTable((DocTable)cm);
					break;
				case TEXT:
					throw new InformException("Попытка вставки текста вне параграфа");
			}
		}
	}

	/**
	 * Paints one LinesGroup on the current page: optional link annotation, background fill,
	 * clipped content laid out by orientation, then borders. Group coordinates are section-wide
	 * millimetres; subtracting vDeltaY turns them into millimetres from the page's top edge.
	 */
	private void printLinesGroup(LinesGroup linesGroup)  throws Exception
	{
		double vX = 0.0, vY = 0.0;
		double sT = _currentSection.margins().getTop();
		double sY = _currentSection.getPageHeight();
		// Example: pages of 257 mm, top margin 20 mm, a group on page 2 with top 300 mm gives
		// vDeltaY 237 and a position 63 mm below the page top.
		double vDeltaY = (linesGroup.pageNum - 1) * _pageHeight - sT;

		// The link rectangle covers the whole group box, so the URL applies to the entire
		// paragraph or cell area.
		if (!Strings.isVoid(linesGroup.urlLink)) {
			PDAnnotationLink link = new PDAnnotationLink();
			PDActionURI actionURI = new PDActionURI();

			actionURI.setURI(linesGroup.urlLink);
			link.setAction(actionURI);

			PDRectangle pdRectangle = new PDRectangle();
			Point2D vPoint = getTranslatedCoord(linesGroup.left, linesGroup.top - vDeltaY, sY);

			pdRectangle.setLowerLeftX((float)vPoint.getX());
			pdRectangle.setLowerLeftY((float)vPoint.getY());

			vPoint = getTranslatedCoord(linesGroup.right, linesGroup.bottom - vDeltaY, sY);

			pdRectangle.setUpperRightX((float)vPoint.getX());
			pdRectangle.setUpperRightY((float)vPoint.getY());

			link.setRectangle(pdRectangle);
			_page.getAnnotations().add(link);
		}

		// 536870911 - цвет заливки не задан
		if (linesGroup.color != 536870911) {
			int c = linesGroup.color;
			// Colour ints hold red in the low byte, then green, then blue: 0x0000FF is pure red
			// and 0xFF0000 pure blue.
			_contentStream.setNonStrokingColor(new Color(c & 0xff, c >> 8 & 0xff, c >> 16 & 0xff));
			Point2D vPoint = getTranslatedCoord(linesGroup.left, linesGroup.top - vDeltaY, sY);

			_contentStream.moveTo((float)vPoint.getX(), (float)vPoint.getY());
			vPoint = getTranslatedCoord(linesGroup.left, linesGroup.bottom - vDeltaY, sY);
			_contentStream.lineTo((float)vPoint.getX(), (float)vPoint.getY());
			vPoint = getTranslatedCoord(linesGroup.right, linesGroup.bottom - vDeltaY, sY);
			_contentStream.lineTo((float)vPoint.getX(), (float)vPoint.getY());
			vPoint = getTranslatedCoord(linesGroup.right, linesGroup.top - vDeltaY, sY);
			_contentStream.lineTo((float)vPoint.getX(), (float)vPoint.getY());
			_contentStream.closePath();

			_contentStream.fill();
		}

		//заголовки, перенесенные на текущую страницу, внутри клиппируем
		_contentStream.saveGraphicsState();

		// The clip box is the group box minus its top and bottom margins, so anything drawn past
		// it is cut off rather than running into the next block; saveGraphicsState above and
		// restoreGraphicsState after the content keep the clip from applying to the borders.
		Point2D vPoint = getTranslatedCoord(linesGroup.left, linesGroup.top - vDeltaY + linesGroup.margins.getTop(), sY);
		_contentStream.moveTo((float)vPoint.getX(), (float)vPoint.getY());
		vPoint = getTranslatedCoord(linesGroup.left, linesGroup.bottom - vDeltaY - linesGroup.margins.getBottom(), sY);
		_contentStream.lineTo((float)vPoint.getX(), (float)vPoint.getY());
		vPoint = getTranslatedCoord(linesGroup.right, linesGroup.bottom - vDeltaY - linesGroup.margins.getBottom(), sY);
		_contentStream.lineTo((float)vPoint.getX(), (float)vPoint.getY());
		vPoint = getTranslatedCoord(linesGroup.right, linesGroup.top - vDeltaY + linesGroup.margins.getTop(), sY);
		_contentStream.lineTo((float)vPoint.getX(), (float)vPoint.getY());
		_contentStream.closePath();
		_contentStream.clip();

		// Horizontal text: vertical alignment compares height, which makeLinesGroups built from
		// margins plus line heights, with the box; each line is then aligned horizontally by its
		// own width.
		if (linesGroup.orientation == TextOrientation.LEFT_RIGHT.value()) {
			//вертикальное выравнивание
			switch (VerticalAlign.create(linesGroup.vertAlign)) {
				case MIDDLE:
					vY = linesGroup.top + (linesGroup.bottom - linesGroup.top - linesGroup.height)/2.0 + linesGroup.margins.getTop();
					break;
				case BOTTOM:
					vY = linesGroup.bottom - linesGroup.height + linesGroup.margins.getTop();
					break;
				case TOP:
				default:
					vY = linesGroup.top + linesGroup.margins.getTop();
					break;
			}

			int iCount = linesGroup.itemsLines.size();
			for (int i = 0; i < iCount; i++) {
				ItemsLine ili = linesGroup.itemsLines.get(i);

				switch (HorizontalAlign.create(linesGroup.align)) {
					case CENTER:
						// CENTER splits the room between the margins equally: a 100 mm box with 2
						// mm side margins and a 60 mm line starts 20 mm after the left margin.
						vX = linesGroup.left + linesGroup.margins.getLeft() + (linesGroup.right - linesGroup.margins.getRight() - linesGroup.left - linesGroup.margins.getLeft() - ili.width)/2.0;
						break;
					case RIGHT:
						vX = linesGroup.right - ili.width - linesGroup.margins.getRight();
						break;
					case LEFT:
					default:
						vX = linesGroup.left + linesGroup.margins.getLeft();
						break;
				}

				int jCount = ili.items.size();
				for (int j = 0; j < jCount; j++) {
					Item it = ili.items.get(j);
					it.x = vX;
					// Adding ili.height places items on the line's bottom edge, the baseline for
					// text and the lower edge for images, while the sT and page terms convert to
					// page-relative millimetres just as vDeltaY does.
					it.y = vY + sT + ili.height - (linesGroup.pageNum - 1) * _pageHeight;
					it.paint();
					vX += it.getWidth();
				}

				// The next line starts below this one's height plus its leading.
				vY += ili.height + ili.textLeading;
			}
		}
		else if (linesGroup.orientation == TextOrientation.BOTTOM_TOP.value()) {
			// Each ItemsLine becomes a column; columns advance rightwards by their width plus
			// leading, and items stack upward from the bottom margin, each moving up by its
			// height, which for rotated text is the string length.
			vX = linesGroup.left + linesGroup.margins.getLeft();
			//строки идут слева направо, текст снизу вверх

			int iCount = linesGroup.itemsLines.size();
			for (int i = 0; i < iCount; i++) {
				vY = linesGroup.bottom - linesGroup.margins.getBottom() - vDeltaY;

				ItemsLine ili = linesGroup.itemsLines.get(i);

				int jCount = ili.items.size();
				for (int j = 0; j < jCount; j++) {
					Item it = ili.items.get(j);

					// The first text item shifts the first column right by its width, the font
					// height for rotated text, because text turned 90 degrees draws its glyphs to
					// the left of the baseline point.
					if((i == 0) && (j == 0) && (it.isTextItem)) {
						vX += it.getWidth();
					}

					it.x = vX;
					it.y = vY;
					it.paint();
					vY -= it.getHeight();
				}

				vX += ili.width + ili.textLeading;
			}
		}
		else if (linesGroup.orientation == TextOrientation.TOP_BOTTOM.value()) {
			// Mirror of the case above: columns start at the right margin and move left, and items
			// run downward from the top margin.
			vX = linesGroup.right - linesGroup.margins.getRight();
			// строки идут справа налево, текст сверху вниз

			int iCount = linesGroup.itemsLines.size();
			for (int i = 0; i < iCount; i++) {
				vY = linesGroup.top + linesGroup.margins.getTop() - vDeltaY;

				ItemsLine ili = linesGroup.itemsLines.get(i);
				int jCount = ili.items.size();
				for (int j = 0; j < jCount; j++) {
					Item it = ili.items.get(j);

					// Text turned 270 degrees draws to the right of its baseline, so the first
					// column moves left by the font height to stay inside the box.
					if((i == 0) && (j == 0) && (it.isTextItem)) {
						vX -= it.getWidth();
					}

					it.x = vX;
					it.y = vY;
					it.paint();
					vY += it.getHeight();
				}

				vX -= ili.width + ili.textLeading;
			}
		}

		_contentStream.restoreGraphicsState();

		// Borders are drawn after the clip is lifted, on the full group box including margins; a
		// side is skipped when DocBorders reports zero for it.
		if (DocBorders.top(linesGroup.borders) != 0) {
			paintLine(linesGroup.left, linesGroup.top - vDeltaY, linesGroup.right, linesGroup.top - vDeltaY, DocBorders.topStyle(linesGroup.borders), DocBorders.topColor(_doc, linesGroup.borders));
		}
		if (DocBorders.bottom(linesGroup.borders) != 0)	{
			paintLine(linesGroup.left, linesGroup.bottom - vDeltaY, linesGroup.right, linesGroup.bottom - vDeltaY, DocBorders.bottomStyle(linesGroup.borders), DocBorders.bottomColor(_doc, linesGroup.borders));
		}
		if (DocBorders.left(linesGroup.borders) != 0) {
			paintLine(linesGroup.left, linesGroup.top - vDeltaY, linesGroup.left, linesGroup.bottom - vDeltaY, DocBorders.leftStyle(linesGroup.borders), DocBorders.leftColor(_doc, linesGroup.borders));
		}
		if (DocBorders.right(linesGroup.borders) != 0) {
			paintLine(linesGroup.right, linesGroup.top - vDeltaY, linesGroup.right, linesGroup.bottom - vDeltaY, DocBorders.rightStyle(linesGroup.borders), DocBorders.rightColor(_doc, linesGroup.borders));
		}
	}

	/**
	 * Strokes one border segment given in page-relative millimetres, choosing width and dash from
	 * the style code. Width and dash are set on the content stream and persist, so a style outside
	 * 0 to 5 falls through to the plain stroke at the end with whatever width and dash the
	 * previous call left.
	 */
	private void paintLine(double x1, double y1, double x2, double y2, int style, int color) throws Exception
	{
		int vDeltaX = 0;
		int vDeltaY = 0;
		int c = 0;

		switch (style) {
			case 0: // нет линии
				return;
			case 1: // пунктир
				_contentStream.setLineWidth((float)0.15);
	 			_contentStream.setLineDashPattern(new float [] {2, 2}, 0);
 				break;
			case 2: // тонкая
				_contentStream.setLineWidth((float)0.15);
				_contentStream.setLineDashPattern(new float [] {}, 0);
				break;
			case 3: // одинарная
				_contentStream.setLineWidth((float)0.25);
				_contentStream.setLineDashPattern(new float [] {}, 0);
				break;
			case 4: // жирная
				_contentStream.setLineWidth((float)0.5);
				_contentStream.setLineDashPattern(new float [] {}, 0);
				break;
			// A double line is three adjacent 0.15 pt strokes offset by -1, 0 and +1 point across
			// the line (horizontal lines shift in y, vertical ones in x); the outer two use the
			// border colour and the middle one the value the code treats as no colour, and the
			// method returns without the single stroke below.
			case 5: // двойная
				_contentStream.setLineWidth((float)0.15);
				_contentStream.setLineDashPattern(new float [] {}, 0);

				if (x1 == x2) {
					vDeltaX = -1;
				}
				if (y1 == y2) {
					vDeltaY = -1;
				}
				for (int i = 1; i <= 3; ++i) {
					if (i == 2) {
						c = 536870911;
					}
					else {
						c = color;
					}
					_contentStream.setStrokingColor(new Color(c & 0xff, c >> 8 & 0xff, c >> 16 & 0xff));
					Point2D vPoint = getTranslatedCoord(x1, y1, _currentSection.getPageHeight());
					// Offsets are added after conversion, so they are in points, not millimetres.
					_contentStream.moveTo((float)((double)vPoint.getX() + vDeltaX), (float)((double)vPoint.getY() + vDeltaY));
					vPoint = getTranslatedCoord(x2, y2, _currentSection.getPageHeight());
					_contentStream.lineTo((float)((double)vPoint.getX() + vDeltaX), (float)((double)vPoint.getY() + vDeltaY));
					_contentStream.closeAndStroke();
					if (x1 == x2) {
						vDeltaX++;
					}
					if (y1 == y2) {
						vDeltaY++;
					}
				}
				return;
		}
		c = color;

		_contentStream.setStrokingColor(new Color((c & 0xff), ((c >> 8) & 0xff), ((c >> 16) & 0xff)));
		Point2D vPoint = getTranslatedCoord(x1, y1, _currentSection.getPageHeight());
		_contentStream.moveTo((float)vPoint.getX(), (float)vPoint.getY());
		vPoint = getTranslatedCoord(x2, y2, _currentSection.getPageHeight());
		_contentStream.lineTo((float)vPoint.getX(),  (float)vPoint.getY());
		_contentStream.closeAndStroke();
	}

	/**
	 * Opens a paragraph: if earlier content already ran past the bottom of the current page a new
	 * page is added first, then a fresh item list collects the text and images endParagraph will
	 * lay out.
	 */
	private void beginParagraph(DocParagraph p)  throws Exception
	{
		if (_bodyParagStarted) {
			throw new InformException("Попытка открытия параграфа без завершения предыдущего");
		}

		// _pageNum * _pageHeight is the section-wide y of the current page's bottom; with 257 mm
		// pages, page 2 ends at 514.
		if (_y > _pageNum * _pageHeight) 	{
			addPage();
		}

		_x = _currentSection.margins().getLeft();

		_paragraphItems = new ArrayList<>();
		_paragraphParams = new ParagraphParams(p);

		_bodyParagStarted = true;
	}

	/**
	 * Lays out the collected items: if the first block does not fit below _y the paragraph moves
	 * to the next page, then makeLinesGroups splits the lines into one group per page and each
	 * group is printed, with a page added between consecutive groups. Style comes from the
	 * paragraph parameters and vertical alignment is always TOP.
	 */
	private void endParagraph()  throws Exception
	{
		if (!_bodyParagStarted) {
			throw new InformException("Попытка закрытия параграфа при отсутствии открытых параграфов");
		}

 		double vParMarginsLeft = _paragraphParams.leftMargin;
		double vParMarginsRight = _paragraphParams.rightMargin;
		double vParMarginsTop = _paragraphParams.topMargin;
		double vParMarginsBottom = _paragraphParams.bottomMargin;
		double vParHeaderHeight = 0.0;

		// With the flags cleared, makeLinesGroups starts a single flag from the header height,
		// which is zero here, so paragraphs never reserve room for a repeated table header.
		_curPrintPageHeader = null;

		if (isNeedStartNewPage(_paragraphItems, _x, _x + _pageWidth, _y, vParMarginsLeft, vParMarginsRight, vParMarginsTop, vParMarginsBottom, _pageNum, 0.0)) {
			// _y jumps to the page boundary before addPage so the section-wide position stays in
			// step with the physical page.
			_y = _pageNum * _pageHeight;
			addPage();
		}

		// makeLinesGroups also moves _y to the bottom of the last group it produced.
		ArrayList<LinesGroup> vLinesGroups = makeLinesGroups(_paragraphItems, _x, (_x + _pageWidth), _y, vParMarginsLeft, vParMarginsRight, vParMarginsTop, vParMarginsBottom, vParHeaderHeight, _pageNum, 0.0, 0);

		for (int i = 0; i < vLinesGroups.size(); i++) {
			LinesGroup buff = (LinesGroup)vLinesGroups.get(i);
			buff.borders = _paragraphParams.borders;
			buff.align = _paragraphParams.align;
			buff.vertAlign = VerticalAlign.TOP.value();
			buff.color = _paragraphParams.color;
			printLinesGroup(buff);

			if (i != vLinesGroups.size() -1) {
				addPage();
			}
		}

		// Clamp so the next block never starts beyond the current page's bottom; beginParagraph
		// and beginTable then decide whether a new page is needed.
		if (_y > _pageNum * _pageHeight) {
			_y = _pageNum * _pageHeight;
		}

		_bodyParagStarted = false;
	}

	/**
	 * Measures how tall the items are when wrapped to the given width and decides whether that
	 * block plus its top and bottom margins fits between y and the bottom of page pageNum. It has
	 * side effects: overflowing text items are split in the list, the first part marked lastInLine
	 * and the remainder inserted after it, and the measured height is left in _rowHeight, which
	 * makeTable reads after each call. startHeight acts as a minimum, such as a fixed row height.
	 */
	private boolean isNeedStartNewPage(ArrayList<Item> items, double xMin, double xMax, double y,
		double leftMargin, double rightMargin, double topMargin, double bottomMargin, int pageNum, double startHeight) throws Exception
	{
	    int i = 0;
	    double vCurWidth = 0.0;
	    double vAriaWidth = xMax - xMin - leftMargin - rightMargin;
	    double vMaxHeight = 0.0;
	    double vTextMargin = 0.0;


	    double xRowHeight = 0.0;
	    double xTextMargin = 0.0;

	    // Items join a line until one overflows; a line closes at an item flagged lastInLine or at
	    // the last item, adding the tallest height seen and the largest text leading to the
	    // totals.
	    while ((items != null) && (i < items.size()))  {
		Item item = items.get(i);
		if ((vCurWidth + item.getWidth()) <= vAriaWidth) {
		    vCurWidth += item.getWidth();
		    if (vMaxHeight < item.getHeight()) {
				vMaxHeight = item.getHeight();
			}
	            if (item.isTextItem) {
                if (vTextMargin < item.getHeight() * LEADING) {
                      vTextMargin = item.getHeight() * LEADING;
                }
            }
		    i++;

		    if ((i != items.size()) && (!item.isTextItem || !item.lastInLine)) {
				continue;
			}
		    xRowHeight += vMaxHeight;
		    xTextMargin += vTextMargin;

		    if (item.isTextItem && item.lastInLine) {
				vCurWidth = 0.0;
			}
		    continue;
		}

		// On overflow a text item is split so its remainder starts the next line; a non-text item
		// that overflows as the very first item sets the height to its own and ends the
		// measurement.
		vCurWidth = 0.0;
		if (item.isTextItem) {
		    double width = vAriaWidth - vCurWidth;
		    String xText = ((TextItem)item).split(width, vAriaWidth);
		    if (!xText.isEmpty()) {
			TextItem vTmpItem = new TextItem();
			vTmpItem.assign((TextItem)item);
			vTmpItem.text = xText;
			item.lastInLine = true;

			items.add(i + 1, vTmpItem);

			if (item.getHeight() > vMaxHeight) {
				vMaxHeight = item.getHeight();
                        }
	                if (vTextMargin < item.getHeight() * LEADING) {
				vTextMargin = item.getHeight() * LEADING;
			}
		    	xRowHeight += vMaxHeight;
	            	xTextMargin += vTextMargin;
	            }
		}
		else {
		    if (i == 0) {
		        vMaxHeight = item.getHeight();

		        xRowHeight = vMaxHeight;
	                xTextMargin = 0;

		        break;
		    }
		}
		i++;
	    }

	    _rowHeight = xRowHeight + xTextMargin;
	    if (_rowHeight < startHeight) {
			_rowHeight = startHeight;
		}

	    // A block taller than the page can never fit, so it only asks for a new page when y is not
	    // already at the top of page pageNum: with 257 mm pages, y = 257 on page 2 gives 514 >
	    // 514, which is false, so no break.
	    if ((_rowHeight + topMargin + bottomMargin) >= _pageHeight) {
			return (y + _pageHeight) > (pageNum * _pageHeight);
		}

	    // Otherwise break when the block would cross the page bottom: y 500, row 10 and margins 2
	    // on page 2 give 512, not above 514, so it stays.
	    return (y + _rowHeight + topMargin + bottomMargin) > (pageNum * _pageHeight);
	}

	/**
	 * Wraps items into ItemsLines and packs the lines into LinesGroups, one per page reached,
	 * starting at y on page pageNum. Horizontal text fills lines across the usable width; rotated
	 * text fills columns up to rowHeight. Flags in _curPrintPageHeader say whether a repeated
	 * table header of headerHeight occupies the top of a page, and are switched off for a page
	 * where the content would not fit below the header. The last group's bottom is written to _y.
	 */
	private ArrayList<LinesGroup> makeLinesGroups(ArrayList<Item> items, double xMin, double xMax, double y,
		double leftMargin, double rightMargin, double topMargin, double bottomMargin, double headerHeight, int pageNum, double rowHeight, int textOrient) throws Exception
	{
	    double vAriaWidth = xMax - xMin - leftMargin - rightMargin;
	    double vY = y;
	    int vPageNum = pageNum;
	    ArrayList<LinesGroup> vLinesGroups = new ArrayList<LinesGroup>();

	    vLinesGroups.add(new LinesGroup());

	    //при обработке строки всегда проверка новой страницы для 1ой строки
	    if ((_curPrintPageHeader == null) || (_curPrintPageHeader.isEmpty())) {
                _curPrintPageHeader = new ArrayList<Boolean>();
                // Index 0 is the page the block starts on; a zero header height makes the flag
                // false so no space is reserved.
                _curPrintPageHeader.add(Boolean.valueOf(!(headerHeight == 0)));
      	    }

	    // Header space is only inserted when the block starts exactly at a page top; if the
	    // content would not fit below the header, the header is dropped for that page instead.
	    if ((_curPrintPageHeader.get(0)) && (vY == ((vPageNum - 1) * _pageHeight))) {
		if (textOrient == TextOrientation.LEFT_RIGHT.value()) {
			if (isNeedStartNewPage(items, xMin, xMax, vY + headerHeight, leftMargin, rightMargin, topMargin, bottomMargin, vPageNum, 0)) {
					_curPrintPageHeader.set(0, false);
			}
			else {
					vY += headerHeight;
			}
	            }
	            else {
						// Rotated cells are not measured: their fixed rowHeight, capped at one
						// page height, decides whether the header still fits.
						if (rowHeight >= _pageHeight) {
							if ((vY + headerHeight + _pageHeight) > pageNum * _pageHeight) {
								_curPrintPageHeader.set(0, false);
							}
							else {
								vY += headerHeight;
							}
						}
						else{
							if ((vY + headerHeight + rowHeight) > pageNum * _pageHeight) {
								_curPrintPageHeader.set(0, false);
							}
							else{
								vY += headerHeight;
							}
						}
	            	}
	    	    }

	    // A group's height starts as its top and bottom margins and grows by each line's height
	    // plus leading; its bottom is provisionally the page bottom until the last group is
	    // closed.
	    LinesGroup lgrh = (LinesGroup)vLinesGroups.get(0);
	    lgrh.top = vY;
	    lgrh.bottom = (vPageNum * _pageHeight);
	    lgrh.height = topMargin + bottomMargin;
	    lgrh.left = xMin;
	    lgrh.right = xMax;
	    lgrh.itemsLines.clear();
	    lgrh.margins.setLeft(leftMargin);
	    lgrh.margins.setRight(rightMargin);
	    lgrh.margins.setTop(topMargin);
	    lgrh.margins.setBottom(bottomMargin);
	    lgrh.pageNum = vPageNum;

	    vY += lgrh.height;

	    // Each pass builds one line from items j to i-1; the inner loops may insert split
	    // remainders into items, so the list grows while looping.
	    for (int i = 0; i < items.size(); ) {
		if (items.get(i).isTextItem) {
			TextItem textItem =  (TextItem)items.get(i);
			textItem.textOrient = textOrient;
		}

		double vCurWidth = 0.0;
		double vCurHeight = 0.0;
		double vTextMargin = 0.0;
	    	int j = i;

	        while ((textOrient == TextOrientation.LEFT_RIGHT.value()) && (i < items.size()) && (vCurWidth <= vAriaWidth))  {
			Item item = items.get(i);
			// On overflow text is split so its first part ends this line and the remainder,
			// inserted right after, starts the next; a non-text item ends the line unless the line
			// is still empty, in which case it is placed anyway so an oversized image still
			// advances the loop.
			if ((vCurWidth + item.getWidth()) > vAriaWidth) {
				if (item.isTextItem) {
					TextItem textItem = (TextItem)item;
					String vTmpText = textItem.split(vAriaWidth - vCurWidth, vAriaWidth);

					if (!vTmpText.isEmpty()) {
						if (textItem.text.isEmpty()) {
							textItem.text = vTmpText;
							break;
						}
						textItem.lastInLine = true;
						TextItem vTmpTextItem = new TextItem();
						vTmpTextItem.assign(textItem);
						vTmpTextItem.text = vTmpText;
						items.add(i + 1, vTmpTextItem);
					}

					vCurWidth += item.getWidth();
					if (vCurHeight < item.getHeight()) {
						vCurHeight = item.getHeight();
					}
	                		if (vTextMargin < LEADING * item.getHeight()) {
						vTextMargin = LEADING * item.getHeight();
					}
				        i++;
					break;

				}
	            		else if (vCurWidth != 0.0) {
					break;
				}
			}
			vCurWidth += item.getWidth();
			if (vCurHeight < item.getHeight()) {
				vCurHeight = item.getHeight();
			}

	            	if(item.isTextItem) {
	                	if (vTextMargin < LEADING * item.getHeight()) {
					vTextMargin = LEADING * item.getHeight();
				}
			}

			i++;

			// lastInLine is consumed here: it is cleared as the line breaks, so flags set by
			// writeText or isNeedStartNewPage are gone after layout.
			if (item.lastInLine) {
				item.lastInLine = false;
				break;
			}
		}

	        // Rotated text fills a column down to rowHeight instead of across the width, and the
	        // line's width becomes its widest item.
	        while ((textOrient != TextOrientation.LEFT_RIGHT.value()) && (i < items.size()) && (vCurHeight <= rowHeight))  {
	            Item item = items.get(i);

		    if ((vCurHeight + item.getHeight()) > rowHeight) {
		        if (item.isTextItem) {
		            TextItem textItem = (TextItem)item;
		            String vTmpText = textItem.split(rowHeight - vCurHeight, rowHeight);
		            if (!vTmpText.isEmpty()) {
		                if (textItem.text.isEmpty()) {
		            		textItem.text = vTmpText;
		                        break;
		                   }
		            	textItem.lastInLine = true;
		            	TextItem vTmpTextItem = new TextItem();
		            	vTmpTextItem.assign(textItem);
		            	vTmpTextItem.text = vTmpText;
		              	items.add(i + 1, vTmpTextItem);
		            }

	                    vCurHeight += item.getHeight();
	                    if (vCurWidth < item.getWidth()) {
				vCurWidth = item.getWidth();
			    }
		            i++;

		            break;
		        }
	            	else if (vCurHeight != 0) {
				break;
		    		}
		    }

		    vCurHeight += item.getHeight();
		    if (vCurWidth < item.getWidth()) {
				vCurWidth = item.getWidth();
			}
		    i++;
		    if (item.lastInLine) {
				item.lastInLine = false;
	                        break;
			}
		}

		// A line taller than the printable height less margins and leading is clamped to it so it
		// fits on one page; printLinesGroup clips whatever is drawn past the group box.
		if ((vCurHeight + topMargin + bottomMargin + vTextMargin) > _pageHeight) {
			vCurHeight = _pageHeight - topMargin - bottomMargin - vTextMargin;
		}

		if (vCurWidth > vAriaWidth) {
			vCurWidth = vAriaWidth;
		}

		lgrh = (LinesGroup)vLinesGroups.get(vLinesGroups.size() - 1);

	        // When the line would cross the current group's bottom a new group opens at the next
	        // page boundary; if vY is already past that bottom the content could not be moved and
	        // layout stops with an exception.
	        if ((vY + vCurHeight + vTextMargin) > lgrh.bottom) {
	        	if (vY > lgrh.bottom) {
				throw new InformException("Ячейка не перенеслась на новую страницу");
			}

	        	vY = vPageNum * _pageHeight;

	        	vLinesGroups.add(new LinesGroup());
	        	lgrh = (LinesGroup)vLinesGroups.get(vLinesGroups.size() - 1);
	        	vPageNum++;

	               	//Добавляем новый флаг для новой страницы
	               	if ((_curPrintPageHeader.size() - 1) < (vPageNum - _pageNum)) {
					// Flags are indexed by vPageNum - _pageNum; a missing one defaults, like index
					// 0, to whether a header exists.
					_curPrintPageHeader.add(Boolean.valueOf(!(headerHeight == 0)));
	            	}

	            	if (_curPrintPageHeader.get(vPageNum - _pageNum)) {
			   		if (textOrient == TextOrientation.LEFT_RIGHT.value()) {
			    			if (isNeedStartNewPage(items, _x, _x + _pageWidth, vY + headerHeight, leftMargin, rightMargin, topMargin, bottomMargin, vPageNum, 0)) {
									_curPrintPageHeader.set(vPageNum - _pageNum, false);
			    			}
					    	else {
								vY += headerHeight;
					    	}
					}
		    			else {
					    	if (rowHeight >= _pageHeight) {
							if ((vY + headerHeight + _pageHeight) > pageNum * _pageHeight) {
								_curPrintPageHeader.set(vPageNum - _pageNum, false);
							}
	            					else{
								vY += headerHeight;
	            					}
	            				}
            				else{
								if ((vY + headerHeight + rowHeight) > pageNum * _pageHeight) {
										_curPrintPageHeader.set(vPageNum - _pageNum, false);
	            					}
	            					else{
									vY += headerHeight;
	            					}
	            				}
	            			}
	            		}

                lgrh.top = vY;
	            	lgrh.bottom = (vPageNum * _pageHeight);
	            	lgrh.height = topMargin + bottomMargin;
	            	lgrh.left = xMin;
	            	lgrh.right = xMax;
	            	lgrh.margins.setLeft(leftMargin);
	            	lgrh.margins.setRight(rightMargin);
	            	lgrh.margins.setTop(topMargin);
	            	lgrh.margins.setBottom(bottomMargin);
	            	lgrh.itemsLines.clear();
	            	lgrh.pageNum = vPageNum;

		        vY += lgrh.height;
	    	    }

	        // vY and the group height advance together by line height plus leading: a 10 pt line
	        // adds 3.53 + 0.67 = 4.20 mm.
	        vY += vCurHeight + vTextMargin;
	        lgrh.height += vCurHeight + vTextMargin;

	        lgrh.itemsLines.add(new ItemsLine());

		ItemsLine itl = lgrh.itemsLines.get(lgrh.itemsLines.size() - 1);

		itl.height = vCurHeight;
		itl.textLeading = vTextMargin;
		itl.width = vCurWidth;
		itl.items.clear();

		// The line takes items j to i-1, including any remainder inserted and already consumed on
		// this pass.
		for (int k = j; k <= i - 1; k++) {
			itl.items.add(items.get(k));
		}
		// A zero-width line forces i forward, so the outer loop still ends when the inner loop
		// could take no item, as when the margins leave a negative usable width.
		if (vCurWidth <= 0.0) {
			i++;
		}
	    }

	    // Inside a table a fixed row height acts as a minimum height for the last group.
	    if (_tableStarted && rowHeight != 0.0 && lgrh.height < rowHeight) {
		lgrh.height = rowHeight;
	    }

	    lgrh.orientation = textOrient;
	    lgrh.bottom = lgrh.top + lgrh.height;

	    // Callers in makeTable save _y before the call and restore it after, since this overwrite
	    // is only wanted for paragraphs.
	    _y = lgrh.bottom;

	    return vLinesGroups;
	}

	/**
	 * Turns one DocText into TextItems, one per source line, each flagged lastInLine so every
	 * newline in the text starts a new output line; tabs and carriage returns are stripped first.
	 */
	private void writeText(DocText text) throws Exception
	{
	    if (_bodyParagStarted) {
		// Inside a paragraph each text run also sets the paragraph fill colour, so the last run's
		// colour is what endParagraph paints behind the whole paragraph.
		_paragraphParams.color = text.getColor();
	    }

	    String source = text.getText().replaceAll("\\r|\\t", "");
	    String[] words = source.split("\\n|\\r\\n");

	    int idx = 0;

	    for (String word: words) {
			idx++;
			TextItem item = new TextItem();
			item.urlLink =  text.getUrlLink();
			item.font.assign(text.getFont());
			//painting background color of text
			item.bgColor = text.getColor();
			item.text =  word;
	            		if (_tableStarted) {
	                		// _col is 1-based after beginCell, so _col - 1 addresses the current
	                		// cell's slot in the grid.
	                		item.wordWrap = _table.get(_row).get(_col-1).cellParams.wordWrap;
	            		}
			item.lastInLine = true;

			_paragraphItems.add(item);
	    }
	}

	/**
	 * Draws the section's background image once, on the section's first page; a section with no
	 * image id or no content is skipped and not counted.
	 */
	private void writeBGImage(DocSection section) throws Exception
	{
		if ((section.getBGImageID() == 0) || (section.getBGImageContent().length == 0)) {
			return;
		}

		//с признаком OnlyFirstPage фон выводится только для первой секции
		_bgImageCount++;
                // Once one section has drawn a background, any later section flagged OnlyFirstPage
                // gets none.
                if (_bgImageCount > 1) {
                      if (section.getBGOnlyFirstPage()) {
				    return;
			    }
		}

		double x = section.getBGLeft();
		double y = section.getBGTop();
		double h = section.getBGHeight();
		double w = section.getBGWidth();

      		if (w == 0) {
			return;
		}

		PDImageXObject pdImage = PDImageXObject.createFromByteArray(_pdf, section.getBGImageContent(), "img" + _imageIndex++);

		// A zero height is derived from the pixel aspect ratio: 800 x 400 pixels at 100 mm wide
		// gives 50 mm.
		if (h == 0) {
			double imgH = pdImage.getHeight();
			double imgW = pdImage.getWidth();

			if (imgH == 0 || imgW == 0) {
				return;
			}
			h = imgH/imgW * w;
      		}

		// drawImage takes the lower-left corner, so the point passed is the image's bottom edge, y
		// + h, flipped against the page height.
		Point2D point = getTranslatedCoord(x, y + h, section.getPageHeight());
		_contentStream.drawImage(pdImage, (float)point.getX(), (float)point.getY(), (float)mmTo1_72inch(w), (float)mmTo1_72inch(h));
	}

	/**
	 * Adds an image to the current item list, skipping missing, empty or zero-sized images. The
	 * size is first shrunk, keeping the aspect ratio, to the printable width on a portrait page or
	 * to the printable height otherwise.
	 */
	private void insertPicture(DocImage im)  throws Exception
	{
		if (im == null || im.getImageContent().length == 0) {
			return;
		}

		if (im.getHeight() == 0 || im.getWidth() == 0) {
			return;
		}

		ImageItem item = new ImageItem();

		item.h = im.getHeight();
		item.w = im.getWidth();
		item.urlLink = im.getUrlLink();

		if (_pageHeight > _pageWidth) {
			if (item.w > _pageWidth) {
				// Example: a 200 x 100 mm image on a 170 mm wide area becomes 170 x 85 mm.
				item.h *= _pageWidth/item.w;
				item.w = _pageWidth;
			}
		}
		else if (item.h > _pageHeight) {
			item.w *= _pageHeight/item.h;
			item.h = _pageHeight;
		}

     		item.pdImage = PDImageXObject.createFromByteArray(_pdf, im.getImageContent(), "img" + _imageIndex++);

	    _paragraphItems.add(item);
	}

	/**
	 * Paragraphs hold only text and images; a nested paragraph or table aborts the render.
	 */
	private void generateParagraph(DocParagraph p)  throws Exception
	{
		beginParagraph(p);

		for (DocComponent cm: p.components()) {
			switch (cm.getType()) {
				case TEXT:
					writeText((DocText)cm);
					break;
				case IMAGE:
					insertPicture((DocImage)cm);
					break;
				case PARAGRAPH:
					throw new InformException("Попытка вставки параграфа в параграф");
				case TABLE:
					throw new InformException("Попытка вставки таблицы в параграф");
				default:
					break;
			}
		}
		endParagraph();
	}

	/**
	 * Feeds the table's rows and cells into the grid through the begin and end calls; nothing is
	 * drawn until endTable.
	 */
	private void generateTable(DocTable table) throws Exception
	{
		beginTable(table);

		for (DocRow row: table.rows()) {
			beginRow(row);
			for (DocCell cell: row.getCells()) {
				// Such cells get no begin or end call and so no grid slot; the next cell takes the
				// first free column.
				if (cell.getColIdx() == -1) {
					// ячейки без индекса колонки не выводятся
					continue;
				}
				beginCell(cell);
				for (DocComponent cm: cell.components()) {
					switch (cm.getType())	{
						case TEXT:
							writeText((DocText)cm);
							break;
						case IMAGE:
							insertPicture((DocImage)cm);
							break;
						case PARAGRAPH:
							throw new InformException("Попытка вставки параграфа в ячейку");
						case TABLE:
							throw new InformException("Попытка вставки таблицы в ячейку");
						default:
							break;
					}
				}
				endCell();
			}
			endRow();
		}
		endTable();
	}

	/**
	 * Validates nesting, resets the grid and places the table horizontally from its width and
	 * alignment.
	 */
	private void beginTable(DocTable table) throws Exception
	{
		if (_headerStarted || _footerStarted) {
			throw new InformException("Попытка вставки таблицы в колонтитулах");
		}

		if (!_sectionStarted) {
			throw new InformException("Попытка вставки таблицы при отсутствии открытых разделов");
		}

		if (_bodyParagStarted) {
			throw new InformException("Попытка вставки таблицы без закрытия предыдущего параграфа");
		}

		if (_tableStarted) {
			throw new InformException("Попытка вставки таблицы без закрытия предыдущей таблицы");
		}

		_row = 0;
		_maxCol = 0;

		double w = table.getTableWidth();
		switch (table.align())
		{
			case CENTER:
				// Centring uses the full page width, not the printable area, so a 170 mm table on
				// a 210 mm page starts at 20 mm whatever the margins.
				_x = (_currentSection.getPageWidth() - w)/2.0;
				break;
			case RIGHT:
				_x = _currentSection.getPageWidth() - _currentSection.margins().getRight() - w;
				break;
			case LEFT:
			default:
				_x = _currentSection.margins().getLeft();
				break;
		}

		// Unlike beginParagraph, a table starts a new page when _y sits exactly on the current
		// page's bottom.
		if (_y >= _pageNum * _pageHeight) {
			addPage();
		}

   		// Row 0 of both grids is a sentinel row whose cells carry the starting bottom and page for
   		// the first real row, which is why beginRow increments _row before use.
   		_table.add(new ArrayList<Cell>());
		_header.add(new ArrayList<Cell>());
		_headerRowsCount = 0;
		_maxCol = 0;

		_currentTable = table;

		_tableStarted = true;
		// When set, makeTable moves the whole table to the next page if any row would cross the
		// current page bottom.
		_tablePlaceCompletely = table.place_completely;
	}

	/**
	 * Performs the whole table layout: measures the header rows alone, lays out every row from _y
	 * with room for repeated headers, buckets each cell's LinesGroups by page, adds header copies
	 * on the pages flagged for them, then prints page by page with pages added between.
	 */
	private void endTable()  throws Exception
	{
		if (_tableRowStarted)	{
			throw new InformException("Попытка закрытия таблицы без закрытия последней строки таблицы");
		}
		if (_tableCellStarted) {
			throw new InformException("Попытка закрытия таблицы без закрытия последней ячейки таблицы");
		}

		if (!_tableStarted) {
			throw new InformException("Попытка закрытия таблицы при отсутствии открытых таблиц");
		}

		//Вывод таблицы
		_outputArray = new ArrayList<ArrayList<LinesGroup>>();
		// Page the table starts on, kept so _pageNum cannot go backwards afterwards.
		int vPageNum = _pageNum;

		_printPageHeader = new ArrayList<Boolean>();
		_printPageHeader.clear();
		    // Laying out the header rows alone from y 0 on page 1 makes the returned bottom equal
		    // to their total height; a header as tall as a page is not repeated.
		    double vHeaderHeight = makeTable(_header, 0, 1, _headerRowsCount, 0);

		if (vHeaderHeight >= _pageHeight) {
			vHeaderHeight = 0;
		}

		// The header pass filled its own flags; clearing them keeps them out of the real table
		// pass.
		_printPageHeader.clear();

		_y = makeTable(_table, _y, vPageNum, _headerRowsCount, vHeaderHeight);

		makeOutputArray();
		// hoa is the highest page index that received output.
		int hoa = _outputArray.size() - 1;
		if (vHeaderHeight != 0.0) {
			// _header is trimmed to the sentinel row plus the header rows, so only header rows are
			// repeated.
			int m = _headerRowsCount + 1;
			while (m < _header.size()) {
				_header.remove(m);
			}
			for (int p = _header.size(); p < m; p++) {
				_header.add(new ArrayList<Cell>());
			}

			for (int l = 1; l <= hoa; l++) {

				if ((l < _printPageHeader.size()) && (_printPageHeader.get(l))) {
					   	//Выводим заголовок на каждой новой странице
					    	for (int i = 1; i <= _headerRowsCount; i++) {
							int cc = _header.get(i).size();
						  	for (int j = 0; j < cc; j++) {
								Cell c = _header.get(i).get(j);
								if ((c.cellProperties & IS_TOP_CELL) != 0) {
									int	lgc = c.linesGroups.size();
									for (int k = 0; k < lgc; k++) {
										// clone is shallow, so the copy shares its lines and items
										// with the original header group and only its position and
										// page change; page l shifts it down by (l - 1) page
										// heights, e.g. 514 mm for page 3 with 257 mm pages.
										LinesGroup vLinesGroup = (LinesGroup)c.linesGroups.get(k).clone();
										//Вычисляем вертикальные координаты ячейки
										vLinesGroup.bottom += (l - 1) * _pageHeight;
										vLinesGroup.top += (l - 1) * _pageHeight;
										vLinesGroup.pageNum = l;
										_outputArray.get(l).add(vLinesGroup);
						    			}
					        	}
					  	}
				  	}
				}
			}
		}

		// Printing begins at the current page, the one the table started on, and adds a page
		// before each later page index.
		for (int i = _pageNum; i <= hoa; i++) {
			int jCount = _outputArray.get(i).size();
			for (int j = 0; j < jCount; j++) {
				printLinesGroup(_outputArray.get(i).get(j));
			}

			if (i != hoa) {
				addPage();
			}
		}

		// The section's page counter moves to the last page the table used.
		_pageNum = Math.max(hoa, vPageNum);

		//добавляем небольшой отступ снизу
		_y += _currentTable.bottomMargin();

		if (_y > _pageNum * _pageHeight) {
			_y = _pageNum * _pageHeight;
		}

		_table.clear();
		_header.clear();
		_tableStarted = false;
		//для автоматического сброса
		_tablePlaceCompletely = false;
	}

	/**
	 * Lays out every row of a cell grid starting at y on page pageNum and returns the lowest cell
	 * bottom. vCurTableHeight[i] is the bottom of row i, seeded from y for the sentinel row. Each
	 * row's top cells are checked for a page break and laid out with makeLinesGroups; cells ending
	 * at the row are then stretched to the row bottom, with empty groups on later pages so fills
	 * and borders continue. _printPageHeader collects per page whether the repeated header is
	 * shown.
	 */
	private double makeTable(ArrayList<ArrayList<Cell>> table, double y, int pageNum, int headerLinesCount, double headerRowsHeight) throws Exception
	{

		double vY = y;
		double vHeaderRowsHeight = 0.0;
		double result = y;

		int count = table.get(0).size();
		for (int j = 0; j < count; j++) {
			Cell buffCell = table.get(0).get(j);
			buffCell.bottom = vY;
			buffCell.pageNum = pageNum;
		}

		double[] vCurTableHeight = new double[table.size()];
		vCurTableHeight[0] = result;

		double xSumRowHeight = 0.0;
		double xMaxRowHeight = 0.0;
		int xMaxRowCount = 0;
		boolean xIsBreak = false;
		boolean vNewLoop = false;
		double vCurRowTop = 0.0;
		int vOldHigh = 0;
		int vMaxM = 0;

		//В начале проверим нужен ли перенос всей таблицы на след. страницу
		if (_tablePlaceCompletely) {
									          	// With place_completely, rows are measured one after
									          	// another from the table top; as soon as one would
									          	// cross a page bottom, the whole table starts at the
									          	// next page boundary and the sentinel row's page
									          	// numbers move up by one.
									          	vCurRowTop = vCurTableHeight[0];
		    		xMaxRowCount = table.size() - 1;
		    xIsBreak = false;
              for (int r = 1; r <= xMaxRowCount; r++) {
				xMaxRowHeight = 0.0;
		        int cc = table.get(r).size();
		        for (int c = 0; c < cc; c++) {
		            Cell cell = table.get(r).get(c);
		            cell.pageNum = table.get(r - 1).get(c).pageNum;
		            if (cell.cellParams != null) {
						_rowHeight = 0.0;
		                boolean vNewPage = isNeedStartNewPage(cell.items, cell.left, cell.right, vCurRowTop + xSumRowHeight, cell.cellParams.margins.getLeft(), cell.cellParams.margins.getRight(), cell.cellParams.margins.getTop(), cell.cellParams.margins.getBottom(), cell.pageNum, cell.height);
		                if (vNewPage) {
		                     vCurRowTop = cell.pageNum * _pageHeight;
		                     vCurTableHeight[0] = vCurRowTop;
		                     int jc = table.get(0).size();
				     for (int j = 0; j < jc; j++) {
		                        table.get(0).get(j).pageNum++;
		                     }
		                     xIsBreak = true;
		                     break;
		                }

		                if (xMaxRowHeight < _rowHeight) {
							xMaxRowHeight = _rowHeight;
						}
		            }
		        }
    			xSumRowHeight += xMaxRowHeight;
		        if (xIsBreak) {
					break;
				}
            }
		}

		vNewLoop = false;
		int i = 1;
		while (i < table.size()) {
			// Header rows need no header space above themselves; other rows reserve
			// headerRowsHeight on pages where the header repeats.
			if (i <= headerLinesCount) {
				vHeaderRowsHeight = 0.0;
			}
			else {
				vHeaderRowsHeight = headerRowsHeight;
			}

		        vCurTableHeight[i] = vCurTableHeight[i - 1];
		        vCurRowTop = vCurTableHeight[i - 1];
		        int vMaxPageNum = 0;
		    	int vCurPageNum = 0;

		        xSumRowHeight = 0.0;
		        xMaxRowHeight = 0.0;
		        xMaxRowCount = 0;
		        xIsBreak = false;
		        boolean xIsUnbreakable = false;

            	int cc = table.get(i).size();
           		for (int c = 0; c < cc; c++) {
               		// Rows marked unbreakable, or starting a run of unbreakable rows, are measured
               		// together with the rows they cover; if any would cross the page bottom the
               		// row top moves to the next page so the run stays together.
               		if ((table.get(i).get(c).isUnbreakable) || (table.get(i).get(c).unbreakableRowCount > 0)) {
                 		xIsUnbreakable = true;
                 		break;
              		}
            	}

				if (xIsUnbreakable) {
					xSumRowHeight = 0.0;
		            xMaxRowCount = 1;
		            int count1 = table.get(i).size();
		            for (int c = 0; c < count1; c++) {
		                Cell cell = table.get(i).get(c);
		                if (cell.cellParams != null) {
		                    // The run spans the larger of the biggest row span and
		                    // unbreakableRowCount, so a cell with rowSpan 3 makes three rows move
		                    // as one.
		                    if (xMaxRowCount < cell.cellParams.rowSpan) {
								xMaxRowCount = cell.cellParams.rowSpan;
							}
		                    if (xMaxRowCount < cell.unbreakableRowCount) {
								xMaxRowCount = cell.unbreakableRowCount;
							}
		                }
		            }

		            xIsBreak = false;
		            int rc = i + xMaxRowCount;
		            for (int r = i; r < rc; r++) {
						xMaxRowHeight = 0.0;
					  	int cc1 = table.get(r).size();
					  	for (int c = 0; c < cc1; c++) {
							Cell cell = table.get(r).get(c);
							cell.pageNum = table.get(r - 1).get(c).pageNum;
					              	if (cell.cellParams != null) {
								_rowHeight = 0.0;
							 	boolean vNewPage = isNeedStartNewPage(cell.items, cell.left, cell.right, vCurRowTop + xSumRowHeight, cell.cellParams.margins.getLeft(), cell.cellParams.margins.getRight(), cell.cellParams.margins.getTop(), cell.cellParams.margins.getBottom(), cell.pageNum, cell.height);
						  		if (vNewPage) {
									//если строка не влезает целиком, то перенесем ее целиком
									vCurRowTop = cell.pageNum * _pageHeight;
									xIsBreak = true;
									break;
							  	}
					              	if (xMaxRowHeight < _rowHeight) {
									xMaxRowHeight = _rowHeight;
								}
					  		}
						}
		              		xSumRowHeight += xMaxRowHeight;
		              		if (xIsBreak) {
							break;
						}
		            	}
		        	}
		        //определяем, надо ли начинать новую страницу для строки

		        boolean vNewPage = false;
		        // Each top cell decides whether the row needs a new page: horizontal cells are
		        // measured, rotated cells compare their fixed height, capped at one page, with the
		        // room left. A break moves vCurRowTop to the page boundary, while vNewPage keeps
		        // the verdict of the last top cell checked.
		        int count1 = table.get(i).size();
		        for (int j = 0; j < count1; j++)   {
		        	Cell c = table.get(i).get(j);
		            	if ((c.cellProperties & IS_TOP_CELL) != 0) {
		              		c.pageNum = table.get(i - 1).get(j).pageNum;

                                       	if (c.cellParams.textOrientation == TextOrientation.LEFT_RIGHT.value()) {
		                 		vNewPage = isNeedStartNewPage(c.items, c.left, c.right, vCurRowTop, c.cellParams.margins.getLeft(), c.cellParams.margins.getRight(), c.cellParams.margins.getTop(), c.cellParams.margins.getBottom(), c.pageNum, c.height);
                                       	}
			       	else {
	          				if (c.height >= _pageHeight) {
							vNewPage = ((vCurRowTop + _pageHeight) > (c.pageNum * _pageHeight));
	          				}
	           				else {
			       				vNewPage = ((vCurRowTop + c.height) > (c.pageNum * _pageHeight));
						}
                                       	}

			        if (vNewPage) {
						vCurRowTop = c.pageNum * _pageHeight;
					}
                }
            }


            // k starts as the column count and loses the span of every cell ending in the previous
            // row; a value strictly between 0 and the column count means some columns are still
            // covered by spans running past that row.
            int k = table.get(i - 1).size();
	   	if (vNewPage && (i > 1)) {
                ArrayList<Cell> tim1 = table.get(i - 1);
                int count2 = tim1.size();
	       		for (int j = 0; j < count2; j++) {
	       			Cell c = tim1.get(j);
	                if ((c.cellProperties & IS_BOTTOM_CELL) != 0) {
	                    k -=  table.get(c.topRowNum).get(j).cellParams.colSpan;
	                }
	            }
	        }

	        // In that case the cells that do end above the break have their last group stretched
	        // to the page bottom, so their fill and borders reach the break line next to the
	        // continuing spans.
	        if ((k > 0) && (k < table.get(i - 1).size())) {
	            ArrayList<Cell> tim1 = table.get(i - 1);
	            int count2 = tim1.size();
				   	for (int j = 0; j < count2; j++) {
					Cell c = tim1.get(j);
	                if ((c.cellProperties & IS_BOTTOM_CELL) != 0) {
					Cell c2 = table.get(c.topRowNum).get(j);
					LinesGroup lg = (LinesGroup) c2.linesGroups.get(c2.linesGroups.size() - 1);
	                    lg.bottom = _pageHeight * lg.pageNum;
	                    c2.bottom = lg.bottom;
	                }
            		}
        	}

    		int jCount = table.get(i).size();
			for (int j = 0; j < jCount; j++) {
				Cell cij = table.get(i).get(j);
				if ((cij.cellProperties & IS_TOP_CELL) != 0)   {
					// Top cells start at the row top, on the next page when a break was decided.
					cij.top = vCurRowTop;
        			if (vNewPage) {
					cij.pageNum++;
					}

					// Each cell gets its own view of the header flags starting at its page, so
					// makeLinesGroups can turn off the header on a page where this cell would not
					// fit below it.
					_curPrintPageHeader = new ArrayList<Boolean>();

					for (int p = cij.pageNum, pc = _printPageHeader.size(); p < pc; p++) {
						_curPrintPageHeader.add((Boolean)_printPageHeader.get(p));
					}

					vOldHigh = _curPrintPageHeader.size() - 1;
					// makeLinesGroups overwrites _y with the cell bottom; it is restored because
					// _y must keep the table's starting position until endTable sets it from the
					// result.
					double by = _y;
					cij.linesGroups = makeLinesGroups(cij.items, cij.left, cij.right, cij.top, cij.cellParams.margins.getLeft(), cij.cellParams.margins.getRight(), cij.cellParams.margins.getTop(), cij.cellParams.margins.getBottom(), vHeaderRowsHeight, cij.pageNum, cij.height, cij.cellParams.textOrientation);
					cij.bottom = _y;
					_y = by;

					if (result < cij.bottom) {
						result = cij.bottom;
					}

					// The top is re-read from the first group because reserved header space may
					// have pushed the content down.
					cij.top = (cij.linesGroups.get(0)).top;


					//Для правильной работы Заголовков
					for (int p1 = cij.pageNum, pCount = _printPageHeader.size(); p1 < pCount; p1++)	{
						// When this cell dropped the header on a page the shared flags still had
						// on, the flag is turned off; if an earlier top cell already reached that
						// page, later flags are discarded, i goes back to that cell's row, result
						// back to y, and layout restarts there (vNewLoop) so earlier cells are
						// redone without header space.
						if (!((Boolean)_printPageHeader.get(p1)).equals((Boolean)_curPrintPageHeader.get(p1 - cij.pageNum))) {
							_printPageHeader.set(p1, false);
							//пометку мы уже ставили на ту страницу, поэтому надо проверить, есть ли другие ячейки
							//объединенные с текущей
								for (int l = 1; l <= i; l++) {
									if (l < i) {
											vMaxM = table.get(l).size() - 1;
									}
									else {
											vMaxM = j - 1;
							    	}
							                  	for (int m = 0; m <= vMaxM; m++) {
												Cell clm = table.get(l).get(m);
													if (((clm.cellProperties & IS_TOP_CELL) != 0) && (((LinesGroup)clm.linesGroups.get(clm.linesGroups.size() - 1)).pageNum >= p1)) {
														while (_printPageHeader.size() > (p1 + 1)){
													    	_printPageHeader.remove(_printPageHeader.size() - 1);
													  	}
													  	while (_printPageHeader.size() < (p1 + 1)) {
													        	_printPageHeader.add(Boolean.valueOf(false));
													  	}
													  	i = l;
													  	result = y;
								            					vNewLoop = true;
														break;
													}
												}
											if (vNewLoop) {
									   			break;
                                                                                        }
		            				}

							if (vNewLoop) {
								break;
                                                        }
					    	}
					    }

				int pCount1 = (_curPrintPageHeader == null) ? (-1) : (_curPrintPageHeader.size() - 1);

						// Flags for pages this cell reached beyond what the shared list held are
						// appended from the cell's view.
						for (int p2 =  vOldHigh + 1; p2 <= pCount1; p2++) {
						_printPageHeader.add((Boolean)_curPrintPageHeader.get(p2));
					}

					int pCount2 = cij.linesGroups.size();
					for (int p2 = 0; p2 < pCount2; p2++)	{
						LinesGroup lg = (LinesGroup)cij.linesGroups.get(p2);
						// Every group of the cell carries the cell's borders, alignment, fill and
						// link for printLinesGroup.
						lg.borders = cij.cellParams.borders;
						lg.align = cij.cellParams.align;
						lg.vertAlign = cij.cellParams.vertAlign;
						lg.color = cij.cellParams.color;
						lg.urlLink = cij.cellParams.urlLink;
                    			}
				}

				if (vNewLoop) {
					break;
                }

                // Cells marking the end of a span push the row bottom down to the lowest span
                // bottom and track the latest page any ending span reached.
                if ((cij.cellProperties & IS_BOTTOM_CELL) != 0) {
					Cell ctj = (Cell)table.get(cij.topRowNum).get(j);
					if (ctj.bottom > vCurTableHeight[i]) {
						vCurTableHeight[i] = ctj.bottom;
					}
					LinesGroup lgh = (LinesGroup)ctj.linesGroups.get(ctj.linesGroups.size() - 1);
					if (vMaxPageNum < lgh.pageNum) {
						vMaxPageNum = lgh.pageNum;
					}
				}
			}

			if (vNewLoop) {
				vNewLoop = false;
				continue;
			}

			int jCount1 = table.get(i).size();
			for (int j = 0; j < jCount1; j++) {
				Cell cij = table.get(i).get(j);
				if ((cij.cellProperties & IS_BOTTOM_CELL) != 0) {
					Cell ctj = (Cell)table.get(cij.topRowNum).get(j);
					// Second pass: every span ending at this row is stretched so its last group
					// ends at the common row bottom.
					ctj.bottom = vCurTableHeight[i];
					vOldHigh = ctj.linesGroups.size() - 1;
					LinesGroup lgoh = (LinesGroup)ctj.linesGroups.get(vOldHigh);

					vCurPageNum = lgoh.pageNum;
					lgoh.bottom = vCurTableHeight[i];

					// A span that ended on an earlier page than the row's last page gets its last
					// group stretched to that page's bottom and one empty group per later page,
					// starting below the header where it repeats; the final one ends at the row
					// bottom. A cell ending on page 2 in a row reaching page 4 gets groups for
					// pages 3 and 4.
					if (vCurPageNum < vMaxPageNum) {
						lgoh.bottom = vCurPageNum * _pageHeight;

						LinesGroup plg = lgoh;
						int pCount = ctj.linesGroups.size() + vMaxPageNum - vCurPageNum;
						for (int p = vOldHigh + 1; p < pCount; p++) {
							LinesGroup clg = new LinesGroup();
							ctj.linesGroups.add(clg);
							vCurPageNum++;

							clg.assign(plg);
							clg.itemsLines.clear();

							if (_printPageHeader.get(vCurPageNum)) {
								clg.top = (vCurPageNum - 1) * _pageHeight + headerRowsHeight;
							}
							else {
								clg.top = (vCurPageNum - 1) * _pageHeight;
							}

							if (p < pCount - 1) {
								clg.bottom = vCurPageNum * _pageHeight;
							}
							else {
								clg.bottom = vCurTableHeight[i];
							}

							clg.pageNum = vCurPageNum;
							plg = clg;
						}
					}
					// Every column the span covers in this row receives the row bottom and final
					// page, which the next row reads as its start.
					for (int p = j; p < j + ctj.cellParams.colSpan; p++) {
						Cell cip = (Cell)table.get(i).get(p);
						cip.bottom = vCurTableHeight[i];
						cip.pageNum = (ctj.linesGroups.get(ctj.linesGroups.size() - 1)).pageNum;
					}
				}
			}
        i++;
		}
		return result;
	}

	/**
	 * Buckets every top cell's groups by page number into _outputArray, growing it with empty
	 * lists so the index always equals the page; the sentinel row is skipped, and endTable adds
	 * header copies to the same buckets afterwards.
	 */
	private void makeOutputArray()   throws Exception
	{
		for (int i = 1; i < _table.size(); i++) {
			int jCount = _table.get(i).size();
			for (int j = 0; j < jCount; j++) {
				Cell buffCell = _table.get(i).get(j);
				if ((IS_TOP_CELL & buffCell.cellProperties) != 0) {
					for (int k = 0; k < buffCell.linesGroups.size(); k++) {
						int vOldHigh = _outputArray.size() - 1;
						LinesGroup lgrk = (LinesGroup)buffCell.linesGroups.get(k);
						if (lgrk.pageNum > vOldHigh) {
							for (int m = (vOldHigh + 1); m < (lgrk.pageNum + 1); m++) {
								_outputArray.add(new ArrayList<LinesGroup>());
							}
						}
						(_outputArray.get(lgrk.pageNum)).add(lgrk);
					}
        		}
			}
		}
	}

	/**
	 * Header rows are counted as they arrive; _row becomes the 1-based grid row of the new row and
	 * _col restarts before its first cell.
	 */
	private void beginRow(DocRow row)  throws Exception
	{
		if (!_tableStarted) {
			throw new InformException("Попытка вставить строку таблицы при отсутствии открытых таблиц");
		}

		if (_tableRowStarted)	{
			throw new InformException("Попытка вставить строку таблицы без закрытия последней строки таблицы");
		}

		_rowParams = new RowParams(row);
		if (_rowParams.header) {
			_headerRowsCount++;
		}

		_col = 0;
		_row++;
		_tableRowStarted = true;
	}

	private void endRow()  throws Exception
	{
		if (!_tableRowStarted) {
			throw new InformException("Попытка завершить строку таблицы при отсутствии открытых строк");
		}

		if (!_tableStarted) {
			throw new InformException("Попытка завершить строку таблицы при отсутствии открытых таблиц");
		}

		_tableRowStarted = false;
	}

	/**
	 * Claims the next free grid slot for a cell, grows the grid to hold its span, and marks the
	 * slots it covers.
	 */
	private void beginCell(DocCell cell) throws Exception
	{
		if (!_tableStarted) {
			throw new InformException("Попытка вставить ячейку таблицы при отсутствии открытых таблиц");
		}

		if (!_tableRowStarted) {
			throw new InformException("Попытка вставить ячейку таблицы при отсутствии открытых строк");
		}

		if (_tableCellStarted) {
			throw new InformException("Попытка вставить ячейку таблицы без закрытия предыдущей ячейки");
		}

		_paragraphItems = new ArrayList<Item>();
		int oldTableLength = _table.size();

		// The grid grows so every row the cell spans exists.
		if (oldTableLength < _row + cell.rowSpan()) {
			for (int i = oldTableLength; i < _row + cell.rowSpan(); i++) {
				_table.add(new ArrayList<Cell>());
			}
		}
        	//Подготовка массива ячеек
        	if (_row == 1) {
			// Row 1 defines the column count as the sum of its cell spans; later rows are only
			// padded up to that count, so they cannot add columns.
			_maxCol += cell.colSpan();
			int count = Math.max(cell.rowSpan(), _table.size() - 1);
			for (int i = 0; i <= count; i++) {
				ArrayList<Cell> ti = _table.get(i);
				for (int j = ti.size(); j < _maxCol; j++) {
					ti.add(new Cell());
				}
			}
		}
		else {
			int count = _table.size();
			for (int i = 0; i < count; i++) {
				ArrayList<Cell> ti = _table.get(i);
				for (int j =  ti.size(); j < _maxCol; j++) {
					ti.add(new Cell());
				}
			}
		}

        	// Header rows are mirrored in _header with the same shape as _table.
        	if (_rowParams.header) {
			int i = _header.size();
			int rc = _table.size();
			for (; i < rc; i++) {
				_header.add(new ArrayList<Cell>());
			}

			int rc1 = _table.size();
			for (int i1 = 0; i1 < rc1; i1++) {
				int j = _header.get(i1).size();
				int cc = _table.get(0).size();

				for (; j < cc; j++) {
					ArrayList<Cell> ti = _header.get(i1);
					ti.add(new Cell());
				}
			}
		}

		_col++;

        	// Slots already covered by a span from an earlier row have non-zero properties and are
        	// skipped: if column 1 is covered from above, this row's first cell lands in column 2.
        	while (_table.get(_row).get(_col - 1).cellProperties != 0) {
			_col++;
		}

		Cell buffCell = _table.get(_row).get(_col - 1);

		buffCell.cellParams = new CellParams(cell);
		buffCell.isUnbreakable = _rowParams.unbreakable;
		buffCell.unbreakableRowCount = _rowParams.unbreakableRowCount;

		// Fill colour falls back from the cell to the row and then to the table.
		if ((buffCell.cellParams.color == 536870911) && (_rowParams.color != 536870911)) {
			buffCell.cellParams.color = _rowParams.color;
		}

		if (buffCell.cellParams.color == 536870911) {
			buffCell.cellParams.color = _currentTable.getColor();
		}

		buffCell.height = _rowParams.height;

		// Every covered slot is marked middle, then the top-left slot becomes top and the
		// bottom-left slot of the span gets the bottom bit with topRowNum pointing back, so a
		// single-row cell carries both top and bottom. Only the first column of a span carries the
		// bottom bit, so makeTable uses colSpan for the rest.
		for (int i = _row; i < _row + cell.rowSpan(); i++) {
			for (int j = _col - 1; j < _col + cell.colSpan() - 1; j++) {
				_table.get(i).get(j).cellProperties = IS_MIDDLE_CELL;
				if (_rowParams.header) {
					_header.get(i).get(j).cellProperties = IS_MIDDLE_CELL;
				}
			}
          }

		buffCell.cellProperties = IS_TOP_CELL;
		// cell.left() is an offset from the table's left edge, _x, set in beginTable.
		buffCell.left = cell.left() + _x;
		buffCell.right = buffCell.left + buffCell.cellParams.width;

		Cell buffCell2 = _table.get(_row + cell.rowSpan()- 1).get(_col - 1);
		buffCell2.cellProperties |= IS_BOTTOM_CELL;
		buffCell2.topRowNum = _row;

		if (_rowParams.header) {
			// Header copies are clones taken now, before endCell attaches the items, which is why
			// endCell assigns the items to the header copy separately.
			_header.get(_row).set(_col - 1, _table.get(_row).get(_col - 1).clone());

			_header.get(_row + cell.rowSpan() - 1).set(_col - 1, _table.get(_row + cell.rowSpan() - 1).get(_col - 1).clone());
		}

		_tableCellStarted = true;
	}

	/**
	 * Attaches the collected items to the top slot and moves _col to the last column of the span,
	 * so the increment in the next beginCell lands on the following column: colSpan 3 at column 2
	 * leaves _col at 4.
	 */
	private void endCell()  throws Exception
	{
	    	if (!_tableStarted) {
			throw new InformException("Попытка завершить ячейку таблицы при отсутствии открытых таблиц");
		}

	    	if (!_tableRowStarted) {
			throw new InformException("Попытка завершить ячейку таблицы при отсутствии открытых строк");
		}

    		if (!_tableCellStarted) {
			throw new InformException("Попытка вставить ячейку таблицы при отсутствии открытых ячеек");
		}

		_table.get(_row).get(_col - 1).items = _paragraphItems;

	        if (_rowParams.header) {
			_header.get(_row).get(_col - 1).items = _paragraphItems;
		}

	        _col += (_table.get(_row).get(_col - 1)).cellParams.colSpan - 1;

	        _tableCellStarted = false;
	}

	/**
	 * Snapshot of a paragraph's settings taken when it opens; endParagraph copies its borders,
	 * alignment and colour into every group it prints, and writeText may overwrite the colour.
	 */
	private class ParagraphParams
	{
		int align;
		int borders;
		int color;
		double leftMargin;
		double topMargin;
		double bottomMargin;
		double rightMargin;
		boolean wordWrap;

		Font font;

		public ParagraphParams(DocParagraph p)
		{
			align = p.align().value();
			borders = DocBorders.assign(_doc, p.getBorders());
			color = p.getColor();
			leftMargin = p.marginLeft();
			topMargin = p.marginTop();
			bottomMargin = p.marginBottom();
			rightMargin = p.marginRight();
			wordWrap = p.getWordWrap();

			font = new Font();
			if (p.getFont() != null) {
				font.assign(p.getFont());
			}
   		}

		public void clear()
		{
			align = 0;
			borders = 0;
			color = 536870911;
			leftMargin = 0.0;
			topMargin = 0.0;
			bottomMargin = 0.0;
			rightMargin = 0.0;
			wordWrap = false;

			font = new Font();
		}
	}

	/**
	 * Per-cell settings copied from the DocCell, plus the cell width derived from the table's
	 * columns.
	 */
	private class CellParams implements Cloneable
	{
		private static final double DEFAULT_CELL_MARGIN_TOP_BOTTOM = 0.10;
		double width;
		TableMargins margins = new TableMargins();
		int borders;
		int color;
		String urlLink;
		boolean wordWrap;
		int vertAlign;
		int align;
		int textOrientation;
		int dataType;
		boolean isCellFormatSeparateThausand;
		int cellFormatScale;
		int cellFormatId;
		Font font;

		int colSpan;
		int rowSpan;
		int colIndex;

		public CellParams(DocCell cell)
		{
			margins.assign(cell.getCellMargins());
			// Zero top or bottom margins default to 0.10 mm, the same unit as the rest of the
			// layout.
			if (margins.getTop() == 0.0) {
				margins.setTop(DEFAULT_CELL_MARGIN_TOP_BOTTOM);
			}
			if (margins.getBottom() == 0.0) {
				margins.setBottom(DEFAULT_CELL_MARGIN_TOP_BOTTOM);
			}

			borders = cell.borders();

			color = cell.getColor();

			urlLink = cell.getUrlLink();
			wordWrap = cell.isCellWordWrap();
			vertAlign = cell.getVertAlign();
			align = cell.getAlign();
			textOrientation = cell.getTextOrientation();

			dataType = cell.getDataType().getTypeId();

			isCellFormatSeparateThausand = cell.isCellFormatSeparateThausand();
			cellFormatScale = cell.getCellFormatScale();
			cellFormatId = cell.getCellFormatId();

			font = new Font();
			if (cell.getFont() != null) {
				font.assign(cell.getFont());
			}

			colSpan = cell.colSpan();
			rowSpan = cell.rowSpan();
			colIndex = cell.getColIdx();

			//ширина ячейки - сумма ширин объединенных колонок
			width = 0;
			// Example: colIndex 1 and colSpan 2 over columns 30 and 40 mm wide give 70 mm.
			for (int i = colIndex; i < (colIndex + colSpan); i++) {
				width += (cell.getTable().getColumns().get(i)).getWidth();
			}
		}

		/**
		 * Default params given to every new grid slot, so a slot no cell claimed still has
		 * non-null cellParams.
		 */
		public CellParams()
		{
			width = 0.0;
			borders = 0;
			color = 0;
			urlLink = "";
			wordWrap = false;
			vertAlign = 0;
			align = 0;
			textOrientation = 0;
			dataType = 0;
			isCellFormatSeparateThausand = false;
			cellFormatScale = 0;
			cellFormatId = 0;

			font = new Font();

			colSpan = 0;
			rowSpan = 0;
			colIndex = 0;
		}

		@Override
		@SuppressWarnings("CloneDoesntCallSuperClone")
		public CellParams clone() throws CloneNotSupportedException
		{
			// super.clone copies the fields; margins and font are replaced with fresh copies so
			// changes to a clone do not reach the original.
			CellParams clone = (CellParams) super.clone();

			clone.margins = new TableMargins();
			clone.margins.assign(margins);
			clone.font = new Font();
			clone.font.assign(font);

			return clone;
		}
	}

	/**
	 * Row settings read once per row in beginRow and consulted by each of its cells in beginCell.
	 */
	private class RowParams
	{
		Font font;
		boolean header;
		double height;
		int color;
		int level;
		int hideKind;
		boolean unbreakable;
		int unbreakableRowCount;

		public RowParams(DocRow row)
		{
			clear();
			if (row.getFont() != null) {
				font.assign(row.getFont());
			}
			// 1 - строка заголовка
			header = (row.rowType == 1);
			height = row.getHeight();
			color = row.getColor();
			level = row.level;
			hideKind = row.hide_kind;
			unbreakable = row.unbreakable;
			unbreakableRowCount = row.unbreakableRowCount;
		}

		public void clear()
		{
			font = new Font();
			header = false;
			height = 0.0;
			color = 536870911;
			level = 0;
			hideKind = 0;
			unbreakable = false;
			unbreakableRowCount = 0;
		}
	}

	/**
	 * Base of anything placed on a line. x and y are page-relative millimetres set by
	 * printLinesGroup just before paint; lastInLine forces a line break after the item during
	 * layout.
	 */
	private abstract class Item
	{
		double x;
		double y;

		String urlLink = "";
		boolean lastInLine;
		boolean isTextItem = false;

		abstract void paint() throws Exception;
		abstract double  getHeight() throws Exception;
		abstract double  getWidth() throws Exception;
	}

	private class TextItem extends Item
	{
		String text;

		public TextItem()
		{
			super();
			this.isTextItem = true;
		}

		Font font = new Font();
		//for painting background color if the text
		int bgColor = 536870911;

		int textOrient = TextOrientation.LEFT_RIGHT.value();

		boolean wordWrap = true;

     		/**
     		 * Horizontal text is as tall as its font size in mm, 12 pt being 4.23 mm, and as wide
     		 * as its string; rotated text swaps the two so columns can be laid out like lines.
     		 */
     		@Override
		double getHeight() throws Exception
	    	{
			if (textOrient == TextOrientation.LEFT_RIGHT.value()) {
				return font.getSize()*25.4/72.0;
			}
			else {
				return getPDFont(font).getStringWidth(text)/1000.0f * font.getSize() * 25.4/72.0;
			}
    		}

     		@Override
		double getWidth() throws Exception
	    	{
			if (textOrient == TextOrientation.LEFT_RIGHT.value()) {
				return getPDFont(font).getStringWidth(text)/1000.0f * font.getSize() * 25.4/72.0;
			}
			else {
				return font.getSize()*25.4/72.0;
			}
 	   	}

		/**
		 * Used when a split remainder becomes a new item, so the remainder keeps the font, link,
		 * orientation and wrapping of the original.
		 */
		void assign(TextItem source)
		{
			if (source == null) {
				return;
			}

			text = source.text;
			font.assign(source.font);
			bgColor = source.bgColor;
			x = source.x;
			y = source.y;
			textOrient = source.textOrient;
			lastInLine = source.lastInLine;
			urlLink = source.urlLink;
            		wordWrap = source.wordWrap;
		}

		/**
		 * Text is drawn with its baseline at (x, y); the link rectangle, if any, spans up and
		 * right from the baseline by the item's height and width in points.
		 */
		@Override
		void paint() throws Exception
		{
			Point2D point = getTranslatedCoord(x, y, _currentSection.getPageHeight());

			if (!Strings.isVoid(urlLink)) {
				PDAnnotationLink link = new PDAnnotationLink();
				PDActionURI actionURI = new PDActionURI();

				//here we create an object representing the hyperlink
				//This can be a web link or other form of link
				actionURI.setURI(urlLink);
				link.setAction(actionURI);

				PDRectangle pdRectangle = new PDRectangle();
				pdRectangle.setLowerLeftX((float)point.getX());
				pdRectangle.setLowerLeftY((float)point.getY());
				pdRectangle.setUpperRightX((float)(point.getX()+ mmTo1_72inch(getWidth())));
				pdRectangle.setUpperRightY((float)(point.getY()+ mmTo1_72inch(getHeight())));

				link.setRectangle(pdRectangle);
				_page.getAnnotations().add(link);
			}

	       	_contentStream.beginText();
			_contentStream.setFont(getPDFont(font), font.getSize());

			int c = font.getColor();
			// Same byte order as elsewhere: red in the low byte, blue in the third.
			_contentStream.setNonStrokingColor(new Color(c & 0xff, c >> 8 & 0xff, c >> 16 & 0xff));
			_contentStream.newLineAtOffset((float)point.getX(), (float)point.getY());

			// setTextRotation replaces the text matrix with a rotation about the baseline point,
			// so it both rotates and keeps the position set above: PI/2 reads upward and 3PI/2
			// downward.
			if (textOrient == TextOrientation.BOTTOM_TOP.value()) {
				_contentStream.setTextRotation(Math.PI/2, point.getX(), point.getY());
			}

			if (textOrient == TextOrientation.TOP_BOTTOM.value()) {
				_contentStream.setTextRotation(3*Math.PI/2, point.getX(), point.getY());
			}

			_contentStream.showText(text);
			_contentStream.endText();
 		}


		/**
		 * Cuts the text at the widest prefix that fits allowedWidth (mm), keeps that prefix in
		 * text and returns the remainder; an empty return means nothing was split. Whole words are
		 * taken first, and only when the last fitting word, or the whole text if none fit, is
		 * wider than maxWidth does it cut between characters. With wordWrap off it never splits.
		 */
		String split(double allowedWidth, double maxWidth) throws Exception
		{
			if (!wordWrap) {
				return "";
           	}

			allowedWidth = mmTo1_72inch(allowedWidth);
			maxWidth = mmTo1_72inch(maxWidth);

			PDFont f = getPDFont(font);
			StringBuilder vTempStr = new StringBuilder();
			int i = 0;

			String vWord = text;
			String[] words = text.split("\\s+");

			for (String word: words) {
				// i is the character offset of the cut, counting each word plus one separator, and
				// the test includes a trailing space: for "alpha beta gamma" where "alpha beta
				// gamma " is too wide, text keeps "alpha beta " and "gamma" is returned.
				if (i < text.length() && f.getStringWidth(vTempStr.toString() + word + " ")/1000.0f * font.getSize() < allowedWidth) {
					vTempStr.append(word);
					i += word.length();
					vWord = word;
					if (i < text.length() - 1) {
						vTempStr.append(" ");
						i++;
						vWord += " ";
					}
				}
				else {
					break;
				}
			}

			if ((f.getStringWidth(vWord)/1000.0f * font.getSize() > maxWidth)) {
				// Characters are added one at a time until the prefix is too wide; when even the
				// first character is too wide for a full-width line one character is still taken,
				// so the caller always makes progress.
				for (;i < text.length(); i++)	{
					if (f.getStringWidth(vTempStr.append(text.charAt(i)).toString())/1000.0f * font.getSize() > allowedWidth) {
						if ((i == 0) && (allowedWidth == maxWidth)) {//иначе может зациклиться
								i++;
                       			}
						break;
					}
                               }
	                    	}

			if (i > 0) {
                           String res = text.substring(i);
	                    text = text.substring(0, i);
	                    return res;
	              	}

	        	return "";
		}
	}

	private class ImageItem extends Item
	{
		public ImageItem()
		{
			super();
			this.isTextItem = false;
		}

		double h = 0.0;
		double w = 0.0;

		PDImageXObject pdImage = null;

		@Override
		double getHeight() throws Exception
		{
			return h;
		}

		@Override
		double getWidth() throws Exception
		{
			return w;
		}

		/**
		 * The PDImageXObject is shared, not copied, so both items draw the same embedded image.
		 */
		void assign(ImageItem source)
		{
			if (source == null) {
				return;
			}

			x = source.x;
			y = source.y;
			h = source.h;
			w = source.w;
			urlLink = source.urlLink;
			pdImage = source.pdImage;
		}

		/**
		 * y is the line's bottom edge, which drawImage takes as the lower-left corner; with no
		 * pdImage nothing is drawn.
		 */
		@Override
           	void paint() throws Exception
		{
			Point2D point = getTranslatedCoord(x, y, _currentSection.getPageHeight());

		        if (pdImage != null) {
				if (!Strings.isVoid(urlLink)) {
					PDAnnotationLink link = new PDAnnotationLink();
					PDActionURI actionURI = new PDActionURI();

					//here we create an object representing the hyperlink
					//This can be a web link or other form of link
					actionURI.setURI(urlLink);
					link.setAction(actionURI);

					PDRectangle pdRectangle = new PDRectangle();
					pdRectangle.setLowerLeftX((float)point.getX());
					pdRectangle.setLowerLeftY((float)point.getY());
					pdRectangle.setUpperRightX((float)(point.getX()+ mmTo1_72inch(w)));
					pdRectangle.setUpperRightY((float)(point.getY()+ mmTo1_72inch(h)));

					link.setRectangle(pdRectangle);
					_page.getAnnotations().add(link);
				}

				_contentStream.drawImage(pdImage, (float)point.getX(), (float)point.getY(), (float)mmTo1_72inch(w), (float)mmTo1_72inch(h));
			}
		}
	}

	/**
	 * One laid-out line: its items in order, the tallest item height, the total width, and the
	 * leading added below it.
	 */
	private class ItemsLine
	{
		double width;
		double height;
		double textLeading;
		ArrayList<Item> items = new ArrayList<Item>();
	}

	/**
	 * The part of a paragraph or cell that falls on one page: its box in section-wide millimetres,
	 * margins, styles and the lines to draw. height is margins plus line heights, and the last
	 * group's bottom is set to top + height.
	 */
	private class LinesGroup implements Cloneable
	{
		double height;
		double left;
		double right;
		double top;
		double bottom;
		int borders;
		int align;
		int vertAlign;
		int orientation = 0;
		int pageNum = 0;
		int color = 536870911;
		String urlLink = "";

		TableMargins margins = new TableMargins();
		ArrayList<ItemsLine> itemsLines = new ArrayList<ItemsLine>();

		/**
		 * Copies everything but the lines, which are cleared; makeTable uses it to create empty
		 * continuation groups.
		 */
		void assign(LinesGroup source)
		{
			if (source == null) {
				return;
			}

 			height = source.height;
			left = source.left;
			right = source.right;
			top = source.top;
			bottom = source.bottom;
			borders = source.borders;
			align = source.align;
			vertAlign = source.vertAlign;
			orientation = source.orientation;
			pageNum = source.pageNum;
			color = source.color;
			urlLink = source.urlLink;

			margins.setLeft(source.margins.getLeft());
			margins.setRight(source.margins.getRight());
			margins.setTop(source.margins.getTop());
			margins.setBottom(source.margins.getBottom());

			itemsLines.clear();
		}

     		/**
     		 * Object.clone copies fields shallowly, so the clone shares margins and itemsLines
     		 * with the original; endTable only changes the clone's top, bottom and page.
     		 */
     		@Override
		@SuppressWarnings("CloneDoesntCallSuperClone")
		public LinesGroup clone() throws CloneNotSupportedException
		{
			LinesGroup clone = (LinesGroup) super.clone();

			return clone;
		}
	}

	/**
	 * A grid slot. cellProperties holds the IS_TOP_CELL, IS_MIDDLE_CELL and IS_BOTTOM_CELL bits;
	 * only top slots hold items and are laid out, and bottom slots point back to their top row
	 * through topRowNum. bottom and pageNum of a row's slots are what the next row starts from.
	 */
	private class Cell implements Cloneable
	{
		double height;
		int topRowNum;
		double left;
		double right;
		double top;
		double bottom;
		int pageNum;
		CellParams cellParams = new CellParams();
		int cellProperties;
		ArrayList<LinesGroup> linesGroups;
		ArrayList<Item> items;
		boolean isUnbreakable;
		int unbreakableRowCount;

		/**
		 * Only cellParams is deep-copied; items and linesGroups stay shared with the original.
		 */
		@Override
		@SuppressWarnings("CloneDoesntCallSuperClone")
		public Cell clone() throws CloneNotSupportedException
		{
		    Cell clone = (Cell) super.clone();
		    if (cellParams != null) {
		        clone.cellParams = cellParams.clone();
		    }

		    return clone;
		}
	}

	/**
	 * 25.4 mm per inch and 72 points per inch: 210 mm is 595.28 points.
	 */
	private static double mmTo1_72inch(double mm)
	{
		return mm/25.4*72.0;
	}

	/**
	 * Converts a point measured in mm from the top of a page of height deltaY into PDF points from
	 * the bottom-left corner: y 10 on a 297 mm page gives 287 mm, about 813.5 points.
	 */
	private Point2D getTranslatedCoord(double x, double y, double deltaY)
	{
		return new Point2D.Double(mmTo1_72inch(x), mmTo1_72inch(deltaY - y));
	}

	/**
	 * Font lookup table built from ini files in the fonts directory under Ini.HomePath. Each
	 * section name is a font file name holding name and style keys; the constructor reads the raw
	 * bytes and then parses them, so a missing directory or empty content fails construction.
	 */
	public static class IniFile
	{

		final Pattern _section  = Pattern.compile("\\s*\\[([^]]*)\\]\\s*");
		final Pattern _keyValue = Pattern.compile("\\s*([^=]*)=(.*)");
		final Map<String, Map<String, String>> _entries  = new HashMap<String, Map<String, String>>();

		final ByteArrayOutputStream _iniContent = new ByteArrayOutputStream();
		private static final String FONTS_INI_KEY = "fonts.ini";

		public IniFile() throws Exception
		{
			prepareIniContent();
			load();
		}

		/**
		 * The requested style is compared with "0", "bold", "italic" or "bold,italic" and the
		 * family with name, both ignoring case. Sections are scanned in HashMap order, so if two
		 * match, which wins is not fixed. With no match the Tahoma files are used, bold or plain,
		 * whatever family was asked for.
		 */
		public String getFontFileNameFromINI(String fontName, boolean isBold, boolean isItalic)
		{
			String fontFileName = "";
			String styleComp = "0";
			if ((!isBold) && (!isItalic)) {
				styleComp = "0";
			}
			else if ((isBold) && (!isItalic)) {
				styleComp = "bold";
			}
			else if ((!isBold) && (isItalic)) {
				styleComp = "italic";
			}
			else if ((isBold) && (isItalic)) {
				styleComp = "bold,italic";
			}

			String name;
			String style;
			for (Map.Entry<String, Map<String, String>> pair: _entries.entrySet()) {
			    fontFileName = pair.getKey();
			    name = getString(fontFileName, "name", "");
			    style = getString(fontFileName, "style", "0");
			    if ((fontName.compareToIgnoreCase(name) == 0) && (style.compareToIgnoreCase(styleComp) == 0)) {
			        break;
			    }
			    fontFileName = "";
			}

			if (fontFileName.isEmpty()){
			    if (isBold) {
			        fontFileName = "tahomabd.ttf";
			    }
			    else {
			        fontFileName = "tahoma.ttf";
			    }
			}
			return Ini.HomePath + File.separator +"fonts"+File.separator+fontFileName;
		}

		/**
		 * Prefers fonts.ini; only when it is absent are all files ending in .ini read and appended
		 * into one buffer, so their sections are parsed as one file.
		 */
		private void prepareIniContent() throws Exception
		{
			String dirPath = Ini.HomePath + File.separator +"fonts";
			File dir = new File(dirPath);
			if (!dir.exists()) {
				throw new InformException("The directory 'Fonts' doesn't exist in the root path.");
			}

			File fontFile = new File(dir, FONTS_INI_KEY);
			if (fontFile.exists()) {
			    readFile(fontFile);
			}
			else {
			    for (String fileName: dir.list()) {
			        if (fileName.endsWith(".ini")) {
			            fontFile = new File(dir, fileName);
			            if (fontFile.exists()) {
			                readFile(fontFile);
			            }
			        }
			    }
			}
		}

		/**
		 * Parses line by line: a [name] line starts a section, key=value lines after it go into
		 * that section's map, and lines before the first section or matching neither pattern are
		 * ignored. The key is everything before the first '=', so values may contain '='; a
		 * repeated section merges into the earlier map, later keys overwriting. Bytes are decoded
		 * with the platform default charset.
		 */
		private void load() throws Exception
		{
			// Информация о размере потока
			if (_iniContent.size() == 0) {
				throw new InformException("Ini-file content is empty!");
			}

			// Разобрать ini построчно
			try(BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(_iniContent.internalBuffer())))) {
				String line;
				String section = null;
				while ((line=br.readLine()) != null) {
					Matcher m = _section.matcher(line);
					if (m.matches()) {
						section = m.group(1).trim();
					}
					else if (section != null) {
						m = _keyValue.matcher(line);
						if (m.matches()) {
							String key = m.group(1).trim();
							String value = m.group(2).trim();
							Map<String, String> kv = _entries.get(section);
							if (kv == null) {
								_entries.put(section, kv = new HashMap<String, String>());
							}
							kv.put(key, value);
						}
					}
				}
    		}
		}

		/**
		 * The font entries read from the ini: section (font file name) -> keys "name" and "style".
		 */
		public Map<String, Map<String, String>> getEntries()
		{
			return Collections.unmodifiableMap(_entries);
		}

		/**
		 * Returns the default when either the section or the key is absent.
		 */
		private String getString(String section, String key, String defaultvalue)
		{
			Map<String,String> kv = _entries.get(section);
			if (kv == null) {
				return defaultvalue;
			}
			String res = kv.get(key);
			if (res == null) {
				return defaultvalue;
			}
			return res;
		}

		/**
		 * Appends the whole file to _iniContent in 4 KB chunks.
		 */
		private void readFile(File fontFile) throws Exception
		{
			try(FileInputStream fin = new FileInputStream(fontFile)) {
				int n = 0;
				byte[] buf = new byte[4096];
				while ((n = fin.read(buf)) > -1) {
				    _iniContent.write(buf, 0, n);
				}
			}
		}
	}

	/**
	 * _firstSection is set on the first beginSection and never replaced, so page numbers keep the
	 * first section's settings and font.
	 */
	private DocSection _currentSection = null;
	private DocSection _firstSection = null;
	private DocTable _currentTable = null;

	/**
	 * The section, paragraph, table, row and cell begin methods throw if their own flag is already
	 * set, and the matching end methods throw if it is not.
	 */
	private boolean _sectionStarted = false;
	private boolean _bodyParagStarted = false;
	private boolean _tableStarted = false;
	private boolean _tablePlaceCompletely = false;
	private boolean _tableRowStarted = false;
	private boolean _tableCellStarted = false;

	private boolean _headerStarted = false;
	private boolean _footerStarted = false;

	private RowParams _rowParams;

	private ParagraphParams _paragraphParams;

	/**
	 * _pageNum is the 1-based page within the current section and _absolutePageNum the page within
	 * the document; _pageHeight and _pageWidth are the printable area in mm.
	 */
	int _pageNum = 0;
	int _absolutePageNum = 0;
	double _pageHeight = 0.0;
	double _pageWidth = 0.0;
	/**
	 * _col and _row are 1-based positions in the table grid, row 0 being the sentinel row.
	 */
	int _col = 0;
	int _row  = 0;
	double _x = 0.0;
	/**
	 * _y is the section-wide vertical position in mm: page n spans (n - 1) * _pageHeight to n *
	 * _pageHeight, so with 257 mm pages a _y of 300 is 43 mm into page 2.
	 */
	double _y  = 0.0;
	int _maxCol = 0;
	int _headerRowsCount = 0;
	/**
	 * Output of isNeedStartNewPage that makeTable reads right after each call.
	 */
	double _rowHeight = 0.0;

	/**
	 * Items of the open paragraph or cell; writeText and insertPicture append to it and
	 * endParagraph or endCell consumes it.
	 */
	ArrayList<PdfGenerator.Item> _paragraphItems;
	ArrayList<ArrayList<Cell>> _table  = new ArrayList<ArrayList<Cell>>();
	ArrayList<ArrayList<Cell>> _header  = new ArrayList<ArrayList<Cell>>();

	int _uniqueImageCounter = 0;

	/**
	 * Per-page header flags: _printPageHeader covers the table being laid out, indexed by page;
	 * _curPrintPageHeader is the view handed to makeLinesGroups, index 0 being the block's first
	 * page.
	 */
	ArrayList<Boolean> _curPrintPageHeader = null;
	ArrayList<Boolean> _printPageHeader = null;

	/**
	 * LinesGroups of the table being printed, one list per page index, filled by makeOutputArray
	 * and endTable.
	 */
	ArrayList<ArrayList<LinesGroup>> _outputArray = null;

	/**
	 * Leading is 19% of a text item's height: 3.53 mm for 10 pt text adds 0.67 mm.
	 */
	private static final double LEADING = 0.19;
	/**
	 * Bits of Cell.cellProperties; a single-row cell carries TOP and BOTTOM together, so tests use
	 * masks rather than equality.
	 */
	private static final int IS_BOTTOM_CELL = 0x00000001;
	private static final int IS_TOP_CELL = 0x00000002;
	private static final int IS_MIDDLE_CELL = 0x00000004;
}
