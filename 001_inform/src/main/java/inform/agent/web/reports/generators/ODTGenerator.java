/*
 * Converts a report Document into an OpenDocument text file and streams it as a download. For each
 * section, generatePages builds a page layout and one or two master pages, and generateBody then
 * adds a 1 pt paragraph whose style switches to the section's starting master page, together with
 * any background image, followed by the section's content. Headers, footers and the body all go
 * through generateElements. Paragraphs, tables and their cells build on generateComponents,
 * generateText and generateImage. Each generateBody call creates the odf object that every other
 * method writes into, so no other method can run before it.
 */
package inform.agent.web.reports.generators;

import static inform.agent.web.reports.generators.OpenDocument.DRAW;
import static inform.agent.web.reports.generators.OpenDocument.NO_COLOR;
import static inform.agent.web.reports.generators.OpenDocument.STYLE;
import static inform.agent.web.reports.generators.OpenDocument.TABLE;
import static inform.agent.web.reports.generators.OpenDocument.TEXT;
import static inform.agent.web.reports.generators.OpenDocument.add;
import static inform.agent.web.reports.generators.OpenDocument.addProps;
import static inform.agent.web.reports.generators.OpenDocument.attr;
import static inform.agent.web.reports.generators.OpenDocument.border;
import static inform.agent.web.reports.generators.OpenDocument.cell;
import static inform.agent.web.reports.generators.OpenDocument.cellBorders;
import static inform.agent.web.reports.generators.OpenDocument.cellColorAndRotation;
import static inform.agent.web.reports.generators.OpenDocument.image;
import static inform.agent.web.reports.generators.OpenDocument.mm;
import static inform.agent.web.reports.generators.OpenDocument.verticalAlign;

import inform.adt.InformException;
import inform.agent.web.reports.controls.PageNumbers;
import inform.agent.web.reports.document.DocCell;
import inform.agent.web.reports.document.DocComponent;
import inform.agent.web.reports.document.DocImage;
import inform.agent.web.reports.document.DocParagraph;
import inform.agent.web.reports.document.DocRow;
import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.DocTable;
import inform.agent.web.reports.document.DocText;
import inform.agent.web.reports.document.Document;
import inform.agent.web.reports.document.Type;
import inform.agent.web.utils.Borders;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.TableMargins;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Writes the report as an OpenDocument text (.odt). Each section gets a page layout (size,
 * orientation, margins) and a master page with its headers, footers and page numbers; a first
 * page that differs (own header or footer, numbering from the second page) gets its own master
 * page followed by the section's one. A section starts with an empty 1 pt paragraph that switches
 * to its master page and holds its background image. Paragraphs, tables (spans, borders, fonts,
 * colours) and images follow the document; page number fields become page number and page count
 * fields.
 */
public class ODTGenerator implements WebReportGenerator
{
	private static final String MIME_TYPE = "application/vnd.oasis.opendocument.text";

	private final Document doc;
	private final String caption;
	private OpenDocument odf;

	public ODTGenerator(Document doc, String caption) throws Exception
	{
		this.doc = doc;
		// Spaces, turned into '+' by URLEncoder, are turned back, so "Sales report" stays "Sales
		// report" in the filename* header.
		this.caption = URLEncoder.encode(caption, "UTF-8").replace('+', ' ');
	}

	@Override
	public void generateHeaders(HttpServletResponse resp) throws Exception
	{
		resp.setContentType(MIME_TYPE);
		// An empty caption gives the file name "noname.odt".
		resp.setHeader("Content-disposition", String.format("attachment; filename*=\"utf8'ru-ru'%s.odt\"", caption.isEmpty() ? "noname" : caption));
	}

