package inform.agent.db.request.ps;

import inform.adt.InformException;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.ConnectionManager;

/**
 * Commits the transaction of the personal session the request works in (the number of the extra
 * header): every connection of the session is committed. The session stays open.
 */
public class CommitTransaction extends Request
{
	public CommitTransaction(RequestHeader rq)
	{
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable
	{
		if (Ini.ReadonlyMode)
			throw new InformException("Агент запущен в режиме только для чтения!");
		ConnectionManager session = ConnectionManager.getPersonalSession(getRequestSessionID(), this);
		idle();
		session.commit();
		sendResult();
	}
}
