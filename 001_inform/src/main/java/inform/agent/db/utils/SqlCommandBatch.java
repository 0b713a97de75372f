package inform.agent.db.utils;

import inform.adt.InformException;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * One parameterized SQL command run for many parameter sets as a JDBC batch. Entries are collected
 * by addBatch and sent when BATCH_SIZE of them are pending, or by flush/execute.
 */
public class SqlCommandBatch
{
	/**
	 * addBatch sends the pending entries when this many have gathered, so at most BATCH_SIZE
	 * entries are held at a time.
	 */
	private static final int BATCH_SIZE = 100;

	private String sql;
	private int paramCount;
	private final ArrayList<SqlBatchParamList> pending = new ArrayList<SqlBatchParamList>();

	/**
	 * The command text and the number of its placeholders.
	 */
	public void setSql(String sql, int paramCount)
	{
		this.sql = sql;
		this.paramCount = paramCount;
	}

	/**
	 * Starts a new entry and returns its parameters to fill. A full batch of earlier entries is
	 * sent first, so every entry sent is complete.
	 */
	public SqlBatchParamList addBatch(DatabaseConnection connection, SSContext context) throws SQLException
	{
		// The flush happens before adding rather than after, so the new entry stays pending until
		// its caller has filled it.
		flush(connection, false, context);
		SqlBatchParamList params = new SqlBatchParamList(paramCount);
		pending.add(params);
		return params;
	}

	/**
	 * The parameters of the entry added last.
	 */
	public SqlBatchParamList getParameters()
	{
		if (pending.isEmpty())
			throw new InformException("Пакет команд SQL не содержит записей");
		return pending.get(pending.size() - 1);
	}

	/**
	 * Sends all pending entries.
	 */
	public void execute(DatabaseConnection connection, SSContext context) throws SQLException
	{
		flush(connection, true, context);
	}

	/**
	 * Sends the pending entries when there are any and either force is set or the batch is full.
	 */
	public void flush(DatabaseConnection connection, boolean force, SSContext context) throws SQLException
	{
		if (pending.isEmpty() || (!force && pending.size() < BATCH_SIZE))
			return;
		// A statement is prepared for each flush and closed in finally, even when the batch fails.
		PreparedStatement statement = connection.prepareStatement(sql);
		try
		{
			for (SqlBatchParamList params : pending)
			{
				params.applyTo(statement);
				statement.addBatch();
			}
			statement.executeBatch(context);
		}
		finally
		{
			statement.close();
		}
		// Entries are cleared only after success. If the batch throws, they stay pending and the
		// next flush sends them again.
		pending.clear();
	}
}
