/*
 * Keeps node and replica locks as rows in a metabase locks table keyed by lock type, node id and
 * record id, and reports who holds a lock when taking one fails. Locking first tries an insert. If
 * the insert is refused, stale rows are purged (rows of this application whose session is gone, or
 * rows whose agent is absent or inactive past a day limit) and the insert is retried once. Lookups
 * return a Locker describing the holder, or null when nothing matched. Methods that open their own
 * metabase connector close it in finally, and each write is committed or rolled back on its
 * connection.
 */
package inform.agent.mtd;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.agent.Core;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseCaps;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Client;
import inform.agent.net.ClientSession;

import java.sql.SQLException;

public class LockEngine {
	/**
	 * Values written to LOCK_TYPE; every query here filters on it, so node and replica locks on
	 * the same node and record ids are kept apart.
	 */
	private static final int LOCK_MTD = 1, LOCK_REPLICA = 2;

	public static class Locker {
		/**
		 * Copied from one lock row. lockId and applicationId are 0, and sessionId is -1, in the
		 * placeholder built when an insert is refused but no row is found.
		 */
		private final double lockId, applicationId, nodeId, recordId, userId, sessionId;
		private final int locType;
		private final long time;

		Locker(double lockId, double applicationId, int locType, double nodeId, double recordId, double userId, double sessionId, long time) {
			this.lockId = lockId;
			this.applicationId = applicationId;
			this.locType = locType;
			this.nodeId = nodeId;
			this.recordId = recordId;
			this.userId = userId;
			this.sessionId = sessionId;
			this.time = time;
		}

		public void throwNode(Node node) {
			throwNode(node, null);
		}

		/**
		 * Always throws. The message names the node and, when userId is nonzero, the holder's name
		 * (empty if the lookup fails) and id. message is appended on a new line, and a nonzero
		 * session id goes to the exception detail.
		 */
		public void throwNode(Node node, String message) {
			StringBuilder msg = new StringBuilder();
			msg.append("Узел '").append(node.getName()).append("' заблокирован");
			if (userId != 0.0) {
				String name = MtdEngine.tryGetUserName(userId);
				if (name == null)
					name = "";
				msg.append(" пользователем ").append(name).append(" [").append(NumberConverter.doubleToString(userId)).append(']');
			}
			if (message != null)
				msg.append("\r\n").append(message);
			InformException ex = new InformException(msg.toString());
			if (sessionId != 0.0)
				ex.detail("SessionID: " + NumberConverter.doubleToString(sessionId));
			throw ex;
		}

		/**
		 * Text for a replica already running: nodeId is named as the replica and recordId as the
		 * channel via MtdEngine lookups. Ids are truncated to long, and the start time is added
		 * only when time is nonzero, which placeholder lockers lack.
		 */
		public String getReplicaError() {
			String text =
				"Репликация \"" + MtdEngine.tryGetNodeName(nodeId) + "\" [" + (long)nodeId + ']' +
				" по каналу \"" + MtdEngine.tryGetNodeName(recordId) + "\" [" + (long)recordId + ']' +
				" уже выполняется\n" +
				" пользователь \"" + MtdEngine.tryGetUserName(userId) + "\" [" + (long)userId + ']';
			if (time != 0)
				text += " время начала " + DateTime.toString(DateTime.fromUnixTime(time));
			return text;
		}

		public double getNodeId() {
			return nodeId;
		}

		public double getSessionId() {
			return sessionId;
		}

		public double getUserId() {
			return userId;
		}
		
		/**
		 * Returns empty rather than null when there is no user (placeholder or id 0) or when the
		 * name lookup gives null.
		 */
		public String getUserName() {
			if (userId == 0.0)
				return "";
			String name = MtdEngine.tryGetUserName(userId);
			if (name == null)
				return "";
			return name;
		}
	}

	/**
	 * A nonzero sessionId excludes that session's own lock, so the result is another holder or
	 * null. Opens its own metabase connection, closed in finally, and wraps any failure, checked
	 * or not, in InformException.
	 */
	public static Locker getNodeLocker(double nodeId, double recordId, double sessionId) throws InformException {
		try {
			Connector.Metabase connector = new Connector.Metabase();
			try {
				return getLocker(LOCK_MTD, nodeId, recordId, sessionId, connector.connection());
			} finally {
				connector.close();
			}
		} catch (Throwable ex) {
			throw InformException.wrap(ex);
		}
	}

