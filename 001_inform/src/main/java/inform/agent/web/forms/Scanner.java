package inform.agent.web.forms;

import java.io.IOException;

/**
 * Receiver of the data bindings of form elements (see DatasourceUsage), implemented by whoever
 * prepares the data sources of a form.
 */
public interface Scanner
{
	/**
	 * The control reads the field with this path of the data source; an empty path means the
	 * source as a whole. A data source id of 0 means an unbound element.
	 */
	void append(WebControl control, int datasourceId, int[] fieldPath) throws IOException;
}
