package inform.agent.sched;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.CancelRequestException;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.RequestStatistics;
import inform.agent.ServerSideHost;
import inform.agent.VersionInfo;
import inform.agent.db.PersonalSessionHelper;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Client;
import inform.agent.net.Security;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.ScriptableRequest;
import inform.agent.scripts.ServerTask;

import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * A job: the server module (runNodeId) it runs on behalf of a user, with the values of the module
 * parameters, and its plan; ownerId is the owner node of the run (the job node for the jobs of
 * nodes). The jobs of JobNode nodes are read from the node content (tags below);
 * a worker job of a script (ScriptWorker) has no plan and runs once, when it is launched.
 * The object also keeps the state of its current and last run.
 */
public class Job
{
    /**
     * Tags of the job node content.
     */
    public static final int TAG_JOB_RUN_NODE = 1;      // double, the server module (SERVER_TASK) to run
    public static final int TAG_JOB_USER = 2;          // double, the account it runs as; the node owner when absent
    public static final int TAG_JOB_BLOCKED = 3;       // bool, switched off: runs only explicitly
    public static final int TAG_JOB_START = 4;         // double (DateTime), the first run
    public static final int TAG_JOB_PERIOD = 5;        // int, minutes between runs; 0 - only the first one
    public static final int TAG_JOB_FINISH = 6;        // double (DateTime), no runs after it; 0 - none
    public static final int TAG_JOB_TIMEOUT = 7;       // int, minutes a run may last before it is stopped; 0 - no limit
    public static final int TAG_JOB_IMPORTANT = 8;     // bool
    public static final int TAG_JOB_PARAMETERS = 9;    // raw, values of the module parameters (ParametersList values stream)

    /**
     * DateTime counts days: 0.5 day is 43200000 ms.
     */
    private static final long MS_PER_DAY = 86400000L;

    public final double nodeId;
    private final double userId;
    private final double ownerId;
    private final String logInfo;
    private double runNodeId;
    private byte[] parameters;

    /**
     * Plan values as read from the node; start 0 means there is no plan.
     */
    private double start;
    private int period;
    private double finish;
    private int timeout;
    private boolean important;
    /**
     * Why the job may not run by its plan: the bits GetSchedInfoRequest.JOB_DISABLED_BLOCKED and
     * JOB_DISABLED_SETUP; 0 - nothing stops it.
     */
    private int enabledBits;
    /** the account has no right to run the module */
    private boolean denied;
    /**
     * Node modification times this description was read at, compared by isObsolete.
     */
    private final double contentTime;
    private final double attributeTime;

    /**
     * Written by the run thread and read by others, hence volatile.
     */
    volatile String lastError;
    volatile Object lastResult = Undefined.instance;
    volatile Object lastScriptRequestState = Undefined.instance;

    /**
     * runInfo is set only while a run goes on, lastRunInfo keeps the last finished one; both are
     * guarded by this.
     */
    private RunInfo runInfo;
    private RunInfo lastRunInfo;

    /**
     * Start and end of a run; unix time in ms.
     */
    static class RunInfo
    {
        final long runtime;
        long lastHangCallstackTime;    // kept by JobLauncher.gatherTelemetry
        /**
         * 0 while the run goes on.
         */
        private long finishTime;

        RunInfo(long runtime)
        {
            this.runtime = runtime;
        }

        /**
         * As a nested stream under the tag: start (long) and duration in ms up to now for a run
         * going on (int).
         */
        void write(TaggedWriter out, int tag) throws IOException
        {
            long end = finishTime != 0 ? finishTime : System.currentTimeMillis();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter w = new TaggedWriter(data);
            w.putInt64(GetSchedInfoRequest.TAG_SCHED_INFO_JOB_RUN_TIME, runtime);
            // Capped at Integer.MAX_VALUE ms (about 24.8 days) so the int does not wrap.
            w.putInt32(GetSchedInfoRequest.TAG_SCHED_INFO_JOB_RUN_DURATION, (int)Math.min(end - runtime, Integer.MAX_VALUE));
            w.flush();
            out.putRaw(tag, data);
        }
    }

