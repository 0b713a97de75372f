package inform.agent.mtd.nodes;

import java.util.ArrayList;
import java.util.HashMap;

public class WorkingCopyNodeHashTable extends AbstractNodeHashTable {

	/**
	 * True only for nodes stored in this table itself.
	 */
	public boolean isWorkingCopy(double id) {
		synchronized (nodes) {
			return nodes.get(id) != null;
		}
	}

	/**
	 * Appending builds no structure, so new working copy nodes are not linked into any hierarchy.
	 */
	@Override
	protected void appending(Node newNode) {
		//ничего не делаем. Рабочая копия ничего не строит
	}

	@Override
	protected void processLostNodes(HashMap<Node, ArrayList<Node>> children_cache) {
		// do nothing
	}
}
