package inform.agent.mtd.nodes;

import inform.adt.Strings;
import inform.adt.collections.DoubleHash;
import inform.common.Empty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A set of nodes by id and ident name. Subclasses decide what adding a node builds and what
 * happens to nodes whose parent is not in the set.
 */
public abstract class AbstractNodeHashTable implements GenericNodeHashTable {

	@Override
	public Node get(double id) {
		// Reads take the same lock as put, so nodes and byIdent are seen consistent with each
		// other.
		synchronized (nodes) {
			return nodes.get(id);
		}
	}

	@Override
	public Node getByIdent(String ident) {
		synchronized (nodes) {
			return byIdent.get(ident);
		}
	}

	/**
	 * Adds or replaces a node; the ident of a replaced node is dropped first.
	 */
	public void put(Node node) {
		synchronized (nodes) {
			// Returns the node previously stored under the same id, or null.
			Node old = nodes.add(node);
			if (old != null && !Strings.isVoid(old.getIdentName()))
				byIdent.remove(old.getIdentName());
			// Void idents are not indexed; a later node with the same ident takes over the index
			// entry.
			if (!Strings.isVoid(node.getIdentName()))
				byIdent.put(node.getIdentName(), node);
		}
		// Called outside the lock, so subclasses must not rely on holding it.
		appending(node);
	}

	/**
	 * Sets the children cache of every node from the parents of the nodes, ordered by order
	 * number and id. Nodes whose parent is missing or cannot have children are passed to
	 * processLostNodes with the lists built so far.
	 */
	public void buildChildrenCache() {
		synchronized (nodes) {
			lostNodes.clear();
			HashMap<Node, ArrayList<Node>> childrenCache = new HashMap<>();
			for (Node node : nodes) {
				// Reset first so that nodes that turn out to have no children end with an empty
				// array.
				node.setChildrenCache(Empty.doubleArray);
				// A node with id 0 is never looked up for a parent and never counted as lost.
				if (node.getId() == 0.0)
					continue;
				Node parent = nodes.get(node.getParentId());
				// A missing parent gives null here, so it is counted as lost too.
				if (!(parent instanceof BasicNode)) {
					lostNodes.add(node);
					continue;
				}
				ArrayList<Node> children = childrenCache.get(parent);
				if (children == null)
					childrenCache.put(parent, children = new ArrayList<>());
				children.add(node);
			}
			// Runs before sorting, so children it adds to the map are sorted with the rest.
			if (!lostNodes.isEmpty())
				processLostNodes(childrenCache);
			for (Map.Entry<Node, ArrayList<Node>> entry : childrenCache.entrySet()) {
				ArrayList<Node> list = entry.getValue();
				// Order numbers 2, 1, 1 with ids 7, 9, 4 give the children 4, 9, 7.
				Collections.sort(list, (o1, o2) -> {
					int result = Integer.compare(o1.getOrderNo(), o2.getOrderNo());
					return result != 0 ? result : Double.compare(o1.getId(), o2.getId());
				});
				double[] children = new double[list.size()];
				for (int i = 0; i < children.length; i += 1)
					children[i] = list.get(i).getId();
				entry.getKey().setChildrenCache(children);
			}
		}
	}

	/**
	 * Called after a node was added.
	 */
	protected abstract void appending(Node newNode);

	/**
	 * Called by buildChildrenCache when lostNodes is not empty.
	 */
	protected abstract void processLostNodes(HashMap<Node, ArrayList<Node>> children_cache);

	protected final DoubleHash<Node> nodes = new DoubleHash<>();
	/** Nodes without a usable parent, filled by buildChildrenCache. */
	protected final ArrayList<Node> lostNodes = new ArrayList<>();
	private final HashMap<String, Node> byIdent = new HashMap<>();
}
