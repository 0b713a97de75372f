package inform.agent.web.reports.generators;

import inform.agent.web.reports.document.DocCell;
import inform.agent.web.reports.document.DocComponent;
import inform.agent.web.reports.document.DocParagraph;
import inform.agent.web.reports.document.DocRow;
import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.DocTable;
import inform.agent.web.reports.document.DocText;
import inform.agent.web.reports.document.Document;
import inform.agent.web.reports.document.Type;
import inform.agent.web.utils.HorizontalAlign;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes the report as plain text: a paragraph is its text, a table is a grid of columns as wide
 * as their longest line, separated by a space, each cell aligned as in the document; texts of
 * images, page number fields and page numbers are not written. A page break or a new section is
 * a form feed. The section's first (or all-pages) header and footer stand at its top and bottom.
 */
public class TxtGenerator implements WebReportGenerator
{
	/**
	 * Lines always end with CR LF, whatever the platform.
	 */
	private static final String EOL = "\r\n";

	private final Document doc;
	private final String caption;
	private final String encoding;
	private Writer out;

	public TxtGenerator(Document doc, String caption, String encoding) throws Exception
	{
		this.doc = doc;
		// URLEncoder turns spaces into '+'. They are turned back into spaces here.
		this.caption = URLEncoder.encode(caption, "UTF-8").replace('+', ' ');
		this.encoding = encoding;
	}

	@Override
	public void generateHeaders(HttpServletResponse resp) throws Exception
	{
		resp.setContentType("text/plain; charset=" + Charset.forName(encoding).name());
		// An empty caption gives "noname.txt".
		resp.setHeader("Content-disposition", String.format("attachment; filename*=\"utf8'ru-ru'%s.txt\"", caption.isEmpty() ? "noname" : caption));
	}

