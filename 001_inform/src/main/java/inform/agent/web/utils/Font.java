/*
 * Describes a script-visible font whose name, size, style and color can each be either set on this
 * font or taken from a parent Font, with getters walking up the parent chain on demand. The int
 * option packs the style bits (low four) together with USAGE_* flags that record which values are
 * set on this font, while color uses the 536870911 sentinel instead of a flag. Setters drop a
 * value back to inherited when it equals the parent's, and actualize flattens the resolved values
 * and sets USAGE_PERSISTENT, after which every setter and assign call is ignored. load and store
 * move the values through a tagged stream, and equality and hashing use the resolved values with
 * the name compared without case.
 */
package inform.agent.web.utils;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.Locale;

import org.mozilla.javascript.Scriptable;

public class Font
    extends SmartScriptableObject
{

    @Override
    public String getClassName()
	{
		return "Font";
	}

	//=============================================================================//

	public Font()
	{
	}

	public Font(Scriptable scope)
	{
		setParentScope(scope);
	}

	public int getFontId()
	{
		return 0;
	}

	/**
	 * Reads tags until the reader is exhausted, ignoring unknown ones, and goes through the
	 * setters, so a frozen font ignores the data and values equal to the parent's become
	 * inherited.
	 */
	public void load(TaggedReader in)
		throws IOException, TaggedReaderException
	{
		while (in.next()) {
			switch (in.getCurrentTag()) {
			case TAG_WEB_FONT_NAME:
				setName(in.getAnsi());
				break;
			case TAG_WEB_FONT_STYLE:
				setStyle(in.getInt());
				break;
			case TAG_WEB_FONT_COLOR:
				setColor(in.getInt());
				break;
			case TAG_WEB_FONT_SIZE:
				setSize(in.getInt());
				break;
			// The tag's presence alone sets sup; its payload is not read, and the fall-through
			// into default only breaks.
			case TAG_WEB_FONT_SUP:
				setSup(true);
			default:
				break;
			}
		}
	}

	/**
	 * Writes resolved values, so inherited ones are stored as concrete values; sup gets no tag.
	 */
	public void store(TaggedWriter out)
		throws IOException
	{
		out.putAnsi(TAG_WEB_FONT_NAME, getName());
		out.putInt32(TAG_WEB_FONT_STYLE, getStyle());
		out.putInt32(TAG_WEB_FONT_COLOR, getColor());
		out.putInt32(TAG_WEB_FONT_SIZE, getSize());
	}

	/**
	 * Serializes into a separate buffer first so the whole font can be written as one raw value
	 * under the caller's tag.
	 */
	public void storeAs(int tag, TaggedWriter out)
		throws IOException
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		TaggedWriter writer = new TaggedWriter(stream);
		store(writer);
		writer.flush();
		out.putRaw(tag, stream);
	}

	/**
	 * Unless the name was set on this font, the stored name is dropped so getName resolves through
	 * the new parent.
	 */
	public void setParent(Font parent_)
	{
		parent = parent_;
		if (parent != null && (option & USAGE_NAME) == 0)
			name = null;
	}

	@PropertyTag
	public boolean getSup()
	{
		return this.sup;
	}

	public void setSup(boolean sup)
	{
		this.sup = sup;
	}

	@PropertyTag
	public int getColor()
	{
		// With no parent the sentinel resolves to 0, unless the font is frozen, in which case the
		// stored value is returned as is.
		if (color == 536870911) {
			if (parent == null)
				return (option & USAGE_PERSISTENT) != 0 ? color : 0;
			return parent.getColor();
		}
		return color;
	}

	public void setColor(int color)
	{
		if ((option & USAGE_PERSISTENT) != 0)
			return;
		// Example: the parent's color is 255 and setColor(255) stores the sentinel, so this font
		// follows any later change of the parent's color.
		if (color != 536870911 && parent != null && parent.getColor() == color)
			this.color = 536870911;
		else
			this.color = color;
	}

	@PropertyTag
	public String getName()
	{
		// A clear USAGE_NAME means inherited: ask the parent, or fall back to DEFAULT_FONT_NAME
		// when there is none and the font is not frozen.
		if ((option & USAGE_NAME) == 0) {
			if (parent == null)
				return (option & USAGE_PERSISTENT) != 0 ? name : DEFAULT_FONT_NAME;
			return parent.getName();
		}
		return name;
	}

	public void setName(String name)
	{
		if ((option & USAGE_PERSISTENT) != 0)
			return;
		this.name = name;
		// The name is compared without case, so with a parent named "Arial", setName("arial")
		// clears USAGE_NAME and getName then returns "Arial".
		if (parent != null && parent.getName().equalsIgnoreCase(name)) {
			option &= ~USAGE_NAME;
		} else {
			option |= USAGE_NAME;
		}
	}

	@PropertyTag
	public int getSize()
	{
		if ((option & USAGE_SIZE) == 0) {
			if (parent == null)
				return (option & USAGE_PERSISTENT) != 0 ? size : DEFAULT_FONT_SIZE;
			return parent.getSize();
		}
		return size;
	}

	public void setSize(int size)
	{
		if ((option & USAGE_PERSISTENT) != 0)
			return;
		this.size = size;
		if (parent != null && parent.getSize() == size) {
			option &= ~USAGE_SIZE;
		} else {
			option |= USAGE_SIZE;
		}
	}

	@PropertyTag
	public int getStyle()
	{
		if ((option & USAGE_STYLE) == 0) {
			if (parent == null)
				return (option & USAGE_PERSISTENT) != 0 ? option & STYLE_MASK : DEFAULT_FONT_STYLE;
			return parent.getStyle();
		}
		return option & STYLE_MASK;
	}

	public void setStyle(int style)
	{
		if ((option & USAGE_PERSISTENT) != 0)
			return;
		// Only the four style bits are kept, so 0x13 becomes 0x03 (BOLD | ITALIC) before it
		// replaces the old style bits in option.
		style &= STYLE_MASK;
		option &= ~STYLE_MASK;
		option |= style;
		option |= USAGE_STYLE;
		// The parent's resolved style is compared with the masked value; if they match, the flag
		// is cleared and the style is inherited.
		if (parent != null && parent.getStyle() == style) {
			option &= ~USAGE_STYLE;
		} else {
			option |= USAGE_STYLE;
		}
	}

	/**
	 * Copies the raw fields, including parent and the flags in option, so inherited values stay
	 * inherited; copying option also copies USAGE_PERSISTENT from a frozen source.
	 */
	public void assign(Font font)
	{
		if ((option & USAGE_PERSISTENT) != 0)
			return;
		this.parent = font.parent;
		this.name = font.name;
		this.size = font.size;
		this.color = font.color;
		this.option = font.option;
		this.sup = font.sup;
	}

	public void assignValues(Font font)
	{
		if ((option & USAGE_PERSISTENT) != 0)
			return;
		// Keeps this font's own parent, and copies the source's resolved name only where the name
		// is not inherited here.
		if (parent == null || (option & USAGE_NAME) != 0)
			this.name = font.getName();
		this.size = font.size;
		this.color = font.color;
		this.option = font.option;
		this.sup = font.sup;
	}

	public void actualize(Font font)
	{
		if ((option & USAGE_PERSISTENT) != 0)
			return;
		// Detaches from the parent and marks every value as set on this font plus
		// USAGE_PERSISTENT, so the snapshot no longer follows the parent and later setters are
		// no-ops.
		parent = null;
		name = font.getName();
		size = font.getSize();
		color = font.getColor();
		sup = font.getSup();
		if (color == 536870911)
			color = 0;
		option = font.getStyle() | USAGE_NAME | USAGE_SIZE | USAGE_STYLE | USAGE_PERSISTENT;
	}

	public static int styleHashCode(Font font)
	{
		// The name is hashed lower-cased, since styleEquals compares names without case.
		int hash = font.getName().toLowerCase(Locale.ROOT).hashCode();
		hash = hash << 3 ^ font.getStyle();
		hash = hash << 3 ^ font.getSize();
		hash = hash << 3 ^ font.getColor();
		hash = hash << 3 ^ ((Boolean) (font.getSup())).hashCode();
		return hash;
	}

	public static int styleHashCodeByFontIndex(Font font)
	{
		// Fonts whose names map to the same index hash alike; the offset only seeds the
		// shift-and-xor chain used by styleHashCode.
		int hash = font.getFontIndex() + 2015;
		hash = hash << 3 ^ font.getStyle();
		hash = hash << 3 ^ font.getSize();
		hash = hash << 3 ^ font.getColor();
		hash = hash << 3 ^ ((Boolean) (font.getSup())).hashCode();
		return hash;
	}

	public static boolean styleEqualsByFontIndex(Font a, Font b)
	{
		// Unrecognised names share index 1 with Times New Roman, so such fonts compare equal here
		// when the other attributes match.
		if (a.getFontIndex() != b.getFontIndex())
			return false;
		return a.getStyle() == b.getStyle() && a.getSize() == b.getSize() && a.getColor() == b.getColor()
				&& a.getSup() == b.getSup();
	}

	public static boolean styleEquals(Font a, Font b)
	{
		if (!a.getName().equalsIgnoreCase(b.getName()))
			return false;
		return a.getStyle() == b.getStyle() && a.getSize() == b.getSize() && a.getColor() == b.getColor()
				&& a.getSup() == b.getSup();
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Font font = (Font) o;
		return styleEquals(this, font);
	}

	@Override
	public int hashCode()
	{
		return styleHashCode(this);
	}

	@FunctionTag
	public boolean isParent()
	{
		// True only when no style bits and no USAGE_* flags are set and the color is inherited.
		return this.option == 0 && this.color == 536870911;
	}

	@FunctionTag
	public boolean isParentFont()
	{
		return (this.option & (USAGE_NAME | USAGE_SIZE)) != 0 || this.color == 536870911;
	}

	@FunctionTag
	public boolean isParentName()
	{
		return (this.option & USAGE_NAME) == 0;
	}

	@FunctionTag
	public boolean isParentSize()
	{
		return (this.option & USAGE_SIZE) == 0;
	}

	@FunctionTag
	public boolean isParentStyle()
	{
		return (this.option & USAGE_STYLE) == 0;
	}

	@FunctionTag
	public boolean isParentColor()
	{
		return this.color == 536870911;
	}

	public int getFontIndex()
	{
		// -1 means not yet computed; the index is resolved once from the current name and cached.
		if (fontIndex != -1) {
			return this.fontIndex;
		}
		fontIndex = getFontIndexByName(getName());
		return fontIndex;
	}

	private static int getFontIndexByName(String fontName)
	{
		if (fontName.equalsIgnoreCase("Arial")) {
			return 0;
		} else if (fontName.equalsIgnoreCase("Times New Roman")) {
			return 1;
		} else if (fontName.equalsIgnoreCase("Tahoma")) {
			return 2;
		} else if (fontName.equalsIgnoreCase("MS Sans Serif")) {
			return 3;
		} else if (fontName.equalsIgnoreCase("Courier New")) {
			return 4;
		} else if (fontName.equalsIgnoreCase("System")) {
			return 5;
		}
		// Any name not listed maps to 1, the same index as Times New Roman.
		return 1;
	}

	private int fontIndex = -1;
	private Font parent = null;
	private String name = DEFAULT_FONT_NAME;
	private int size = DEFAULT_FONT_SIZE;
	// 536870911 marks a color inherited from the parent font
	private int color = 536870911;
	/**
	 * Low four bits hold BOLD, ITALIC, UNDERLINE and STRIKEOUT; the USAGE_* bits above them mark
	 * values set on this font.
	 */
	private int option = 0;
	private boolean sup = false;

	public static final int BOLD = 0x01;
	public static final int ITALIC = 0x02;
	public static final int UNDERLINE = 0x04;
	public static final int STRIKEOUT = 0x08;

	public static final String DEFAULT_FONT_NAME = "Times New Roman";
	public static final int DEFAULT_FONT_SIZE = 10;
	public static final int DEFAULT_FONT_STYLE = 0;

	/**
	 * These flags lie above STYLE_MASK so style writes never disturb them.
	 */
	private static final int USAGE_NAME = 0x01000000;
	private static final int USAGE_SIZE = 0x02000000;
	private static final int USAGE_STYLE = 0x04000000;
	private static final int USAGE_PERSISTENT = 0x08000000;
	private static final int STYLE_MASK = 0x0000000F;

	private static final int TAG_WEB_FONT_NAME = 1;
	private static final int TAG_WEB_FONT_STYLE = 2;
	private static final int TAG_WEB_FONT_COLOR = 3;
	private static final int TAG_WEB_FONT_SIZE = 4;
	private static final int TAG_WEB_FONT_SUP = 5;
}
