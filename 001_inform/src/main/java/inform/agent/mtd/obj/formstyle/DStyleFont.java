/*
 * Holds one font as four properties. loadStyleFont opens the nested stream of the current tag and
 * sends tags 1 to 4 to name, size, style and colour; any other tag is kept as an unhandled entry.
 * storeStyleFontAs writes the same four tags into a buffer, followed by the object's own content.
 * It puts that buffer under the tag the caller passes, so the caller decides where the font sits
 * in its stream.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DColors;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyEnumSet;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

/**
 * A font of a style: stored under one tag as a nested stream of its properties (1 name, 2 size,
 * 3 style, 4 colour).
 */
public class DStyleFont extends DObject {
    /**
     * Names of the flags the style set property can hold.
     */
    public static final String[] FONT_STYLES = {"bold", "italic", "underline", "strikeout"};

    public DStyleFont(DProperty owner, String name) {
        super(owner, name, 32770);
    }

    public void loadStyleFont(TaggedReader reader) throws IOException {
        TaggedReader in = reader.getStreamReader();
        // Reads until the nested stream ends, so an empty stream leaves every property as it was
        // constructed.
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1: this.fontName.loadTaggedContent(in); break;
                case 2: this.size.loadTaggedContent(in); break;
                case 3: this.style.loadTaggedContent(in); break;
                case 4: this.color.loadTaggedContent(in); break;
                default: addUnhandled().loadTaggedContent(in);
            }
        }
    }

    /** Nothing is written for a default font */
    public void storeStyleFontAs(int tag, TaggedWriter writer) throws IOException {
        if (isDefault())
            return;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);
        this.fontName.storeTaggedContentAs(1, out);
        this.size.storeTaggedContentAs(2, out);
        this.style.storeTaggedContentAs(3, out);
        this.color.storeTaggedContentAs(4, out);
        storeTaggedContent(out);
        // Flush so that the buffer holds every byte before it is copied under the caller's tag.
        out.flush();
        writer.putRaw(tag, data);
    }

    protected final DPropertyString fontName=new DPropertyString(this,"name",524290);
    /**
     * Size starts at 0 and colour starts at DColors.NONE.
     */
    protected final DPropertyInt size=new DPropertyInt(this,"size",32770, 0);
    protected final DPropertyEnumSet style=new DPropertyEnumSet(this,"style",32770, FONT_STYLES);
    protected final DPropertyEnum color=new DPropertyEnum(this,"color",49154, DColors.NONE,DColors.VALUES,DColors.NAMES);
}
