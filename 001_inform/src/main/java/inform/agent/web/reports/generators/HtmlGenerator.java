package inform.agent.web.reports.generators;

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
import inform.agent.web.reports.document.Type;
import inform.agent.web.utils.Borders;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.TableMargins;
import inform.agent.web.utils.VerticalAlign;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes the report as one HTML page: each section is a block of the page width, its paragraphs
 * are p elements, its tables are tables with the column widths, spans, borders and fonts of the
 * document. HTML has no pages: the section's first (or all-pages) header and footer stand at its
 * top and bottom, page breaks become CSS page breaks, page number fields and PageNumbers are not
 * written.
 * Images are registered in the document (Document.addImage, the list the client receives); they
 * are referenced as image base URL + image id when the document has a base URL, else embedded as
 * data URLs.
 */
public class HtmlGenerator implements WebReportGenerator
{
	/** Colour value meaning "no colour" (transparent). */
	private static final int NO_COLOR = 536870911;

	private final Document doc;
	private PrintWriter out;
	/** Characters that this encoder cannot write are written as character references. */
	private CharsetEncoder encoder;

	public HtmlGenerator(Document doc)
	{
		this.doc = doc;
	}

	@Override
	public void generateHeaders(HttpServletResponse resp) throws Exception
	{
		resp.setContentType("text/html; charset=windows-1251");
	}

