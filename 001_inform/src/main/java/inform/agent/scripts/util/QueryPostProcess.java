package inform.agent.scripts.util;

import inform.adt.DateTime;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ResultSetPostProcess;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.ScriptableRequest;
import inform.agent.scripts.sql.Query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Processing of the rows of a query by its onGetData script (Query.getOnGetData). The script runs
 * once per row in a scope whose variables are the fields of the result table, named by their
 * identifiers (or column names): reading one gives the value of the current row, assigning one
 * replaces the value sent for the row. A script whose last value is false drops the row.
 * <p>
 * The script sees the libraries of the top-level scope of scripts, with the host and connection
 * manager of the request; there is no task (no module) behind a query.
 */
public class QueryPostProcess extends ResultSetPostProcess
{
	private final Context context;
	private final Script script;
	private final RowScope row;
	/** Replaced values of the current row by column index; absent - the value of the result set. */
	private final HashMap<Integer, Object> replaced = new HashMap<Integer, Object>();
	private boolean lastReplacedNull;
	private boolean lastReplaced;

	public QueryPostProcess(SSContext ssContext, Query query, int nullSortKind, Context context, ServerSideHost ssHost,
			AbstractConnectionManager connectionManager)
	{
		this.context = context;
		ScriptableObject scope = ScriptableRequest.createTopLevelScope(context, null, ssHost, connectionManager);
		this.script = context.compileString(query.getOnGetData(), "onGetData", 1, null);
		// The fields come from the result table, found by the node id of the query's result
		// metadata.
		this.row = new RowScope(TableDescriptor.get(query.getResultMetadata().getNodeId()).getFields());
		// Names the row scope does not hold, such as library functions, are looked up in the
		// top-level scope.
		this.row.setParentScope(scope);
	}

	@Override
	public boolean next() throws SQLException
	{
		// Cleared before the script runs, so an assignment made for one row is never sent with the
		// next.
		replaced.clear();
		// Mapping needs the column list of resultSet, so it is done on the first row rather than
		// in the constructor.
		if (row.columns == null)
			row.mapColumns();
		Object result = script.exec(context, row);
		// Only a Boolean false drops the row. Undefined, null, 0 or an empty string keep it.
		return !Boolean.FALSE.equals(result);
	}

	/**
	 * The replaced value of the column, marking it for wasNull; NOT_FOUND when the column keeps its
	 * value.
	 */
	private Object replacement(int idx)
	{
		// Each getter records whether its column was replaced, so the wasNull call that follows it
		// answers for that same column.
		lastReplaced = replaced.containsKey(idx);
		if (!lastReplaced)
			return Scriptable.NOT_FOUND;
		Object v = replaced.get(idx);
		lastReplacedNull = v == null;
		return v;
	}

	@Override
	public boolean wasNull() throws SQLException
	{
		return lastReplaced ? lastReplacedNull : resultSet.wasNull();
	}

	@Override
	public String getString(int idx) throws SQLException
	{
		Object v = replacement(idx);
		return v == Scriptable.NOT_FOUND ? resultSet.getString(idx) : ValueCaster.toString(v);
	}

	@Override
	public int getInt(int idx) throws SQLException
	{
		Object v = replacement(idx);
		return v == Scriptable.NOT_FOUND ? resultSet.getInt(idx) : ValueCaster.toInt(v);
	}

	@Override
	public double getDouble(int idx) throws SQLException
	{
		Object v = replacement(idx);
		return v == Scriptable.NOT_FOUND ? resultSet.getDouble(idx) : ValueCaster.toDouble(v);
	}

	@Override
	public boolean getBoolean(int idx) throws SQLException
	{
		Object v = replacement(idx);
		return v == Scriptable.NOT_FOUND ? resultSet.getBoolean(idx) : ValueCaster.toBoolean(v);
	}

	@Override
	public double getDateTime(int idx) throws SQLException
	{
		Object v = replacement(idx);
		return v == Scriptable.NOT_FOUND ? resultSet.getDateTime(idx) : ValueCaster.toDouble(v);
	}

