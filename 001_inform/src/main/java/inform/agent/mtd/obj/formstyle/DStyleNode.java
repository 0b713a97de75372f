package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

/**
 * A style of one kind of control (classId). Its content is a stream of property tags: each
 * subclass reads the tags it knows in loadPropTag and hands the others to its parent class.
 */
public class DStyleNode extends DObject {
    public static final String[] TEXT_ALIGNMENT = {"left", "right", "center"};

    public final int classId;

    public DStyleNode(DProperty object, int classId, int propOptions) {
        // A style node has no name of its own; it is known by its classId.
        super(object, null, propOptions);
        this.classId = classId;
    }

    /** Tags that no class of the node knows are kept as they are and written back */
    protected void loadPropTag(TaggedReader reader) throws IOException {
        addUnhandled().loadTaggedContent(reader);
    }

    /** Subclasses write their properties after those of their parent */
    protected void storeProps(TaggedWriter writer) throws IOException {
        // This calls the DObject version directly, because storeTaggedContent of this class would
        // call storeProps again and never end.
        super.storeTaggedContent(writer);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Every tag of the stream goes through loadPropTag, so the most derived class sees it
        // first.
        while (in.next())
            loadPropTag(in);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        storeProps(out);
    }
}
