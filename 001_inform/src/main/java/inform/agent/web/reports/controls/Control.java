package inform.agent.web.reports.controls;

import inform.agent.web.reports.document.Container;
import inform.agent.web.reports.document.Document;

/**
 * A control placed in a line or in a table cell: it writes its content into the paragraph or cell
 * of the document that it is given.
 */
public interface Control {

	/**
	 * The container is null when the line or the cell produces no document element; the control
	 * then writes nothing.
	 */
	void generate(Document document, Container container) throws Exception;
}
