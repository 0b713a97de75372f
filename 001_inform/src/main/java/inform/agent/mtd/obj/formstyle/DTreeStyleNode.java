/*
 * Declares the tree-level style properties as fields, with their options and defaults. It adds no
 * reading or writing of its own, so through DStyleNode every tag this node is given is kept as
 * unhandled and written back unchanged. Colours are enums over the DColors values and names, flags
 * are booleans, the filter text is a string and the radius is an int.
 */
package inform.agent.mtd.obj.formstyle;

import inform.agent.mtd.obj.DColors;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;

/**
 * The properties a tree shares with a grid; the grid style reads and writes them under its tags.
 */
public class DTreeStyleNode extends DStyleNode {
    public DTreeStyleNode(DProperty object, int classId, int propOptions) {
        super(object, classId, propOptions);
    }

    /**
     * Every colour here uses options 49154 and starts at DColors.NONE, as the colours of the font
     * and of the tree column do.
     */
    protected final DPropertyEnum color=new DPropertyEnum(this,"color",49154, DColors.NONE,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum headerColor=new DPropertyEnum(this,"headerColor",49154, DColors.NONE,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum indicatorColor=new DPropertyEnum(this,"indicatorColor",49154, DColors.NONE,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum currentBorderColor=new DPropertyEnum(this,"currentBorderColor",49154, DColors.NONE,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum currentCellColor=new DPropertyEnum(this,"currentCellColor",49154, DColors.NONE,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum currentRowColor=new DPropertyEnum(this,"currentRowColor",49154, DColors.NONE,DColors.VALUES,DColors.NAMES);
    /**
     * The flags use options 32770, the same value DRootStyleNode passes to every style node it
     * creates.
     */
    protected final DPropertyBool highlightCurrentCell=new DPropertyBool(this,"highlightCurrentCell",32770);
    protected final DPropertyBool highlightCurrentRow=new DPropertyBool(this,"highlightCurrentRow",32770);
    protected final DPropertyBool selectedGradient=new DPropertyBool(this,"selectedGradient",32770);
    /**
     * Text properties use options 524290, as the font name does.
     */
    protected final DPropertyString fastFilterText=new DPropertyString(this,"fastFilterText",524290);
    protected final DPropertyEnum fastFilterColor=new DPropertyEnum(this,"fastFilterColor",49154, DColors.NONE,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum fastFilterTextColor=new DPropertyEnum(this,"fastFilterTextColor",49154, DColors.NONE,DColors.VALUES,DColors.NAMES);
    protected final DPropertyBool fastFilterBooleanHint=new DPropertyBool(this,"fastFilterBooleanHint",32770);
    protected final DPropertyEnum currentCellTextColor=new DPropertyEnum(this,"currentCellTextColor",49154, DColors.NONE,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum currentRowTextColor=new DPropertyEnum(this,"currentRowTextColor",49154, DColors.NONE,DColors.VALUES,DColors.NAMES);
    /**
     * The radius is an int starting at 0, with the same options as the flags.
     */
    protected final DPropertyInt borderRadius=new DPropertyInt(this,"borderRadius",32770, 0);
    protected final DPropertyEnum borderColor=new DPropertyEnum(this,"borderColor",49154, DColors.NONE,DColors.VALUES,DColors.NAMES);
}
