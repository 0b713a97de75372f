package org.slf4j.impl;

import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.LogContext;
import inform.agent.db.connect.DatabaseConnection;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * The logger of the agent: every slf4j logger of the process is one of these (see
 * StaticLoggerBinder). Each line goes to the host's log writer, Core.writeLogLine, marked with the
 * thread and the context message of the thread's LogContext. Debug and trace lines are written
 * only in verbose mode (Ini.verbose).
 * <p>
 * It also collects SQL for the trace request: while collection is on (setCollectSql(true)) and a
 * thread has marked its database connection (setCollectSql(connection, true)), the lines that
 * thread logs, debug ones included, are kept per LogContext until they are read and cleared.
 */
public class AsmoLogger extends MarkerIgnoringBase
{
	private static final long serialVersionUID = 1L;

	public static enum Level
	{
		DEBUG(Core.DEBUG),
		INFO(Core.INFO),
		WARN(Core.WARN),
		ERROR(Core.ERROR),
		DDL(Core.DDL),
		DANGER(Core.DANGER);

		/**
		 * The level number the host's log writer takes.
		 */
		public final int code;

		private Level(int code)
		{
			this.code = code;
		}
	}

	/**
	 * Kept text of one context is cut at this many characters.
	 */
	private static final int COLLECT_LIMIT = 4 * 1024 * 1024;
	private static final String ROOT_NAME = "Asmo";

	/**
	 * Written by one thread and read by every logging thread, hence volatile.
	 */
	private static volatile boolean collectSql;
	private static final ThreadLocal<DatabaseConnection> COLLECTING = new ThreadLocal<DatabaseConnection>();
	/**
	 * Guarded by synchronizing on the map itself; insertion order gives getCollectConnections its
	 * order. Entries stay until clearCollectedSql.
	 */
	private static final Map<LogContext, StringBuilder> COLLECTED = new LinkedHashMap<LogContext, StringBuilder>();

	/**
	 * Set once the host's writer turns out to be missing (no native library); lines then go to
	 * the process's standard error descriptor, which System.err no longer points to.
	 */
	private static volatile PrintStream fallback;

	/**
	 * Name shown before the message; empty for the agent's own logger.
	 */
	private final String shownName;

	AsmoLogger(String name)
	{
		this.name = name;
		// For example "inform.agent.db.Query" is shown as "Query".
		if(name == null || ROOT_NAME.equals(name))
		{
			shownName = "";
		}else
		{
			int dot = name.lastIndexOf('.');
			shownName = dot >= 0 ? name.substring(dot + 1) : name;
		}
	}

	// ---- agent specific ----

	public void log(Level level, String msg)
	{
		write(level, msg, null);
	}

	public void log(Level level, String msg, Throwable t)
	{
		write(level, msg, t);
	}

	/**
	 * A change of a database structure.
	 */
	public void ddl(String msg)
	{
		write(Level.DDL, msg, null);
	}

	public void ddl(String format, Object... arguments)
	{
		// DDL lines are written whatever the verbose setting.
		write(Level.DDL, MessageFormatter.arrayFormat(format, arguments));
	}

	/**
	 * Switches SQL collection on or off for the whole process.
	 */
	public void setCollectSql(boolean collect)
	{
		// Turning collection off keeps the lines already collected and the threads' marks.
		collectSql = collect;
	}

	/**
	 * Marks (or unmarks) the connection the calling thread works with, so that what the thread logs
	 * while collection is on is kept.
	 */
	public void setCollectSql(DatabaseConnection connection, boolean collect)
	{
		// Unmarking with a different connection leaves the thread's current mark in place.
		if(collect)
			COLLECTING.set(connection);
		else if(COLLECTING.get() == connection)
			COLLECTING.remove();
	}

