package inform.agent.mtd;

import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.agent.Core;
import inform.agent.CoreConsts;
import inform.agent.NodeType;
import inform.agent.db.ClosableResult;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.ConstantsNode;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.mtd.nodes.ExtFilesNode;
import inform.agent.mtd.nodes.FindNode;
import inform.agent.mtd.nodes.GenericNodeHashTable;
import inform.agent.mtd.nodes.GroupNode;
import inform.agent.mtd.nodes.JobNode;
import inform.agent.mtd.nodes.LostFoundNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.NodeHashTable;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.mtd.nodes.SqlScriptNode;
import inform.agent.mtd.nodes.SymLinkNode;
import inform.agent.mtd.nodes.SystemNode;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.mtd.nodes.UserNode;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * In-memory image of the metadata tree: every node of MTD_TREE by id, identifier and account name.
 */
public class MtdCache {

	private final NodeHashTable nodes = new NodeHashTable(this);

	/**
	 * Time (Unix ms, this agent's clock) of the last change made to each node through this agent;
	 * a row read from the metabase before that time is older than the cached node.
	 */
	private final HashMap<Double, Long> localChanges = new HashMap<>();

	MtdCache() {
	}

	/**
	 * Builds the node object of the record's type; the attributes stay in the record until the node
	 * is loaded.
	 */
	public static Node createNodeInstance(NodeRecord record) {
		// The lost-and-found id is tested before the type, so that node gets its own class
		// whatever type its row has.
		if (record.getId() == CoreConsts.LOSTFOUND_NODE_ID)
			return new LostFoundNode(record);
		switch (record.getType()) {
		case NodeType.SYMLINK:
			return new SymLinkNode(record);
		case NodeType.USER:
			return new UserNode(record);
		case NodeType.USER_GROUP:
			return new GroupNode(record);
		case NodeType.SERVER:
			// Only the row with the server id becomes the ServerNode; any other SERVER row is a
			// plain system node.
			if (record.getId() == CoreConsts.SERVER_NODE_ID)
				return new ServerNode(record);
			return new SystemNode(record);
		case NodeType.TRASH:
		case NodeType.AUDIT:
			return new SystemNode(record);
		case NodeType.CONST:
			return new ConstantsNode(record);
		case NodeType.DATABASE:
			return new DatabaseNode(record);
		case NodeType.TABLE:
			return new TableNode(record);
		case NodeType.FIND:
			return new FindNode(record);
		case NodeType.FILES:
			return new ExtFilesNode(record);
		case NodeType.SQL_SCRIPT:
			return new SqlScriptNode(record);
		case NodeType.JOB:
			return new JobNode(record);
		default:
			return new BasicNode(record);
		}
	}

	public NodeHashTable getNodes() {
		return nodes;
	}

	/**
	 * The cached nodes seen as a plain lookup table.
	 */
	public GenericNodeHashTable getSourceNodes() {
		return new GenericNodeHashTable() {
			@Override
			public Node get(double id) {
				return nodes.get(id);
			}

			@Override
			public Node getByIdent(String ident) {
				return nodes.getByIdent(ident);
			}
		};
	}

	public Node getNode(double id) {
		return nodes.get(id);
	}

	/**
	 * Id of the user that owns the name, 0 when no user has it. Among users of the same name outside
	 * the trash the lowest id owns it, so the owner does not depend on the order of loading.
	 */
	public double getUserIdByName(String name) {
		DoubleHash<AccountNode> accounts = nodes.getAccountsWithName(name);
		if (accounts == null)
			return 0.0;
		double result = 0.0;
		synchronized (nodes) {
			for (AccountNode node : accounts) {
				// Only the current node of the id, under this name, counts.
				if (node.getType() != NodeType.USER || nodes.get(node.getId()) != node || !name.equals(node.getName()))
					continue;
				if (node.isInTrashRecursive(this))
					continue;
				// Keeps the lowest id seen; 0 means no user has matched yet.
				if (result == 0.0 || node.getId() < result)
					result = node.getId();
			}
		}
		return result;
	}

	/**
	 * Reads every node of MTD_TREE into a new cache. The cache is handed to the engine before the
	 * nodes are initialised when the engine has none yet, because node initialisation looks nodes up
	 * through the engine.
	 */
	static MtdCache load(DatabaseConnection connection, boolean publish) throws SQLException, InterruptedException {
		long time = System.currentTimeMillis();
		MtdCache cache = new MtdCache();
		int count = 0;
		ClosableResult result = MetadataNodeReader.getReloadNodesResultSet(null, connection);
		try {
			ResultSet resultSet = result.getResultSet();
			MetadataNodeReader.FieldsIndexes fidxs = null;
			while (resultSet.next()) {
				// Column positions are taken from the first row once and reused for every row.
				if (fidxs == null)
					fidxs = new MetadataNodeReader.FieldsIndexes(resultSet);
				NodeRecord record = new NodeRecord();
				MetadataNodeReader.loadNodeRecord(resultSet, fidxs, record);
				try {
					cache.nodes.put(createNodeInstance(record));
					++count;
				} catch (Throwable ex) {
					// A broken node must not keep the server from starting.
					Core.logger.error("Ошибка загрузки узла [" + (long) record.getId() + "] \"" + record.getName() + '"', ex);
				}
			}
		} finally {
			result.close();
		}
		// Ends the read before the nodes are initialised.
		connection.commit();
		if (publish)
			MtdEngine.publish(cache);
		// Runs only after every row has been put, so initialisation can find any node of the tree.
		// The children cache and the roles are built after it.
		cache.nodes.init(cache);
		cache.nodes.buildChildrenCache();
		cache.nodes.buildRoles();
		Core.logger.info("loaded {} nodes in {}ms", count, System.currentTimeMillis() - time);
		return cache;
	}

	/**
	 * Puts a node into the cache in place of the node with its id.
	 */
	void put(Node node) throws InformException {
		nodes.put(node);
	}

	/**
	 * Puts a node changed by this agent and remembers the time of the change.
	 */
	void putChanged(Node node) throws InformException {
		nodes.put(node);
		synchronized (localChanges) {
			// The time is taken after the put, so a row read before this moment counts as older
			// than this node.
			localChanges.put(node.getId(), System.currentTimeMillis());
		}
	}

	/**
	 * True when this agent changed the node after the given time.
	 */
	boolean isChangedAfter(double id, long time) {
		synchronized (localChanges) {
			Long changed = localChanges.get(id);
			// Strictly later: a change in the same millisecond as the read does not override the
			// row. For example, with a change at 1000 and rows read at 900, the cached node is
			// kept.
			return changed != null && changed > time;
		}
	}
}
