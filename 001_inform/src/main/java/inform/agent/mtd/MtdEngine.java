package inform.agent.mtd;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.collections.DoubleHash;
import inform.agent.Core;
import inform.agent.CoreConsts;
import inform.agent.Ini;
import inform.agent.LogContext;
import inform.agent.NodeType;
import inform.agent.PhaThread;
import inform.agent.Request;
import inform.agent.ServerSideHost;
import inform.agent.db.ClosableResult;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.SqlDataType;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.NodeHashTable;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.mtd.nodes.VirtualUser;
import inform.agent.mtd.request.NodeStatus;
import inform.agent.net.Client;
import inform.agent.net.Security;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The node cache of the server. MTD_TREE is read whole at start; a background thread then
 * applies the changes written by other agents, reloads the cache when it has been invalidated,
 * keeps this agent's row in MTD_AGENTS alive and removes stale agents and locks.
 */
public class MtdEngine {
	/** Pause between two synchronisations with the metabase, ms. */
	private static final long SYNC_INTERVAL = 10 * 1000;
	/** Changes are read again this far back (ms), so clock differences between agents lose none. */
	private static final long SYNC_OVERLAP = 60 * 1000;
	/** Pause between two updates of the agent activity, ms. */
	private static final long HOUSEKEEPING_INTERVAL = 60 * 1000;

	/**
	 * Read without the lock; a reload swaps in a whole new cache instead of changing this one.
	 */
	private static volatile MtdCache mtdCache = null;
	/** Guards every change of the cache contents and the swap of the cache. */
	private static final Object cacheLock = new Object();
	/** Wakes the synchronisation thread. */
	private static final Object syncSignal = new Object();
	private static Thread syncThread = null;
	/** Time (Unix ms) from which the next synchronisation reads changes. */
	private static volatile long lastSyncTime = 0;
	/** Counts invalidations; the cache is loaded when the loaded count has caught up. */
	private static volatile long invalidateCount = 0;
	private static volatile long loadedCount = 0;
	/** Nodes whose content attribute is still to be written; guarded by cacheLock. */
	private static DoubleHash<Node> contentAttrNodes = null;

	private static final SchemeLockList schemeLocks = new SchemeLockList();
	private static final FailedLogins failedLogins = new FailedLogins();
	/** Pinned history entry of a node by node id. */
	private static final HashMap<Double, Double> pins = new HashMap<>();

	//---------------------------------------------------------------------------
	// cache life cycle

	/**
	 * Loads the whole metadata tree; called once at start, before clients are accepted.
	 */
	public static void initNodeCache() throws InformException {
		try {
			Connector.Metabase connector = new Connector.Metabase("MtdEngine.initNodeCache");
			try {
				// Set before the load, so changes written during the load are read again by the
				// first synchronisation.
				lastSyncTime = System.currentTimeMillis();
				MtdCache cache = MtdCache.load(connector.connection(), true);
				checkSystemNodes(cache, connector);
				synchronized (cacheLock) {
					contentAttrNodes = cache.getNodes().getUnsettedContentAttrNodes();
				}
			} finally {
				connector.close();
			}
		} catch (SQLException | InterruptedException ex) {
			throw InformException.wrap(ex, "Ошибка загрузки дерева метаданных");
		}
	}

	/**
	 * Starts the synchronisation thread; the cache must have been loaded by initNodeCache.
	 */
	public static void startNodeCache() {
		// Under syncSignal, so concurrent calls start only one thread.
		synchronized (syncSignal) {
			if (syncThread != null)
				return;
			syncThread = new PhaThread(new Runnable() {
				@Override
				public void run() {
					syncLoop();
				}
			}, "mtd-sync", PhaThread.Type.DAEMON);
			syncThread.start();
		}
	}

	/**
	 * Asks the synchronisation thread to read the whole tree again.
	 */
	public static void invalidate() {
		synchronized (syncSignal) {
			// Counted under syncSignal, so the loop either sees the new count before it waits or
			// is woken by the notify.
			++invalidateCount;
			syncSignal.notifyAll();
		}
	}

	/**
	 * True when the cache is loaded and no invalidation is waiting for a reload.
	 */
	public static boolean wasLoaded() {
		return mtdCache != null && loadedCount == invalidateCount;
	}

	static void publish(MtdCache cache) {
		mtdCache = cache;
	}

