package inform.agent.web.utils;

import freemarker.template.utility.StringUtil;

/**
 * Text helpers for HTML and XML output (pages, SVG, Visio XML).
 */
public final class HtmlUtils
{
	private HtmlUtils()
	{
	}

	/**
	 * The text with &amp;, &lt;, &gt;, " and ' replaced by entity references, so it can stand as
	 * element text or in a quoted attribute; null gives an empty text.
	 */
	public static String htmlEnquote(String text)
	{
		return text == null ? "" : StringUtil.XHTMLEnc(text);
	}
}
