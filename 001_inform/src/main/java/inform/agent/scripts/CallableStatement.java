package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.types.DataType;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Call of a stored procedure a script makes in a database of its task
 * (createCallableStatement(dbId)): out parameters are registered by registerOutParameter(index,
 * dataTypeId) before execute(sql, [params]), e.g. execute("{call p(?, ?)}", [1]), and read by
 * getOutValue(index) after it.
 */
public class CallableStatement extends SqlStatement
{
	/**
	 * Insertion order is kept, so parameters reach the driver in the order the script registered
	 * them; registering an index again replaces its type.
	 */
	private final Map<Integer, DataType> outParameters = new LinkedHashMap<>();

	public CallableStatement(Task task, double connectionID) throws SQLException
	{
		super(task, connectionID);
	}

	@Override
	protected PreparedStatement prepare(DatabaseConnection connection, String sql) throws SQLException
	{
		inform.agent.db.connect.CallableStatement call = connection.prepareCall(sql);
		// Registered on every prepare, so registerOutParameter must come before execute.
		for (Map.Entry<Integer, DataType> p : outParameters.entrySet())
			call.registerOutParameter(p.getKey(), p.getValue().getSqlType());
		return call;
	}

	/** Marks the parameter with the number (from 1) as an out parameter of the type (DataType id). */
	@FunctionTag
	public void registerOutParameter(int index, int dataTypeId)
	{
		outParameters.put(index, DataType.getDataTypeById(dataTypeId));
	}

	/** The value of an out parameter after execute, null for NULL. */
	@FunctionTag
	public Object getOutValue(int index) throws SQLException
	{
		DataType type = outParameters.get(index);
		// Before any execute there is no callable statement to read from.
		if (!(statement instanceof inform.agent.db.connect.CallableStatement) || type == null)
			throw new InformException("Выходной параметр " + index + " не зарегистрирован или процедура не вызвана");
		inform.agent.db.connect.CallableStatement call = (inform.agent.db.connect.CallableStatement)statement;
		Object value;
		switch (type)
		{
			case BOOLEAN:
				value = Boolean.valueOf(call.getBoolean(index));
				break;
			case INTEGER:
				value = Integer.valueOf(call.getInt(index));
				break;
			case PRIMARY_KEY:
			case FLOAT:
			case INTERVAL:
			case DIRECTORY:
			case METATREE_NODE:
			case DATE_TIME:
				// DATE_TIME is read through getDateTime; the other numeric types come back as
				// plain doubles.
				value = Double.valueOf(type == DataType.DATE_TIME ? call.getDateTime(index) : call.getDouble(index));
				break;
			case BLOB:
			{
				byte[] bytes = call.getBlobBytes(index);
				// Returned at once, without the wasNull check: null bytes stand for NULL.
				return bytes == null ? null : new BinaryObject(bytes);
			}
			default:
				value = call.getString(index);
		}
		// wasNull refers to the getter just called, so nothing may run between the switch and this
		// check.
		return call.wasNull() ? null : value;
	}
}
