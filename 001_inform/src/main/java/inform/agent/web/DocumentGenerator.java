/*
 * Renders a tagged document as an HTML page. generate first reads the whole top-level stream,
 * keeping the data block and loading the text and paragraph styles, and only then writes the page,
 * so styles apply wherever they sit in the stream. items walks an item stream and passes each item
 * to a writer method. These methods share the writer and the inParagraph flag: a <p> opens lazily
 * before inline content and closes on paragraph ends, last items, tables and page breaks. Tables
 * recurse into items for cell content, and a style index out of range means no style.
 */
package inform.agent.web;

import static inform.agent.web.DocumentGeneratorConsts.*;

import inform.adt.taggedio.TaggedReader;
import inform.agent.web.utils.ClientFont;
import inform.agent.web.utils.Color;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Base64;

/**
 * HTML page of a document (the tagged format of DocumentGeneratorConsts): paragraphs of text,
 * hypertext, pictures, tabs and tables, with the text and paragraph styles of the document. The
 * subclass decides where the pictures go: picture data of the document (generateImageFromBytes,
 * called in document order for the top-level pictures; pictures inside tables are written inline)
 * or a picture node (generateImageFromNode).
 * <p>
 * An item (and the data block) may be followed by tag 202, whose data then replaces the item's.
 */
public abstract class DocumentGenerator {
	/**
	 * Tag that may directly follow an item; item() then uses its data in place of the item's own.
	 */
	private static final int TAG_REPLACEMENT = 202;

	private static class TextStyle {
		ClientFont font;
		int backColor = Color.clNone;
	}

	private static class ParagraphStyle {
		int align = RVA_LEFT;
		int leftMargin, rightMargin, topMargin, bottomMargin, firstMargin;
	}

	private final String id;
	private final ArrayList<TextStyle> textStyles = new ArrayList<TextStyle>();
	private final ArrayList<ParagraphStyle> paragraphStyles = new ArrayList<ParagraphStyle>();
	private PrintWriter out;
	/**
	 * True while a <p> is open. openParagraph and closeParagraph keep it, so a second <p> is never
	 * opened inside the first.
	 */
	private boolean inParagraph;

	/** id: prefix of the element ids of the page (anchors of the document). */
	public DocumentGenerator(String id) {
		this.id = id;
	}

	/** The URL of picture data of the document. */
	protected abstract String generateImageFromBytes(byte[] content);

	/** The URL of the picture of a node. */
	protected abstract String generateImageFromNode(double nodeId);

	/** Writes the page of the document; title null writes no title. */
	public void generate(TaggedReader in, PrintWriter out, String title) throws IOException {
		this.out = out;
		// If several data blocks appear, only the last is kept. It is written after the loop, so
		// styles that come later in the stream are already loaded.
		byte[] data = null;
		while (in.next())
			switch (in.getCurrentTag()) {
				case TAG_DOC_DATA:
					data = item(in);
					break;
				case TAG_DOC_STYLE:
					loadStyles(item(in));
					break;
			}
		out.append("<!DOCTYPE html>\n<html><head>");
		if (title != null)
			out.append("<title>").append(escape(title)).append("</title>");
		out.append("<style>p{margin:0}table{border-collapse:collapse}</style></head><body>\n");
		if (data != null)
			items(new TaggedReader(data), true);
		// Closes any paragraph the last item left open.
		closeParagraph();
		out.append("</body></html>");
		out.flush();
	}

	/** The data of the current tag, or of a following tag 202. */
	private static byte[] item(TaggedReader in) throws IOException {
		byte[] data = in.getRaw();
		// getNextTag moves on. When the next tag is not a replacement, tagback puts it back so the
		// caller's loop still reads it.
		if (in.getNextTag() == TAG_REPLACEMENT)
			data = in.getRaw();
		else
			in.tagback();
		return data;
	}

