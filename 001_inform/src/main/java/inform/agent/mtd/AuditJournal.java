/*
 * Writes audit records (logins, client log entries, node events and replications) into metabase
 * tables, and reads replication history back. Each AuditJournal instance is bound to one Journal
 * constant. Before use, isEnabled consults a per-journal TableState cache shared by all instances,
 * and prepareTable probes the table with a query and creates it from the constant's column list
 * when the probe fails. Every read or write opens its own metabase connector, commits, and closes
 * it in finally. Login, replication and replica-count calls quietly skip a disabled journal, while
 * registrateEvent and getLastSuccessfulReplication throw through checkEnabled.
 */
package inform.agent.mtd;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.TagVersionInfo;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.SqlDataType;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.util.EnumMap;

/**
 * Audit journals of the server: logins, client logs, node events and replications. Each journal
 * is a metabase table; a missing table is created on first use, and a journal whose table can be
 * neither found nor created is disabled. All times are stored as DateTime values.
 */
public class AuditJournal {
	/**
	 * Column type fragments shared by every table definition; ID is the primary key of each
	 * journal table.
	 */
	private static final String NUMBER = " double precision";
	private static final String ID = "ID double precision not null primary key";

	/**
	 * Each constant pairs a table name with the column list used verbatim in its create table
	 * statement, so the insert statements below must name only columns from that list.
	 */
	public enum Journal {
		LOGIN("MTD_AUDIT_LOGIN",
			ID + ",APP_ID" + NUMBER + ",CODE" + NUMBER + ",USER_ID" + NUMBER + ",SESSION_ID" + NUMBER + ",CLIENT_ID" + NUMBER +
			",LOGIN_TIME" + NUMBER + ",LOGOUT_TIME" + NUMBER + ",COMPUTER varchar(255),COMPUTER_LOGIN varchar(255)" +
			",IP varchar(64),AGENT_IP varchar(64),CLIENT_VERSION varchar(64)"),
		CLIENTLOG("MTD_AUDIT_CLIENTLOG",
			ID + ",APP_ID" + NUMBER + ",USER_ID" + NUMBER + ",SESSION_ID" + NUMBER + ",LOG_TIME" + NUMBER + ",LOG_TEXT varchar(4000)"),
		EVENTS("MTD_AUDIT_EVENTS",
			ID + ",APP_ID" + NUMBER + ",CODE" + NUMBER + ",USER_ID" + NUMBER + ",LOGIN_ID" + NUMBER + ",NODE_ID" + NUMBER +
			",START_TIME" + NUMBER + ",STOP_TIME" + NUMBER),
		REPLICATION("MTD_AUDIT_REPLICATION",
			ID + ",APP_ID" + NUMBER + ",OP_CODE" + NUMBER + ",SUCCESS" + NUMBER + ",USER_ID" + NUMBER + ",REPL_NODE_ID" + NUMBER +
			",CHANEL_ID" + NUMBER + ",REPLICA_ID" + NUMBER + ",BEGIN_TIME" + NUMBER + ",END_TIME" + NUMBER +
			",SLICE_BEGIN" + NUMBER + ",SLICE_END" + NUMBER + ",REPLICA_SIZE" + NUMBER +
			",FILE_NAME varchar(255),NOTE varchar(4000),RESULT_MESSAGE varchar(4000)");

		public final String tableName;
		private final String columns;

		Journal(String name, String columns) {
			// Resolved once when the enum is initialised: with MetabaseScheme "S", the login table
			// becomes "S.MTD_AUDIT_LOGIN".
			this.tableName = (Ini.MetabaseScheme.isEmpty() ? "" : Ini.MetabaseScheme + '.') + name;
			this.columns = columns;
		}
	}

	/** Login journal codes. */
	public static final int LOGIN_CODE_LOGIN = 1;
	public static final int LOGIN_CODE_LOGOUT = 2;
	public static final int LOGIN_CODE_FAILED = 10;

