/*
 * A metadata node that points at another node by the id in refNodeId and forwards child, ACL,
 * description and dependency queries to the node that id resolves to. Resolution runs through
 * getRefNode(loops), which follows chains of links with a falling counter and throws once it drops
 * below zero; a node set with setModifiedRefNode replaces that lookup entirely. The target id and
 * the strict flag come from stored tags 4, 17 and 24, are written back by storeAttributes and
 * replication, and change through modify tags 7 and 19. The link itself holds no children:
 * enumerateChildren adds nothing and setChildrenCache accepts only a null or empty cache.
 */
package inform.agent.mtd.nodes;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.net.Client;
import inform.agent.net.Security;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;
import java.util.BitSet;

public class SymLinkNode extends Node {

	public SymLinkNode(NodeRecord record) {
		super(record);
	}

	@Override
	public double getRefNodeId() {
		return refNodeId;
	}

	@Override
	public void getNodeInfo(NodeInfoArg arg)
		throws IOException, InformException, SQLException, InterruptedException
	{
		// Identity and UI tags describe the link itself; tags 2, 10, 20, 12 and 46 to 56 are taken
		// from the resolved target and are skipped entirely when it does not resolve.
		arg.out.putDouble(1, getId());
		arg.out.putDouble(3, getParentId());
		arg.out.putAnsi(4, getName());
		arg.out.putDouble(7, refNodeId);

		int prop;
		prop = getUiStyle();
		if (prop != 0)
			arg.out.putInt32(8, prop);
		prop = getUiImageId();
		if (prop != 0)
			arg.out.putInt32(9, prop);
		arg.out.putAnsiIf(13, getIdentName());
		prop = getDefaultAction();
		if (prop != 0)
			arg.out.putInt32(16, prop);

		int accessMask = arg.security.accessMask(this);
		arg.out.putInt32(18, accessMask);
		arg.out.putBool(19, strict);

		BasicNode node = getRefNode();
		if (node != null)
		{
			arg.out.putInt32(2, node.getType());
			// Strict links and links in the trash never get the has-children marker (tag 10), even
			// when the target has children.
			if (!strict && !isInTrash())
			{
				if (arg.nodeTypeFilter == null)
				{
					if (node.hasChilldren(arg.connector))
						arg.out.putEmpty(10);
				}
				else
				{
					// A fresh visited set per call lets hasFilteredChildren stop on link cycles
					// without state carried over from earlier requests.
					DoubleSet processedNodes = new DoubleSet();
					if (hasFilteredChildren(arg.connector, arg.nodeTypeFilter, processedNodes))
						arg.out.putEmpty(10);
				}
			}
			arg.out.putBool(20, node.isInheritedAcl());
			arg.out.putAnsiIf(12, node.getDescription());

			// Creation and attribute-modification times are the link's own, while
			// content-modification time, modifying user and last access come from the target.
			arg.out.putDouble(46, DateTime.fromUnixTime(getCreationTime()));
			arg.out.putDouble(47, DateTime.fromUnixTime(node.getModificationContentTime()));
			arg.out.putDouble(54, node.getModificationUserId());
			arg.out.putDouble(48, DateTime.fromUnixTime(getModificationAttributeTime()));
			arg.out.putDouble(49, node.getLastAccessTime());
			arg.out.putBool(56, node.isAuditEvents() || Ini.AuditAll);
		}
		{
			// Tag 43 is a raw block of three little-endian doubles for the link itself, in this
			// order: creation, content modification, last access.
			ByteArrayOutputStream nodeTime = new ByteArrayOutputStream();
			LittleEndianDataOutputStream data = new LittleEndianDataOutputStream(nodeTime);
			data.writeDouble(DateTime.fromUnixTime(getCreationTime()));
			data.writeDouble(DateTime.fromUnixTime(getModificationContentTime()));
			data.writeDouble(getLastAccessTime());
			data.flush();
			arg.out.putRaw(43, nodeTime);
		}
		// Tag 66 is written when either the link or its resolved target lies anywhere under the
		// trash.
		if (isInTrashRecursive() || node != null && node.isInTrashRecursive())
			arg.out.putEmpty(66);
	}