    /**
     * A worker job, run once when launched; id is not a node id.
     */
    public Job(double id, double userId, double ownerId, String logInfo, double runNodeId, byte[] parameters)
    {
        this.nodeId = id;
        this.userId = userId;
        this.ownerId = ownerId;
        this.logInfo = logInfo;
        this.runNodeId = runNodeId;
        this.parameters = parameters;
        // A worker job has no node times.
        this.contentTime = 0;
        this.attributeTime = 0;
    }

    /**
     * The job of a JobNode node read from the metabase.
     */
    Job(MetadataNodeReader node) throws IOException
    {
        nodeId = node.id;
        // A node job is the owner of its own runs.
        ownerId = node.id;
        logInfo = '"' + node.name + "\" [" + Core.idstr(node.id) + ']';
        contentTime = node.modificationContentTime;
        attributeTime = node.modificationAttributeTime;
        // Stays 0 without TAG_JOB_USER; a stored 0 also falls back to the node owner.
        double user = 0;
        if (node.content != null)
        {
            TaggedReader in = new TaggedReader(node.content);
            // Unknown tags are skipped; a repeated tag keeps its last value.
            while (in.getNextTag() != 0)
                switch (in.getCurrentTag())
                {
                    case TAG_JOB_RUN_NODE:
                        runNodeId = in.getDouble();
                        break;
                    case TAG_JOB_USER:
                        user = in.getDouble();
                        break;
                    case TAG_JOB_BLOCKED:
                        if (in.getBoolean())
                            enabledBits |= GetSchedInfoRequest.JOB_DISABLED_BLOCKED;
                        break;
                    case TAG_JOB_START:
                        start = in.getDouble();
                        break;
                    case TAG_JOB_PERIOD:
                        period = in.getInt();
                        break;
                    case TAG_JOB_FINISH:
                        finish = in.getDouble();
                        break;
                    case TAG_JOB_TIMEOUT:
                        timeout = in.getInt();
                        break;
                    case TAG_JOB_IMPORTANT:
                        important = in.getBoolean();
                        break;
                    case TAG_JOB_PARAMETERS:
                        parameters = in.getRaw();
                        break;
                }
        }
        userId = user != 0 ? user : node.ownerId;

        // No module id, or a module not found, marks the job as not set up; rights are checked
        // only for an existing module, with the mask of the job account.
        Node run = runNodeId == 0 ? null : MtdEngine.getNode(runNodeId);
        if (run == null)
            enabledBits |= GetSchedInfoRequest.JOB_DISABLED_SETUP;
        else
            denied = AccessMask.accessDenied(AccessMask.EXECUTE, new Security(userId).accessMask(run));
    }

    /**
     * The description is older than the node with these times (DateTime).
     */
    public boolean isObsolete(double contentTime, double attributeTime)
    {
        // Exact comparison: any change of either time, even backwards, makes the job obsolete.
        return contentTime != this.contentTime || attributeTime != this.attributeTime;
    }

    public boolean isEnabled()
    {
        return enabledBits == 0 && !denied;
    }

    /**
     * With currentTime 0: nothing stops the job from running by its plan; otherwise also that the
     * plan has a run after runtime (the last run) that is due at currentTime. Unix times in ms.
     */
    public boolean canRun(long currentTime, long runtime)
    {
        if (!isEnabled())
            return false;
        // 0 asks only whether the job is enabled, without the plan.
        if (currentTime == 0)
            return true;
        // Both times go to local ms, the scale of the plan; the job is due once the next run after
        // the last one has come.
        long next = nextRun(local(runtime));
        return next != 0 && next <= local(currentTime);
    }

    public boolean needRun(long runtime)
    {
        return canRun(System.currentTimeMillis(), runtime);
    }

    /**
     * An explicit run ignores the plan and the block, not a missing module or right.
     */
    public boolean canExplicitRun()
    {
        // Only JOB_DISABLED_BLOCKED is ignored here.
        return (enabledBits & GetSchedInfoRequest.JOB_DISABLED_SETUP) == 0 && !denied;
    }

