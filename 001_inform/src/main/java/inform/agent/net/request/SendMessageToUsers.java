package inform.agent.net.request;

import inform.agent.RequestHeader;

/**
 * Сообщение пользователям: содержимое запроса и доставка те же, что у SendNotification -
 * TAG_USER_ID получатели, TAG_CONTENT сообщение, которое получают как есть все подключенные
 * клиенты получателей.
 */
public class SendMessageToUsers extends SendNotification
{
	public SendMessageToUsers(RequestHeader rq)
	{
		// Only the constructor: reading and delivery are those of SendNotification.
		super(rq);
	}
}
