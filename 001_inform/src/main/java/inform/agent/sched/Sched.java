package inform.agent.sched;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.PhaThread;
import inform.agent.am.Telemeter;
import inform.agent.db.ClosableResult;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The scheduler of the agent. Once a second its thread starts the jobs that are due (the jobs of
 * the JobNode nodes, read from the metabase again every RELOAD_INTERVAL, and the explicit runs),
 * watches the running ones (hanging, timeouts) and starts CheckVersionJob. Jobs run in a pool of
 * their own; worker jobs of scripts run there too, once each.
 * Ini.DisableJavaSchedJobs turns the jobs of nodes off; Ini.JavaSchedJobFolders (comma separated
 * ids or ident names of folders) limits them to the jobs in these folders.
 */
public class Sched
{
    /**
     * Period of the scheduler thread. The delay is fixed, so a slow tick (a reload) pushes the
     * next one back instead of piling them up.
     */
    private static final long TICK = 1000;
    private static final long RELOAD_INTERVAL = 30000;
    private static final long WATCH_INTERVAL = 10000;

    /** launchers by job id: node ids, negative ids of workers */
    private static final DoubleHash<JobLauncher> launchers = new DoubleHash<JobLauncher>();
    /**
     * A cached pool has no waiting queue, so a run never waits behind another. Node jobs, workers
     * and the version check all share it.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(PhaThread.createFactory("job"));
    private static ScheduledExecutorService timer;
    /**
     * Once shutdown() sets it, run() never starts the timer again.
     */
    private static boolean stopped;
    private static CheckVersionJob checkVersion;
    private static double[] folderIds;
    private static String[] folderIdents;
    private static long started;
    /**
     * Starts at 0, so the first tick after the metabase is loaded reloads at once (now - 0 >=
     * RELOAD_INTERVAL).
     */
    private static long lastReload;
    private static long lastWatch;

    /**
     * A run in the pool; once it is over, the launcher is free for the next one, and a worker
     * leaves the scheduler.
     */
    private static class Run extends FutureTask<Object>
    {
        private final JobLauncher launcher;

        Run(JobLauncher launcher)
        {
            // The launcher is the task and the result is always null.
            super(launcher, null);
            this.launcher = launcher;
        }

        @Override
        public void run()
        {
            try
            {
                super.run();
            }
            finally
            {
                // This runs even for a run cancelled before it started, because the pool still
                // calls run() and FutureTask then returns at once.
                synchronized (launchers)
                {
                    // a run that did not start (not due any more, or cancelled) leaves its future
                    if (launcher.getFuture() == this)
                        launcher.setFuture(null);
                    // A worker runs once. Leaving it in launchers would let a tick start it again,
                    // since its future is now null.
                    if (launcher.key() < 0)
                        launchers.remove(launcher.key());
                }
            }
        }
    }

    /**
     * Starts the scheduler thread.
     */
    public static void run()
    {
        synchronized (Sched.class)
        {
            // Calling this again is harmless, and nothing restarts after shutdown().
            if (timer != null || stopped)
                return;
            started = System.currentTimeMillis();
            checkVersion = new CheckVersionJob();
            if (Ini.DisableJavaSchedJobs)
                Core.logger.info("Sched: jobs of the metadata are disabled");
            else if (!Strings.isVoid(Ini.JavaSchedJobFolders))
                parseFolders(Ini.JavaSchedJobFolders);
            timer = Executors.newSingleThreadScheduledExecutor(PhaThread.createFactory("sched"));
            // An exception escaping the task would stop all later ticks of a fixed-delay schedule,
            // so tick() catches every Throwable.
            timer.scheduleWithFixedDelay(Sched::tick, 0, TICK, TimeUnit.MILLISECONDS);
        }
    }

    private static void parseFolders(String folders)
    {
        DoubleList ids = new DoubleList(4);
        ArrayList<String> idents = new ArrayList<String>();
        // Example: "12, Reports," gives folderIds [12] and folderIdents ["Reports"]. Empty pieces
        // are skipped. Both arrays stay null when the setting is void.
        for (String s : folders.split(","))
        {
            s = s.trim();
            if (s.isEmpty())
                continue;
            try
            {
                ids.add(Long.parseLong(s));
            }
            catch (NumberFormatException ex)
            {
                idents.add(s);
            }
        }
        folderIds = ids.toArray();
        folderIdents = idents.toArray(new String[idents.size()]);
    }

