/*
 * Modal window style node that adds a background colour, an edge colour and a border radius on
 * tags 10 to 12 to the padding settings. All other tags go to DPaddingsStyleNode, and storing
 * writes the padding tags 50 to 53 before these three.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DColors;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;

import java.io.IOException;

public class DModalWindowStyleNode extends DPaddingsStyleNode {
    public DModalWindowStyleNode(DProperty object, int classId,int propOptions) {
        super(object, classId,propOptions);
    }

    @Override
    protected void loadPropTag(TaggedReader reader) throws IOException {
        switch (reader.getCurrentTag()) {
            case 10: this.backColor.loadTaggedContent(reader); break;
            case 11: this.edgeColor.loadTaggedContent(reader); break;
            case 12: this.borderRadius.loadTaggedContent(reader); break;

            default: super.loadPropTag(reader);
        }
    }

    @Override
    protected void storeProps(TaggedWriter writer) throws IOException {
        super.storeProps(writer);
        this.backColor.storeTaggedContentAs(10,writer);
        this.edgeColor.storeTaggedContentAs(11,writer);
        this.borderRadius.storeTaggedContentAs(12,writer);
    }

    protected final DPropertyEnum backColor=new DPropertyEnum(this,"backColor",49154, 536870911,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum edgeColor=new DPropertyEnum(this,"edgeColor",49154, 536870911,DColors.VALUES,DColors.NAMES);

    /**
     * The radius is an integer property that starts at 0, unlike the two colour enums above, which
     * draw from the DColors tables.
     */
    protected final DPropertyInt borderRadius=new DPropertyInt(this,"borderRadius",32770, 0);
}
