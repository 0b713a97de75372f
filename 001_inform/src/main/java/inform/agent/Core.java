/*
 * Starts, runs and stops a network server agent, and holds its shared process-wide state as static
 * members. JNI_startAgent loads JDBC drivers, runs a cold backup instead when backup mode is set,
 * prepares ID generation and the node cache, then binds a Netty server whose pipeline hands each
 * channel's events to an ordered executor. JNI_agentMainThread then starts the node cache and the
 * scheduler, and JNI_inMainLoop is the periodic tick for hooks, GC-time checks and statistics.
 * JNI_beginStopAgent records the stop flag and reason under the Core.class lock, and JNI_stopAgent
 * tears the services down. Client limits come from a licence file loaded lazily once and combined
 * with the metadata server limit.
 */
package inform.agent;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.TimeInfo;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.am.Telemeter;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.files.BFS;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.net.AlertingEngine;
import inform.agent.net.Client;
import inform.agent.net.ClientSession;
import inform.agent.net.MultiProtocolServerHandler;
import inform.agent.net.RequestExecutor;
import inform.agent.sched.Sched;
import inform.agent.scripts.License;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.metadata.MetadataLibrary;
import inform.agent.web.AsyncExecutor;
import inform.common.IdGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.AsmoLogger;

public class Core
{
	/**
	 * Log severities rise from 0 to 5; CURRENT_LOG_LEVEL equals INFO.
	 */
	public static final int DEBUG = 0;
	public static final int INFO = 1;
	public static final int WARN = 2;
	public static final int ERROR = 3;
	public static final int DDL = 4;
	public static final int DANGER = 5;
	public static final int CURRENT_LOG_LEVEL = 1;
	public static final AsmoLogger logger = (AsmoLogger)LoggerFactory.getLogger("Asmo");
	
	public static final int CONSTANT_ID_ACTUAL_POINT = -7;
	
	public static final int WARN_LONG_TIME_SQL = 30000;
	/**
	 * In milliseconds, because JNI_inMainLoop compares it with differences of
	 * System.currentTimeMillis(); statistics are printed at most once a minute.
	 */
	private static final int STAT_PRINT_INTERVAL = 60000;
	
	
	public static int serverVersionMajor = 0;
	public static int serverVersionMinor = 0;
	public static int serverVersionRelease = 0;
	public static int platformVersion = 0;
	public static final int THREAD_HANG_DUMP_CALLSTACK_INTERVAL = 300000; 
	public static final int SHORT_REQUEST_TRESHOLD = 5000;
	
	/**
	 * Both file systems are filled by init from "name=path" entries.
	 */
	public static final Vfs mountfs = new Vfs();
	public static final Vfs blobfs = new Vfs();
	/**
	 * Set by stat whenever its counters change and cleared by JNI_inMainLoop after a print;
	 * volatile so a write from any thread is visible to the main loop.
	 */
	private static volatile boolean statModified = false;
	public static final Statistics stat = new Statistics()
		{
			protected void modified()
			{
				statModified = true;
			}
		};
	public static final SSContext.DefaultContext defaultContext = new SSContext.DefaultContext();
	/**
	 * Starts at 0, so the first print happens on the first tick that sees modified statistics.
	 */
	private static long lastStatDump;
	
	/**
	 * Implemented in native code, not in Java.
	 */
	public static native void writeLogLine(int level, String logline);
	public static native String odbcDSNtoURL(String odbcDSN);
	public static native void getSystemMemoryUsage(long[] memStatOut);
	public static native void getProcessMemoryUsage(long[] memStatOut);
	static native void getCurrentSystemTimes(long[] timesOut);
	static native void getCurrentProcessTimes(long[] timesOut);
	static native void getCurrentThreadTimes(long[] timesOut);
	public static native void setCurrentThreadName(String name);
	public static native long calcCrc64(byte[] buf, int bufLen);
	public static native int getMetadataDBKind();
	public static native boolean checkFileSafeOpen(String path);
	public native static void loadDBConf(String connectionString, DBConf output);
	
