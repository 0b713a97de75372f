package inform.agent.web.utils;

/**
 * Direction of the text in a report cell: LEFT_RIGHT - ordinary lines, BOTTOM_TOP - turned 90
 * degrees counter-clockwise, TOP_BOTTOM - turned clockwise. value() is the code of the tagged
 * description.
 */
public enum TextOrientation
{
	LEFT_RIGHT, BOTTOM_TOP, TOP_BOTTOM;

	public int value()
	{
		return ordinal();
	}

	/**
	 * The orientation with the given code; an unknown code gives LEFT_RIGHT.
	 */
	public static TextOrientation create(int value)
	{
		return value >= 0 && value < ALL.length ? ALL[value] : LEFT_RIGHT;
	}

	private static final TextOrientation[] ALL = values();
}
