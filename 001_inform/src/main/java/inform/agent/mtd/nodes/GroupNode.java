/*
 * Handles group node modifications by passing tag 33 to AccountNode as tag 4, and every other tag
 * unchanged; the assertion requires status to be set first.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.mtd.NodeRecord;

import java.io.IOException;
import java.sql.SQLException;

public class GroupNode extends AccountNode {
	public GroupNode(NodeRecord record) {
		super(record);
	}

	@Override
	public void loadModifyTag(int tag, Node.ModifyNodeArg arg) throws IOException, TaggedReaderException, InformException, SQLException {
		assert status != null;
		switch (tag) {
		case 33:
			super.loadModifyTag(4, arg);
			break;
		default:
			super.loadModifyTag(tag, arg);
			break;
		}
	}
}