    /**
     * The next run after runtime (DateTime), 0 when the job will not run by its plan.
     */
    public double getNextRunPlan(long runtime)
    {
        return isEnabled() ? toDateTime(nextRun(local(runtime))) : 0;
    }

    /**
     * Writes why the job is disabled (TAG_SCHED_INFO_JOB_DISABLED), then up to count runs of its
     * plan after runtime (DateTime under tag); a disabled job gives its plan only with force.
     */
    public void getSchedPlan(long runtime, int count, int tag, TaggedWriter out, boolean force) throws IOException
    {
        // One reason is reported, in this order: blocked, then setup, then denied.
        int reason = (enabledBits & GetSchedInfoRequest.JOB_DISABLED_BLOCKED) != 0 ? GetSchedInfoRequest.JOB_DISABLED_BLOCKED
                : (enabledBits & GetSchedInfoRequest.JOB_DISABLED_SETUP) != 0 ? GetSchedInfoRequest.JOB_DISABLED_SETUP
                : denied ? GetSchedInfoRequest.JOB_DISABLED_DENIED : 0;
        if (reason != 0)
        {
            out.putInt32(GetSchedInfoRequest.TAG_SCHED_INFO_JOB_DISABLED, reason);
            if (!force)
                return;
        }

        long time = local(runtime);
        for (int i = 0; i < count; i++)
        {
            // Each run is the next one after the previous; the loop stops early at finish or when
            // a plan without a period is used up.
            time = nextRun(time);
            if (time == 0)
                break;
            out.putDouble(tag, toDateTime(time));
        }
    }

    public double getRunNodeId()
    {
        return runNodeId;
    }

    public boolean isImportantTask()
    {
        return important;
    }

    public synchronized boolean isTimeoutExceed()
    {
        // timeout is in minutes: 30 gives 1800000 ms; 0 or less is no limit.
        return runInfo != null && timeout > 0 && System.currentTimeMillis() - runInfo.runtime > timeout * 60000L;
    }

    synchronized RunInfo getRunInfo() throws IOException
    {
        return runInfo;
    }

    synchronized RunInfo getLastRunInfo()
    {
        return lastRunInfo;
    }

    public String getLogInfo()
    {
        return "job " + logInfo + " u:" + Core.idstr(userId);
    }

    public void getCannotRunLog(StringBuilder log)
    {
        String separator = "";
        if ((enabledBits & GetSchedInfoRequest.JOB_DISABLED_BLOCKED) != 0)
        {
            log.append("blocked");
            separator = ", ";
        }
        if ((enabledBits & GetSchedInfoRequest.JOB_DISABLED_SETUP) != 0)
        {
            log.append(separator).append("no module to run");
            separator = ", ";
        }
        if (denied)
            log.append(separator).append("denied");
    }

    /**
     * Runs the module; the result, or the error, is kept as the last one.
     */
    public void run(JobLauncher launcher)
    {
        // The run is visible through getRunInfo before the module starts.
        RunInfo info = new RunInfo(System.currentTimeMillis());
        synchronized (this)
        {
            runInfo = info;
        }
        // Progress text of the previous run is cleared; lastResult and lastError keep the previous
        // values until this run ends.
        lastScriptRequestState = Undefined.instance;
        Object result = Undefined.instance;
        String error = null;
        try
        {
            result = execute(launcher);
        }
        catch (CancelRequestException ex)
        {
            // A cancel is logged as info, not as an error.
            error = "Выполнение задачи прервано";
            Core.logger.info("{} cancelled", getLogInfo());
        }
        catch (Throwable ex)
        {
            InformException ie = InformException.wrap(ex);
            // Falls back to the exception text when the wrapped one has no message.
            error = ie.getMessage() != null ? ie.getMessage() : ex.toString();
            Core.logger.error(getLogInfo(), ex);
        }
        finally
        {
            // The four fields change together under the lock, so a reader never sees a finished
            // run without its result.
            info.finishTime = System.currentTimeMillis();
            synchronized (this)
            {
                runInfo = null;
                lastRunInfo = info;
                lastError = error;
                lastResult = result;
            }
        }
    }

