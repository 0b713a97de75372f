/*
 * Lists the users whose access mask on the request node passes the requested permissions. It
 * collects every USER-type account id from the metadata cache into a set and hands that set to the
 * user-table filter when the server uses one. For each id it then resolves the user node and skips
 * missing, blocked or denied users. Each remaining user is answered as TAG_USER_ID with
 * TAG_USER_NAME.
 */
package inform.agent.mtd.request;

import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.LogContext;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.net.Security;

/**
 * Список пользователей, у которых есть заданные права (по умолчанию чтение) на узел запроса:
 * пользователи дерева и таблицы пользователей, кроме заблокированных и удаленных.
 */
public class GetUserListFor extends Request
{
	static public final int TAG_PERMISSIONS = 3;

	static public final int TAG_USER_ID = 1;
	static public final int TAG_USER_NAME = 4;

	public GetUserListFor( RequestHeader rq )
	{
		super( rq, RequestDuration.NORMAL );
	}

	public void execute() throws Throwable
	{
		// The caller must be able to read the node before any request content is parsed.
		Node node = MtdEngine.getValidNode( getTranslatedNodeID() );
		checkNodeAccess( node, AccessMask.READ, "Недостаточно прав для чтения узла" );

		TaggedReader in = createRequestContentReader();

		int permissions = AccessMask.READ;

		while( in.getNextTag() != 0 )
		{
			switch( in.getCurrentTag() )
			{
				case TAG_PERMISSIONS:
					permissions = in.getInt();
					break;
			}
		}

		DoubleSet users = new DoubleSet();

		for( AccountNode account : MtdEngine.getMtdCache().getNodes().getAccounts() )
		{
			if( account.getType() == NodeType.USER )
				users.add( account.getId() );
		}

		// The same set is passed in, so the loop below sees whatever ids selectFiltered leaves in
		// it.
		if( MtdEngine.serverNode().descriptor().useUserTable )
			new UsersTable().selectFiltered( ssContext, users, false, null );

		RequestResult result = new RequestResult( this );
		TaggedWriter out = result.getWriter();

		for( Cursor.Double userId : users )
		{
			idle();

			UserNode user = MtdEngine.getUserNode( userId.value );

			// An id with no user node behind it is skipped rather than failing the request.
			if( user == null || user.isAccountBlocked( new LogContext.Builder() ) )
				continue;

			// Each user's mask is computed through a fresh Security for that user's id, not
			// through the caller's security.
			if( AccessMask.accessDenied( permissions, new Security( user.getId() ).accessMask( node ) ) )
				continue;

			out.putDouble( TAG_USER_ID, user.getId() );
			out.putAnsi( TAG_USER_NAME, user.getName() );
		}

		result.sendResult();
	}
}
