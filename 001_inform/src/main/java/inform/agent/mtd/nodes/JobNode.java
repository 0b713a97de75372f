/*
 * Job nodes take their state from BasicNode and then consult the scheduler on whether the node is
 * planned.
 */
package inform.agent.mtd.nodes;

import inform.agent.mtd.NodeRecord;
import inform.agent.sched.Sched;

public class JobNode extends BasicNode {
	public JobNode(NodeRecord record) {
		super(record);
	}

	@Override
	public byte getNodeState() {
		byte state = super.getNodeState();
		if (Sched.isPlanned(getId()))
			state |= 0x100;
		return state;
	}
}
