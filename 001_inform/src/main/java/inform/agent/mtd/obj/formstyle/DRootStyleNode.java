/*
 * Keeps the style nodes of a form in the order they were read. When reading, each tag 1 gives a
 * class id, createNode picks the node class for that id, and the new node reads its properties
 * from the nested stream that follows the id. Any other tag goes to the base class. When writing,
 * the base properties come first, then each node as the same tag 1 and tag 202 pair, so a load
 * followed by a store keeps the list and its order.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The styles of a form: one style node for each kind of control. In tagged content each node is
 * its class id (tag 1) followed by its properties as a nested stream (tag 202).
 */
public class DRootStyleNode extends DStyleNode {
    public static final int GRID = 1;
    public static final int GRID_COLUMN = 2;
    public static final int NAV = 3;
    public static final int MODAL_WINDOW = 4;
    public static final int LABEL = 5;

    private final ArrayList<DStyleNode> nodes = new ArrayList<>();

    public DRootStyleNode(DProperty object, int classId, int propOptions) {
        super(object, classId, propOptions);
    }

    /**
     * An id without a class of its own, such as 6, gets a plain DStyleNode, which keeps its tags
     * as unhandled and writes them back.
     */
    private DStyleNode createNode(int classId) {
        switch (classId) {
            case GRID: return new DGridStyleNode(this, classId, 32770);
            case GRID_COLUMN: return new DGridColumnStyleNode(this, classId, 32770);
            case NAV: return new DNavStyleNode(this, classId, 32770);
            case MODAL_WINDOW: return new DModalWindowStyleNode(this, classId, 32770);
            case LABEL: return new DLabelStyleNode(this, classId, 32770);
            default: return new DStyleNode(this, classId, 32770);
        }
    }

    @Override
    protected void loadPropTag(TaggedReader reader) throws IOException {
        if (reader.getCurrentTag() != 1) {
            super.loadPropTag(reader);
            return;
        }
        DStyleNode node = createNode(reader.getInt());
        node.loadTaggedContent(reader.getSubStreamReader());
        nodes.add(node);
    }

    @Override
    protected void storeProps(TaggedWriter writer) throws IOException {
        super.storeProps(writer);
        for (DStyleNode node : nodes) {
            // Each node is written to its own buffer first, and flush completes the buffer before
            // putRaw copies it.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter out = new TaggedWriter(data);
            node.storeTaggedContent(out);
            out.flush();
            writer.putInt32(1, node.classId);
            writer.putRaw(202, data);
        }
    }
}