	/**
	 * Returns true only after the server port is bound; it returns false after a backup run or on
	 * any failure, and a failure also marks the agent stopped.
	 */
	public static boolean JNI_startAgent()
	{
		getHostName();
		Thread.currentThread().setName("main");
		try
		{
			// Collects DriverManager log output in a buffer and emits it as one trimmed log line
			// per flush; it is removed again once the drivers are loaded.
			DriverManager.setLogWriter(new PrintWriter(new Writer()
					{
						final StringBuilder buffer = new StringBuilder();
						
						@Override
						public void write(char[] cbuf, int off, int len) throws IOException
						{
							buffer.append(cbuf, off, len);
						}

						@Override
						public void flush() throws IOException
						{
							if(buffer.length() > 0)
								logger.info("DriverManager: {}", buffer.toString().trim());
							buffer.setLength(0);
						}

						@Override
						public void close() throws IOException
						{}
						
					}
					));
			logger.info("loading JDBC-drivers");
			// Asking for the driver list makes DriverManager load the available drivers, so their
			// messages pass through the writer above.
			DriverManager.getDrivers();
			DriverManager.setLogWriter(null);
	
			// Backup mode only performs the cold backup and returns false, so no server is
			// started.
			if(Ini.BackupMode)
			{
				logger.info("start backup process");
				if(MetadataLibrary.coldBackupDatabase())
					logger.info("backup is complete");
				return false;
			}
			
			logger.info("repl-sample mode:" + Ini.ReplSample);
	
			AsmoTemplateIDGenerator.init();
			MtdEngine.initNodeCache();
			if(Ini.CleanupBlobFS)
				BFS.cleanupTemp(null);
			AsmoTemplateIDGenerator.checkReady();
			
			Runtime runtime = Runtime.getRuntime();
			{
				// One cached pool serves as both the boss and the worker executor of the NIO
				// channel factory.
				Executor jbossExecutor = Executors.newCachedThreadPool(
						PhaThread.createFactory("ne")
						);
				netChannelFactory = new NioServerSocketChannelFactory(jbossExecutor, jbossExecutor);
				serverBootstrap = new ServerBootstrap(netChannelFactory);
			}
			
			{
				// Half the processor count, clamped to 2..4; for example 12 processors give 6,
				// then 4, and 2 processors give 1, then 2.
				int poolSize = runtime.availableProcessors()/2;
				if(poolSize < 2)
					poolSize = 2;
				else if(poolSize > 4)
					poolSize = 4;
				// Keeps the events of one channel in order, limits queued data to 1 MiB per
				// channel and to a third of the maximum heap in total, and ends idle threads after
				// 20 seconds.
				jbossSessionExecutor = new OrderedMemoryAwareThreadPoolExecutor(
						poolSize,
						1024*1024,	// maxChannelMemorySize
						runtime.maxMemory()/3,	// maxTotalMemorySize
						20, TimeUnit.SECONDS,
						PhaThread.createFactory("jbs")
						);
				// Each accepted connection gets a new pipeline in which ExecutionHandler moves
				// events off the I/O threads onto the session executor before a new
				// MultiProtocolServerHandler sees them.
				serverBootstrap.setPipelineFactory(new ChannelPipelineFactory()
					{
						public ChannelPipeline getPipeline() throws Exception
						{
							return Channels.pipeline(new ChannelHandler[] {
		                                   new ExecutionHandler(jbossSessionExecutor),
		                                   new MultiProtocolServerHandler()
		                               });
						}
					});
			}
			
			// Allows the port to be bound again while old connections on it are still closing.
			serverBootstrap.setOption("reuseAddress", true);
			
			InetSocketAddress addr;
			// Embedded mode listens on localhost only; otherwise the port is bound on all
			// interfaces.
			if(Ini.EmbeddedMode)
				addr = new InetSocketAddress("localhost", Ini.ClientConnectionPort);
			else
				addr = new InetSocketAddress(Ini.ClientConnectionPort);
			serverChannel = serverBootstrap.bind(addr);
			// Writes back the port actually bound, so a configured port of 0 becomes the one the
			// system picked.
			Ini.ClientConnectionPort = ((InetSocketAddress)serverChannel.getLocalAddress()).getPort();
			return true;
		}catch(Throwable ex)
		{
			Core.logger.error(null, ex);
			agentStopped = true;
		}
		return false;
	}
	