    /**
     * As a server module without a client: the script, then its onExecute handler when it has
     * one; what it leaves unsaved fails the run.
     */
    private Object execute(JobLauncher launcher) throws Exception
    {
        // Type and rights are checked at each run, as the module may have changed since the job
        // was read.
        Node node = MtdEngine.getValidNode(runNodeId);
        if (node.getType() != NodeType.SERVER_TASK)
            throw new InformException("Задача запускает узел, не являющийся серверным модулем").detail(node.toLogString());
        Host host = new Host(launcher);
        if (AccessMask.accessDenied(AccessMask.EXECUTE, host.security.accessMask(node)))
            throw new InformException("Недостаточно прав для выполнения модуля").detail(node.toLogString());

        try
        {
            // Each resource is released in the reverse order of its taking, also on failure: task,
            // connections, script context, then the host sessions.
            Context cx = ContextFactory.getGlobal().enterContext();
            try
            {
                ConnectionManager cm = ConnectionManager.create(host, "Job::run");
                try
                {
                    ServerTask task = new ServerTask(host.ssContext, runNodeId, host, cm, null);
                    try
                    {
                        task.ssContext.ownerId = ownerId;
                        task.load();
                        if (parameters != null)
                            task.getParameters().loadParametersValues(task.getConstants(), new TaggedReader(parameters));
                        task.setParentScope(ScriptableRequest.createTopLevelScope(cx, task, host, cm));
                        Object result = task.executeScript(cx);
                        // The handler's result replaces that of the script.
                        if (!Strings.isVoid(task.getOnExecute()))
                            result = ScriptableObject.callMethod(task, task.getOnExecute(), new Object[0]);
                        // Changes left open by the module fail the run; the exception skips the
                        // commit.
                        if (cm.hasModifications())
                            throw new InformException("Имеются несохраненные модификации в модуле " + node.toLogString());
                        cm.commit();
                        return result;
                    }
                    finally
                    {
                        task.close();
                    }
                }
                finally
                {
                    cm.release();
                }
            }
            finally
            {
                Context.exit();
            }
        }
        finally
        {
            host.close();
        }
    }

    /**
     * Local time of a unix time, in ms since the DateTime origin.
     */
    private static long local(long unixTime)
    {
        // DateTime 1.5 (a day and a half) gives 129600000 ms; rounding gives whole ms.
        return Math.round(DateTime.fromUnixTime(unixTime) * MS_PER_DAY);
    }

    private static double toDateTime(long local)
    {
        // 0 stays 0, so no run stays no date.
        return local == 0 ? 0 : (double)local / MS_PER_DAY;
    }

    /**
     * The first run of the plan after the local time (ms), 0 when there is none: start, then every
     * period minutes up to finish.
     */
    private long nextRun(long after)
    {
        if (start == 0)
            return 0;
        long next = Math.round(start * MS_PER_DAY);
        // A start still ahead is itself the next run.
        if (next <= after)
        {
            // A one-off plan whose start has passed has no more runs.
            if (period <= 0)
                return 0;
            long step = period * 60000L;
            // Start at day 1.0, period 60, after day 1.0 plus 90 min: step 3600000, 5400000 /
            // 3600000 + 1 = 2 steps, so the next run is start plus 120 min.
            next += ((after - next) / step + 1) * step;
        }
        // A run exactly at finish still counts.
        return finish != 0 && next > Math.round(finish * MS_PER_DAY) ? 0 : next;
    }

