package inform.agent.net;

import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.PhaThread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The pool of threads that run the requests of the clients: at most Ini.MaxThreads at once, the
 * others wait in turn.
 */
public class RequestExecutor {

	private static final ThreadPoolExecutor executor;

	static {
		// Guards against Ini.MaxThreads below 1, which the ThreadPoolExecutor constructor rejects.
		int threads = Math.max(1, Ini.MaxThreads);
		// With core and maximum equal and an unbounded queue, the pool never has more than threads
		// threads; extra requests wait in the queue.
		executor = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
				PhaThread.createFactory("rq"));
		// Threads idle for 60 seconds end, so an idle agent keeps none.
		executor.allowCoreThreadTimeOut(true);
	}

	/** Requests waiting or running. */
	private static final AtomicInteger pending = new AtomicInteger();
	/** Requests running now, and the most that ran at once since the last poll. */
	private static final AtomicInteger running = new AtomicInteger();
	private static final AtomicInteger maxRunning = new AtomicInteger();

	/**
	 * Queues the work of a request; fails once the pool is shut down.
	 */
	static void execute(final Runnable task) {
		// Counted before queueing, so canStartSoftTerminate sees the request from the moment it is
		// handed over.
		pending.incrementAndGet();
		try {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					int count = running.incrementAndGet();
					maxRunning.accumulateAndGet(count, Math::max);
					try {
						task.run();
					} finally {
						running.decrementAndGet();
						pending.decrementAndGet();
					}
				}
			});
		} catch (RuntimeException ex) {
			// A rejected task, for example after shutdown, never runs, so its count is undone
			// here.
			pending.decrementAndGet();
			throw ex;
		}
	}

	/**
	 * The most requests that ran at once since the previous call (for the statistics slices).
	 */
	public static int pollMaximumRequestCountSTS() {
		// Reset to the number running now, so a request that spans the poll also counts in the
		// next slice.
		return maxRunning.getAndSet(running.get());
	}

	/**
	 * True when no request is running or waiting, so the agent can be stopped without cutting one.
	 */
	public static boolean canStartSoftTerminate() {
		return pending.get() == 0;
	}

	/**
	 * Stops the pool: waiting requests are dropped, running ones are interrupted.
	 */
	public static void shutdown() {
		executor.shutdownNow();
	}

	public static void awaitTermination() throws InterruptedException {
		// Waits 2 seconds, then logs and waits for practically unlimited time.
		if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
			Core.logger.warn("long(>2s) termination of RequestExecutor");
			executor.awaitTermination(1, TimeUnit.DAYS);
		}
	}
}
