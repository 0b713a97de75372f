/*
 * Collects per-request counters into a shared map keyed by request type, user, node, owner and
 * owner datasource, and periodically writes that map to a time-stamped file, together with a
 * header of process, JVM, system, database-pool and thread-pool figures. A request drives its
 * thread's Value in order: reset at the start captures the thread's CPU times, the sql methods
 * accumulate figures during the request, and apply at the end turns the CPU times into deltas and
 * merges everything into the matching aggregate in STATISTICS. sliceIfTimeout swaps STATISTICS
 * between two maps, writes the retired one and clears it. The static initializer sets up the
 * output folder and deletes files older than SLICES_TAIL.
 */
package inform.agent;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.net.RequestExecutor;
import inform.agent.web.JSON;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

public class RequestStatistics {
	
	/**
	 * Plays two roles: a thread's working Value collects one request's figures, and copies made in
	 * apply serve as both key and aggregate in STATISTICS. Only rqType, userId, nodeId, ownerId
	 * and ownerDatasourceId take part in equals and hashCode, and the counters do not, so a
	 * working Value can look up its own aggregate directly.
	 */
	public static class Value {
		/**
		 * Each updater binds by reflection to the volatile field it names, so renaming a field or
		 * dropping volatile makes newUpdater throw when Value is initialized. The updaters let
		 * concurrent apply calls add to a shared aggregate without locking.
		 */
		private static final AtomicIntegerFieldUpdater<Value> AFU_rqCount = AtomicIntegerFieldUpdater.newUpdater(Value.class, "rqCount");
		private static final AtomicIntegerFieldUpdater<Value> AFU_sqlCount = AtomicIntegerFieldUpdater.newUpdater(Value.class, "sqlCount");
		private static final AtomicLongFieldUpdater<Value> AFU_rqTime = AtomicLongFieldUpdater.newUpdater(Value.class, "rqTime");
		private static final AtomicLongFieldUpdater<Value> AFU_rqReadingTime = AtomicLongFieldUpdater.newUpdater(Value.class, "rqReadingTime");
		private static final AtomicLongFieldUpdater<Value> AFU_rqPoolingTime = AtomicLongFieldUpdater.newUpdater(Value.class, "rqPoolingTime");
		private static final AtomicLongFieldUpdater<Value> AFU_sqlTime = AtomicLongFieldUpdater.newUpdater(Value.class, "sqlTime");
		private static final AtomicLongFieldUpdater<Value> AFU_sqlRFetch = AtomicLongFieldUpdater.newUpdater(Value.class, "sqlRFetch");
		private static final AtomicLongFieldUpdater<Value> AFU_cpuKrnTime = AtomicLongFieldUpdater.newUpdater(Value.class, "cpuKrnTime");
		private static final AtomicLongFieldUpdater<Value> AFU_cpuUsrTime = AtomicLongFieldUpdater.newUpdater(Value.class, "cpuUsrTime");
		private double userId;
		private int rqType;
		public double nodeId;
		public double ownerId;
		public int ownerDatasourceId;
		private volatile int rqCount;
		private volatile int sqlCount;
		public volatile long rqReadingTime;
		public volatile long rqPoolingTime;
		private volatile long rqTime;
		private volatile long sqlTime;
		private volatile long sqlRFetch;
		private volatile long cpuKrnTime;
		private volatile long cpuUsrTime;
		/**
		 * Scratch buffer for Core.getCurrentThreadTimes, filled as kernel then user. It belongs to
		 * one Value, so a Value should not be reset or applied from two threads at once.
		 */
		private final long tmp[] = new long[2];

	public Value() {
	}
	
	/**
	 * Copies key fields and counters. apply uses it to build the map entry, so the thread's own
	 * Value is never stored and can be reset without changing a stored key.
	 */
	Value(Value that) {
			super();
			this.userId = that.userId;
			this.rqType = that.rqType;
			this.nodeId = that.nodeId;
			this.ownerId = that.ownerId;
			this.ownerDatasourceId = that.ownerDatasourceId;
			this.rqCount = that.rqCount;
			this.sqlCount = that.sqlCount;
			this.rqTime = that.rqTime;
			this.rqReadingTime = that.rqReadingTime;
			this.rqPoolingTime = that.rqPoolingTime;
			this.sqlTime = that.sqlTime;
			this.sqlRFetch = that.sqlRFetch;
			this.cpuKrnTime = that.cpuKrnTime;
			this.cpuUsrTime = that.cpuUsrTime;
		}
		
