package inform.agent;

/**
 * How long a request is expected to run. A request running longer than its class allows is
 * reported as hanging in the telemetry, with the call stack of its thread.
 */
public enum RequestDuration {
	/** Answers at once: pings, node info. */
	SHORT(Core.SHORT_REQUEST_TRESHOLD),
	/** Ordinary metadata reads and writes. */
	NORMAL(30000L),
	/** Work over a set of nodes. */
	MIDDLE(120000L),
	/** Transfers and restructuring. */
	LONG(600000L),
	/** Scripts, reports, replicas: no foreseeable limit, only very long runs are reported. */
	COMPLEX(3600000L),
	/** Queries to a data database, bound by the database itself. */
	DATA_ACCESS(300000L);

	/**
	 * Milliseconds after which a running request of this class is reported as hanging.
	 */
	public final long hangTime;

	/**
	 * Compared in gatherTelemetry with the time worked in milliseconds: the time run, minus the
	 * time spent standing.
	 */
	private RequestDuration(long hangTime) {
		this.hangTime = hangTime;
	}
}
