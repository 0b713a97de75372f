/*
 * Label style node with no settings of its own: it loads and stores only the inherited padding
 * tags.
 */
package inform.agent.mtd.obj.formstyle;

import inform.agent.mtd.obj.DProperty;

public class DLabelStyleNode extends DPaddingsStyleNode {
    public DLabelStyleNode(DProperty object, int classId,int propOptions) {
        super(object, classId,propOptions);
    }
}