	/**
	 * Uses the caller's connection and leaves it open; SQL errors pass through unwrapped.
	 */
	public static Locker getNodeLocker(double nodeId, double recordId, double sessionId, DatabaseConnection connection) throws SQLException {
		return getLocker(LOCK_MTD, nodeId, recordId, sessionId, connection);
	}

	/**
	 * Session 0 selects the unfiltered query, so a replica lock held by any session is returned.
	 */
	public static Locker getReplicaLocker(double nodeId, double recordId, DatabaseConnection connection) throws SQLException {
		return getLocker(LOCK_REPLICA, nodeId, recordId, 0.0, connection);
	}

	private static final String sqlSelectLocker =
		"select L.ID,L.APP_ID,L.USER_ID,L.SESSION_ID,L.CREATION_TIME from " + MetadataNodeReader.mtdLocksTableName +
		" L where L.LOCK_TYPE=? and L.NODE_ID=? and L.RECORD_ID=?";
	/**
	 * Extra filter so a caller can ask whether a session other than its own holds the lock.
	 */
	private static final String getSqlSelectLockerExceptSession = sqlSelectLocker + " and L.SESSION_ID<>?";

	/**
	 * Binds every parameter as a double, including the int lock type. Parameter 4 is bound only
	 * when the session filter is in the SQL, so the two branches must stay in step. Only the first
	 * matching row is read, and null is returned when there is none.
	 */
	private static Locker getLocker(int lockType, double nodeId, double recordId, double sessionId, DatabaseConnection connection) throws SQLException {
		PreparedStatement statement = connection.prepareStatement("LockEngine.getLocker", sessionId == 0.0 ? sqlSelectLocker : getSqlSelectLockerExceptSession);
		try {
			statement.setDouble(1, lockType);
			statement.setDouble(2, nodeId);
			statement.setDouble(3, recordId);
			if (sessionId != 0.0)
				statement.setDouble(4, sessionId);

			ResultSet resultSet = statement.executeQuery(connection.getSSContext());
			try {
				// Lock type, node and record come from the arguments, not the row; CREATION_TIME
				// becomes epoch milliseconds.
				if (resultSet.next())
					return new Locker(resultSet.getAsDouble(1), resultSet.getAsDouble(2), lockType, nodeId, recordId, resultSet.getAsDouble(3), resultSet.getAsDouble(4), resultSet.getTimestamp(5).getTime());
			} finally {
				resultSet.close();
			}
		} finally {
			statement.close();
		}
		return null;
	}

	/**
	 * Returns null when the lock was taken or is already held by this client's session, and the
	 * holder otherwise. SQL errors are thrown unwrapped, unlike in lockReplica.
	 */
	public static Locker lockNode(double nodeId, double recordId, Client client) throws SQLException {
		Connector.Metabase connector = new Connector.Metabase();
		try {
			DatabaseConnection connection = connector.connection();
			if (insertLockValidated(LOCK_MTD, nodeId, recordId, client.getUserId(), client.getSessionId(), connection))
				return null;

			// The insert was refused even after purging, so the holder is looked up with no
			// session filter.
			Locker locker = getLocker(LOCK_MTD, nodeId, recordId, 0.0, connection);
			// The insert was refused yet no row matches. A placeholder with session -1 is returned
			// so the caller still sees a failure.
			if (locker == null)
				return new Locker(0.0, 0.0, LOCK_MTD, nodeId, recordId, 0.0, -1.0, 0);

			// The query includes this session's own lock; a lock held
			// by the caller counts as success (null).
			if (locker.sessionId == client.getSessionId())
				return null;
			return locker;
		} finally {
			connector.close();
		}
	}

	/**
	 * Replica locks carry session 0, so validateLocks skips its session-based purge for them and
	 * getLocker runs unfiltered. Any failure is wrapped in InformException.
	 */
	public static Locker lockReplica(double nodeId, double recordId, double userId) {
		try {
			Connector.Metabase connector = new Connector.Metabase();
			try {
				DatabaseConnection connection = connector.connection();
				if (insertLockValidated(LOCK_REPLICA, nodeId, recordId, userId, 0.0, connection))
					return null;

				Locker locker = getLocker(LOCK_REPLICA, nodeId, recordId, 0.0, connection);
				if (locker != null)
					return locker;
				return new Locker(0.0, 0.0, LOCK_REPLICA, nodeId, recordId, 0.0, -1.0, 0);
			} finally {
				connector.close();
			}
		} catch (Throwable ex) {
			throw InformException.wrap(ex);
		}
	}

	/**
	 * Deletes every row for this type, node and record regardless of which session holds it, then
	 * commits.
	 */
	public static void unlockNode(double nodeId, double recordId) throws SQLException {
		Connector.Metabase connector = new Connector.Metabase();
		try {
			deleteLock(LOCK_MTD, nodeId, recordId, connector.connection());
		} finally {
			connector.close();
		}
	}