	@Override
	public void generateBody(OutputStream out, String encoding) throws Exception
	{
		doc.prepareStore();
		odf = new OpenDocument("office:text");
		int n = 0;
		for (DocSection s : doc.sections())
		{
			String master = generatePages(s, ++n);
			Element p = add(odf.body, TEXT, "text:p");
			// A paragraph style naming a master page starts that master page in ODF. Zero margins
			// and a 1 pt font keep this marker paragraph as small as possible on the page.
			attr(p, "text:style-name", odf.style(p, "paragraph", "", "style:master-page-name", master,
				"paragraph-properties", "fo:margin-top", "0mm", "paragraph-properties", "fo:margin-bottom", "0mm",
				"paragraph-properties", "fo:line-height", "100%", "text-properties", "fo:font-size", "1pt"));
			// The background frame is anchored to this marker paragraph, so it appears on the
			// section's first page.
			generateBackground(s, p);
			generateElements(odf.body, s.elements());
		}
		odf.write(out, MIME_TYPE);
	}

	/**
	 * Page layout and master pages of the section; returns the name of the master page that it
	 * starts with.
	 */
	private String generatePages(DocSection s, int n) throws Exception
	{
		PageNumbers pn = s.getPageNumbers();
		boolean numbers = pn != null && pn.enabled;
		// Pages after the first use the all-pages header, or else the other-pages one; the first
		// page uses the all-pages header, or else the first-page one. The footers follow the same
		// rule.
		DocSection header = s.getAllPagesHeader() != null ? s.getAllPagesHeader() : s.getOtherPageHeader();
		DocSection footer = s.getAllPagesFooter() != null ? s.getAllPagesFooter() : s.getOtherPageFooter();
		DocSection firstHeader = s.getAllPagesHeader() != null ? s.getAllPagesHeader() : s.getFirstPageHeader();
		DocSection firstFooter = s.getAllPagesFooter() != null ? s.getAllPagesFooter() : s.getFirstPageFooter();
		// Headers and footers are compared by identity. For example, if only a first-page header
		// is set, header is null and firstHeader is not, so the first page needs its own master
		// page. Numbering that does not start on the first page also forces one.
		boolean firstDiffers = firstHeader != header || firstFooter != footer || (numbers && !pn.fromFirstPage);
		// hasHeader and hasFooter tell the page layout whether either master page will hold a
		// header or footer, including one holding just a page number.
		boolean hasHeader = header != null || firstHeader != null || (numbers && pn.location == 0);
		boolean hasFooter = footer != null || firstFooter != null || (numbers && pn.location != 0);

		String layout = odf.pageLayout(s, n, hasHeader, hasFooter);

		String name = "Section" + n;
		// The master page for the following pages is always made, because a distinct first master
		// page names it as its next style.
		generateMasterPage(name, layout, null, header, footer, numbers ? pn : null);
		if (!firstDiffers)
			return name;
		// The first-page master shows page numbers only when numbering starts on the first page.
		// With numbering from the second page and no headers, SectionNFirst has no header, while
		// SectionN has the number.
		generateMasterPage(name + "First", layout, name, firstHeader, firstFooter, numbers && pn.fromFirstPage ? pn : null);
		// The section opens on the first-page master, and ODF moves to SectionN after that page
		// through next-style-name.
		return name + "First";
	}

	private void generateMasterPage(String name, String layout, String next, DocSection header, DocSection footer, PageNumbers pn) throws Exception
	{
		Element mp = add(odf.masterStyles, STYLE, "style:master-page");
		attr(attr(mp, "style:name", name), "style:page-layout-name", layout);
		if (next != null)
			attr(mp, "style:next-style-name", next);
		boolean numberInHeader = pn != null && pn.location == 0;
		// A header is only created when there is header content or a page number belongs there
		// (location 0). The number paragraph comes before the header's own elements.
		if (header != null || numberInHeader)
		{
			Element h = add(mp, STYLE, "style:header");
			if (numberInHeader)
				generatePageNumber(h, pn);
			if (header != null)
				generateElements(h, header.elements());
		}
		boolean numberInFooter = pn != null && pn.location != 0;
		// Any location other than 0 puts the page number in the footer.
		if (footer != null || numberInFooter)
		{
			Element f = add(mp, STYLE, "style:footer");
			if (numberInFooter)
				generatePageNumber(f, pn);
			if (footer != null)
				generateElements(f, footer.elements());
		}
	}

