/*
 * Writes each tag 1 text of the request to the agent log at info level. Several texts give several
 * entries, and other tags are ignored.
 */
package inform.agent.mtd.request;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

/**
 * Клиент присылает свой журнал; каждый текст пишется в журнал агента с контекстом запроса
 * (запрос, пользователь).
 */
public class SendClientLogs extends Request
{
	static public final int TAG_LOG_TEXT = 1;

	public SendClientLogs( RequestHeader rq )
	{
		super( rq, RequestDuration.NORMAL );
	}

	public void execute() throws Throwable
	{
		TaggedReader in = createRequestContentReader();
		while( in.getNextTag() != 0 )
			switch( in.getCurrentTag() )
			{
				case TAG_LOG_TEXT:
					String text = in.getString();
					// Texts that Strings.isVoid rejects are skipped.
					if( !Strings.isVoid( text ) )
						Core.logger.info( "Журнал клиента:\r\n{}", text );
					break;
			}

		// The answer is sent even when no text was logged.
		sendResult();
	}
}
