package inform.agent.web.forms;

import inform.common.Base64BinString;

/**
 * Action event of a form element, kept as the tagged description the designer stored. The page
 * carries it as Base64 text (as it carries format options) and the client decodes and runs it.
 */
public class WebEvent
{
	private final byte[] data;

	public WebEvent(byte[] data)
	{
		this.data = data;
	}

	/**
	 * The attribute value of the event (data-action).
	 */
	public String toValue()
	{
		// Base64 lets the binary description sit in an HTML attribute without escaping.
		return Base64BinString.Encode(data);
	}
}