    /**
     * Stops the scheduler and cancels the runs.
     */
    public static void shutdown()
    {
        synchronized (Sched.class)
        {
            // Set under the class lock so a concurrent run() sees it before creating a timer.
            stopped = true;
            if (timer != null)
                timer.shutdownNow();
        }
        synchronized (launchers)
        {
            // cancel(true) interrupts the runs already going. A tick still in progress meets the
            // shut-down pool as a RejectedExecutionException, which tick() ignores.
            for (JobLauncher launcher : launchers)
            {
                Future<?> future = launcher.getFuture();
                if (future != null)
                    future.cancel(true);
            }
        }
        executor.shutdownNow();
    }

    public static void awaitTermination() throws InterruptedException
    {
        ScheduledExecutorService t;
        synchronized (Sched.class)
        {
            t = timer;
        }
        if (t != null && !t.awaitTermination(2, TimeUnit.SECONDS))
            Core.logger.warn("long(>2s) termination of Sched");
        if (!executor.awaitTermination(2, TimeUnit.SECONDS))
        {
            Core.logger.warn("long(>2s) termination of Sched jobs");
            // After the warning the wait is practically unbounded, so running jobs can finish.
            executor.awaitTermination(1, TimeUnit.DAYS);
        }
    }

    private static void tick()
    {
        long now = System.currentTimeMillis();
        try
        {
            // lastReload is set before reload(), so a failing reload is tried again only after
            // RELOAD_INTERVAL, not every second.
            if (!Ini.DisableJavaSchedJobs && now - lastReload >= RELOAD_INTERVAL && MtdEngine.wasLoaded())
            {
                lastReload = now;
                reload();
            }
        }
        catch (Throwable ex)
        {
            Core.logger.error("Sched: cannot load the jobs", ex);
        }

        try
        {
            synchronized (launchers)
            {
                // A null future means the launcher is neither waiting in the pool nor running
                // there, so each launcher has at most one run at a time.
                for (JobLauncher launcher : launchers)
                    if (launcher.getFuture() == null && launcher.needRun())
                        start(launcher);
            }

            // the version check runs only when its period is set
            if (Ini.NewVersionNotifyPeriod > 0 && (checkVersion.future == null || checkVersion.future.isDone())
                    && checkVersion.needRun(now - checkVersion.lastRun))
            {
                checkVersion.lastRun = now;
                checkVersion.future = executor.submit(checkVersion);
            }

            if (now - lastWatch >= WATCH_INTERVAL)
            {
                lastWatch = now;
                // logs hanging runs and stops the runs past their timeout
                gatherTelemetry(new Telemeter.Gatherer());
            }
        }
        catch (RejectedExecutionException ex)
        {
            // the pool is shut down, the agent stops
        }
        catch (Throwable ex)
        {
            Core.logger.error("Sched", ex);
        }
    }

