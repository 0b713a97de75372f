/*
 * Changes the authentication data of a user account node using the tagged request content. In
 * read-only mode it refuses. For a node that is not a user it sends a plain result and changes
 * nothing. For a user it builds one modification argument over a metabase connection, gets a
 * modifiable user from it, applies the authentication change, stamps the modification time and
 * writes the updates. The connection is closed before the result goes out.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserNode;

public class ChangeUserPassword extends Request
{
	public ChangeUserPassword( RequestHeader rq )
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

		AccountNode accountNode = MtdEngine.getValidAccountNode( getTranslatedNodeID() );

		// 3 - пользователь
		if( accountNode.getType() != NodeType.USER )
		{
			sendResult();
			return;
		}

		TaggedReader in = createRequestContentReader();

		RequestResult result = new RequestResult( this );

		Connector.Metabase cnt = new Connector.Metabase();

		try
		{
			Node.ModifyNodeArg arg = new Node.ModifyNodeArg( this, cnt, NodeStatus.MODIFIED, security() );
			// The request reader travels inside arg, so changeAuthentication receives the
			// remaining request content through it.
			arg.in = in;
			arg.userId = getUserID();
			arg.sessionId = getSessionID();
			// Every later call works on the node that modifyNode returns, not on the cached
			// accountNode.
			UserNode user = arg.modifyNode( (UserNode)accountNode );

			user.changeAuthentication( arg );

			user.setModificationAttributeTime( System.currentTimeMillis() );

			user.setNodeChangingProps( arg );

			user.applyUpdates( null, arg );
		}
		finally
		{
			cnt.close();
		}

		result.sendResult();
	}
}
