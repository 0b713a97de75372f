package inform.agent;

import inform.agent.scripts.SSContext;

/**
 * Whatever a thread is working for (a client request, a login, a job): log lines written on the
 * thread are marked with its context message, and the database layer charges its statistics and
 * takes its script context from it.
 */
public interface LogContext {

	/**
	 * The context of the calling thread; set when work starts on a thread, cleared when it ends.
	 */
	ThreadLocal<LogContext> CURRENT = new ThreadLocal<LogContext>();

	/**
	 * Appends the short "key:value" description of this context.
	 */
	void contextMessage(Builder out);

	/**
	 * Statistics value charged with the work done in this context, or null when none is kept.
	 */
	RequestStatistics.Value rqstat();

	SSContext getSSContext();

	/**
	 * Collects "key:value" pairs separated by spaces, e.g. "rq:30 u:12 t:1001".
	 */
	public static class Builder {
		private final StringBuilder text = new StringBuilder();

		public Builder append(String key, long value) {
			// The value is appended as given; a value with spaces or colons is not escaped.
			separate().append(key).append(':').append(value);
			return this;
		}

		public Builder append(String key, String value) {
			separate().append(key).append(':').append(value);
			return this;
		}

		private StringBuilder separate() {
			// The separator goes only between pairs, so the text has no leading space.
			if (text.length() != 0)
				text.append(' ');
			return text;
		}

		@Override
		public String toString() {
			return text.toString();
		}
	}
}