	/**
	 * The contexts that have collected lines, in the order they first logged.
	 */
	public ArrayList<LogContext> getCollectConnections()
	{
		synchronized(COLLECTED)
		{
			// A copy, so the caller iterates without holding the lock.
			return new ArrayList<LogContext>(COLLECTED.keySet());
		}
	}

	/**
	 * The lines collected for the context, separated by CR LF; empty when there are none.
	 */
	public String getCollectedSql(LogContext context)
	{
		synchronized(COLLECTED)
		{
			StringBuilder text = COLLECTED.get(context);
			return text == null ? "" : text.toString();
		}
	}

	public void clearCollectedSql()
	{
		synchronized(COLLECTED)
		{
			COLLECTED.clear();
		}
	}

	// ---- slf4j ----

	public boolean isTraceEnabled()
	{
		// Trace follows debug and is written at the DEBUG level.
		return isDebugEnabled();
	}

	public void trace(String msg)
	{
		if(isTraceEnabled())
			write(Level.DEBUG, msg, null);
	}

	public void trace(String format, Object arg)
	{
		if(isTraceEnabled())
			write(Level.DEBUG, MessageFormatter.format(format, arg));
	}

	public void trace(String format, Object arg1, Object arg2)
	{
		if(isTraceEnabled())
			write(Level.DEBUG, MessageFormatter.format(format, arg1, arg2));
	}

	public void trace(String format, Object... arguments)
	{
		if(isTraceEnabled())
			write(Level.DEBUG, MessageFormatter.arrayFormat(format, arguments));
	}

	public void trace(String msg, Throwable t)
	{
		if(isTraceEnabled())
			write(Level.DEBUG, msg, t);
	}

	/**
	 * In verbose mode, and on a thread whose lines are being collected.
	 */
	public boolean isDebugEnabled()
	{
		// While collecting, debug text is built even when not verbose so that it can be kept;
		// write still keeps it out of the log.
		return Ini.verbose || collecting();
	}

	public void debug(String msg)
	{
		if(isDebugEnabled())
			write(Level.DEBUG, msg, null);
	}

	public void debug(String format, Object arg)
	{
		if(isDebugEnabled())
			write(Level.DEBUG, MessageFormatter.format(format, arg));
	}

	public void debug(String format, Object arg1, Object arg2)
	{
		if(isDebugEnabled())
			write(Level.DEBUG, MessageFormatter.format(format, arg1, arg2));
	}

	public void debug(String format, Object... arguments)
	{
		if(isDebugEnabled())
			write(Level.DEBUG, MessageFormatter.arrayFormat(format, arguments));
	}

	public void debug(String msg, Throwable t)
	{
		if(isDebugEnabled())
			write(Level.DEBUG, msg, t);
	}

	public boolean isInfoEnabled()
	{
		return true;
	}

	public void info(String msg)
	{
		write(Level.INFO, msg, null);
	}

	public void info(String format, Object arg)
	{
		write(Level.INFO, MessageFormatter.format(format, arg));
	}

	public void info(String format, Object arg1, Object arg2)
	{
		write(Level.INFO, MessageFormatter.format(format, arg1, arg2));
	}

	public void info(String format, Object... arguments)
	{
		write(Level.INFO, MessageFormatter.arrayFormat(format, arguments));
	}

	public void info(String msg, Throwable t)
	{
		write(Level.INFO, msg, t);
	}

	public boolean isWarnEnabled()
	{
		return true;
	}

	public void warn(String msg)
	{
		write(Level.WARN, msg, null);
	}

	public void warn(String format, Object arg)
	{
		write(Level.WARN, MessageFormatter.format(format, arg));
	}

	public void warn(String format, Object arg1, Object arg2)
	{
		write(Level.WARN, MessageFormatter.format(format, arg1, arg2));
	}

	public void warn(String format, Object... arguments)
	{
		write(Level.WARN, MessageFormatter.arrayFormat(format, arguments));
	}

	public void warn(String msg, Throwable t)
	{
		write(Level.WARN, msg, t);
	}

