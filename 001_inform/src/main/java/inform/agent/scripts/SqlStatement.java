package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.ObjectSizer;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.types.ValueCaster;
import inform.common.SmartScriptableObject;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * SQL statement a script runs in a database of its task (createSqlStatement(dbId)):
 * execute(sql, [params]) runs it with the values of the array bound to its "?" marks; a query's
 * rows are then read with next() and getValue(column). The statement is closed by close() or when
 * the task ends.
 */
public class SqlStatement extends SmartScriptableObject
{
	@ObjectSizer.HintShared
	private final Task task;
	private final DatabaseConnection connection;
	protected PreparedStatement statement;
	private ResultSet resultSet;

	public SqlStatement(Task task, double connectionID) throws SQLException
	{
		this.task = task;
		this.connection = task.getDatabase(connectionID).getConnection();
		// The statement gets a scope only when the task is itself Scriptable.
		if (task instanceof Scriptable)
			setParentScope((Scriptable)task);
	}

	/** Prepares the statement of the SQL text. */
	protected PreparedStatement prepare(DatabaseConnection connection, String sql) throws SQLException
	{
		return connection.prepareStatement("SqlStatement", sql);
	}

	/**
	 * Runs the SQL with the parameter values (an array, or nothing); gives the number of changed
	 * rows, or -1 for a query, whose rows next() goes through.
	 */
	@FunctionTag
	public int execute(String sql, Object params) throws SQLException
	{
		// The previous query and statement are closed first, so an object holds at most one open
		// statement.
		internalClose();
		statement = prepare(connection, sql);
		if (params instanceof NativeArray)
		{
			NativeArray array = (NativeArray)params;
			// Elements are bound to marks 1..n in order: [5, "a"] binds 5 to the first "?" and "a"
			// to the second.
			for (int i = 0; i < array.getLength(); i++)
				bind(i + 1, array.get(i, array));
		}
		else if (params != null && params != Undefined.instance)
			bind(1, params);
		// -1 marks a query; any other value is the count of changed rows, and no result set is
		// kept.
		int result = statement.execute((SSContext)null);
		if (result == -1)
			resultSet = statement.getResultSet();
		return result;
	}

	private void bind(int index, Object value) throws SQLException
	{
		// Unwraps nested Java wrappers down to the plain value.
		while (value instanceof Wrapper)
			value = ((Wrapper)value).unwrap();
		if (value instanceof DatasetField)
		{
			try
			{
				// A dataset field is bound by its value, not as an object.
				value = ((DatasetField)value).getAvailableValue();
			}
			catch (Exception e)
			{
				throw InformException.wrap(e);
			}
		}
		// Null and undefined are bound as a NULL of string type.
		if (value == null || value == Undefined.instance)
			statement.setNull(index, SqlDataType.STRING);
		else if (value instanceof Boolean)
			statement.setBoolean(index, (Boolean)value);
		else if (value instanceof Number || value instanceof Decimal)
			statement.setDouble(index, ValueCaster.toDouble(value));
		else if (value instanceof CharSequence)
			statement.setString(index, value.toString());
		else if (value instanceof BinaryObject || value instanceof byte[])
			statement.setBlob(index, ValueCaster.toBytes(value));
		else if (value instanceof Scriptable && "Date".equals(((Scriptable)value).getClassName()))
			statement.setDateTime(index, ValueCaster.toDouble(value));
		else
			statement.setString(index, ValueCaster.toString(value));
	}

	/** Moves to the next row of the query; false after the last one. */
	@FunctionTag
	public boolean next() throws SQLException
	{
		// Also thrown after execute of a statement that is not a query.
		if (resultSet == null)
			throw new InformException("Запрос не выполнен или не возвращает записей");
		return resultSet.next();
	}

	/**
	 * The value of a column (its number from 1, or its name) in the current row: a number, text,
	 * boolean, Date or BinaryObject; null for NULL.
	 */
	@FunctionTag
	public Object getValue(Object column) throws SQLException
	{
		if (resultSet == null)
			throw new InformException("Запрос не выполнен или не возвращает записей");
		// A number is a 1-based column index, truncated by intValue, so 2.7 reads column 2.
		// Anything else is converted to text and looked up as a column name.
		int index = column instanceof Number ? ((Number)column).intValue() : resultSet.findColumn(Context.toString(column));
		Object value;
		switch (resultSet.getMetaData().getColumnType(index))
		{
			case Types.BOOLEAN:
			case Types.BIT:
				value = Boolean.valueOf(resultSet.getBoolean(index));
				break;
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.NUMERIC:
			case Types.DECIMAL:
				value = Double.valueOf(resultSet.getDouble(index));
				break;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
			{
				// Dates and binaries return here and do not reach the wasNull check; they test
				// their value for null themselves.
				Timestamp t = resultSet.getTimestamp(index);
				// The Date is built in the statement's scope from the timestamp's milliseconds.
				return t == null ? null : Context.getCurrentContext().newObject(getParentScope(), "Date",
					new Object[] {Double.valueOf(t.getTime())});
			}
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
			{
				byte[] bytes = resultSet.getBlobBytes(index);
				return bytes == null ? null : new BinaryObject(bytes);
			}
			default:
				value = resultSet.getString(index);
		}
		// A NULL column gives null, not the value the getter returned for it.
		return resultSet.wasNull() ? null : value;
	}

	/** Closes the statement; the script may run another one. */
	@FunctionTag
	public void close() throws SQLException
	{
		internalClose();
		// Once detached, the task no longer closes this statement when it ends.
		task.detach(this);
	}

	/** Closes the open query and statement. */
	public void internalClose() throws SQLException
	{
		try
		{
			if (resultSet != null)
				resultSet.close();
		}
		finally
		{
			// Cleared in finally, so a failing result-set close still closes the statement, and a
			// second call does nothing.
			resultSet = null;
			if (statement != null)
			{
				PreparedStatement s = statement;
				// Cleared before closing, so a failing close is not tried again.
				statement = null;
				s.close();
			}
		}
	}
}
