package inform.agent.web.reports.style;

import inform.agent.web.reports.document.DocFont;
import inform.agent.web.utils.Font;

/**
 * Editable text style of a document element: a font of its own and a colour (536870911 - no
 * colour). The font is changed in place by the element; the values given to the style are copied
 * into it.
 */
public class TextStyle {
    public TextStyle() {
        // A new style has no colour until one is set.
        this.color = 536870911;
    }

    public TextStyle(TextStyle style) {
        // The other style's font values are copied, not shared.
        this(style.font, style.color);
    }

    public TextStyle(Font font, int color) {
        setFont(font);
        this.color = color;
    }

    public Font getFont() {
        return font;
    }

    /**
     * Takes over the values of the font and, for an ordinary font, its parent. A font registered in
     * the document (DocFont) is frozen, so only its values are taken and the style's font stays
     * editable.
     */
    public void setFont(Font font) {
        // Assigning the style's own font to itself is skipped.
        if (font == this.font) {
            return;
        }
        // A DocFont is copied into a plain Font first, so assign() takes only its values and
        // nothing of the frozen font.
        if (font instanceof DocFont) {
            Font values = new Font();
            values.setName(font.getName());
            values.setSize(font.getSize());
            values.setStyle(font.getStyle());
            values.setColor(font.getColor());
            values.setSup(font.getSup());
            font = values;
        }
        // The given font is never kept. Its values go into the style's own font.
        this.font.assign(font);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * The style's font object is never replaced, only changed in place.
     */
    private final Font font = new Font();
    private int color;
}
