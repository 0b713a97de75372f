package inform.agent;

import java.util.concurrent.atomic.AtomicLong;

/**
 * SQL counters of one datasource of a database connection (or, as a summary, of the whole
 * connection): statements run, their total and longest time in milliseconds, rows fetched and
 * rows modified. Scripts read it through the get methods (Debug.getSQLStatistics).
 */
public class DatasourceStatistics
{
	private final double datasourceId;
	private final AtomicLong sqlCount = new AtomicLong();
	private final AtomicLong sqlTime = new AtomicLong();
	private final AtomicLong maxSqlTime = new AtomicLong();
	private final AtomicLong rowsFetched = new AtomicLong();
	private final AtomicLong rowsModified = new AtomicLong();

	/**
	 * 0 stands for the summary of a connection.
	 */
	public DatasourceStatistics(double datasourceId)
	{
		this.datasourceId = datasourceId;
	}

	/**
	 * One statement that took duration milliseconds.
	 */
	public void sql(long duration)
	{
		sqlCount.incrementAndGet();
		sqlTime.addAndGet(duration);
		// Keeps the largest duration even under concurrent calls. The counters are separate, so a
		// reader may see count and time from different moments.
		maxSqlTime.accumulateAndGet(duration, Math::max);
	}

	public void rowsFetched(long count)
	{
		rowsFetched.addAndGet(count);
	}

	public void rowsModified(long count)
	{
		rowsModified.addAndGet(count);
	}

	/**
	 * Adds the counters of another datasource, e.g. to build the summary.
	 */
	public void add(DatasourceStatistics other)
	{
		// The other's counters are read one by one, so this is not a snapshot while that one is
		// still being updated.
		sqlCount.addAndGet(other.sqlCount.get());
		sqlTime.addAndGet(other.sqlTime.get());
		// The longest time is the maximum of both, not their sum.
		maxSqlTime.accumulateAndGet(other.maxSqlTime.get(), Math::max);
		rowsFetched.addAndGet(other.rowsFetched.get());
		rowsModified.addAndGet(other.rowsModified.get());
	}

	public double getDatasourceId()
	{
		return datasourceId;
	}

	public long getSqlCount()
	{
		return sqlCount.get();
	}

	public long getSqlTime()
	{
		return sqlTime.get();
	}

	public long getMaxSqlTime()
	{
		return maxSqlTime.get();
	}

	/**
	 * Mean time of a statement in milliseconds, 0 before the first one.
	 */
	public double getAverageSqlTime()
	{
		long count = sqlCount.get();
		// Three statements taking 100 ms in all give 33.33.
		return count == 0 ? 0.0 : (double)sqlTime.get() / count;
	}

	public long getRowsFetched()
	{
		return rowsFetched.get();
	}

	public long getRowsModified()
	{
		return rowsModified.get();
	}

	@Override
	public String toString()
	{
		return "{ds:" + Core.idstr(datasourceId) + ",cnt:" + sqlCount.get() + ",t:" + sqlTime.get()
				+ ",max:" + maxSqlTime.get() + ",f:" + rowsFetched.get() + ",m:" + rowsModified.get() + '}';
	}
}