	/** Caption and page number; align 0 - left, 1 - center, 2 - right, margin from that side. */
	private void generatePageNumber(Element parent, PageNumbers pn)
	{
		ArrayList<String> props = new ArrayList<>();
		switch (pn.getAlign())
		{
			case 1: addProps(props, "paragraph-properties", "fo:text-align", "center"); break;
			case 2: addProps(props, "paragraph-properties", "fo:text-align", "end", "paragraph-properties", "fo:margin-right", mm(pn.getMargin())); break;
			// Any align value other than 1 or 2 is treated as left.
			default: addProps(props, "paragraph-properties", "fo:text-align", "start", "paragraph-properties", "fo:margin-left", mm(pn.getMargin())); break;
		}
		OpenDocument.font(props, pn.getFont());
		Element p = add(parent, TEXT, "text:p");
		attr(p, "text:style-name", odf.style(p, "paragraph", props.toArray(new String[0])));
		OpenDocument.text(p, pn.getCaption());
		// The page-number field is written with "1" as its stored text.
		attr(add(p, TEXT, "text:page-number"), "text:select-page", "current").setTextContent("1");
	}

	/** The section's background picture, anchored to the paragraph and placed on the page behind the text. */
	private void generateBackground(DocSection s, Element p)
	{
		// A section without a background image id, or with a width that is not positive, gets no
		// background.
		if (s.getBGImageID() == 0 || s.getBGWidth() <= 0)
			return;
		String href = odf.picture(s.getBGImageContent(), DocImage.IMAGE_TYPE_UNKNOWN);
		if (href == null)
			return;
		Element frame = add(p, DRAW, "draw:frame");
		// The frame is positioned from the page's left and top edges and runs through behind the
		// text, so it does not move the content of the marker paragraph.
		attr(frame, "draw:style-name", odf.style(frame, "graphic", "graphic-properties", "style:wrap", "run-through",
			"graphic-properties", "style:run-through", "background", "graphic-properties", "style:horizontal-pos", "from-left",
			"graphic-properties", "style:horizontal-rel", "page", "graphic-properties", "style:vertical-pos", "from-top",
			"graphic-properties", "style:vertical-rel", "page"));
		attr(frame, "text:anchor-type", "paragraph");
		attr(frame, "svg:x", mm(s.getBGLeft()));
		attr(frame, "svg:y", mm(s.getBGTop()));
		attr(frame, "svg:width", mm(s.getBGWidth()));
		if (s.getBGHeight() > 0)
			attr(frame, "svg:height", mm(s.getBGHeight()));
		else
			attr(frame, "style:rel-height", "scale");
		image(frame, href);
	}

	/**
	 * Body, header and footer content all pass through here; invisible components and unknown
	 * types are skipped.
	 */
	private void generateElements(Element parent, Iterable<? extends DocComponent> elements) throws Exception
	{
		for (DocComponent cm : elements)
		{
			if (!cm.isVisible())
				continue;
			switch (cm.getType())
			{
				case PARAGRAPH:
					generateParagraph(parent, (DocParagraph) cm, null);
					break;
				case TABLE:
					generateTable(parent, (DocTable) cm);
					break;
				case TEXT:
					// Text must sit inside a paragraph, so text at this level fails the whole
					// generation.
					throw new InformException("Попытка вставки текста вне параграфа");
				case PageBreak:
					Element p = add(parent, TEXT, "text:p");
					// A page break becomes an empty paragraph that breaks before itself.
					attr(p, "text:style-name", odf.style(p, "paragraph", "paragraph-properties", "fo:break-before", "page"));
					break;
				default:
					break;
			}
		}
	}

