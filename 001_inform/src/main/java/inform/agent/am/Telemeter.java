package inform.agent.am;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.net.ClientSession;
import inform.agent.web.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Snapshot of what the agent is busy with: logins and client requests, web requests and scheduled
 * jobs. Each of them reports itself to a Gatherer; the agent manager reads the result, and the
 * text form goes to the log when memory runs short.
 */
public class Telemeter {

	/**
	 * Kinds of entries; each entry is written as a sub-stream under its kind.
	 */
	public static final int
		TAG_TM_TIME = 1,
		TAG_TM_TASK = 2,
		TAG_TM_JOB = 3,
		TAG_TM_REQUEST = 4;

	/**
	 * Fields of an entry.
	 */
	public static final int
		TAG_TME_ID = 1,
		TAG_TME_TYPE = 2,
		TAG_TME_DURATION = 3,
		TAG_TME_PULSE = 4,
		TAG_TME_IMPORTANT = 5,
		TAG_TME_STATE = 6,
		TAG_TME_THREAD = 7;

	/**
	 * Starts at 0 and is incremented before use, so the first id is 1 and 0 is not given out until
	 * the counter wraps.
	 */
	private static final AtomicInteger ID_GEN = new AtomicInteger();

	/**
	 * Id of a telemetry source, unique in the process.
	 */
	public static int genId() {
		return ID_GEN.incrementAndGet();
	}

	/**
	 * Asks every source for its state.
	 */
	public static Gatherer gather() throws IOException {
		// Sources are asked in this order, and their entries are written and printed in the order
		// they were reported.
		Gatherer gatherer = new Gatherer();
		ClientSession.gatherTelemetries(gatherer);
		HttpServer.gatherTelemetry(gatherer);
		Core.gatherTelemetry(gatherer);
		return gatherer;
	}

	/**
	 * The running tasks as text, one line each.
	 */
	public static String getRunningTaskLog() {
		// Any failure is logged and turned into text, so the console gets an answer either way.
		try {
			return gather().toString();
		} catch (Throwable ex) {
			Core.logger.error(null, ex);
			return "не удалось получить список задач: " + ex;
		}
	}

	/**
	 * Collects the entries reported by the sources at one moment.
	 */
	public static class Gatherer {

		private static class Entry {
			final int kind;
			final int id;
			final int type;
			final long duration;
			final int pulse;
			final boolean important;
			final String state;
			final String thread;

			Entry(int kind, int id, int type, long duration, int pulse, boolean important, String state, Thread thread) {
				this.kind = kind;
				this.id = id;
				this.type = type;
				this.duration = duration;
				this.pulse = pulse;
				this.important = important;
				// Null state and thread become "", so write and toString need no null checks; the
				// thread is kept by its name at the moment of reporting.
				this.state = state == null ? "" : state;
				this.thread = thread == null ? "" : thread.getName();
			}
		}

		/**
		 * Fixed when the Gatherer is created, before any source reports.
		 */
		private final long time = System.currentTimeMillis();
		private final ArrayList<Entry> entries = new ArrayList<Entry>();

		/**
		 * Moment of the snapshot, in ms; sources measure their durations against it.
		 */
		public long time() {
			return time;
		}

		/**
		 * A task without duration, such as a connection still logging in.
		 */
		public synchronized void task(int id, int type, String state, Thread thread) throws IOException {
			// The report methods are synchronized because sources may report from different
			// threads into the same list.
			entries.add(new Entry(TAG_TM_TASK, id, type, 0, 0, false, state, thread));
		}

		/**
		 * A scheduled job.
		 */
		public synchronized void job(int id, long duration, int pulse, boolean important, String state, Thread thread) throws IOException {
			entries.add(new Entry(TAG_TM_JOB, id, 0, duration, pulse, important, state, thread));
		}

		/**
		 * A client request; type is its request code.
		 */
		public synchronized void request(int id, int type, long duration, int pulse, String state, Thread thread) throws IOException {
			entries.add(new Entry(TAG_TM_REQUEST, id, type, duration, pulse, false, state, thread));
		}

		public synchronized void write(TaggedWriter out) throws IOException {
			// The snapshot time comes first, ahead of all entries.
			out.putInt64(TAG_TM_TIME, time);
			for (Entry e : entries) {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				TaggedWriter w = new TaggedWriter(data);
				w.putInt32(TAG_TME_ID, e.id);
				// A zero type, duration or pulse and a false important flag are left out, so a
				// reader must take a missing field as zero; the state is always written, even
				// empty.
				if (e.type != 0)
					w.putInt32(TAG_TME_TYPE, e.type);
				if (e.duration != 0)
					w.putInt64(TAG_TME_DURATION, e.duration);
				if (e.pulse != 0)
					w.putInt32(TAG_TME_PULSE, e.pulse);
				if (e.important)
					w.putEmpty(TAG_TME_IMPORTANT);
				w.putString(TAG_TME_STATE, e.state);
				if (!e.thread.isEmpty())
					w.putString(TAG_TME_THREAD, e.thread);
				w.flush();
				// Each entry goes as one raw sub-stream tagged with its kind.
				out.putRaw(e.kind, data);
			}
		}

		@Override
		public synchronized String toString() {
			StringBuilder log = new StringBuilder();
			for (Entry e : entries) {
				// Lines are separated by '\n' with none after the last; no entries give "".
				if (log.length() != 0)
					log.append('\n');
				switch (e.kind) {
				case TAG_TM_TASK:
					log.append("task");
					break;
				case TAG_TM_JOB:
					log.append("job");
					break;
				// Any kind other than task or job prints as "request".
				default:
					log.append("request");
				}
				log.append(" id:").append(e.id);
				if (e.type != 0)
					log.append(" type:").append(e.type);
				if (e.duration != 0)
					log.append(" time:").append(e.duration).append("ms");
				if (e.pulse != 0)
					log.append(" pulse:").append(e.pulse);
				if (e.important)
					log.append(" important");
				// A line looks like: job id:3 time:120ms pulse:2 important running [worker-1].
				log.append(' ').append(e.state);
				if (!e.thread.isEmpty())
					log.append(" [").append(e.thread).append(']');
			}
			return log.toString();
		}
	}
}
