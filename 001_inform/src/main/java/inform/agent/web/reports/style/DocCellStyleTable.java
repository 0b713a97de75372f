package inform.agent.web.reports.style;

import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.TableMargins;

import java.util.HashMap;

/**
 * The cell styles of a document: equal font, colour and margins give the same DocCellStyle.
 */
public class DocCellStyleTable {

    /**
     * The font and the margins are registered in the document's caches first, so later changes to
     * the given objects do not reach the style.
     */
    public DocCellStyle add(Document document, Font font, int color, TableMargins margins) {
        // Passing the font and margins through the document's caches makes equal inputs end up
        // with the same DocFont, which the identity comparison of fonts relies on.
        DocCellStyle style = new DocCellStyle(document.getDocFont(font), color, document.getDocMargins(margins));
        // The first style registered for equal values is returned every time. Later equal ones are
        // dropped.
        DocCellStyle result = styles.get(style);
        if (result == null) {
            styles.put(style, style);
            result = style;
        }
        return result;
    }

    private final HashMap<DocCellStyle, DocCellStyle> styles = new HashMap<DocCellStyle, DocCellStyle>();
}