    /**
     * Reads the job nodes: new and changed jobs replace the old descriptions, the jobs of nodes
     * gone (or out of the folders) leave once they do not run.
     */
    private static void reload() throws SQLException, IOException
    {
        ArrayList<MetadataNodeReader> nodes = new ArrayList<MetadataNodeReader>();
        Connector.Metabase connector = new Connector.Metabase("Sched");
        try
        {
            // All nodes are read and the connection closed before launchers is touched, so no
            // database I/O happens under its lock.
            connector.markAsReadonly();
            ClosableResult result = MetadataNodeReader.getResultSetForJobs(Core.defaultContext, connector.connection(), folderIds, folderIdents);
            try
            {
                ResultSet rs = result.getResultSet();
                while (rs.next())
                    nodes.add(MetadataNodeReader.createNode(rs));
            }
            finally
            {
                result.close();
            }
        }
        finally
        {
            connector.close();
        }

        boolean changed = false;
        DoubleSet ids = new DoubleSet();
        for (MetadataNodeReader node : nodes)
        {
            // The id is recorded before the job is built, so a node whose job cannot be read keeps
            // its old launcher (if any) instead of being treated as gone.
            ids.add(node.id);
            JobLauncher launcher;
            synchronized (launchers)
            {
                launcher = launchers.get(node.id);
            }
            // An unchanged job keeps its launcher with its state and plan.
            if (launcher != null && !launcher.isObsolete(node.modificationContentTime, node.modificationAttributeTime))
                continue;
            Job job;
            try
            {
                job = new Job(node);
            }
            catch (Throwable ex)
            {
                Core.logger.error("Sched: cannot read the job \"" + node.name + "\" [" + Core.idstr(node.id) + ']', ex);
                continue;
            }
            changed = true;
            synchronized (launchers)
            {
                // a new job plans from when it was set up, or from the start of the agent
                if (launcher != null)
                    launcher.setJob(job);
                else if (node.modificationContentTime == 0)
                    launchers.add(new JobLauncher(node.id, started, job));
                else
                    launchers.add(new JobLauncher(node.id, Math.max(started, DateTime.toUnixTime(node.modificationContentTime)), job));
            }
        }

        StringBuilder log = new StringBuilder("Sched: jobs");
        synchronized (launchers)
        {
            DoubleList gone = new DoubleList(1);
            for (JobLauncher launcher : launchers)
                if (launcher.key() > 0 && !ids.contains(launcher.key()) && !launcher.isRunning() && launcher.getFuture() == null)
                    gone.add(launcher.key());
            for (int i = 0; i < gone.size(); i++)
                launchers.remove(gone.get(i));
            // The job states are logged only when something was added, changed or dropped.
            if (!changed && gone.size() == 0)
                return;
            for (JobLauncher launcher : launchers)
                if (launcher.key() > 0)
                    launcher.getStateLog(log);
        }
        Core.logger.info(log.toString());
    }

    /**
     * Under the lock of launchers.
     */
    private static void start(JobLauncher launcher)
    {
        Run run = new Run(launcher);
        // The future is set before execute. A fast run could otherwise finish first, its finally
        // would not match, and the future left behind would block every later start of the
        // launcher.
        launcher.setFuture(run);
        try
        {
            executor.execute(run);
        }
        catch (RejectedExecutionException ex)
        {
            // Cleared so a rejected launcher does not look busy.
            launcher.setFuture(null);
            throw ex;
        }
    }

    private static JobLauncher find(double nodeId)
    {
        synchronized (launchers)
        {
            return launchers.get(nodeId);
        }
    }

    /**
     * The running jobs: the hanging ones are logged, the ones past their timeout are cancelled.
     */
    private static void gatherTelemetry(Telemeter.Gatherer gatherer) throws IOException
    {
        // Launchers are copied under the lock and handled outside it, so watching them does not
        // hold up starts or the ends of runs.
        ArrayList<JobLauncher> list = new ArrayList<JobLauncher>();
        synchronized (launchers)
        {
            for (JobLauncher launcher : launchers)
                list.add(launcher);
        }
        for (JobLauncher launcher : list)
            launcher.gatherTelemetry(gatherer);
    }

    /**
     * The job of the node is enabled and its plan has a next run.
     */
    public static boolean isPlanned(double nodeId)
    {
        JobLauncher launcher = find(nodeId);
        return launcher != null && launcher.isEnabled() && launcher.isPlanned();
    }

    /**
     * Ids of the job nodes the scheduler keeps.
     */
    public static void enumJobs(DoubleList jobs)
    {
        synchronized (launchers)
        {
            for (JobLauncher launcher : launchers)
                if (launcher.key() > 0)
                    jobs.add(launcher.key());
        }
    }

    /**
     * State of the job (GetSchedInfoRequest.TAG_SCHED_INFO_*): why it is disabled, the next run,
     * whether it will run at all, the run going on, the last run and the module it runs. A job the
     * scheduler does not keep is described from its node only with force, as one that will not run.
     */
    public static void getInfo(SSContext ssContext, double nodeId, TaggedWriter out, boolean force) throws IOException
    {
        long now = System.currentTimeMillis();
        JobLauncher launcher = find(nodeId);
        if (launcher == null)
        {
            if (force)
                describeNode(ssContext, nodeId, out, now);
            return;
        }

        launcher.getSchedPlan(now, 1, GetSchedInfoRequest.TAG_SCHED_INFO_JOB_PLAN_RUN_TIME, out, force);
        if (!launcher.isPlanned())
            out.putBool(GetSchedInfoRequest.TAG_SCHED_INFO_JOB_WILLNOT_RUN, true);
        Job.RunInfo run = launcher.getJobRunInfo();
        if (run != null)
            run.write(out, GetSchedInfoRequest.TAG_SCHED_INFO_RUN_STATE);
        Job.RunInfo last = launcher.getJobLastRunInfo();
        if (last != null)
            last.write(out, GetSchedInfoRequest.TAG_SCHED_INFO_LAST_RUN_STATE);
        out.putDouble(GetSchedInfoRequest.TAG_SCHED_INFO_JOB_RUN_NODE_ID, launcher.getRunNodeId());
    }