	/**
	 * Input and output of registrateLogin; auditId carries the journal record id from a login to
	 * its later logout.
	 */
	public static class LoginParams {
		/** 1 - вход, 2 - выход, 10 - неудачный вход */
		public int code;
		public double userId;
		/** Unix time, ms */
		public long time;
		public String computer;
		public String computerLogin;
		public String ip;
		public int clientId;
		/** Journal record of the login; set by a login and read by the logout. */
		public double auditId;
		public double sessionId;
		public TagVersionInfo clientVersion;
		public String agentIP;
	}

	/**
	 * registrateEvent converts both times with DateTime.fromUnixTime on insert; unlike
	 * LoginParams.time, a zero here is not replaced by the current time.
	 */
	public static class EventParams {
		public int code;
		public double userId;
		public double loginId;
		public double nodeId;
		/** Unix time, ms */
		public long startTime;
		public long stopTime;
	}

	/**
	 * The times here are already DateTime values and are stored unchanged.
	 */
	public static class ReplicationParams {
		public int opCode;
		public boolean successfullyResult;
		public double userNodeId;
		public double replNodeId;
		public double chanelId;
		public double replicaId;
		/** DateTime */
		public double timeBeginOperation;
		public double timeEndOperation;
		public double dataSliceBegin;
		public double dataSliceEnd;
		public long replicaSize;
		public String fileName;
		public String note;
		public String resultMessage;
	}

	/** Replication journal operation codes of applied replicas and imported packages. */
	private static final int OP_APPLY_REPLICA = 2;
	private static final int OP_IMPORT_PEX = 3;

	/** A journal whose table could not be prepared is checked again after this time (5 minutes). */
	private static final long RECHECK_INTERVAL = 5 * 60 * 1000;

	/**
	 * ready caches the outcome of the last preparation; checkTime records when it was made and
	 * matters only while ready is false.
	 */
	private static class TableState {
		boolean ready;
		long checkTime;
	}

	/**
	 * Shared by every instance and guarded by synchronizing on the map itself.
	 */
	private static final EnumMap<Journal, TableState> tables = new EnumMap<>(Journal.class);

	private final Journal journal;

	public AuditJournal(Journal journal) {
		this.journal = journal;
	}

	/**
	 * The journal is enabled when the agent may write and the journal table exists or has been
	 * created.
	 */
	public boolean isEnabled() {
		return !Ini.ReadonlyMode && isTableReady(journal);
	}

	/**
	 * The first call for a journal prepares its table. A true result is then kept for good, while
	 * a false one is reused until RECHECK_INTERVAL has passed: a failure with checkTime T is
	 * returned until a call at T+300000 ms or later. The lock is held during preparation, so
	 * callers for any journal wait for that database round trip.
	 */
	private static boolean isTableReady(Journal journal) {
		synchronized (tables) {
			TableState state = tables.get(journal);
			long now = System.currentTimeMillis();
			if (state == null) {
				state = new TableState();
				tables.put(journal, state);
			} else if (state.ready || now - state.checkTime < RECHECK_INTERVAL) {
				return state.ready;
			}
			state.ready = prepareTable(journal);
			state.checkTime = now;
			return state.ready;
		}
	}

	/**
	 * Any failure, including one while opening the connector, is logged and turned into false so
	 * that isTableReady can retry later.
	 */
	private static boolean prepareTable(Journal journal) {
		try {
			Connector.Metabase connector = new Connector.Metabase("AuditJournal");
			try {
				DatabaseConnection connection = connector.connection();
				if (tableExists(connection, journal))
					return true;
				// In read-only mode a missing table is reported as unavailable rather than
				// created.
				if (Ini.ReadonlyMode)
					return false;
				PreparedStatement statement = connection.prepareStatement("AuditJournal.createTable", "create table " + journal.tableName + " (" + journal.columns + ')');
				try {
					statement.executeUpdate(null);
				} finally {
					statement.close();
				}
				connection.commit();
				Core.logger.info("Создана таблица журнала аудита {}", journal.tableName);
				return true;
			} finally {
				connector.close();
			}
		} catch (Throwable ex) {
			Core.logger.error("Журнал аудита " + journal.tableName + " недоступен", ex);
			return false;
		}
	}