	/** A paragraph; cellProps adds the paragraph properties of the cell it stands in. */
	private void generateParagraph(Element parent, DocParagraph dp, ArrayList<String> cellProps) throws Exception
	{
		ArrayList<String> props = new ArrayList<>();
		if (cellProps != null)
			props.addAll(cellProps);
		Borders b = dp.getBorders();
		addProps(props, "paragraph-properties", "fo:margin-left", mm(dp.marginLeft()),
			"paragraph-properties", "fo:margin-right", mm(dp.marginRight()),
			"paragraph-properties", "fo:margin-top", mm(dp.marginTop()),
			"paragraph-properties", "fo:margin-bottom", mm(dp.marginBottom()),
			"paragraph-properties", "fo:text-align", OpenDocument.textAlign(dp.align()),
			"paragraph-properties", "fo:border-top", border(b.getTop(), b.getTopColor()),
			"paragraph-properties", "fo:border-bottom", border(b.getBottom(), b.getBottomColor()),
			"paragraph-properties", "fo:border-left", border(b.getLeft(), b.getLeftColor()),
			"paragraph-properties", "fo:border-right", border(b.getRight(), b.getRightColor()));
		if (dp.getEffectiveColor() != NO_COLOR)
			addProps(props, "paragraph-properties", "fo:background-color", OpenDocument.color(dp.getEffectiveColor()));
		OpenDocument.font(props, dp.getFont());
		Element p = add(parent, TEXT, "text:p");
		attr(p, "text:style-name", odf.style(p, "paragraph", props.toArray(new String[0])));
		generateComponents(p, dp.components());
	}

	/** Texts and images of a paragraph or a cell; tables and paragraphs are not allowed there. */
	private void generateComponents(Element p, Iterable<DocComponent> components) throws Exception
	{
		for (DocComponent cm : components)
		{
			if (!cm.isVisible())
				continue;
			if (cm.getType() == Type.TEXT)
				generateText(p, (DocText) cm);
			else if (cm.getType() == Type.IMAGE)
				generateImage(p, (DocImage) cm);
			else if (cm.getType() == Type.TABLE)
				throw new InformException("Попытка вставки таблицы в параграф");
		}
	}

	/** Field kinds: 0 - the text, 1 - page number, 2 - page count. */
	private void generateText(Element p, DocText t)
	{
		ArrayList<String> props = new ArrayList<>();
		OpenDocument.font(props, t.getFont());
		if (t.getEffectiveColor() != NO_COLOR)
			addProps(props, "text-properties", "fo:background-color", OpenDocument.color(t.getEffectiveColor()));
		// A text with a URL is wrapped in its own link element, so neighbouring texts with the
		// same URL become separate links.
		Element parent = link(p, t.getUrlLink());
		Element span = add(parent, TEXT, "text:span");
		if (!props.isEmpty())
			attr(span, "text:style-name", odf.style(span, "text", props.toArray(new String[0])));
		switch (t.getDocumentWriterFiedKind())
		{
			case 1:
				attr(add(span, TEXT, "text:page-number"), "text:select-page", "current").setTextContent("1");
				break;
			case 2:
				add(span, TEXT, "text:page-count").setTextContent("1");
				break;
			default:
				OpenDocument.text(span, t.getText());
				break;
		}
	}

	/**
	 * Returns p itself when there is no URL, so callers can always add to the result.
	 */
	private static Element link(Element p, String url)
	{
		if (url == null || url.isEmpty())
			return p;
		Element a = add(p, TEXT, "text:a");
		attr(attr(a, "xlink:type", "simple"), "xlink:href", url);
		return a;
	}

	private void generateImage(Element p, DocImage im)
	{
		String href = odf.picture(im.getImageContent(), im.getImageType());
		if (href == null)
			return;
		// doc.addImage is called only for images that odf.picture accepted.
		doc.addImage(im);
		Element frame = add(link(p, im.getUrlLink()), DRAW, "draw:frame");
		// The image is anchored as a character, so it flows inline with the text around it. Width
		// and height are set only when they are positive.
		attr(frame, "text:anchor-type", "as-char");
		if (im.getWidth() > 0)
			attr(frame, "svg:width", mm(im.getWidth()));
		if (im.getHeight() > 0)
			attr(frame, "svg:height", mm(im.getHeight()));
		image(frame, href);
	}