	/**
	 * Errors are logged and not rethrown; the scheduler is never run in backup mode.
	 */
	public static void JNI_agentMainThread()
	{
		if(Ini.EmbeddedMode)
			Core.logger.info("EmbeddedMode");
		Thread.currentThread().setName("main");
		try
		{
			MtdEngine.startNodeCache();
			if(!Ini.BackupMode)
				Sched.run();
		}catch(Throwable ex)
		{
			Core.logger.error(null, ex);
		}
	}
	
	/**
	 * Flag and reason are set together under the Core.class lock, which isAgentStopped and
	 * getAgentStopReason also take. An application registered by getApplicationId (nonzero id) has
	 * its metabase record deleted; SQL errors are only logged, and the connector is closed in
	 * every case.
	 */
	public static void JNI_beginStopAgent(String reason)
	{
		synchronized(Core.class)
		{
			agentStopReason = reason;
			agentStopped = true;
		}
		if(applicationId != 0.0)
		{
			Connector.Metabase connector = new Connector.Metabase();
			try {
				try
				{
					MetadataNodeReader.deleteAgentApplication(connector.connection(), applicationId);
				}finally
				{
					connector.close();
				}
			}catch(SQLException ex)
			{
				Core.logger.error(null, ex);
			}
		}
	}
	
	/**
	 * Every service is first told to shut down and only then awaited, so they wind down in
	 * parallel. The Netty factory resources are released only after all executors and client
	 * channels have finished, followed by the database pools, a forced final statistics slice and
	 * a thread dump to the log.
	 */
	public static void JNI_stopAgent() throws Throwable
	{
		if(serverChannel != null)
		{
			// Waits at most 2 seconds for the listening channel and only warns if that is
			// exceeded.
			ChannelFuture future = serverChannel.close();
			if(!future.awaitUninterruptibly(2, TimeUnit.SECONDS))
				logger.warn("long(>2s) close of serverChannel");
		}
		
		Sched.shutdown();
		RequestExecutor.shutdown();
		
		ChannelGroupFuture cgf = ClientSession.shutdownClients();
		if(jbossSessionExecutor != null)
			jbossSessionExecutor.shutdown();
		
		AsyncExecutor.shutdown();
		
		Sched.awaitTermination();
		RequestExecutor.awaitTermination();
		if(jbossSessionExecutor != null && !jbossSessionExecutor.awaitTermination(2, TimeUnit.SECONDS))
			logger.warn("long(>2s) termination of jbossSessionExecutor");
		cgf.awaitUninterruptibly();
		AsyncExecutor.awaitTermination();
		// The factory is set to null under the lock, so a second call does not release it again.
		synchronized(Core.class)
		{
			if(netChannelFactory != null)
				netChannelFactory.releaseExternalResources();
			netChannelFactory = null;
		}
		DatabaseDescriptor.destroyPools();
		RequestStatistics.slice(System.currentTimeMillis(), true);
		dumpThreads(false);
	}
	
	public static void JNI_amAttach()
	{
		logger.info("Attached to AM");
	}
	
	/**
	 * PrintStream that turns each line written into a single log record at the given level.
	 */
	private static class Std2Log extends PrintStream
	{
		public Std2Log(AsmoLogger.Level level) throws UnsupportedEncodingException
		{
			super(new java.io.ByteArrayOutputStream(){
				@Override
				public void write(byte[] b, int off, int len)
				{
					// Splits on CR or LF; for "ab\r\ncd", "ab" is logged at the CR, the LF finds
					// an empty buffer and logs nothing, and "cd" stays buffered until the next
					// line end.
					int prev = off;
					int end = off + len;
					for(int i = off; i < end; i++)
					{
						if(isnl(b[i]))
						{
							if(prev != i)
								super.write(b, prev, i - prev);
							flush();
							prev = i + 1;
						}
					}
					if(prev < end)
						super.write(b, prev, end - prev);
				}
				
				@Override
				public void write(int b)
				{
					if(isnl((byte)b))
						flush();
					else
						super.write(b);
				}
				
				@Override
				public void flush()
				{
					// An empty buffer is skipped, so a CRLF pair yields no empty record.
					if(count == 0)
						return;
					// Decoded with the same charset the PrintStream encodes with, so the text
					// comes back unchanged.
					logger.log(level, new String(buf, 0, count, TaggedWriter.ANSI));
					count = 0;
				}
				
				private boolean isnl(byte b)
				{
					return b == 10 || b == 13;
				} 
				
			}, false, TaggedWriter.ANSI.name());
		}
	}
	