	/**
	 * Probes for the table by querying ID -1, which needs no rows to exist; any SQLException,
	 * whatever its cause, is taken to mean the table is missing.
	 */
	private static boolean tableExists(DatabaseConnection connection, Journal journal) throws SQLException {
		try {
			PreparedStatement statement = connection.prepareStatement("AuditJournal.tableExists", "select ID from " + journal.tableName + " where ID=?");
			try {
				statement.setDouble(1, -1);
				ResultSet resultSet = statement.executeQuery(null);
				resultSet.close();
			} finally {
				statement.close();
			}
			connection.commit();
			return true;
		} catch (SQLException ex) {
			// A failed statement leaves the transaction unusable on some databases.
			connection.rollback();
			return false;
		}
	}

	/**
	 * Used by the methods that must fail loudly instead of skipping a disabled journal.
	 */
	private void checkEnabled() {
		if (!isEnabled())
			throw new InformException("Журнал аудита недоступен").detail(journal.tableName);
	}

	/**
	 * A login (code 1) writes a record and returns its id in auditId; an existing record of the same
	 * session is reused. A logout (code 2) closes the record of auditId. Any other code (a failed
	 * login) writes a record of its own and leaves auditId as is. Journal errors are only logged.
	 */
	public void registrateLogin(LoginParams params) {
		// A disabled journal drops the login record without any error.
		if (!isEnabled())
			return;
		try {
			// A params.time of 0 means now; the resulting DateTime serves as the login time and,
			// for a logout, as the logout time as well.
			double time = DateTime.fromUnixTime(params.time != 0 ? params.time : System.currentTimeMillis());
			Connector.Metabase connector = new Connector.Metabase("AuditJournal.registrateLogin");
			try {
				DatabaseConnection connection = connector.connection();
				// With a known auditId, a login reopens its record by clearing LOGOUT_TIME and a
				// logout closes it by setting that column; failed-login codes always insert.
				if (params.auditId != 0.0 && (params.code == LOGIN_CODE_LOGIN || params.code == LOGIN_CODE_LOGOUT)) {
					int updateCount;
					PreparedStatement statement = connection.prepareStatement("AuditJournal.registrateLogin update",
						"update " + journal.tableName + " set LOGOUT_TIME=? where ID=?");
					try {
						if (params.code == LOGIN_CODE_LOGOUT)
							statement.setDouble(1, time);
						else
							statement.setNull(1, SqlDataType.DOUBLE);
						statement.setDouble(2, params.auditId);
						updateCount = statement.executeUpdate(null);
					} finally {
						statement.close();
					}
					// If no row had that id, control falls through to the insert: a login reuses
					// auditId as the new row's id, and a logout gets a fresh id.
					if (updateCount != 0) {
						connection.commit();
						if (params.code == LOGIN_CODE_LOGOUT)
							params.auditId = 0.0;
						return;
					}
				}
				// Example: a login with auditId 0 gets Core.generateId(), and that id is handed
				// back in auditId after the commit.
				double id = params.code == LOGIN_CODE_LOGIN && params.auditId != 0.0 ? params.auditId : Core.generateId();
				PreparedStatement statement = connection.prepareStatement("AuditJournal.registrateLogin insert",
					"insert into " + journal.tableName +
					" (ID,APP_ID,CODE,USER_ID,SESSION_ID,CLIENT_ID,LOGIN_TIME,LOGOUT_TIME,COMPUTER,COMPUTER_LOGIN,IP,AGENT_IP,CLIENT_VERSION)" +
					" values (?,?,?,?,?,?,?,?,?,?,?,?,?)");
				try {
					int i = 1;
					statement.setDouble(i++, id);
					statement.setDouble(i++, Core.getApplicationId());
					statement.setInt(i++, params.code);
					statement.setDouble(i++, params.userId);
					statement.setDouble(i++, params.sessionId);
					statement.setInt(i++, params.clientId);
					statement.setDouble(i++, time);
					// A logout that reaches the insert has no matching login row, so the same time
					// is stored as both login and logout time.
					if (params.code == LOGIN_CODE_LOGOUT)
						statement.setDouble(i++, time);
					else
						statement.setNull(i++, SqlDataType.DOUBLE);
					setString(statement, i++, params.computer, 255);
					setString(statement, i++, params.computerLogin, 255);
					setString(statement, i++, params.ip, 64);
					setString(statement, i++, params.agentIP, 64);
					// setString cuts string columns to their declared widths so that long values
					// do not fail the insert.
					setString(statement, i++, params.clientVersion == null ? null : params.clientVersion.toString(), 64);
					statement.executeUpdate(null);
				} finally {
					statement.close();
				}
				connection.commit();
				// auditId changes only after a successful commit; on any exception it keeps its
				// previous value.
				if (params.code == LOGIN_CODE_LOGIN)
					params.auditId = id;
				else if (params.code == LOGIN_CODE_LOGOUT)
					params.auditId = 0.0;
			} finally {
				connector.close();
			}
		} catch (Throwable ex) {
			// Errors are only logged, so journal trouble never interrupts a login or logout.
			Core.logger.error("Ошибка записи в журнал входов", ex);
		}
	}

