/*
 * Adds cell margins to the text style's font and colour, and counts them in equality and hashing
 * so that equal cell styles are found as one.
 */
package inform.agent.web.reports.style;

import inform.agent.web.reports.document.DocFont;
import inform.agent.web.utils.TableMargins;

/**
 * Cell style registered in a document (DocCellStyleTable): the text style and the cell margins.
 */
public class DocCellStyle extends DocTextStyle {
    DocCellStyle(DocFont font, int color, TableMargins margins) {
        super(font, color);
        this.margins = margins;
    }

    public TableMargins getMargins() {
        return margins;
    }

    /**
     * super.equals rejects objects of another class, so this cast cannot fail; the margins are
     * compared with their own equals.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && ((DocCellStyle) obj).margins.equals(margins);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + margins.hashCode();
    }

    private final TableMargins margins;
}
