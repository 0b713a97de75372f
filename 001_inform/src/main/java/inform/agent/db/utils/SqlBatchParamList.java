package inform.agent.db.utils;

import inform.agent.db.connect.PreparedStatement;

import java.sql.SQLException;

/**
 * The parameter values of one entry of a SqlCommandBatch. Positions are 0-based here; the first
 * value is bound to placeholder 1. A position left unset is bound as NULL.
 */
public class SqlBatchParamList
{
	private final SqlParameter[] values;

	SqlBatchParamList(int count)
	{
		// The size is fixed at the placeholder count. A position at or past it throws
		// ArrayIndexOutOfBoundsException.
		values = new SqlParameter[count];
	}

	public void setInteger(int position, int value)
	{
		values[position] = new SqlParameter().setInteger(value);
	}

	public void setDouble(int position, double value)
	{
		values[position] = new SqlParameter().setDouble(value);
	}

	public void setString(int position, String value)
	{
		values[position] = new SqlParameter().setString(value);
	}

	/**
	 * A moment as milliseconds since the epoch, bound as an SQL timestamp.
	 */
	public void setTimestamp(int position, long millis)
	{
		values[position] = new SqlParameter().setTimestamp(millis);
	}

	void applyTo(PreparedStatement statement) throws SQLException
	{
		for (int i = 0; i < values.length; i++)
		{
			SqlParameter p = values[i];
			// An unset position becomes a NULL of type UNSUPPORTED, so every placeholder is bound
			// for each entry.
			if (p == null)
				p = new SqlParameter();
			p.applyTo(i + 1, statement);
		}
	}
}
