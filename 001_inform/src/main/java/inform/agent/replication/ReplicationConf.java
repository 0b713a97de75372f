package inform.agent.replication;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Configuration of one replication node (type 22), as DReplication stores it: source nodes framed
 * by TAG_REPL_NODE_BEGIN/END with their options, filters and fields, the node type set, excluded
 * nodes and shared configurations. getNodes hands every node it selects to the replication.
 */
public class ReplicationConf {

	/**
	 * Data settings of one source node, given with each node it selects.
	 */
	public static class Conf {
		public double includeDataFilter = 0.0;
		public double excludeDataFilter = 0.0;
		public IntegerSet fieldFilter = null;
		int options = 0;
		double nodeId = 0.0;
		// Settings of the nodes found through dependencies; a dependency setting is its own.
		Conf contentDependency = null;
		Conf dataDependency = null;
	}

	// Option bits of a source node (DReplicationSourceNode.REPLICATION_SOURCE_OPTIONS).
	static final int OPT_CHILD_DEPENDENCY = 1;
	static final int OPT_CONTENT_DEPENDENCY = 2;
	static final int OPT_INCLUDE_DATA = 4;
	static final int OPT_DATA_DEPENDENCY = 8;
	static final int OPT_DATA_ONLY = 16;
	static final int OPT_REPLACE_CHILDREN = 64;
	static final int OPT_AUTHENTICATION_ONLY = 128;

	private static final int TABLE_NODE_TYPE = 12;

	public ReplicationConf(double confId, Replication replication) throws InformException, IOException {
		this.replication = replication;
		load(MtdEngine.getNodeContent(confId));
	}

	private void load(byte[] content) throws IOException {
		if (content == null) return;
		TaggedReader in = new TaggedReader(content);
		Conf source = null;
		while (in.next()) {
			switch (in.getCurrentTag()) {
				// Only a begin followed by tag 151 opens a source; the options and filters up to
				// the end then belong to it, else they are read and dropped.
				case ReplTags.TAG_REPL_NODE_BEGIN:
					source = null;
					if (in.getNextTag() == 151) {
						source = new Conf();
						source.nodeId = in.getDouble();
						sources.add(source);
					}
					break;
				case ReplTags.TAG_REPL_NODE_END:
					source = null;
					break;
				case ReplTags.TAG_REPL_INCLUDE_DATA_FILTER:
					double include = in.getNodeID();
					if (source != null) source.includeDataFilter = include;
					break;
				case ReplTags.TAG_REPL_EXCLUDE_DATA_FILTER:
					double exclude = in.getNodeID();
					if (source != null) source.excludeDataFilter = exclude;
					break;
				case ReplTags.TAG_REPL_NODE_OPTIONS:
					int options = in.getInt();
					if (source != null) source.options = options;
					break;
				case ReplTags.TAG_REPL_FIELDS: {
					// Nested stream of node refs (161) and field ids (163); only the ids are taken.
					TaggedReader fields = in.getSubStreamReader();
					IntegerSet set = new IntegerSet();
					while (fields.next()) {
						if (fields.getCurrentTag() == 163) set.add(fields.getInt());
					}
					// An empty list leaves the filter null.
					if (source != null && !set.empty()) source.fieldFilter = set;
					break;
				}
				case ReplTags.TAG_REPL_TYPE_SET:
					for (int type : LittleEndian.toIntArray(in.getRaw())) types.add(type);
					break;
				case ReplTags.TAG_REPL_SHARED_NODE:
					if (in.getNextTag() == 151) addShared(in.getDouble());
					break;
				case ReplTags.TAG_REPL_SHARED_NODES_BEGIN:
					while (in.next() && in.getCurrentTag() == 151) addShared(in.getDouble());
					break;
				case ReplTags.TAG_REPL_EXCLUDE_NODES_BEGIN: {
					double excluded = 0.0;
					// The with-children flag applies to the id read last before it; before any id
					// it is ignored.
					while (in.next() && in.getCurrentTag() != ReplTags.TAG_REPL_EXCLUDE_NODES_END) {
						switch (in.getCurrentTag()) {
							case 151:
								excluded = in.getDouble();
								excludeNodes.add(excluded);
								break;
							case ReplTags.TAG_REPL_EXCLUDE_NODE_WITH_CHILDREN:
								if (in.getBoolean() && excluded != 0.0) excludeTrees.add(excluded);
								break;
						}
					}
					break;
				}
			}
		}
	}

