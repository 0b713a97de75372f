/*
 * Delivers one content to a set of users. The loop gathers repeated TAG_USER_ID values into a
 * DoubleSet and keeps the last TAG_CONTENT seen. Each user is then passed to
 * AlertingEngine.sendUserNotification with the same bytes.
 */
package inform.agent.net.request;

import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.net.AlertingEngine;

/**
 * Уведомление пользователям (его посылает ServerConnection.sendNotification): TAG_USER_ID -
 * получатель (повторяется), TAG_CONTENT - содержимое темы уведомления. Уведомление получают
 * подключенные клиенты получателей.
 */
public class SendNotification extends Request
{
	public static final int TAG_USER_ID = 1;
	public static final int TAG_CONTENT = 2;

	public SendNotification(RequestHeader rq)
	{
		super(rq, RequestDuration.NORMAL);
	}

	@Override
	public void execute() throws Throwable
	{
		TaggedReader in = createRequestContentReader();
		DoubleSet users = new DoubleSet();
		byte[] content = null;

		while (in.next())
			switch (in.getCurrentTag())
			{
			case TAG_USER_ID:
				users.add(in.getDouble());
				break;
			case TAG_CONTENT:
				content = in.getRaw();
				break;
			}
		// Content is required but users are not: with no TAG_USER_ID the request still succeeds
		// and nothing is sent. A user id given twice is held once by the set.
		if (content == null)
		{
			sendError("Не задано содержимое уведомления", "");
			return;
		}
		for (Cursor.Double user : users)
			AlertingEngine.sendUserNotification(user.value, content, content.length);
		sendResult();
	}
}
