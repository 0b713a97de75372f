/*
 * Tracks per-thread watchdog hooks that fire once a long operation passes its deadline. A thread
 * registers Hook objects into its own list in threadsHooks, keyed by thread id; beginLongOperation
 * sets a deadline and a Duration, and endLongOperation clears them. autoHook, given the current
 * time, walks every thread's list and runs hook() on each overdue entry, while hookThreadActions
 * moves all of one thread's deadlines to three seconds away. Locks are taken in the order
 * threadsHooks, then a thread's list, then the hook.
 */
package inform.agent;

import inform.adt.collections.LongHash;

import java.util.ArrayList;

public class ActionHooks {
        /**
         * 38 * 60 * 1000 = 2,280,000 ms; longer timeouts count as VERY_LONG.
         */
        public static final int MAX_LONG_TIMEOUT = 38 * 60 * 1000; // 38 minutes
        
        /* Перечисление длительностей операций.
         * переопределение значения: порядок определяет приоритет */
        public enum Duration { NORMAL, LONG, VERY_LONG }
        
	/**
	 * A unit of work owned by one thread; subclasses supply hook(), which autoHook calls once
	 * autohookTime has passed.
	 */
	public static abstract class Hook {
                private final String who;
                private volatile Duration duration = Duration.NORMAL;
                /**
                 * Deadline in the same milliseconds as autoHook's time argument; Long.MAX_VALUE
                 * means it never fires.
                 */
                private long autohookTime;
                /**
                 * Count of hook() calls that returned normally since register.
                 */
                protected int hooked;
                protected String cause;

                public Hook(String who) {
                        this.who = who;
                } 
                
		public void beginLongOperation(long time, long timeout) {
                        // A non-positive timeout sets no deadline but still marks the operation
                        // LONG. A 40-minute timeout (2,400,000 ms) exceeds MAX_LONG_TIMEOUT and
                        // gives VERY_LONG, while exactly 38 minutes stays LONG.
                        if (timeout > 0)
                                setAutohookTime(time + timeout, "timeout");
                        this.duration = timeout > MAX_LONG_TIMEOUT ? Duration.VERY_LONG : Duration.LONG;
                }

                public void endLongOperation() {
                        duration = Duration.NORMAL;
                        if (autohookTime != Long.MAX_VALUE)
                                setAutohookTime(Long.MAX_VALUE, null);
                }
                
		protected abstract void hook() throws Throwable;

		/**
		 * Synchronized on the hook, the same lock autoHook holds while it fires the hook.
		 */
		protected synchronized void setAutohookTime(long autohookTime, String cause) {
                        this.cause = cause;
                        this.autohookTime = autohookTime;
		}
        }
        
        /**
         * Holds one thread's hooks; name is kept for the autoHook log line.
         */
        private static class ThreadHooks extends ArrayList<Hook> implements LongHash.Entry {
                private final long id;
                private final String name;

                public ThreadHooks(Thread t) {
                        id = t.getId();
                        name = t.getName();
                }

                @Override
                public long key() {
                        return id;
                }
        }
        
        private static final LongHash<ThreadHooks> threadsHooks = new LongHash<ThreadHooks>();

	public static void register(Hook hook) {
		// Registering resets the deadline to never and the counter to zero, then adds the hook to
		// the calling thread's list, so the same thread must unregister it.
		hook.autohookTime = Long.MAX_VALUE;
                hook.hooked = 0;
                ThreadHooks hooks = threadHooks();
                synchronized (hooks) {
                        hooks.add(hook);
                }
	}

        private static ThreadHooks threadHooks() {
                Thread thread = Thread.currentThread();
                long threadId = thread.getId();
                ThreadHooks hooks;
                synchronized (threadsHooks) {
                        hooks = threadsHooks.get(threadId);
                        if (hooks == null) {
                                hooks = new ThreadHooks(thread);
                                threadsHooks.add(hooks);
                        }
                }
                return hooks;
        }

	public static void unregister(Hook hook) {
                ThreadHooks hooks = threadHooks();
                synchronized (hooks) {
                        // A hook missing from the calling thread's list, including one registered
                        // by another thread, causes an IllegalArgumentException.
                        if (!hooks.remove(hook))
                                throw new IllegalArgumentException("Hook \"" + hook + "\" not registered for thread " + Thread.currentThread());
                }
	}

	public static void hookThreadActions(long threadId, String cause) {
                Core.logger.debug("Hook thread [{}]", threadId);
                ThreadHooks hooks;
                synchronized (threadsHooks) {
                        hooks = threadsHooks.get(threadId);
                        // A thread with no hook list is ignored.
                        if (hooks == null)
                                return;
                }
		// Every hook of that thread becomes due three seconds from now, whether or not it had a
		// deadline.
		long autohookTime = System.currentTimeMillis() + 3000;
                synchronized (hooks) {
                        for (Hook h : hooks) {
                                h.setAutohookTime(autohookTime, cause);
                        }
                }
	}

        public static Duration maxThreadDuration(long threadId) {
                ThreadHooks hooks;
                synchronized (threadsHooks) {
                        hooks = threadsHooks.get(threadId);
                }
                if (hooks == null)
                        return Duration.NORMAL;
                synchronized (hooks) {
                        Duration max = Duration.NORMAL;
                        for (Hook h : hooks) {
                                Duration d = h.duration;
                                // Compares by ordinal, so with one LONG and one VERY_LONG hook the
                                // result is VERY_LONG.
                                if (d.ordinal() > max.ordinal())
                                        max = d;
                        }
                        return max;
                }
        }

	public static void autoHook(long time) {
                synchronized (threadsHooks) {
                        for (ThreadHooks hooks : threadsHooks) {
                                synchronized (hooks) {
                                        boolean notified = false;
                                        for (Hook h : hooks) {
                                                try {
                                                        synchronized (h) {
                                                                if (time < h.autohookTime)
                                                                        continue;
                                                                // Logs at most once per thread on each pass.
                                                                if (!notified) {
                                                                        notified = true;
                                                                        Core.logger.info("AutoHooks({},{})", hooks.name, h.who);
                                                                }
                                                                h.hook();
                                                                h.hooked++;
                                                                // After firing, the hook is due again 60 seconds
                                                                // later, and this repeats each minute until
                                                                // endLongOperation or unregister stops it.
                                                                h.autohookTime = time + 60000;
                                                        }
                                                } catch (Throwable e) {
                                                    Core.logger.error("AutoHooks->hook", e);
                                                }
                                        }
                                }
                        }
                }
	}
}