	private void addShared(double id) {
		// Id 0 is dropped.
		if (id != 0.0) shared.add(id);
	}

	/**
	 * Queues the shared configurations and passes the nodes of every source node to the
	 * replication. Returns how many nodes were passed.
	 */
	public int getNodes() throws InformException, IOException {
		// Shared configurations are queued before the source nodes are walked.
		for (double id : shared) replication.addSharedConf(id);
		for (Conf source : sources) {
			Node node = MtdEngine.getNode(source.nodeId);
			// An excluded source node is skipped together with its subtree.
			if (node == null || excludeNodes.contains(node.getId())) continue;
			addNode(node, source, true);
		}
		return count;
	}

	/**
	 * A node is taken once per source node (or dependency setting); the type set limits only the
	 * nodes found below a source node. In a run by changes, metadata is taken only for nodes
	 * changed in the period.
	 */
	private void addNode(Node node, Conf source, boolean root) throws InformException, IOException {
		replication.idle();
		// Keyed by the Conf object, so a node is taken once for a source and can be taken again
		// for one of its dependency settings.
		DoubleSet visited = this.visited.get(source);
		if (visited == null) {
			visited = new DoubleSet();
			this.visited.put(source, visited);
		}
		// A node seen already for this setting is skipped, which also stops cycles.
		if (!visited.add(node.getId())) return;
		// Source and dependency nodes come in as root, so the type set never filters them.
		boolean typeAccepted = root || types.empty() || types.contains(node.getType());
		if (typeAccepted) {
			boolean table = node.getType() == TABLE_NODE_TYPE;
			int option = 0;
			// Metadata is taken unless the source is data only, and only when the node's
			// modification time is in the period.
			if ((source.options & OPT_DATA_ONLY) == 0
					&& replication.isProcessNodeByTime(DateTime.fromUnixTime(node.lastModificationTime())))
				option |= Replication.SCOPE_METADATA;
			// Data is taken only for table nodes, with include data or data only.
			if (table && (source.options & (OPT_INCLUDE_DATA | OPT_DATA_ONLY)) != 0)
				option |= Replication.SCOPE_DATA;
			if ((source.options & OPT_REPLACE_CHILDREN) != 0)
				option |= Replication.SYNC_CHILDREN;
			if ((source.options & OPT_AUTHENTICATION_ONLY) != 0)
				option |= Replication.AUTHENTICATION_ONLY;
			// A node with neither metadata nor data is not passed and not counted, though its
			// dependencies and children are still walked. Example: a data-only source on a
			// non-table node gives option 0.
			if ((option & (Replication.SCOPE_METADATA | Replication.SCOPE_DATA)) != 0) {
				replication.addItem(node, option, source);
				count++;
			}
			if ((source.options & OPT_CONTENT_DEPENDENCY) != 0 && (source.options & OPT_DATA_ONLY) == 0)
				addContentDependencies(node, source);
			if (table && (option & Replication.SCOPE_DATA) != 0 && (source.options & OPT_DATA_DEPENDENCY) != 0)
				addDataDependencies(node, source);
		}
		// Children are walked even when the node's own type is not accepted.
		if ((source.options & OPT_CHILD_DEPENDENCY) != 0) {
			double[] children = node.getChildren(replication.metabaseConnector());
			if (children == null) return;
			for (double childId : children) {
				// An excluded subtree is skipped entirely.
				if (excludeTrees.contains(childId)) continue;
				Node child = MtdEngine.getNode(childId);
				if (child == null) continue;
				if (excludeNodes.contains(childId)) {
					// An excluded node without its subtree still lets its children through.
					addChildren(child, source);
					continue;
				}
				addNode(child, source, false);
			}
		}
	}

