package inform.agent.scripts;

import inform.adt.ObjectSizer;
import inform.adt.collections.DoubleHash;
import inform.agent.db.connect.DatabaseConnection;

import java.sql.SQLException;

/**
 * A database as a task uses it: the task's connection to it, opened on first use and kept by the
 * task's connection manager until the task ends.
 */
public class Database implements DoubleHash.Entry
{
	@ObjectSizer.HintShared
	private final Task task;
	private final double dbId;

	public Database(Task task, double dbId)
	{
		this.task = task;
		this.dbId = dbId;
	}

	@Override
	public double key()
	{
		// The connection's database id is also the hash key.
		return dbId;
	}

	public DatabaseConnection getConnection() throws SQLException
	{
		// The connection manager is asked on every call, so this object holds no connection
		// itself.
		return task.getDBManager().getConnection(dbId, "Database");
	}
}