	private void loadStyles(byte[] data) throws IOException {
		TaggedReader in = new TaggedReader(data);
		while (in.next())
			switch (in.getCurrentTag()) {
				case TAG_DOC_TEXT_STYLES: {
					TaggedReader list = in.getSubStreamReader();
					while (list.next())
						textStyles.add(textStyle(list.getSubStreamReader()));
					break;
				}
				case TAG_DOC_PARAGRAPH_STYLES: {
					TaggedReader list = in.getSubStreamReader();
					while (list.next())
						paragraphStyles.add(paragraphStyle(list.getSubStreamReader()));
					break;
				}
			}
	}

	private static TextStyle textStyle(TaggedReader in) throws IOException {
		TextStyle s = new TextStyle();
		while (in.next())
			switch (in.getCurrentTag()) {
				case TAG_DOC_TEXT_STYLE_FONT:
					s.font = new ClientFont();
					s.font.load(in.getRaw());
					break;
				case TAG_DOC_TEXT_STYLE_BACKCOLOR:
					s.backColor = in.getInt();
					break;
			}
		return s;
	}

	private static ParagraphStyle paragraphStyle(TaggedReader in) throws IOException {
		ParagraphStyle s = new ParagraphStyle();
		while (in.next())
			switch (in.getCurrentTag()) {
				case TAG_DOC_PARAGRAPH_ALIGN:
					s.align = in.getInt();
					break;
				case TAG_DOC_PARAGRAPH_LEFT_MARGIN:
					s.leftMargin = in.getInt();
					break;
				case TAG_DOC_PARAGRAPH_RIGHT_MARGIN:
					s.rightMargin = in.getInt();
					break;
				case TAG_DOC_PARAGRAPH_TOP_MARGIN:
					s.topMargin = in.getInt();
					break;
				case TAG_DOC_PARAGRAPH_BOTTOM_MARGIN:
					s.bottomMargin = in.getInt();
					break;
				case TAG_DOC_PARAGRAPH_FIRST_MARGIN:
					s.firstMargin = in.getInt();
					break;
			}
		return s;
	}

	/** Writes the items of a data block; pictures of a table cell (topLevel false) go inline. */
	private void items(TaggedReader in, boolean topLevel) throws IOException {
		while (in.next()) {
			int tag = in.getCurrentTag();
			// The item data is taken for every tag, even an unknown one, so a following
			// replacement tag is consumed and never read as an item.
			TaggedReader item = new TaggedReader(item(in));
			switch (tag) {
				case TAG_DOC_TEXT_ITEM:
					text(item);
					break;
				case TAG_DOC_PARAGRAPH:
					// An empty paragraph gets a non-breaking space so it still takes a line in the
					// browser. The flag is set so that closeParagraph writes the closing tag.
					if (!inParagraph)
						out.append("<p>&nbsp;");
					inParagraph = true;
					closeParagraph();
					break;
				case TAG_DOC_PICTURE_ITEM:
					picture(item, topLevel);
					break;
				case TAG_DOC_HYPERTEXT_ITEM:
				case TAG_DOC_HYPERSCHEME_ITEM:
					hypertext(item);
					break;
				case TAG_DOC_TABLE_ITEM:
					table(item);
					break;
				case TAG_DOC_TAB_ITEM:
					// A tab continues the open paragraph, or opens one without a style, and is
					// drawn as two em spaces.
					openParagraph(-1);
					out.append("&emsp;&emsp;");
					break;
				case TAG_DOC_PAGE_BREAK:
					closeParagraph();
					out.append("<div style='page-break-after:always'></div>\n");
					break;
				case TAG_DOC_ITEM_CHECKPOINT:
					checkpoint(item);
					break;
				default:
					break;
			}
		}
	}

	private void text(TaggedReader in) throws IOException {
		String text = "";
		int style = -1, paragraph = -1;
		boolean last = false, br = false;
		while (in.next())
			switch (in.getCurrentTag()) {
				case TAG_DOC_TEXT:
					text = in.getString();
					break;
				case TAG_DOC_TEXT_STYLE_N:
					style = in.getInt();
					break;
				case TAG_DOC_TEXT_PARAGRAPH_N:
					paragraph = in.getInt();
					break;
				case TAG_DOC_TEXT_IS_LAST:
					last = true;
					break;
				case TAG_DOC_TEXT_IS_BR:
					br = true;
					break;
			}
		// The paragraph style counts only when this text opens a new paragraph. Text inside an
		// already open paragraph keeps that paragraph's style.
		openParagraph(paragraph);
		span(text, style);
		if (br)
			out.append("<br>");
		if (last)
			closeParagraph();
	}

