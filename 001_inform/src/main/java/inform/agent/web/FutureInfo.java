package inform.agent.web;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * State of a web request that runs with an async id (see {@link WebServerSideHost}): kept in the
 * session store under that id, it collects the request state changes of the host until the client
 * polls them (AsyncTaskServlet), can be cancelled by the client and is done when the host closes.
 */
public class FutureInfo implements Future<Object> {

	/**
	 * Taken at construction, so the object must be made on the thread that serves the request:
	 * cancel interrupts this thread.
	 */
	private final Thread thread = Thread.currentThread();
	private final StringBuilder changes = new StringBuilder();
	private boolean done;
	private boolean cancelled;

	/** Adds the change {"name":value}; value is JSON text. */
	synchronized void change(String name, String value) {
		// A comma only between objects, so a poll gives a list without brackets, or "" when
		// nothing changed.
		if (changes.length() != 0)
			changes.append(',');
		changes.append('{').append(JSON.toString(name)).append(':').append(value).append('}');
	}

	/** The changes since the last poll, as JSON objects separated by commas; they are taken. */
	public synchronized String poolJSON() {
		String result = changes.toString();
		// Taken changes are gone, so a second poll without new changes gives "".
		changes.setLength(0);
		return result;
	}

	synchronized void finish() {
		done = true;
		notifyAll();
	}

	@Override
	public synchronized boolean cancel(boolean mayInterruptIfRunning) {
		if (done)
			return false;
		cancelled = true;
		// the request keeps running on its thread until it sees the cancellation
		if (mayInterruptIfRunning)
			thread.interrupt();
		notifyAll();
		return true;
	}

	@Override
	public synchronized boolean isCancelled() {
		return cancelled;
	}

	@Override
	public synchronized boolean isDone() {
		// A cancel counts as done so that waiters in get wake and throw.
		return done || cancelled;
	}

	@Override
	public synchronized Object get() throws InterruptedException, ExecutionException {
		// Looped because wait may return before done or cancelled is set.
		while (!isDone())
			wait();
		if (cancelled)
			throw new CancellationException();
		// There is no result value; get only waits for the end.
		return null;
	}

	@Override
	public synchronized Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		long end = System.nanoTime() + unit.toNanos(timeout);
		while (!isDone()) {
			long left = end - System.nanoTime();
			if (left <= 0)
				throw new TimeoutException();
			TimeUnit.NANOSECONDS.timedWait(this, left);
		}
		if (cancelled)
			throw new CancellationException();
		return null;
	}
}