		@Override
		public int hashCode() {
			int hash = 7;
			// Folds each double's 64 bits into an int as Double.hashCode does, which keeps the
			// hash consistent with the bit-wise comparison in equals.
			hash = 47 * hash + (int) (Double.doubleToLongBits(this.nodeId) ^ (Double.doubleToLongBits(this.nodeId) >>> 32));
			hash = 47 * hash + (int) (Double.doubleToLongBits(this.ownerId) ^ (Double.doubleToLongBits(this.ownerId) >>> 32));
			hash = 47 * hash + (int) (Double.doubleToLongBits(this.userId) ^ (Double.doubleToLongBits(this.userId) >>> 32));
			hash = 47 * hash + this.rqType;
			hash = 47 * hash + this.ownerDatasourceId;
			return hash;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj != null && getClass() == obj.getClass()) {
				Value other = (Value)obj;
				// Comparing raw bits makes 0.0 and -0.0 different keys and lets a NaN id match
				// itself.
				return 
					Double.doubleToLongBits(nodeId) == Double.doubleToLongBits(other.nodeId) &&
					Double.doubleToLongBits(ownerId) == Double.doubleToLongBits(other.ownerId) &&
					Double.doubleToLongBits(userId) == Double.doubleToLongBits(other.userId) &&
					this.rqType == other.rqType &&
					this.ownerDatasourceId == other.ownerDatasourceId;
			} else
				return false;
		}
		
		/**
		 * Starts a request: sets the key fields, zeros ownerId and ownerDatasourceId (both public,
		 * so they can be assigned afterwards), clears the counters and stores the thread's current
		 * CPU times as the baseline that apply subtracts.
		 */
		public void reset(int rqType, double userId, double nodeId) {
			this.rqType = rqType;
			this.userId = userId;
			this.nodeId = nodeId;
			this.ownerId = 0;
			this.ownerDatasourceId = 0;
			
			this.rqCount = 1;
			sqlCount = 0;
			sqlRFetch = 0L;
			sqlTime = 0L;
			rqPoolingTime = 0L;
			rqReadingTime = 0L;
			rqTime = 0L;
			
			Core.getCurrentThreadTimes(tmp);
			cpuKrnTime = tmp[0];
			cpuUsrTime = tmp[1];
		}
		
		/**
		 * Plain, non-atomic updates, unlike the updater-based adds in apply; they suit a Value
		 * touched by a single thread.
		 */
		public void sql(long duration) {
			sqlCount++;
			sqlTime += duration;
		}
		
		/**
		 * Adds fetch time to sqlTime without counting another statement.
		 */
		public void sqlFetchsDuration(long duration) {
			sqlTime += duration;
		}
		
		public void sqlRowsFetched(int rowsCount) {
			sqlRFetch += rowsCount;
		}
		
