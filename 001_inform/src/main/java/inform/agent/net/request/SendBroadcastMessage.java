package inform.agent.net.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.net.AlertingEngine;
import inform.agent.net.Client;
import inform.agent.net.ClientSession;

import java.io.IOException;

/**
 * Сообщение всем подключенным клиентам, кроме отправителя. TAG_MESSAGE (тот же тег, что
 * TAG_CONTENT у SendNotification) - содержимое сообщения, которое клиенты получают в том виде, в
 * каком его прислал отправитель, как уведомление (AlertingEngine.sendNotificationToClient).
 */
public class SendBroadcastMessage extends Request
{
	public static final int TAG_MESSAGE = 2;

	public SendBroadcastMessage(RequestHeader rq)
	{
		super(rq, RequestDuration.NORMAL);
	}

	@Override
	public void execute() throws Throwable
	{
		TaggedReader in = createRequestContentReader();
		byte[] message = null;

		while (in.next())
			switch (in.getCurrentTag())
			{
			case TAG_MESSAGE:
				message = in.getRaw();
				break;
			}
		// Only a missing tag is an error; an empty message is still sent.
		if (message == null)
		{
			sendError("Не задан текст сообщения", "");
			return;
		}
		for (Client c : ClientSession.getClients())
		{
			// The sender is found by identity with this request's client.
			if (c == client())
				continue;
			// A delivery that fails is logged, the other clients still get the message, and the
			// request succeeds.
			try
			{
				AlertingEngine.sendNotificationToClient(c, message, message.length);
			}
			catch (IOException ex)
			{
				Core.logger.warn("{}: сообщение не доставлено клиенту {}: {}", toLogString(), c.getClientId(), ex.toString());
			}
		}
		sendResult();
	}
}