	public static MtdCache getMtdCache() throws InformException {
		MtdCache cache = mtdCache;
		if (cache == null)
			throw new InformException("Кеш узлов метаданных не загружен");
		return cache;
	}

	private static void syncLoop() {
		long lastHousekeeping = 0;
		while (!Core.isAgentStopped()) {
			try {
				synchronized (syncSignal) {
					// The loop waits only when no reload is pending, so an invalidation is served
					// at once. A notify or timeout ends the wait early, which only brings the next
					// synchronisation forward.
					if (loadedCount == invalidateCount)
						syncSignal.wait(SYNC_INTERVAL);
				}
				if (Core.isAgentStopped())
					break;
				Connector.Metabase connector = new Connector.Metabase("MtdEngine.sync");
				try {
					DatabaseConnection connection = connector.connection();
					// A reload replaces the incremental synchronisation for this pass.
					if (loadedCount != invalidateCount)
						reload(connection);
					else
						syncChanges(connection);
					createContentAttributes(connection);
					long now = System.currentTimeMillis();
					// lastHousekeeping starts at 0, so the first pass always does housekeeping.
					if (now - lastHousekeeping >= HOUSEKEEPING_INTERVAL) {
						lastHousekeeping = now;
						double applicationId = Core.getApplicationId();
						MetadataNodeReader.updateAgentApplicationActivity(connection, applicationId);
						MetadataNodeReader.deleteObsoleteAgentApplications(connection, applicationId);
						LockEngine.deleteObsoleteLocks(connection);
					}
				} finally {
					connector.close();
				}
			} catch (InterruptedException ex) {
				// Interruption stops the thread. Any other failure is logged and retried on the
				// next pass.
				break;
			} catch (Throwable ex) {
				Core.logger.error("Ошибка синхронизации кеша узлов", ex);
			}
		}
	}

	/**
	 * Reads the whole tree into a new cache. Changes of the cache wait meanwhile, so a change made
	 * during the reload is applied to the new cache. The safe-mode user, kept only in the cache,
	 * passes to the new one.
	 */
	private static void reload(DatabaseConnection connection) throws SQLException, InterruptedException {
		synchronized (cacheLock) {
			// Read before the load. An invalidation that arrives during the load raises
			// invalidateCount past this value, so another reload follows.
			long count = invalidateCount;
			// Taken before the load, so changes written while it runs are read again by the next
			// synchronisation.
			long time = System.currentTimeMillis();
			// Taken from the cache that is about to be replaced.
			Node safeModeUser = getNode(CoreConsts.SAFEMODE_USER_NODE_ID);
			MtdCache cache = MtdCache.load(connection, false);
			// The kept user is added only when the new tree has no node of that id.
			if (Ini.SafeMode && safeModeUser instanceof UserNode && cache.getNode(CoreConsts.SAFEMODE_USER_NODE_ID) == null)
				cache.put(safeModeUser);
			publish(cache);
			lastSyncTime = time;
			loadedCount = count;
			contentAttrNodes = cache.getNodes().getUnsettedContentAttrNodes();
		}
		TableDirectoryDependencis.clearCache();
	}

	/**
	 * Applies the nodes that other agents have created or changed since the last synchronisation.
	 */
	private static void syncChanges(DatabaseConnection connection) throws SQLException, InterruptedException {
		MtdCache cache = getMtdCache();
		// Taken before the read. It becomes lastSyncTime only after the read succeeds, so after a
		// failure the same period is read again.
		long time = System.currentTimeMillis();
		ClosableResult result = MetadataNodeReader.getSyncNodesResultSet(null, connection, new Timestamp(lastSyncTime - SYNC_OVERLAP), Core.getApplicationId());
		try {
			sync(result, time, cache);
		} finally {
			result.close();
		}
		connection.commit();
		lastSyncTime = time;
	}

	private static void createContentAttributes(DatabaseConnection connection) throws SQLException {
		DoubleHash<Node> nodes;
		synchronized (cacheLock) {
			// Taken and cleared under the lock, so each set is written once. In read-only mode the
			// taken set is dropped, not kept for later.
			nodes = contentAttrNodes;
			contentAttrNodes = null;
		}
		if (nodes == null || Ini.ReadonlyMode)
			return;
		MetadataNodeReader.createContentAttributes(nodes, connection, null);
		connection.commit();
	}

