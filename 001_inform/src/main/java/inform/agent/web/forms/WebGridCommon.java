package inform.agent.web.forms;

import inform.adt.taggedio.TaggedReader;
import inform.agent.web.forms.expr.JsEvaluator;
import inform.agent.web.forms.expr.JsExpression;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Header and footer rows of grid tables. Header rows come from a tree of column captions: a group
 * caption spans its leaf columns, a leaf caption spans the rows below its level. Both rows start
 * with a cell for the leading column that the grids write before their data columns.
 */
public final class WebGridCommon
{
	private WebGridCommon()
	{
	}

	/**
	 * Caption of a grid column in the header; a group caption has child captions.
	 */
	public interface ColumnCaption
	{
		int id();

		/** The caption text, null for none. */
		String captionText();

		/** Writes the styles of the caption into the open header cell. */
		void appendCaptionStyles(HtmlWriter writer, Resolver resolver) throws IOException;

		Iterator<ColumnCaption> childrenIterator();
	}

	/**
	 * Footer row of a grid: cells under the columns with a text or an expression that the client
	 * computes (totals).
	 */
	public static class Footer extends WebControlContainer implements DatasourceUsage
	{
		/**
		 * Cell tags 40 to 43 are read from the cell's own sub-stream, so reusing 40 there does not
		 * clash with this tag.
		 */
		static final int TAG_WF_GRID_FOOTER_CELL = 40;

		private final List<Cell> cells = new ArrayList<Cell>();

		static class Cell extends WebControl
		{
			static final int TAG_WF_GRID_FOOTER_CELL_COLUMN     = 40;
			static final int TAG_WF_GRID_FOOTER_CELL_TEXT       = 41;
			static final int TAG_WF_GRID_FOOTER_CELL_EXPRESSION = 42;
			static final int TAG_WF_GRID_FOOTER_CELL_SPAN       = 43;

			// Id of the leaf column the cell stands under
			int columnId;
			String text = "";
			JsEvaluator expression;
			// Number of columns the cell covers
			int span = 1;

			Cell(WebControlContainer parent, TaggedReader reader) throws IOException
			{
				super(0, parent, /*canScroll=*/false);
				while (reader.next())
				{
					switch (reader.getCurrentTag())
					{
						case TAG_WF_GRID_FOOTER_CELL_COLUMN:
							columnId = reader.getInt();
							break;
						case TAG_WF_GRID_FOOTER_CELL_TEXT:
							text = reader.getString();
							break;
						case TAG_WF_GRID_FOOTER_CELL_EXPRESSION:
							expression = JsExpression.loadAndCompile(reader.getStreamReader());
							break;
						case TAG_WF_GRID_FOOTER_CELL_SPAN:
							span = reader.getInt();
							break;
						default:
							// Other tags go to the common element properties.
							loadTag(reader);
					}
				}
			}
		}

		public Footer(int id, int options, WebControlContainer parent)
		{
			super(id, parent, /*canScroll=*/false);
		}

		@Override protected void loadTag(TaggedReader reader) throws IOException
		{
			if (reader.getCurrentTag() == TAG_WF_GRID_FOOTER_CELL)
				cells.add(new Cell(this, reader.getSubStreamReader()));
			else
				super.loadTag(reader);
		}

		@Override
		public void appendUsedDirectoriesTo(Scanner out) throws IOException
		{
			for (Cell cell : cells)
			{
				if (cell.expression != null)
					cell.expression.appendUsedDirectoriesTo(cell, out);
			}
		}
	}

