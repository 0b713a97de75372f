/*
 * Holds a text run inside a document element: either literal text or a numeric field kind, plus a
 * link and an HTML flag. When stored, it writes the inherited tags, an empty tag 39 marker, and
 * then either the field kind or the text. A nonzero field kind takes precedence, and text that
 * Strings.isVoid reports as void writes nothing.
 */
package inform.agent.web.reports.document;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.common.SmartScriptableObject;

import java.io.IOException;

/**
 * DocText - Text string in document
 */
public class DocText extends DocComponent {

    public DocText(DocElement parent) {
        this (parent, "");
    }
    /**
     * The document comes from the parent element, and the scriptable parent scope is set to that
     * document.
     */
    public DocText(DocElement parent, String text) {
        super (parent.document);
        this.text = text;
        this.parent = parent;
        setParentScope(document);
    }

    private final DocElement parent;

    @Override
    public Type getType() {
        return Type.TEXT;
    }

    @Override
    public DocElement getParent() {
        return parent;
    }

    @Override
    public void prepareStore() {
        super.prepareStore();
    }

    @Override
    public void finalizeDocument() {
        super.finalizeDocument();
    }

    @Override
    public void store(TaggedWriter out) throws InformException, IOException {
        if (!isVisible())
            return;
        super.store(out);

        out.putEmpty(39);

        // A nonzero field kind replaces the text in the output, so text set alongside a field kind
        // is not written.
        if (documentWriterFieldKind != 0)
            out.putInt32(41, documentWriterFieldKind);
        else if (!Strings.isVoid(text))
            out.putString(40, text);
    }

    @Override
    public void readTag(int tag, TaggedReader in) throws IOException, InformException {
        // Tag 42 is read as an ANSI string into urlLink; unknown tags go to the inherited reader.
        switch (tag) {
        case 40: text = in.getString();
            break;
        case 41: documentWriterFieldKind = in.getInt();
            break;
        case 42: urlLink = in.getAnsi();
            break;
            default:
            super.readTag(tag, in);
        }
    }

    @Override
    public String getClassName() {
        return "Text";
    }

    private boolean htmlFormatted = false;

    @SmartScriptableObject.PropertyTag
    public boolean getHtmlFormatted() {
        return htmlFormatted;
    }

    public void setHtmlFormatted(boolean htmlFormatted) {
        this.htmlFormatted = htmlFormatted;
    }

    @SmartScriptableObject.PropertyTag
	public String getText () { return text;}
    public void setText (String text) { this.text = text;}
    public int getDocumentWriterFiedKind() { return this.documentWriterFieldKind; }
    public void setDocumentWriterFieldKind(int fieldKind) { this.documentWriterFieldKind = fieldKind; }
    private String text;
    private int documentWriterFieldKind = 0;

	/**
	 * @return the urlLink
	 */
	public String getUrlLink() {
		return this.urlLink;
	}
	/**
	 * Stays empty until tag 42 is read.
	 */
	private String urlLink = "";

}
