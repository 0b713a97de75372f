package inform.agent.scripts;

import inform.agent.db.AbstractConnectionManager;

/**
 * What a metabase lookup made for a script needs from the one who runs it: the connections to use,
 * and a chance to give way (and be stopped) between database steps.
 */
public interface SSDataHost
{
	/**
	 * The manager whose connections the lookup uses.
	 */
	AbstractConnectionManager getDatabaseManager();

	/**
	 * Called between database steps; throws when the work has been stopped.
	 */
	void idle() throws InterruptedException;
}