	private void hypertext(TaggedReader in) throws IOException {
		String caption = "", anchor = null;
		double nodeId = 0;
		int style = -1, paragraph = -1;
		boolean last = false;
		while (in.next())
			switch (in.getCurrentTag()) {
				case TAG_DOC_HYPERTEXT_NODE_ID:
					nodeId = in.getDouble();
					break;
				case TAG_DOC_HYPERTEXT_CAPTION:
					caption = in.getString();
					break;
				case TAG_DOC_HYPERTEXT_ANCHOR:
					anchor = in.getString();
					break;
				case TAG_DOC_HYPERTEXT_PARAGRAPH_N:
					paragraph = in.getInt();
					break;
				case TAG_DOC_HYPERTEXT_STYLE_N:
					style = in.getInt();
					break;
				case TAG_DOC_HYPERTEXT_IS_LAST:
					last = true;
					break;
			}
		openParagraph(paragraph);
		// An anchor link points at the id that checkpoint writes for the same label, since both
		// are prefixed with the page id and '-'. Failing that, a node id goes into data-node as a
		// whole number; otherwise the caption is an empty link.
		if (anchor != null && !anchor.isEmpty())
			out.append("<a href='#").append(escape(id + '-' + anchor)).append("'>");
		else if (nodeId != 0)
			out.append("<a data-node='").append(Long.toString((long) nodeId)).append("'>");
		else
			out.append("<a>");
		span(caption, style);
		out.append("</a>");
		if (last)
			closeParagraph();
	}

	private void checkpoint(TaggedReader in) throws IOException {
		String label = null;
		while (in.next())
			if (in.getCurrentTag() == TAG_DOC_CHECKPOINT_LABEL)
				label = in.getString();
		if (label != null && !label.isEmpty())
			out.append("<a id='").append(escape(id + '-' + label)).append("'></a>");
	}

	private void picture(TaggedReader in, boolean topLevel) throws IOException {
		double nodeId = 0;
		int width = 0, height = 0, paragraph = -1;
		byte[] data = null;
		boolean last = false;
		while (in.next())
			switch (in.getCurrentTag()) {
				case TAG_DOC_PICTURE_NODE_ID:
					nodeId = in.getDouble();
					break;
				case TAG_DOC_PICTURE_WIDTH:
					// Sizes are capped at MAX_PICTURE_WIDTH and MAX_PICTURE_HEIGHT; a size of zero
					// or less is left out of the tag below.
					width = Math.min(in.getInt(), MAX_PICTURE_WIDTH);
					break;
				case TAG_DOC_PICTURE_HEIGHT:
					height = Math.min(in.getInt(), MAX_PICTURE_HEIGHT);
					break;
				case TAG_DOC_PICTURE_DATA:
					data = in.getRaw();
					break;
				case TAG_DOC_PICTURE_PARAGRAPH_N:
					paragraph = in.getInt();
					break;
				case TAG_DOC_PICTURE_IS_LAST:
					last = true;
					break;
			}
		String src;
		// Picture data wins over a node id. Top-level data goes to the subclass, while data in a
		// table cell becomes a base64 data URL. With neither, nothing is written and the paragraph
		// state stays as it was.
		if (data != null)
			src = topLevel ? generateImageFromBytes(data) : "data:image;base64," + Base64.getEncoder().encodeToString(data);
		else if (nodeId != 0)
			src = generateImageFromNode(nodeId);
		else
			return;
		openParagraph(paragraph);
		out.append("<img src='").append(escape(src)).append('\'');
		if (width > 0)
			out.append(" width='").append(Integer.toString(width)).append('\'');
		if (height > 0)
			out.append(" height='").append(Integer.toString(height)).append('\'');
		out.append('>');
		if (last)
			closeParagraph();
	}

