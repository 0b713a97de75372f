package inform.agent.web.forms;

import inform.adt.NumberConverter;
import inform.agent.web.utils.HtmlUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Set;

/**
 * Streaming HTML writer of form elements. tag() opens an element whose start tag stays open for
 * attr() and style() until content, another tag or end() follows; style() values gather into the
 * element's style attribute. end() closes the innermost element (void elements such as col get no
 * end tag).
 */
public class HtmlWriter
{
	/**
	 * Such an element gets no end tag only when nothing was written inside it.
	 */
	private static final Set<String> VOID_ELEMENTS = Set.of("area", "base", "br", "col", "embed", "hr", "img", "input",
		"link", "meta", "source", "track", "wbr");

	private final Writer out;
	private final ArrayDeque<String> open = new ArrayDeque<String>();
	/**
	 * Collects style() calls for the open start tag; it is written and cleared in finishStartTag.
	 */
	private final StringBuilder style = new StringBuilder();
	// The start tag of the innermost element is not finished yet
	private boolean inStartTag;

	public HtmlWriter(Writer out)
	{
		this.out = out;
	}

	public HtmlWriter tag(String name) throws IOException
	{
		// Closes the parent's start tag before the child begins.
		finishStartTag();
		out.write('<');
		out.write(name);
		open.push(name);
		inStartTag = true;
		return this;
	}

	/**
	 * An attribute without a value (data-wordwrap, hidden).
	 */
	public HtmlWriter attr(String name) throws IOException
	{
		checkStartTag();
		out.write(' ');
		out.write(name);
		return this;
	}

	public HtmlWriter attr(String name, String value) throws IOException
	{
		checkStartTag();
		out.write(' ');
		out.write(name);
		out.write("=\"");
		out.write(HtmlUtils.htmlEnquote(value));
		out.write('"');
		return this;
	}

	public HtmlWriter attr(String name, long value) throws IOException
	{
		return attr(name, Long.toString(value));
	}

	public HtmlWriter style(String name, String value) throws IOException
	{
		checkStartTag();
		// Not escaped here; the whole attribute is escaped once when written. style("color","red")
		// adds "color:red;".
		style.append(name).append(':').append(value).append(';');
		return this;
	}

	/**
	 * A length or size in the given unit (mm, pt, px).
	 */
	public HtmlWriter style(String name, double value, String unit) throws IOException
	{
		return style(name, NumberConverter.doubleToString(value) + unit);
	}

	/**
	 * Markup or style sheet text written as it is.
	 */
	public HtmlWriter html(String text) throws IOException
	{
		finishStartTag();
		out.write(text);
		return this;
	}

	public HtmlWriter html(char c) throws IOException
	{
		finishStartTag();
		out.write(c);
		return this;
	}

	/**
	 * Text content, escaped.
	 */
	public HtmlWriter text(String text) throws IOException
	{
		// Escaped, unlike html(), which writes the text unchanged.
		return html(HtmlUtils.htmlEnquote(text));
	}

	public HtmlWriter end() throws IOException
	{
		if (open.isEmpty())
			throw new IllegalStateException("Нет открытого элемента");
		// Read before finishStartTag clears the flag. tag("col").end() gives <col>, while
		// tag("col").text("x").end() gives <col>x</col>.
		boolean empty = inStartTag;
		finishStartTag();
		String name = open.pop();
		if (!(empty && VOID_ELEMENTS.contains(name)))
		{
			out.write("</");
			out.write(name);
			out.write('>');
		}
		return this;
	}

	private void checkStartTag()
	{
		// An attribute or style after content, or after end(), throws.
		if (!inStartTag)
			throw new IllegalStateException("Атрибут вне открывающего тэга");
	}

	private void finishStartTag() throws IOException
	{
		if (!inStartTag)
			return;
		inStartTag = false;
		if (style.length() != 0)
		{
			out.write(" style=\"");
			out.write(HtmlUtils.htmlEnquote(style.toString()));
			out.write('"');
			style.setLength(0);
		}
		out.write('>');
	}
}
