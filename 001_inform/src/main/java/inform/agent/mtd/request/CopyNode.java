/*
 * Copies a metadata node, and optionally all its descendants, under a chosen parent. copyNode
 * loads the source's history entry into the shared record and gives it a new id, parent, name and
 * order number. It then builds a node instance and registers it in dependencies, keyed by source
 * id. copyChildren repeats this recursively. execute then rewrites each copy's content through
 * replaceDependencies, creates each node and stores its content, all on one metabase connection.
 * The fields time, record and dependencies are shared by these methods within one request.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.ClosableResult;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Correlations;
import inform.agent.mtd.nodes.Node;

import java.sql.SQLException;
import java.util.Iterator;

public class CopyNode extends Request
{
	public CopyNode( RequestHeader rq )
	{
		super( rq, RequestDuration.NORMAL );
	}

	public void execute() throws Throwable
	{
		if( Ini.ReadonlyMode )
		{
			sendError( "Агент запущен в режиме только для чтения!", "" );
			return;
		}

		Node node = MtdEngine.getValidNode( getTranslatedNodeID() );
		checkRequestAccess( node, Integer.MIN_VALUE );

		TaggedReader in = createRequestContentReader();

		double nodeId = -1D;
		String newNodeName = null;
		double historyId = 0D;
		boolean extended = false;

		while( in.next() )
			switch( in.getCurrentTag() )
			{
				// Tag 3 gives the target parent, not the source, and zero selects the root below.
				case 3: // родительский узел
					nodeId = in.getDouble();
					break;
				case 4: // имя узла
					newNodeName = in.getString();
					break;
				case 26:
					historyId = in.getDouble();
					break;
				// Example: mode 0x21 has bit 0x20 set, so children are copied too. Mode 0x01
				// copies only the node.
				case 22:
					// 0x20 - копировать с дочерними
					int mode = in.getInt();
					extended = (mode & 0x20) != 0;
					break;
			}

		if( newNodeName == null ) // имя для нового узла
			throw new InformException( "Не задано имя узла" );

		if( nodeId == 0 )
			nodeId = getRootNodeID();

		BasicNode parent = MtdEngine.getValidTranslatedNode( nodeId );
		// CREATE right is checked on the target parent, while the source only passes
		// checkRequestAccess.
		checkNodeAccess( parent, AccessMask.CREATE, "Недостаточно прав для копирования узла" );

		RequestResult result = new RequestResult( this );

		Connector.Metabase cnt = new Connector.Metabase();

		try
		{
			// One timestamp is taken before copying, so every copy gets the same creation and
			// modification time.
			time = System.currentTimeMillis();

			copyNode( node, cnt, parent, historyId, newNodeName, extended );

			// dependencies stays null when copyNode found no history entry for the source, and
			// then no node is created.
			if( dependencies != null )
			{
				Iterator<NodeCopy> it = dependencies.iterator();
				while( it.hasNext() )
				{
					NodeCopy nodeCopy = it.next();
					// All copies are registered before any content is rewritten, so a node can
					// refer to copies made after it.
					nodeCopy.content = nodeCopy.node.replaceDependencies( dependencies, nodeCopy.content );
					MtdEngine.createNewNode( null, cnt, nodeCopy.node, null );

					// Null or empty content skips setNodeContent, but the node itself is still
					// created.
					if( nodeCopy.content != null && nodeCopy.content.length != 0 )
						MtdEngine.setNodeContent( ssContext, this, nodeCopy.node.getId(), 0L, nodeCopy.content, getUserID(), getSessionID(), security() );
				}
			}

			// record holds the last copied child: the answer is the copy of the node itself
			result.getWriter().putDouble( 1, dependencies == null ? record.getId() : dependencies.getCorrelation( node.getId() ) );
		}
		finally
		{
			cnt.close();
		}

		result.sendResult();
	}

	private void copyNode( Node sourceNode, Connector cnt, BasicNode parent, double historyId, String newName, boolean extended ) throws InformException, SQLException
	{
		// historyId selects which version of the source is copied, while children always use 0.
		ClosableResult closableResult = MetadataNodeReader.getHistoryEntryResultSet( null, sourceNode.getId(), historyId, cnt.connection() );

		if( closableResult == null )
			return;

		byte[] content;

		try
		{
			ResultSet rs = closableResult.getResultSet();

			MetadataNodeReader.loadNodeRecord( rs, record );
			// Creation and audit fields are overwritten, so the copy shows this request's time,
			// user and session instead of the source's values.
			record.setCreationTime( time );
			record.setModificationAttributeTime( time );
			record.setSessionId( getSessionID() );
			record.setModificationUserId( getUserID() );

			// The content is read before the finally block closes the result set it comes from.
			content = rs.getBlobBytes( rs.findColumn( "RAW_CONTENT" ) );
		}
		finally
		{
			closableResult.close();
		}

		record.setId( Core.generateId() );
		record.setParentId( parent.getId() );
		// вставляем новое имя
		record.setName( parent.getNewChildName( cnt, newName ) );
		record.setOrderNo( parent.getNewOrderNo( cnt ) );

		MtdEngine.checkNodeRecord( record );

		Node node = MtdCache.createNodeInstance( record );

		if( !record.isAttributesEmpty() )
			node.load( null, record.createAttributesReader() );

		Node.CreationArg arg = new Node.CreationArg();
		// Only the top copy is marked clone, because children's CreationArg leaves the flag unset.
		arg.clone = true;
		arg.identifier = node.getIdentName();
		arg.name = node.getName();
		arg.refNodeId = node.getRefNodeId();
		node.afterCreateNew( arg );

		// Created here, so it holds this node plus every descendant that copyChildren adds in this
		// call.
		dependencies = new Dependencies();
		dependencies.add( new NodeCopy( sourceNode.getId(), node, content ) );

		if( extended )
			copyChildren( node, sourceNode.getChildren( cnt ), cnt );
	}

	/**
	 * Depth-first: each child is registered, then its own children are copied under the new child.
	 * Children that MtdEngine cannot find are skipped.
	 */
	private void copyChildren( Node newNode, double[] childrenId, Connector cnt ) throws InformException, SQLException
	{
		for( double id : childrenId )
		{
			Node oldChild = MtdEngine.getNode( id );

			if( oldChild == null )
				continue;

			// record is shared with copyNode, so it is cleared before each child is loaded into
			// it.
			record.clear();

			ClosableResult closableResult = MetadataNodeReader.getHistoryEntryResultSet( null, id, 0D, cnt.connection() );

			if( closableResult == null )
				return;

			byte[] content;

			try
			{
				ResultSet rs = closableResult.getResultSet();

				MetadataNodeReader.loadNodeRecord( rs, record );
				record.setCreationTime( time );
				record.setModificationAttributeTime( time );
				record.setSessionId( getSessionID() );
				record.setModificationUserId( getUserID() );

				content = rs.getBlobBytes( rs.findColumn( "RAW_CONTENT" ) );
			}
			finally
			{
				if( closableResult != null )
					closableResult.close();
			}

			record.setCreationTime( time );
			record.setModificationAttributeTime( time );
			record.setSessionId( getSessionID() );
			record.setModificationUserId( getUserID() );

			record.setId( Core.generateId() );
			// Children keep their source name and order number, and only the id and parent are
			// replaced.
			record.setParentId( newNode.getId() );

			MtdEngine.checkNodeRecord( record );

			Node node = MtdCache.createNodeInstance( record );

			if( !record.isAttributesEmpty() )
				node.load( null, record.createAttributesReader() );

			Node.CreationArg arg = new Node.CreationArg();
			arg.identifier = node.getIdentName();
			arg.name = node.getName();
			arg.refNodeId = node.getRefNodeId();
			node.afterCreateNew( arg );

			dependencies.add( new NodeCopy( id, node, content ) );

			copyChildren( node, oldChild.getChildren( cnt ), cnt );
		}
	}

	/**
	 * Keyed by source id. It holds the new node and its raw content, which execute may replace
	 * after rewriting dependencies.
	 */
	private static class NodeCopy implements DoubleHash.Entry
	{
		public NodeCopy( double id, Node node, byte[] content )
		{
			sourceId = id;
			this.node = node;
			this.content = content;
		}

		public double key()
		{
			return sourceId;
		}

		final double sourceId;
		Node node;
		byte[] content;
	}

	/**
	 * Example: if source 10 was copied to new id 55, getCorrelation(10) returns 55. An id that was
	 * not copied, such as 7, returns 7.
	 */
	private static class Dependencies extends DoubleHash<NodeCopy>implements Correlations
	{
		public double getCorrelation( double id )
		{
			NodeCopy nc = get( id );

			if( nc == null )
				return id;

			return nc.node.getId();
		}
	}

	private NodeRecord record = new NodeRecord( NodeStatus.COPIED );
	private Dependencies dependencies = null;
	private long time;
}
