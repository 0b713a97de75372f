package inform.agent.db.request.ps;

import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.ConnectionManager;

/**
 * Closes the personal session the request works in (the number of the extra header): what was
 * not committed is rolled back, the connections are given back.
 */
public class ClosePersonalSession extends Request
{
	public ClosePersonalSession(RequestHeader rq)
	{
		super(rq, RequestDuration.SHORT);
	}

	@Override
	public void execute() throws Throwable
	{
		ConnectionManager session = ConnectionManager.getPersonalSession(getRequestSessionID(), this);
		session.release();
		// The request that opened the session keeps it in its list of personal sessions.
		ServerSideHost opener = session.getSSHost();
		if (opener != null)
			opener.personalSessionClosed(session);
		sendResult();
	}
}
