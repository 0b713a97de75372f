package inform.agent.db.utils;

import inform.adt.Strings;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseDescriptor;

/**
 * Builds SQL text; tables and fields are appended by their names in the database.
 */
public class SqlStringBuilder
{
	private final StringBuilder builder = new StringBuilder();

	public SqlStringBuilder append(String text)
	{
		builder.append(text);
		return this;
	}

	public SqlStringBuilder append(char c)
	{
		builder.append(c);
		return this;
	}

	public SqlStringBuilder append(SqlStringBuilder sql)
	{
		builder.append(sql.builder);
		return this;
	}

	/**
	 * The column name of the field.
	 */
	public SqlStringBuilder append(FieldDescriptor field)
	{
		// The name is appended as it is, with no quoting, so it must already be a usable column
		// name for the database.
		builder.append(field.getRawName());
		return this;
	}

	/**
	 * The table name as it is, for the connection's default schema.
	 */
	public SqlStringBuilder append(TableDescriptor table)
	{
		builder.append(table.getRawName());
		return this;
	}

	/**
	 * The table name qualified with the schema of its database, when that database names one.
	 */
	public SqlStringBuilder appendFull(TableDescriptor table)
	{
		DatabaseDescriptor database = table.getDatabaseDescriptor();
		String scheme = database == null ? null : database.getScheme();
		// A null or void scheme leaves the name unqualified. Otherwise scheme S and table T give
		// "S.T".
		if (!Strings.isVoid(scheme))
			builder.append(scheme).append('.');
		builder.append(table.getRawName());
		return this;
	}

	/**
	 * The underlying builder, for code that appends to a StringBuilder.
	 */
	public StringBuilder getBuilder()
	{
		// Anything appended through the returned builder becomes part of this builder's text.
		return builder;
	}

	public int length()
	{
		return builder.length();
	}

	@Override
	public String toString()
	{
		return builder.toString();
	}
}
