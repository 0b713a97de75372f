/*
 * Converts a report Document into an OpenDocument spreadsheet and streams it as a download, with
 * one sheet per section. generateBody walks the sections, and for each one builds a master page
 * (generatePages), the sheet's columns (generateColumns) and its rows (generateElements).
 * Paragraphs and tables become rows through addRow, which applies a pending page break from the
 * shared pageBreak flag. Table cells become strings, numbers with a cached number style, or
 * formulas. Each sheet's width comes from columnCount, which generateColumns sets and
 * generateParagraph reads, so the columns must be generated before any element of that section.
 */
package inform.agent.web.reports.generators;

import static inform.agent.web.reports.generators.OpenDocument.DRAW;
import static inform.agent.web.reports.generators.OpenDocument.NO_COLOR;
import static inform.agent.web.reports.generators.OpenDocument.NUMBER;
import static inform.agent.web.reports.generators.OpenDocument.STYLE;
import static inform.agent.web.reports.generators.OpenDocument.TABLE;
import static inform.agent.web.reports.generators.OpenDocument.TEXT;
import static inform.agent.web.reports.generators.OpenDocument.add;
import static inform.agent.web.reports.generators.OpenDocument.addProps;
import static inform.agent.web.reports.generators.OpenDocument.attr;
import static inform.agent.web.reports.generators.OpenDocument.cell;
import static inform.agent.web.reports.generators.OpenDocument.cellBorders;
import static inform.agent.web.reports.generators.OpenDocument.cellColorAndRotation;
import static inform.agent.web.reports.generators.OpenDocument.image;
import static inform.agent.web.reports.generators.OpenDocument.mm;
import static inform.agent.web.reports.generators.OpenDocument.verticalAlign;

import inform.adt.InformException;
import inform.agent.db.types.DataType;
import inform.agent.web.reports.controls.PageNumbers;
import inform.agent.web.reports.document.DocCell;
import inform.agent.web.reports.document.DocColumn;
import inform.agent.web.reports.document.DocComponent;
import inform.agent.web.reports.document.DocImage;
import inform.agent.web.reports.document.DocParagraph;
import inform.agent.web.reports.document.DocRow;
import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.DocTable;
import inform.agent.web.reports.document.DocText;
import inform.agent.web.reports.document.Document;
import inform.agent.web.reports.document.Type;
import inform.agent.web.utils.TableMargins;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Writes the report as an OpenDocument spreadsheet (.ods): a sheet per section, named by its page
 * caption. The sheet's columns are those of its widest table (widths from the first table that
 * has the column). A paragraph is a row with one cell across the sheet; a table gives its rows,
 * with spans, borders, fonts and colours; numbers (float and integer cells) are stored as numbers
 * with their scale and thousands separators, formulas in Excel syntax (msoxl). A page break breaks
 * the page before the next row. The page layout of a sheet has the section's page size,
 * orientation and margins; its header and footer hold the texts of the section's headers and
 * footers and the page number.
 */
public class ODSGenerator implements WebReportGenerator
{
	private static final String MIME_TYPE = "application/vnd.oasis.opendocument.spreadsheet";

	private final Document doc;
	private final String caption;
	private OpenDocument odf;
	/** Number styles by decimal places and grouping. */
	private final HashMap<String, String> numberStyles = new HashMap<>();
	/** The sheet's column count. */
	private int columnCount;
	/** The next row starts a new page. */
	private boolean pageBreak;

	public ODSGenerator(Document doc, String caption) throws Exception
	{
		this.doc = doc;
		// URLEncoder percent-encodes the caption for the RFC 5987 filename* header but turns
		// spaces into '+', so they are turned back: "Sales report" becomes "Sales+report", then
		// "Sales report".
		this.caption = URLEncoder.encode(caption, "UTF-8").replace('+', ' ');
	}

	@Override
	public void generateHeaders(HttpServletResponse resp) throws Exception
	{
		resp.setContentType(MIME_TYPE);
		// An empty caption gives the file name "noname.ods".
		resp.setHeader("Content-disposition", String.format("attachment; filename*=\"utf8'ru-ru'%s.ods\"", caption.isEmpty() ? "noname" : caption));
	}