	private void generateTable(Element parent, DocTable t) throws Exception
	{
		Element table = add(parent, TABLE, "table:table");
		ArrayList<String> props = new ArrayList<>();
		double width = 0;
		for (int i = 0; i < t.getColumns().size(); i++)
			if (t.getColumns().get(i).isVisible())
				width += t.getColumns().get(i).getWidth();
		HorizontalAlign a = t.align();
		addProps(props, "table-properties", "style:width", mm(width),
			"table-properties", "table:align", a == HorizontalAlign.CENTER ? "center" : a == HorizontalAlign.RIGHT ? "right" : "left",
			"table-properties", "fo:margin-bottom", mm(t.bottomMargin()));
		if (t.getEffectiveColor() != NO_COLOR)
			addProps(props, "table-properties", "fo:background-color", OpenDocument.color(t.getEffectiveColor()));
		attr(table, "table:style-name", odf.style(table, "table", props.toArray(new String[0])));
		for (int i = 0; i < t.getColumns().size(); i++)
		{
			if (!t.getColumns().get(i).isVisible())
				continue;
			Element col = add(table, TABLE, "table:table-column");
			attr(col, "table:style-name", odf.style(col, "table-column", "table-column-properties", "style:column-width", mm(t.getColumns().get(i).getWidth())));
		}
		// leading header rows (row type 1) repeat on every page
		Element headerRows = null;
		boolean leading = true;
		for (DocRow r : t.rows())
		{
			if (!r.isVisible())
				continue;
			// Only an unbroken run of type-1 rows at the top becomes repeating header rows, and
			// invisible rows do not break the run. Rows of types 1, 1, 0, 1 put the first two in
			// the header rows and the last two in the body.
			leading = leading && r.rowType == 1;
			if (leading && headerRows == null)
				headerRows = add(table, TABLE, "table:table-header-rows");
			generateRow(leading ? headerRows : table, r);
		}
	}

	private void generateRow(Element parent, DocRow r) throws Exception
	{
		Element row = add(parent, TABLE, "table:table-row");
		if (r.getHeight() > 0)
			attr(row, "table:style-name", odf.style(row, "table-row", "table-row-properties", "style:min-row-height", mm(r.getHeight())));
		for (DocCell c : r.getCells())
		{
			if (!c.isVisible())
				continue;
			if (c.effectiveCell() != c)
				add(row, TABLE, "table:covered-table-cell");
			else
				generateCell(row, c);
		}
	}

	private void generateCell(Element row, DocCell c) throws Exception
	{
		Element cell = cell(row, c);
		// Cells are always typed as strings here, even for numbers, unlike in the spreadsheet
		// generator.
		attr(cell, "office:value-type", "string");
		TableMargins m = c.getCellMargins();
		ArrayList<String> props = new ArrayList<>();
		cellBorders(props, doc, c.borders());
		addProps(props, "table-cell-properties", "fo:padding-top", mm(m.getTop()),
			"table-cell-properties", "fo:padding-bottom", mm(m.getBottom()),
			"table-cell-properties", "fo:padding-left", mm(m.getLeft()),
			"table-cell-properties", "fo:padding-right", mm(m.getRight()),
			"table-cell-properties", "style:vertical-align", verticalAlign(c.verticalAlign()));
		cellColorAndRotation(props, c);
		attr(cell, "table:style-name", odf.style(cell, "table-cell", props.toArray(new String[0])));

		// paragraphs, when the cell has any, make its whole content
		boolean hasParagraphs = false;
		for (DocComponent cm : c.components())
		{
			if (cm.getType() == Type.PARAGRAPH && cm.isVisible())
			{
				hasParagraphs = true;
				generateParagraph(cell, (DocParagraph) cm, null);
			}
		}
		// When a cell has paragraphs, its value and its loose texts and images are not written.
		if (hasParagraphs)
			return;
		ArrayList<String> pprops = new ArrayList<>();
		// The cell's horizontal align and font go into the style of the paragraph that holds its
		// value.
		addProps(pprops, "paragraph-properties", "fo:text-align", OpenDocument.textAlign(c.horizontalAlign()));
		OpenDocument.font(pprops, c.getFont());
		Element p = add(cell, TEXT, "text:p");
		attr(p, "text:style-name", odf.style(p, "paragraph", pprops.toArray(new String[0])));
		// A cell URL wraps both the value and the components in one link.
		Element target = link(p, c.getUrlLink());
		if (!c.isCellValueEmpty())
			OpenDocument.text(target, c.getCellValue().asText());
		generateComponents(target, c.components());
	}
}