	private static class Cell {
		int row, col, width, height, rowSpan = 1, colSpan = 1, bgColor = Color.clNone;
		byte[] data;
	}

	private void table(TaggedReader in) throws IOException {
		int rows = 0, cols = 0, bgColor = Color.clNone, brColor = Color.clBlack;
		boolean last = false;
		ArrayList<Cell> cells = new ArrayList<Cell>();
		while (in.next())
			switch (in.getCurrentTag()) {
				case TAG_DOC_TABLE_ROWS:
					rows = in.getInt();
					break;
				case TAG_DOC_TABLE_COLS:
					cols = in.getInt();
					break;
				case TAG_DOC_TABLE_CELLS: {
					TaggedReader list = in.getSubStreamReader();
					while (list.next())
						cells.add(cell(list.getSubStreamReader()));
					break;
				}
				case TAG_DOC_TABLE_IS_LAST:
					last = true;
					break;
				case TAG_DOC_TABLE_BGCOLOR:
					bgColor = in.getInt();
					break;
				case TAG_DOC_TABLE_BRCOLOR:
					brColor = in.getInt();
					break;
			}
		// A table cannot sit inside <p>, so the open paragraph is closed first.
		closeParagraph();
		Cell[][] grid = new Cell[rows][cols];
		boolean[][] covered = new boolean[rows][cols];
		// Cells outside rows x cols are dropped. Each cell marks the slots its spans cover other
		// than its own, and spans are cut at the table edge. Example: a cell at 0,0 with rowSpan 2
		// and colSpan 2 in a 3x3 table covers 0,1, 1,0 and 1,1, so row 0 writes two td and row 1
		// writes one.
		for (Cell c : cells)
			if (c.row >= 0 && c.row < rows && c.col >= 0 && c.col < cols) {
				grid[c.row][c.col] = c;
				for (int r = c.row; r < Math.min(rows, c.row + c.rowSpan); r++)
					for (int k = c.col; k < Math.min(cols, c.col + c.colSpan); k++)
						covered[r][k] = r != c.row || k != c.col;
			}
		String border = "border:1px solid " + Color.toHtml(brColor);
		out.append("<table style='").append(border);
		if (bgColor != Color.clNone)
			out.append(";background-color:").append(Color.toHtml(bgColor));
		out.append("'>\n");
		for (int r = 0; r < rows; r++) {
			out.append("<tr>");
			for (int k = 0; k < cols; k++) {
				if (covered[r][k])
					continue;
				// A slot that no cell fills still gets an empty td with the border, so the grid
				// stays rectangular.
				Cell c = grid[r][k];
				out.append("<td style='").append(border);
				if (c != null) {
					if (c.width > 0)
						out.append(";width:").append(Integer.toString(c.width)).append("px");
					if (c.height > 0)
						out.append(";height:").append(Integer.toString(c.height)).append("px");
					if (c.bgColor != Color.clNone)
						out.append(";background-color:").append(Color.toHtml(c.bgColor));
				}
				out.append('\'');
				if (c != null && c.rowSpan > 1)
					out.append(" rowspan='").append(Integer.toString(c.rowSpan)).append('\'');
				if (c != null && c.colSpan > 1)
					out.append(" colspan='").append(Integer.toString(c.colSpan)).append('\'');
				out.append('>');
				if (c != null && c.data != null) {
					// Cell content is written with topLevel false, so its pictures go inline, and
					// any paragraph it opens is closed inside the td.
					items(new TaggedReader(c.data), false);
					closeParagraph();
				}
				out.append("</td>");
			}
			out.append("</tr>\n");
		}
		out.append("</table>\n");
		// When the table is not the last item of its paragraph, a paragraph without a style is
		// opened for the content that follows.
		if (!last)
			openParagraph(-1);
	}

