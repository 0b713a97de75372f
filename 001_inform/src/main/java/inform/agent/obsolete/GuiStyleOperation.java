package inform.agent.obsolete;

import inform.adt.InformException;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

/**
 * Request 85, an operation with the GUI styles of old clients. The agent keeps no such styles
 * (form styles are part of the forms, mtd.obj.formstyle), so the request is answered with an error
 * that says it is obsolete.
 */
public class GuiStyleOperation extends Request
{
	public GuiStyleOperation(RequestHeader rq)
	{
		super(rq, RequestDuration.SHORT);
	}

	@Override
	public void execute() throws Throwable
	{
		// The request ends with an exception; its detail names the request class and number 85 and
		// asks the user to update the client.
		throw new InformException("Операция со стилями интерфейса устарела и сервером не поддерживается")
			.detail("запрос " + getClass().getSimpleName() + " (85); обновите клиент");
	}
}
