package inform.agent.web.forms;

import inform.agent.db.types.DataType;

/**
 * Answers questions about the data sources of the form being generated, implemented by whoever
 * generates the form.
 */
public interface Resolver
{
	/**
	 * The format of the field with this path of the data source, 0 when the field has none.
	 */
	int resolveFormatId(int datasourceId, int[] fieldPath);

	/**
	 * The data type of the field with this path of the data source.
	 */
	DataType resolveDataType(int datasourceId, int[] fieldPath);
}
