package inform.agent.web.forms;

/**
 * Horizontal alignment of a form element. The ordinal is the code of the tagged description;
 * the lower-case name is the CSS text-align value (DEFAULT is not written).
 */
public enum HorzAlign
{
	/**
	 * Ordinals are the stored codes, so new values go only at the end.
	 */
	DEFAULT, LEFT, CENTER, RIGHT, JUSTIFY
}
