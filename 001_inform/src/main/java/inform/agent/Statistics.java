package inform.agent;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide counters of requests and SQL work (times in milliseconds). Every change calls
 * modified(), which the owner uses to learn that there is something new to report.
 */
public abstract class Statistics
{
	/**
	 * The counters change one by one, so a reader may see a count before its time has been added.
	 */
	public final AtomicLong rqCount = new AtomicLong();
	public final AtomicLong rqTime = new AtomicLong();
	public final AtomicLong sqlCount = new AtomicLong();
	public final AtomicLong sqlTime = new AtomicLong();
	public final AtomicLong sqlRowsFetched = new AtomicLong();
	public final AtomicLong sqlRowsModified = new AtomicLong();

	/**
	 * A finished request that took duration milliseconds.
	 */
	public void addRequest(long duration)
	{
		rqCount.incrementAndGet();
		rqTime.addAndGet(duration);
		modified();
	}

	/**
	 * An executed SQL statement that took duration milliseconds.
	 */
	public void addSql(long duration)
	{
		sqlCount.incrementAndGet();
		sqlTime.addAndGet(duration);
		modified();
	}

	public void addRowsFetched(long count)
	{
		sqlRowsFetched.addAndGet(count);
		modified();
	}

	public void addRowsModified(long count)
	{
		sqlRowsModified.addAndGet(count);
		modified();
	}

	/**
	 * Called after every change, on the thread that made it.
	 */
	protected abstract void modified();
}
