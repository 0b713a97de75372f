/*
 * Counts registrations per user id in a map that is created on first registration, with every
 * method holding the instance lock. The map is dropped once emptied or cleared, so a missing map
 * reads as zero for every user.
 */
package inform.agent.mtd;

import inform.adt.collections.DoubleIntegerMap;

public class FailedLogins {
	public synchronized int getCount(double userId) {
		if (logins == null)
			return 0;
		return logins.get(userId, 0);
	}

	public synchronized int registerLogin(double userId) {
		if (logins == null) {
			logins = new DoubleIntegerMap();
			logins.put(userId, 1);
			return 1;
		}
		int loginsCount = logins.get(userId, 0);
		logins.put(userId, ++loginsCount);
		return loginsCount;
	}

	public synchronized void dropLogin(double userId) {
		if (logins == null)
			return;
		logins.remove(userId);
		if (logins.empty())
			logins = null;
	}

	public synchronized void clear() {
		logins = null;
	}

	private DoubleIntegerMap logins = null;
}
