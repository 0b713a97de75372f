package inform.agent.mtd.nodes;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.mtd.AclEntry;
import inform.agent.mtd.LockEngine;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.request.NodeStatus;
import inform.agent.net.Client;
import inform.agent.net.Security;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.BitSet;

/**
 * Base of every metadata tree node. A cached node has no status and is never changed in place; a
 * change is made on a modifiable copy (see {@link ModifyNodeArg#modifyNode}) that records which
 * fields it changed, so that only those are written back to MTD_TREE.
 */
public abstract class Node implements DoubleHash.Entry {

	/** Link chains longer than this are treated as cycles. */
	protected static final int MAX_LINK_LOOPS = 32;

	// Change mask bits, see isNodeAttrChanged and getNodeChanges.
	protected static final int CH_NAME = 0x1;
	protected static final int CH_PARENT = 0x2;
	protected static final int CH_DESCRIPTION = 0x4;
	protected static final int CH_IDENT = 0x8;
	protected static final int CH_ORDER = 0x10;
	protected static final int CH_ATTRIBUTES = 0x20;
	protected static final int CH_OWNER = 0x40;
	protected static final int CH_TYPE = 0x80;
	protected static final int CH_SESSION = 0x100;
	protected static final int CH_CONTENT = 0x200;
	protected static final int CH_CONTENT_ATTR = 0x400;
	protected static final int CH_MOD_USER = 0x800;
	protected static final int CH_ATTR_TIME = 0x1000;
	protected static final int CH_CONTENT_TIME = 0x2000;
	protected static final int CH_AUDIT = 0x4000;
	protected static final int CH_SECURITY = 0x8000;
	protected static final int CH_CREATION_TIME = 0x10000;
	/** Bits that only record who and when, not what was changed. */
	private static final int CH_BOOKKEEPING = CH_SESSION | CH_MOD_USER | CH_ATTR_TIME | CH_CONTENT_TIME | CH_SECURITY;
	/** Everything a new node writes. */
	private static final int CH_CREATION = CH_NAME | CH_PARENT | CH_DESCRIPTION | CH_IDENT | CH_ORDER | CH_ATTRIBUTES
			| CH_OWNER | CH_TYPE | CH_SESSION | CH_MOD_USER | CH_ATTR_TIME | CH_CONTENT_TIME | CH_CREATION_TIME;

	// Attribute tags common to all nodes.
	private static final int TAG_UI_STYLE = 10;
	private static final int TAG_UI_IMAGE = 11;
	private static final int TAG_DEFAULT_ACTION = 13;
	private static final int TAG_DELETED_INFO = 15;
	private static final int TAG_AUDIT_EVENTS = 33;

	public Node(NodeRecord r) {
		id = r.getId();
		parentId = r.getParentId();
		type = r.getType();
		name = r.getName();
		identName = r.getIdentName();
		description = r.getDescription();
		ownerId = r.getOwnerId();
		orderNo = r.getOrderNo();
		creationTime = r.getCreationTime();
		modificationAttributeTime = r.getModificationAttributeTime();
		modificationContentTime = r.getModificationContentTime();
		modificationUserId = r.getModificationUserId();
		sessionId = r.getSessionId();
		applicationId = r.getApplicationId();
		applicationTime = r.getApplicationTime();
		replId = r.getReplId();
		replNodeId = r.getReplNodeId();
		contentAttr = r.getContentAttr();
		status = r.getStatus();
		// The attributes are parsed later (checkLoaded, initNode), once the subclass fields exist.
		pendingAttributes = r.getRawAttributes();
		// A zero application time stays 0 rather than being converted to a DateTime value.
		lastAccessTime = applicationTime == 0 ? 0 : DateTime.fromUnixTime(applicationTime);
	}

	// ---------------------------------------------------------------------------------------
	// Arguments
	// ---------------------------------------------------------------------------------------

	/**
	 * State of one modification: the copies made modifiable so far (written back together by
	 * MtdEngine.updateNodes), the parents whose child lists changed, and who makes the change.
	 */
	public static class ModifyNodeArg {

		public ModifyNodeArg(ServerSideHost ssHost, Connector connector, NodeStatus status, Security security) {
			this.ssHost = ssHost;
			this.connector = connector;
			this.status = status;
			this.security = security;
			// Without a host, the user and session stay 0.
			if (ssHost != null) {
				ssContext = ssHost.getSSContext();
				userId = ssHost.getUserID();
				sessionId = ssHost.getSessionID();
			}
			// Taken once, so that all content set in one modification shares one time.
			contentModificationTime = System.currentTimeMillis();
		}

		/**
		 * The modifiable copy of the node: the node itself when it already is one, the copy made
		 * earlier in this modification, or a new copy.
		 */
		@SuppressWarnings("unchecked")
		public <T extends Node> T modifyNode(T node) throws InformException {
			// A node with a status is already a modifiable copy; it is registered so that the
			// update writes it too.
			if (node.status != null) {
				if (modifiedNodes.get(node.getId()) != node)
					modifiedNodes.add(node);
				return node;
			}
			// A cached node gets one copy per modification, so repeated calls change the same
			// object.
			Node copy = modifiedNodes.get(node.getId());
			if (copy == null) {
				// The copy carries the status, so passing it in again returns it unchanged.
				copy = node.clone(Core.getApplicationId(), status);
				modifiedNodes.add(copy);
			}
			return (T) copy;
		}

		/**
		 * The node as this modification sees it: its modifiable copy when there is one.
		 */
		public Node getNode(double id) throws InformException {
			Node node = modifiedNodes.get(id);
			return node != null ? node : MtdEngine.getNode(id);
		}

