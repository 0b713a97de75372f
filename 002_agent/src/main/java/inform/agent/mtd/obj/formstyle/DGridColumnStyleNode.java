/*
 * Grid column style node that adds header and body cell border colours and a footer font to the
 * tree column style, each read and written as a numbered tag. loadPropTag handles the tags listed
 * here and passes every other tag to the superclass, while storeProps writes the superclass tags
 * first and then these. Each property must use the same tag number in both methods, or a stored
 * value is read back into the wrong property or handed on to the superclass.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DColors;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;

import java.io.IOException;

public class DGridColumnStyleNode extends DTreeColumnStyleNode {
    public DGridColumnStyleNode(DProperty object, int classId, int propOptions) {
        super(object, classId, propOptions);
    }

    @Override
    protected void loadPropTag(TaggedReader reader) throws IOException {
        // A tag matched here never reaches super.loadPropTag, so a number reused from a superclass
        // would hide that superclass property. color, headerColor, headerFont and footerColor are
        // inherited fields that this switch also routes.
        switch (reader.getCurrentTag()) {
            case 10: this.color.loadTaggedContent(reader); break;
            case 11: this.headerColor.loadTaggedContent(reader); break;

            //borders
            case 30: this.headerCellLeftBorderColor.loadTaggedContent(reader); break;
            case 31: this.headerCellTopBorderColor.loadTaggedContent(reader); break;
            case 32: this.headerCellRightBorderColor.loadTaggedContent(reader); break;
            case 33: this.headerCellBottomBorderColor.loadTaggedContent(reader); break;

            case 34: this.cellLeftBorderColor.loadTaggedContent(reader); break;
            case 35: this.cellTopBorderColor.loadTaggedContent(reader); break;
            case 36: this.cellRightBorderColor.loadTaggedContent(reader); break;
            case 37: this.cellBottomBorderColor.loadTaggedContent(reader); break;


            // Fonts are read with loadStyleFont instead of loadTaggedContent, and must be written
            // with storeStyleFontAs to match.
            case 38: this.headerFont.loadStyleFont(reader); break;

            //footer
            case 40: this.footerFont.loadStyleFont(reader); break;
            case 41: this.footerColor.loadTaggedContent(reader); break;

            default: super.loadPropTag(reader);
        }
    }

    @Override
    protected void storeProps(TaggedWriter writer) throws IOException {
        // Loading picks each property by its tag number, so the write order here can differ from
        // the numbering, as when 41 goes out before 30.
        super.storeProps(writer);
        this.color.storeTaggedContentAs(10,writer);
        this.headerColor.storeTaggedContentAs(11,writer);

        this.footerColor.storeTaggedContentAs(41,writer);

        this.headerCellLeftBorderColor.storeTaggedContentAs(30,writer);
        this.headerCellTopBorderColor.storeTaggedContentAs(31,writer);
        this.headerCellRightBorderColor.storeTaggedContentAs(32,writer);
        this.headerCellBottomBorderColor.storeTaggedContentAs(33,writer);
        this.cellLeftBorderColor.storeTaggedContentAs(34,writer);
        this.cellTopBorderColor.storeTaggedContentAs(35,writer);
        this.cellRightBorderColor.storeTaggedContentAs(36,writer);
        this.cellBottomBorderColor.storeTaggedContentAs(37,writer);


        this.headerFont.storeStyleFontAs(38,writer);


        this.footerFont.storeStyleFontAs(40,writer);
    }
    /**
     * All eight border colours share one option value and default, and take their choices from the
     * DColors value and name tables, like the other colour properties of the style nodes.
     */
    protected final DPropertyEnum headerCellLeftBorderColor=new DPropertyEnum(this,"headerCellLeftBorderColor",49154, 536870911,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum headerCellTopBorderColor=new DPropertyEnum(this,"headerCellTopBorderColor",49154, 536870911,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum headerCellRightBorderColor=new DPropertyEnum(this,"headerCellRightBorderColor",49154, 536870911,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum headerCellBottomBorderColor=new DPropertyEnum(this,"headerCellBottomBorderColor",49154, 536870911,DColors.VALUES,DColors.NAMES);

    protected final DPropertyEnum cellLeftBorderColor=new DPropertyEnum(this,"cellLeftBorderColor",49154, 536870911,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum cellTopBorderColor=new DPropertyEnum(this,"cellTopBorderColor",49154, 536870911,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum cellRightBorderColor=new DPropertyEnum(this,"cellRightBorderColor",49154, 536870911,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum cellBottomBorderColor=new DPropertyEnum(this,"cellBottomBorderColor",49154, 536870911,DColors.VALUES,DColors.NAMES);


    //footer
    protected final DStyleFont footerFont=new DStyleFont(this,"footerFont");

}
