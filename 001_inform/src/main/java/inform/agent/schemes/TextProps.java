package inform.agent.schemes;

/**
 * Strings of a graphic object: name, caption and hint (tags 112, 12 and 13 of BaseGraphic).
 */
public class TextProps
{
	/**
	 * All three start as null, which is not the same as an empty string.
	 */
	public String Name = null;
	public String Caption = null;
	public String Hint = null;
}