		/**
		 * Ends a request and must run on the thread that called reset, since both read
		 * current-thread CPU times. Example: a kernel baseline of 500 and a current reading of 800
		 * leave cpuKrnTime at 300, the request's own share.
		 */
		public void apply(long rqDuration) {
			Core.getCurrentThreadTimes(tmp);
			cpuKrnTime = tmp[0] - cpuKrnTime;
			cpuUsrTime = tmp[1] - cpuUsrTime;
			// If no aggregate exists, a copy is inserted with rqCount 1 and this request's rqTime.
			// A null result from putIfAbsent means this thread's figures are already in the map.
			// If another thread inserted first, alias is that entry and execution falls through to
			// add to it.
			Value alias = STATISTICS.get(this);
			if (alias == null) {
				Value clone = new Value(this);
				clone.rqCount = 1;
				clone.rqTime = rqDuration;
				alias = STATISTICS.putIfAbsent(clone, clone);
				if (alias == null)
					return;
			}
			// Atomic adds let several threads merge into the same aggregate at the same time.
			AFU_rqCount.incrementAndGet(alias);
			AFU_rqTime.addAndGet(alias, rqDuration);
			AFU_rqReadingTime.addAndGet(alias, rqReadingTime);
			AFU_rqPoolingTime.addAndGet(alias, rqPoolingTime);
			AFU_sqlCount.addAndGet(alias, sqlCount);
			AFU_sqlTime.addAndGet(alias, sqlTime);
			AFU_sqlRFetch.addAndGet(alias, sqlRFetch);
			AFU_cpuKrnTime.addAndGet(alias, cpuKrnTime);
			AFU_cpuUsrTime.addAndGet(alias, cpuUsrTime);
		}
		
	}

	/**
	 * One working Value per thread, created lazily by THREAD_VALUE().
	 */
	private static final ThreadLocal<Value> THREAD_VALUE = new ThreadLocal<Value>();
	
	public static Value THREAD_VALUE() {
		Value v = THREAD_VALUE.get();
		if (v == null) {
			THREAD_VALUE.set(v = new Value());
		}
		return v;
	}
	
	/**
	 * Files older than 604800000 ms (seven days) are deleted at startup. A slice happens once more
	 * than 10 minutes have passed, and once more than an hour has passed it is written even when
	 * no requests were recorded.
	 */
	private static final long SLICES_TAIL = 604800000L;
	private static final long SLICE_INTERVAL = 600000L;
	private static final long SLICE_LONG_INTERVAL = 3600000L;

	/**
	 * The two maps are used in turn: slice points STATISTICS at the other map before writing, so
	 * new apply calls land in the fresh map while the retired one is written and cleared.
	 */
	private static final ConcurrentMap<Value, Value> STATISTICS0 = new ConcurrentHashMap<Value, Value>();
	private static final ConcurrentMap<Value, Value> STATISTICS1 = new ConcurrentHashMap<Value, Value>();

	private static volatile ConcurrentMap<Value, Value> STATISTICS = STATISTICS0;
	private static boolean STATISTICS_USE1;

	/**
	 * Example: 650000 ms since the last slice exceeds 600000, so slice runs with force false and
	 * writes only if requests were recorded. At 3700000 ms force is true, and a header-only file
	 * is written when the map is empty.
	 */
	static void sliceIfTimeout(long time) {
		long dt = time - lastSliceTime;
		if (dt > SLICE_INTERVAL) {
			boolean flush = dt > SLICE_LONG_INTERVAL;
			slice(time, flush);
		}
	}
	
	/**
	 * Shared by the startup file-name filter, formatTimespamp and formatTimespampForHumanoids.
	 */
	private static final Calendar CALENDAR = Calendar.getInstance();
	/**
	 * 17 characters, matching the output of formatTimespamp and the substring offsets used by the
	 * startup filter.
	 */
	private static final int TIMESPAMP_LENGTH = "1970-01-01-000000".length();//yyyy'-'MM'-'dd'-'HHmmss

	private static File sliceFileFolder;
	private static String fileNamePrefix;
	private static final String fileNameSuffix = ".sts"; // (SLID) Statistic Time Slice
	
	private static int idgen;
	
	/**
	 * Baselines from the previous written slice; each header reports current cumulative figures
	 * minus these.
	 */
	private static long lastSliceTime;
	private static long lastSliceCpuKrn;
	private static long lastSliceCpuUsr;
	private static long lastDBPoolWaitTime;
	private static long lastGCTime;
	private static long lastSliceSysCpuKrn;
	private static long lastSliceSysCpuUsr;
	private static long lastSliceMemFaults;
	private static int lastDBPoolWaitsCount;
	
	static {
		// Slicing stays off unless StatSlices is set and both AgentID and SysLogFileName are
		// non-empty. With sliceFileFolder null, slice still swaps and clears the maps but writes
		// nothing.
		if (!Ini.StatSlices) {
			sliceFileFolder = null;
			fileNamePrefix = null;
		} else if (Strings.isVoid(Ini.AgentID)) {
			Core.logger.warn("cannot setup agent statistics storage: agentid is empty");
			sliceFileFolder = null;
			fileNamePrefix = null;
		} else if (Strings.isVoid(Ini.SysLogFileName)) {
			Core.logger.warn("cannot setup agent statistics storage: logfilename is empty");
			sliceFileFolder = null;
			fileNamePrefix = null;
		} else {
			File logpatt = new File(Ini.SysLogFileName);
			// Files go in a "stat" folder beside the system log file and are named
			// AgentID-timestamp.sts.
			final File sliceFileFolder = new File(logpatt.getParent(), "stat");
			RequestStatistics.sliceFileFolder = sliceFileFolder;
			if (!sliceFileFolder.mkdirs() && !sliceFileFolder.exists())
				Core.logger.error("Невозможно создать папку \""+sliceFileFolder.getAbsolutePath()+'"');
			fileNamePrefix = Ini.AgentID + '-';
			
			final long currentTime = System.currentTimeMillis();
			
			File[] old = sliceFileFolder.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Accepts only names of the exact form prefix plus 17-character timestamp plus
					// .sts. It parses the timestamp (month minus one, because Calendar months are
					// zero-based) and selects files stamped more than SLICES_TAIL before startup;
					// unparsable stamps are logged and the file is kept.
					if (name.length() != fileNamePrefix.length() + fileNameSuffix.length() + TIMESPAMP_LENGTH)
						return false;
					if (!name.startsWith(fileNamePrefix)) 
						return false;
					if (!name.endsWith(fileNameSuffix))
						return false;
					String timestamp = name.substring(fileNamePrefix.length(), fileNamePrefix.length() + TIMESPAMP_LENGTH);
					try {
						CALENDAR.set(
								Integer.parseInt(timestamp.substring(0, 4)),
								Integer.parseInt(timestamp.substring(5, 7)) - 1,
								Integer.parseInt(timestamp.substring(8, 10)),
								Integer.parseInt(timestamp.substring(11, 13)),
								Integer.parseInt(timestamp.substring(13, 15)),
								Integer.parseInt(timestamp.substring(15, 17))
							);
						long ts = CALENDAR.getTimeInMillis();
						return (currentTime - ts) > SLICES_TAIL;
					} catch (NumberFormatException e) {
						Core.logger.error("stat:parsetimespamp", e);
						return false;
					}
				}
			});
			if (old != null)
				for (File o : old) 
					if (!o.delete())
						Core.logger.error("Невозможно создать файл \""+o.getAbsolutePath()+'"');
		}
		// Sets the baseline so the first slice covers the time since class initialization.
		lastSliceTime = System.currentTimeMillis();
	}
	
	/**
	 * Swaps maps first, then writes when force is set or the retired map has entries. The retired
	 * map is cleared whether or not writing succeeded, and errors are logged rather than thrown.
	 */
	static void slice(long time, boolean force) {
		ConcurrentMap<Value, Value> ss = STATISTICS;
		STATISTICS_USE1 = !STATISTICS_USE1;
		STATISTICS = STATISTICS_USE1 ? STATISTICS1 : STATISTICS0;
		if (force || !ss.isEmpty()) {
			if (sliceFileFolder != null) {
				try {
					File sliceFile = new File(sliceFileFolder, fileNamePrefix + formatTimespamp(time) + fileNameSuffix);
					java.io.Writer sw = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(sliceFile)), TaggedWriter.ANSI);
					try {
						// Seconds elapsed since the previous written slice.
						double dt = (time - lastSliceTime) / 1000d;
						long cpu[] = new long[2];
						long syscpu[] = new long[2];
						long sysmem[] = new long[2];
						long mem[] = new long[3];
						Core.getCurrentProcessTimes(cpu);
						Core.getCurrentSystemTimes(syscpu);
						Core.getSystemMemoryUsage(sysmem);
						Core.getProcessMemoryUsage(mem);
						long cpuKrn = cpu[0] - lastSliceCpuKrn;
						long cpuUsr = cpu[1] - lastSliceCpuUsr;
						// Writes comment lines with the readable time, the span and the process
						// CPU percent. The formula treats CPU times as 100-ns units: over dt = 600
						// s, krn+usr = 3e9 gives 300 s, or 50%. The replace turns a locale's
						// decimal comma into a dot.
						sw.append(String.format("# %s (-%s)\n" + "# CPU: %.2f%%\n", formatTimespampForHumanoids(time), formatTimespan(time - lastSliceTime),
							(cpuKrn + cpuUsr) / 1e7d / dt * 100d).replace(',', '.'));
						// The header is a single line in object-literal form with unquoted keys;
						// string values go through JSON.toString.
						sw.append("{header:");
						{
							sw.append("{timespan:[").append(Long.toString(lastSliceTime)).append(',').append(Long.toString(time)).append(']');
							if (!Strings.isVoid(Ini.AgentName))
								sw.append(",agentname:").append(JSON.toString(Ini.AgentName));
							long dbwt = DatabaseDescriptor.getCurrentTotalWaitTime();
							int dbwc = DatabaseDescriptor.getCurrentTotalWaitsCount();
							MemoryMXBean mb = ManagementFactory.getMemoryMXBean();
							MemoryUsage heap = mb.getHeapMemoryUsage();
							MemoryUsage nonheap = mb.getNonHeapMemoryUsage();
							long gcTime = 0;
							// getCollectionTime returns -1 when a collector doesn't support it, so
							// only positive values are summed.
							for (GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans()) {
								long t = b.getCollectionTime();
								if (t > 0)
									gcTime += t;
							}
							sw.append(",cpu:{krn:").append(Long.toString(cpuKrn)).append(",usr:").append(Long.toString(cpuUsr)).append('}');
							sw.append(",mem:").append("{heap:{used:").append(Long.toString(heap.getUsed())).append(",max:").append(Long.toString(heap.getMax()))
									.append('}').append(",nonheap:{used:").append(Long.toString(nonheap.getUsed())).append(",max:")
									.append(Long.toString(nonheap.getMax())).append('}').append(",sys:{priv:").append(Long.toString(mem[0])).append(",work:")
									.append(Long.toString(mem[1])).append(",pfs:").append(Long.toString(mem[2] - lastSliceMemFaults)).append('}');
							sw.append(",gctime:").append(Long.toString(gcTime - lastGCTime)).append('}');
							sw.append(",pid:").append(Integer.toString(Ini.ProcessID));
							// Sequence number of the headers written since startup.
							sw.append(",no:").append(Integer.toString(idgen++));
							sw.append(",slid:").append(Long.toString((long) Core.generateId()));
							sw.append(",ver:").append(JSON.toString(AgentJARVersion.asString()));
							{
								sw.append(",dbpool:{");
								{
									sw.append("waits:{time:").append(Long.toString(dbwt - lastDBPoolWaitTime)).append(",count:")
											.append(Integer.toString(dbwc - lastDBPoolWaitsCount)).append('}');
								}
								sw.append(",limit:").append(Integer.toString(Ini.DbConnectionsLimit));
								sw.append('}');
							}
							{
								sw.append(",thpool:{");
								{
									sw.append("mxrq:").append(Integer.toString(RequestExecutor.pollMaximumRequestCountSTS()));
								}
								sw.append(",limit:").append(Integer.toString(Ini.MaxThreads));
								sw.append('}');
							}
							{
								sw.append(",sys:");
								{
									sw.append("{cpu:{krn:").append(Long.toString(syscpu[0]-lastSliceSysCpuKrn)).append(",usr:").append(Long.toString(syscpu[1]-lastSliceSysCpuUsr)).append('}')
									.append(",mem:{total:").append(Long.toString(sysmem[0])).append(",avail:").append(Long.toString(sysmem[1])).append("}}");
								}
							}
							sw.append("}}\n");	
							// The database descriptor appends its own lines directly after the
							// header line.
							DatabaseDescriptor.poolGatheredWorkloadInfoSTS(sw);
							// Baselines advance only after the header is built, so if the file
							// can't be created, the next slice reports deltas over the longer
							// span.
							lastSliceMemFaults = mem[2];
							lastGCTime = gcTime;
							lastSliceSysCpuKrn = syscpu[0];
							lastSliceSysCpuUsr = syscpu[1];
							lastSliceTime = time;
							lastSliceCpuKrn = cpu[0];
							lastSliceCpuUsr = cpu[1];
							lastDBPoolWaitTime = dbwt;
							lastDBPoolWaitsCount = dbwc;
						}
						// One line per key. rq and rc are always written, other fields only when
						// nonzero, and ids are truncated to long.
						for (Value k : ss.keySet()) 
						{
							sw.append("{rq:").append(Integer.toString(k.rqType));
							if (k.userId != 0)
								sw.append(",u:").append(Long.toString((long)k.userId));
							if (k.nodeId != 0)
								sw.append(",n:").append(Long.toString((long)k.nodeId));
							if (k.ownerId != 0)
								sw.append(",o:").append(Long.toString((long)k.ownerId));
							if (k.ownerDatasourceId != 0)
								sw.append(",od:").append(Integer.toString(k.ownerDatasourceId));
							sw.append(",rc:").append(Integer.toString(k.rqCount));
							if (k.rqTime != 0)
								sw.append(",rt:").append(Long.toString(k.rqTime));
							if (k.rqReadingTime != 0)
								sw.append(",rrt:").append(Long.toString(k.rqReadingTime));
							if (k.rqPoolingTime != 0)
								sw.append(",rpt:").append(Long.toString(k.rqPoolingTime));
							if (k.sqlCount != 0)
								sw.append(",sc:").append(Integer.toString(k.sqlCount));
							if (k.sqlTime != 0)
								sw.append(",st:").append(Long.toString(k.sqlTime));
							if (k.sqlRFetch != 0)
								sw.append(",sr:").append(Long.toString(k.sqlRFetch));
							if (k.cpuKrnTime != 0)
								sw.append(",ck:").append(Long.toString(k.cpuKrnTime));
							if (k.cpuUsrTime != 0)
								sw.append(",cu:").append(Long.toString(k.cpuUsrTime));
							sw.append("}\n");
						}
					} finally {
						sw.close();
					}
				} catch (Throwable e) {
					Core.logger.error("writeslice", e);
				}
			}
			// Runs even if writing failed, so the map is empty when the next swap makes it active
			// again.
			ss.clear();
		}
	}
	
	/**
	 * Hours aren't wrapped at 24. Example: 3723000 ms gives s 3723, m 62 and h 1, printed as
	 * 01:02:03.
	 */
	static String formatTimespan(long delta) {
		long s = delta / 1000L;
		long m = s / 60L;
		long h = m / 60L;
		return String.format("%02d:%02d:%02d", h, m - h * 60L, s - m * 60L);
	}
	
	/**
	 * Produces yyyy-MM-dd-HHmmss in the default time zone, the form the startup filter parses
	 * back.
	 */
	static String formatTimespamp(long time) {
		CALENDAR.setTimeInMillis(time);
		return String.format("%04d-%02d-%02d-%02d%02d%02d", 
			CALENDAR.get(Calendar.YEAR), CALENDAR.get(Calendar.MONTH) + 1, CALENDAR.get(Calendar.DAY_OF_MONTH),
			CALENDAR.get(Calendar.HOUR_OF_DAY), CALENDAR.get(Calendar.MINUTE), CALENDAR.get(Calendar.SECOND));
	}
	
	/**
	 * Same fields with dots and spaces, used for the comment line of a slice file.
	 */
	static String formatTimespampForHumanoids(long time) {
		CALENDAR.setTimeInMillis(time);
		return String.format("%04d.%02d.%02d %02d:%02d:%02d", 
			CALENDAR.get(Calendar.YEAR), CALENDAR.get(Calendar.MONTH) + 1, CALENDAR.get(Calendar.DAY_OF_MONTH),
			CALENDAR.get(Calendar.HOUR_OF_DAY), CALENDAR.get(Calendar.MINUTE), CALENDAR.get(Calendar.SECOND));
	}
	

}