	/**
	 * Writes the header (thead) of the captions given by the root iterator. Captions of hidden
	 * columns and groups without visible leaves are left out. With enableSorting the leaf captions
	 * are marked sortable for the client.
	 */
	public static void generateHeader(HtmlWriter writer, Resolver resolver, Iterator<ColumnCaption> roots, boolean enableSorting) throws IOException
	{
		List<ColumnCaption> level = new ArrayList<ColumnCaption>();
		while (roots.hasNext())
		{
			ColumnCaption caption = roots.next();
			// Roots without a visible leaf are dropped here, and their children are dropped
			// through shownChildren, so hidden columns take no header cells.
			if (leafCount(caption) != 0)
				level.add(caption);
		}
		int depth = 0;
		for (ColumnCaption caption : level)
			depth = Math.max(depth, depth(caption));

		writer.tag("thead");
		// With no visible caption the depth is 0, and thead is written with no rows, not even the
		// leading cell.
		for (int row = 0; row < depth; row++)
		{
			writer.tag("tr");
			if (row == 0)
			{
				// The leading column's cell spans every header row.
				writer.tag("th");
				if (depth > 1)
					writer.attr("rowspan", depth);
				writer.end();
			}
			List<ColumnCaption> next = new ArrayList<ColumnCaption>();
			for (ColumnCaption caption : level)
			{
				List<ColumnCaption> children = shownChildren(caption);
				writer.tag("th").attr("data-column", caption.id());
				if (children.isEmpty())
				{
					writer.attr("class", "c" + caption.id());
					// A leaf spans down to the last row so all leaves end on one row: at depth 3 a
					// leaf on row 1 gets rowspan 2.
					if (depth - row > 1)
						writer.attr("rowspan", depth - row);
					if (enableSorting)
						writer.attr("data-sortable");
				}
				else
				{
					// A group spans its visible leaves. Its children go on the next row; a leaf
					// contributes nothing further because its rowspan covers the rows below.
					int span = leafCount(caption);
					if (span > 1)
						writer.attr("colspan", span);
					next.addAll(children);
				}
				caption.appendCaptionStyles(writer, resolver);
				writer.text(caption.captionText()).end();
			}
			writer.end();
			level = next;
		}
		writer.end();
	}

	/**
	 * Writes the footer (tfoot) row. With repeatCells the footer first repeats the col elements of
	 * the columns its cells stand under, for a footer in a table of its own; with enableSorting the
	 * cells under a column are marked sortable as the column's caption is.
	 */
	public static void generateFooter(HtmlWriter writer, Resolver resolver, Footer footer, boolean enableSorting, boolean repeatCells) throws IOException
	{
		if (repeatCells)
		{
			// Col for the leading column, matching the leading td written below.
			writer.tag("col").end();
			for (Footer.Cell cell : footer.cells)
			{
				if (!cell.visible)
					continue;
				writer.tag("col");
				// Cells with column id 0 stand under no column and get no class, column or sort
				// marks.
				if (cell.columnId != 0)
					writer.attr("id", cell.columnId);
				if (cell.span > 1)
					writer.attr("span", cell.span);
				writer.end();
			}
		}
		writer.tag("tfoot");
		footer.appendAttributes(writer, resolver);
		writer.tag("tr");
		footer.appendStyles(writer, resolver);
		footer.effectiveFont().appendCssTo(writer);
		writer.tag("td").end();
		for (Footer.Cell cell : footer.cells)
		{
			if (!cell.visible)
				continue;
			writer.tag("td");
			if (cell.columnId != 0)
			{
				// The class "c" plus the id matches the class of the leaf header cell, so column
				// styles apply to both.
				writer.attr("class", "c" + cell.columnId).attr("data-column", cell.columnId);
				if (enableSorting)
					writer.attr("data-sortable");
			}
			if (cell.span > 1)
				writer.attr("colspan", cell.span);
			if (cell.expression != null)
				writer.attr("data-expression", cell.expr2str(cell.expression, resolver));
			cell.appendStyles(writer, resolver);
			if (cell.font != null)
				cell.font.appendCssTo(writer);
			writer.text(cell.text).end();
		}
		// Closes tr and then tfoot.
		writer.end().end();
	}

	private static List<ColumnCaption> shownChildren(ColumnCaption caption)
	{
		List<ColumnCaption> children = new ArrayList<ColumnCaption>();
		for (Iterator<ColumnCaption> i = caption.childrenIterator(); i.hasNext();)
		{
			ColumnCaption child = i.next();
			if (leafCount(child) != 0)
				children.add(child);
		}
		return children;
	}

	/**
	 * Number of visible leaf columns under the caption (1 for a visible leaf).
	 */
	private static int leafCount(ColumnCaption caption)
	{
		// A hidden caption counts 0 even if its children are visible. A caption that is not a
		// WebControl always counts as visible.
		if (caption instanceof WebControl && !((WebControl)caption).visible)
			return 0;
		Iterator<ColumnCaption> children = caption.childrenIterator();
		if (!children.hasNext())
			return 1;
		int count = 0;
		while (children.hasNext())
			count += leafCount(children.next());
		return count;
	}

	private static int depth(ColumnCaption caption)
	{
		int depth = 0;
		for (ColumnCaption child : shownChildren(caption))
			depth = Math.max(depth, depth(child));
		// A leaf has depth 1; a group has one more than its deepest shown child.
		return depth + 1;
	}
}