	@Override
	public void generateBody(OutputStream out, String encoding) throws Exception
	{
		doc.prepareStore();
		odf = new OpenDocument("office:spreadsheet");
		// Sheet names already used in this document, so sheetName can make each one unique.
		HashSet<String> names = new HashSet<>();
		int n = 0;
		for (DocSection s : doc.sections())
		{
			n++;
			Element sheet = add(odf.body, TABLE, "table:table");
			attr(sheet, "table:name", sheetName(s.getPageCaption(), n, names));
			// The table style ties the sheet to the master page that generatePages made for this
			// section, so each sheet gets its own page size, margins, header and footer.
			attr(sheet, "table:style-name", odf.style(sheet, "table", "", "style:master-page-name", generatePages(s, n),
				"table-properties", "table:display", "true"));
			// Columns must exist before generateElements, because paragraph rows span columnCount,
			// which is set here.
			generateColumns(sheet, s);
			// A page break left pending at the end of the previous section is cleared, so it does
			// not break the first row of this sheet.
			pageBreak = false;
			generateElements(sheet, s.elements());
			// A section with no visible rows still gets one row with one empty cell, so no sheet
			// is left without rows.
			if (sheet.getElementsByTagNameNS(TABLE, "table-row").getLength() == 0)
				add(add(sheet, TABLE, "table:table-row"), TABLE, "table:table-cell");
		}
		if (n == 0)
			add(add(attr(add(odf.body, TABLE, "table:table"), "table:name", "Лист1"), TABLE, "table:table-row"), TABLE, "table:table-cell");
		odf.write(out, MIME_TYPE);
	}

	/** Sheet names are unique and without the characters [ ] * ? : / \ and quotes. */
	private static String sheetName(String caption, int n, HashSet<String> names)
	{
		// Forbidden characters become spaces before trimming, so "Q1/Q2" becomes "Q1 Q2" and a
		// caption made only of such characters falls back to the numbered default name.
		String name = caption == null ? "" : caption.replaceAll("[\\[\\]*?:/\\\\']", " ").trim();
		if (name.isEmpty())
			name = "Лист" + n;
		String unique = name;
		// names.add returns false while the name is taken, so a second "Data" becomes "Data (2)"
		// and a third becomes "Data (3)".
		for (int i = 2; !names.add(unique); i++)
			unique = name + " (" + i + ")";
		return unique;
	}

	/** Page layout and master page of the sheet; returns the master page name. */
	private String generatePages(DocSection s, int n)
	{
		String layout = odf.pageLayout(s, n, true, true);

		String name = "Sheet" + n;
		Element mp = add(odf.masterStyles, STYLE, "style:master-page");
		attr(attr(mp, "style:name", name), "style:page-layout-name", layout);
		PageNumbers pn = s.getPageNumbers();
		boolean numbers = pn != null && pn.enabled;
		// A sheet has a single header for all its pages, so it takes the all-pages header, or else
		// the other-pages one, or else the first-page one.
		DocSection header = s.getAllPagesHeader() != null ? s.getAllPagesHeader() : s.getOtherPageHeader() != null ? s.getOtherPageHeader() : s.getFirstPageHeader();
		DocSection footer = s.getAllPagesFooter() != null ? s.getAllPagesFooter() : s.getOtherPageFooter() != null ? s.getOtherPageFooter() : s.getFirstPageFooter();
		// Page numbers go in the header when their location is 0, and in the footer for any other
		// location.
		generateRunningTitle(add(mp, STYLE, "style:header"), header, numbers && pn.location == 0 ? pn : null);
		generateRunningTitle(add(mp, STYLE, "style:footer"), footer, numbers && pn.location != 0 ? pn : null);
		return name;
	}

	/** Texts of the header or footer paragraphs, then the page number; an empty one is not displayed. */
	private void generateRunningTitle(Element e, DocSection title, PageNumbers pn)
	{
		if (title != null)
		{
			for (DocComponent cm : title.elements())
				if (cm.isVisible() && cm.getType() == Type.PARAGRAPH)
					OpenDocument.text(add(e, TEXT, "text:p"), paragraphText((DocParagraph) cm));
		}
		if (pn != null)
		{
			Element p = add(e, TEXT, "text:p");
			OpenDocument.text(p, pn.getCaption());
			// The page-number field is written with "1" as its stored text.
			attr(add(p, TEXT, "text:page-number"), "text:select-page", "current").setTextContent("1");
		}
		if (!e.hasChildNodes())
			attr(e, "style:display", "false");
	}

