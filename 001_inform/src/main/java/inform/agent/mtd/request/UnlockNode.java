/*
 * Releases a lock on a node, or on one record of it, for the calling session. A read-only agent
 * refuses at once. Otherwise the record id is read from the body and the node id is translated.
 * The request stops if the lock lookup for this session returns a locker.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.LockEngine;
import inform.agent.mtd.MtdEngine;

/**
 * Снятие блокировки узла (или записи узла), поставленной LockNode; блокировку другой сессии
 * снять нельзя.
 */
public class UnlockNode extends Request
{
	static public final int TAG_RECORD_ID = 1;

	public UnlockNode( RequestHeader rq )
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

		// Stays 0 when no record tag is sent, and is passed to the lock engine as it is.
		double recordId = 0D;

		TaggedReader in = createRequestContentReader();
		while( in.getNextTag() != 0 )
			switch( in.getCurrentTag() )
			{
				case TAG_RECORD_ID:
					recordId = in.getDouble();
					break;
			}

		// узел мог быть уже удален, тогда блокировка просто снимается
		double nodeId = getTranslatedNodeID();

		// A non-null locker ends the request through throwNode, so unlockNode runs only when this
		// lookup finds nothing.
		LockEngine.Locker locker = LockEngine.getNodeLocker( nodeId, recordId, getSessionID() );

		if( locker != null )
			locker.throwNode( MtdEngine.getValidNode( nodeId ), "Снятие блокировки невозможно" );

		LockEngine.unlockNode( nodeId, recordId );

		sendResult();
	}
}
