package inform.agent.mtd.request;

import inform.adt.DateTime;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.AuditJournal;

/**
 * Writes an event of the client to the audit journal of node events (request 112); the client
 * sends it for nodes whose events are audited (tag 56 of the node info). The node is the request
 * node unless given, times are DateTime values (now by default), the user and the login are those
 * of the request.
 */
public class RegistrateAuditEvent extends Request
{
	public static final int TAG_NODE_ID = 1;
	public static final int TAG_CODE = 2;
	public static final int TAG_START_TIME = 3;
	public static final int TAG_STOP_TIME = 4;

	public RegistrateAuditEvent( RequestHeader rq )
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

		AuditJournal.EventParams params = new AuditJournal.EventParams();
		params.nodeId = getNodeID();
		params.userId = getUserID();
		// The session id is stored as the login id.
		params.loginId = getSessionID();
		// Both times default to now in System.currentTimeMillis scale. Tags 3 and 4 arrive as
		// DateTime values and are converted to the same scale.
		params.startTime = params.stopTime = System.currentTimeMillis();

		TaggedReader in = createRequestContentReader();
		while( in.getNextTag() != 0 )
		{
			switch( in.getCurrentTag() )
			{
				case TAG_NODE_ID:
					params.nodeId = in.getDouble();
					break;
				case TAG_CODE:
					params.code = in.getInt();
					break;
				case TAG_START_TIME:
					params.startTime = DateTime.toUnixTime( in.getDouble() );
					break;
				case TAG_STOP_TIME:
					params.stopTime = DateTime.toUnixTime( in.getDouble() );
					break;
			}
		}

		new AuditJournal( AuditJournal.Journal.EVENTS ).registrateEvent( ssContext, params );

		sendResult();
	}
}
