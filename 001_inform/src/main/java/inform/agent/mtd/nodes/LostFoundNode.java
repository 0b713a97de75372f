/*
 * System node with the fixed id 9 whose children are the nodes the metadata cache reports as lost.
 * It has no content of its own, reporting size 0 and empty bytes, and gets each child's info
 * straight from the child.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;

public class LostFoundNode extends SystemNode {
	public LostFoundNode(NodeRecord record) {
		super(record);
		assert record.getId() == 9.0;
		uiImageId = 3006;
	}

	@Override
	public void getChildInfo(Node child, final Node.NodeInfoArg arg) throws InformException, IOException, SQLException, InterruptedException {
		child.getNodeInfo(arg);
	}
	
	@Override
	public double[] getChildren(Connector connector)
			throws InformException {
		// The lost-node list is fetched once and kept in the children cache; later calls return
		// the cached array.
		double[] children = getChildrenCache();
		if (children == null) {
			children = MtdEngine.getMtdCache().getNodes().getLostNodes();
			setChildrenCache(children);
		}
		return children;
	}

	@Override
	public int getContentSize() throws InformException {
		return 0;
	}
	
	@Override
	public byte[] getContent(double pinId) throws InformException {
		return Empty.byteArray;
	}

}
