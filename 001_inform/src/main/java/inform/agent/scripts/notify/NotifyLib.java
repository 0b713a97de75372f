package inform.agent.scripts.notify;

import inform.adt.collections.Cursor;
import inform.agent.net.AlertingEngine;
import inform.common.SmartScriptableObject;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

/**
 * Script library "Notifications": topics of notifications sent to the clients of users connected
 * to this server (to other servers: ServerConnection.sendNotification).
 */
public class NotifyLib extends SmartScriptableObject
{
	public NotifyLib(Scriptable scope)
	{
		setParentScope(scope);
	}

	@Override
	public String getClassName()
	{
		return "Notifications";
	}

	@FunctionTag
	public Topic createTopic(double id, boolean alert)
	{
		Topic topic = new Topic(id, alert);
		// The topic gets the library's scope because createNotification passes the scope on only
		// when one is set.
		topic.setParentScope(getParentScope());
		return topic;
	}

	/**
	 * Sends the topic to the connected clients of its recipients.
	 */
	@FunctionTag
	public void sendNotification(Topic topic) throws IOException
	{
		// The content is built once and the same bytes go to every recipient. No recipients means
		// nothing is sent.
		byte[] content = topic.getContent();
		for (Cursor.Double userId : topic.getRecipients())
			AlertingEngine.sendUserNotification(userId.value, content, content.length);
	}

	@FunctionTag
	public void sendNotificationToUser(double userId, Topic topic) throws IOException
	{
		byte[] content = topic.getContent();
		AlertingEngine.sendUserNotification(userId, content, content.length);
	}
}
