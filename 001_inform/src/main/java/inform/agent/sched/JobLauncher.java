/*
 * Runs one node's scheduled job on an executor thread and is stored in a DoubleHash under the node
 * id. The monitor of this object guards job, runningJob, isExplicit and runCount, while
 * futureMutex guards future. run() first claims the job, then blocks until setFuture supplies a
 * non-null Future, and clears both when it finishes. waitRun and waitStart let other threads wait
 * for the end or for the first start. While running, the job calls idle() to observe cancellation,
 * and gatherTelemetry logs stack traces of long runs and cancels runs whose timeout is exceeded.
 */
package inform.agent.sched;

import inform.adt.DateTime;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.CancelRequestException;
import inform.agent.Core;
import inform.agent.PhaThread;
import inform.agent.am.Telemeter;

import java.io.IOException;
import java.util.concurrent.Future;

import org.mozilla.javascript.Undefined;

// TODO: sending alerts from long running jobs
// TODO: обнаружение сливающихся задач (имеющих одинаковые ресурсы)
public class JobLauncher implements DoubleHash.Entry, Runnable
{
    public final int id = Telemeter.genId();    // for telemetry
    private final double nodeId;
    private volatile Job job;       // описание задачи
    private volatile Job runningJob;// запущенная задача
    private volatile boolean isExplicit = false;    // указать что runningJob запущено вручную
    /**
     * Time of the last completed run; job uses it to decide whether it can run, whether it must
     * run, and when it runs next.
     */
    private long runtime;

    private final Object futureMutex = new Object();
    private Future<?>   future = null;
    private Thread      thread;
    /**
     * Number of idle() calls while not cancelled, reported to telemetry as a sign that the job is
     * still alive.
     */
    private int         pulse;
    /**
     * Makes idle() throw CancelRequestException only once per launcher.
     */
    private boolean     cancelThrowed;

    private int runCount = 0;           // runCount > 0 if invoked

    public JobLauncher(double nodeId, long runtime, Job job)
    {
        this.nodeId = nodeId;
        this.job = job;
        this.runningJob = null;
        this.runtime = runtime;
    }

    public synchronized void setExplicit()
    {
        isExplicit = true;
    }

    public Future<?> getFuture()
    {
        synchronized (futureMutex)
        {
            return future;
        }
    }

    public void setFuture(final Future<?> future)
    {
        synchronized (futureMutex)
        {
            this.future = future;
            // notifyAll wakes run() waiting for a Future to arrive and waitRun waiting for it to
            // be cleared.
            futureMutex.notifyAll();
        }
    }

    protected synchronized boolean canRun(final long currentTime)
    {
        return runningJob == null && job != null && job.canRun(currentTime, runtime);
    }

    /**
     * A manual request bypasses the schedule: it needs only canExplicitRun, not needRun(runtime).
     */
    public synchronized boolean needRun()
    {
        if (isExplicit)
            return runningJob == null && job != null && job.canExplicitRun();
        return runningJob == null && job != null && job.needRun(runtime);
    }

    /**
     * Expects job to be set.
     */
    public synchronized boolean isObsolete(double contentTime, double attributeTime)
    {
        return job.isObsolete(contentTime, attributeTime);
    }

    public synchronized boolean isImportantTask()
    {
        return runningJob != null && runningJob.isImportantTask();
    }

    public synchronized void setJob(Job job)
    {
        this.job = job;
        // Replacing the job drops any pending manual run request.
        isExplicit = false;
    }

    public synchronized boolean isRunning()
    {
        return runningJob != null;
    }

    /**
     * The job is claimed under the lock by copying it into runningJob, so concurrent run() calls
     * start it at most once; runCount and notifyAll release threads waiting in waitStart.
     */
    private synchronized boolean beforeRun()
    {
        if (runningJob != null)
            return false;

        if (!needRun())
            return false;

        runningJob = job;
        runCount++;
        notifyAll();
        return runningJob != null;
    }

    private synchronized void afterRun()
    {
        runningJob = null;
        isExplicit = false;
        // setFuture takes futureMutex while this monitor is held.
        setFuture(null);
    }

    @Override
    public void run()
    {
        if (!beforeRun())
            return;

        try
        {
            assert runningJob != null;
            // The job does not start until its Future is known; if the wait is interrupted, the
            // interrupt flag is restored, the job is skipped, and afterRun still resets the state.
            synchronized (futureMutex)
            {
                while (future == null)
                    futureMutex.wait();
            }

            thread = Thread.currentThread();
            runningJob.run(this);
            // runtime advances only when run returns normally; on an exception the finally block
            // still clears the running state.
            runtime = System.currentTimeMillis();
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            thread = null;
            afterRun();
        }
    }

