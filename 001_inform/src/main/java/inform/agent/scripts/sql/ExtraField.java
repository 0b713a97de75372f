package inform.agent.scripts.sql;

import inform.agent.db.FieldDescriptor;

/**
 * Дополнительное поле результата запроса (TAG_QUERY_EXTRA_FIELD): a field of the result table
 * that the query text does not select; its values are filled in when the rows are processed.
 */
public class ExtraField
{
	private final FieldDescriptor descriptor;

	/**
	 * Query.getExtraFields builds these from fields found in the result table.
	 */
	ExtraField(FieldDescriptor descriptor)
	{
		this.descriptor = descriptor;
	}

	public FieldDescriptor getDescriptor()
	{
		return descriptor;
	}
}
