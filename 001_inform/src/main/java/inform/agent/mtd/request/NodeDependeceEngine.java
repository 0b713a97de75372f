package inform.agent.mtd.request;

import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.CoreConsts;
import inform.agent.Request;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Correlations;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.SymLinkNode;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Dependencies of nodes: the nodes they refer to. In content a reference is tag 151 (node id),
 * nested streams are tag 202; a link refers to its target.
 */
public class NodeDependeceEngine
{
	/**
	 * A node with a replaced reference: its new attributes (link) or new content, null - unchanged.
	 */
	static class ReplacedNode
	{
		final Node node;
		final byte[] attributes;
		final byte[] content;

		ReplacedNode( Node node, byte[] attributes, byte[] content )
		{
			this.node = node;
			this.attributes = attributes;
			this.content = content;
		}
	}

	/**
	 * Collects the node ids referenced by tagged content; id 0 means no node.
	 */
	public static void parseContentForDependencies( TaggedReader in, DoubleSet set ) throws IOException
	{
		while( in.next() )
			switch( in.getCurrentTag() )
			{
			case 151:
				double id = in.getDouble();
				// Skipping 0 keeps "no node" out of the dependency set.
				if( id != 0 )
					set.add( id );
				break;
			case 202:
				// Nested streams fill the same set recursively, so an id found at any depth
				// appears once.
				parseContentForDependencies( in.getStreamReader(), set );
				break;
			}
	}

	/**
	 * Ids the node refers to: the target of a link, the references of the content of other nodes.
	 */
	static double[] getDependencies( Node node ) throws IOException
	{
		if( node instanceof SymLinkNode )
			return node.getRefNodeId() == 0 ? Empty.doubleArray : new double[] { node.getRefNodeId() };

		// Every node that is not a link must be a BasicNode here.
		BasicNode basicNode = (BasicNode)node;
		long time = basicNode.getModificationContentTime();
		// The cached list is used only while it matches the content modification time. Otherwise
		// the content is parsed and cached with that time.
		double[] refs = basicNode.tryGetFreshCachedRefs( time );
		if( refs == null )
			refs = basicNode.findAndCacheRefs( time, basicNode.getContent( 0.0 ) );
		return refs;
	}

	/**
	 * Replaces the reference sourceId by replaceId in the node; null when the node is missing or
	 * does not refer to sourceId.
	 */
	static ReplacedNode replaceNodeId( double nodeId, double sourceId, double replaceId ) throws IOException
	{
		Node node = MtdEngine.getNode( nodeId );
		// Replacing an id by itself changes nothing, so it is reported like a missing node.
		if( node == null || sourceId == replaceId )
			return null;
		double[] refs = getDependencies( node );
		// Checking the dependency list first avoids cloning nodes that do not refer to sourceId.
		if( Arrays.stream( refs ).noneMatch( id -> id == sourceId ) )
			return null;

		// Only sourceId is mapped, and every other reference keeps its id.
		Correlations correlations = id -> id == sourceId ? replaceId : id;
		Node copy = node.clone( Core.getApplicationId(), NodeStatus.MODIFIED );
		if( node instanceof BasicNode )
		{
			byte[] content = ((BasicNode)node).getContent( 0.0 );
			byte[] newContent = copy.replaceDependencies( correlations, content );
			// Equal bytes mean no reference was rewritten, so the node counts as unchanged.
			return Arrays.equals( content, newContent ) ? null : new ReplacedNode( node, null, newContent );
		}
		// a link keeps its target in the attributes
		copy.replaceDependencies( correlations, null );
		return new ReplacedNode( node, copy.getRawAttributes(), null );
	}

	/**
	 * All nodes of the tree below the root, the trash excluded.
	 */
	static DoubleSet getTreeNodes( Connector connector ) throws SQLException
	{
		DoubleSet nodes = new DoubleSet();
		DoubleSet excluded = new DoubleSet();
		// The trash is excluded, so nodes that were deleted are not collected.
		excluded.add( CoreConsts.TRASH_NODE_ID );
		MtdEngine.getValidNode( CoreConsts.ROOT_NODE_ID ).enumerateChildren( connector, null, nodes, excluded, null );
		return nodes;
	}

	/**
	 * Whether the user of the request sees the node (owner or read access, as GetNodeChildrenInfo).
	 */
	static boolean isVisible( Request request, Node node )
	{
		// The owner sees the node even when read access is denied.
		return node.getOwnerId() == request.getUserID()
			|| !AccessMask.accessDenied( AccessMask.READ, request.security().accessMask( node ) );
	}
}