	/**
	 * Standard error is logged at ERROR and standard output at INFO.
	 */
	private static void redirectErrOut()
	{
		try
		{
			System.setErr(new Std2Log(AsmoLogger.Level.ERROR));
			System.setOut(new Std2Log(AsmoLogger.Level.INFO));
		}catch(UnsupportedEncodingException ex)
		{
			throw InformException.wrap(ex);
		}
	}
	
	public static boolean JNI_tryStartSoftTerminate()
	{
		return RequestExecutor.canStartSoftTerminate();
	}
	
	public static boolean isAgentStopped()
	{
		synchronized(Core.class)
		{
			return agentStopped;
		}
	}
	
	public static String getAgentStopReason()
	{
		synchronized(Core.class)
		{
			return agentStopReason;
		}
	}
	
	public static String getMetadataLogScheme()	{	return Ini.MetabaseLogScheme;	}
	public static String getMetadataDBTNS()		{	return Ini.MetabaseDBTNS;		}
	public static String getMetadataDBDSN()		{	return Ini.MetabaseDB;			}
	public static String getMetadataDBUsername(){	return Ini.MetabaseLogin;		}
	public static String getMetadataDBPassword(){	return Ini.MetabasePassword;	}
	
	/**
	 * Builds a tagged message with two little-endian raw sections: 12 bytes of table data
	 * (tableID, then 1) and 32 bytes of row info (recordID, two zero doubles, ROW_MODIFIED, then
	 * 0), and passes it to AlertingEngine.
	 */
	public static void notifyRecordChanged(double tableID, double recordID) throws Exception
	{
		int TAG_CN_TABLE_DATA = 1;
		int TAG_CN_ROWINFO = 2;
		int ROW_MODIFIED = 0;
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		{
			TaggedWriter out = new TaggedWriter(msg);
			{
				ByteArrayOutputStream header = new ByteArrayOutputStream();
				{
					LittleEndianDataOutputStream headerOut = new LittleEndianDataOutputStream(header);
					headerOut.writeDouble(tableID);
					headerOut.writeInt(1);
					headerOut.flush();
				}
				out.putRaw(TAG_CN_TABLE_DATA, header);
			}{
				ByteArrayOutputStream header = new ByteArrayOutputStream();
				{
					LittleEndianDataOutputStream headerOut = new LittleEndianDataOutputStream(header);
					headerOut.writeDouble(recordID);
					headerOut.writeDouble(0.0);
					headerOut.writeDouble(0.0);
					headerOut.writeInt(ROW_MODIFIED);
					headerOut.writeInt(0);
					headerOut.flush();
				}
				out.putRaw(TAG_CN_ROWINFO, header);
			}
			out.flush();
		}
		// Only the first size bytes of the internal buffer hold the message.
		AlertingEngine.sendChangeNotification(null, msg.internalBuffer(), msg.size(), 0L);
	}
	
	/**
	 * Reserves another 4 MiB block in the next free slot; at most eight blocks (32 MiB) are held,
	 * and a call with all slots full only logs a warning.
	 */
	public static void ballonBlowUp()
	{
		synchronized(BALLONS)
		{
			if(BALLON_INDEX == BALLONS.length)
			{
				logger.warn("no more empty ballons");
				return;
			}
			BALLONS[BALLON_INDEX] = new byte[1024*1024*4];
			BALLON_INDEX++;
		}
	}
	
