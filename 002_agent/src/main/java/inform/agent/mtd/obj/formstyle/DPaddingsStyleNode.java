/*
 * Base style node for padding: four integer paddings, each defaulting to 0, stored under tags 50
 * to 53. DModalWindowStyleNode and DNavStyleNode use tags 10 to 22, so their switches never catch
 * a padding tag first.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyInt;

import java.io.IOException;

public class DPaddingsStyleNode extends DStyleNode {
    public DPaddingsStyleNode(DProperty object, int classId,int propOptions) {
        super(object, classId,propOptions);
    }

    @Override
    protected void loadPropTag(TaggedReader reader) throws IOException {
        switch (reader.getCurrentTag()) {
            case 50: this.left.loadTaggedContent(reader); break;
            case 51: this.right.loadTaggedContent(reader); break;
            case 52: this.top.loadTaggedContent(reader); break;
            case 53: this.bottom.loadTaggedContent(reader); break;

            default: super.loadPropTag(reader);
        }
    }

    @Override
    protected void storeProps(TaggedWriter writer) throws IOException {
        // The parent's tags are written before the paddings. Loading tries 50 to 53 here and
        // passes every other tag to DStyleNode.
        super.storeProps(writer);
        this.left.storeTaggedContentAs(50,writer);
        this.right.storeTaggedContentAs(51,writer);
        this.top.storeTaggedContentAs(52,writer);
        this.bottom.storeTaggedContentAs(53,writer);
    }
    /**
     * The fields have short names, but the property names given are leftPadding, rightPadding,
     * topPadding and bottomPadding.
     */
    protected final DPropertyInt left=new DPropertyInt(this,"leftPadding",32770, 0);
    protected final DPropertyInt right=new DPropertyInt(this,"rightPadding",32770, 0);
    protected final DPropertyInt top=new DPropertyInt(this,"topPadding",32770, 0);
    protected final DPropertyInt bottom=new DPropertyInt(this,"bottomPadding",32770, 0);
}
