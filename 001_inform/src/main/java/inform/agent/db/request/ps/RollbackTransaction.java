package inform.agent.db.request.ps;

import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.ConnectionManager;

/**
 * Rolls back the transaction of the personal session the request works in (the number of the
 * extra header). The session stays open.
 */
public class RollbackTransaction extends Request
{
	public RollbackTransaction(RequestHeader rq)
	{
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable
	{
		ConnectionManager session = ConnectionManager.getPersonalSession(getRequestSessionID(), this);
		idle();
		session.rollback();
		sendResult();
	}
}
