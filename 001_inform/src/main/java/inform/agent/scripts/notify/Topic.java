package inform.agent.scripts.notify;

import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A notification topic for users: its id (a new topic with the same id replaces the earlier one
 * at the client), whether the client alerts the user, a text, icons, the notifications of the
 * topic and the users it is meant for. getContent gives the tagged form that goes to clients
 * (tagImMessage), directly or through another server (ServerConnection.sendNotification).
 */
public class Topic extends SmartScriptableObject
{
	public static final int TAG_ID = 1;
	public static final int TAG_ALERT = 2;
	public static final int TAG_SYSTEM = 3;
	public static final int TAG_TEXT = 4;
	public static final int TAG_ICON = 5;
	public static final int TAG_ALERT_ICON = 6;
	/** One sub-stream per notification, see Notification.TAG_... */
	public static final int TAG_NOTIFICATION = 7;

	private final double id;
	private final boolean alert;
	/** A topic of the server itself rather than of a script */
	protected boolean isSystem;
	private String text;
	private double icon;
	private double alertIcon;
	private final ArrayList<Notification> notifications = new ArrayList<>();
	private final DoubleSet recipients = new DoubleSet();

	public Topic(double id, boolean alert)
	{
		this.id = id;
		this.alert = alert;
	}

	@Override
	public String getClassName()
	{
		return "Topic";
	}

	@PropertyTag
	public double getId()
	{
		return id;
	}

	@PropertyTag
	public boolean getAlert()
	{
		return alert;
	}

	@PropertyTag
	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	@PropertyTag
	public double getIcon()
	{
		return icon;
	}

	public void setIcon(double icon)
	{
		this.icon = icon;
	}

	@PropertyTag
	public double getAlertIcon()
	{
		return alertIcon;
	}

	public void setAlertIcon(double alertIcon)
	{
		this.alertIcon = alertIcon;
	}

	@FunctionTag
	public Notification createNotification(String caption)
	{
		Notification n = new Notification(caption);
		if (getParentScope() != null)
			n.setParentScope(getParentScope());
		// Notifications are kept, and later written, in creation order.
		notifications.add(n);
		return n;
	}

	/**
	 * Adds the users given (ids or arrays of ids) to the recipients of the topic.
	 */
	@FunctionTag
	public void addRecipient(Object userId)
	{
		// A script array adds each element, and anything else adds one id. The set drops
		// duplicates.
		if (userId instanceof org.mozilla.javascript.NativeArray)
		{
			for (Object o : (org.mozilla.javascript.NativeArray)userId)
				recipients.add(ValueCaster.toNumber(o).doubleValue());
		}
		else
			recipients.add(ValueCaster.toNumber(userId).doubleValue());
	}

	/**
	 * This is the live set, so recipients added after a call show up in it.
	 */
	public DoubleSet getRecipients()
	{
		return recipients;
	}

	public byte[] getContent() throws IOException
	{
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(content);
		// The id and the alert flag are always written. The other fields are written only when set
		// and non-zero.
		out.putDouble(TAG_ID, id);
		out.putBool(TAG_ALERT, alert);
		if (isSystem)
			out.putBool(TAG_SYSTEM, true);
		if (text != null)
			out.putString(TAG_TEXT, text);
		if (icon != 0)
			out.putDouble(TAG_ICON, icon);
		if (alertIcon != 0)
			out.putDouble(TAG_ALERT_ICON, alertIcon);
		for (Notification n : notifications)
		{
			// Each notification is written to its own stream and embedded as one raw tag 7, so a
			// reader can tell where each one ends.
			ByteArrayOutputStream sub = new ByteArrayOutputStream();
			TaggedWriter w = new TaggedWriter(sub);
			n.store(w);
			w.flush();
			out.putRaw(TAG_NOTIFICATION, sub);
		}
		out.flush();
		return content.toByteArray();
	}
}