	/**
	 * The server node must exist; without an unblocked administrator one is created, so the server
	 * cannot be left without one.
	 */
	private static void checkSystemNodes(MtdCache cache, Connector connector) throws SQLException {
		Node server = cache.getNode(CoreConsts.SERVER_NODE_ID);
		if (!(server instanceof ServerNode)) {
			Core.logger.error("Не найден узел сервера [{}]", (long) CoreConsts.SERVER_NODE_ID);
			return;
		}
		// No administrator is created in safe or read-only mode.
		if (Ini.SafeMode || Ini.ReadonlyMode || cache.getNodes().containsAdminAccount())
			return;
		synchronized (cacheLock) {
			// The well-known administrator id is reused when it is free; otherwise a new id is
			// generated.
			double id = cache.getNode(CoreConsts.ADMIN_NODE_ID) == null ? CoreConsts.ADMIN_NODE_ID : Core.generateId();
			UserNode admin = UserNode.createAdminNode(id);
			MetadataNodeReader.createNode(null, connector, admin, "Создание администратора");
			// The changes are applied before the node goes into the cache.
			admin.applyChanges();
			cache.putChanged(admin);
			// The server's cached child list is dropped so it is rebuilt on next use.
			server.dropChildrenCache();
			Core.logger.warn("Не найден администратор, создан пользователь \"{}\" [{}]", admin.getName(), (long) id);
		}
	}

	//---------------------------------------------------------------------------
	// synchronisation with the metabase

	/**
	 * Applies the node rows of a result (positioned before its first row) to the cache. A row that
	 * differs from the cached node replaces it; when only the content changed, the cached content is
	 * dropped. A node that this agent changed after time (when the rows were read) is newer than the
	 * row and is kept.
	 */
	public static void sync(ClosableResult closableResult, long time, MtdCache cache) throws SQLException, InterruptedException {
		ResultSet resultSet = closableResult.getResultSet();
		MetadataNodeReader.FieldsIndexes fidxs = null;
		// The whole result is applied under cacheLock, so no local change interleaves with it.
		synchronized (cacheLock) {
			while (resultSet.next()) {
				if (fidxs == null)
					fidxs = new MetadataNodeReader.FieldsIndexes(resultSet);
				NodeRecord record = new NodeRecord();
				MetadataNodeReader.loadNodeRecord(resultSet, fidxs, record);
				syncNode(cache, record, time);
			}
		}
	}

	private static void syncNode(MtdCache cache, NodeRecord record, long time) throws InterruptedException {
		Node old = cache.getNode(record.getId());
		if (old != null) {
			// This agent wrote the node after the rows were read, so the row is stale.
			if (cache.isChangedAfter(record.getId(), time))
				return;
			// An unchanged row keeps the cached object; at most its content is dropped.
			if (old.isSame(record)) {
				old.dropContentIfNeed(record);
				return;
			}
		}
		Node node = MtdCache.createNodeInstance(record);
		// The node is initialised before it becomes visible in the cache.
		node.initNode(cache);
		cache.put(node);
		dropChildrenCache(cache, record.getParentId());
		// On a move, both the old and the new parent lose their child lists.
		if (old != null && old.getParentId() != record.getParentId())
			dropChildrenCache(cache, old.getParentId());
	}

	private static void dropChildrenCache(MtdCache cache, double parentId) {
		Node parent = cache.getNode(parentId);
		if (parent != null)
			parent.dropChildrenCache();
	}

	/**
	 * Reads the node again from the metabase and returns it; fails when it does not exist.
	 */
	public static Node getValidNodeSync(SSContext ssContext, double nodeId) throws SQLException {
		MtdCache cache = getMtdCache();
		Connector.Metabase connector = new Connector.Metabase("MtdEngine.getValidNodeSync");
		try {
			DatabaseConnection connection = connector.connection();
			// Taken before the read, for the same comparison as in syncChanges.
			long time = System.currentTimeMillis();
			ClosableResult result = MetadataNodeReader.getResultSetForNode(ssContext, nodeId, connection, false);
			try {
				sync(result, time, cache);
			} finally {
				result.close();
			}
			connection.commit();
		} catch (InterruptedException ex) {
			// Restores the interrupt flag before the exception is turned into an InformException.
			Thread.currentThread().interrupt();
			throw InformException.wrap(ex);
		} finally {
			connector.close();
		}
		return MtdEngine.<Node>getValidNode(nodeId);
	}