	public boolean isErrorEnabled()
	{
		return true;
	}

	public void error(String msg)
	{
		write(Level.ERROR, msg, null);
	}

	public void error(String format, Object arg)
	{
		write(Level.ERROR, MessageFormatter.format(format, arg));
	}

	public void error(String format, Object arg1, Object arg2)
	{
		write(Level.ERROR, MessageFormatter.format(format, arg1, arg2));
	}

	public void error(String format, Object... arguments)
	{
		write(Level.ERROR, MessageFormatter.arrayFormat(format, arguments));
	}

	public void error(String msg, Throwable t)
	{
		write(Level.ERROR, msg, t);
	}

	// ---- output ----

	private static boolean collecting()
	{
		// Both the process-wide switch and the thread's mark are needed.
		return collectSql && COLLECTING.get() != null;
	}

	private void write(Level level, FormattingTuple tuple)
	{
		write(level, tuple.getMessage(), tuple.getThrowable());
	}

	private void write(Level level, String msg, Throwable t)
	{
		StringBuilder line = new StringBuilder(128);
		line.append('[').append(Thread.currentThread().getName()).append(']');
		LogContext context = LogContext.CURRENT.get();
		if(context != null)
		{
			LogContext.Builder message = new LogContext.Builder();
			try
			{
				// A failing context message must not stop the line; its exception text stands in
				// for the context.
				context.contextMessage(message);
			}catch(RuntimeException ex)
			{
				message.append("context", ex.toString());
			}
			String text = message.toString();
			if(!text.isEmpty())
				line.append(" {").append(text).append('}');
		}
		if(!shownName.isEmpty())
			line.append(' ').append(shownName).append(':');
		if(msg != null)
			line.append(' ').append(msg);
		if(t != null)
		{
			StringWriter trace = new StringWriter();
			t.printStackTrace(new PrintWriter(trace, true));
			// trim drops the stack trace's trailing line break.
			line.append('\n').append(trace.toString().trim());
		}
		String text = line.toString();

		// A thread with no LogContext has nothing to file its lines under, so they are not kept
		// even when its connection is marked.
		if(context != null && collecting())
			collect(context, text);
		// Checked after collecting, so debug lines reach the trace request without reaching the
		// log.
		if(level == Level.DEBUG && !Ini.verbose)
			return;
		output(level, text);
	}

	private static void collect(LogContext context, String text)
	{
		synchronized(COLLECTED)
		{
			StringBuilder kept = COLLECTED.get(context);
			if(kept == null)
			{
				kept = new StringBuilder();
				COLLECTED.put(context, kept);
			}
			// The line that crosses the limit is kept whole and "..." marks the cut once. With
			// 4,194,300 characters kept, a 100-character line gives 4,194,402, then 4,194,407 with
			// the marker; later lines are dropped.
			if(kept.length() >= COLLECT_LIMIT)
				return;
			if(kept.length() != 0)
				kept.append("\r\n");
			kept.append(text);
			if(kept.length() >= COLLECT_LIMIT)
				kept.append("\r\n...");
		}
	}

	private static void output(Level level, String text)
	{
		// Read once: after the first failure every later line skips the native call.
		PrintStream stream = fallback;
		if(stream == null)
		{
			try
			{
				// Only UnsatisfiedLinkError switches to the fallback; any other error from the
				// writer reaches the logging call.
				Core.writeLogLine(level.code, text);
				return;
			}catch(UnsatisfiedLinkError ex)
			{
				stream = fallbackStream();
			}
		}
		synchronized(stream)
		{
			// The level name stands in for level.code, which only the host's writer takes.
			stream.println(level.name() + ' ' + text);
		}
	}

	/**
	 * synchronized, so threads failing at the same time share one stream; autoflush pushes every
	 * println out at once.
	 */
	private static synchronized PrintStream fallbackStream()
	{
		if(fallback == null)
			fallback = new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8);
		return fallback;
	}
}