	private static Cell cell(TaggedReader in) throws IOException {
		Cell c = new Cell();
		while (in.next())
			switch (in.getCurrentTag()) {
				case TAG_DOC_TABLE_CELL_ROW_N:
					c.row = in.getInt();
					break;
				case TAG_DOC_TABLE_CELL_COL_N:
					c.col = in.getInt();
					break;
				case TAG_DOC_TABLE_CELL_WIDTH:
					c.width = in.getInt();
					break;
				case TAG_DOC_TABLE_CELL_HEIGHT:
					c.height = in.getInt();
					break;
				case TAG_DOC_TABLE_CELL_ROWSPAN:
					// Spans below 1 are raised to 1, so each cell covers at least its own slot.
					c.rowSpan = Math.max(1, in.getInt());
					break;
				case TAG_DOC_TABLE_CELL_COLSPAN:
					c.colSpan = Math.max(1, in.getInt());
					break;
				case TAG_DOC_TABLE_CELL_DATA:
					c.data = in.getRaw();
					break;
				case TAG_DOC_TABLE_CELL_BG_CLR:
					c.bgColor = in.getInt();
					break;
			}
		return c;
	}

	private void openParagraph(int style) {
		if (inParagraph)
			return;
		inParagraph = true;
		// A style index out of range, including the -1 used when none was given, gives a plain
		// <p>.
		ParagraphStyle s = style >= 0 && style < paragraphStyles.size() ? paragraphStyles.get(style) : null;
		if (s == null) {
			out.append("<p>");
			return;
		}
		out.append("<p style='text-align:");
		switch (s.align) {
			case RVA_RIGHT:
				out.append("right");
				break;
			case RVA_CENTER:
				out.append("center");
				break;
			case RVA_JUSTIFY:
				out.append("justify");
				break;
			default:
				out.append("left");
		}
		// CSS margin takes top, right, bottom and left in that order; the first-line margin
		// becomes text-indent.
		out.append(";margin:").append(Integer.toString(s.topMargin)).append("px ").append(Integer.toString(s.rightMargin))
			.append("px ").append(Integer.toString(s.bottomMargin)).append("px ").append(Integer.toString(s.leftMargin))
			.append("px;text-indent:").append(Integer.toString(s.firstMargin)).append("px'>");
	}

	/**
	 * Writes nothing when no paragraph is open, so callers can close without checking the flag.
	 */
	private void closeParagraph() {
		if (inParagraph)
			out.append("</p>\n");
		inParagraph = false;
	}

	private void span(String text, int style) {
		// With no valid style the text is written escaped, without a span.
		TextStyle s = style >= 0 && style < textStyles.size() ? textStyles.get(style) : null;
		if (s == null) {
			out.append(escape(text));
			return;
		}
		out.append("<span style='");
		if (s.font != null) {
			ClientFont f = s.font;
			if (f.getName() != null)
				out.append("font-family:\"").append(escape(f.getName())).append("\";");
			if (f.getSize() > 0)
				out.append("font-size:").append(Integer.toString(f.getSize())).append("pt;");
			out.append("color:").append(Color.toHtml(f.getColor())).append(';');
			// Font style bits: 1 is bold, 2 italic, 4 underline and 8 line-through. Mask 12 tests
			// for either of the last two; for example, style 12 gives "text-decoration:underline
			// line-through;".
			if ((f.getStyle() & 1) != 0)
				out.append("font-weight:bold;");
			if ((f.getStyle() & 2) != 0)
				out.append("font-style:italic;");
			if ((f.getStyle() & 12) != 0)
				out.append("text-decoration:").append((f.getStyle() & 4) != 0 ? "underline " : "").append((f.getStyle() & 8) != 0 ? "line-through" : "").append(';');
		}
		if (s.backColor != Color.clNone)
			out.append("background-color:").append(Color.toHtml(s.backColor)).append(';');
		out.append("'>").append(escape(text)).append("</span>");
	}

	/**
	 * Also escapes both kinds of quote, because the result is written inside single-quoted
	 * attribute values as well as in text.
	 */
	private static String escape(String s) {
		StringBuilder r = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&':
					r.append("&amp;");
					break;
				case '<':
					r.append("&lt;");
					break;
				case '>':
					r.append("&gt;");
					break;
				case '\'':
					r.append("&#39;");
					break;
				case '"':
					r.append("&quot;");
					break;
				default:
					r.append(c);
			}
		}
		return r.toString();
	}
}
