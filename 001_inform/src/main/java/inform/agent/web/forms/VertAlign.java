package inform.agent.web.forms;

/**
 * Vertical alignment of a form element. The ordinal is the code of the tagged description;
 * the lower-case name is the CSS vertical-align value (DEFAULT is not written).
 */
public enum VertAlign
{
	DEFAULT, TOP, MIDDLE, BOTTOM
}