	@Override
	protected void loadTag(MtdCache mtdCache,TaggedReader in) throws InformException, TaggedReaderException, IOException, InterruptedException {
		switch (in.getCurrentTag())
		{
			case 4:
			{
				// Tag 4 packs the target id and the creation time as consecutive doubles, so its
				// payload must hold at least two of them.
				double[] data = LittleEndian.toDoubleArray(in.getRaw());
				refNodeId = data[0];
				loadedCreationTime(data[1]);
			}
			break;
			case 17:
				// A tag 17 with no value reads as true, which matches storeAttributes writing
				// strict only as an empty tag.
				strict = in.getBooleanDef(true);
			break;
			case 24:
				refNodeId = in.getDouble();
			break;
			default:
				// Null is passed as the cache, so the base loader handles the remaining tags
				// without one.
				super.loadTag(null, in);
			break;
		}
	}

	/**
	 * While set, this node is returned by getRefNode in place of the stored target, before the
	 * cycle check and the lookup.
	 */
	private BasicNode modifiedRefNode = null;

	public void setModifiedRefNode(BasicNode node)
	{
		this.modifiedRefNode = node;
	}

	@Override
	protected BasicNode getRefNode(int loops) throws InformException {
		if (modifiedRefNode != null)
			return modifiedRefNode;
		if (loops < 0)
			throw new InformException("Too many resolving cycles for symlink");
		Node node = MtdEngine.getNode(refNodeId);
		// A link whose stored target is its own id resolves to null. Otherwise the target resolves
		// itself with one less loop; starting at 1 with links A to B to C, A calls B with 0, B
		// calls C with -1, and C throws.
		return node != null && node.getId() != getId() ? node.getRefNode(loops - 1) : null;
	}

	@Override
	public BasicNode getRealNode(int loops) throws InformException {
		if (loops < 0)
			throw new InformException("Too many resolving cycles for symlink");
		// Unlike getRefNode, this uses getValidNode and has no self-reference guard, but it keeps
		// the same loop counter.
		return MtdEngine.getValidNode(refNodeId).getRealNode(loops - 1);
	}

	@Override
	public void getAclContent(TaggedWriter out) throws InformException {
		BasicNode node = getRefNode();
		if (node != null)
			node.getAclContent(out);
	}

	@Override
	public String getNewChildName(Connector connector, String prefix) throws InformException {
		BasicNode node = getRefNode();
		return node == null ? prefix : node.getNewChildName(connector, prefix);
	}

	@Override
	public void enumerateChildren(Connector connector, BitSet nodeTypeFilter, DoubleSet children, DoubleSet excludeNodes, DoubleList orderedChildren)
		throws InformException, SQLException
	{
	}

	@Override
	public void enumerateDependedOn(double dependedId, Connector connector, int attr, TaggedWriter out)
		throws IOException, SQLException, InterruptedException
	{
		BasicNode node = getRefNode();
		if (node != null)
			node.enumerateDependedOn(dependedId, connector, attr, out);
	}

	@Override
	public double[] getChildren(Connector connector) throws InformException {
		BasicNode node = getRefNode();
		return node == null ? Empty.doubleArray : node.getChildren(connector);
	}

	@Override
	protected boolean hasFilteredChildren(Connector connector, BitSet nodeTypeFilter, DoubleSet processedNodes)
		throws InformException, SQLException
	{
		// The link is followed only when its own type passes the filter, and only the first time
		// its id is added to processedNodes, so a ring of links ends with false.
		if (nodeTypeFilter == null || nodeTypeFilter.get(getType()))
		{
			if (processedNodes.add(getId()))
			{
				BasicNode node = getRefNode();
				return node == null ? false : node.hasFilteredChildren(connector, nodeTypeFilter, processedNodes);
			}
		}
		return false;
	}

	@Override
	protected double[] getFilteredChildren(Connector connector, BitSet nodeTypeFilter) throws InformException, SQLException {
		BasicNode node = getRefNode();
		return node == null ? Empty.doubleArray : node.getFilteredChildren(connector, nodeTypeFilter);
	}

	@Override
	protected void setDescription(String description) throws InformException {
		BasicNode node = getRefNode();
		if (node != null)
			node.setDescription(description);
	}

