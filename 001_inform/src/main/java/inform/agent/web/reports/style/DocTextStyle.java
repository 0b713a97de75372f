package inform.agent.web.reports.style;

import inform.agent.web.reports.document.DocFont;

/**
 * Text style registered in a document (DocTextStyleTable): a document font and a colour, shared by
 * all elements with the same values and never changed.
 */
public class DocTextStyle {
    DocTextStyle(DocFont font, int color) {
        this.font = font;
        this.color = color;
    }

    public DocFont getFont() {
        return font;
    }

    public int getColor() {
        return color;
    }

    /**
     * Document fonts are unique in their document, so they are compared by identity.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing classes keeps a DocTextStyle from ever equalling a DocCellStyle with the same
        // font and colour.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        DocTextStyle style = (DocTextStyle) obj;
        return style.font == font && style.color == color;
    }

    @Override
    public int hashCode() {
        // Equal styles share one DocFont, so they get the same hash.
        return font.id() * 31 + color;
    }

    private final DocFont font;
    private final int color;
}
