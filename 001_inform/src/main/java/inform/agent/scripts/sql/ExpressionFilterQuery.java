package inform.agent.scripts.sql;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.SqlGenerator;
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
 * request. Values stand in the condition as ? parameters, kept in order in getSqlParameters.
 */
public class ExpressionFilterQuery extends Query
{
	private static final String ALIAS = "T";

	private final SqlGenerator sqlGenerator;
	private QueryParameterList sqlParameters = new QueryParameterList();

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
		// When the generator has no constants, the descriptor's constants are used.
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
		// The parameters are rebuilt on each call, so getSqlParameters matches the text most
		// recently returned. Read them after getCondition.
		sqlParameters = new QueryParameterList();
		writeCondition(table, sql);
		// A condition made only of comments gives empty text, and so no condition.
		return (sql.length() == 0) ? null : sql.toString();
	}

	/**
	 * Значения параметров условия (getCondition) в порядке их ? в тексте.
	 */
	public QueryParameterList getSqlParameters()
	{
		return sqlParameters;
	}

	private QueryNode findTable(GenericQueryNode node, QueryNode found)
	{
		for (GenericQueryNode child : node.childNodes)
		{
			if (child instanceof QueryNode)
			{
				// A second data source is an error, and so is a directory or data query node.
				// Folders are searched through.
				if (found != null || child.getClass() != QueryNode.class)
					throwError("Фильтр по выражению может содержать только один источник данных - таблицу");
				found = (QueryNode)child;
			}
			// Every child is descended into, data sources included, so a nested data source also
			// counts as a second one.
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
				// After '#Source.' only a word may follow. It is written without the alias,
				// because "T." has already been appended.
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
			// A lone '#', '@' or '$' is copied as it stands.
			if (token == QueryTokenizer.Token.Word && value.length() > 1)
			{
				String name = value.substring(1);
				switch (value.charAt(0))
				{
					case '#':
						// #Name stands for the table itself when it equals the data source name
						// (case-insensitive). Otherwise it is a field, written as T.<raw name>.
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
						appendValue(parameter.getRawValue(), parameter.getDataType(), sql);
						continue;
					case '$':
						Constant constant = getConstants().get(name);
						if (constant == null)
							throwError("Константа '" + name + "' не найдена");
						appendValue(constant.getRawValue(), constant.getDataType(), sql);
						continue;
				}
			}
			sql.append(value);
		}
		// This catches a condition that ends right after '#Source.'.
		if (fieldExpected)
			table.throwNodeError("ожидается имя поля после '.'");
	}

	private static void appendSeparator(String token, StringBuilder sql)
	{
		int length = sql.length();
		// No blank goes at the start or before ')', ',' or '.', and none after '(', '.' or an
		// existing blank. For example, the tokens a, =, @P give "a = ?".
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
			// A #Name may have meant a data source, so the message names both.
			if (qualify)
				throwError("Источник или поле '" + name + "' не найдено");
			table.throwNodeError("поле '" + name + "' не найдено");
		}
		// Both branches above throw, so field is not null here.
		if (qualify)
			sql.append(ALIAS).append('.');
		sql.append(field.getRawName());
	}

	/**
	 * Writes a ? for the value and keeps the value; an array gives a ? per element, as for
	 * "in (...)".
	 */
	private void appendValue(Object rawValue, DataType dataType, StringBuilder sql)
	{
		QueryParameterList values = new QueryParameterList();
		values.addParamValue(rawValue, dataType);
		if (values.items().isEmpty())
		{
			// an empty array: "in (null)" matches nothing
			sql.append("null");
			return;
		}

		String comma = "";
		for (int i = 0; i < values.items().size(); i++)
		{
			sql.append(comma).append('?');
			comma = ",";
		}
		// Values are added after their ?s are written, so their order matches the order of the ?s
		// in the text.
		sqlParameters.addFrom(values);
	}
}