    /**
     * Makes one timed wait and returns true when no Future is set, meaning the launcher is idle or
     * the run has finished.
     */
    public boolean waitRun(final long timeout) throws InterruptedException
    {
        synchronized (futureMutex)
        {
            if (future != null)
                futureMutex.wait(timeout);
            return future == null;
        }
    }

    /**
     * Blocks until beforeRun has claimed the job at least once; by the time it returns, the result
     * is always true.
     */
    public synchronized boolean waitStart() throws InterruptedException
    {
        while (runCount == 0)
            wait();
        return runCount != 0;
    }


    @Override
    public double key()
    {
        return nodeId;
    }

    synchronized Job.RunInfo getJobRunInfo()
    {
        if (runningJob == null)
            return null;
        try
        {
            return runningJob.getRunInfo();
        }
        catch (IOException ex)
        {
            Core.logger.error(null, ex);
        }
        return null;
    }

    synchronized Job.RunInfo getJobLastRunInfo()
    {
        return job.getLastRunInfo();
    }

    synchronized double getRunNodeId()
    {
        return job.getRunNodeId();
    }

    synchronized void getSchedPlan(long runtime, final int count, final int tag, final TaggedWriter out, boolean force) throws IOException
    {
        if (job == null)
            return;

        job.getSchedPlan(runtime, count, tag, out, force);
    }

    synchronized boolean isEnabled()
    {
        return job.isEnabled();
    }

    synchronized boolean isPlanned()
    {
        // A next planned time of 0 means the job has no future run.
        return job.getNextRunPlan(runtime) != 0;
    }

    public synchronized boolean isCancelled()
    {
        return future != null && future.isCancelled();
    }

    public synchronized String lastError()
    {
        return job != null ? job.lastError : null;
    }

    public synchronized Object lastResult()
    {
        return job != null ? job.lastResult : Undefined.instance;
    }

    synchronized public Object lastScriptRequestState()
    {
        return (job != null) ? job.lastScriptRequestState : Undefined.instance;
    }

    public synchronized void idle()
    {
        // After the first cancellation has been thrown, later calls neither throw again nor count
        // pulses.
        if (!cancelThrowed)
        {
            if (isCancelled())
            {
                cancelThrowed = true;
                throw new CancelRequestException();
            }
            pulse++;
        }
    }

    void getStateLog(StringBuilder log)
    {
        if (job == null)
            return;

        // Produces lines such as "* <job info>, stopped, will be run at <time>", or the cannot-run
        // reasons.
        log.append("\r\n* ").append(job.getLogInfo());
        if (!job.canRun(0, System.currentTimeMillis()))
        {
            log.append(", cannot run("); job.getCannotRunLog(log); log.append(')');
            return;
        }

        if (isRunning())
            log.append(", running");
        else
            log.append(", stopped");

        double nextRun = job.getNextRunPlan(runtime);
        if (nextRun == 0)
            log.append(", unrunnable in future");
        else
            log.append(", will be run at " + DateTime.toString(nextRun));   // TODO: LocalizedDateFormat
    }

    void gatherTelemetry(Telemeter.Gatherer gatherer) throws IOException
    {
        Job.RunInfo ri = getJobRunInfo();
        if (ri == null)
            return;

        // The first check counts from the run start, so the first stack dump comes after 300000 ms
        // (5 minutes) of running; for example, a run started at t is dumped near t+300 s and then
        // again about every 5 minutes.
        if (ri.lastHangCallstackTime == 0)
            ri.lastHangCallstackTime = ri.runtime;
        long time = gatherer.time();
        long duration = time - ri.runtime;
        Thread t = thread;
        if(t != null && time - ri.lastHangCallstackTime > 300000)
        {
            StringBuilder tmp = new StringBuilder();
            PhaThread.dumpStackTrace(tmp, t);
            Core.logger.warn("Long job (id:{},time:{}) {}", id, duration, tmp);
            ri.lastHangCallstackTime = time;
        }

        // A run whose Future has not yet been set is reported as PENDING.
        gatherer.job(id, duration, pulse, isImportantTask(), future == null ? "PENDING" : "RUNNING", thread);

        // here ask job to cancel
        if (runningJob != null && runningJob.isTimeoutExceed())
        {
            synchronized (futureMutex)
            {
                if (future != null)
                    future.cancel(true);
            }
        }
    }
}