	public static void unlockReplica(double nodeId, double recordId) {
		try {
			Connector.Metabase connector = new Connector.Metabase();
			try {
				deleteLock(LOCK_REPLICA, nodeId, recordId, connector.connection());
			} finally {
				connector.close();
			}
		} catch (Throwable ex) {
			throw InformException.wrap(ex);
		}
	}

	/**
	 * Deletes all locks of the client's session, of both types. Errors inside the inner overload
	 * are only logged, so the wrapping here covers connector failures.
	 */
	public static void unlockAll(Client client) {
		try {
			Connector.Metabase connector = new Connector.Metabase();
			try {
				unlockAll(client, connector.connection());
			} finally {
				connector.close();
			}
		} catch (Throwable ex) {
			throw InformException.wrap(ex);
		}		
	}

	private static final String sqlDeleteAllClientLocks = "delete from " + MetadataNodeReader.mtdLocksTableName + " where SESSION_ID=?";

	private static void unlockAll(Client client, DatabaseConnection connection) {
		try {
			PreparedStatement statement = connection.prepareStatement("LockEngine.unlockAll", sqlDeleteAllClientLocks);
			try {
				statement.setDouble(1, client.getSessionId());
				statement.executeUpdate(connection.getSSContext());
			} finally {
				statement.close();
			}
			connection.commit();
		} catch (Throwable e) {
			Core.logger.error(null, e);
		}
	}

	/**
	 * Purges locks whose application id has no agent row, or whose agent's ACTIVITY is older than
	 * the day limit. The date-difference SQL comes from the database type's caps, so the statement
	 * is built on each call. Errors are logged, not thrown.
	 */
	static void deleteObsoleteLocks(DatabaseConnection connection) {
		DatabaseCaps caps = connection.getDescriptor().getDatabaseType().caps();
		StringBuilder sql = new StringBuilder();
		// The left outer join leaves A.ID null when no agent row matches L.APP_ID, which marks the
		// lock as orphaned.
		sql.append("delete from ").append(MetadataNodeReader.mtdLocksTableName).append(" where ID in (select L.ID from ")
			.append(MetadataNodeReader.mtdLocksTableName).append(" L left outer join ").append(MetadataNodeReader.mtdAgentsTableName).append(" A ON A.ID=L.APP_ID where A.ID is null or (");
		caps.daysBetween(sql, caps.currentDateTime(), "A.ACTIVITY");
		sql.append(") > ?)");
		try {
			PreparedStatement statement = connection.prepareStatement("LockEngine.deleteObsoleteLocks", sql.toString());
			try {
				// agent inactivity limit in days (12 minutes)
				statement.setDouble(1, 0.008333333333333333);
				statement.executeUpdate(connection.getSSContext());
			} finally {
				statement.close();
			}
			connection.commit();
		} catch (SQLException e) {
			Core.logger.error(null, e);
		}
	}