	/**
	 * Reads the users of this name that other agents have changed, before the user logs in.
	 */
	public static void syncUser(String login) throws SQLException, InterruptedException {
		MtdCache cache = getMtdCache();
		Connector.Metabase connector = new Connector.Metabase("MtdEngine.syncUser");
		try {
			DatabaseConnection connection = connector.connection();
			long time = System.currentTimeMillis();
			ClosableResult result = MetadataNodeReader.syncUserResultSet(null, login, connection, DateTime.fromUnixTime(lastSyncTime - SYNC_OVERLAP), Core.getApplicationId());
			try {
				sync(result, time, cache);
			} finally {
				result.close();
			}
			connection.commit();
		} finally {
			connector.close();
		}
	}

	//---------------------------------------------------------------------------
	// changes of nodes

	/**
	 * Inserts a new node into the metabase and the cache.
	 */
	public static void createNewNode(SSContext ssContext, Connector connector, Node node, String comment) throws SQLException {
		if (Ini.ReadonlyMode)
			throw new InformException(CoreConsts.AGENT_READONLY_ERROR);
		// The metabase is written first; a failure leaves the cache unchanged.
		MetadataNodeReader.createNode(ssContext, connector, node, comment);
		synchronized (cacheLock) {
			MtdCache cache = getMtdCache();
			node.applyChanges();
			cache.putChanged(node);
			dropChildrenCache(cache, node.getParentId());
		}
	}

	/**
	 * Writes the modified nodes of arg and puts them into the cache in place of the old ones.
	 */
	public static void updateNodes(SSContext ssContext, Node.ModifyNodeArg arg) throws SQLException {
		MetadataNodeReader.updateNodes(ssContext, arg);
		synchronized (cacheLock) {
			MtdCache cache = getMtdCache();
			for (Node node : arg.modifiedNodes) {
				// Read before putChanged replaces it, to see whether the parent changed.
				Node old = cache.getNode(node.getId());
				node.applyChanges();
				cache.putChanged(node);
				dropChildrenCache(cache, node.getParentId());
				if (old != null && old.getParentId() != node.getParentId())
					dropChildrenCache(cache, old.getParentId());
			}
			for (double parentId : arg.modifiedParents.toArray())
				dropChildrenCache(cache, parentId);
		}
	}

	/**
	 * Replaces the content of a node; contentStamp is the content time the caller read, 0 when the
	 * content is written whatever it is now.
	 */
	public static void setNodeContent(SSContext ssContext, ServerSideHost host, double nodeId, long contentStamp, byte[] content, double userId, double sessionId, Security security) throws SQLException {
		if (Ini.ReadonlyMode)
			throw new InformException(CoreConsts.AGENT_READONLY_ERROR);
		// A link writes the content of the node it leads to.
		BasicNode node = getValidTranslatedNode(nodeId);
		node.lockBarrier(sessionId);
		Connector.Metabase connector = new Connector.Metabase("MtdEngine.setNodeContent");
		try {
			Node.ModifyNodeArg arg = new Node.ModifyNodeArg(host, connector, NodeStatus.MODIFIED, security);
			arg.userId = userId;
			arg.sessionId = sessionId;
			arg.ssContext = ssContext;
			arg.contentStamp = contentStamp;
			arg.contentModificationTime = System.currentTimeMillis();
			BasicNode modified = arg.modifyNode(node);
			modified.setContent(content, arg);
			updateNodes(ssContext, arg);
		} finally {
			connector.close();
		}
	}

