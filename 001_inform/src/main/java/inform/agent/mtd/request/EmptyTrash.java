package inform.agent.mtd.request;

import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.LockEngine;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;

/**
 * Очистка корзины (узел 1): узлы корзины удаляются из дерева окончательно вместе с дочерними.
 * В истории узла остается запись удаления, по которой узел может быть восстановлен
 * (RestoreDeletedNode).
 */
public class EmptyTrash extends Request
{
	/** Код операции удаления в журнале истории (MTD_TREE_LOG). */
	private static final int OP_DELETE = 3;

	public EmptyTrash( RequestHeader rq )
	{
		super( rq, RequestDuration.MIDDLE );
	}

	public void execute() throws Throwable
	{
		// In read-only mode an error is sent and nothing is deleted.
		if( Ini.ReadonlyMode )
		{
			sendError( "Агент запущен в режиме только для чтения!", "" );
			return;
		}

		Node trash = MtdEngine.getValidNode( 1D );

		Connector.Metabase cnt = new Connector.Metabase();

		try
		{
			// Node 1 is the trash; only its direct children are listed here, and their subtrees
			// are gathered in EmptySingleNode.
			double[] children = MetadataNodeReader.getNodeChildrenIds( ssContext, cnt.connection(), trash.getId() );

			// права проверяются до удаления, чтобы не удалить корзину частично
			for( double childId : children )
			{
				// Children missing from the node cache are not checked here but are still deleted
				// below.
				Node child = MtdEngine.getNode( childId );
				if( child != null )
					checkNodeAccess( child, AccessMask.DELETE, "Недостаточно прав для удаления узла" );
			}

			for( double childId : children )
			{
				// idle runs between children, because each one may take long.
				idle();
				// Each child is committed on its own, so a failure on a later child leaves the
				// earlier ones deleted.
				EmptySingleNode( this, cnt, childId );
			}
		}
		finally
		{
			cnt.close();
		}

		// This runs only after every child has been deleted.
		trash.dropChildrenCache();

		sendResult();
	}

	/**
	 * Удаляет узел корзины окончательно вместе с поддеревом: по записи удаления в историю каждого
	 * узла, затем строки MTD_TREE; кеш узлов перечитывается. Физические таблицы табличных узлов
	 * не затрагиваются (для них есть DropTable).
	 */
	public static void EmptySingleNode( Request host, Connector.Metabase cnt, double id ) throws SQLException
	{
		SSContext ssContext = host.getSSContext();
		DatabaseConnection connection = cnt.connection();

		DoubleList nodes = new DoubleList( 16 );
		// The visited set stops a node reached twice from being listed again, and stops the walk
		// if the parent links loop.
		collectSubtree( ssContext, connection, id, new DoubleSet(), nodes );

		for( int i = 0; i < nodes.size(); i++ )
		{
			Node node = MtdEngine.getNode( nodes.get( i ) );
			if( node == null )
				continue;

			// The whole subtree is checked for locks before anything is written, so one locked
			// node stops the deletion with no row deleted.
			LockEngine.Locker locker = LockEngine.getNodeLocker( node.getId(), 0D, host.getSessionID(), connection );
			if( locker != null )
				locker.throwNode( node, "Удаление невозможно" );
		}

		PreparedStatement statement = connection.prepareStatement( "EmptyTrash.EmptySingleNode",
			"delete from " + MetadataNodeReader.mtdTreeTableName + " where " + MetadataNodeReader.fieldId + "=?" );

		try
		{
			for( int i = 0; i < nodes.size(); i++ )
			{
				double nodeId = nodes.get( i );

				// The delete record goes into the history before the row is deleted, on the same
				// connection, so both are committed together.
				MtdEngine.registerMtdOperation( ssContext, connection, nodeId, host.getUserID(), host.getSessionID(), "Удаление узла", OP_DELETE, false, 0 );

				statement.setDouble( 1, nodeId );
				statement.executeUpdate( ssContext );
			}
		}
		finally
		{
			statement.close();
		}

		// One commit covers the whole subtree.
		connection.commit();

		// удаленные узлы уходят из кеша при его перечитывании
		MtdEngine.invalidate();
	}

	/**
	 * Узел и все его потомки по данным метабазы, узел первым.
	 */
	private static void collectSubtree( SSContext ssContext, DatabaseConnection connection, double id, DoubleSet visited, DoubleList nodes ) throws SQLException
	{
		if( !visited.add( id ) )
			return;

		// A node is listed before its children, so the subtree root comes first.
		nodes.add( id );

		for( double childId : MetadataNodeReader.getNodeChildrenIds( ssContext, connection, id ) )
			collectSubtree( ssContext, connection, childId, visited, nodes );
	}
}
