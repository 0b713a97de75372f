package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.am.Telemeter;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.mtd.nodes.UserRole;

/**
 * What the agent is busy with, for the administrator's monitor: the counters of requests and SQL
 * since the start (Core.stat; times in ms), the waits for a free database connection, and the
 * running requests, jobs and logins (TAG_RM_TELEMETRY, a sub-stream in the format of
 * Telemeter.Gatherer.write, as the agent manager gets it).
 */
public class GetRequestMonitor extends Request
{
	public static final int TAG_RM_RQ_COUNT = 1;
	public static final int TAG_RM_RQ_TIME = 2;
	public static final int TAG_RM_SQL_COUNT = 3;
	public static final int TAG_RM_SQL_TIME = 4;
	public static final int TAG_RM_SQL_ROWS_FETCHED = 5;
	public static final int TAG_RM_SQL_ROWS_MODIFIED = 6;
	public static final int TAG_RM_DBPOOL_WAIT_TIME = 7;
	public static final int TAG_RM_DBPOOL_WAITS = 8;
	public static final int TAG_RM_TELEMETRY = 9;

	public GetRequestMonitor(RequestHeader rq)
	{
		// The request only reads counters in memory.
		super(rq, RequestDuration.SHORT);
	}

	@Override
	public void execute() throws Throwable
	{
		// The running requests of every user are shown.
		if (security().role() != UserRole.ADMIN)
			throw new InformException("Монитор запросов доступен только администратору");

		RequestResult result = new RequestResult(this);
		TaggedWriter out = result.getWriter();
		// The counters are totals since the start, not per interval; times are in ms.
		out.putInt64(TAG_RM_RQ_COUNT, Core.stat.rqCount.get());
		out.putInt64(TAG_RM_RQ_TIME, Core.stat.rqTime.get());
		out.putInt64(TAG_RM_SQL_COUNT, Core.stat.sqlCount.get());
		out.putInt64(TAG_RM_SQL_TIME, Core.stat.sqlTime.get());
		out.putInt64(TAG_RM_SQL_ROWS_FETCHED, Core.stat.sqlRowsFetched.get());
		out.putInt64(TAG_RM_SQL_ROWS_MODIFIED, Core.stat.sqlRowsModified.get());
		out.putInt64(TAG_RM_DBPOOL_WAIT_TIME, DatabaseDescriptor.getCurrentTotalWaitTime());
		// The wait count is written as 32 bits, unlike the other counters.
		out.putInt32(TAG_RM_DBPOOL_WAITS, DatabaseDescriptor.getCurrentTotalWaitsCount());

		// Telemetry is written into its own buffer so that it goes as one raw tag a reader can
		// skip.
		ByteArrayOutputStream telemetry = new ByteArrayOutputStream();
		TaggedWriter w = new TaggedWriter(telemetry);
		Telemeter.gather().write(w);
		w.flush();
		out.putRaw(TAG_RM_TELEMETRY, telemetry);
		result.sendResult();
	}
}