		/**
		 * The real node behind a link (or the node itself), as this modification sees it.
		 */
		public BasicNode getTranslatedNode(double id) throws InformException {
			Node node = getNode(id);
			if (node == null)
				return null;
			BasicNode real = node.getRefNode();
			if (real == null)
				return null;
			// The target resolved through the cache may have a modifiable copy in this
			// modification; that copy wins.
			Node copy = modifiedNodes.get(real.getId());
			return copy instanceof BasicNode ? (BasicNode) copy : real;
		}

		public ServerSideHost ssHost;
		public SSContext ssContext;
		public final Connector connector;
		public final NodeStatus status;
		public final Security security;
		public TaggedReader in;
		public double userId;
		public double sessionId;
		/** Content time given to content set in this modification. */
		public long contentModificationTime;
		/** Content time the caller read; the update fails when another write came in between. 0 - no check. */
		public long contentStamp;
		public double replId;
		public double replNodeId;
		public String auditComment;
		public final DoubleHash<Node> modifiedNodes = new DoubleHash<>();
		public final DoubleSet modifiedParents = new DoubleSet();
	}

	/**
	 * Output of node information to a client.
	 */
	public static class NodeInfoArg {

		public NodeInfoArg(Connector connector, Security security, BitSet nodeTypeFilter, TaggedWriter out) {
			this.connector = connector;
			this.security = security;
			this.nodeTypeFilter = nodeTypeFilter;
			this.out = out;
		}

		/**
		 * Works through a connection the caller opened and closes.
		 */
		public NodeInfoArg(DatabaseConnection connection, Security security, BitSet nodeTypeFilter, TaggedWriter out) {
			// Closing the connector of this argument leaves the caller's connection open.
			this(new Borrowed(connection), security, nodeTypeFilter, out);
		}

		public final Connector connector;
		public final Security security;
		/** Node types whose presence below a node is reported; null - any child. */
		public final BitSet nodeTypeFilter;
		public final TaggedWriter out;
		/** Extra information wanted, for example 0x100 - user properties. */
		public int options;
	}

	/**
	 * Values a new node takes on creation.
	 */
	public static class CreationArg {
		public String name;
		public String identifier = "";
		public double refNodeId;
		/** The node is a copy of another one. */
		public boolean clone;
	}

	// ---------------------------------------------------------------------------------------
	// Identity and plain attributes
	// ---------------------------------------------------------------------------------------

	@Override
	public double key() {
		return id;
	}

	public double getId() {
		return id;
	}

