/*
 * Carries the SQL text generated from a query together with its bind parameters, and hands extra
 * fields, sorting, result metadata and the post-processing decision back to that query. The static
 * appendParametersTo binds the parameters to a prepared statement in list order. logParameters
 * writes the same list in the same order, so logged positions line up with bind positions.
 */
package inform.agent.scripts.sql;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.GeneratedSql;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSetPostProcess;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.util.QueryPostProcess;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;

import org.mozilla.javascript.Context;

/**
 * Результат генерации Sql из Query
 */
public class QueryGeneratedSql
	extends GeneratedSql
{
	private final QueryParameterList sqlParameters;
	private final Query query;

	public QueryGeneratedSql(Query query, String sqlText, QueryParameterList params)
	{
		super(sqlText);
		this.query = query;
		sqlParameters = params;
	}

	public Collection<ExtraField> getExtraFields()
	{
		return query.getExtraFields();
	}

	@Override
	public GeneratedSql.Sorting getSortingGeneration()
	{
		return query.getSortingGeneration();
	}
	
	@Override
	public boolean appendParametersTo(PreparedStatement statement)
		throws IOException, SQLException, TaggedReaderException
	{
		return appendParametersTo(sqlParameters, statement);
	}

	public static boolean appendParametersTo(QueryParameterList sqlParameters, PreparedStatement statement)
		throws IOException, SQLException, TaggedReaderException
	{
		boolean result = true;
		
		if(sqlParameters == null)
			return result;

		// Numbering continues after the values already in the statement: with 2 existing values,
		// the first parameter here binds at index 3 and the next at 4.
		int paramIndex = statement.getParamValuesCount();

		for(QueryParameter p : sqlParameters.items())
		{
			// Null values are bound by their type and skip the switch, so a null parameter never
			// makes the result false.
			if(p.getIsNull())
			{
				statement.setNull(++paramIndex, p.getType());
				continue;
			}

			switch(p.getType())
			{
			case STRING :
			case UNICODE :
				statement.setString(++paramIndex, p.getStringValue());
				break;
			case INTEGER :
				statement.setInt(++paramIndex, (int)p.getNumberValue());
				break;
			case DOUBLE :
				statement.setDouble(++paramIndex, p.getNumberValue());
				break;
			case DATE_TIME:
				double phenixDate = p.getNumberValue();
				statement.setDateTime(++paramIndex, phenixDate);
				break;
			case BOOLEAN :
				statement.setBoolean(++paramIndex, p.getBooleanValue());
				break;
			// An unsupported type makes the method return false, but the loop still goes on to the
			// remaining parameters.
			default:
				result = false;
			}
		}
		return result;
	}
	
	@Override
	public void logParameters(int index, StringBuilder log)
	{
		if(sqlParameters == null)
			return;
		
		// The first entry opens with a brace and later ones with a comma. The closing brace is
		// written only if something was logged, so an empty list appends nothing.
		char comma = '{';
		for(QueryParameter p: sqlParameters.items())
		{
			log.append(comma)
				.append(PreparedStatement.sqlDataType2char(p.getType()))
				.append(index++)
				.append('@');
			p.getLog(log);
			comma = ',';
		}
		if(comma != '{')
			log.append('}');
	}

	@Override
	public boolean hasPostProcess()
	{
		return query.hasOnGetData();
	}
	
	@Override
	public ResultSetPostProcess createPostProcess(
		SSContext ssContext,
		Context context,
		ServerSideHost ssHost,
		AbstractConnectionManager connectionManager,
		int nullSortKind
	)
	{
		// Returns null when the query has no on-get-data script, which matches hasPostProcess. Any
		// failure while building the post-process is rethrown wrapped in InformException.
		if(! query.hasOnGetData())
			return null;
		
		try {
			return new QueryPostProcess(
				ssContext, 
				query, 
				nullSortKind,
				context, 
				ssHost, 
				connectionManager
			);
		}
		catch(Exception e) {
			throw InformException.wrap(e);
		}
	}

	/**
	 * Параметры генерации SQL
	 */
	public QueryParameterList getSqlParameters()
	{
		return sqlParameters;
	}

	/**
	 * Описание выборки
	 */
	public TableDescriptor getTableDescriptor()
	{
		return query.getResultMetadata().tableDescriptor;
	}
}
