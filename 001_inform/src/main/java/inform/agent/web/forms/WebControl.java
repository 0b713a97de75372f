package inform.agent.web.forms;

import inform.adt.taggedio.TaggedReader;
import inform.agent.web.forms.expr.JsEvaluator;
import inform.agent.web.utils.Color;

import java.io.IOException;

/**
 * Base of the elements of web forms: common tagged properties (size in millimetres, alignment,
 * font, colour, visibility), the parent link, and the HTML/JSON generation helpers.
 */
public class WebControl
{
	/**
	 * Tags of the common description; loadTag overrides in subclasses see the same numbers.
	 */
	public static final int TAG_WEB_WIDTH      = 2;
	public static final int TAG_WEB_HEIGHT     = 3;
	public static final int TAG_WEB_HORZ_ALIGN = 4;
	public static final int TAG_WEB_VERT_ALIGN = 5;
	public static final int TAG_WEB_FONT       = 6;
	public static final int TAG_WEB_COLOR      = 7;
	public static final int TAG_WEB_INVISIBLE  = 8;

	protected final int id;
	protected final WebControlContainer parent;
	// The element shows scroll bars when its content does not fit
	protected final boolean canScroll;

	protected double width;
	protected double height;
	protected HorzAlign alignHorz = HorzAlign.DEFAULT;
	protected VertAlign alignVert = VertAlign.DEFAULT;
	// Own font, null when the element has none (see effectiveFont)
	protected WebFont font;
	// Background colour, Color.clNone when not set
	protected int color = Color.clNone;
	protected boolean visible = true;

	public WebControl(int id, WebControlContainer parent, boolean canScroll)
	{
		this.id = id;
		this.parent = parent;
		this.canScroll = canScroll;
	}

	/**
	 * Reads the tagged description of the element.
	 */
	public void load(TaggedReader reader) throws IOException
	{
		while (reader.next())
			loadTag(reader);
	}

	/**
	 * Reads the current tag of the description; tags the element does not know are skipped.
	 */
	protected void loadTag(TaggedReader reader) throws IOException
	{
		switch (reader.getCurrentTag())
		{
			case TAG_WEB_WIDTH:
				width = reader.getDouble();
				break;
			case TAG_WEB_HEIGHT:
				height = reader.getDouble();
				break;
			case TAG_WEB_HORZ_ALIGN:
				// Ordinal lookup; a code beyond the enum throws ArrayIndexOutOfBoundsException.
				alignHorz = HorzAlign.values()[reader.getInt()];
				break;
			case TAG_WEB_VERT_ALIGN:
				alignVert = VertAlign.values()[reader.getInt()];
				break;
			case TAG_WEB_FONT:
				font = new WebFont(reader.getStreamReader(), this);
				break;
			case TAG_WEB_COLOR:
				color = reader.getInt();
				break;
			// The tag's presence alone hides the element; no value is read.
			case TAG_WEB_INVISIBLE:
				visible = false;
				break;
		}
	}

	/**
	 * The font the element is shown with: each property from its own font, then from the parent's
	 * effective font, then from WebFont.DEFAULT.
	 */
	protected WebFont effectiveFont()
	{
		// The parent's font is resolved first, so each property set on this element overrides it.
		// This is recomputed up the whole chain on every call.
		WebFont base = parent == null ? WebFont.DEFAULT : parent.effectiveFont();
		return font == null ? base : font.inherit(base);
	}

	public WebFont getFont()
	{
		return effectiveFont();
	}

	/**
	 * Writes the element as HTML.
	 */
	public void generate(HtmlWriter writer, Resolver resolver) throws IOException
	{
		// openBox leaves the start tag open for subclasses to extend; end() closes the div.
		openBox(writer, resolver);
		writer.end();
	}

	/**
	 * Writes the element as HTML, and its client descriptor to json when it has one.
	 */
	protected void generate_(HtmlWriter html, JsonWriter json, Resolver resolver) throws IOException
	{
		generate(html, resolver);
	}

	/**
	 * Opens the div of the element with its id, size, styles and attributes.
	 */
	protected void openBox(HtmlWriter writer, Resolver resolver) throws IOException
	{
		writer.tag("div").attr("id", id);
		// A zero or negative size is not written, so the content sizes the element.
		if (width > 0)
			writer.style("width", width, "mm");
		if (height > 0)
			writer.style("height", height, "mm");
		appendStyles(writer, resolver);
		appendAttributes(writer, resolver);
	}

	/**
	 * Writes the common styles of the element into its open start tag.
	 */
	protected void appendStyles(HtmlWriter writer, Resolver resolver) throws IOException
	{
		if (color != Color.clNone)
			writer.style("background-color", Color.toHtml(color));
		if (alignHorz != HorzAlign.DEFAULT)
			writer.style("text-align", alignHorz.name().toLowerCase());
		if (alignVert != VertAlign.DEFAULT)
			writer.style("vertical-align", alignVert.name().toLowerCase());
		if (canScroll)
			writer.style("overflow", "auto");
	}

	/**
	 * Writes the common attributes of the element into its open start tag.
	 */
	protected void appendAttributes(HtmlWriter writer, Resolver resolver) throws IOException
	{
		if (!visible)
			writer.attr("hidden");
	}

	/**
	 * Whether the element is bound to a field of a data source.
	 */
	protected static boolean hasdb(int datasourceId, int[] fieldPath)
	{
		// True only with both a source and a non-empty path. A source alone is bound as a whole,
		// not to a field.
		return datasourceId != 0 && fieldPath != null && fieldPath.length != 0;
	}

	/**
	 * Writes data-datasource and data-field (the field path, ids joined by '.') of a binding.
	 */
	protected static void appendDataBindingsTo(HtmlWriter writer, int datasourceId, int[] fieldPath) throws IOException
	{
		appendDataBindingsToWithSuffix(writer, datasourceId, fieldPath, "");
	}

	/**
	 * As appendDataBindingsTo, with the suffix after the attribute names (data-datasource-veer).
	 */
	protected static void appendDataBindingsToWithSuffix(HtmlWriter writer, int datasourceId, int[] fieldPath, String suffix) throws IOException
	{
		// Source 0 writes nothing. A source without a path gets data-datasource only.
		if (datasourceId == 0)
			return;
		writer.attr("data-datasource" + suffix, datasourceId);
		if (fieldPath != null && fieldPath.length != 0)
			writer.attr("data-field" + suffix, fieldPathText(fieldPath));
	}

	/**
	 * Writes a field binding as the data-expression of the element.
	 */
	protected static void appendDataBindingsAsExpressionTo(HtmlWriter writer, int datasourceId, int[] fieldPath) throws IOException
	{
		if (hasdb(datasourceId, fieldPath))
			writer.attr("data-expression", JsEvaluator.fieldReference(datasourceId, fieldPath));
	}

	/**
	 * The client text of an expression.
	 */
	protected String expr2str(JsEvaluator expression, Resolver resolver)
	{
		return expression.toJs(resolver);
	}

	private static String fieldPathText(int[] fieldPath)
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < fieldPath.length; i++)
		{
			if (i != 0)
				text.append('.');
			// The path {3, 17} gives "3.17".
			text.append(fieldPath[i]);
		}
		return text.toString();
	}
}
