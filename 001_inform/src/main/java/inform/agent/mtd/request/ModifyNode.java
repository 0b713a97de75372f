package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.CoreConsts;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.LockEngine;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Security;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Изменение атрибутов узла. Содержимое запроса - теги изменения узла (Node.loadModifyTag и его
 * переопределения): 3 - новый родитель, 4 - имя, 11 - поместить после узла, 12 - описание,
 * 13 - идентификатор, 29 - id реплики, ACL и т.д.
 */
public class ModifyNode extends Request
{
	public ModifyNode( RequestHeader rq )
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

		// The node id is translated before lookup. ModifyUser passes the account id as is.
		modifyNode( ssContext, this, getRequestContent(), true, getTranslatedNodeID() );

		sendResult();
	}

	/**
	 * Применяет к узлу теги изменения content от имени host и записывает изменения.
	 * checkAccess - проверять права пользователя (запрос клиента); импорт и скрипты их не проверяют.
	 */
	public static void modifyNode( SSContext ssContext, ServerSideHost host, byte[] content, boolean checkAccess, double nodeId ) throws IOException, SQLException
	{
		// Checked again here because import and scripts call this method without passing through
		// execute.
		if( Ini.ReadonlyMode )
			throw new InformException( CoreConsts.AGENT_READONLY_ERROR );

		Node node = MtdEngine.getNode( nodeId );

		if( node == null ) // пользователь из таблицы пользователей
			node = MtdEngine.getValidAccountNode( nodeId );

		Security security = host.security();

		if( checkAccess )
			checkRights( node, AccessMask.WRITE, security, "Недостаточно прав для изменения узла" );

		// Record id 0 checks the node as a whole. The session of host is the one making the
		// change.
		LockEngine.Locker locker = LockEngine.getNodeLocker( node.getId(), 0D, host.getSessionID() );

		if( locker != null )
			locker.throwNode( node, "Изменение невозможно" );

		Connector.Metabase cnt = new Connector.Metabase( "ModifyNode" );

		try
		{
			Node.ModifyNodeArg arg = new Node.ModifyNodeArg( host, cnt, NodeStatus.MODIFIED, security );
			arg.ssContext = ssContext;
			arg.in = new TaggedReader( content );

			// Tags are applied to the copy registered in arg, while node keeps the old values so
			// that a change of parent can be seen below.
			Node copy = arg.modifyNode( node );

			// All tags are applied before the rights checks below, because the new parent (tag 3)
			// is known only afterwards.
			while( arg.in.next() )
				copy.loadModifyTag( arg.in.getCurrentTag(), arg );

			// перенос: в корзину - как удаление, иначе нужно право добавления в новый родительский узел
			if( checkAccess && copy.getParentId() != node.getParentId() )
			{
				if( copy.getParentId() == 1D )
					checkRights( node, AccessMask.DELETE, security, "Недостаточно прав для удаления узла" );
				else
					checkRights( MtdEngine.getValidTranslatedNode( copy.getParentId() ), AccessMask.CREATE, security, "Недостаточно прав для перемещения узла" );
			}

			// Set once, after all tags, so one time stamp covers the whole change.
			copy.setModificationAttributeTime( System.currentTimeMillis() );

			// Every node collected in arg gets the changing properties before the write, not only
			// copy.
			for( Node modified : arg.modifiedNodes )
				modified.setNodeChangingProps( arg );

			// Account nodes, users of the user table included, write themselves. Other nodes are
			// written through MtdEngine.updateNodes.
			if( copy instanceof AccountNode )
				( (AccountNode)copy ).applyUpdates( ssContext, arg );
			else
				MtdEngine.updateNodes( ssContext, arg );
		}
		finally
		{
			// Closed both on success and when a rights or lock error is thrown above.
			cnt.close();
		}
	}

	private static void checkRights( Node node, int access, Security security, String message )
	{
		if( AccessMask.accessDenied( access, security.accessMask( node ) ) )
			throw new InformException( message ).detail( node.toLogString() );
	}
}