	public double getParentId() {
		return parentId;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getIdentName() {
		return identName;
	}

	public String getDescription() {
		return description;
	}

	public double getOwnerId() {
		return ownerId;
	}

	public int getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(int orderNo) {
		// An unchanged value sets no change bit, so isNodeChangeMask and the write-back stay
		// exact.
		if (this.orderNo == orderNo)
			return;
		this.orderNo = orderNo;
		changeMask |= CH_ORDER;
	}

	public long getCreationTime() {
		return creationTime;
	}

	/**
	 * Creation time read from the attributes of old nodes, as a DateTime value.
	 */
	protected void loadedCreationTime(double dateTime) {
		// Old attributes hold a DateTime value, while the long time fields hold
		// System.currentTimeMillis values.
		creationTime = DateTime.toUnixTime(dateTime);
	}

	public long getModificationAttributeTime() {
		return modificationAttributeTime;
	}

	public void setModificationAttributeTime(long time) {
		modificationAttributeTime = time;
		changeMask |= CH_ATTR_TIME;
	}

	public long getModificationContentTime() {
		return modificationContentTime;
	}

	/**
	 * Sets no change bit; the content time is written back only when setContentModified marked it.
	 */
	public void setModificationContentTime(long time) {
		modificationContentTime = time;
	}

	/**
	 * The later of the attribute and content modification times.
	 */
	public long lastModificationTime() {
		// For example, attribute time 1000 and content time 2500 give 2500.
		return Math.max(getModificationAttributeTime(), getModificationContentTime());
	}

	public double getModificationUserId() {
		return modificationUserId;
	}

	protected void setContentModificationUser(double userId) {
		modificationUserId = userId;
		changeMask |= CH_MOD_USER;
	}

	public double getSessionId() {
		return sessionId;
	}

	public double getReplNodeId() {
		return replNodeId;
	}

	public void setReplId(double replId) {
		this.replId = replId;
	}

	/**
	 * Time the node was last written by an agent application, as a DateTime value.
	 */
	public double getLastAccessTime() {
		return lastAccessTime;
	}

	public int getUiStyle() {
		return uiStyle;
	}

	public int getUiImageId() {
		return uiImageId;
	}

	public int getDefaultAction() {
		return defaultAction;
	}

	public boolean isAuditEvents() {
		return auditEvents;
	}

	/**
	 * The node a reference points to; a plain node refers to itself.
	 */
	public double getRefNodeId() {
		return getId();
	}

	public String toLogString() {
		return "\"" + getName() + "\" [" + NumberConverter.doubleToString(getId()) + ']';
	}

	protected void setDescription(String description) throws InformException {
		// Null counts as empty, so null over "" is no change.
		if (description == null)
			description = "";
		if (description.equals(this.description))
			return;
		this.description = description;
		changeMask |= CH_DESCRIPTION;
	}

	/**
	 * Sets the ident name. A name that is not an identifier or belongs to another node is refused
	 * (strict) or dropped.
	 */
	private void setIdentName(String ident, boolean strict) throws InformException {
		if (ident == null)
			ident = "";
		// Surrounding blanks are dropped before the comparison, so " a " over "a" is no change.
		ident = ident.trim();
		if (ident.equals(identName))
			return;
		// An empty ident name clears it and needs no check.
		if (!ident.isEmpty()) {
			String error = null;
			if (!isIdentifier(ident))
				error = "Недопустимый идентификатор узла \"" + ident + "\"";
			else {
				Node other = MtdEngine.getNodeByIdent(ident);
				// The node may keep its own ident name; only another node holding it is a
				// conflict.
				if (other != null && other.getId() != getId())
					error = "Идентификатор \"" + ident + "\" уже назначен узлу " + other.toLogString();
			}
			if (error != null) {
				if (strict)
					throw new InformException(error);
				// When not strict, a refused name clears the ident name instead of failing the
				// modification.
				ident = "";
			}
		}
		identName = ident;
		changeMask |= CH_IDENT;
	}

	/**
	 * First char a letter or '_', the rest letters, digits or '_'; any Unicode letter counts.
	 * "_a1" passes, "1a" and "a-b" do not.
	 */
	private static boolean isIdentifier(String s) {
		if (s.isEmpty() || !(Character.isLetter(s.charAt(0)) || s.charAt(0) == '_'))
			return false;
		for (int i = 1; i < s.length(); i += 1) {
			char c = s.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_')
				return false;
		}
		return true;
	}

	/**
	 * The record of the node as it stands now.
	 */
	public void getNodeRecord(NodeRecord r) throws InformException {
		r.setId(id);
		r.setParentId(parentId);
		r.setType(type);
		r.setName(name);
		r.setIdentName(identName);
		r.setDescription(description);
		r.setOwnerId(ownerId);
		r.setOrderNo(orderNo);
		r.setCreationTime(creationTime);
		r.setModificationAttributeTime(getModificationAttributeTime());
		r.setModificationContentTime(getModificationContentTime());
		r.setModificationUserId(modificationUserId);
		r.setSessionId(sessionId);
		r.setApplicationId(applicationId);
		r.setApplicationTime(applicationTime);
		r.setReplId(replId);
		r.setReplNodeId(replNodeId);
		// The attributes are serialized from the current fields, not taken from the record the
		// node was built from.
		r.setRawAttributes(getRawAttributes());
		r.setContentAttr(contentAttr);
	}

	/**
	 * Same fields as NodeRecord.isSame compares.
	 */
	public boolean isSame(NodeRecord r) throws InformException {
		NodeRecord own = new NodeRecord();
		getNodeRecord(own);
		return own.isSame(r);
	}

	// ---------------------------------------------------------------------------------------
	// Loading and storing attributes
	// ---------------------------------------------------------------------------------------

	/**
	 * Reads the stored attributes. The cache argument is passed on to loadTag; it may be null.
	 */
	public void load(MtdCache mtdCache, TaggedReader in) throws InformException {
		// The raw bytes are dropped first; the fields become the only copy of the attributes.
		synchronized (this) {
			pendingAttributes = null;
		}
		try {
			// Tags are applied over the current fields, so a field whose tag is absent keeps its
			// value.
			while (in.next())
				loadTag(mtdCache, in);
		} catch (IOException ex) {
			throw InformException.wrap(ex);
		} catch (InterruptedException ex) {
			// The interrupt flag is restored so that callers further up still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw InformException.wrap(ex);
		}
		afterLoad();
	}

	/**
	 * Parses the attributes of the record the node was built from, if not done yet.
	 */
	public void checkLoaded() throws InformException {
		// Parsing under the lock keeps two threads from parsing the same bytes at once.
		synchronized (this) {
			if (loaded)
				return;
			loadAttributes(null, pendingAttributes);
		}
	}

	private void loadAttributes(MtdCache mtdCache, byte[] attributes) throws InformException {
		// No attributes still counts as loaded, so checkLoaded does not come back here.
		if (attributes == null || attributes.length == 0) {
			synchronized (this) {
				pendingAttributes = null;
			}
			afterLoad();
		} else
			load(mtdCache, new TaggedReader(attributes));
	}

	/**
	 * Called for every node once the whole cache is read: loads the attributes and assigns the
	 * name, which may depend on other nodes.
	 */
	public void initNode(MtdCache mtdCache) throws InterruptedException, InformException {
		byte[] attributes;
		boolean needLoad;
		synchronized (this) {
			// The flag and the bytes are read together under the lock; the parsing itself runs
			// outside it.
			needLoad = !loaded;
			attributes = pendingAttributes;
		}
		if (needLoad)
			loadAttributes(mtdCache, attributes);
		// The name is assigned after the attributes, so that an override of assignName can use
		// them.
		assignName(mtdCache, name);
	}

	protected void assignName(MtdCache mtdCache, String name) {
		this.name = name == null ? "" : name;
	}

	/**
	 * Tags not listed here are ignored; subclasses handle their own tags.
	 */
	protected void loadTag(MtdCache mtdCache, TaggedReader in) throws InformException, IOException, InterruptedException {
		switch (in.getCurrentTag()) {
		case TAG_UI_STYLE:
			uiStyle = in.getInt();
			break;
		case TAG_UI_IMAGE:
			uiImageId = in.getInt();
			break;
		case TAG_DEFAULT_ACTION:
			defaultAction = in.getInt();
			break;
		case TAG_DELETED_INFO:
			// previous parent and the user who moved the node to the trash
			deletedInfo = in.getRaw();
			break;
		case TAG_AUDIT_EVENTS:
			auditEvents = in.getBoolean();
			break;
		}
	}

	/**
	 * Called when the attributes are in place.
	 */
	protected void afterLoad() throws InformException {
		// This is the only place that sets loaded; an override that does not reach it leaves the
		// node to be parsed again.
		loaded = true;
	}

	public void storeAttributes(TaggedWriter out) throws InformException, IOException {
		storeCommonAttributes(out);
		// The trash info is stored only while the node sits directly in the trash (node 1).
		if (deletedInfo != null && parentId == 1.0)
			out.putRaw(TAG_DELETED_INFO, deletedInfo);
	}

	private void storeCommonAttributes(TaggedWriter out) throws IOException {
		// Zero and false are not written; loading leaves such fields at their defaults, so they
		// come back the same.
		if (uiStyle != 0)
			out.putInt32(TAG_UI_STYLE, uiStyle);
		if (uiImageId != 0)
			out.putInt32(TAG_UI_IMAGE, uiImageId);
		if (defaultAction != 0)
			out.putInt32(TAG_DEFAULT_ACTION, defaultAction);
		if (auditEvents)
			out.putBool(TAG_AUDIT_EVENTS, true);
	}

	/**
	 * The stored form of the attributes (MTD_TREE attributes column).
	 */
	public byte[] getRawAttributes() throws InformException {
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			TaggedWriter out = new TaggedWriter(data);
			storeAttributes(out);
			out.flush();
			return data.toByteArray();
		} catch (IOException ex) {
			throw InformException.wrap(ex);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Content
	// ---------------------------------------------------------------------------------------

	/**
	 * Drops what was taken from the content: the content attribute is rebuilt by createContentAttr.
	 */
	public void invalidateContent() {
		contentAttr = null;
	}

	/**
	 * A node without a content cache keeps the content time of the record; returns whether cached
	 * content was dropped.
	 */
	public boolean dropContentIfNeed(NodeRecord r) {
		// Takes the record's content time as is and sets no change bit.
		setModificationContentTime(r.getModificationContentTime());
		return false;
	}

	/**
	 * Whether the node takes content (replication, uploads). A plain node has none.
	 */
	public boolean isContentApplicable() {
		return false;
	}

	/**
	 * Content set in this modification; null when the content is unchanged or the node has none.
	 */
	public byte[] getModifiedContent() throws InformException {
		return null;
	}

	/**
	 * Only node kinds that derive an attribute from their content need one.
	 */
	public boolean needCreateContentAttr() {
		return false;
	}

	public byte[] createContentAttr() {
		return contentAttr;
	}

	/**
	 * The content with node references remapped; null when the node has no content.
	 */
	public abstract byte[] replaceDependencies(Correlations dependencies, byte[] content) throws InformException;

	/**
	 * Number of records kept by the node; a node other than a table keeps none.
	 */
	public int getRecordCount() {
		return 0;
	}

	/**
	 * Throws when another session holds the lock of the node (sessionId 0 - any session).
	 */
	public void lockBarrier(double sessionId) throws InformException {
		// A non-null locker means the lock belongs to someone else; throwNode reports it.
		LockEngine.Locker locker = LockEngine.getNodeLocker(getId(), 0.0, sessionId);
		if (locker != null)
			locker.throwNode(this);
	}

	// ---------------------------------------------------------------------------------------
	// References and hierarchy
	// ---------------------------------------------------------------------------------------

	protected abstract BasicNode getRefNode(int loops) throws InformException;

	public abstract BasicNode getRealNode(int loops) throws InformException;

	/**
	 * The node behind the links, null when it cannot be resolved.
	 */
	public BasicNode getRefNode() throws InformException {
		return getRefNode(MAX_LINK_LOOPS);
	}

	/**
	 * The node behind the links; throws when it cannot be resolved.
	 */
	public BasicNode getRealNode() throws InformException {
		return getRealNode(MAX_LINK_LOOPS);
	}

	public abstract double[] getChildren(Connector connector) throws InformException;

	/**
	 * Children of the given types, or having such nodes below them; all children when the filter
	 * is null.
	 */
	public double[] getChildren(Connector connector, BitSet nodeTypeFilter) throws InformException {
		if (nodeTypeFilter == null)
			return getChildren(connector);
		try {
			return getFilteredChildren(connector, nodeTypeFilter);
		} catch (SQLException ex) {
			throw InformException.wrap(ex);
		}
	}

	/**
	 * Children of the given types with the requested access, or having such nodes below them.
	 */
	public double[] getChildrenByFilters(Connector connector, BitSet nodeTypeFilter, int requestedAccess, Security security) throws InformException {
		// A null filter becomes all types 0..1023 instead of the unfiltered path, so the access
		// check still applies.
		if (nodeTypeFilter == null) {
			nodeTypeFilter = new BitSet();
			nodeTypeFilter.set(0, 1024);
		}
		try {
			return getFilteredChildren(connector, nodeTypeFilter, requestedAccess, security);
		} catch (SQLException ex) {
			throw InformException.wrap(ex);
		}
	}

	/**
	 * Same through a connection the caller opened and closes.
	 */
	public double[] getChildrenByFilters(DatabaseConnection connection, BitSet nodeTypeFilter, int requestedAccess, Security security) throws InformException {
		return getChildrenByFilters(new Borrowed(connection), nodeTypeFilter, requestedAccess, security);
	}

	/**
	 * A connector over a connection that belongs to the caller: closing it leaves the connection
	 * open.
	 */
	private static class Borrowed extends Connector {
		Borrowed(DatabaseConnection connection) {
			this.connection = connection;
		}

		@Override
		public DatabaseConnection connection() throws SQLException {
			// Once the connector is closed, the connection cannot be reached through it.
			if (closed)
				throw new SQLException("Подключение к метабазе закрыто");
			return connection;
		}

		@Override
		public void markAsReadonly() {
			connection.markAsReadonly();
		}

		@Override
		public void close() {
			// Only this connector is marked closed; the connection stays with its owner.
			closed = true;
		}

		private final DatabaseConnection connection;
		private boolean closed;
	}

	public boolean hasChilldren(Connector connector) throws InformException {
		return getChildren(connector).length != 0;
	}

	protected abstract boolean hasFilteredChildren(Connector connector, BitSet nodeTypeFilter, DoubleSet processedNodes) throws InformException, SQLException;

	protected abstract boolean hasFilteredChildren(Connector connector, BitSet nodeTypeFilter, int requestedAccess, Security security, DoubleSet processedNodes) throws InformException, SQLException;

	protected abstract double[] getFilteredChildren(Connector connector, BitSet nodeTypeFilter) throws InformException, SQLException;

	protected abstract double[] getFilteredChildren(Connector connector, BitSet nodeTypeFilter, int requestedAccess, Security security) throws InformException, SQLException;

	public abstract void setChildrenCache(double[] childrenCache);

	public void dropChildrenCache() {
		setChildrenCache(null);
	}

	public abstract String getNewChildName(Connector connector, String name) throws InformException;

	/**
	 * Collects the descendants of the given types (all when the filter is null) depth first;
	 * nodes in excludeNodes are skipped with their subtrees.
	 */
	public void enumerateChildren(Connector connector, BitSet nodeTypeFilter, DoubleSet children, DoubleSet excludeNodes, DoubleList orderedChildren)
			throws InformException, SQLException {
		for (double childId : getChildren(connector)) {
			// An excluded node is skipped together with its whole subtree.
			if (excludeNodes != null && excludeNodes.contains(childId))
				continue;
			Node child = MtdEngine.getNode(childId);
			// An id with no node behind it is skipped.
			if (child == null)
				continue;
			if (nodeTypeFilter == null || nodeTypeFilter.get(child.getType())) {
				// A node collected already is not descended into again.
				if (!children.add(childId))
					continue;
				if (orderedChildren != null)
					orderedChildren.add(childId);
			}
			// A node of another type is not collected but is still searched, so matching nodes
			// below it are found.
			child.enumerateChildren(connector, nodeTypeFilter, children, excludeNodes, orderedChildren);
		}
	}

	/**
	 * Writes the node id under the tag attr when the content of the node refers to dependedId.
	 */
	public abstract void enumerateDependedOn(double dependedId, Connector connector, int attr, TaggedWriter out)
			throws IOException, SQLException, InterruptedException;

	public boolean isInTrash() {
		return parentId == 1.0;
	}

	public boolean isInTrashRecursive() throws InformException {
		return isInTrashRecursive(MtdEngine.getMtdCache());
	}

	/**
	 * Whether the trash (node 1) is among the ancestors.
	 */
	public boolean isInTrashRecursive(MtdCache mtdCache) throws InformException {
		Node node = this;
		// Stops at the root (id 0); the 1024 limit ends the walk on a parent cycle.
		for (int level = 0; level < 1024 && node.getId() != 0.0; level += 1) {
			if (node.getParentId() == 1.0)
				return true;
			node = mtdCache.getNode(node.getParentId());
			// A missing ancestor ends the walk: not in the trash.
			if (node == null)
				return false;
		}
		return false;
	}

	/**
	 * Whether rootId is the node itself or one of its ancestors.
	 */
	public boolean isChildOf(double rootId, MtdCache mtdCache) throws InformException {
		Node node = this;
		for (int level = 0; level < 1024 && node != null; level += 1) {
			// The node itself counts, so isChildOf(getId()) is true.
			if (node.getId() == rootId)
				return true;
			if (node.getId() == 0.0)
				return false;
			node = mtdCache.getNode(node.getParentId());
		}
		return false;
	}

	/**
	 * Number of ancestors up to the root.
	 */
	public int calcLevel() throws InformException {
		// For example, a direct child of the root (id 0) gives 1 and the root gives 0; a missing
		// ancestor stops the count.
		int level = 0;
		Node node = this;
		while (node.getId() != 0.0 && level < 1024) {
			node = MtdEngine.getNode(node.getParentId());
			if (node == null)
				break;
			level += 1;
		}
		return level;
	}

	/**
	 * Ids from rootNodeId (or the top ancestor reached when rootNodeId is not an ancestor) down to
	 * the node itself.
	 */
	public double[] getNodeIDPath(double rootNodeId) throws InformException {
		// Collected from the node upwards, then reversed: node 7 under 5 under root 0 gives {0, 5,
		// 7}.
		DoubleList up = new DoubleList(16);
		Node node = this;
		while (node != null && up.size() < 1024) {
			up.add(node.getId());
			if (node.getId() == rootNodeId || node.getId() == 0.0)
				break;
			node = MtdEngine.getNode(node.getParentId());
		}
		int n = up.size();
		double[] path = new double[n];
		for (int i = 0; i < n; i += 1)
			path[i] = up.get(n - 1 - i);
		return path;
	}

	/**
	 * Appends "/name" for each ancestor from the top down; the node itself is appended only when
	 * level is not 0.
	 */
	public void getNodeStringPath(int level, StringBuilder path) throws InformException {
		// The root stops the recursion, but its own name is appended when level > 0: c under b
		// under the root gives "/" + root name + "/b".
		if (getId() != 0.0 && level < 1024) {
			Node parent = MtdEngine.getNode(getParentId());
			if (parent != null)
				parent.getNodeStringPath(level + 1, path);
		}
		if (level > 0)
			path.append('/').append(getName());
	}

	// ---------------------------------------------------------------------------------------
	// Client information
	// ---------------------------------------------------------------------------------------

	public void getNodeInfo(NodeInfoArg arg) throws InformException, IOException, SQLException, InterruptedException {
		TaggedWriter out = arg.out;
		out.putDouble(1, getId());
		out.putInt32(2, getType());
		out.putDouble(3, getParentId());
		out.putAnsi(4, getName());
		if (uiStyle != 0)
			out.putInt32(8, uiStyle);
		if (uiImageId != 0)
			out.putInt32(9, uiImageId);
		out.putAnsiIf(12, getDescription());
		out.putAnsiIf(13, getIdentName());
		if (defaultAction != 0)
			out.putInt32(16, defaultAction);
		out.putInt32(18, arg.security.accessMask(this));
		out.putDouble(46, DateTime.fromUnixTime(getCreationTime()));
		out.putDouble(47, DateTime.fromUnixTime(getModificationContentTime()));
		out.putDouble(54, getModificationUserId());
		out.putDouble(48, DateTime.fromUnixTime(getModificationAttributeTime()));
		out.putDouble(49, getLastAccessTime());
		// Reported as on when auditing is switched on for everything.
		out.putBool(56, isAuditEvents() || Ini.AuditAll);
		// Tag 43 packs creation, content modification and last access times as three little-endian
		// doubles, 24 bytes.
		ByteArrayOutputStream nodeTime = new ByteArrayOutputStream();
		LittleEndianDataOutputStream data = new LittleEndianDataOutputStream(nodeTime);
		data.writeDouble(DateTime.fromUnixTime(getCreationTime()));
		data.writeDouble(DateTime.fromUnixTime(getModificationContentTime()));
		data.writeDouble(getLastAccessTime());
		data.flush();
		out.putRaw(43, nodeTime);
	}

	/**
	 * Describes a child of this node; a node that is not the child's parent describes nothing.
	 */
	public void getChildInfo(Node child, NodeInfoArg arg) throws InformException, IOException, SQLException, InterruptedException {
		if (child.getParentId() != getId())
			return;
		child.getNodeInfo(arg);
	}

	public abstract void getAclContent(TaggedWriter out) throws InformException;

	// ---------------------------------------------------------------------------------------
	// Replication
	// ---------------------------------------------------------------------------------------

	/**
	 * Writes the node for replication; mask bit 1 - the name, 4 - ACLs, 8 - the content, 0x100 -
	 * the child list. Returns the pin the content was taken from.
	 */
	public double replicationStore(TaggedWriter out, int mask, Connector connector, Client client) throws InformException, IOException {
		replicationStoreAttributes(mask, out, connector, client);
		// Without content (mask bit 8) the returned pin is 0.
		if ((mask & 8) != 0)
			return replicationStoreContent(out, connector);
		return 0;
	}

	protected void replicationStoreAttributes(int mask, TaggedWriter out, Connector connector, Client client) throws InformException, IOException {
		// The tags written here are the ones loadReplicationTag reads back (3, 22, 23, 25 and the
		// common ones); the two must stay in step.
		if ((mask & 1) != 0)
			out.putString(3, getName());
		out.putDouble(22, getParentId());
		if (!getIdentName().isEmpty())
			out.putString(23, getIdentName());
		out.putInt32(25, getOrderNo());
		storeCommonAttributes(out);
	}

	protected abstract double replicationStoreContent(TaggedWriter out, Connector connector) throws InformException, IOException;

	public void loadReplicationTag(int tag, ModifyNodeArg arg, int mask) throws IOException, InformException, SQLException {
		// Only a modifiable copy may be changed.
		assert status != null;
		TaggedReader in = arg.in;
		switch (tag) {
		case 3:
			// The name is taken only when the mask asks for it, as on the storing side.
			if ((mask & 1) != 0)
				changeName(in.getString(), arg);
			break;
		case 9:
			setDescription(in.getString());
			break;
		case 22:
			changeParent(in.getDouble(), arg);
			break;
		case 23:
			// Not strict: an ident name that cannot be used is dropped rather than failing the
			// replication.
			setIdentName(in.getString(), false);
			break;
		case 25:
			setOrderNo(in.getInt());
			break;
		case TAG_UI_STYLE:
			uiStyle = in.getInt();
			setAttrModified();
			break;
		case TAG_UI_IMAGE:
			uiImageId = in.getInt();
			setAttrModified();
			break;
		case TAG_DEFAULT_ACTION:
			defaultAction = in.getInt();
			setAttrModified();
			break;
		case TAG_AUDIT_EVENTS:
			setAuditEvents(in.getBoolean());
			break;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Modification
	// ---------------------------------------------------------------------------------------

	/**
	 * Applies one tag of a node modification request.
	 */
	public void loadModifyTag(int tag, ModifyNodeArg arg) throws IOException, InformException, SQLException {
		assert status != null;
		TaggedReader in = arg.in;
		// These tag numbers differ from the replication ones: here 3 is the parent and 4 the name.
		switch (tag) {
		case 3:
			changeParent(in.getDouble(), arg);
			break;
		case 4:
			changeName(in.getString(), arg);
			break;
		case 8:
			uiStyle = in.getInt();
			setAttrModified();
			break;
		case 9:
			uiImageId = in.getInt();
			setAttrModified();
			break;
		case 11: {
			// place after the given sibling (0 - first)
			double precedingId = in.getDouble();
			// The parent is looked up through arg, so a copy already changed in this modification
			// is used; a parent that is not a BasicNode ignores the move.
			Node parent = arg.getNode(getParentId());
			if (parent instanceof BasicNode)
				((BasicNode) parent).moveNodeAfter(this, precedingId, arg);
			break;
		}
		case 12:
			setDescription(in.getString());
			break;
		case 13:
			// Strict: a client request with a bad or taken ident name fails.
			setIdentName(in.getString(), true);
			break;
		case 16:
			defaultAction = in.getInt();
			setAttrModified();
			break;
		case 29:
			// Only kept in arg; setNodeChangingProps stamps it onto every node of the
			// modification.
			arg.replId = in.getDouble();
			break;
		case 56:
			setAuditEvents(in.getBoolean());
			break;
		}
	}

	private void setAuditEvents(boolean value) {
		if (auditEvents == value)
			return;
		auditEvents = value;
		// The flag is stored in the attributes, so the attributes are marked too.
		changeMask |= CH_AUDIT | CH_ATTRIBUTES;
	}

	public void changeName(String newName, ModifyNodeArg arg) throws InformException {
		assert status != null;
		if (Strings.isVoid(newName))
			throw new InformException("Имя узла не может быть пустым");
		// An unchanged name sets no change bit.
		if (newName.equals(name))
			return;
		name = newName;
		changeMask |= CH_NAME;
	}

	/**
	 * Moves the node under another parent, last among its new siblings. Moving to the trash (node
	 * 1) remembers the previous parent and the user.
	 */
	public void changeParent(double newParentId, ModifyNodeArg arg) throws InformException, SQLException {
		assert status != null;
		if (newParentId == parentId)
			return;
		Node newParent = arg.getNode(newParentId);
		if (newParent == null)
			throw new InformException("Узел [" + NumberConverter.doubleToString(newParentId) + "] не найден");
		if (!(newParent instanceof BasicNode))
			throw new InformException("Узел " + newParent.toLogString() + " не может быть родительским");
		// Walks up from the new parent through arg, so moves already made in this modification
		// count; meeting this node means it would become its own ancestor.
		for (Node n = newParent; n != null && n.getId() != 0.0; n = arg.getNode(n.getParentId())) {
			if (n.getId() == getId())
				throw new InformException("Невозможно перенести узел " + toLogString() + " в собственный дочерний узел");
		}
		double oldParentId = parentId;
		// Asked before parentId changes; the node goes last among its new siblings.
		int newOrderNo = ((BasicNode) newParent).getNewOrderNo(arg.connector);
		parentId = newParentId;
		changeMask |= CH_PARENT;
		setOrderNo(newOrderNo);
		if (newParentId == 1.0) {
			// Two little-endian doubles, 16 bytes: the previous parent, then the user who made the
			// move.
			deletedInfo = LittleEndian.doubleArrayToBinary(new double[] { oldParentId, arg.userId });
			setAttrModified();
		} else if (deletedInfo != null) {
			deletedInfo = null;
			setAttrModified();
		}
		// Both parents are recorded so that the child lists of both are refreshed.
		arg.modifiedParents.add(oldParentId);
		arg.modifiedParents.add(newParentId);
	}

	/**
	 * Replaces the attributes by the given stored form (for example with node references
	 * remapped), made by the session at the given time.
	 */
	public void changeNodeAttributes(double sessionId, byte[] attributes, long modificationTime) throws InformException {
		assert status != null;
		// Parsed over the current fields, so a field whose tag is absent from the new form keeps
		// its value.
		load(null, new TaggedReader(attributes));
		if (this.sessionId != sessionId) {
			this.sessionId = sessionId;
			changeMask |= CH_SESSION;
		}
		setAttrModified();
		setModificationAttributeTime(modificationTime);
	}

	/**
	 * Called for every node of a modification before it is written: stamps the session and the
	 * replication the change comes from.
	 */
	public void setNodeChangingProps(ModifyNodeArg arg) throws InformException {
		assert status != null;
		if (sessionId != arg.sessionId) {
			sessionId = arg.sessionId;
			changeMask |= CH_SESSION;
		}
		// Always overwritten, with 0 when the modification gives none; replNodeId changes only
		// when one is given.
		replId = arg.replId;
		if (arg.replNodeId != 0)
			replNodeId = arg.replNodeId;
		// The content user is recorded only when the content itself changed.
		if (isNodeAttrChanged(CH_CONTENT))
			setContentModificationUser(arg.userId);
	}

	/**
	 * Drops the own ACLs of the subtree. A node without an ACL and children of its own (a link:
	 * its ACL and children are those of the target, outside this subtree) has nothing to drop.
	 */
	protected void dropChildrenAcl(ModifyNodeArg arg) throws InformException {
	}

	/**
	 * Replaces the entry in the own ACLs of the subtree. A node without an ACL and children of its
	 * own (a link) passes nothing on.
	 */
	public void redistributeAcl(AclEntry aclEntry, ModifyNodeArg arg) throws InformException {
	}

	protected void setAttrModified() {
		changeMask |= CH_ATTRIBUTES;
	}

	/**
	 * An attribute change that counts as a modification of the node; aclChanged - the change
	 * affects access rights.
	 */
	protected void setSignificantAttrModified(boolean aclChanged) {
		// Unlike setAttrModified, this moves the attribute time to now.
		changeMask |= CH_ATTRIBUTES;
		if (aclChanged)
			changeMask |= CH_SECURITY;
		setModificationAttributeTime(System.currentTimeMillis());
	}

	protected void setContentModified() {
		// The content time bit makes getNodeChanges write the content time.
		changeMask |= CH_CONTENT | CH_CONTENT_TIME;
	}

	protected void setContentAttrModified() {
		changeMask |= CH_CONTENT_ATTR;
	}

	public boolean isNodeAttrChanged(int bits) {
		return (changeMask & bits) != 0;
	}

	/**
	 * Whether exactly these changes were made, leaving aside who and when.
	 */
	public boolean isNodeChangeMask(int mask) {
		// Session, user, times and security are left out: a name change made by some session
		// matches isNodeChangeMask(CH_NAME).
		return (changeMask & ~CH_BOOKKEEPING) == mask;
	}

	/**
	 * Fields changed in this modification.
	 */
	public void getNodeChanges(MetadataNodeReader.NodeChanges changes) throws InformException {
		if (isNodeAttrChanged(CH_NAME))
			changes.setName(name);
		if (isNodeAttrChanged(CH_PARENT))
			changes.setParentId(parentId);
		if (isNodeAttrChanged(CH_DESCRIPTION))
			changes.setDescription(description);
		if (isNodeAttrChanged(CH_IDENT))
			changes.setIdentName(identName);
		if (isNodeAttrChanged(CH_ORDER))
			changes.setOrderNo(orderNo);
		if (isNodeAttrChanged(CH_TYPE))
			changes.setType(type);
		if (isNodeAttrChanged(CH_OWNER))
			changes.setOwnerId(ownerId);
		// the ACL is kept in the attributes; a change of it (redistributeAcl) only moves the attribute time
		if (isNodeAttrChanged(CH_ATTRIBUTES | CH_AUDIT | CH_SECURITY | CH_ATTR_TIME))
			changes.setRawAttributes(getRawAttributes());
		if (isNodeAttrChanged(CH_CONTENT_ATTR))
			changes.setContentAttr(contentAttr == null ? new byte[0] : contentAttr);
		if (isNodeAttrChanged(CH_CREATION_TIME))
			changes.setCreationTime(creationTime);
		if (isNodeAttrChanged(CH_ATTR_TIME))
			changes.setModificationAttributeTime(getModificationAttributeTime());
		if (isNodeAttrChanged(CH_CONTENT | CH_CONTENT_TIME))
			changes.setModificationContentTime(getModificationContentTime());
		if (isNodeAttrChanged(CH_MOD_USER))
			changes.setModificationUserId(modificationUserId);
		if (isNodeAttrChanged(CH_SESSION))
			changes.setSessionId(sessionId);
	}

	/**
	 * All fields of a new node except the id, with its content.
	 */
	public void getCreationChanges(MetadataNodeReader.NodeChanges changes) throws InformException {
		changes.setParentId(parentId);
		changes.setType(type);
		changes.setName(name);
		changes.setIdentName(identName);
		changes.setDescription(description);
		changes.setOwnerId(ownerId);
		changes.setOrderNo(orderNo);
		changes.setCreationTime(creationTime);
		changes.setModificationAttributeTime(getModificationAttributeTime());
		changes.setModificationContentTime(getModificationContentTime());
		changes.setModificationUserId(modificationUserId);
		changes.setSessionId(sessionId);
		changes.setRawAttributes(getRawAttributes());
		if (contentAttr != null)
			changes.setContentAttr(contentAttr);
		changes.setReplId(replId);
		changes.setReplNodeId(replNodeId);
		byte[] content = getModifiedContent();
		if (content != null) {
			changes.setContent(content);
			// Marked as changed so that later isNodeAttrChanged(CH_CONTENT) checks see the
			// content.
			changeMask |= CH_CONTENT;
		}
	}

	/**
	 * The modification was written: the node becomes the cached state.
	 */
	public void applyChanges() {
		// Checked before changeMask is cleared below.
		if (isNodeAttrChanged(CH_SECURITY))
			AccountNode.invalidateSecurity();
		// Without a status the node is cached again, so the next modifyNode copies it.
		status = null;
		changeMask = 0;
		applicationTime = System.currentTimeMillis();
		lastAccessTime = DateTime.fromUnixTime(applicationTime);
	}

	/**
	 * A new instance of the same class with the same state and the given status.
	 */
	public Node clone(double applicationId, NodeStatus status) throws InformException {
		NodeRecord r = new NodeRecord(status);
		getNodeRecord(r);
		r.setApplicationId(applicationId);
		Node n;
		try {
			// Every subclass needs a public constructor taking a NodeRecord; a failure inside it
			// is reported as its own cause.
			n = getClass().getConstructor(NodeRecord.class).newInstance(r);
		} catch (InvocationTargetException ex) {
			throw InformException.wrap(ex.getCause());
		} catch (ReflectiveOperationException ex) {
			throw InformException.wrap(ex);
		}
		// Parsed at once, so the copy is loaded before it is changed.
		n.loadAttributes(null, r.getRawAttributes());
		n.lastAccessTime = lastAccessTime;
		return n;
	}

	/**
	 * A node made by the server itself (not read from the metabase): it has no attributes to read
	 * and all its fields are new.
	 */
	public void afterCreateSystem() throws InformException {
		synchronized (this) {
			pendingAttributes = null;
		}
		afterLoad();
		changeMask |= CH_CREATION;
	}

	/**
	 * A node created by a client or copied: takes the name and identifier; an identifier that
	 * cannot be used is dropped (see AddNode).
	 */
	public void afterCreateNew(CreationArg arg) throws InformException {
		boolean needLoad;
		byte[] attributes;
		synchronized (this) {
			needLoad = !loaded;
			attributes = pendingAttributes;
		}
		// a copy reads the attributes of its record, a new node has none
		if (needLoad)
			loadAttributes(null, arg.clone ? attributes : null);
		if (arg.name != null)
			name = arg.name;
		// Cleared first so that setIdentName does not return early on an equal value: a copied
		// ident name is checked and dropped when the original node holds it.
		identName = "";
		setIdentName(arg.identifier, false);
		// A creation time taken from the record is kept.
		if (creationTime == 0)
			creationTime = System.currentTimeMillis();
		changeMask |= CH_CREATION;
	}

	// ---------------------------------------------------------------------------------------

	private final double id;
	private double parentId;
	private final int type;
	private String name;
	private String identName;
	private String description;
	private final double ownerId;
	private int orderNo;
	private long creationTime;
	private long modificationAttributeTime;
	private long modificationContentTime;
	private double modificationUserId;
	private double sessionId;
	private final double applicationId;
	private long applicationTime;
	private double replId;
	private double replNodeId;
	private double lastAccessTime;
	private int uiStyle;
	protected int uiImageId;
	private int defaultAction;
	private boolean auditEvents;
	private byte[] deletedInfo;
	/**
	 * Raw attributes not parsed yet; guarded by the lock on this node, null once parsed.
	 */
	private byte[] pendingAttributes;
	private volatile boolean loaded;
	/**
	 * CH_* bits of the fields changed in this modification; cleared by applyChanges.
	 */
	private int changeMask;
	/** Attribute derived from the content (MTD_TREE content attributes column). */
	protected byte[] contentAttr;
	/** Null for a cached node, the modification kind for a modifiable copy. */
	protected NodeStatus status;
}
