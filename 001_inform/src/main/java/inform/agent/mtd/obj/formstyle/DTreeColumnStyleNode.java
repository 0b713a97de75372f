package inform.agent.mtd.obj.formstyle;

import inform.agent.mtd.obj.DColors;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;

/**
 * The properties a tree column shares with a grid column; the grid column style reads and writes
 * them under its tags.
 */
public class DTreeColumnStyleNode extends DStyleNode {
    /**
     * createNode of the root style builds no node of this class for any class id.
     */
    public DTreeColumnStyleNode(DProperty object, int classId, int propOptions) {
        super(object, classId, propOptions);
    }

    /**
     * These fields have no tags of their own here; only the grid column style loads and stores
     * them.
     */
    protected final DPropertyEnum color=new DPropertyEnum(this,"color",49154, DColors.NONE,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum headerColor=new DPropertyEnum(this,"headerColor",49154, DColors.NONE,DColors.VALUES,DColors.NAMES);
    protected final DPropertyEnum footerColor=new DPropertyEnum(this,"footerColor",49154, DColors.NONE,DColors.VALUES,DColors.NAMES);
    /**
     * The header font goes out as a nested stream under one tag, and nothing is written while it
     * is default.
     */
    protected final DStyleFont headerFont=new DStyleFont(this,"headerFont");
}