	/**
	 * Writes an entry of the node history (MTD_TREE_LOG) from the current row of the node. The
	 * content is copied only with withContent; a nonzero nodeType is recorded instead of the type
	 * of the row.
	 */
	public static void registerMtdOperation(SSContext ssContext, DatabaseConnection connection, double nodeId, double userId, double sessionId, String comment, int opCode, boolean withContent, int nodeType) throws SQLException {
		// fields and values are appended in the same order, so each column of MTD_TREE_LOG gets
		// the column of the same name from MT.
		final String[] copiedFields = {
			MetadataNodeReader.fieldParentId, MetadataNodeReader.fieldNodeName, MetadataNodeReader.fieldIdentName,
			MetadataNodeReader.fieldNodeDescription, MetadataNodeReader.fieldOwnerId, MetadataNodeReader.fieldOrderNo,
			MetadataNodeReader.fieldCreationTime, MetadataNodeReader.fieldModificationAttributeTime,
			MetadataNodeReader.fieldModificationContentTime, MetadataNodeReader.fieldModificationUserId,
			MetadataNodeReader.fieldAttributesB64, MetadataNodeReader.fieldReplId, MetadataNodeReader.fieldReplNodeId
		};
		StringBuilder fields = new StringBuilder();
		StringBuilder values = new StringBuilder();
		fields.append(MetadataNodeReader.fieldId).append(',').append(MetadataNodeReader.fieldNodeId).append(',')
			.append(MetadataNodeReader.fieldOpTime).append(',').append(MetadataNodeReader.fieldUserId).append(',')
			.append(MetadataNodeReader.fieldOpCode).append(",ENTRY_COMMENT,").append(MetadataNodeReader.fieldSessionId)
			.append(',').append(MetadataNodeReader.fieldNodeType);
		// Placeholders: log id, op time, user, op code, comment and session, with the node id
		// taken from MT.
		values.append("?,MT.").append(MetadataNodeReader.fieldId).append(",?,?,?,?,?,");
		if (nodeType != 0)
			values.append('?');
		else
			values.append("MT.").append(MetadataNodeReader.fieldNodeType);
		for (String field : copiedFields) {
			fields.append(',').append(field);
			values.append(",MT.").append(field);
		}
		if (withContent) {
			fields.append(',').append(MetadataNodeReader.fieldRawContent);
			values.append(",MT.").append(MetadataNodeReader.fieldRawContent);
		}
		String sql = "insert into " + MetadataNodeReader.mtdTreeLogTableName + " (" + fields + ") select " + values +
			" from " + MetadataNodeReader.mtdTreeTableName + " MT where MT." + MetadataNodeReader.fieldId + "=?";
		PreparedStatement statement = connection.prepareStatement("MtdEngine.registerMtdOperation", sql);
		try {
			// Binding order follows the placeholders. nodeType is bound only when its placeholder
			// was emitted, and nodeId goes last for the where.
			int i = 1;
			statement.setDouble(i++, Core.generateId());
			statement.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
			statement.setDouble(i++, userId);
			statement.setInt(i++, opCode);
			if (comment == null)
				statement.setNull(i++, SqlDataType.STRING);
			else
				statement.setString(i++, comment);
			statement.setDouble(i++, sessionId);
			if (nodeType != 0)
				statement.setInt(i++, nodeType);
			statement.setDouble(i++, nodeId);
			statement.executeUpdate(ssContext);
		} finally {
			statement.close();
		}
	}

	/**
	 * A copied or restored record may not be a system node and needs a name and a parent that can
	 * hold children; a parent not yet in the cache is a copy that is created with its children.
	 */
	public static void checkNodeRecord(NodeRecord record) throws InformException {
		switch (record.getType()) {
		case NodeType.TRASH:
		case NodeType.SERVER:
		case NodeType.CONST:
		case NodeType.AUDIT:
			throw new InformException("Системный узел \"" + record.getName() + "\" [" + NumberConverter.doubleToString(record.getId()) + "] не может быть создан повторно");
		}
		if (Strings.isVoid(record.getName()))
			throw new InformException("Не задано имя узла [" + NumberConverter.doubleToString(record.getId()) + ']');
		Node parent = getNode(record.getParentId());
		// A parent that is not cached passes; only a cached parent of another class is refused.
		if (parent != null && !(parent instanceof BasicNode))
			throwError(record.getParentId(), "не может быть родительским узлом");
	}