	/**
	 * Runs up to two purges for one lock key and returns true if either committed, which tells
	 * insertLockValidated that a retry is worthwhile. A failed lookup is logged and rolled back,
	 * and the method carries on with a null locker.
	 */
	private static boolean validateLocks(DatabaseConnection connection, int lockType, double nodeId, double recordId) {
		Locker locker = null;
		try {
			locker = getLocker(lockType, nodeId, recordId, 0.0, connection);
		} catch (SQLException e) {
			Core.logger.error(null, e);
			try {
				connection.rollback();
			} catch (SQLException e1) {
				Core.logger.error(null, e1);
			}
		}
		DatabaseCaps caps = connection.getDescriptor().getDatabaseType().caps();

		// Targeted purge: the holder belongs to this application but its session is no longer
		// known to ClientSession. On commit it returns at once, skipping the agent-based purge.
		// Replica locks, with session 0, never match.
		if (locker != null && locker.sessionId != 0.0 && locker.applicationId == Core.getApplicationId() && ClientSession.hasSession(locker.sessionId) == false) {
			String sql = "delete from " + MetadataNodeReader.mtdLocksTableName + " where ID=?";
			try {
				PreparedStatement statement = connection.prepareStatement("LockEngine.validateLocks 1", sql);
				try {
					statement.setDouble(1, locker.lockId);
					statement.executeUpdate(connection.getSSContext());
				} finally {
					statement.close();
				}
				connection.commit();
				return true;
			} catch (SQLException e) {
				Core.logger.error(null, e);
				try {
					connection.rollback();
				} catch (Throwable ee) {
					Core.logger.error(null, ee);
				}
			}
		}

		// Agent-based purge as in deleteObsoleteLocks, narrowed to this lock key. It returns true
		// once committed, even if no row was deleted. For example, an agent last active 20 minutes
		// ago gives 20/1440 ≈ 0.0139 days, above the limit, so its locks go.
		StringBuilder sql = new StringBuilder();
		sql.append("delete from ").append(MetadataNodeReader.mtdLocksTableName).append(" where LOCK_TYPE=? and NODE_ID=? and RECORD_ID=? and ID in (select L.ID from ").append(MetadataNodeReader.mtdLocksTableName)
			.append(" L left outer join ").append(MetadataNodeReader.mtdAgentsTableName).append(" A ON A.ID=L.APP_ID where A.ID is null or (");
		caps.daysBetween(sql, caps.currentDateTime(), "A.ACTIVITY");
		sql.append(") > ?)");
		try {
			PreparedStatement statement = connection.prepareStatement("LockEngine.validateLocks 2", sql.toString());
			try {
				statement.setDouble(1, lockType);
				statement.setDouble(2, nodeId);
				statement.setDouble(3, recordId);
				statement.setDouble(4, 0.008333333333333333);
				statement.executeUpdate(connection.getSSContext());
			} finally {
				statement.close();
			}
			connection.commit();
			return true;
		} catch (SQLException e) {
			Core.logger.error(null, e);
			try {
				connection.rollback();
			} catch (Throwable ee) {
				Core.logger.error(null, ee);
			}
		}
		return false;
	}

	private static final String sqlDeleteLock =
		"delete from " + MetadataNodeReader.mtdLocksTableName + " where LOCK_TYPE=? and NODE_ID=? and RECORD_ID=?";

	/**
	 * Shared by unlockNode and unlockReplica; the delete is committed on the given connection.
	 */
	private static void deleteLock(int lockType, double nodeId, double recordId, DatabaseConnection connection) throws SQLException {
		PreparedStatement statement = connection.prepareStatement("LockEngine.deleteLock", sqlDeleteLock);
		try {
			statement.setDouble(1, lockType);
			statement.setDouble(2, nodeId);
			statement.setDouble(3, recordId);
			statement.executeUpdate(connection.getSSContext());
		} finally {
			statement.close();
		}
		connection.commit();
	}

	/**
	 * Tries the insert. Only if it fails are stale locks for the key purged, and only if a purge
	 * committed is the insert tried once more. Short-circuit order matters: validateLocks never
	 * runs after a successful first insert.
	 */
	private static boolean insertLockValidated(int lockType, double nodeId, double recordId, double userId, double sessionId, DatabaseConnection connection) throws SQLException {
		return insertLock(lockType, nodeId, recordId, userId, sessionId, connection) || (validateLocks(connection, lockType, nodeId, recordId) && insertLock(lockType, nodeId, recordId, userId, sessionId, connection));
	}

	/**
	 * The row id comes from Core.generateId and the creation time from the database clock via
	 * caps.currentDateTime. Returns true once committed. An SQL error on execute is logged and
	 * rolled back and gives false, while errors while preparing or binding propagate.
	 */
	private static boolean insertLock(int lockType, double nodeId, double recordId, double userId, double sessionId, DatabaseConnection connection) throws SQLException {
		DatabaseCaps caps = connection.getDescriptor().getDatabaseType().caps();
		String sql =
			"insert into " + MetadataNodeReader.mtdLocksTableName + " (ID, APP_ID, LOCK_TYPE, NODE_ID, RECORD_ID, USER_ID, SESSION_ID, CREATION_TIME) "
				+ "values (?, ?, ?, ?, ?, ?, ?, " + caps.currentDateTime() + ")";

		PreparedStatement statement = connection.prepareStatement("LockEngine.insertLock", sql);
		try {
			statement.setDouble(1, Core.generateId());
			statement.setDouble(2, Core.getApplicationId());
			statement.setDouble(3, lockType);
			statement.setDouble(4, nodeId);
			statement.setDouble(5, recordId);
			statement.setDouble(6, userId);
			statement.setDouble(7, sessionId);
			try {
				statement.executeUpdate(connection.getSSContext());
				connection.commit();
				return true;
			} catch (SQLException e) {
				Core.logger.error(null, e);
				try {
					connection.rollback();
				} catch (Throwable ee) {
					Core.logger.error(null, ee);
				}
			}
		} finally {
			statement.close();
		}
		return false;
	}
}