	public void registrateEvent(SSContext ssContext, EventParams params) throws SQLException {
		// Throws when the journal is disabled instead of skipping, unlike registrateLogin.
		checkEnabled();
		Connector.Metabase connector = new Connector.Metabase("AuditJournal.registrateEvent");
		try {
			DatabaseConnection connection = connector.connection();
			PreparedStatement statement = connection.prepareStatement("AuditJournal.registrateEvent",
				"insert into " + journal.tableName + " (ID,APP_ID,CODE,USER_ID,LOGIN_ID,NODE_ID,START_TIME,STOP_TIME) values (?,?,?,?,?,?,?,?)");
			try {
				int i = 1;
				// Every event gets a new row with a fresh id; existing rows are never updated.
				statement.setDouble(i++, Core.generateId());
				statement.setDouble(i++, Core.getApplicationId());
				statement.setInt(i++, params.code);
				statement.setDouble(i++, params.userId);
				statement.setDouble(i++, params.loginId);
				statement.setDouble(i++, params.nodeId);
				statement.setDouble(i++, DateTime.fromUnixTime(params.startTime));
				statement.setDouble(i++, DateTime.fromUnixTime(params.stopTime));
				statement.executeUpdate(ssContext);
			} finally {
				statement.close();
			}
			connection.commit();
		} finally {
			connector.close();
		}
	}

	/**
	 * Writes a replication record and returns its id; 0 when the journal is disabled.
	 */
	public double registerReplication(SSContext ssContext, ReplicationParams params) {
		if (!isEnabled())
			return 0.0;
		try {
			// The id is generated before the connection opens and is returned only after the
			// commit. An SQLException is wrapped in InformException, and other exceptions pass
			// through unchanged.
			double id = Core.generateId();
			Connector.Metabase connector = new Connector.Metabase("AuditJournal.registerReplication");
			try {
				DatabaseConnection connection = connector.connection();
				PreparedStatement statement = connection.prepareStatement("AuditJournal.registerReplication",
					"insert into " + journal.tableName +
					" (ID,APP_ID,OP_CODE,SUCCESS,USER_ID,REPL_NODE_ID,CHANEL_ID,REPLICA_ID,BEGIN_TIME,END_TIME,SLICE_BEGIN,SLICE_END,REPLICA_SIZE,FILE_NAME,NOTE,RESULT_MESSAGE)" +
					" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				try {
					int i = 1;
					statement.setDouble(i++, id);
					statement.setDouble(i++, Core.getApplicationId());
					statement.setInt(i++, params.opCode);
					// SUCCESS is stored as 1 or 0; both readers below filter on 1.
					statement.setInt(i++, params.successfullyResult ? 1 : 0);
					statement.setDouble(i++, params.userNodeId);
					statement.setDouble(i++, params.replNodeId);
					statement.setDouble(i++, params.chanelId);
					statement.setDouble(i++, params.replicaId);
					statement.setDouble(i++, params.timeBeginOperation);
					statement.setDouble(i++, params.timeEndOperation);
					statement.setDouble(i++, params.dataSliceBegin);
					statement.setDouble(i++, params.dataSliceEnd);
					// The long size widens to a double, which is exact up to 2^53.
					statement.setDouble(i++, params.replicaSize);
					setString(statement, i++, params.fileName, 255);
					setString(statement, i++, params.note, 4000);
					setString(statement, i++, params.resultMessage, 4000);
					statement.executeUpdate(ssContext);
				} finally {
					statement.close();
				}
				connection.commit();
			} finally {
				connector.close();
			}
			return id;
		} catch (SQLException ex) {
			throw InformException.wrap(ex);
		}
	}