	/**
	 * Creates again under parentId a node that was removed from the tree, from an entry of the node
	 * history. The node keeps its id unless a node with it exists; the content is that of the entry,
	 * or of the last history entry of the node that holds content.
	 */
	public static Node RestoreDeletedNode(double logId, double parentId, Request request) throws SQLException {
		if (Ini.ReadonlyMode)
			throw new InformException(CoreConsts.AGENT_READONLY_ERROR);
		SSContext ssContext = request.getSSContext();
		BasicNode parent = getValidTranslatedNode(parentId);
		NodeRecord record = new NodeRecord(NodeStatus.MODIFIED);
		byte[] content;
		Node node;
		Connector.Metabase connector = new Connector.Metabase("MtdEngine.RestoreDeletedNode");
		try {
			DatabaseConnection connection = connector.connection();
			ClosableResult result = MetadataNodeReader.getHistoryEntryResultSet(ssContext, 0, logId, connection);
			if (result == null)
				throw new InformException("Запись журнала истории [" + NumberConverter.doubleToString(logId) + "] не найдена");
			try {
				ResultSet resultSet = result.getResultSet();
				MetadataNodeReader.loadNodeRecord(resultSet, record);
				content = resultSet.getBlobBytes(resultSet.findColumn(MetadataNodeReader.fieldRawContent));
			} finally {
				result.close();
			}
			// An entry without content falls back to the newest history entry that has some.
			if (content == null || content.length == 0)
				content = getLastHistoryContent(ssContext, connection, record.getId());
			// A new id is used when the entry has none or the id is in use in the cache or the
			// metabase.
			if (record.getId() == 0 || getNode(record.getId()) != null || MetadataNodeReader.isNodeExists(ssContext, record.getId(), connection))
				record.setId(Core.generateId());
			connection.commit();

			// Parent, name, order, times, author and session are those of the restore, not of the
			// entry; the replication ids are cleared.
			long time = System.currentTimeMillis();
			record.setParentId(parent.getId());
			record.setName(parent.getNewChildName(connector, record.getName()));
			record.setOrderNo(parent.getNewOrderNo(connector));
			record.setCreationTime(time);
			record.setModificationAttributeTime(time);
			record.setModificationUserId(request.getUserID());
			record.setSessionId(request.getSessionID());
			record.setReplId(0);
			record.setReplNodeId(0);
			// Checked after the parent is set, so the check sees the new parent.
			checkNodeRecord(record);

			node = MtdCache.createNodeInstance(record);
			if (!record.isAttributesEmpty())
				node.load(null, record.createAttributesReader());
			Node.CreationArg arg = new Node.CreationArg();
			arg.identifier = node.getIdentName();
			arg.name = node.getName();
			arg.refNodeId = node.getRefNodeId();
			node.afterCreateNew(arg);
			node.setModificationAttributeTime(time);
			// The node row is created first; the content is written afterwards by a separate call
			// on its own connection.
			createNewNode(ssContext, connector, node, "Восстановление удаленного узла");
		} finally {
			connector.close();
		}
		if (content != null && content.length != 0)
			setNodeContent(ssContext, request, node.getId(), 0L, content, request.getUserID(), request.getSessionID(), request.security());
		return MtdEngine.<Node>getValidNode(node.getId());
	}

	/**
	 * Content of the newest creation or content change entry of the node history; null when none
	 * holds content.
	 */
	private static byte[] getLastHistoryContent(SSContext ssContext, DatabaseConnection connection, double nodeId) throws SQLException {
		PreparedStatement statement = connection.prepareStatement("MtdEngine.getLastHistoryContent",
			"select " + MetadataNodeReader.fieldRawContent + " from " + MetadataNodeReader.mtdTreeLogTableName +
			" where " + MetadataNodeReader.fieldNodeId + "=? and " + MetadataNodeReader.fieldOpCode + " in (?,?)" +
			" order by " + MetadataNodeReader.fieldOpTime + " desc, " + MetadataNodeReader.fieldId + " desc");
		try {
			statement.setDouble(1, nodeId);
			statement.setInt(2, 1);
			statement.setInt(3, 4);
			ResultSet resultSet = statement.executeQuery(ssContext);
			try {
				while (resultSet.next()) {
					byte[] content = resultSet.getBlobBytes(1);
					// Entries with empty content are skipped.
					if (content != null && content.length != 0)
						return content;
				}
			} finally {
				resultSet.close();
			}
		} finally {
			statement.close();
		}
		return null;
	}

	//---------------------------------------------------------------------------
	// lookups

	/**
	 * The cached node, null when there is none.
	 */
	public static Node getNode(double nodeId) {
		// A local copy, so the null check and the lookup use the same cache.
		MtdCache cache = mtdCache;
		return cache == null ? null : cache.getNode(nodeId);
	}

	public static Node getNodeByIdent(String ident) throws InformException {
		return getMtdCache().getNodes().getByIdent(ident);
	}

	/**
	 * The cached node; fails when there is none. The result is typed by the caller, as a node of
	 * the wrong class fails with ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Node> T getValidNode(double nodeId) throws InformException {
		Node node = getNode(nodeId);
		if (node == null)
			throw nodeError(nodeId, "не найден");
		// Unchecked cast; a node of the wrong class fails at the caller's assignment.
		return (T) node;
	}

	/**
	 * The node a link leads to, or the node itself.
	 */
	public static BasicNode getValidTranslatedNode(double nodeId) throws InformException {
		Node found = getValidNode(nodeId);
		BasicNode node = found.getRealNode();
		if (node == null)
			throw nodeError(nodeId, "ссылается на несуществующий узел");
		return node;
	}