    /**
     * The host of a run: no client, the rights of the job account; progress text goes to
     * lastScriptRequestState, log lines to the agent log; idle() is the launcher's heartbeat.
     */
    private class Host implements ServerSideHost
    {
        final JobLauncher launcher;
        /**
         * Each run gets its own host id and context.
         */
        final long hostId = Core.newHostID();
        final SSContext ssContext = new SSContext.DefaultContext();
        /**
         * The rights of the job account, not of whoever launched the run.
         */
        final Security security = new Security(userId);
        final StringBuilder logLine = new StringBuilder();
        ConnectionManager[] personalSessions = PersonalSessionHelper.init();
        RequestStatistics.Value stat;

        Host(JobLauncher launcher)
        {
            this.launcher = launcher;
        }

        void close()
        {
            PersonalSessionHelper.closeAll(this, personalSessions);
        }

        @Override
        public long getHostID()
        {
            return hostId;
        }

        @Override
        public double getUserID()
        {
            return userId;
        }

        @Override
        public double getEffectiveUserID()
        {
            return userId;
        }

        @Override
        public void idle()
        {
            launcher.idle();
        }

        @Override
        public void putRequestStateCaption(String val)
        {
            // no client to show it
        }

        @Override
        public void putRequestStateText(String val)
        {
            lastScriptRequestState = val;
        }

        @Override
        public void putRequestStateInstruction(String val)
        {
            // no client to show it
        }

        @Override
        public void putRequestStateProgressMin(int val)
        {
            // no client to show it
        }

        @Override
        public void putRequestStateProgressMax(int val)
        {
            // no client to show it
        }

        @Override
        public void putRequestStateProgressPosition(int val)
        {
            // no client to show it
        }

        @Override
        public void putRequestStateProgressVisible(boolean val)
        {
            // no client to show it
        }

        @Override
        public void putRequestStateLog(String val)
        {
            writeLog(val);
        }

        @Override
        public void putRequestStateEnter()
        {
            // no client to show it
        }

        @Override
        public void putRequestStateLeave()
        {
            // no client to show it
        }

        @Override
        public void writeLog(String s)
        {
            // Parts added by appendToLog go out with s as one log line, then the line starts anew.
            synchronized (logLine)
            {
                logLine.append(s);
                Core.logger.info("{}: {}", getLogInfo(), logLine);
                logLine.setLength(0);
            }
        }

        @Override
        public void appendToLog(String s)
        {
            synchronized (logLine)
            {
                logLine.append(s);
            }
        }

        @Override
        public void writeLogLine(String s)
        {
            writeLog(s);
        }

        @Override
        public VersionInfo getClientVersion()
        {
            return null;
        }

        @Override
        public double getNodeID()
        {
            return runNodeId;
        }

        @Override
        public double getSessionID()
        {
            return 0;
        }

        @Override
        public void sendResult()
        {
            // the result is kept in lastResult, there is no client to send it to
        }

        @Override
        public Client client()
        {
            return null;
        }

        @Override
        public Security security()
        {
            return security;
        }

        @Override
        public DatabaseDescriptor getDBLogin(DatabaseDescriptor nm)
        {
            return nm;
        }

        @Override
        public RequestStatistics.Value rqstat()
        {
            return stat;
        }

        @Override
        public void rqstat(RequestStatistics.Value val)
        {
            stat = val;
        }

        @Override
        public void personalSessionCreated(ConnectionManager session)
        {
            personalSessions = PersonalSessionHelper.add(personalSessions, session);
        }

        @Override
        public void personalSessionClosed(ConnectionManager session)
        {
            PersonalSessionHelper.remove(personalSessions, session);
        }

        @Override
        public SSContext getSSContext()
        {
            return ssContext;
        }

        @Override
        public boolean isCancelled()
        {
            // Stopping the agent cancels a job as well.
            return launcher.isCancelled() || Core.isAgentStopped();
        }

        @Override
        public String getCancelReason()
        {
            return isCancelled() ? "Выполнение задачи прервано" : null;
        }

        @Override
        public void sendTraceLabel(SSContext ctx, String lbl)
        {
            // no client to show it
        }

        @Override
        public void standing(long lasted)
        {
            // jobs are not watched by their standing time
        }

        @Override
        public String toLogString()
        {
            return getLogInfo();
        }
    }
}