	/** Columns of the widest table of the section. */
	private void generateColumns(Element sheet, DocSection s)
	{
		ArrayList<Double> widths = new ArrayList<>();
		for (DocComponent cm : s.elements())
		{
			if (cm.getType() != Type.TABLE || !cm.isVisible())
				continue;
			DocTable t = (DocTable) cm;
			int i = 0;
			// Widths are matched by visible column position i, and the first table that reaches a
			// position supplies its width. For example, tables with visible widths 20, 30, 40 and
			// 25, 35, 45, 55, 65 give 20, 30, 40, 55, 65.
			for (int c = 0; c < t.getColumns().size(); c++)
			{
				DocColumn column = t.getColumns().get(c);
				if (!column.isVisible())
					continue;
				if (i >= widths.size())
					widths.add(column.getWidth());
				i++;
			}
		}
		// At least one column is kept, so a section without tables still gets one column that
		// paragraphs can span.
		columnCount = Math.max(1, widths.size());
		for (double w : widths)
		{
			Element col = add(sheet, TABLE, "table:table-column");
			attr(col, "table:style-name", odf.style(col, "table-column", "table-column-properties", "style:column-width", mm(w)));
		}
		if (widths.isEmpty())
			add(sheet, TABLE, "table:table-column");
	}

	private void generateElements(Element sheet, Iterable<? extends DocComponent> elements) throws Exception
	{
		for (DocComponent cm : elements)
		{
			if (!cm.isVisible())
				continue;
			switch (cm.getType())
			{
				case PARAGRAPH:
					generateParagraph(sheet, (DocParagraph) cm);
					break;
				case TABLE:
					generateTable(sheet, (DocTable) cm);
					break;
				case TEXT:
					// Text must sit inside a paragraph, so text at section level fails the whole
					// generation.
					throw new InformException("Попытка вставки текста вне параграфа");
				case PageBreak:
					// A page break writes no row; it only marks the next row added by addRow.
					pageBreak = true;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Adds a row whose style carries a fixed height (when height > 0) and a page break before it
	 * when one is pending. The flag is cleared on every call, so a break applies to exactly one
	 * row.
	 */
	private Element addRow(Element sheet, double height)
	{
		Element row = add(sheet, TABLE, "table:table-row");
		ArrayList<String> props = new ArrayList<>();
		if (height > 0)
			addProps(props, "table-row-properties", "style:row-height", mm(height), "table-row-properties", "style:use-optimal-row-height", "false");
		if (pageBreak)
			addProps(props, "table-row-properties", "fo:break-before", "page");
		pageBreak = false;
		if (!props.isEmpty())
			attr(row, "table:style-name", odf.style(row, "table-row", props.toArray(new String[0])));
		return row;
	}

	/** A row with one cell across the sheet. */
	private void generateParagraph(Element sheet, DocParagraph dp) throws Exception
	{
		Element row = addRow(sheet, dp.getHeight());
		Element cell = add(row, TABLE, "table:table-cell");
		if (columnCount > 1)
			attr(cell, "table:number-columns-spanned", String.valueOf(columnCount));
		attr(cell, "office:value-type", "string");
		ArrayList<String> props = new ArrayList<>();
		addProps(props, "paragraph-properties", "fo:text-align", OpenDocument.textAlign(dp.align()),
			"paragraph-properties", "fo:margin-left", mm(dp.marginLeft()));
		if (dp.getEffectiveColor() != NO_COLOR)
			addProps(props, "table-cell-properties", "fo:background-color", OpenDocument.color(dp.getEffectiveColor()));
		if (dp.getWordWrap())
			addProps(props, "table-cell-properties", "fo:wrap-option", "wrap");
		OpenDocument.font(props, dp.getFont());
		attr(cell, "table:style-name", odf.style(cell, "table-cell", props.toArray(new String[0])));
		// The text paragraph is added first so that generateComponents can insert image frames in
		// front of it.
		generateComponents(cell, add(cell, TEXT, "text:p"), dp.components());
		for (int i = 1; i < columnCount; i++)
			add(row, TABLE, "table:covered-table-cell");
	}

	/**
	 * Joins the visible plain texts (field kind 0, text not null) of a paragraph; images and
	 * page-number fields add nothing. The result is used by running titles and by table cells.
	 */
	private static String paragraphText(DocParagraph p)
	{
		StringBuilder sb = new StringBuilder();
		for (DocComponent cm : p.components())
			if (cm.isVisible() && cm.getType() == Type.TEXT && ((DocText) cm).getDocumentWriterFiedKind() == 0 && ((DocText) cm).getText() != null)
				sb.append(((DocText) cm).getText());
		return sb.toString();
	}

	/** Texts (as spans of their fonts) into p and images (anchored to the cell) into the cell. */
	private void generateComponents(Element cell, Element p, Iterable<DocComponent> components) throws Exception
	{
		for (DocComponent cm : components)
		{
			if (!cm.isVisible())
				continue;
			if (cm.getType() == Type.TEXT)
			{
				DocText t = (DocText) cm;
				// Page-number and page-count fields (kind other than 0) are skipped in spreadsheet
				// cells.
				if (t.getDocumentWriterFiedKind() != 0)
					continue;
				ArrayList<String> props = new ArrayList<>();
				OpenDocument.font(props, t.getFont());
				Element span = add(p, TEXT, "text:span");
				if (!props.isEmpty())
					attr(span, "text:style-name", odf.style(span, "text", props.toArray(new String[0])));
				OpenDocument.text(span, t.getText());
			}
			else if (cm.getType() == Type.IMAGE)
			{
				DocImage im = (DocImage) cm;
				String href = odf.picture(im.getImageContent(), im.getImageType());
				// An image whose content odf.picture does not accept is skipped, and doc.addImage
				// is called only for images that were accepted.
				if (href == null)
					continue;
				doc.addImage(im);
				Element frame = add(cell, DRAW, "draw:frame");
				// The frame is moved in front of the text paragraph and placed at the cell's
				// top-left corner.
				cell.insertBefore(frame, p);
				attr(frame, "svg:x", "0mm");
				attr(frame, "svg:y", "0mm");
				if (im.getWidth() > 0)
					attr(frame, "svg:width", mm(im.getWidth()));
				if (im.getHeight() > 0)
					attr(frame, "svg:height", mm(im.getHeight()));
				image(frame, href);
			}
			else if (cm.getType() == Type.TABLE)
				throw new InformException("Попытка вставки таблицы в ячейку");
		}
	}

	private void generateTable(Element sheet, DocTable t) throws Exception
	{
		for (DocRow r : t.rows())
		{
			if (!r.isVisible())
				continue;
			Element row = addRow(sheet, r.getHeight());
			for (DocCell c : r.getCells())
			{
				if (!c.isVisible())
					continue;
				// A cell covered by another cell's span is written as a covered cell, which keeps
				// later cells in their columns.
				if (c.effectiveCell() != c)
					add(row, TABLE, "table:covered-table-cell");
				else
					generateCell(row, c);
			}
		}
		if (t.bottomMargin() > 0)
			addRow(sheet, t.bottomMargin());
	}

	private void generateCell(Element row, DocCell c) throws Exception
	{
		// cell(row, c) creates the cell element, and is also used by the text generator.
		Element cell = cell(row, c);
		TableMargins m = c.getCellMargins();
		ArrayList<String> props = new ArrayList<>();
		cellBorders(props, doc, c.borders());
		addProps(props, "table-cell-properties", "style:vertical-align", verticalAlign(c.verticalAlign()),
			"table-cell-properties", "fo:wrap-option", c.isCellWordWrap() ? "wrap" : "no-wrap",
			"paragraph-properties", "fo:text-align", OpenDocument.textAlign(c.horizontalAlign()),
			"paragraph-properties", "fo:margin-left", mm(m.getLeft()));
		cellColorAndRotation(props, c);
		OpenDocument.font(props, c.getFont());

		// the cell's text: its paragraphs when it has any, else its value and texts
		StringBuilder text = new StringBuilder();
		boolean hasParagraphs = false;
		for (DocComponent cm : c.components())
		{
			if (cm.getType() == Type.PARAGRAPH && cm.isVisible())
			{
				// Visible paragraphs are joined with line breaks. Only when there are none does
				// the cell's own value supply the text.
				if (hasParagraphs)
					text.append('\n');
				hasParagraphs = true;
				text.append(paragraphText((DocParagraph) cm));
			}
		}
		if (!hasParagraphs && !c.isCellValueEmpty())
			text.append(c.getCellValue().asText());
		// The number is worked out before the formula check, but a formula cell is still written
		// as a formula even when its text would parse as a number.
		String value = number(c, text.toString());
		if (!hasParagraphs && !text.toString().isEmpty() && c.isCellFormula())
		{
			// A formula comes only from the cell value (never from paragraphs) and is stored with
			// the msoxl prefix, so it is read in Excel syntax.
			attr(cell, "table:formula", "msoxl:=" + text);
		}
		else if (value != null)
		{
			attr(cell, "office:value-type", "float");
			attr(cell, "office:value", value);
			// The data style is added with an empty family, unlike the other cell properties.
			addProps(props, "", "style:data-style-name", numberStyle(c, text.toString()));
		}
		else
			attr(cell, "office:value-type", "string");
		attr(cell, "table:style-name", odf.style(cell, "table-cell", props.toArray(new String[0])));
		Element p = add(cell, TEXT, "text:p");
		// Paragraph and formula cells show the joined text. Any other cell shows its value
		// followed by its own texts and images, which do not take part in the number or formula.
		if (hasParagraphs || c.isCellFormula())
			OpenDocument.text(p, text.toString());
		else
		{
			if (!c.isCellValueEmpty())
				OpenDocument.text(p, c.getCellValue().asText());
			generateComponents(cell, p, c.components());
		}
	}

	/** The number of a float or integer cell, or null when its text is not a number. */
	private static String number(DocCell c, String text)
	{
		if (text.isEmpty() || (c.getDataType() != DataType.FLOAT && c.getDataType() != DataType.INTEGER))
			return null;
		// Plain and non-breaking spaces, which are used as thousands separators, are removed
		// before parsing. A float "1 234.50" gives "1234.5", an integer "1 234" gives "1234", and
		// "12.0" in an integer cell fails and stays a string.
		String s = text.replace(" ", "").replace("\u00a0", "");
		try
		{
			return c.getDataType() == DataType.INTEGER ? String.valueOf(Long.parseLong(s)) : String.valueOf(Double.parseDouble(s));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/**
	 * The number style of the cell: thousands separators as in the cell format, decimal places as
	 * in the text (or the format's scale when tail zeros are kept).
	 */
	private String numberStyle(DocCell c, String text)
	{
		int scale = 0;
		if (c.getDataType() != DataType.INTEGER)
		{
			int p = text.lastIndexOf('.');
			// The decimal places are the digits after the last '.' of the displayed text, so
			// "1234.50" has 2 and "1234" has 0. Integer cells always use 0.
			scale = p == -1 ? 0 : text.length() - p - 1;
			// When the format keeps trailing zeros, its scale overrides the text, so a scale of 3
			// gives 3 places even for "1.5".
			if (c.getCellFormatScale() >= 0 && c.isCellFormatKeepTailZero())
				scale = c.getCellFormatScale();
		}
		boolean grouping = c.isCellFormatSeparateThausand();
		// One style is created per scale and grouping pair, such as "2" or "2g". Names follow
		// creation order (N1, N2, ...), and the map lasts for one generator.
		String key = scale + (grouping ? "g" : "");
		String name = numberStyles.get(key);
		if (name == null)
		{
			name = "N" + (numberStyles.size() + 1);
			numberStyles.put(key, name);
			Element ns = add(odf.contentAutomatic, NUMBER, "number:number-style");
			// The new number style becomes the first child of the automatic styles, ahead of the
			// styles already written there.
			odf.contentAutomatic.insertBefore(ns, odf.contentAutomatic.getFirstChild());
			attr(ns, "style:name", name);
			Element num = add(ns, NUMBER, "number:number");
			attr(num, "number:decimal-places", String.valueOf(scale));
			attr(num, "number:min-integer-digits", "1");
			if (grouping)
				attr(num, "number:grouping", "true");
		}
		return name;
	}
}