	@Override
	public void generateBody(OutputStream out, String encoding) throws Exception
	{
		Charset charset = Charset.forName(encoding);
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, charset));
		encoder = charset.newEncoder();
		generate(writer, charset.name());
	}

	/**
	 * Writes the page as text (no charset is declared).
	 */
	public void generateBody(PrintWriter out) throws Exception
	{
		encoder = null;
		generate(out, null);
	}

	private void generate(PrintWriter writer, String charsetName) throws Exception
	{
		out = writer;
		doc.prepareStore();
		out.print("<!DOCTYPE html>\r\n<html><head>");
		if (charsetName != null)
			out.print("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + charsetName + "\">");
		out.print("<style>body{margin:0;} table{border-collapse:collapse;table-layout:fixed;} td{overflow:hidden;} p{margin:0;}</style>");
		out.print("</head>\r\n<body>\r\n");
		boolean first = true;
		for (DocSection s : doc.sections())
		{
			generateSection(s, first);
			first = false;
		}
		out.print("</body></html>\r\n");
		out.flush();
	}

	private void generateSection(DocSection s, boolean first) throws Exception
	{
		TableMargins m = s.margins();
		out.print("<div style=\"position:relative;width:" + mm(s.getPageWidth() - Math.max(0, m.getLeft()) - Math.max(0, m.getRight()))
			+ ";padding:" + mm(m.getTop()) + " " + mm(m.getRight()) + " " + mm(m.getBottom()) + " " + mm(m.getLeft())
			+ (first ? "" : ";page-break-before:always") + "\">\r\n");
		byte[] bg = s.getBGImageContent();
		if (s.getBGImageID() != 0 && bg != null && bg.length > 0 && s.getBGWidth() > 0)
			out.print("<img style=\"position:absolute;z-index:-1;left:" + mm(s.getBGLeft()) + ";top:" + mm(s.getBGTop())
				+ ";width:" + mm(s.getBGWidth()) + ";height:" + (s.getBGHeight() > 0 ? mm(s.getBGHeight()) : "auto")
				+ "\" src=\"data:image;base64," + Base64.getEncoder().encodeToString(bg) + "\">");
		DocSection header = runningTitle(s.getAllPagesHeader(), s.getFirstPageHeader(), s.getOtherPageHeader());
		if (header != null)
			generateElements(header.elements());
		generateElements(s.elements());
		DocSection footer = runningTitle(s.getAllPagesFooter(), s.getFirstPageFooter(), s.getOtherPageFooter());
		if (footer != null)
			generateElements(footer.elements());
		out.print("</div>\r\n");
	}

	/** The header or footer shown on the one HTML page: all pages, else first page, else other pages. */
	private static DocSection runningTitle(DocSection all, DocSection first, DocSection other)
	{
		return all != null ? all : first != null ? first : other;
	}

	private void generateElements(Iterable<? extends DocComponent> elements) throws Exception
	{
		for (DocComponent cm : elements)
		{
			if (!cm.isVisible())
				continue;
			switch (cm.getType())
			{
				case PARAGRAPH:
					generateParagraph((DocParagraph) cm);
					break;
				case TABLE:
					generateTable((DocTable) cm);
					break;
				case PageBreak:
					out.print("<div style=\"page-break-after:always\"></div>\r\n");
					break;
				default:
					break;
			}
		}
	}

	private void generateParagraph(DocParagraph p) throws Exception
	{
		Borders b = p.getBorders();
		StringBuilder st = new StringBuilder();
		st.append("margin:").append(mm(p.marginTop())).append(' ').append(mm(p.marginRight())).append(' ')
			.append(mm(p.marginBottom())).append(' ').append(mm(p.marginLeft())).append(';');
		st.append("text-align:").append(textAlign(p.align())).append(';');
		if (p.getHeight() > 0)
			st.append("min-height:").append(mm(p.getHeight())).append(';');
		background(st, p.getEffectiveColor());
		st.append("border-top:").append(border(b.getTop(), b.getTopColor())).append(';');
		st.append("border-right:").append(border(b.getRight(), b.getRightColor())).append(';');
		st.append("border-bottom:").append(border(b.getBottom(), b.getBottomColor())).append(';');
		st.append("border-left:").append(border(b.getLeft(), b.getLeftColor())).append(';');
		st.append(font(p.getFont()));
		out.print("<p style=\"" + st + "\">");
		generateComponents(p.components());
		out.print("</p>\r\n");
	}

	/** Texts and images; tables and paragraphs are not allowed inside a paragraph. */
	private void generateComponents(Iterable<DocComponent> components) throws Exception
	{
		for (DocComponent cm : components)
		{
			if (!cm.isVisible())
				continue;
			if (cm.getType() == Type.TEXT)
				generateText((DocText) cm);
			else if (cm.getType() == Type.IMAGE)
				generateImage((DocImage) cm);
		}
	}

	private void generateText(DocText t)
	{
		// field kinds 1 (page number) and 2 (page count) have no meaning on a page without pages
		if (t.getDocumentWriterFiedKind() != 0 || t.getText() == null)
			return;
		StringBuilder st = new StringBuilder(font(t.getFont()));
		background(st, t.getEffectiveColor());
		String text = t.getHtmlFormatted() ? t.getText() : text(t.getText());
		link(t.getUrlLink(), "<span style=\"" + st + "\">" + text + "</span>");
	}

	private void generateImage(DocImage im)
	{
		byte[] data = im.getImageContent();
		if (data == null || data.length == 0)
			return;
		int id = doc.addImage(im);
		String src = doc.getImageBaseURL() != null && !doc.getImageBaseURL().isEmpty()
			? doc.getImageBaseURL() + id : "data:" + mimeType(im.getImageType()) + ";base64," + Base64.getEncoder().encodeToString(data);
		String size = (im.getWidth() > 0 ? "width:" + mm(im.getWidth()) + ";" : "") + (im.getHeight() > 0 ? "height:" + mm(im.getHeight()) + ";" : "");
		link(im.getUrlLink(), "<img style=\"" + size + "\" src=\"" + attr(src) + "\">");
	}

	private void link(String url, String html)
	{
		if (url != null && !url.isEmpty())
			out.print("<a href=\"" + attr(url) + "\">" + html + "</a>");
		else
			out.print(html);
	}

	private void generateTable(DocTable t) throws Exception
	{
		int nColumns = t.getColumns().size();
		double width = 0;
		StringBuilder cols = new StringBuilder("<colgroup>");
		for (int i = 0; i < nColumns; i++)
		{
			if (!t.getColumns().get(i).isVisible())
				continue;
			double w = t.getColumns().get(i).getWidth();
			width += w;
			cols.append("<col style=\"width:").append(mm(w)).append("\">");
		}
		cols.append("</colgroup>");
		StringBuilder st = new StringBuilder("width:" + mm(width) + ";");
		HorizontalAlign a = t.align();
		if (a == HorizontalAlign.CENTER)
			st.append("margin-left:auto;margin-right:auto;");
		else if (a == HorizontalAlign.RIGHT)
			st.append("margin-left:auto;");
		if (t.bottomMargin() > 0)
			st.append("margin-bottom:").append(mm(t.bottomMargin())).append(';');
		background(st, t.getEffectiveColor());
		out.print("<table cellspacing=\"0\" cellpadding=\"0\" style=\"" + st + "\">" + cols + "\r\n");
		ArrayList<DocRow> rows = new ArrayList<>();
		for (DocRow r : t.rows())
			if (r.isVisible())
				rows.add(r);
		// leading header rows (row type 1) repeat on every printed page
		int headerRows = 0;
		while (headerRows < rows.size() && rows.get(headerRows).rowType == 1)
			headerRows++;
		if (headerRows > 0)
			out.print("<thead>");
		for (int i = 0; i < rows.size(); i++)
		{
			if (i == headerRows)
				out.print(i > 0 ? "</thead><tbody>" : "<tbody>");
			generateRow(rows.get(i));
		}
		out.print(headerRows == rows.size() && headerRows > 0 ? "</thead>" : rows.isEmpty() ? "" : "</tbody>");
		out.print("</table>\r\n");
	}

	private void generateRow(DocRow r) throws Exception
	{
		out.print(r.getHeight() > 0 ? "<tr style=\"height:" + mm(r.getHeight()) + "\">" : "<tr>");
		for (DocCell c : r.getCells())
		{
			// cells of hidden columns and cells covered by a span are not written
			if (c.isVisible() && c.effectiveCell() == c)
				generateCell(c);
		}
		out.print("</tr>\r\n");
	}

	private void generateCell(DocCell c) throws Exception
	{
		int b = c.borders();
		TableMargins m = c.getCellMargins();
		StringBuilder st = new StringBuilder();
		st.append("border-top:").append(border(DocBorders.topStyle(b), DocBorders.topColor(doc, b))).append(';');
		st.append("border-right:").append(border(DocBorders.rightStyle(b), DocBorders.rightColor(doc, b))).append(';');
		st.append("border-bottom:").append(border(DocBorders.bottomStyle(b), DocBorders.bottomColor(doc, b))).append(';');
		st.append("border-left:").append(border(DocBorders.leftStyle(b), DocBorders.leftColor(doc, b))).append(';');
		st.append("padding:").append(mm(m.getTop())).append(' ').append(mm(m.getRight())).append(' ')
			.append(mm(m.getBottom())).append(' ').append(mm(m.getLeft())).append(';');
		st.append("text-align:").append(textAlign(c.horizontalAlign())).append(';');
		st.append("vertical-align:").append(verticalAlign(c.verticalAlign())).append(';');
		if (!c.isCellWordWrap())
			st.append("white-space:nowrap;");
		// orientation 1 - bottom to top, other non-zero values - top to bottom
		if (c.getTextOrientation() == 1)
			st.append("writing-mode:vertical-rl;transform:rotate(180deg);");
		else if (c.getTextOrientation() != 0)
			st.append("writing-mode:vertical-rl;");
		background(st, c.getEffectiveColor());
		st.append(font(c.getFont()));
		out.print("<td" + (c.colSpan() > 1 ? " colspan=\"" + c.colSpan() + "\"" : "") + (c.rowSpan() > 1 ? " rowspan=\"" + c.rowSpan() + "\"" : "")
			+ " style=\"" + st + "\">");
		String link = c.getUrlLink();
		boolean linked = link != null && !link.isEmpty();
		if (linked)
			out.print("<a href=\"" + attr(link) + "\">");
		// paragraphs, when the cell has any, make its whole content
		boolean hasParagraphs = false;
		for (DocComponent cm : c.components())
		{
			if (cm.getType() == Type.PARAGRAPH && cm.isVisible())
			{
				hasParagraphs = true;
				generateParagraph((DocParagraph) cm);
			}
		}
		if (!hasParagraphs)
		{
			if (!c.isCellValueEmpty())
				out.print(text(c.getCellValue().asText()));
			generateComponents(c.components());
		}
		if (linked)
			out.print("</a>");
		out.print("</td>");
	}

	private static String mm(double v)
	{
		return String.format(Locale.ROOT, "%.2fmm", v < 0 ? 0 : v);
	}

	/** The colour holds red in the low byte, then green, then blue. */
	private static String color(int c)
	{
		return String.format("#%02X%02X%02X", c & 0xFF, (c >> 8) & 0xFF, (c >> 16) & 0xFF);
	}

	private static void background(StringBuilder st, int color)
	{
		if (color != NO_COLOR)
			st.append("background-color:").append(color(color)).append(';');
	}

	/** Border codes: 0 - none, 1 - dotted, 2 - thin, 3 - medium, 4 - thick, 5 - double. */
	private static String border(int style, int color)
	{
		switch (style)
		{
			case 1: return "1px dotted " + color(color);
			case 2: return "1px solid " + color(color);
			case 3: return "2px solid " + color(color);
			case 4: return "3px solid " + color(color);
			case 5: return "3px double " + color(color);
			default: return "none";
		}
	}

	private static String textAlign(HorizontalAlign a)
	{
		switch (a == null ? HorizontalAlign.DEFAULT : a)
		{
			case CENTER: return "center";
			case RIGHT: return "right";
			case WIDTH: return "justify";
			default: return "left";
		}
	}

	private static String verticalAlign(VerticalAlign a)
	{
		switch (a == null ? VerticalAlign.DEFAULT : a)
		{
			case TOP: return "top";
			case BOTTOM: return "bottom";
			case BASELINE: return "baseline";
			default: return "middle";
		}
	}

	/** Style bits: 1 - bold, 2 - italic, 4 - underline, 8 - strike out. */
	private String font(Font f)
	{
		if (f == null)
			return "";
		StringBuilder st = new StringBuilder();
		if (f.getName() != null && !f.getName().isEmpty())
			st.append("font-family:'").append(attr(f.getName())).append("';");
		st.append("font-size:").append(f.getSize()).append("pt;");
		st.append("font-weight:").append((f.getStyle() & Font.BOLD) != 0 ? "bold" : "normal").append(';');
		st.append("font-style:").append((f.getStyle() & Font.ITALIC) != 0 ? "italic" : "normal").append(';');
		String decoration = ((f.getStyle() & Font.UNDERLINE) != 0 ? " underline" : "") + ((f.getStyle() & Font.STRIKEOUT) != 0 ? " line-through" : "");
		st.append("text-decoration:").append(decoration.isEmpty() ? "none" : decoration.trim()).append(';');
		st.append("color:").append(color(f.getColor())).append(';');
		if (f.getSup())
			st.append("vertical-align:super;");
		return st.toString();
	}

	private static String mimeType(int imageType)
	{
		switch (imageType)
		{
			case DocImage.IMAGE_TYPE_BMP: return "image/bmp";
			case DocImage.IMAGE_TYPE_WMF: return "image/wmf";
			case DocImage.IMAGE_TYPE_EMF: return "image/emf";
			case DocImage.IMAGE_TYPE_GIF: return "image/gif";
			case DocImage.IMAGE_TYPE_JPEG: return "image/jpeg";
			case DocImage.IMAGE_TYPE_PNG: return "image/png";
			default: return "image";
		}
	}

	/** Element text: escaped, line breaks as br. */
	private String text(String s)
	{
		return attr(s).replace("\r\n", "\n").replace("\n", "<br>");
	}

	/** Escapes the markup characters and the characters the output encoding lacks. */
	private String attr(String s)
	{
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default:
					if (encoder != null && !encoder.canEncode(ch))
					{
						int cp = Character.codePointAt(s, i);
						sb.append("&#").append(cp).append(';');
						i += Character.charCount(cp) - 1;
					}
					else
						sb.append(ch);
			}
		}
		return sb.toString();
	}
}