	@Override
	public byte[] getBlobBytes(int idx) throws SQLException
	{
		Object v = replacement(idx);
		return v == Scriptable.NOT_FOUND ? resultSet.getBlobBytes(idx) : ValueCaster.toBytes(v);
	}

	/**
	 * Scope of the script for the current row: one variable per field of the result found among the
	 * columns of the result set.
	 */
	private class RowScope extends ScriptableObject
	{
		private final ArrayList<FieldDescriptor> fields = new ArrayList<FieldDescriptor>();
		/** Field name to field index in fields and columns. */
		private final HashMap<String, Integer> names = new HashMap<String, Integer>();
		private int[] columns;

		RowScope(Iterable<FieldDescriptor> result)
		{
			for (FieldDescriptor f : result)
			{
				// Abstract fields are left out: no column is looked up for them and no variable is
				// made.
				if (!f.isAbstract())
					fields.add(f);
			}
		}

		@Override
		public String getClassName()
		{
			return "QueryRow";
		}

		void mapColumns() throws SQLException
		{
			columns = new int[fields.size()];
			for (int i = 0; i < fields.size(); i++)
			{
				FieldDescriptor f = fields.get(i);
				// A field with no column here keeps columns[i] at 0 and gets no name, so the
				// script never reads it.
				if (!resultSet.isColumnExists(f.getRawName()))
					continue;
				columns[i] = resultSet.findColumn(f.getRawName());
				String ident = f.getIdent();
				// The identifier is used, else the raw name. When two fields share a name, the
				// later one wins.
				names.put(ident != null && !ident.isEmpty() ? ident : f.getRawName(), i);
			}
		}

		@Override
		public boolean has(String name, Scriptable start)
		{
			// Reporting the field names here makes the script resolve them in this scope instead
			// of the parent scope.
			return names.containsKey(name) || super.has(name, start);
		}

		@Override
		public Object get(String name, Scriptable start)
		{
			Integer i = names.get(name);
			if (i == null)
				return super.get(name, start);
			int idx = columns[i];
			// A value the script assigned earlier in this run is read back instead of the result
			// set.
			if (replaced.containsKey(idx))
				return Context.javaToJS(replaced.get(idx), this);
			try
			{
				return read(fields.get(i).getType(), idx);
			}
			catch (SQLException e)
			{
				// Rethrown as a script exception so that the SQLException passes out through
				// script.exec.
				throw Context.throwAsScriptRuntimeEx(e);
			}
		}

		@Override
		public void put(String name, Scriptable start, Object value)
		{
			Integer i = names.get(name);
			if (i == null)
			{
				super.put(name, start, value);
				return;
			}
			Object v = value instanceof Scriptable && "Date".equals(((Scriptable)value).getClassName())
				? Double.valueOf(ValueCaster.toDouble(value))
				: Context.jsToJava(value, Object.class);
			replaced.put(columns[i], v == Undefined.instance ? null : v);
		}

		/** The value of the column in the current row as a script value, null for NULL. */
		private Object read(DataType type, int idx) throws SQLException
		{
			Object v;
			switch (type)
			{
				case INTEGER:
					v = Integer.valueOf(resultSet.getInt(idx));
					break;
				case BOOLEAN:
					v = Boolean.valueOf(resultSet.getBoolean(idx));
					break;
				case DATE_TIME:
					double date = resultSet.getDateTime(idx);
					// Checked before the Date is built, so a NULL date gives null and not a Date
					// object.
					if (resultSet.wasNull())
						return null;
					return context.newObject(this, "Date", new Object[] {Double.valueOf(DateTime.toUnixTime(date))});
				case BLOB:
					byte[] data = resultSet.getBlobBytes(idx);
					return data == null ? null : new BinaryObject(data);
				case PRIMARY_KEY:
				case FLOAT:
				case INTERVAL:
				case DIRECTORY:
				case METATREE_NODE:
					// These types all reach the script as numbers read through getDouble.
					v = Double.valueOf(resultSet.getDouble(idx));
					break;
				default:
					v = resultSet.getString(idx);
			}
			// wasNull must follow the getter, so a NULL column gives null rather than 0, false or
			// an empty string.
			return resultSet.wasNull() ? null : v;
		}
	}
}