	@Override
	protected void replicationStoreAttributes(int excludeTags, TaggedWriter out,Connector connector,Client client) throws InformException, IOException {
		super.replicationStoreAttributes(excludeTags, out,connector,client);
		// Replication always writes both tags, including a zero id and a false strict flag, which
		// storeAttributes leaves out.
		out.putDouble(24, refNodeId);
		out.putBool(17, strict);
	}

	@Override
	protected double replicationStoreContent(TaggedWriter out,Connector connector) throws InformException, IOException { return 0; }

	@Override
	public void loadReplicationTag(int tag, ModifyNodeArg arg, int versionFlags)
		throws IOException, TaggedReaderException, InformException, SQLException
	{
		assert(status != null);
		TaggedReader in = arg.in;
		switch (tag)
		{
			// Replication tags are mapped onto modify tags 19 and 7, so both routes share the
			// field update and setAttrModified.
			case 17:
				loadModifyTag(19, arg);
			break;
			case 24:
				loadModifyTag(7, arg);
			break;
			default:
				super.loadReplicationTag(tag, arg, versionFlags);
			break;
		}
	}

	@Override
	public void storeAttributes(TaggedWriter out) throws InformException, IOException {
		super.storeAttributes(out);
		if (refNodeId != 0)
			out.putDouble(24, refNodeId);
		if (strict)
			out.putEmpty(17);
	}

	@Override
	public void loadModifyTag(int tag, ModifyNodeArg arg) throws IOException, TaggedReaderException, InformException, SQLException {
		assert(status!=null);
		TaggedReader in = arg.in;
		switch (tag)
		{
			case 5:
			case 20:
			case 64:
			case 65:
			{
				// These tags change the target rather than the link: they go to the modifiable
				// copy returned by arg.modifyNode and are dropped when the target cannot be
				// resolved.
				BasicNode node = getRefNode();
				if (node != null)
				{
					node = arg.modifyNode(node);
					node.loadModifyTag(tag, arg);
				}
			}
			break;
			case 7:
				refNodeId = in.getDouble();
				setAttrModified();
			break;
			case 19:
				strict = in.getBoolean();
				setAttrModified();
			break;
			default:
				super.loadModifyTag(tag, arg);
			break;
		}
	}

	@Override
	public void afterCreateNew(Node.CreationArg arg) throws InformException {
		// The target id is set and marked modified before the base creation step runs.
		this.refNodeId = arg.refNodeId;
		setAttrModified();
		super.afterCreateNew(arg);
	}

	@Override
	public byte[] replaceDependencies(Correlations dependencies, byte[] content) throws InformException {
		assert(status!=null);
		// Only the target id is remapped; null is returned because the link carries no content of
		// its own, as replicationStoreContent also reflects by writing nothing.
		refNodeId = dependencies.getCorrelation(refNodeId);
		return null;
	}

	@Override
	public void setChildrenCache(double[] cache) {
		assert(cache == null || cache.length == 0);
	}

	@Override
	protected boolean hasFilteredChildren(Connector connector, BitSet nodeTypeFilter, int accessMasks,
							     		  Security security, DoubleSet processedNodes)
		throws InformException, SQLException
	{
		if (nodeTypeFilter == null || nodeTypeFilter.get(getType()))
		{
			if (processedNodes.add(getId()))
			{
				BasicNode node = getRefNode();
				return node == null ? false : node.hasFilteredChildren(connector, nodeTypeFilter, accessMasks, security, processedNodes);
			}
		}
		return false;
	}

	@Override
	protected double[] getFilteredChildren(Connector connector, BitSet nodeTypeFilter,
								           int accessMasks, Security security)
		throws InformException, SQLException
	{
		BasicNode node = getRefNode();
		return node == null
            ? Empty.doubleArray
            : node.getFilteredChildren(connector, nodeTypeFilter, accessMasks, security);
	}

	@Override
	public void getChildInfo(Node child, NodeInfoArg arg) throws InformException, IOException, SQLException, InterruptedException {
		// Only children whose parent is the link's target are reported, using the child's own
		// getNodeInfo.
		if (child.getParentId() != refNodeId)
			return;
		child.getNodeInfo(arg);
	}

	/**
	 * A zero id is not written by storeAttributes.
	 */
	private double refNodeId;
	private boolean strict;
}
