/*
 * Reports which clients hold scheme-edit locks on the requested node. For each lock from MtdEngine
 * it finds the locking client and writes that client's user id, user name and session id under the
 * three tags below. Locks with no client found are skipped.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeLock;
import inform.agent.net.Client;

import java.util.ArrayList;

public class CheckSchemeEdit extends Request
{
	static public final int TAG_LOCKING_USER_ID = 1;
	static public final int TAG_LOCKING_CLIENT_ID = 2;
	static public final int TAG_LOCKING_USER_NAME = 3;

	public CheckSchemeEdit( RequestHeader rq )
	{
		super( rq, RequestDuration.LONG );
	}

	public void execute() throws Throwable
	{
		// если есть locks, вернем их
		ArrayList<NodeLock> lcoks = MtdEngine.getUsersSchemeEdit( getNodeID() );

		int count = lcoks.size();

		// With no locks it returns before any result object is created or sent.
		if( count <= 0 )
			return;

		RequestResult result = new RequestResult( this );
		TaggedWriter out = result.getWriter();

		Client locker = null;

		for( int i = 0; i < count; i++ )
		{
			NodeLock lock = lcoks.get( i );

			locker = MtdEngine.getSchemeLocker( lock );

			if( locker == null )
				continue;

			// Each locker adds one triple of values, so two lockers give six tagged values in
			// order.
			out.putDouble( TAG_LOCKING_USER_ID, locker.getUserId() );
			out.putAnsi( TAG_LOCKING_USER_NAME, locker.getUserName() );
			out.putDouble( TAG_LOCKING_CLIENT_ID, locker.getSessionId() );
		}

		out.flush();

		result.sendResult();
	}
}
