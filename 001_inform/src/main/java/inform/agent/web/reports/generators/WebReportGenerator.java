package inform.agent.web.reports.generators;

import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Writer of a filled report document (web.reports.document.Document) into one output format.
 */
public interface WebReportGenerator
{
	/**
	 * Sets the content type and the attachment file name of the HTTP answer.
	 */
	void generateHeaders(HttpServletResponse resp) throws Exception;

	/**
	 * Writes the whole document to out; the text formats write their characters in the given
	 * encoding (a Java charset name such as "cp1251").
	 */
	void generateBody(OutputStream out, String encoding) throws Exception;
}