    private static void describeNode(SSContext ssContext, double nodeId, TaggedWriter out, long now) throws IOException
    {
        Connector.Metabase connector = new Connector.Metabase("Sched.getInfo");
        try
        {
            connector.markAsReadonly();
            MetadataNodeReader node = MetadataNodeReader.createNode(ssContext, nodeId, connector.connection());
            if (node == null || node.type != NodeType.JOB)
                return;
            Job job = new Job(node);
            job.getSchedPlan(now, 1, GetSchedInfoRequest.TAG_SCHED_INFO_JOB_PLAN_RUN_TIME, out, true);
            out.putBool(GetSchedInfoRequest.TAG_SCHED_INFO_JOB_WILLNOT_RUN, true);
            out.putDouble(GetSchedInfoRequest.TAG_SCHED_INFO_JOB_RUN_NODE_ID, job.getRunNodeId());
        }
        catch (SQLException ex)
        {
            throw InformException.wrap(ex);
        }
        finally
        {
            connector.close();
        }
    }

    /**
     * The next count runs of the job under tag, from now.
     */
    public static void getPlan(double nodeId, int count, int tag, TaggedWriter out) throws IOException
    {
        JobLauncher launcher = find(nodeId);
        if (launcher != null)
            launcher.getSchedPlan(System.currentTimeMillis(), count, tag, out, true);
    }

    /**
     * Runs the job now, apart from its plan; nothing when it runs already.
     */
    public static void explicitRun(double nodeId)
    {
        synchronized (launchers)
        {
            JobLauncher launcher = launchers.get(nodeId);
            if (launcher == null)
                throw new InformException("Задача не запланирована на этом агенте").detail("[" + Core.idstr(nodeId) + ']');
            // A launcher already waiting or running is left alone without an error.
            if (launcher.getFuture() != null || launcher.isRunning())
                return;
            // The explicit mark is set first so that needRun() decides with it.
            launcher.setExplicit();
            if (!launcher.needRun())
            {
                StringBuilder log = new StringBuilder();
                launcher.getStateLog(log);
                throw new InformException("Задача не может быть запущена").detail(log.toString().trim());
            }
            start(launcher);
        }
    }

    /**
     * Cancels the run of the job, going on or waiting to start.
     */
    public static void explicitStop(double nodeId)
    {
        JobLauncher launcher = find(nodeId);
        if (launcher == null)
            return;
        // Cancelling a finished run does nothing, so reading the future outside the lock is
        // harmless.
        Future<?> future = launcher.getFuture();
        if (future != null)
            future.cancel(true);
    }

    /**
     * Runs the worker job once, at once; returns when it has started.
     */
    public static JobLauncher runWorker(Job job) throws InterruptedException
    {
        // Keyed by job.nodeId. Run removes the launcher after its run only when that key is
        // negative, as worker ids are.
        JobLauncher launcher = new JobLauncher(job.nodeId, System.currentTimeMillis(), job);
        launcher.setExplicit();
        if (!launcher.needRun())
            throw new InformException("Задача не может быть запущена").detail(job.getLogInfo());
        synchronized (launchers)
        {
            // Added and started under one lock, so a tick cannot start it a second time in
            // between.
            launchers.add(launcher);
            try
            {
                start(launcher);
            }
            catch (RejectedExecutionException ex)
            {
                launchers.remove(launcher.key());
                throw new InformException("Агент останавливается, задача не запущена").detail(job.getLogInfo());
            }
        }
        // Waited outside the lock so ticks and the ends of runs are not held up meanwhile.
        launcher.waitStart();
        return launcher;
    }
}