	@Override
	public void generateBody(OutputStream stream, String encoding) throws Exception
	{
		// The encoding given here overrides the constructor's, and null falls back to it. An
		// unknown name throws.
		out = new OutputStreamWriter(stream, Charset.forName(encoding != null ? encoding : this.encoding));
		doc.prepareStore();
		boolean first = true;
		for (DocSection s : doc.sections())
		{
			// A form feed goes between sections, never before the first or after the last.
			if (!first)
				out.write('\f');
			first = false;
			// The header is chosen in this order: all pages, then first page, then other pages.
			// Footers follow the same order.
			DocSection header = s.getAllPagesHeader() != null ? s.getAllPagesHeader() : s.getFirstPageHeader() != null ? s.getFirstPageHeader() : s.getOtherPageHeader();
			if (header != null)
				generateElements(header.elements());
			generateElements(s.elements());
			DocSection footer = s.getAllPagesFooter() != null ? s.getAllPagesFooter() : s.getFirstPageFooter() != null ? s.getFirstPageFooter() : s.getOtherPageFooter();
			if (footer != null)
				generateElements(footer.elements());
		}
		out.flush();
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
					for (String line : lines(paragraphText((DocParagraph) cm)))
						writeLine(line);
					break;
				case TABLE:
					generateTable((DocTable) cm);
					break;
				case PageBreak:
					// A page break writes a bare form feed with no line end.
					out.write('\f');
					break;
				default:
					break;
			}
		}
	}

	private static String paragraphText(DocParagraph p)
	{
		StringBuilder sb = new StringBuilder();
		appendTexts(sb, p.components());
		return sb.toString();
	}

	private static void appendTexts(StringBuilder sb, Iterable<DocComponent> components)
	{
		for (DocComponent cm : components)
		{
			if (cm.isVisible() && cm.getType() == Type.TEXT)
			{
				DocText t = (DocText) cm;
				// Texts of a non-zero field kind are left out.
				if (t.getDocumentWriterFiedKind() == 0 && t.getText() != null)
					sb.append(t.getText());
			}
		}
	}

	/** Text of a cell: its paragraphs when it has any, else its value and texts. */
	private static String cellText(DocCell c)
	{
		StringBuilder sb = new StringBuilder();
		for (DocComponent cm : c.components())
		{
			if (cm.isVisible() && cm.getType() == Type.PARAGRAPH)
			{
				// Paragraphs of one cell are joined by line feeds and become separate lines later.
				if (sb.length() > 0)
					sb.append('\n');
				sb.append(paragraphText((DocParagraph) cm));
			}
		}
		if (sb.length() > 0)
			return sb.toString();
		if (!c.isCellValueEmpty())
			sb.append(c.getCellValue().asText());
		appendTexts(sb, c.components());
		return sb.toString();
	}

	private static String[] lines(String text)
	{
		// The -1 limit keeps trailing empty lines, so "a\n" gives "a" and "". Each tab becomes a
		// single space.
		return text.replace("\r\n", "\n").replace('\r', '\n').replace('\t', ' ').split("\n", -1);
	}

	private void writeLine(String line) throws Exception
	{
		int end = line.length();
		// Trailing spaces are cut, which also drops the padding of a row's last columns.
		while (end > 0 && line.charAt(end - 1) == ' ')
			end--;
		out.write(line, 0, end);
		out.write(EOL);
	}

	private void generateTable(DocTable t) throws Exception
	{
		// grid columns: the visible columns of the table
		ArrayList<Integer> columns = new ArrayList<>();
		for (int i = 0; i < t.getColumns().size(); i++)
			if (t.getColumns().get(i).isVisible())
				columns.add(i);
		int nColumns = columns.size();
		ArrayList<DocRow> rows = new ArrayList<>();
		for (DocRow r : t.rows())
			if (r.isVisible())
				rows.add(r);
		// A table with no visible columns or rows writes nothing.
		if (nColumns == 0 || rows.isEmpty())
			return;
		// The cells that start at each grid position (span origins) with their lines.
		DocCell[][] cells = new DocCell[rows.size()][nColumns];
		String[][][] texts = new String[rows.size()][nColumns][];
		int[] widths = new int[nColumns];
		for (int r = 0; r < rows.size(); r++)
		{
			int gc = 0;
			for (DocCell c : rows.get(r).getCells())
			{
				if (!c.isVisible())
					continue;
				// gc counts the row's visible cells, not the table's columns. A cell covered by a
				// span takes its position but is not stored, and cells beyond the grid are
				// dropped.
				if (gc < nColumns && c.effectiveCell() == c)
				{
					cells[r][gc] = c;
					texts[r][gc] = lines(cellText(c));
					// Only single-column cells set widths. Spanning cells widen columns
					// afterwards.
					if (Math.max(1, c.colSpan()) == 1)
						for (String line : texts[r][gc])
							widths[gc] = Math.max(widths[gc], line.length());
				}
				gc++;
			}
		}
		// a spanning cell widens the last column it covers when the columns are too narrow
		for (int r = 0; r < rows.size(); r++)
		{
			for (int gc = 0; gc < nColumns; gc++)
			{
				DocCell c = cells[r][gc];
				if (c == null || c.colSpan() <= 1)
					continue;
				int last = Math.min(nColumns, gc + c.colSpan()) - 1;
				for (String line : texts[r][gc])
				{
					// Example: columns of width 3 and 4 span 8. A 10-character line adds 2 to the
					// last column.
					int lack = line.length() - spanWidth(widths, gc, last);
					if (lack > 0)
						widths[last] += lack;
				}
			}
		}
		// A row writes as many lines as its cells need; a cell spanning rows writes all its lines
		// in its first row, the covered rows leave its columns blank.
		for (int r = 0; r < rows.size(); r++)
		{
			// Every row writes at least one line, so an empty row leaves a blank line.
			int count = 1;
			for (int gc = 0; gc < nColumns; gc++)
				if (cells[r][gc] != null)
					count = Math.max(count, texts[r][gc].length);
			for (int line = 0; line < count; line++)
			{
				StringBuilder sb = new StringBuilder();
				for (int gc = 0; gc < nColumns;)
				{
					DocCell c = cells[r][gc];
					// An empty position is one column wide and left aligned.
					int last = c == null ? gc : Math.min(nColumns, gc + Math.max(1, c.colSpan())) - 1;
					String[] cellLines = c == null ? new String[0] : texts[r][gc];
					pad(sb, line < cellLines.length ? cellLines[line] : "", spanWidth(widths, gc, last),
						c == null ? HorizontalAlign.LEFT : c.horizontalAlign());
					// Every column is followed by a separating space. writeLine() drops the
					// trailing one.
					sb.append(' ');
					gc = last + 1;
				}
				writeLine(sb.toString());
			}
		}
	}

	private static int spanWidth(int[] widths, int first, int last)
	{
		int w = 0;
		for (int i = first; i <= last; i++)
			w += widths[i];
		// The separators inside the span are counted too. Example: widths 3 and 4 give 3 + 4 + 1 =
		// 8.
		return w + (last - first);
	}

	private static void pad(StringBuilder sb, String text, int width, HorizontalAlign align)
	{
		int space = Math.max(0, width - text.length());
		// Example: 5 spaces of room centred put 2 before the text and 3 after. Alignments other
		// than RIGHT and CENTER put all the room after.
		int before = align == HorizontalAlign.RIGHT ? space : align == HorizontalAlign.CENTER ? space / 2 : 0;
		for (int i = 0; i < before; i++)
			sb.append(' ');
		sb.append(text);
		for (int i = before; i < space; i++)
			sb.append(' ');
	}
}
