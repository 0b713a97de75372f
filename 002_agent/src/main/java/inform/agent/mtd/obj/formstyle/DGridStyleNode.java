/*
 * Grid style node that adds body, header, selection, fast filter, border, footer and
 * hide-selection settings to the tree style, each bound to a tag number from 10 to 42. loadPropTag
 * picks the property for the reader's current tag and gives unknown tags to DTreeStyleNode.
 * storeProps writes the superclass tags before this class's own. Each pair of load and store calls
 * must use the same number. DGridColumnStyleNode uses the same numbers for its fields of the same
 * names, so keeping both in step keeps their tagged layouts alike.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DColors;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;

import java.io.IOException;

public class DGridStyleNode extends DTreeStyleNode {
    public DGridStyleNode(DProperty object,int classId,int propOptions) {
        super(object,classId,propOptions);

    }

    @Override
    protected void loadPropTag(TaggedReader reader) throws IOException {
        // Case order does not matter to the switch: color2 on tag 25 sits next to color on 10,
        // although 11 to 24 come between them in number.
        switch (reader.getCurrentTag()) {
            case 10: this.color.loadTaggedContent(reader); break;
            case 25: this.color2.loadTaggedContent(reader); break;

            case 11: this.headerColor.loadTaggedContent(reader); break;
            case 12: this.indicatorColor.loadTaggedContent(reader); break;
            case 13: this.currentBorderColor.loadTaggedContent(reader); break;
            case 14: this.currentCellColor.loadTaggedContent(reader); break;
            case 15: this.currentRowColor.loadTaggedContent(reader); break;
            case 16: this.highlightCurrentCell.loadTaggedContent(reader); break;
            case 17: this.highlightCurrentRow.loadTaggedContent(reader); break;

            case 26: this.selectedRowColor.loadTaggedContent(reader); break;
            case 27: this.selectedRowTextColor.loadTaggedContent(reader); break;

            case 18: this.selectedGradient.loadTaggedContent(reader); break;

            case 19: this.fastFilterText.loadTaggedContent(reader); break;
            case 20: this.fastFilterColor.loadTaggedContent(reader); break;
            case 21: this.fastFilterTextColor.loadTaggedContent(reader); break;

            case 22: this.fastFilterBooleanHint.loadTaggedContent(reader); break;

            case 23: this.currentCellTextColor.loadTaggedContent(reader); break;
            case 24: this.currentRowTextColor.loadTaggedContent(reader); break;

            case 28: this.borderRadius.loadTaggedContent(reader); break;
            case 29: this.borderColor.loadTaggedContent(reader); break;

            //borders
            case 30: this.headerCellLeftBorderColor.loadTaggedContent(reader); break;
            case 31: this.headerCellTopBorderColor.loadTaggedContent(reader); break;
            case 32: this.headerCellRightBorderColor.loadTaggedContent(reader); break;
            case 33: this.headerCellBottomBorderColor.loadTaggedContent(reader); break;

            case 34: this.cellLeftBorderColor.loadTaggedContent(reader); break;
            case 35: this.cellTopBorderColor.loadTaggedContent(reader); break;
            case 36: this.cellRightBorderColor.loadTaggedContent(reader); break;
            case 37: this.cellBottomBorderColor.loadTaggedContent(reader); break;

            //hideSelection
            case 39: this.hideSelection.loadTaggedContent(reader); break;


            // Tag 38 is the header font and is read by loadStyleFont. Tag 39, hideSelection, is a
            // boolean read through loadTaggedContent.
            case 38: this.headerFont.loadStyleFont(reader); break;

            //footer
            case 40: this.footerFont.loadStyleFont(reader); break;
            case 41: this.footerColor.loadTaggedContent(reader); break;
            case 42: this.footerAlign.loadTaggedContent(reader); break;

            // Any tag not listed here falls to DTreeStyleNode.
            default: super.loadPropTag(reader);
        }
    }


    @Override
    protected void storeProps(TaggedWriter writer) throws IOException {
        // Writing super.storeProps first puts the inherited tags ahead of these. Within this
        // method, 39 goes out before the header font on 38, and the footer colour on 41 goes out
        // before the footer font on 40.
        super.storeProps(writer);
        this.color.storeTaggedContentAs(10,writer);
        this.color2.storeTaggedContentAs(25,writer);

        this.headerColor.storeTaggedContentAs(11,writer);
        this.indicatorColor.storeTaggedContentAs(12,writer);
        this.currentBorderColor.storeTaggedContentAs(13,writer);
        this.currentCellColor.storeTaggedContentAs(14,writer);
        this.currentRowColor.storeTaggedContentAs(15,writer);
        this.highlightCurrentCell.storeTaggedContentAs(16,writer);
        this.highlightCurrentRow.storeTaggedContentAs(17,writer);

        this.selectedGradient.storeTaggedContentAs(18,writer);

        this.fastFilterText.storeTaggedContentAs(19,writer);
        this.fastFilterColor.storeTaggedContentAs(20,writer);
        this.fastFilterTextColor.storeTaggedContentAs(21,writer);

        this.fastFilterBooleanHint.storeTaggedContentAs(22,writer);
        this.currentCellTextColor.storeTaggedContentAs(23,writer);
        this.currentRowTextColor.storeTaggedContentAs(24,writer);
        this.selectedRowColor.storeTaggedContentAs(26,writer);
        this.selectedRowTextColor.storeTaggedContentAs(27,writer);
        this.borderRadius.storeTaggedContentAs(28,writer);
        this.borderColor.storeTaggedContentAs(29, writer);

        this.headerCellLeftBorderColor.storeTaggedContentAs(30,writer);
        this.headerCellTopBorderColor.storeTaggedContentAs(31,writer);
        this.headerCellRightBorderColor.storeTaggedContentAs(32,writer);
        this.headerCellBottomBorderColor.storeTaggedContentAs(33,writer);
        this.cellLeftBorderColor.storeTaggedContentAs(34,writer);
        this.cellTopBorderColor.storeTaggedContentAs(35,writer);
        this.cellRightBorderColor.storeTaggedContentAs(36,writer);
        this.cellBottomBorderColor.storeTaggedContentAs(37,writer);

        this.hideSelection.storeTaggedContentAs(39,writer);

        // The header font is written with storeStyleFontAs so that loadStyleFont on tag 38 can
        // read it back.
        this.headerFont.storeStyleFontAs(38,writer);


        this.footerColor.storeTaggedContentAs(41,writer);
        this.footerFont.storeStyleFontAs(40,writer);
        this.footerAlign.storeTaggedContentAs(42,writer);
    }

    /**
     * color2 and the other colour properties below share one option value and default, and take
     * their choices from the DColors value and name tables.
     */
    protected final DPropertyEnum color2=new DPropertyEnum(this,"color2",49154, 536870911,DColors.VALUES,DColors.NAMES);

    protected final DPropertyEnum selectedRowColor=new DPropertyEnum(this,"selectedRowColor",49154, 536870911,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum selectedRowTextColor=new DPropertyEnum(this,"selectedRowTextColor",49154, 536870911,DColors.VALUES,DColors.NAMES);

    /**
     * These eight border colour fields are declared separately from the ones in
     * DGridColumnStyleNode, although they have the same names and tag numbers.
     */
    protected final DPropertyEnum headerCellLeftBorderColor=new DPropertyEnum(this,"headerCellLeftBorderColor",49154, 536870911,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum headerCellTopBorderColor=new DPropertyEnum(this,"headerCellTopBorderColor",49154, 536870911,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum headerCellRightBorderColor=new DPropertyEnum(this,"headerCellRightBorderColor",49154, 536870911,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum headerCellBottomBorderColor=new DPropertyEnum(this,"headerCellBottomBorderColor",49154, 536870911,DColors.VALUES,DColors.NAMES);

    protected final DPropertyEnum cellLeftBorderColor=new DPropertyEnum(this,"cellLeftBorderColor",49154, 536870911,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum cellTopBorderColor=new DPropertyEnum(this,"cellTopBorderColor",49154, 536870911,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum cellRightBorderColor=new DPropertyEnum(this,"cellRightBorderColor",49154, 536870911,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum cellBottomBorderColor=new DPropertyEnum(this,"cellBottomBorderColor",49154, 536870911,DColors.VALUES,DColors.NAMES);

    /**
     * hideSelection is a boolean that defaults to false. Its option value matches the one used by
     * footerAlign and the integer properties, not the one used by the colours.
     */
    protected final DPropertyBool hideSelection=new DPropertyBool(this,"hideSelection",32770,false);

    /**
     * headerFont and footerFont are DStyleFont objects rather than simple properties, which is why
     * they go through the font-specific load and store calls.
     */
    protected final DStyleFont headerFont=new DStyleFont(this,"headerFont");

    //footer
    protected final DPropertyEnum footerColor=new DPropertyEnum(this,"footerColor",49154, 536870911,DColors.VALUES,DColors.NAMES);
    protected final DStyleFont footerFont=new DStyleFont(this,"footerFont");
    /**
     * footerAlign takes its allowed values from the TEXT_ALIGNMENT table reached through this
     * class, not from DColors.
     */
    protected final DPropertyEnum footerAlign=new DPropertyEnum(this,"footerAlign",32770, DGridStyleNode.TEXT_ALIGNMENT);

}
