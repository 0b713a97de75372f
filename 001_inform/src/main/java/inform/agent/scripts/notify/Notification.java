/*
 * Holds one notification and writes it as the tagged sub-stream that Topic.getContent embeds for
 * each notification of a topic. The caption and creation time are fixed at construction; scripts
 * may change the text and icon before the topic is sent.
 */
package inform.agent.scripts.notify;

import inform.adt.taggedio.TaggedWriter;
import inform.common.SmartScriptableObject;

import java.io.IOException;

/**
 * One message of a notification topic: a caption, a text and an icon (a picture id of the
 * client's image list, 0 for none).
 */
public class Notification extends SmartScriptableObject
{
	public static final int TAG_CAPTION = 1;
	public static final int TAG_TEXT = 2;
	public static final int TAG_ICON = 3;
	/**
	 * These numbers are local to the sub-stream, so they may repeat numbers used by Topic.
	 */
	public static final int TAG_TIME = 4;

	private final String caption;
	/**
	 * Taken when the notification is created, not when it is sent.
	 */
	private final long time = System.currentTimeMillis();
	private String text;
	private double icon;

	Notification(String caption)
	{
		this.caption = caption;
	}

	@Override
	public String getClassName()
	{
		return "Notification";
	}

	@PropertyTag
	public String getCaption()
	{
		return caption;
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

	void store(TaggedWriter out) throws IOException
	{
		if (caption != null)
			out.putString(TAG_CAPTION, caption);
		if (text != null)
			out.putString(TAG_TEXT, text);
		// A null caption or text, and a zero icon, are left out of the stream. The time is always
		// written.
		if (icon != 0)
			out.putDouble(TAG_ICON, icon);
		out.putLong(TAG_TIME, time);
	}
}
