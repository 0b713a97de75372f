/*
 * Reads one ACL entry from the request: a subject id and its allowed and denied masks. It checks
 * write access to the translated request node, then lets the node's redistributeAcl collect
 * changes into a ModifyNodeArg. updateNodes writes those changes through one metabase connection,
 * which the finally block closes.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.AclEntry;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;

/**
 * Распространяет запись ACL (права пользователя или группы) на все узлы поддерева узла запроса,
 * у которых свой ACL (BasicNode.redistributeAcl). Запись без прав удаляет права субъекта.
 */
public class RedistributeACL extends Request
{
	// номера тэгов - как у записи ACL (Acl)
	static public final int TAG_ACL_ID = 1;
	static public final int TAG_ACL_ALLOWED = 2;
	static public final int TAG_ACL_DENIED = 3;

	public RedistributeACL( RequestHeader rq )
	{
		super( rq, RequestDuration.MIDDLE );
	}

	public void execute() throws Throwable
	{
		if( Ini.ReadonlyMode )
		{
			sendError( "Агент запущен в режиме только для чтения!", "" );
			return;
		}

		// hasId separates a missing tag 1 from an id sent as 0. An id of 0 is accepted, while a
		// missing tag throws.
		boolean hasId = false;
		double id = 0D;
		// Each mask stays 0 when its tag is absent. With both at 0 the entry carries no rights,
		// which removes the subject's rights.
		int allowed = 0;
		int denied = 0;

		TaggedReader in = createRequestContentReader();
		while( in.getNextTag() != 0 )
			switch( in.getCurrentTag() )
			{
				case TAG_ACL_ID:
					id = in.getDouble();
					hasId = true;
					break;
				case TAG_ACL_ALLOWED:
					allowed = in.getInt();
					break;
				case TAG_ACL_DENIED:
					denied = in.getInt();
					break;
			}

		if( !hasId )
			throw new InformException( "Не задан пользователь или группа для распространения прав" );

		BasicNode node = MtdEngine.getValidTranslatedNode( getTranslatedNodeID() );
		// Access is checked before the connection is opened, so a denied request touches no data.
		checkNodeAccess( node, AccessMask.WRITE, "Недостаточно прав для изменения прав доступа" );

		Connector.Metabase cnt = new Connector.Metabase();

		try
		{
			Node.ModifyNodeArg arg = new Node.ModifyNodeArg( this, cnt, NodeStatus.MODIFIED, security() );
			// The arg carries this request's user and session explicitly, beside the host and
			// security given to the constructor.
			arg.userId = getUserID();
			arg.sessionId = getSessionID();

			node.redistributeAcl( new AclEntry( id, allowed, denied ), arg );

			MtdEngine.updateNodes( ssContext, arg );
		}
		finally
		{
			cnt.close();
		}

		// This is reached only when updateNodes returns normally. Any exception skips the result
		// but still closes the connection.
		sendResult();
	}
}
