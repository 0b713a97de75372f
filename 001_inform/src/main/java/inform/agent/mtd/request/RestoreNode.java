/*
 * Moves a node out of the trash into the parent given by tag 3 or, failing that, the first double
 * of attribute 15. The steps run in order: the trash check, the lock check, resolving the parent
 * and checking CREATE on it. The changes are then made on a clone through a ModifyNodeArg:
 * re-parent, rename to a name the parent gives, write. The answer carries the node id and its new
 * parent id.
 */
package inform.agent.mtd.request;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.LockEngine;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.TableDirectoryDependencis;
import inform.agent.mtd.nodes.Node;

import java.io.IOException;

/**
 * Восстановление узла из корзины (узел 1) в прежний родительский узел, сохраненный при удалении
 * (атрибут 15), либо в указанный.
 */
public class RestoreNode extends Request
{
	static public final int TAG_NODE_ID = 1;
	static public final int TAG_PARENT_ID = 3;

	/** Атрибут узла корзины: прежний родитель и удаливший пользователь. */
	private static final int ATTR_DELETED_INFO = 15;

	public RestoreNode( RequestHeader rq )
	{
		super( rq, RequestDuration.SHORT );
	}

	public void execute() throws Throwable
	{
		if( Ini.ReadonlyMode )
		{
			sendError( "Агент запущен в режиме только для чтения!", "" );
			return;
		}

		// -1 marks "no parent sent". Any negative value from tag 3 is treated the same way and
		// falls back to the saved attribute.
		double parentId = -1D;

		TaggedReader in = createRequestContentReader();
		while( in.getNextTag() != 0 )
			switch( in.getCurrentTag() )
			{
				case TAG_PARENT_ID:
					parentId = in.getDouble();
					break;
			}

		Node node = MtdEngine.getValidNode( getTranslatedNodeID() );
		if( !node.isInTrash() )
			MtdEngine.throwError( node.getId(), "не находится в корзине" );

		// Record 0 and this request's session are passed, so a non-null locker stops the restore
		// before anything is changed.
		LockEngine.Locker locker = LockEngine.getNodeLocker( node.getId(), 0D, getSessionID() );
		if( locker != null )
			locker.throwNode( node, "Восстановление невозможно" );

		// Restore changes a clone with MODIFIED status, not the node object itself.
		Node copy = node.clone( Core.getApplicationId(), NodeStatus.MODIFIED );

		if( parentId < 0 )
			parentId = getFormerParentId( copy );
		// For example, no tag 3 and no attribute 15 give -1 twice. The request is then answered
		// with an error and nothing is written.
		if( parentId < 0 )
		{
			sendError( "Не известен родительский узел, из которого был удален узел", "" );
			return;
		}

		// A parent id with no node gets an error answer instead of an exception.
		Node parent = MtdEngine.getNode( parentId );
		if( parent == null )
		{
			sendError( "Родительский узел восстанавливаемого узла не существует", "" );
			return;
		}
		checkNodeAccess( parent, AccessMask.CREATE, "Недостаточно прав для восстановления узла" );

		Connector.Metabase cnt = new Connector.Metabase();

		try
		{
			Node.ModifyNodeArg arg = new Node.ModifyNodeArg( this, cnt, NodeStatus.MODIFIED, security() );
			arg.userId = getUserID();
			arg.sessionId = getSessionID();
			// copy is replaced by what arg.modifyNode returns, and the parent and name changes
			// below act on that object.
			copy = arg.modifyNode( copy );

			copy.changeParent( parent.getId(), arg );
			// The new name is asked of the parent from the node's current name, because the former
			// name may already be taken in that parent.
			copy.changeName( parent.getNewChildName( cnt, copy.getName() ), arg );

			copy.setModificationAttributeTime( System.currentTimeMillis() );

			MtdEngine.updateNodes( ssContext, arg );
		}
		finally
		{
			cnt.close();
		}

		// This runs after the connection is closed and only for table nodes.
		if( copy.getType() == NodeType.TABLE ) // reset dependencies cache
			TableDirectoryDependencis.clearCache();

		RequestResult result = new RequestResult( this );
		result.getWriter().putDouble( TAG_NODE_ID, copy.getId() );
		result.getWriter().putDouble( TAG_PARENT_ID, copy.getParentId() );
		result.sendResult();
	}

	/**
	 * Прежний родитель из атрибутов узла корзины, -1 если он не сохранен.
	 */
	private static double getFormerParentId( Node node ) throws IOException
	{
		// Scans every attribute tag. A tag 15 whose raw bytes hold no whole double does not end
		// the scan.
		TaggedReader in = new TaggedReader( node.getRawAttributes() );
		while( in.getNextTag() != 0 )
			if( in.getCurrentTag() == ATTR_DELETED_INFO )
			{
				// The raw bytes are read as little-endian doubles. For example, 16 bytes give two
				// values, and info[0] is the former parent.
				double[] info = LittleEndian.toDoubleArray( in.getRaw() );
				if( info.length > 0 )
					return info[0];
			}
		return -1D;
	}
}
