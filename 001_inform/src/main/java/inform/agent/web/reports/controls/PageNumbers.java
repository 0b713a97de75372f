/*
 * Holds the page-numbering options of a report band and moves them between tagged binary input,
 * script properties and the document being built. A band fills them through one of the two load
 * methods, which use the nested tag numbers declared on ReportBand and ignore tags they do not
 * know. When numbering is enabled, prepareStore must run before stroreAs, because stroreAs writes
 * the id of the document font that prepareStore resolves. Once that document font is set, getFont
 * returns it instead of the band's own font, and in black-and-white mode it forces that font's
 * colour to 0.
 */
package inform.agent.web.reports.controls;

import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.web.reports.document.DocFont;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Font;
import inform.common.SmartScriptableObject;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

public class PageNumbers extends SmartScriptableObject {

    public boolean enabled;
    /**
     * Location and align are integer codes that are stored and written back unchanged.
     */
    public int location;
    public int align;
    public boolean fromFirstPage;
    public double margin;
    public final Font font;
    public String caption;

    /**
     * The document's copy of the font, set by prepareStore only when numbering is enabled; it is
     * null before that.
     */
    private DocFont docFont;

    /**
     * Copied from the document in every prepareStore call, whether or not numbering is enabled.
     */
    public boolean useBlackAndWhite;

    public PageNumbers(Scriptable parentScope) {
        enabled = false;
        location = 0;
        align = 0;
        fromFirstPage = true;
        margin = 10;
        font = new Font();
        caption = "";
        docFont = null;
        useBlackAndWhite = false;
        setParentScope(parentScope);
    }

    /**
     * The font is resolved only when enabled, because stroreAs writes nothing for disabled
     * numbering.
     */
    public void prepareStore(Document document) {
        if (enabled) {
            docFont = document.getDocFont(font);
        }
        useBlackAndWhite = document.getUseBlackAndWhite();
    }

    /**
     * Copies every setting except docFont, so the copy must run its own prepareStore. The font is
     * copied with assign into the existing final object rather than by sharing the reference.
     */
    public void assign(PageNumbers pn) {
        enabled = pn.enabled;
        location = pn.location;
        align = pn.align;
        fromFirstPage = pn.fromFirstPage;
        margin = pn.margin;
        font.assign(pn.font);
        caption = pn.caption;
        useBlackAndWhite = pn.useBlackAndWhite;
    }

    /**
     * Parses a raw nested block, such as the bytes ReportBand reads under
     * TAG_WEB_REPORT_PAGE_NUMBERS. Fields whose tags are missing keep their current values.
     */
    public void load(byte[] content) throws IOException {
        TaggedReader reader = new TaggedReader(content);
        while (reader.next()) {
            switch (reader.getCurrentTag()) {
                case ReportBand.TAG_WEB_REPORT_PAGE_NUMBER_ENABLED:
                    enabled = reader.getBoolean();
                    break;

                case ReportBand.TAG_WEB_REPORT_PAGE_NUMBER_LOCATION:
                    location = reader.getInt();
                    break;

                case ReportBand.TAG_WEB_REPORT_PAGE_NUMBER_ALIGN:
                    align = reader.getInt();
                    break;

                case ReportBand.TAG_WEB_REPORT_PAGE_NUMBER_AT_FIRST_PAGE:
                    fromFirstPage = reader.getBoolean();
                    break;

                case ReportBand.TAG_WEB_REPORT_PAGE_NUMBER_MARGIN:
                    margin = reader.getDouble();
                    break;

                case ReportBand.TAG_WEB_REPORT_PAGE_NUMBER_FONT:
                    font.load(reader.getStreamReader());
                    break;

                case ReportBand.TAG_WEB_REPORT_PAGE_NUMBER_CAPTION:
                    caption = reader.getString();
                    break;
            }
        }
    }

    /**
     * Reads the same nested tags from a reader that is already open, and skips unknown tags
     * through the default branch.
     */
    public void load(TaggedReader in) throws IOException, TaggedReaderException {
        for(; in.next();) {
            int currentTag = in.getCurrentTag();
            switch (currentTag) {
            default:
                break;

            case ReportBand.TAG_WEB_REPORT_PAGE_NUMBER_ENABLED:
                enabled = in.getBoolean();
                break;

            case ReportBand.TAG_WEB_REPORT_PAGE_NUMBER_LOCATION:
                location = in.getInt();
                break;

            case ReportBand.TAG_WEB_REPORT_PAGE_NUMBER_ALIGN:
                align = in.getInt();
                break;

            case ReportBand.TAG_WEB_REPORT_PAGE_NUMBER_AT_FIRST_PAGE:
                fromFirstPage = in.getBoolean();
                break;

            case ReportBand.TAG_WEB_REPORT_PAGE_NUMBER_MARGIN:
                margin = in.getDouble();
                break;

            case ReportBand.TAG_WEB_REPORT_PAGE_NUMBER_FONT:
                // The font is loaded through getFont and then setFont. If docFont is set, the data
                // goes into it and is then copied into the own font. In black-and-white mode,
                // getFont first sets the colour to 0, and the loaded data can then overwrite it.
                TaggedReader reader = in.getSubStreamReader();
                Font font = getFont();
                font.load(reader);
                setFont(font);
                break;

            case ReportBand.TAG_WEB_REPORT_PAGE_NUMBER_CAPTION:
                caption = in.getString();
                break;
            }
        }
    }

    @PropertyTag
    public int getAlign() {
        return align;
    }     

    public void setAlign(int align) {
        this.align = align;
    }

    @PropertyTag
    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @PropertyTag
    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Because the colour is set on the returned object itself, the black-and-white change stays on
     * that font and does not affect only this call's result.
     */
    @PropertyTag
    public Font getFont() {
        Font someFont = font;
        if (docFont != null) {
            someFont = docFont;
        }
        if (useBlackAndWhite) {
            someFont.setColor(0);                        
        }
        return someFont;
    }

    public void setFont(Font font) {
        this.font.assign(font);
    }

    @PropertyTag    
    public boolean getFromFirstPage() {
        return fromFirstPage;
    }

    public void setFromFirstPage(boolean fromFirstPage) {
        this.fromFirstPage = fromFirstPage;
    }

    @PropertyTag    
    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    @PropertyTag    
    public double getMargin() {
        return margin;
    }

    public void setMargin(double margin) {
        this.margin = margin;
    }
    

    /**
     * Writes nothing while disabled. Tags 1 to 5 and 7 hold the same fields as the matching
     * TAG_WEB_REPORT_PAGE_NUMBER_* constants, but tag 6 holds the document font id rather than
     * font data.
     */
    public void stroreAs(int tag, TaggedWriter out) throws IOException {
        if (!enabled) {
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(stream);
        writer.putBool(1, enabled);
        writer.putInt32(2, location);
        writer.putInt32(3, align);
        writer.putBool(4, fromFirstPage);
        writer.putDouble(5, margin);        
        writer.putInt32(6, docFont.id());
        // An empty caption is left out, so a reader keeps whatever caption it had before.
        if (!Strings.isVoid(caption)) {
            writer.putString(7, caption);
        }
        writer.flush();
        // The collected fields are attached as one raw block under the tag chosen by the caller.
        if (stream.size() != 0) {
            out.putRaw(tag, stream.internalBuffer(), stream.size());
        }        
    }
    
}