	/**
	 * Frees the most recently reserved block so the collector can reclaim it; returns false once
	 * no block is left.
	 */
	public static boolean ballonTryBlowDown()
	{
		synchronized(BALLONS)
		{
			if(BALLON_INDEX == 0)
			{
				return false;
			}
			BALLON_INDEX--;
			BALLONS[BALLON_INDEX] = null;
			return true;
		}
	}
	
	public static double generateId() throws InformException
	{
		return IdGenerator.genId();
	}
	
	public static void sendUserNotification(double destination, byte[] message) throws IOException, InformException
	{
		AlertingEngine.sendUserNotification(destination, message, message.length);
	}
	
	/**
	 * The full printed stack trace, causes included.
	 */
	public static String getExceptionDetails(Throwable ex)
	{
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw, true));
		return sw.toString();
	}
	
	/**
	 * Any error is only logged, except that CancelRequestException is rethrown so a cancellation
	 * still propagates.
	 */
	public static void suppressErrorToLog(Throwable error) throws CancelRequestException
	{
		logger.error(null, error);
		if(error instanceof CancelRequestException)
			throw (CancelRequestException)error;
	}
	
	public static void JNI_mainEntry(String commandLine)
	{
		System.out.println(commandLine);
	}
	
	/**
	 * Hooks and the GC check run on every tick; the statistics work is skipped while nothing
	 * changed. The flag is cleared only when a print happens, so slicing repeats each tick until
	 * the interval has passed.
	 */
	public static void JNI_inMainLoop()
	{
		long time = System.currentTimeMillis();
		ActionHooks.autoHook(time);
		tryCheckGCTime();
		if(!statModified)
			return;
		
		DatabaseDescriptor.statTrySlice(time);
		ClientSession.statTrySlice(time);
		RequestStatistics.sliceIfTimeout(time);
		
		long dt = time - lastStatDump;
		if(dt > Core.STAT_PRINT_INTERVAL)
		{
			logger.info("STAT rq(cnt:{},t:{});sql(cnt:{},t:{},f:{},m:{})",
					stat.rqCount.get(), stat.rqTime.get(), stat.sqlCount.get(), stat.sqlTime.get(), 
					stat.sqlRowsFetched.get(), stat.sqlRowsModified.get()
					);
			lastStatDump = time;
			statModified = false;
		}
	}
	
	private static void dumpThreads(final boolean console)
	{
		Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
		for(Map.Entry<Thread, StackTraceElement[]> cs : threads.entrySet())
		{
			Thread t = cs.getKey();
			StringBuilder msg = new StringBuilder("Thread \"");
			msg.append(t.getName()).append("\"(").append(t.getState()).append(',');
			if(t.isAlive())
				msg.append('A');
			if(t.isDaemon())
				msg.append('D');
			if(t.isInterrupted())
				msg.append('I');
			msg.append(") callstack:");
			for(StackTraceElement e : cs.getValue())
				msg.append("\n\t").append(e);
			if(console)
				System.out.println(msg);
			else
				logger.info(msg.toString());
		}
	}
	
	public static void gatherTelemetry(Telemeter.Gatherer gatherer) throws IOException
	{
		
	}
	
	/**
	 * The path is DumpPath followed by "-YYYY-MM-DD-hhmmss-mmm_p<process id>.hdump".
	 */
	public static String dumpHeap()
	{
		TimeInfo t = new TimeInfo();
		DateTime.toTimeInfo(DateTime.fromUnixTime(System.currentTimeMillis()), t);
		String path = String.format("%s-%04d-%02d-%02d-%02d%02d%02d-%03d_p%d%s", 
				Ini.DumpPath,
				t.year, t.month, t.day,
				t.hour, t.minute, t.second,
				t.mseconds, Ini.ProcessID,
				".hdump"
				);
		HeapDumper.dumpHeap(path, true);
		return path;
	}
	
	/**
	 * The name is cached after the first call; a lookup failure caches "", so it is never retried.
	 */
	public static String getHostName()
	{
		if(hostName == null)
		{
			try
			{
				hostName = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException ex)
			{
				logger.error(null, ex);
				hostName = "";
			}
		}
		return hostName;
	}
	
	/**
	 * Parsed once and cached; missing or empty configuration keeps a default VersionInfo, and a
	 * parse error resets it to 0.0.0.
	 */
	public static VersionInfo getMinClientVersion()
	{
		VersionInfo version = minClinetVersion;
		if(version == null)
		{
			version = new VersionInfo();
			if(Ini.MinClientVersion != null && !Ini.MinClientVersion.isEmpty())
			{
				try
				{
					version.parse(Ini.MinClientVersion, true);
				} catch (IOException ex)
				{
					version.set(0, 0, 0);
					logger.error(null, ex);
				}
			}
			minClinetVersion = version;
		}
		return version;
	}
	/**
	 * The default upper bound is 127.127.32767 (Integer.MAX_VALUE >> 16); a parse error restores
	 * it.
	 */
	public static VersionInfo getMaxClientVersion()
	{
		VersionInfo version = maxClinetVersion;
		if(version == null)
		{
			version = new VersionInfo(127, 127, Integer.MAX_VALUE >> 16);
			if(Ini.MaxClientVersion != null && !Ini.MaxClientVersion.isEmpty())
			{
				try
				{
					version.parse(Ini.MaxClientVersion, true);
				} catch (IOException ex)
				{
					version.set(127, 127, Integer.MAX_VALUE >> 16);
					logger.error(null, ex);
				}
			}
			maxClinetVersion = version;
		}
		return version;
	}
	
	/**
	 * Runs only while licenseClientLimit is still -1. It starts from a limit of 2 with no licence,
	 * which stays if the file is missing, larger than 1 MiB, or fails the checks.
	 */
	private static synchronized void initClientLimit()
	{
		if(licenseClientLimit >= 0)
			return;
		licenseClientLimit = 2;
		Core.license = null;
		
		File licenseFile = new File(Ini.LicensePath);
		
		long fileSize;
		if(!licenseFile.isFile() || !licenseFile.exists())
			return;
		fileSize = licenseFile.length();
		if(fileSize > 1024*1024)
			return;
		try
		{
			byte[] fileContent = new byte[(int)fileSize];
			FileInputStream stream = new FileInputStream(licenseFile);
			try
			{
				stream.read(fileContent);
			}finally
			{
				stream.close();
			}
			
			// A length mismatch rejects any content containing a multi-byte UTF-8 character, since
			// two or more bytes then decode to one char.
			String licenseContent = new String(fileContent, TaggedWriter.UTF8);
			if(licenseContent.length() != fileSize)
				return;
			License license = new License();
			license.setLicenseContent(licenseContent);
			// A licence that fails the check is dropped and the default limit stays.
			if(!license.checkLicence(4, licenseContent))
				return;
			Core.license = license;
			licenseClientLimit = license.effectiveClientLimit();
		}catch(Throwable ex)
		{
			Core.logger.error(null, ex);
			licenseClientLimit = 2;
			Core.license = null;
			return;
		}
	}
	/**
	 * A zero on one side defers to the other, otherwise the smaller limit wins; licence 10 with
	 * metadata 0 gives 10, and licence 10 with metadata 5 gives 5.
	 */
	public static int clientLimit()
	{
		initClientLimit();
		int metadataLimit = MtdEngine.serverNode().descriptor().maxConnectionCount();
		if(licenseClientLimit == 0)
			return metadataLimit;
		if(metadataLimit == 0)
			return licenseClientLimit;
		if(licenseClientLimit < metadataLimit)
			return licenseClientLimit;
		return metadataLimit;
	}
	
	public static License agentLicense()
	{
		initClientLimit();
		return license;
	}
	
	/**
	 * Describes the agent licence, then, if the server node carries a licence string, checks that
	 * separately and appends its limits after a blank line; a failed check shows the free-licence
	 * text with a limit of 2.
	 */
	public static String licenseLimitTexts()
	{
		initClientLimit();
		StringBuilder text = new StringBuilder();
		if(license == null)
		{
			text.append("Условно-бесплатная лицензия сервера.\r\n");
			text.append("Ограничение подключений клиентов: ").append(2).append(" шт");
		}else
		{
			license.limitsToString(text);
		}
		ServerNode.Descriptor serverNode = MtdEngine.serverNode().descriptor();
		if(!Strings.isVoid(serverNode.licence))
		{
			License license = new License();
			try
			{
				license.setLicenseContent(serverNode.licence);
				if(!license.checkLicence(4, serverNode.licence))
					license = null;
			}catch(Throwable ex)
			{
				Core.logger.error(null, ex);
				license = null;
			}
			text.append("\r\n\r\n");
			if(license == null)
			{
				text.append("Условно-бесплатная лицензия базы данных.\r\n");
				text.append("Ограничение подключений клиентов: ").append(2).append(" шт");
			}else
			{
				license.limitsToString(text);
			}
		}
		return text.toString();
	}
	
	private Core()
	{}
	
	/**
	 * Eight reserved memory blocks, filled at class load and held as a reserve that
	 * ballonTryBlowDown can release.
	 */
	private static final byte[][] BALLONS = new byte[8][];
	private static int BALLON_INDEX;
	/**
	 * GC warns above 5% of elapsed time, logs at most once a minute, and measures every 10
	 * seconds.
	 */
	private static final double WARN_GC_TIME_TRESHOLD = 0.05;
	private static final long WARN_GC_TIME_INTERVAL = 60 * 1000;
	private static final long CHECK_GC_TIME_INTERVAL = 10 * 1000;
	
	/**
	 * Reserves all eight blocks (32 MiB) when the class is loaded.
	 */
	static
	{
		for(int i = 0; i < BALLONS.length; i++)
			ballonBlowUp();
	}
	
	/**
	 * Starting a full interval in the past lets the first overheated check warn at once.
	 */
	private static long lastWarnGcTick = -WARN_GC_TIME_INTERVAL;
	private static long lastCheckGcTick;
	private static long lastGcTime;
	public static volatile boolean gcOverheated;
	
	static
	{
		SmartNumberConverter.setAsDefault();
	}
	
	/**
	 * Compares GC time gained with elapsed clock time since the last check; for example 700 ms of
	 * collection over 10000 ms gives 0.07, which exceeds 0.05, sets gcOverheated and logs 7.0%.
	 * Negative collection times are left out of the sum.
	 */
	private static void tryCheckGCTime()
	{
		long tick = clock();
		if(tick - lastCheckGcTick < CHECK_GC_TIME_INTERVAL)
			return;
		
		long gcTime = 0;
		for(GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans())
		{
			long t = b.getCollectionTime();
			if(t > 0)
				gcTime += t;
		}
		double cp = (double)(gcTime - lastGcTime)/(tick - lastCheckGcTick);
		gcOverheated = cp > WARN_GC_TIME_TRESHOLD;
		if(gcOverheated && tick - lastWarnGcTick > WARN_GC_TIME_INTERVAL)
		{
			lastWarnGcTick = tick;
			logger.warn("GC-Time: {}%\n" + "Running tasks", cp*100);
		}
		lastGcTime = gcTime;
		lastCheckGcTick = tick;
	}
	
	@SuppressWarnings("unused")
	private static void dumpRunningTasks()
	{
		
	}
	
	private static void logSysProps()
	{
		final String[] props = {
				"java.version",
				"java.vendor",
				"java.home",
				"java.vm.version",
				"java.vm.vendor",
				"java.vm.name",
				"java.io.tmpdir",
				"java.compiler"
				};
		for(String prop : props)
			logger.info(prop + ": " + System.getProperty(prop));
	}
	
	/**
	 * Streams are redirected first, so anything printed afterwards reaches the log. A locale is
	 * given as "ll" or "ll_CC", with further parts ignored, and every mount or blob entry must
	 * contain "=".
	 */
	public static void init(String[] mountPoints, String[] blobPoints)
	{
		redirectErrOut();
		if(!Strings.isVoid(Ini.Locale))
		{
			String[] sp = Ini.Locale.split("_");
			Locale locale;
			if(sp.length == 1)
				locale = new Locale(sp[0]);
			else
				locale = new Locale(sp[0], sp[1]);
			Locale.setDefault(locale);
		}
		logSysProps();
		if(Ini.verbose)
			logger.info("VERBOSE MODE");
		
		// mount points
		if(mountPoints != null && mountPoints.length != 0)
		{
			logger.info("mount points:");
			for(String s : mountPoints)
			{
				String[] sp = s.split("=");
				logger.info("\t\"{}:\" => \"{}\"", sp[0], sp[1]);
				mountfs.addMountPoint(sp[0], sp[1]);
			}
		}
		// blob fs
		if(blobPoints != null && blobPoints.length != 0)
		{
			// Outside embedded mode, each blob path gets a subdirectory named by the id, while the
			// configured root is passed along as well.
			String id = Ini.EmbeddedMode ? "embedded" : Ini.blobfsId();
			logger.info("blob file storage ({}):", id);
			for(String s : blobPoints)
			{
				String[] sp = s.split("=");
				String name = sp[0];
				String path;
				if(Ini.EmbeddedMode)
					path = sp[1];
				else
					path = new File(sp[1], id).getPath();
				logger.info("\t\"{}:\" => \"{}\"", name, path);
				blobfs.addMountPoint(name, path, sp[1]);
			}
		}
	}
	
	public static void JNI_initThread(String threadName)
	{
		Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
	}
	
	/**
	 * 0.0 means not yet registered; the first call generates an id and records it in the metabase,
	 * and JNI_beginStopAgent later deletes that record.
	 */
	public static double getApplicationId() throws InformException
	{
		if(applicationId == 0.0)
		{
			applicationId = generateId();
			Connector.Metabase connector = new Connector.Metabase();
			try {
				try
				{
					MetadataNodeReader.createAgentApplication(connector.connection(), applicationId);
				}finally
				{
					connector.close();
				}
			}catch(SQLException ex)
			{
				throw InformException.wrap(ex);
			}
		}
		return applicationId;
	}
	
	/**
	 * Both clocks count from class initialization, so they start near zero.
	 */
	public static long nanoClock()
	{
		return System.nanoTime() - nanoBase;
	}
	
	public static long clock()
	{
		return System.currentTimeMillis() - clockBase;
	}
	
	/**
	 * A random int, e.g. for unique temporary names; any value, negative ones included.
	 */
	public static int randomInt()
	{
		return ThreadLocalRandom.current().nextInt();
	}
	
	public static String idstr(double id)
	{
		return NumberConverter.doubleToString(id);
	}
	
	public static native byte[] strToBase64(String str);
	public static native String base64ToStr(byte[] dataToEncode);
	
	/**
	 * Asks every connected client to log the request it is running.
	 */
	public static void JNI_logThreadList()
	{
		for(Client client : ClientSession.getClients())
			client.logRunningRequest();
	}
	
	/**
	 * Synchronized counter; the first id is 1.
	 */
	public static synchronized long newHostID()
	{
		return ++hostIdGenerator;
	}

	private static ChannelFactory netChannelFactory;
	private static ExecutorService jbossSessionExecutor;
	private static ServerBootstrap serverBootstrap;
	private static Channel serverChannel;
	private static double applicationId;
	private static final long clockBase;
	private static final long nanoBase;
	/**
	 * Read and written only under the Core.class lock, together with agentStopReason.
	 */
	private static boolean agentStopped;
	private static String agentStopReason;
	private static long hostIdGenerator;
	private static String hostName;
	private static VersionInfo minClinetVersion;
	private static VersionInfo maxClinetVersion;
	private static License license;
	/**
	 * -1 means the licence file has not been read yet.
	 */
	private static int licenseClientLimit;
	
	/**
	 * Captures the clock bases when the class is initialized and marks the licence as not yet
	 * loaded.
	 */
	static
	{
		applicationId = 0.0;
		clockBase = System.currentTimeMillis();
		nanoBase = System.nanoTime();
		agentStopped = false;
		agentStopReason = null;
		hostIdGenerator = 0L;
		hostName = null;
		minClinetVersion = null;
		maxClinetVersion = null;
		license = null;
		licenseClientLimit = -1;
	}
	
}
