/*
 * Locks the request node for the client's session, or only the record given by tag 1. The node is
 * resolved from the translated request id and its access is checked before LockEngine is called,
 * and the result goes out only after the locker check.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.LockEngine;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;

/**
 * Блокировка узла (или записи узла) сессией клиента; блокировка другой сессии - ошибка.
 */
public class LockNode extends Request
{
	static public final int TAG_RECORD_ID = 1;

	public LockNode( RequestHeader rq )
	{
		super( rq, RequestDuration.SHORT );
	}

	public void execute() throws Throwable
	{
		// The read-only check runs before the content is read, so in that mode nothing is parsed
		// or locked.
		if( Ini.ReadonlyMode )
		{
			sendError( "Агент запущен в режиме только для чтения!", "" );
			return;
		}

		// When tag 1 is absent, 0 is kept and passed to lockNode unchanged. Other tags are
		// skipped.
		double recordId = 0D;

		TaggedReader in = createRequestContentReader();
		while( in.getNextTag() != 0 )
			switch( in.getCurrentTag() )
			{
				case TAG_RECORD_ID:
					recordId = in.getDouble();
					break;
			}

		Node node = MtdEngine.getValidNode( getTranslatedNodeID() );
		checkRequestAccess( node, Integer.MIN_VALUE );

		// The lock is keyed by the resolved node.getId(), not the raw request id, and is held by
		// client().
		LockEngine.Locker locker = LockEngine.lockNode( node.getId(), recordId, client() );

		if( locker != null )
			locker.throwNode( node, "Блокировка невозможна" );

		sendResult();
	}
}
