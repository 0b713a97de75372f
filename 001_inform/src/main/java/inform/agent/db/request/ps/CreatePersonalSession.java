package inform.agent.db.request.ps;

import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.ConnectionManager;

/**
 * Opens a personal session: the client's own connections to the databases with a transaction
 * that stays open between requests. Requests that carry its number in the extra header work in
 * it; CommitTransaction and RollbackTransaction end its transaction, ClosePersonalSession closes it.
 * Answer: TAG_PS_ID, the number of the session.
 */
public class CreatePersonalSession extends Request
{
	public static final int TAG_PS_ID = 1;

	public CreatePersonalSession(RequestHeader rq)
	{
		super(rq, RequestDuration.SHORT);
	}

	@Override
	public void execute() throws Throwable
	{
		// Registered with this request: if the answer fails, the session is closed with it.
		ConnectionManager session = ConnectionManager.createPersonalSession(this, "rq:CreatePersonalSession");
		RequestResult result = new RequestResult(this);
		result.getWriter().putInt32(TAG_PS_ID, session.getPersonalSessionId());
		result.sendResult();
	}
}
