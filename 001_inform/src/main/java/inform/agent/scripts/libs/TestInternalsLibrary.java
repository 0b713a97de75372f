package inform.agent.scripts.libs;

import inform.adt.InformException;
import inform.agent.ServerSideHost;
import inform.common.SmartScriptableObject;

/**
 * Script library "TestInternals": hooks into the host of a script for tests of the server itself
 * (long running scripts, cancellation).
 */
public class TestInternalsLibrary extends SmartScriptableObject
{
	private static final long IDLE_STEP = 100;

	private final ServerSideHost ssHost;

	public TestInternalsLibrary(ServerSideHost ssHost)
	{
		this.ssHost = ssHost;
	}

	@Override
	public String getClassName()
	{
		return "TestInternals";
	}

	/**
	 * Waits the given milliseconds, passing control to the host (progress, cancellation) between
	 * short steps.
	 */
	@FunctionTag
	public void sleep(double ms) throws InterruptedException
	{
		// The end is fixed up front, so the time spent in idle counts toward the total. Fractions
		// of a millisecond are dropped.
		long end = System.currentTimeMillis() + (long)ms;
		for (long left; (left = end - System.currentTimeMillis()) > 0;)
		{
			if (ssHost != null)
				ssHost.idle();
			// Each sleep lasts at most IDLE_STEP, so the host gets control every 100 ms.
			Thread.sleep(Math.min(left, IDLE_STEP));
		}
		// The host gets control once more, even when ms is zero or negative.
		if (ssHost != null)
			ssHost.idle();
	}

	/** Whether the host has been asked to cancel the script */
	@PropertyTag
	public boolean getCancelled()
	{
		if (ssHost == null)
			throw new InformException("Сценарий выполняется без хоста");
		return ssHost.isCancelled();
	}
}
