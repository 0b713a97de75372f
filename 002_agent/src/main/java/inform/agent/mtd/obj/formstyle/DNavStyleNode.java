/*
 * Navigation bar style node that adds button colours for the normal, hover, pushed and checked
 * states, a separator colour and a background colour, plus three integer measures for corner radii
 * and button spacing, all on tags 10 to 22. loadPropTag maps each of those tags to one field and
 * sends the rest, such as the padding tags 50 to 53, to DPaddingsStyleNode. storeProps writes the
 * padding values first and then tags 10 to 22 in ascending order.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DColors;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;

import java.io.IOException;

public class DNavStyleNode extends DPaddingsStyleNode {
    public DNavStyleNode(DProperty object, int classId, int propOptions) {
        super(object, classId,propOptions);
    }


    @Override
    protected void loadPropTag(TaggedReader reader) throws IOException {
        switch (reader.getCurrentTag()) {
            case 10: this.buttonColor.loadTaggedContent(reader); break;

            case 11: this.buttonHoverColor.loadTaggedContent(reader); break;
            case 12: this.buttonHoverEdgeColor.loadTaggedContent(reader); break;

            case 13: this.buttonPushColor.loadTaggedContent(reader); break;
            case 14: this.buttonPushEdgeColor.loadTaggedContent(reader); break;

            case 15: this.buttonCheckColor.loadTaggedContent(reader); break;
            case 16: this.buttonCheckEdgeColor.loadTaggedContent(reader); break;
            case 17: this.navSeparatorColor.loadTaggedContent(reader); break;
            case 18: this.navBGColor.loadTaggedContent(reader); break;
            // Tag 19, buttonEdgeColor, has a higher number than the state colours, although its
            // field is declared next to buttonColor, so field order says nothing about tag
            // numbers.
            case 19: this.buttonEdgeColor.loadTaggedContent(reader); break;
            // Tags 20 to 22 switch from colour enums to integer properties, but each is still read
            // through its own loadTaggedContent.
            case 20: this.edgeButtonsExternalBorderRadius.loadTaggedContent(reader); break;
            case 21: this.buttonsInternalBorderRadius.loadTaggedContent(reader); break;
            case 22: this.buttonsInterval.loadTaggedContent(reader); break;

            // Tags outside 10 to 22 go to the padding parent, which handles 50 to 53 and passes
            // the rest further up.
            default: super.loadPropTag(reader);
        }
    }

    @Override
    protected void storeProps(TaggedWriter writer) throws IOException {
        // Padding tags are written before the navigation ones. The ranges 10 to 22 and 50 to 53 do
        // not overlap, so the switch in this class never catches a padding tag.
        super.storeProps(writer);
        this.buttonColor.storeTaggedContentAs(10,writer);
        this.buttonHoverColor.storeTaggedContentAs(11,writer);
        this.buttonHoverEdgeColor.storeTaggedContentAs(12,writer);
        this.buttonPushColor.storeTaggedContentAs(13,writer);
        this.buttonPushEdgeColor.storeTaggedContentAs(14,writer);
        this.buttonCheckColor.storeTaggedContentAs(15,writer);
        this.buttonCheckEdgeColor.storeTaggedContentAs(16,writer);
        this.navSeparatorColor.storeTaggedContentAs(17,writer);
        this.navBGColor.storeTaggedContentAs(18,writer);
        this.buttonEdgeColor.storeTaggedContentAs(19,writer);
        this.edgeButtonsExternalBorderRadius.storeTaggedContentAs(20,writer);
        this.buttonsInternalBorderRadius.storeTaggedContentAs(21,writer);
        this.buttonsInterval.storeTaggedContentAs(22,writer);
    }

    /**
     * Every colour field here shares one option value and default, and takes its choices from the
     * DColors value and name tables.
     */
    protected final DPropertyEnum buttonColor=new DPropertyEnum(this,"buttonColor",49154, 536870911,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum buttonEdgeColor=new DPropertyEnum(this,"buttonEdgeColor",49154, 536870911,DColors.VALUES,DColors.NAMES);

    protected final DPropertyEnum buttonHoverColor=new DPropertyEnum(this,"buttonHoverColor",49154, 536870911,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum buttonHoverEdgeColor=new DPropertyEnum(this,"buttonHoverEdgeColor",49154, 536870911,DColors.VALUES,DColors.NAMES);

    protected final DPropertyEnum buttonPushColor=new DPropertyEnum(this,"buttonPushColor",49154, 536870911,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum buttonPushEdgeColor=new DPropertyEnum(this,"buttonPushEdgeColor",49154, 536870911,DColors.VALUES,DColors.NAMES);

    protected final DPropertyEnum buttonCheckColor=new DPropertyEnum(this,"buttonCheckColor",49154, 536870911,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum buttonCheckEdgeColor=new DPropertyEnum(this,"buttonCheckEdgeColor",49154, 536870911,DColors.VALUES,DColors.NAMES);

    protected final DPropertyEnum navSeparatorColor=new DPropertyEnum(this,"navSeparatorColor",49154, 536870911,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum navBGColor=new DPropertyEnum(this,"navBGColor",49154, 536870911,DColors.VALUES,DColors.NAMES);

    /**
     * The three integer measures start at 0 and share the option value used by the padding
     * integers.
     */
    protected final DPropertyInt edgeButtonsExternalBorderRadius=new DPropertyInt(this,"edgeButtonsExternalBorderRadius",32770, 0);
    protected final DPropertyInt buttonsInternalBorderRadius=new DPropertyInt(this,"buttonsInternalBorderRadius",32770, 0);
    protected final DPropertyInt buttonsInterval=new DPropertyInt(this,"buttonsInterval",32770, 0);
}
