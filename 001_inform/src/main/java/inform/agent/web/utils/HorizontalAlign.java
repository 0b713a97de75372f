package inform.agent.web.utils;

/**
 * Horizontal alignment of the elements of forms and reports. value() is the code of the tagged
 * descriptions and of the script constants Aligns.HORZ_...; WIDTH aligns to both edges.
 */
public enum HorizontalAlign
{
	DEFAULT, LEFT, CENTER, RIGHT, WIDTH;

	public int value()
	{
		return ordinal();
	}

	/**
	 * The alignment with the given code; an unknown code gives DEFAULT.
	 */
	public static HorizontalAlign create(int value)
	{
		return create(value, DEFAULT);
	}

	/**
	 * The alignment with the given code; an unknown code gives def.
	 */
	public static HorizontalAlign create(int value, HorizontalAlign def)
	{
		return value >= 0 && value < ALL.length ? ALL[value] : def;
	}

	private static final HorizontalAlign[] ALL = values();
}