	public static byte[] getNodeContent(double nodeId) throws InformException {
		return getValidTranslatedNode(nodeId).getContent();
	}

	public static ServerNode serverNode() throws InformException {
		Node node = getNode(CoreConsts.SERVER_NODE_ID);
		if (node instanceof ServerNode)
			return (ServerNode) node;
		throw new InformException("Не найден узел сервера");
	}

	/**
	 * Table that holds the content: the node history for a pinned entry, the tree otherwise.
	 */
	public static String getMtdTableName(boolean pinned) {
		return pinned ? MetadataNodeReader.mtdTreeLogTableName : MetadataNodeReader.mtdTreeTableName;
	}

	/**
	 * An account of the tree or, with the users table enabled, a user of that table; null when none.
	 */
	public static AccountNode getAccountNode(double nodeId) throws InformException {
		Node node = getNode(nodeId);
		if (node instanceof AccountNode)
			return (AccountNode) node;
		// The users table is consulted only when the tree has no node of this id. A tree node that
		// is not an account gives null.
		if (node == null)
			return getVirtualUser(nodeId);
		return null;
	}

	public static AccountNode getValidAccountNode(double nodeId) throws InformException {
		AccountNode node = getAccountNode(nodeId);
		if (node != null)
			return node;
		if (getNode(nodeId) != null)
			throw nodeError(nodeId, "не является учетной записью");
		throw nodeError(nodeId, "не найден");
	}

	public static UserNode getUserNode(double userId) throws InformException {
		Node node = getNode(userId);
		if (node instanceof UserNode)
			return (UserNode) node;
		if (node == null)
			return getVirtualUser(userId);
		return null;
	}

	private static UserNode getVirtualUser(double userId) throws InformException {
		if (!serverNode().descriptor().useUserTable)
			return null;
		try {
			Node node = VirtualUser.getUser(userId);
			return node instanceof UserNode ? (UserNode) node : null;
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw InformException.wrap(ex);
		}
	}

	/**
	 * The active user with exactly this name, looked up in the users table first when it is used.
	 */
	public static UserNode getUserNodeByName(String name) throws InformException {
		return getMtdCache().getNodes().getUserNodeByName(name, true);
	}

	/**
	 * The user of a domain login: names are compared ignoring case, and a login with a domain
	 * ("DOMAIN\\user", "user@domain") that matches no user is looked up without it. A user allowed to
	 * log in through Active Directory is preferred; two such users are an error.
	 */
	public static UserNode getAcitiveDirectoryUserNodes(String name) throws InformException {
		NodeHashTable nodes = getMtdCache().getNodes();
		UserNode[] users = nodes.findUsersIgnoreCase(name);
		// The domain is stripped only when the full login matched nobody.
		if (users.length == 0) {
			String shortName = withoutDomain(name);
			if (!shortName.equals(name))
				users = nodes.findUsersIgnoreCase(shortName);
		}
		UserNode found = null;
		for (UserNode user : users) {
			if (!user.isActiveDirectoryAuthorization())
				continue;
			if (found != null)
				throw new InformException("Найдено несколько пользователей AD с именем \"" + name + '"');
			found = user;
		}
		if (found != null)
			return found;
		// Without an Active Directory user, the first user found is returned.
		return users.length != 0 ? users[0] : null;
	}

	private static String withoutDomain(String name) {
		int i = name.lastIndexOf('\\');
		if (i >= 0)
			return name.substring(i + 1);
		i = name.indexOf('@');
		if (i > 0)
			return name.substring(0, i);
		return name;
	}

	public static double getUserIdByName(String name) throws InformException {
		return getMtdCache().getUserIdByName(name);
	}

	/**
	 * The user of the safe mode, kept only in the cache.
	 */
	public static UserNode createSafeModeUser() throws InformException {
		synchronized (cacheLock) {
			MtdCache cache = getMtdCache();
			Node node = cache.getNode(CoreConsts.SAFEMODE_USER_NODE_ID);
			// The cached user is reused only while its name matches the configured safe-mode name.
			if (node instanceof UserNode && Ini.SafeModeUserName.equals(node.getName()))
				return (UserNode) node;
			UserNode user = UserNode.createSafeModeUser();
			cache.put(user);
			return user;
		}
	}

