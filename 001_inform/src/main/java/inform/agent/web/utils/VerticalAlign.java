package inform.agent.web.utils;

/**
 * Vertical alignment of the elements of forms and reports. value() is the code of the tagged
 * descriptions and of the script constants Aligns.VERT_...
 */
public enum VerticalAlign
{
	DEFAULT, TOP, MIDDLE, BOTTOM, BASELINE;

	public int value()
	{
		return ordinal();
	}

	/**
	 * The alignment with the given code; an unknown code gives DEFAULT.
	 */
	public static VerticalAlign create(int value)
	{
		return value >= 0 && value < ALL.length ? ALL[value] : DEFAULT;
	}

	/**
	 * values() returns a new copy on each call, so create reads this cached one instead.
	 */
	private static final VerticalAlign[] ALL = values();
}
