/*
 * Holds one static thread pool for background tasks. Call shutdown before awaitTermination, or the
 * wait runs out its timeouts.
 */
package inform.agent.web;

import inform.agent.Core;
import inform.agent.PhaThread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class AsyncExecutor {
	
	private static final ExecutorService executor
		= PhaThread.newFixedThreadPool(2, 4, "ae");
	
	public static <T> Future<T> submit(Callable<T> callable) {
		return executor.submit(callable);
	}

	public static void shutdown() {
		// shutdownNow interrupts running tasks and discards the queued ones it returns.
		executor.shutdownNow();
	}

	public static void awaitTermination() throws InterruptedException {
		if ( ! executor.awaitTermination(2, TimeUnit.SECONDS)) {
			Core.logger.warn("long(>2s) termination of AsyncExecutor");
			executor.awaitTermination(1, TimeUnit.DAYS);
		}
	}
}
