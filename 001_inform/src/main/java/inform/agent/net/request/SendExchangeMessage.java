package inform.agent.net.request;

import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.net.AlertingEngine;

/**
 * Извещение об изменениях от клиента остальным клиентам: содержимое запроса (в том виде, в каком
 * извещения рассылает сервер, см. Core.notifyRecordChanged) уходит всем подключенным клиентам,
 * кроме отправителя.
 */
public class SendExchangeMessage extends Request
{
	public SendExchangeMessage(RequestHeader rq)
	{
		super(rq, RequestDuration.SHORT);
	}

	@Override
	public void execute() throws Throwable
	{
		byte[] content = getRequestContent();

		// Null or empty content is rejected before anything is sent.
		if (content == null || content.length == 0)
		{
			sendError("Пустое извещение об изменениях", "");
			return;
		}
		// The sender's client is passed so that it gets no copy.
		AlertingEngine.sendChangeNotification(client(), content, content.length, 0);
		sendResult();
	}
}
