/*
 * Wraps a scheduler Job so a script can launch it, then poll its state, wait for it or cancel it.
 * The constructor builds the job and exposes cancel and wait as script functions. launch hands the
 * job to Sched and keeps the returned launcher, which the status properties read; while no
 * launcher exists, each of them gives a default value instead.
 */
package inform.agent.scripts;

import inform.adt.collections.DoubleHash;
import inform.agent.sched.Job;
import inform.agent.sched.JobLauncher;
import inform.agent.sched.Sched;
import inform.common.SmartScriptableObject;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

import org.mozilla.javascript.FunctionObject;

public class ScriptWorker extends SmartScriptableObject implements DoubleHash.Entry
{
	/**
	 * Shared by all workers. decrementAndGet yields -1, -2 and so on, so each job id in the
	 * process is negative and distinct.
	 */
	private static final AtomicLong _idGenerator = new AtomicLong(0);

	private final double workerId;
	private final Job job;
	private JobLauncher jobLauncher;
	private boolean standalone = false;

	public ScriptWorker(double workerId, double userId, double ownerId, String logInfo, double runNodeId, byte[] parameters)
		throws NoSuchMethodException
	{
		Method mCancel = null;
		Method mWait = null;
		// Finds the script-facing methods by name through reflection so they can be bound as
		// function objects on this instance; the first match for each name is kept.
		for (Method m : ScriptWorker.class.getDeclaredMethods())
		{
			String mName = m.getName();
			if (mCancel == null && "scriptCancel".equals(mName))
				mCancel = m;
			if (mWait == null && "scriptWait".equals(mName))
				mWait = m;
		}

		if (mCancel != null)
		{
			FunctionObject f = new FunctionObject("cancel", mCancel, this);
			defineProperty("cancel", f, 0);
		}
		if (mCancel != null)
		{
			FunctionObject f = new FunctionObject("wait", mWait, this);
			defineProperty("wait", f, 0);
		}

		this.workerId = workerId;
		// The job id comes from the shared counter, while workerId is kept separately as the key
		// and the script-visible id.
		job = new Job(_idGenerator.decrementAndGet(), userId, ownerId, logInfo, runNodeId, parameters);
	}

	public boolean isStandalone()
	{
		return standalone;
	}

	public void setStandalone(boolean standalone)
	{
		this.standalone = standalone;
	}

	@Override
	public double key()
	{
		return workerId;
	}

	public ScriptWorker launch() throws InterruptedException
	{
		jobLauncher = Sched.runWorker(job);
		return this;
	}

	@PropertyTag
	public double getId()
	{
		return workerId;
	}

	@PropertyTag
	public boolean getIsDone()
	{
		// A worker that was never launched counts as done.
		return jobLauncher == null || !jobLauncher.isRunning();
	}

	@PropertyTag
	public boolean getIsCanceled()
	{
		return jobLauncher != null && jobLauncher.isCancelled();
	}

	@PropertyTag
	public String getError()
	{
		return jobLauncher != null ? jobLauncher.lastError() : null;
	}

	@PropertyTag
	public Object getResult()
	{
		return jobLauncher != null ? jobLauncher.lastResult() : null;
	}

	@PropertyTag
	public Object getProgressState()
	{
		return jobLauncher != null ? jobLauncher.lastScriptRequestState() : null;
	}

	@PropertyTag
	public boolean getIsStandalone()
	{
		return standalone;
	}

	public void scriptCancel()
	{
		// Stops the job through the scheduler by the job's node id rather than through the
		// launcher, so the call does not need launch to have run.
		Sched.explicitStop(job.nodeId);
	}

	public boolean scriptWait(double timeout) throws InterruptedException
	{
		// Returns true at once when nothing was launched. Otherwise the timeout is truncated to a
		// whole long before being passed to waitRun.
		return jobLauncher == null || jobLauncher.waitRun((long)timeout);
	}

}
