/*
 * Represents a metadata node that owns its own ACL, an ACL for its children, a pin id, a state
 * byte, a children-types blob, a cached list of child ids and its content through a ContentCache.
 * Attributes are read tag by tag in loadTag and written back with the same tags by storeAttributes
 * and replicationStoreAttributes. Edits arrive through loadModifyTag, and loadReplicationTag maps
 * replicated ACL tags onto those modify tags. getChildren loads child ids from the database once
 * and keeps them until dropChildrenCache; filtering, ordering and ACL propagation all walk that
 * list and look children up in MtdEngine.
 */
package inform.agent.mtd.nodes;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.Acl;
import inform.agent.mtd.AclEntry;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeContentProvider;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.request.NodeStatus;
import inform.agent.net.Client;
import inform.agent.net.Security;
import inform.common.Empty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.BitSet;

public class BasicNode extends Node {

	/**
	 * Seeds the content cache with the record's content time, so a later dropContentIfNeed has
	 * something to compare against.
	 */
	public BasicNode(NodeRecord r) {
		super(r);
		setModificationContentTime(r.getModificationContentTime());
	}

	@Override
	public final boolean dropContentIfNeed(NodeRecord r) {
		// Any difference in time, newer or older, counts as stale: the cached content is
		// invalidated and true is returned.
		if (r.getModificationContentTime() != content.modContentTime()) {
			content.invalidate();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void invalidateContent() {
		super.invalidateContent();
		content.invalidate();
	}

	/**
	 * A null own ACL means the rights come from ancestors; getInheritedAclContent and the inherit
	 * flags (tags 18 and 20) rely on the same convention.
	 */
	public boolean isInheritedAcl() {
		return acl == null;
	}

	@Override
	public void getNodeInfo(NodeInfoArg arg) throws InformException, IOException, SQLException, InterruptedException {
		super.getNodeInfo(arg);
		if (!isInTrash()) {
			if (arg.nodeTypeFilter == null) {
				if (hasChilldren(arg.connector))
					arg.out.putEmpty(10);
			} else {
				// A fresh visited set per call stops the recursive search from looping if the
				// hierarchy revisits an id.
				DoubleSet processedNodes = new DoubleSet();
				if (hasFilteredChildren(arg.connector, arg.nodeTypeFilter, processedNodes))
					arg.out.putEmpty(10);
			}
		}
		if (isInTrashRecursive())
			arg.out.putEmpty(66);
		arg.out.putBool(20, acl == null);
		arg.out.putBool(65, childrenAcl == null);
		arg.out.putDouble(53, pinId);
		arg.out.putInt32(57, nodeState);
		arg.out.putRaw(63, childrenTypes);
	}

	public double getPinId() {
		return pinId;
	}

	@Override
	protected BasicNode getRefNode(int loops) throws InformException {
		return this;
	}

	@Override
	public BasicNode getRealNode(int loops) throws InformException {
		return this;
	}

	/**
	 * Pairs content bytes with a content time; the first two constructors differ only in argument
	 * order.
	 */
	public static class NodeContent {

		public final byte[] content;
		public final long lastContentTime;

		public NodeContent(long lastContentTime, byte[] content) {
			this.content = content;
			this.lastContentTime = lastContentTime;
		}

		public NodeContent(byte[] content, long lastContentTime) {
			this.content = content;
			this.lastContentTime = lastContentTime;
		}

		/**
		 * Content kept as DSL text instead of binary.
		 */
		public NodeContent(String dslContent, long lastContentTime) {
			// DSL content carries no binary bytes, so content is null whenever dslContent is set.
			this.content = null;
			this.dslContent = dslContent;
			this.lastContentTime = lastContentTime;
		}

		/**
		 * Where the content comes from, for messages.
		 */
		public String getSource() {
			return "Метабаза";
		}

		/**
		 * Kind of the content source; null for content of the metabase itself.
		 */
		public NodeContentProvider.Type provider() {
			return null;
		}

		/** DSL text of the content; null for binary content. */
		public String dslContent;
	}

	public NodeContent getNodeContent(double pinId, boolean currentPin) {
		// With currentPin the passed pinId is ignored. For a non-zero pin, e.g. 5.0, the time
		// comes from the unpinned entry content(0.0) while the bytes come from content(5.0); for
		// pin 0 both come from one entry.
		if (currentPin)
			pinId = getPinId();
		if (pinId != 0.0)
			return new NodeContent(content.content(0.0).modContentTime, content.content(pinId).content());
		ContentCache.Entry e = content.content(pinId);
		return new NodeContent(e.modContentTime, e.content());
	}

	public byte[] getContent() throws InformException {
		return getContent(getPinId());
	}

	public byte[] getContent(double pinId) throws InformException {
		return content.content(pinId).content();
	}

	public int getContentSize() throws InformException {
		// Only meant for a node whose status is null; this is checked by an assert, so it runs
		// only with assertions enabled.
		assert status == null;
		return content.size(getPinId()).size();
	}

	public void cacheContent(long modContentTime, byte[] content) {
		this.content.cacheContent(modContentTime, content);
	}

	public double[] tryGetFreshCachedRefs(long modContentTime) throws IOException {
		// A null result means no refs are cached for this content time; enumerateDependedOn then
		// parses the content with findAndCacheRefs.
		return content.tryGetFreshRefs(modContentTime);
	}

	public double[] findAndCacheRefs(long modContentTime, byte[] content) throws IOException {
		return this.content.findAndCacheRefs(modContentTime, content);
	}

	/**
	 * This getter shares the object lock with setChildrenCache and dropChildrenCache, so the array
	 * reference is handed safely between threads.
	 */
	protected synchronized double[] getChildrenCache() {
		return childrenCache;
	}

	@Override
	public synchronized void setChildrenCache(double[] childrenCache) {
		this.childrenCache = childrenCache;
	}

	@Override
	public String getNewChildName(Connector connector, String name) throws InformException {
		double[] children = getChildren(connector);
		String[] names = new String[children.length];
		String newName = name;
		int no = 0;
		boolean exists = true;
		while (exists) {
			exists = false;
			for (int i = 0; i < children.length; i += 1) {
				if (names[i] == null) {
					Node n = MtdEngine.getNode(children[i]);
					if (n != null)
						names[i] = n.getName();
				}
				if (newName.equals(names[i])) {
					exists = true;
					newName = name + '(' + (++no) + ')';
					break;
				}
			}
		}
		return newName;
	}

	@Override
	public synchronized void dropChildrenCache() {
		childrenCache = null;
	}

	@Override
	protected void loadTag(MtdCache mtdCache, TaggedReader in) throws InformException, IOException, InterruptedException {
		// Tag 2 loads the own ACL. Tag 18 true drops it back to inherited; false keeps the loaded
		// one or creates an empty one. This works because storeAttributes writes tag 2 before tag
		// 18. Tags 37 and 38 do the same for the children ACL.
		switch (in.getCurrentTag()) {
		case 2:
			acl = new Acl();
			acl.load(in);
			break;
		case 18:
			if (in.getBoolean()) {
				acl = null;
				break;
			}
			if (acl == null)
				acl = new Acl();
			break;
		case 34:
			nodeState = in.getByte();
			break;
		case 36:
			childrenTypes = in.getRaw();
			break;
		case 37:
			childrenAcl = new Acl();
			childrenAcl.load(in);
			break;
		case 38:
			if (in.getBoolean()) {
				childrenAcl = null;
				break;
			}
			if (childrenAcl == null)
				childrenAcl = new Acl();
			break;

		default:
			super.loadTag(null, in);
		}
	}

	@Override
	public void initNode(MtdCache mtdCache) throws InterruptedException, InformException {
		super.initNode(mtdCache);
		if (contentAttr == null)
			return;
		// A content attribute is kept only if it has tag 1 and at least 10 bytes, and its leading
		// time, written by createContentAttr, still equals the cache's content time; otherwise it
		// is stale and dropped.
		if (!TaggedReader.containsTag(1, contentAttr) || contentAttr.length < 10) {
			contentAttr = null;
			return;
		}

		TaggedReader r = new TaggedReader(contentAttr);
		double t;
		try {
			t = r.getDouble();
		} catch (IOException e) {
			throw InformException.wrap(e);
		}
		if (DateTime.toUnixTime(t) != content.modContentTime())
			contentAttr = null;
	}

	@Override
	protected void afterLoad() throws InformException {
		super.afterLoad();
		if (getId() == 0.0 && acl == null) {
			// По умолчанию для корневого узла вся иерархия открыта всем пользователям
			acl = new Acl();
			acl.setAllUserFullControl();
		}
		// The pin is read from MtdEngine after loading, so the node's pinId follows the engine's
		// value for this id.
		pinId = MtdEngine.getPin(getId());
	}

	public double getPrecedingChildId(double nodeId, Connector connector) throws InformException {
		// Returns the id just before nodeId in child order, or 0 when nodeId is first or absent.
		// With children [7, 9, 4], nodeId 4 gives 9 and nodeId 7 gives 0.
		double[] children = getChildren(connector);
		double result = 0;
		for (double childId : children) {
			if (childId == nodeId)
				return result;
			result = childId;
		}
		return 0;
	}

	@Override
	public double[] getChildren(Connector connector) throws InformException {
		try {
			// Two threads may both miss the cache and both query the database; the last
			// setChildrenCache wins. SQL errors are rethrown as InformException.
			double[] result = getChildrenCache();
			if (result == null) {
				result = MetadataNodeReader.getNodeChildrenIds(null, connector.connection(), getId());
				setChildrenCache(result);
			}
			return result;
		} catch (SQLException ex) {
			throw InformException.wrap(ex);
		}
	}

	@Override
	protected boolean hasFilteredChildren(Connector connector, BitSet nodeTypeFilter, DoubleSet processedNodes) throws InformException, SQLException {
		// Depth-first search. A node already in processedNodes counts as having no match. The
		// search stops at the first child whose type bit is set in the filter or that has such a
		// descendant.
		if (!processedNodes.add(getId()))
			return false;
		double[] children = getChildren(connector);
		if (children.length == 0)
			return false;
		for (double childId : children) {
			Node n = MtdEngine.getNode(childId);
			if (n != null && (nodeTypeFilter.get(n.getType()) || n.hasFilteredChildren(connector, nodeTypeFilter, processedNodes)))
				return true;
		}
		return false;
	}

	@Override
	protected boolean hasFilteredChildren(Connector connector, BitSet nodeTypeFilter, int requestedAccess, Security security, DoubleSet processedNodes) throws InformException, SQLException {
		if (!processedNodes.add(getId()))
			return false;
		double[] children = getChildren(connector);
		if (children.length == 0)
			return false;
		for (double childId : children) {
			Node n = MtdEngine.getNode(childId);
			if (n != null) {
				int grantedAccess = security.accessMask(n);
				if ((nodeTypeFilter.get(n.getType()) && !AccessMask.accessDenied(requestedAccess, grantedAccess))
						|| n.hasFilteredChildren(connector, nodeTypeFilter, requestedAccess, security, processedNodes))
					return true;
			}
		}
		return false;
	}

	@Override
	protected double[] getFilteredChildren(Connector connector, BitSet nodeTypeFilter) throws InformException, SQLException {
		// Keeps each direct child that matches or leads to a match. One visited set is shared by
		// the searches under all children, so a subtree already walked is not searched again.
		double[] children = getChildren(connector);
		if (children.length == 0)
			return Empty.doubleArray;
		// The buffer grows in steps of 32 and is trimmed at the end: 40 matches grow it to 64 at
		// the 33rd match and return 40 entries.
		double[] result = new double[32];
		int count = 0;
		DoubleSet processedNodes = new DoubleSet();
		for (double childId : children) {
			Node n = MtdEngine.getNode(childId);
			if (n != null && (nodeTypeFilter.get(n.getType()) || n.hasFilteredChildren(connector, nodeTypeFilter, processedNodes))) {
				if (count >= result.length)
					result = Arrays.copyOf(result, result.length + 32);
				result[count++] = n.getId();
			}
		}
		if (count == 0)
			return Empty.doubleArray;
		if (count == result.length)
			return result;
		return Arrays.copyOf(result, count);
	}

	@Override
	protected double[] getFilteredChildren(Connector connector, BitSet nodeTypeFilter, int requestedAccess, Security security) throws InformException, SQLException {
		double[] children = getChildren(connector);
		if (children.length == 0)
			return Empty.doubleArray;
		double[] result = new double[32];
		int count = 0;
		DoubleSet processedNodes = new DoubleSet();
		for (double childId : children) {
			Node n = MtdEngine.getNode(childId);
			if (n != null) {
				int grantedAccess = security.accessMask(n);
				if ((nodeTypeFilter.get(n.getType()) && !AccessMask.accessDenied(requestedAccess, grantedAccess))
						|| n.hasFilteredChildren(connector, nodeTypeFilter, requestedAccess, security, processedNodes)) {
					if (count >= result.length)
						result = Arrays.copyOf(result, result.length + 32);
					result[count++] = n.getId();
				}
			}
		}
		if (count == 0)
			return Empty.doubleArray;
		if (count == result.length)
			return result;
		return Arrays.copyOf(result, count);
	}

	@Override
	public void getAclContent(TaggedWriter out) throws InformException {
		// Writes the own ACL as tag 5, the ACL inherited from ancestors as tag 17 and the children
		// ACL as tag 64; empty ACLs are left out.
		try {
			if (acl != null && !acl.isEmpty())
				out.putRaw(5, acl.getContent());
			byte[] aclContent = getInheritedAclContent();
			if (aclContent != null && aclContent.length != 0)
				out.putRaw(17, aclContent);
			if (childrenAcl != null && !childrenAcl.isEmpty())
				out.putRaw(64, childrenAcl.getContent());
		} catch (IOException ex) {
			throw InformException.wrap(ex);
		}
	}

	private byte[] getInheritedAclContent() throws InformException, IOException {
		// Climbs through the parents. The nearest BasicNode ancestor with a children ACL wins,
		// otherwise its own ACL. Ancestors that are not BasicNode are skipped, and the climb ends
		// at the root id 0. A node with its own ACL inherits nothing.
		if (acl != null)
			return null;
		Node parent = MtdEngine.getNode(getParentId());
		while (parent != null) {
			if (parent instanceof BasicNode) {
				BasicNode basicParent = (BasicNode) parent;
				if (basicParent.childrenAcl != null)
					return basicParent.childrenAcl.getContent();
				if (basicParent.acl != null)
					return basicParent.acl.getContent();
				if (parent.getId() == 0.0)
					return null;
			}
			parent = MtdEngine.getNode(parent.getParentId());
		}
		return null;
	}

	public byte getNodeState() {
		return nodeState;
	}

	/**
	 * Null means inherited from ancestors; the same holds for childrenAcl.
	 */
	private Acl acl = null;
	private Acl childrenAcl = null;
	/**
	 * Zero means unpinned; a non-zero id selects which content version getContent() returns.
	 */
	private double pinId;
	private byte nodeState;
	private ContentCache content = new ContentCache(this);
	/**
	 * Content set during the current modification, held for getModifiedContent until applyChanges
	 * clears it.
	 */
	private byte[] modifiedContent = null;
	private byte[] childrenTypes = null;
	private double[] childrenCache = null;

	public Acl acl() {
		// Read only when status is null, as asserted.
		assert status == null;
		return acl;
	}

	public Acl childrenAcl() {
		assert status == null;
		return childrenAcl;
	}

	@Override
	public void storeAttributes(TaggedWriter out) throws InformException, IOException {
		// Writes the tag pairs that loadTag reads, ACL bytes before each inherit flag. nodeState
		// is written only when non-zero, so a missing tag 34 loads as 0.
		super.storeAttributes(out);
		if (acl != null && !acl.isEmpty())
			out.putRaw(2, acl.getContent());
		out.putBool(18, acl == null);
		if (childrenAcl != null && !childrenAcl.isEmpty())
			out.putRaw(37, childrenAcl.getContent());
		out.putBool(38, childrenAcl == null);
		byte state = getNodeState();
		if (state != 0)
			out.putInt08(34, state);
		out.putRaw(36, childrenTypes);
	}

	@Override
	protected void replicationStoreAttributes(int mask, TaggedWriter out, Connector connector, Client client) throws InformException, IOException {
		// Mask bit 4 adds the ACL tags. Mask bit 0x100 adds the child ids as a little-endian
		// double array under tag 30. The description goes out as tag 9 only when non-empty.
		super.replicationStoreAttributes(mask, out, connector, client);
		if (getDescription() != null && !getDescription().isEmpty())
			out.putString(9, getDescription());
		out.putRaw(36, childrenTypes);
		if ((mask & 4) != 0) {
			if (acl != null && !acl.isEmpty())
				out.putRaw(2, acl.getContent());
			out.putBool(18, acl == null);
			if (childrenAcl != null && !childrenAcl.isEmpty())
				out.putRaw(37, childrenAcl.getContent());
			out.putBool(38, childrenAcl == null);
		}
		if ((mask & 0x100) != 0) {
			double[] refChildren = getChildren(connector);
			out.putRaw(30, LittleEndian.doubleArrayToBinary(refChildren));
		}
		byte state = getNodeState();
		if (state != 0)
			out.putInt08(34, state);
	}

	@Override
	protected double replicationStoreContent(TaggedWriter out, Connector connector) throws InformException, IOException {
		// Sends the content of the current pin as tag 14 when it is non-empty, and returns that
		// pin so the caller knows which version went out.
		double pin = getPinId();
		byte[] content = getContent(pin);
		if (content != null && content.length != 0)
			out.putRaw(14, content);
		return pin;
	}

	@Override
	public void loadReplicationTag(int tag, ModifyNodeArg arg, int mask) throws IOException, InformException, SQLException {
		// Maps replicated storage tags onto modify tags (2 to 5, 18 to 20, 37 to 64, 38 to 65),
		// and only when mask bit 4 is set. State and children types are taken directly.
		assert status != null;
		TaggedReader in = arg.in;
		switch (tag) {
		case 2:
			if ((mask & 4) != 0)
				loadModifyTag(5, arg);
			break;
		case 18:
			if ((mask & 4) != 0)
				loadModifyTag(20, arg);
			break;
		case 37:
			if ((mask & 4) != 0)
				loadModifyTag(64, arg);
			break;
		case 38:
			if ((mask & 4) != 0)
				loadModifyTag(65, arg);
			break;
		case 34:
			nodeState = in.getByte();
			setAttrModified();
			break;
		case 36:
			childrenTypes = in.getRaw();
			setAttrModified();
			break;
		default:
			super.loadReplicationTag(tag, arg, mask);
		}
	}

	public void Unpin() {
		// The engine pin for the referenced node is always cleared, but the node is marked
		// modified only if it actually had a pin.
		assert status != null;
		MtdEngine.setPin(getRefNodeId(), 0);
		if (pinId != 0.0) {
			pinId = 0.0;
			setSignificantAttrModified(false);
		}
	}

	@Override
	public void loadModifyTag(int tag, ModifyNodeArg arg) throws IOException, InformException, SQLException {
		assert status != null;
		TaggedReader in = arg.in;
		switch (tag) {
		case 20:
			boolean inherit = in.getBoolean();
			if (inherit)
				acl = null;
			setSignificantAttrModified(true);
			break;
		case 65:
			inherit = in.getBoolean();
			if (inherit)
				childrenAcl = null;
			setSignificantAttrModified(true);
			break;
		case 5:
			acl = new Acl();
			acl.load(in);
			setSignificantAttrModified(true);
			break;
		case 64:
			childrenAcl = new Acl();
			childrenAcl.load(in);
			setSignificantAttrModified(true);
			break;
		case 53:
			pinId = in.getDouble();
			MtdEngine.setPin(getRefNodeId(), pinId);
			setSignificantAttrModified(false);
			break;
		case 24: {
			double[] children = getChildren(arg.connector);
			for (double childId : children) {
				Node n = arg.getNode(childId);
				if (n != null)
					n.dropChildrenAcl(arg);
			}
			break;
		}
		case 57:
			// Bit 0x200 sets state bit 0, else 0x400 clears it; then the other low-byte bits are
			// OR-ed in, so here they can be set but never cleared. With nodeState 1 and input
			// 0x406, bit 0 is cleared and 6 is added, giving 6.
			int state = in.getInt();
			if ((state & 0x200) != 0)
				nodeState |= 1;
			else if ((state & 0x400) != 0)
				nodeState &= ~1;
			state &= 0xFF;
			nodeState |= state & ~1;
			setAttrModified();
			break;
		case 63:
			childrenTypes = in.getRaw();
			setAttrModified();
			break;
		default:
			super.loadModifyTag(tag, arg);
		}
	}

	@Override
	protected void dropChildrenAcl(ModifyNodeArg arg) throws InformException {
		// Only this node's own ACL is dropped, through a modifiable copy from arg; the children
		// ACL stays. The recursion then reaches every descendant.
		if (acl != null) {
			BasicNode aclNode = arg.modifyNode(this);
			aclNode.acl = null;
			aclNode.setAttrModified();
		}
		double[] children = getChildren(arg.connector);
		for (double childId : children) {
			Node n = arg.getNode(childId);
			if (n != null)
				n.dropChildrenAcl(arg);
		}
	}

	@Override
	public void redistributeAcl(AclEntry aclEntry, ModifyNodeArg arg) throws InformException {
		double[] children = getChildren(arg.connector);
		for (double childId : children) {
			BasicNode n = arg.getTranslatedNode(childId);
			if (n != null) {
				if (n.acl != null) {
					n = arg.modifyNode(n);
					n.acl.replace(aclEntry);
					n.setModificationAttributeTime(System.currentTimeMillis());
				}
				n.redistributeAcl(aclEntry, arg);
			}
		}
	}

	public int getNewOrderNo(Connector connector) throws InformException {
		// The next order number is 100 past the last child. Three children with the last at 250
		// give 350; no children give 0; if the last child is not loaded, the child count times 100
		// is used.
		double[] children = getChildren(connector);
		if (children.length == 0)
			return 0;
		Node lastChild = MtdEngine.getNode(children[children.length - 1]);
		if (lastChild == null)
			return children.length * 100;
		return lastChild.getOrderNo() + 100;
	}

	public void moveNodeLast(Node child, ModifyNodeArg arg) throws InformException {
		// Does nothing with fewer than two children or when child is already last. Otherwise it
		// orders child after the last one and records this parent as modified.
		double[] children = getChildren(arg.connector);
		if (children.length < 2 || children[children.length - 1] == child.getId())
			return;
		int lastId = children.length - 1;
		Node lastChild = arg.getNode(children[lastId]);
		if (lastChild == null)
			return;
		int childOrder = lastChild.getOrderNo() + 100;
		child.setOrderNo(childOrder);
		arg.modifiedParents.add(getId());
	}

	void moveNodeAfter(Node child, double precedinId, ModifyNodeArg arg) throws InformException {
		// A preceding id of 0 puts child before the first child, at its order minus 100. Otherwise
		// child goes 100 past a preceding child that is last, or halfway between the preceding
		// child and its successor. If child already follows the preceding child, nothing changes.
		double[] children = getChildren(arg.connector);
		if (children.length < 2)
			return;
		int childOrder;
		if (precedinId != 0.0) {
			int index = -1;
			for (int i = children.length - 1; i >= 0; i -= 1) {
				if (children[i] == precedinId) {
					index = i;
					break;
				}
			}
			if (index < 0)
				return;
			Node beforeChild = arg.getNode(children[index]);
			if (index == children.length - 1)
				childOrder = beforeChild.getOrderNo() + 100;
			else {
				double movingChildId = child.getId();
				double afterChildId = children[index + 1];
				if (afterChildId == movingChildId)
					return;
				Node afterChild = arg.getNode(afterChildId);
				double beforeChildId = beforeChild.getId();
				int beforeOrder = beforeChild.getOrderNo();
				int afterOrder = afterChild.getOrderNo();
				childOrder = (afterOrder + beforeOrder) / 2;
				// With neighbours at 100 and 101 the midpoint 100 is not strictly between them.
				// Other children are renumbered 0, 100, 200 in list order, and the moving child's
				// slot still advances the counter. For [A, B, C, X] moving X after A this gives
				// A=0, B=100, C=200 and X=50.
				if (childOrder <= beforeOrder || afterOrder <= childOrder) {
					// no free order number between neighbours: renumber all children
					childOrder = 0;
					for (double childId : children) {
						if (childId != movingChildId) {
							Node n = arg.getNode(childId);
							if (n != null) {
								n = arg.modifyNode(n);
								n.setOrderNo(childOrder);
							}
							if (childId == beforeChildId)
								beforeOrder = childOrder;
							else if (childId == afterChildId)
								afterOrder = childOrder;
						}
						childOrder += 100;
					}
					childOrder = (afterOrder + beforeOrder) / 2;
				}
			}
		} else {
			Node firstChild = arg.getNode(children[0]);
			childOrder = firstChild.getOrderNo() - 100;
		}
		child.setOrderNo(childOrder);
		arg.modifiedParents.add(getId());
	}

	/**
	 * Tag 151 holds one referenced id and is rewritten to its correlated id. Tag 202 holds a
	 * nested tag stream that is rewritten recursively and written back whole. Every other tag is
	 * copied unchanged.
	 */
	protected void replaceTagDependencies(TaggedReader tag, TaggedWriter out, Correlations dependencies) throws IOException, InformException {
		switch (tag.getCurrentTag()) {
		case 151: {
			double refId = tag.getDouble();
			double newRefId = dependencies.getCorrelation(refId);
			out.putDouble(151, newRefId);
			break;
		}
		case 202: {
			TaggedReader stream = tag.getStreamReader();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			TaggedWriter newStream = new TaggedWriter(data);
			while (stream.next()) {
				replaceTagDependencies(stream, newStream, dependencies);
			}
			newStream.flush();
			out.putRaw(202, data);
			break;
		}

		default:
			tag.transferTag(out);
		}
	}

	@Override
	public byte[] replaceDependencies(Correlations dependencies, byte[] content) throws InformException {
		assert status != null;
		if (!TaggedReader.containsTag(150, content))
			return content;
		TaggedReader in = new TaggedReader(new ByteArrayInputStream(content));
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(result);
		try {
			while (in.next())
				replaceTagDependencies(in, out, dependencies);
			out.flush();
			return result.toByteArray();
		} catch (IOException ex) {
			throw InformException.wrap(ex);
		}
	}

	@Override
	protected void setContentModified() {
		// A content change also empties the content cache, so the next read fetches the new
		// content.
		super.setContentModified();
		content.invalidate();
	}

	public void setContent(byte[] content, ModifyNodeArg arg) throws InformException, SQLException {
		assert status != null;
		// Calls the parent's setContentModified directly so the cache is not invalidated; instead
		// it is filled with the new content and the modification time.
		super.setContentModified();
		setContentModificationUser(arg.userId);
		this.content.set(content, arg.contentModificationTime);
		modifiedContent = content;
	}

	@Override
	public void applyChanges() {
		super.applyChanges();
		// Once changes are applied, getModifiedContent no longer reports the content set in this
		// round.
		modifiedContent = null;
	}

	@Override
	public byte[] getModifiedContent() throws InformException {
		return modifiedContent;
	}

	@Override
	public long getModificationContentTime() {
		return content.modContentTime();
	}

	@Override
	public void setModificationContentTime(long time) {
		content.modContentTime(time);
	}

	@Override
	public Node clone(double refNodeId, NodeStatus status) throws InformException {
		// The clone gets its own cache from content.copy() rather than this node's cache field.
		BasicNode n = (BasicNode) super.clone(refNodeId, status);
		n.content = content.copy();
		return n;
	}

	@Override
	public byte[] createContentAttr() {
		try {
			// The attribute is rebuilt only when needCreateContentAttr says so. Tag 1 carries the
			// content time, and then the subclass writes its fields. A result of 10 bytes or fewer
			// is dropped, matching the length check in initNode. On error the failure is logged
			// and the parent's attribute is used.
			if (!needCreateContentAttr())
				return contentAttr;
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			TaggedWriter out = new TaggedWriter(data);
			out.putDouble(1, DateTime.fromUnixTime(content.modContentTime()));
			if (!writeContentAttr(out))
				contentAttr = null;
			else {
				out.flush();
				contentAttr = data.toByteArray();
				if (contentAttr == null || contentAttr.length <= 10)
					contentAttr = null;
			}
		} catch (IOException | InformException ex) {
			Core.logger.error(null, ex);
			return super.createContentAttr();
		}
		return contentAttr;
	}

	/**
	 * Returns false here, so a plain BasicNode ends up with no content attribute; subclasses write
	 * their fields and return true.
	 */
	protected boolean writeContentAttr(TaggedWriter out) throws InformException, IOException {
		return false;
	}

	@Override
	public void changeParent(double newParentId, ModifyNodeArg arg) throws InformException, SQLException {
		// The root node, id 0, cannot be moved or deleted.
		if (getId() == 0.0)
			throw new InformException("Невозможно перенести/удалить корневой узел");
		super.changeParent(newParentId, arg);
	}

	@Override
	public boolean isContentApplicable() {
		return true;
	}

	@Override
	public void enumerateDependedOn(double dependedId, Connector connector, int attr, TaggedWriter out)
			throws IOException, SQLException, InterruptedException {
		// References are taken from the cache for the current content time, or else parsed from
		// the unpinned content and cached. This node's id is written once under attr if dependedId
		// is among them.
		long time = getModificationContentTime();
		double[] refs = tryGetFreshCachedRefs(time);
		if (refs == null)
			refs = findAndCacheRefs(time, getContent(0.0));
		for (double refId : refs) {
			if (refId == dependedId) {
				out.putDouble(attr, getId());
				return;
			}
		}
	}

}
