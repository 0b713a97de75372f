/*
 * Exposes to server-side scripts, under the class name "Debug", diagnostics about memory, loaded
 * data and SQL statistics, plus a Base64 cross-check, exception formatting and admin-only node
 * content invalidation. The datamodel report walks a task's static and dynamic components,
 * collects datasources into a queue, prints totals and then recurses into each component that has
 * a child task. The memory report uses the nested Top set, which scans an executable twice: first
 * only registering every reachable top-level object, then sizing each one and queuing it by size.
 * Both reports call SharedFields.registerSharedFields() before any sizing happens.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.ObjectSizer;
import inform.agent.Core;
import inform.agent.DatasourceStatistics;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserRole;
import inform.common.Base64BinString;
import inform.common.SmartScriptableObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Queue;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.UniqueTag;

public class DebugLibrary extends SmartScriptableObject {
    private static final int LEVEL_BRIEF = 0;
    private static final int LEVEL_DETAILED = 1;
    private static final int LEVEL_DEBUG = 2;

    Task task;
    private final ServerSideHost ssHost;

    /**
     * Picks the decimal count from the magnitude so that small values keep about three significant
     * digits, e.g. 0.5 gives "0.500", 4.767 gives "4.77", 512.3 gives "512".
     */
    private static String formatNumber(final double n) {
        if (n < 1)
            return String.format("%.3f", n);
        if (n < 10)
            return String.format("%.2f", n);
        if (n < 100)
            return String.format("%.1f", n);
        return String.format("%.0f", n);
    }

    /**
     * @param size size in bytes
     */
    public static String formatSize(long size) {
        // Each step divides by 1024. For example, 1536 gives 1.5, so "1.50KB". 5000000 becomes
        // 4882 after the integer division, then 4882/1024. is about 4.767, so "4.77MB". A negative
        // size, such as the -1 that MemoryUsage.getMax reports when no limit is defined, falls
        // into the first branch and prints as "-1B".
        if (size < 1024)
            return size + "B";
        if (size < 1048576)
            return String.format("%sKB", formatNumber(size / 1024.));
        size /= 1024L;
        if (size < 1048576)
            return String.format("%sMB", formatNumber(size / 1024.));
        size /= 1024L;
        return String.format("%sGB", formatNumber(size / 1024.));
    }

    /**
     * Wraps one datasource for the datamodel report. The dynamical flag marks datasources that
     * came from the task's dynamic collection rather than its static components.
     */
    private static class DatasourceInfo {
        Datasource datasource;
        long memoryUsage;
        final boolean dynamical;

        public DatasourceInfo(final Datasource datasource) {
            dynamical = false;
            this.datasource = datasource;
        }

        public DatasourceInfo(final Datasource datasource, final boolean dynamical) {
            this.dynamical = dynamical;
            this.datasource = datasource;
        }

        /**
         * An unloaded datasource counts as zero records, so it does not add to totals or shift the
         * sort order.
         */
        public int getRecordsCount() {
            return datasource.isLoaded() ? datasource.getRecordCount() : 0;
        }

        /**
         * The object graph is sized lazily and cached. A result of 0 is treated as "not yet
         * computed", so in that case it is recalculated on every call.
         */
        public long getMemoryUsage() {
            if (memoryUsage == 0)
                memoryUsage = ObjectSizer.calculateObjectSize(datasource, new ObjectSizer.Objects(), true);
            return memoryUsage;
        }
    }

    public DebugLibrary(final Scriptable scope, final ServerSideHost ssHost, final Task task) {
        setParentScope(scope);
        this.ssHost = ssHost;
        this.task = task;
        // Publishes the three report levels to scripts as permanent, read-only constants that
        // getStatistics accepts.
        defineProperty("LEVEL_BRIEF", LEVEL_BRIEF, ScriptableObject.PERMANENT | ScriptableObject.READONLY | ScriptableObject.UNINITIALIZED_CONST);
        defineProperty("LEVEL_DETAILED", LEVEL_DETAILED, ScriptableObject.PERMANENT | ScriptableObject.READONLY | ScriptableObject.UNINITIALIZED_CONST);
        defineProperty("LEVEL_DEBUG", LEVEL_DEBUG, ScriptableObject.PERMANENT | ScriptableObject.READONLY | ScriptableObject.UNINITIALIZED_CONST);
    }

    private static void fillDatamodelStatistics(final int level, final Task task, final ServerSideComponent component, final StringBuilder result) {
        result.append('\n');

        // At the detailed and debug levels the queue polls in descending order: by memory at the
        // debug level, by record count otherwise. With 10 and 3 records the comparator returns
        // 3-10=-7, so the 10-record datasource comes out first. The brief level keeps insertion
        // order and never prints per-datasource lines.
        final Queue<DatasourceInfo> tmp;
        if (level != LEVEL_BRIEF) tmp =
                new PriorityQueue<>(1, new Comparator<DatasourceInfo>() {
                    @Override
                    public int compare(final DatasourceInfo o1, final DatasourceInfo o2) {
                        if (level == LEVEL_DEBUG)
                            return Long_compare(o2.getMemoryUsage(), o1.getMemoryUsage());
                        return o2.getRecordsCount() - o1.getRecordsCount();
                    }
                });
        else
            tmp = new LinkedList<DatasourceInfo>();

        ArrayList<ServerSideComponent> modules = null;
        ArrayList<ServerSideComponent> dynamicalModules = null;
        // Datasources are collected directly. Other components are kept only when they own a child
        // task, so they can be reported recursively after this task's own lines.
        for (final ServerSideComponent c : task.getComponents())
            if (c instanceof Datasource)
                tmp.add(new DatasourceInfo((Datasource) c));
            else {
                final Task childTask = c.childTask();
                if (childTask != null) {
                    if (modules == null) modules = new ArrayList<>();
                    modules.add(c);
                }
            }

        final Collection<ScriptableObject> dynamical = task.getDynamical();
        if (dynamical != null) {
            for (final ScriptableObject d : dynamical) {
                if (!(d instanceof ServerSideComponent)) continue;
                final ServerSideComponent c = (ServerSideComponent) d;
                if (c instanceof Datasource) tmp.add(new DatasourceInfo((Datasource) c, true));
                else {
                    final Task childTask = c.childTask();
                    if (childTask != null) {
                        if (dynamicalModules == null) dynamicalModules = new ArrayList<>();
                        dynamicalModules.add(c);
                    }
                }
            }
        }

        // Iterating the queue does not consume it, so the totals can be summed here and the queue
        // can still be polled below. Memory is only summed at the debug level, because sizing each
        // datasource walks its whole object graph.
        int recordsCount = 0;
        int memoryUsage = 0;
        for (final DatasourceInfo ds : tmp) {
            recordsCount += ds.getRecordsCount();
            if (level == DebugLibrary.LEVEL_DEBUG) memoryUsage += ds.getMemoryUsage();
        }

        if (component != null) // component is null for the root task
            result.append("Component: [").append(component.getId()).append("] \"").append(component._title).append("\"\n");

        // A node id of 0 means the task is not bound to a metadata node, so the Node line is left
        // out.
        double nodeId = task.nodeId();
        if (nodeId != 0) {
            result.append("Node: ");
            MtdEngine.appendNodeNameForLog(result, nodeId);
            result.append('\n');
        }

        result.append("Datamodel: ");
        if (level == DebugLibrary.LEVEL_DEBUG) result.append(formatSize(memoryUsage)).append(" used in ");
        result.append(recordsCount).append(" records ");
        if (level != DebugLibrary.LEVEL_DEBUG) result.append("loaded ");
        // The datasource count must be read before the polling loop below, because that loop
        // empties the queue.
        result.append("in ").append(tmp.size()).append(" datasources\n");
        result.append(task.getDBManager().getModifiedRows().size()).append(" modified records\n");

        if (level != DebugLibrary.LEVEL_BRIEF)
            while (!tmp.isEmpty()) {
                final DatasourceInfo ds = tmp.poll();
                result.append(ds.getRecordsCount()).append('\t').append(formatSize(ds.memoryUsage)).append('\t');
                if (ds.dynamical) result.append("DYNAMIC DATASOURCE\t");
                // The label falls back from the name to the title, and then to the component id
                // when both are null.
                String id = ds.datasource.getName();
                if (id == null)
                    id = ds.datasource.getTitle();
                result.append("  ");
                if (id == null)
                    result.append(ds.datasource.getId());
                else
                    result.append(id);
                result.append('\n');
            }

        // Child tasks are appended after this task's lines: static modules first, then dynamic
        // ones, each prefixed with "DYNAMIC MODULE". The result is a depth-first report over the
        // whole component tree.
        if (modules != null)
            for (final ServerSideComponent c : modules)
                fillDatamodelStatistics(level, c.childTask(), c, result);

        if (dynamicalModules != null)
            for (final ServerSideComponent c : dynamicalModules) {
                result.append("DYNAMIC MODULE");
                fillDatamodelStatistics(level, c.childTask(), c, result);
            }
    }

    @FunctionTag
    public Object getStatistics(final int level) throws ClassNotFoundException {
        SharedFields.registerSharedFields();
        final StringBuilder result = new StringBuilder();

        final MemoryUsage memUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        // The report opens with JVM heap usage, then the root task's datamodel section, which is
        // passed a null component so that no Component line is printed for it.
        result.append("Memory usage: ").append(formatSize(memUsage.getUsed())).append(" of ").append(formatSize(memUsage.getMax())).append(" used\n");

        // stats for root task:
        fillDatamodelStatistics(level, task, null, result);

        return result.toString();
    }

    @FunctionTag
    public Boolean testBase64(final String str) throws InformException {
        // Decodes the string with both Base64 implementations and requires identical bytes. Each
        // implementation then re-encodes the other's bytes, and both results must reproduce the
        // input exactly. The early return skips re-encoding when the decodings already differ.
        final byte[] CPPBytes = Core.strToBase64(str);
        final byte[] ADTBytes = Base64BinString.Decode(str);
        final boolean result = Arrays.equals(CPPBytes, ADTBytes);
        if (!result) return false;
        final String CPPStr = Core.base64ToStr(ADTBytes);
        final String ADTStr = Base64BinString.Encode(CPPBytes);
        return result && CPPStr.equals(str) && ADTStr.equals(str);
    }

    /**
     * Uses Rhino's variadic function signature, so arguments arrive as a raw array and the count
     * is checked by hand.
     */
    @FunctionTag
    public static String exceptionToString(final Context cx, final Scriptable thisObj,
                                           final Object[] args, final Function funObj) {
        if (args.length != 1) throw new IllegalArgumentException("One argument expected");
        final Object arg = args[0];
        Object ex = arg;
        // A script error object may carry the underlying Java exception in its rhinoException
        // property. When that property is present and defined, it replaces the script object.
        if (ex instanceof Scriptable) {
            final Scriptable exs = (Scriptable) ex;
            final Object re = exs.get("rhinoException", exs);
            if (re != null && re != Undefined.instance && re != UniqueTag.NOT_FOUND)
                ex = re;
        }
        if (ex instanceof NativeJavaObject)
            ex = ((NativeJavaObject) ex).unwrap();
        // A Throwable is rendered as its full stack trace. Any other value falls back to its
        // toString.
        if (ex instanceof Throwable) {
            final Throwable th = (Throwable) ex;
            final StringWriter sw = new StringWriter();
            th.printStackTrace(new PrintWriter(sw, true));
            sw.flush();
            return sw.toString();
        }
        return ex.toString();
    }

    private DatabaseDescriptor getDBDescriptor(final double dbId) {
        // id 2 is the metabase
        if (dbId == 2.0)
            return DatabaseDescriptor.getMetabase();

        // Any node other than a database connection node is passed to MtdEngine.throwError with a
        // message saying it is not a connection node.
        final Node node = MtdEngine.getValidNode(dbId);
        if (!(node instanceof DatabaseNode))
            MtdEngine.throwError(dbId, " не является узлом подключения");

        return ((DatabaseNode) MtdEngine.getValidNode(dbId)).getDescriptor();
    }

    @FunctionTag
    public DatasourceStatistics getSQLStatistics(final double dbId, final double dsId) throws Exception {
        // Looks up the per-datasource SQL statistics kept by the connection descriptor resolved
        // from dbId.
        return getDBDescriptor(dbId).statistics.getDSS(dsId);
    }

    @FunctionTag
    public DatasourceStatistics getSQLSummaryStatistics(final double dbId) throws Exception {
        return getDBDescriptor(dbId).statistics.getDSSSummary();
    }

    @FunctionTag
    public String dumpHeap() throws Exception {
        return Core.dumpHeap();
    }

    @FunctionTag
    public void invalidateContent(final double nodeId) throws Exception {
        // Callers without the ADMIN role get a silent no-op rather than an error. An unknown node
        // id is ignored the same way.
        if (ssHost.client().security().role() != UserRole.ADMIN)
            return;
        final Node node = MtdEngine.getNode(nodeId);
        if (node != null)
            node.invalidateContent();
    }

    @Override
    public String getClassName() {
        return "Debug";
    }

    /**
     * Returns -1, 0 or 1 like Long.compare. The comparators pass their arguments swapped to get a
     * descending order.
     */
    static int Long_compare(long x, long y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    /**
     * One sized object in the memory report: its byte size, the object itself, the executable it
     * was found through, a label, and a record count when the object is a loaded datasource.
     */
    private static class MemUsageInfo {
        long memSize;
        Object obj;
        Object hobj;
        String desc;
        int recordsCount;
    }

    @FunctionTag
    public Object getMemoryUsage(final Object object) throws ClassNotFoundException {
        SharedFields.registerSharedFields();
        Top top = new Top();

        // When an object is given, only its own formatted size is returned. Passing null or
        // undefined produces the full report for this library's task.
        if (object != null && object != Undefined.instance)
           return formatSize(ObjectSizer.calculateObjectSize(object, top, true));

        final StringBuilder result = new StringBuilder();

        final MemoryUsage memUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        result.append("Использовано памяти: ").append(formatSize(memUsage.getUsed()))
              .append(" из ").append(formatSize(memUsage.getMax()))
              .append("\n");
        String ObjectsSizeStr = calcObjectsSize(top);
        result.append(ObjectsSizeStr);
        return result.toString();
    }

    public String calcObjectsSize(Top top) {
        if (task == null)
            return "";
        // The first pass only registers objects in top. The second pass computes sizes, fills
        // top's counters and queue, and returns the grand total. The elapsed clock time is logged
        // as a warning.
        long tick = Core.clock();
        top.scan((ServerSideExecutable)task, false);
        long size = top.scan((ServerSideExecutable)task, true);
        long tick2 = Core.clock();
        Core.logger.warn("memory usage for {} = {} (calculated in {}ms)", task, formatSize(size), tick2 - tick);
        final StringBuilder buff = new StringBuilder();
        buff.append("Модель данных: ");
        buff.append(formatSize(top.dsMemoryUsage));
        buff.append(", записей ").append(top.recordsCount);
        buff.append(", источников ").append(top.dsCount);
        buff.append(", модифицированных записей ").append(top.modifRecordsCount).append("\n");
        buff.append("Занятая объектами память, B: ").append(String.format("%,d", size));

        // Polling drains the queue largest-first. Function objects and boxed primitives are left
        // out of the listing, but they are still included in the total.
        while (!top.MemUsageInfos.isEmpty()) {
            final MemUsageInfo obj = top.MemUsageInfos.poll();
            // skip functions
            if (obj.obj instanceof FunctionObject) continue;
            // skip boxed Java primitives
            if (ObjectSizer.isPrimitiveClass(obj.obj.getClass())) continue;
            // Gives a percentage with three decimals. For example, 1 byte of 3 gives
            // round(33333.33)=33333, divided by 1000 is 33.333.
            double part = Math.round(100000.0 * obj.memSize / size) / 1000.0;
            buff.append('\n').append("  ").append(String.format("%,d", obj.memSize)).append(" (").append(part).append("%) - ").append(obj.desc);
            if (obj.recordsCount > 0) buff.append(", записей ").append(obj.recordsCount);
            buff.append(" ").append(obj.hobj);
        }
        return buff.toString();
    }

    /**
     * Serves both as the visited-object set handed to ObjectSizer and as the accumulator for the
     * report. The counters change only in the calculate pass.
     */
    private static class Top extends ObjectSizer.Objects {
        Queue<MemUsageInfo> MemUsageInfos;
        int dsCount = 0;
        int dsMemoryUsage = 0;
        int recordsCount = 0;
        int modifRecordsCount = 0;

        Top() {
            this.MemUsageInfos = new PriorityQueue<MemUsageInfo>(1, new Comparator<MemUsageInfo>() {
                @Override
                public int compare(final MemUsageInfo o1, final MemUsageInfo o2) {
                    return Long_compare(o2.memSize, o1.memSize);
                }
            });
        }

        /**
         * A datasource is pushed as a single entry. A script whose scriptable is itself an
         * executable is scanned recursively. Any other component contributes nothing.
         */
        long scanComponent(final ServerSideComponent c, final boolean calculate, ServerSideExecutable exec) {
            long result = 0;
            if (c instanceof Datasource) {
                String name = ((Datasource) c).getName();
                result += push(c, calculate, exec, name + " {источник данных}");
            } else if (c instanceof Script) {
                Scriptable s = ((Script) c).scriptableOrNull();
                if (s instanceof ServerSideExecutable) {
                    result += scan((ServerSideExecutable) s, calculate);
                }
            }
            return result;
        }

        long scanDynamical(final ServerSideExecutable exec, final boolean calculate) {
            final Collection<ScriptableObject> dynamical = exec.getDynamical();
            if (dynamical == null) return 0;
            long result = 0;
            for (final ScriptableObject d : dynamical) {
                if (!(d instanceof ServerSideComponent)) continue;
                result += scanComponent((ServerSideComponent) d, calculate, exec);
            }
            return result;
        }

        /**
         * The order sets which label an object gets. Modified rows and database connections come
         * first, then components, dynamic components and every property, with the executable
         * itself last. Because push skips objects already queued, an object reached twice is
         * counted once, under the first label.
         */
        long scan(final ServerSideExecutable exec, final boolean calculate) {
            long result = 0L;
            // The modified-row count is added only in the calculate pass, so running both passes
            // does not double it.
            ArrayList ModifiedRows = exec.dbManager.getModifiedRows();
            if (calculate) modifRecordsCount += ModifiedRows.size();

            result += push(ModifiedRows, calculate, exec, "изменённые записи {"+ ModifiedRows.getClass().getSimpleName()+"}");
            result += push(exec.dbManager, calculate, exec, "подключения к бд {" + exec.dbManager.getClass().getSimpleName() + "}");

            for (final ServerSideComponent c : exec.getComponents()) {
                result += scanComponent(c, calculate, exec);
            }
            result += scanDynamical(exec, calculate);
            for (Object k : exec.getAllIds()) {
                Object obj = exec.get(k);
                if (obj != null)
                    result += push(obj, calculate, exec, k + " {" + obj.getClass().getSimpleName() + "}");
            }

            result += push(exec, calculate, exec, "прочее {" + exec.getClass().getSimpleName() + "}");

            return result;
        }
        /**
         * Looks objects up by identity with a linear pass over the queue, so each push costs time
         * in proportion to the number of entries already recorded.
         */
        MemUsageInfo getMemUsageInfo(final Object object) {
            for (final MemUsageInfo info : MemUsageInfos) {
                if (info != null && info.obj == object) {
                    return info;
                }
            }
            return null;
        }

        long push(final Object object, final boolean calculate, Object hintobj, String hintstr) {
            // In the registration pass the object is only added to the set, and 0 is returned, so
            // nothing is counted.
            if (!calculate) {
                add(object);
                return 0;
            }
            if (null != getMemUsageInfo(object)) return 0;
            long objsize = ObjectSizer.calculateObjectSize(object, this, true);
            final MemUsageInfo obj = new MemUsageInfo();
            obj.memSize = objsize;
            obj.obj = object;
            obj.hobj = hintobj;
            obj.desc = hintstr;
            obj.recordsCount = 0;
            // Datasources also feed the report's datamodel totals. Only loaded datasources with a
            // positive record count add records, but every datasource raises the count and the
            // memory sum.
            if (object instanceof Datasource) {
                final Datasource ds = (Datasource) object;
                if (ds.isLoaded()) {
                    final int rCount = ds.getRecordCount();
                    if (rCount > 0) {
                        obj.recordsCount = rCount;
                        recordsCount += rCount;
                    }
                }
                dsCount++;
                dsMemoryUsage += objsize;
            }
            MemUsageInfos.add(obj);
            return objsize;
        }
    }

}
