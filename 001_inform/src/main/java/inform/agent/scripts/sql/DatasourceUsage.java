package inform.agent.scripts.sql;

/**
 * Использование результата запроса потребителем (элементом формы, отчётом): which fields of the
 * result it reads, so that data sources giving none of them can be left out of the query.
 */
public interface DatasourceUsage
{
	/**
	 * @param fieldId id of a field of the query result
	 */
	boolean isFieldUsed(int fieldId);
}