	private void addChildren(Node node, Conf source) throws InformException, IOException {
		double[] children = node.getChildren(replication.metabaseConnector());
		if (children == null) return;
		for (double childId : children) {
			// Here an excluded node is skipped without going below it.
			if (excludeTrees.contains(childId) || excludeNodes.contains(childId)) continue;
			Node child = MtdEngine.getNode(childId);
			if (child != null) addNode(child, source, false);
		}
	}

	/**
	 * Nodes that the content refers to (tag 151 ids of a DSL content, nested streams included) are
	 * taken with their metadata only.
	 */
	private void addContentDependencies(Node node, Conf source) throws InformException, IOException {
		if (!(node instanceof BasicNode)) return;
		byte[] content = ((BasicNode) node).getContent();
		// Only contents holding tag 150 are searched.
		if (content == null || !TaggedReader.containsTag(150, content)) return;
		DoubleSet refs = new DoubleSet();
		collectRefs(new TaggedReader(content), refs);
		if (source.contentDependency == null) {
			source.contentDependency = new Conf();
			// Made once per source; it points to itself, so nodes found from a dependency node
			// reuse the same setting and visited set. With only this option they give metadata, no
			// data and no children.
			source.contentDependency.options = OPT_CONTENT_DEPENDENCY;
			source.contentDependency.contentDependency = source.contentDependency;
		}
		Conf dependency = source.contentDependency;
		for (double id : refs.toArray()) {
			// Self references and excluded nodes are skipped.
			if (id == node.getId() || excludeNodes.contains(id) || excludeTrees.contains(id)) continue;
			Node ref = MtdEngine.getNode(id);
			if (ref != null) addNode(ref, dependency, true);
		}
	}

	private static void collectRefs(TaggedReader in, DoubleSet refs) throws IOException {
		while (in.next()) {
			switch (in.getCurrentTag()) {
				case 151:
					// Only 8-byte values are taken as ids.
					if (in.getCurrentTagSize() == 8) refs.add(in.getDouble());
					break;
				case 202:
					collectRefs(new TaggedReader(in.getRaw()), refs);
					break;
			}
		}
	}

	/**
	 * Tables that the directory fields of a table refer to are taken with their data.
	 */
	private void addDataDependencies(Node node, Conf source) throws InformException, IOException {
		TableDescriptor descriptor = TableDescriptor.getIfExists(node.getId());
		if (descriptor == null) return;
		if (source.dataDependency == null) {
			source.dataDependency = new Conf();
			// Data only with data dependency, so chains of referenced tables are followed; each
			// table is taken once through the visited set.
			source.dataDependency.options = OPT_DATA_ONLY | OPT_DATA_DEPENDENCY;
			source.dataDependency.dataDependency = source.dataDependency;
		}
		Conf dependency = source.dataDependency;
		for (FieldDescriptor field : descriptor.getFields()) {
			// Only real directory fields refer to a table.
			if (field.getType() != DataType.DIRECTORY || field.isVirtual()) continue;
			double refId = field.getReferenceId();
			if (refId == 0.0 || refId == node.getId() || excludeNodes.contains(refId)) continue;
			Node ref = MtdEngine.getNode(refId);
			// A reference to anything but a table is skipped.
			if (ref != null && ref.getType() == TABLE_NODE_TYPE) addNode(ref, dependency, true);
		}
	}

	private final Replication replication;
	private final ArrayList<Conf> sources = new ArrayList<>();
	private final ArrayList<Double> shared = new ArrayList<>();
	private final IntegerSet types = new IntegerSet();
	private final DoubleSet excludeNodes = new DoubleSet();
	private final DoubleSet excludeTrees = new DoubleSet();
	private final IdentityHashMap<Conf, DoubleSet> visited = new IdentityHashMap<>();
	private int count = 0;
}
