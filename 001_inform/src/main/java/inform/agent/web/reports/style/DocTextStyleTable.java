package inform.agent.web.reports.style;

import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Font;

import java.util.HashMap;

/**
 * The text styles of a document: equal font and colour give the same DocTextStyle.
 */
public class DocTextStyleTable {

    /**
     * The font is registered in the document's font cache first.
     */
    public DocTextStyle add(Document document, Font font, int color) {
        // The document's cached font makes equal fonts identical, as equals requires.
        DocTextStyle style = new DocTextStyle(document.getDocFont(font), color);
        // The first registered style stands for all equal ones. The new object is kept only when
        // none exists.
        DocTextStyle result = styles.get(style);
        if (result == null) {
            styles.put(style, style);
            result = style;
        }
        return result;
    }

    private final HashMap<DocTextStyle, DocTextStyle> styles = new HashMap<DocTextStyle, DocTextStyle>();
}