	/**
	 * End of the data slice of the last successful replication of the node through the channel, or
	 * null when there was none.
	 */
	public DateTime getLastSuccessfulReplication(SSContext ssContext, double replNodeId, double chanelId) throws SQLException {
		// Throws when the journal is disabled instead of returning null.
		checkEnabled();
		Connector.Metabase connector = new Connector.Metabase("AuditJournal.getLastSuccessfulReplication");
		try {
			DatabaseConnection connection = connector.connection();
			PreparedStatement statement = connection.prepareStatement("AuditJournal.getLastSuccessfulReplication",
				"select max(SLICE_END) from " + journal.tableName + " where REPL_NODE_ID=? and CHANEL_ID=? and SUCCESS=?");
			DateTime result = null;
			try {
				statement.setDouble(1, replNodeId);
				statement.setDouble(2, chanelId);
				statement.setInt(3, 1);
				ResultSet resultSet = statement.executeQuery(ssContext);
				try {
					if (resultSet.next()) {
						double value = resultSet.getDouble(1);
						if (!resultSet.wasNull())
							result = new DateTime(value);
					}
				} finally {
					resultSet.close();
				}
			} finally {
				statement.close();
			}
			connection.commit();
			return result;
		} finally {
			connector.close();
		}
	}

	/**
	 * How many times a replica or package with this id has already been applied successfully; 0
	 * when the journal is disabled.
	 */
	public int getRegisteredReplicaIdCount(SSContext ssContext, double replicaId) throws SQLException {
		// A disabled journal counts as no previous application, so the caller sees 0.
		if (!isEnabled())
			return 0;
		Connector.Metabase connector = new Connector.Metabase("AuditJournal.getRegisteredReplicaIdCount");
		try {
			DatabaseConnection connection = connector.connection();
			PreparedStatement statement = connection.prepareStatement("AuditJournal.getRegisteredReplicaIdCount",
				"select count(*) from " + journal.tableName + " where REPLICA_ID=? and SUCCESS=? and OP_CODE in (?,?)");
			int count = 0;
			try {
				statement.setDouble(1, replicaId);
				statement.setInt(2, 1);
				statement.setInt(3, OP_APPLY_REPLICA);
				statement.setInt(4, OP_IMPORT_PEX);
				ResultSet resultSet = statement.executeQuery(ssContext);
				try {
					if (resultSet.next())
						count = resultSet.getInt(1);
				} finally {
					resultSet.close();
				}
			} finally {
				statement.close();
			}
			connection.commit();
			return count;
		} finally {
			connector.close();
		}
	}

	/**
	 * Text of an error for the journal: the message, followed by the detail of an InformException.
	 */
	public static String getJournalErrorText(Throwable ex) {
		// Falls back to toString when Strings.isVoid rejects the message. For example, an
		// InformException with message "m" and detail "d" gives "m\nd".
		String text = ex.getMessage();
		if (Strings.isVoid(text))
			text = ex.toString();
		if (ex instanceof InformException) {
			String detail = ((InformException) ex).getDetail();
			if (!Strings.isVoid(detail))
				text += '\n' + detail;
		}
		return text;
	}

	/**
	 * Null becomes a typed SQL NULL, and a longer string keeps only its first maxLength chars; for
	 * example, 300 chars with a limit of 255 keep chars 0 to 254. Length counts UTF-16 units, not
	 * bytes.
	 */
	private static void setString(PreparedStatement statement, int index, String value, int maxLength) throws SQLException {
		if (value == null) {
			statement.setNull(index, SqlDataType.STRING);
			return;
		}
		statement.setString(index, value.length() > maxLength ? value.substring(0, maxLength) : value);
	}
}
