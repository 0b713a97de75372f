/*
 * Thread subclass used for agent worker and daemon threads. It logs any uncaught Throwable from
 * the task instead of letting it escape, and it offers a factory and fixed-size pool that name
 * threads as name-1, name-2 and so on. There are also helpers for writing stack traces into a
 * StringBuilder.
 */
package inform.agent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PhaThread extends Thread {

	public static enum Type {
		THREAD, DAEMON;
	}

	public static void daemonize(Runnable runnable) {
		new PhaThread(runnable, Type.DAEMON).start();
	}

	/**
	 * Core and maximum size both come from maxThreads, and the queue is unbounded, so extra tasks
	 * wait in the queue instead of creating more threads.
	 */
	public static ExecutorService newFixedThreadPool(int coreThreads, int maxThreads, final String name) {
		return new ThreadPoolExecutor(maxThreads, maxThreads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
				createFactory(name));
	}

	public static ThreadFactory createFactory(final String name) {
		return new ThreadFactory() {
			private final AtomicInteger idGen = new AtomicInteger();

			@Override
			public Thread newThread(Runnable r) {
				// Pool threads are non-daemon, and numbering starts at 1 for each factory.
				return new PhaThread(r, name + '-' + idGen.incrementAndGet(), Type.THREAD);
			}
		};
	}

	public PhaThread(String name, Type type) {
		super(name);
		setDaemon(type == Type.DAEMON);
	}

	public PhaThread(Runnable runnable, String name, Type type) {
		super(runnable, name);
		setDaemon(type == Type.DAEMON);
	}

	public PhaThread(Runnable runnable, Type type) {
		this(runnable, runnable.getClass().getSimpleName(), type);
	}

	@Override
	public synchronized void start() {
		super.start();
		Core.setCurrentThreadName(getName());
	}

	@Override
	public void run() {
		try {
			super.run();
		} catch (Throwable e) {
			Core.logger.error("Oops! Uncatched error:", e);
		}
	}

	public static void dumpStackTrace(StringBuilder out, StackTraceElement ... stackTrace) {
		for (StackTraceElement e : stackTrace) {
			out.append(e).append('\n');
		}
	}

	/**
	 * Adds a header line with the thread name and indents each frame with a tab, unlike the array
	 * overload.
	 */
	public static void dumpStackTrace(StringBuilder out, Thread thread) {
		out.append("Thread \"").append(thread.getName()).append("\" callstack:\n");
		for (StackTraceElement e : thread.getStackTrace()) {
			out.append('\t').append(e).append('\n');
		}
	}

}
