package inform.agent.web.forms;

import inform.adt.taggedio.TaggedReader;
import inform.agent.web.utils.Color;
import inform.agent.web.utils.Font;

import java.io.IOException;

/**
 * Font of a form element. A property may be left unset: a null name, a size of zero or less, the
 * colour 536870911 (Color.clNone) or a style of zero; it is then taken from the enclosing element
 * (see WebControl.effectiveFont) and finally from DEFAULT.
 */
public class WebFont
{
	public static final int BOLD      = 0x01;
	public static final int ITALIC    = 0x02;
	public static final int UNDERLINE = 0x04;
	public static final int STRIKEOUT = 0x08;

	public static final WebFont DEFAULT = new WebFont(Font.DEFAULT_FONT_NAME, Font.DEFAULT_FONT_SIZE,
		Color.clFontDefault, Font.DEFAULT_FONT_STYLE, null);

	private static final int TAG_WEB_FONT_NAME  = 1;
	private static final int TAG_WEB_FONT_STYLE = 2;
	private static final int TAG_WEB_FONT_COLOR = 3;
	private static final int TAG_WEB_FONT_SIZE  = 4;

	private String name;
	private int size;
	/**
	 * Every property starts unset, so a description that leaves out a tag inherits that property.
	 */
	private int color = Color.clNone;
	private int style;
	// Element the font belongs to; its effective font gives the unset properties
	private final WebControl owner;

	public WebFont(String name, int size, int color, int style, WebControl owner)
	{
		this.name = name;
		this.size = size;
		this.color = color;
		this.style = style;
		this.owner = owner;
	}

	public WebFont(TaggedReader in, WebControl owner) throws IOException
	{
		this.owner = owner;
		// Tags the font does not know are skipped.
		while (in.next())
		{
			switch (in.getCurrentTag())
			{
				case TAG_WEB_FONT_NAME:
					name = in.getAnsi();
					break;
				case TAG_WEB_FONT_STYLE:
					style = in.getInt();
					break;
				case TAG_WEB_FONT_COLOR:
					color = in.getInt();
					break;
				case TAG_WEB_FONT_SIZE:
					size = in.getInt();
					break;
			}
		}
	}

	public String getName()
	{
		return name;
	}

	/** Size in points. */
	public int getSize()
	{
		return size;
	}

	/** Colour as 0x00BBGGRR. */
	public int getColor()
	{
		return color;
	}

	/** BOLD, ITALIC, UNDERLINE and STRIKEOUT bits. */
	public int getStyleAsInt()
	{
		return style;
	}

	/**
	 * This font with its unset properties taken from base.
	 */
	WebFont inherit(WebFont base)
	{
		// A nonzero style replaces the base style as a whole and is not merged with it: own ITALIC
		// (2) over base BOLD (1) gives 2, not 3. A style of zero cannot turn off a base bit.
		return new WebFont(name != null ? name : base.name, size > 0 ? size : base.size,
			color != Color.clNone ? color : base.color, style != 0 ? style : base.style, owner);
	}

	/**
	 * Writes the font as styles of the open element.
	 */
	public void appendCssTo(HtmlWriter writer) throws IOException
	{
		String[] css = declarations();
		for (int i = 0; i < css.length; i += 2)
			writer.style(css[i], css[i + 1]);
	}

	/**
	 * The font as CSS declarations for a style sheet rule.
	 */
	public String toCss()
	{
		String[] css = declarations();
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < css.length; i += 2)
			out.append(css[i]).append(':').append(css[i + 1]).append(';');
		return out.toString();
	}

	/**
	 * Name and value pairs of the CSS font properties, every property resolved.
	 */
	private String[] declarations()
	{
		// Resolution order is own properties, then the owner's effective font, then DEFAULT; the
		// last step fills whatever the owner left unset, so every declaration has a value.
		WebFont f = inherit(owner == null ? DEFAULT : owner.effectiveFont()).inherit(DEFAULT);
		String decoration;
		// Both bits give both decorations in one value.
		if ((f.style & UNDERLINE) != 0 && (f.style & STRIKEOUT) != 0)
			decoration = "underline line-through";
		else if ((f.style & UNDERLINE) != 0)
			decoration = "underline";
		else if ((f.style & STRIKEOUT) != 0)
			decoration = "line-through";
		else
			decoration = "none";
		// Even index is the property name, the next index is its value; both writers step through
		// it by 2.
		return new String[] {
			"font-family", f.name,
			"font-size", f.size + "pt",
			"font-weight", (f.style & BOLD) != 0 ? "bold" : "normal",
			"font-style", (f.style & ITALIC) != 0 ? "italic" : "normal",
			"text-decoration", decoration,
			"color", Color.toHtml(f.color) };
	}
}