	//---------------------------------------------------------------------------
	// texts

	/**
	 * Name of the node, null when it is not known.
	 */
	public static String tryGetNodeName(double nodeId) {
		Node node = getNode(nodeId);
		return node == null ? null : node.getName();
	}

	/**
	 * Name of the user, null when it is not known.
	 */
	public static String tryGetUserName(double userId) {
		try {
			AccountNode account = getAccountNode(userId);
			return account == null ? null : account.getName();
		} catch (Throwable ex) {
			return null;
		}
	}

	/**
	 * Appends "name" [id], or only [id] when the node is not known.
	 */
	public static void appendNodeNameForLog(StringBuilder out, double nodeId) {
		appendNameForLog(out, tryGetNodeName(nodeId), nodeId);
	}

	public static void appendUserNameForLog(StringBuilder out, double userId) {
		appendNameForLog(out, tryGetUserName(userId), userId);
	}

	private static void appendNameForLog(StringBuilder out, String name, double id) {
		if (name != null)
			out.append('"').append(name).append("\" ");
		out.append('[').append(NumberConverter.doubleToString(id)).append(']');
	}

	public static void throwError(double nodeId, String text) throws InformException {
		throw nodeError(nodeId, text);
	}

	/**
	 * Throws the message with the node named in the detail.
	 */
	public static void throwDetailError(String message, double nodeId) throws InformException {
		StringBuilder detail = new StringBuilder("Узел ");
		appendNodeNameForLog(detail, nodeId);
		throw new InformException(message + " [" + NumberConverter.doubleToString(nodeId) + ']').detail(detail.toString());
	}

	private static InformException nodeError(double nodeId, String text) {
		StringBuilder message = new StringBuilder("Узел ");
		appendNodeNameForLog(message, nodeId);
		message.append(' ').append(text.trim());
		return new InformException(message.toString());
	}

	//---------------------------------------------------------------------------
	// pins, failed logins, scheme locks

	/**
	 * Id of the history entry whose content the node shows, 0 when the node is not pinned.
	 */
	public static double getPin(double nodeId) {
		synchronized (pins) {
			Double pinId = pins.get(nodeId);
			return pinId == null ? 0.0 : pinId;
		}
	}

	public static void setPin(double nodeId, double pinId) {
		synchronized (pins) {
			// 0 means no pin, matching what getPin returns for an unpinned node.
			if (pinId == 0.0)
				pins.remove(nodeId);
			else
				pins.put(nodeId, pinId);
		}
	}

	/**
	 * A successful login clears the failures of the user, a failed one adds one.
	 */
	public static void registerFailedLoginCount(double userId, boolean success) {
		if (success)
			failedLogins.dropLogin(userId);
		else
			failedLogins.registerLogin(userId);
	}

	/**
	 * True when the user has failed to log in as many times as the server node allows; cause, when
	 * given, receives the count.
	 */
	public static boolean isFailedLoginCountExceed(double userId, LogContext.Builder cause) {
		int limit;
		try {
			limit = serverNode().descriptor().failedLoginCount;
		} catch (InformException ex) {
			return false;
		}
		// A limit of 0 or less disables the check. With a limit of 3, the third failure exceeds
		// it.
		if (limit <= 0)
			return false;
		int count = failedLogins.getCount(userId);
		if (count < limit)
			return false;
		if (cause != null)
			cause.append("failedLogins", (long) count);
		return true;
	}

	public static ArrayList<NodeLock> getUsersSchemeEdit(double nodeId) {
		return schemeLocks.getUsersSchemeEdit(nodeId);
	}

	public static Client getSchemeLocker(NodeLock lock) {
		return schemeLocks.getClient(lock);
	}

	/**
	 * Registers lock.client as an editor of the scheme node; a registered lock stays as it is.
	 */
	public static void regSchemeEdit(NodeLock lock) {
		schemeLocks.lock(lock);
	}

	public static void unregSchemeEdit(NodeLock lock) {
		schemeLocks.unlock(lock);
	}

	/**
	 * Drops every scheme edit registration of the client (when it closes).
	 */
	public static void unregAllSchemeEdit(Client client) {
		schemeLocks.unlockAll(client);
	}
}
