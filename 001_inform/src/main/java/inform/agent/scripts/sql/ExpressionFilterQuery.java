package inform.agent.scripts.sql;

import inform.adt.DateTime;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.SqlGenerator;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.sql.QueryTokenizer;
import inform.agent.db.types.DataType;
import inform.agent.scripts.Constant;
import inform.agent.scripts.Constants;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersList;

import java.io.IOException;

/**
 * Фильтр по выражению для выборки записей таблицы (SqlGenerator): a query of one data source, the
 * table, whose condition becomes a condition over the alias T of the generated select.
 * <p>
 * The condition is SQL text in which #Source stands for the table (#Source.Field for its field),
 * #Field for a field of the table, @Name for an input parameter and $Name for a constant of the
 * request. The select of SqlGenerator takes no parameters, so values are written into the text.
 */
public class ExpressionFilterQuery extends Query
{
	private static final String ALIAS = "T";

	private final SqlGenerator sqlGenerator;

	public ExpressionFilterQuery(ServerSideHost host, SqlGenerator sqlGenerator)
		throws IOException,
			TaggedReaderException
	{
		super(new QueryDescriptor(new ParametersList(), host.getUserID(), null, "Фильтр по выражению", 0, null, 0));
		this.sqlGenerator = sqlGenerator;
	}

	/**
	 * The constants of the request the filter belongs to.
	 */
	@Override
	public Constants getConstants()
	{
		Constants constants = sqlGenerator.getConstants();
		return (constants != null) ? constants : super.getConstants();
	}

	/**
	 * Условие фильтра над псевдонимом T, null - фильтр не задаёт условия.
	 */
	public String getCondition()
	{
		QueryNode table = (getRootNode() == null) ? null : findTable(getRootNode(), null);
		if (table == null || table.getCondition() == null)
			return null;

		StringBuilder sql = new StringBuilder();
		writeCondition(table, sql);
		return (sql.length() == 0) ? null : sql.toString();
	}

	private QueryNode findTable(GenericQueryNode node, QueryNode found)
	{
		for (GenericQueryNode child : node.childNodes)
		{
			if (child instanceof QueryNode)
			{
				if (found != null || child.getClass() != QueryNode.class)
					throwError("Фильтр по выражению может содержать только один источник данных - таблицу");
				found = (QueryNode)child;
			}
			found = findTable(child, found);
		}
		return found;
	}

	private void writeCondition(QueryNode table, StringBuilder sql)
	{
		QueryTokenizer parser = new QueryTokenizer(table.getCondition());
		boolean afterSource = false; // the last token was #Source
		boolean fieldExpected = false; // the last tokens were #Source.
		for (QueryTokenizer.Token token = parser.nextToken(); token != QueryTokenizer.Token.Eof; token = parser.nextToken())
		{
			String value = parser.value;
			if (token == QueryTokenizer.Token.Comment || token == QueryTokenizer.Token.Line)
				continue;

			if (fieldExpected)
			{
				fieldExpected = false;
				if (token != QueryTokenizer.Token.Word)
					table.throwNodeError("ожидается имя поля после '.'");
				appendField(table, Strings.unquote(value), false, sql);
				continue;
			}
			if (afterSource && token == QueryTokenizer.Token.Symbol && value.equals("."))
			{
				afterSource = false;
				fieldExpected = true;
				sql.append('.');
				continue;
			}
			afterSource = false;

			appendSeparator(value, sql);
			if (token == QueryTokenizer.Token.Word && value.length() > 1)
			{
				String name = value.substring(1);
				switch (value.charAt(0))
				{
					case '#':
						if (name.equalsIgnoreCase(table.getName()))
						{
							sql.append(ALIAS);
							afterSource = true;
						}
						else
							appendField(table, name, true, sql);
						continue;
					case '@':
						Parameter parameter = getInputParameters().get(name);
						if (parameter == null)
							throwError("Параметр '" + name + "' не найден");
						appendValue(parameter.getRawValue(), parameter.getDataType(), table, sql);
						continue;
					case '$':
						Constant constant = getConstants().get(name);
						if (constant == null)
							throwError("Константа '" + name + "' не найдена");
						appendValue(constant.getRawValue(), constant.getDataType(), table, sql);
						continue;
				}
			}
			sql.append(value);
		}
		if (fieldExpected)
			table.throwNodeError("ожидается имя поля после '.'");
	}

	private static void appendSeparator(String token, StringBuilder sql)
	{
		int length = sql.length();
		if (length == 0 || token.equals(")") || token.equals(",") || token.equals("."))
			return;
		char last = sql.charAt(length - 1);
		// no blank between a function name and its "(": MySQL would not take it for a call
		if (token.equals("(") && (Character.isLetterOrDigit(last) || last == '_'))
			return;
		if (last != '(' && last != '.' && last != ' ')
			sql.append(' ');
	}

	private void appendField(QueryNode table, String name, boolean qualify, StringBuilder sql)
	{
		FieldDescriptor field = table.getMetadata().getFieldByName(name);
		if (field == null)
		{
			if (qualify)
				throwError("Источник или поле '" + name + "' не найдено");
			table.throwNodeError("поле '" + name + "' не найдено");
		}
		if (qualify)
			sql.append(ALIAS).append('.');
		sql.append(field.getRawName());
	}

	/**
	 * Writes the value as SQL literals; an array gives a comma-separated list, as for "in (...)".
	 */
	private void appendValue(Object rawValue, DataType dataType, QueryNode table, StringBuilder sql)
	{
		QueryParameterList values = new QueryParameterList();
		values.addParamValue(rawValue, dataType);
		if (values.items().isEmpty())
		{
			sql.append("null");
			return;
		}

		QueryNodeMetadata metadata = table.getMetadata();
		DatabaseType databaseType = metadata.getDatabaseType();
		String comma = "";
		for (QueryParameter value : values.items())
		{
			sql.append(comma);
			comma = ",";
			if (value.getIsNull())
			{
				sql.append("null");
				continue;
			}
			switch (value.getType())
			{
				case BOOLEAN:
					boolean literal = databaseType == DatabaseType.POSTGRESQL || databaseType == DatabaseType.H2 || databaseType == DatabaseType.MYSQL;
					if (literal)
						sql.append(value.getBooleanValue() ? "true" : "false");
					else
						sql.append(value.getBooleanValue() ? '1' : '0');
					break;
				case INTEGER:
				case DOUBLE:
					sql.append(NumberConverter.doubleToString(value.getNumberValue()));
					break;
				case DATE_TIME:
					// JDBC escape, understood by the drivers of every supported database
					sql.append("{ts '").append(DateTime.toSqlTime(value.getNumberValue())).append("'}");
					break;
				case STRING:
				case UNICODE:
					sql.append(metadata.getMetadataCaps().c_string2sql(value.getStringValue()));
					break;
				default:
					throwError("Значение типа '" + value.getType().getCaption() + "' не может быть подставлено в фильтр по выражению");
			}
		}
	}
}
