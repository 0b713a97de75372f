package inform.agent.db.commit;

import inform.adt.DateTime;
import inform.agent.Core;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.types.DataType;
import inform.agent.db.types.SqlDataType;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data change log of one database connection. Changes of records are registered as they are
 * made and written by flush, on the same connection and before its commit, as one logged
 * transaction: a row of PHX_CHANGELOG_TRANS with its time bounds and authors, a row of
 * PHX_CHANGELOG per changed record, and the field values given through AuditInfo in
 * PHX_CHANGELOG_VAL (blobs in PHX_CHANGELOG_BLOB).
 */
public class TableDataAudit
{
	public static final String TRANS_CHANGELOG_TABLE = "PHX_CHANGELOG_TRANS";
	public static final String CHANGELOG_TABLE = "PHX_CHANGELOG";
	public static final String CHANGELOG_VAL_TABLE = "PHX_CHANGELOG_VAL";
	public static final String CHANGELOG_BLOB_TABLE = "PHX_CHANGELOG_BLOB";
	
	// PHX_CHANGELOG_TRANS
	public static final String TRANS_AUDIT_ID_FIELD = "ID";
	public static final String TRANS_AUDIT_BEGIN_FIELD = "TRANS_BEGIN";
	public static final String TRANS_AUDIT_END_FIELD = "TRANS_END";
	public static final String TRANS_AUDIT_USER_FIELD = "USER_ID";
	public static final String TRANS_AUDIT_EFFECTIVE_USER_FIELD = "EFFECTIVE_USER_ID";
	public static final String TRANS_AUDIT_SESSION_FIELD = "SESSION_ID";
	public static final String TRANS_AUDIT_OWNER_FIELD = "OWNER_ID";
	public static final String TRANS_AUDIT_REPL_NODE_FIELD = "REPL_NODE_ID";
	public static final String TRANS_AUDIT_REPLICA_FIELD = "REPLICA_ID";
	
	// PHX_CHANGELOG
	public static final String AUDIT_ID_FIELD = "ID";
	public static final String AUDIT_TRANS_FIELD = "TRANS_ID";
	public static final String AUDIT_TABLE_FIELD = "TABLE_ID";
	public static final String AUDIT_RECORD_FIELD = "RECORD_ID";
	public static final String AUDIT_MODIFICATION_FIELD = "MODIFICATION";
	public static final String AUDIT_TIME_FIELD = "MOD_TIME";
	
	// PHX_CHANGELOG_VAL and PHX_CHANGELOG_BLOB
	public static final String VAL_CHANGELOG_FIELD = "CHANGELOG_ID";
	public static final String VAL_FIELD_FIELD = "FIELD_ID";
	public static final String VAL_KIND_FIELD = "VALUE_KIND";
	public static final String VAL_NUMBER_FIELD = "NUM_VALUE";
	public static final String VAL_STRING_FIELD = "STR_VALUE";
	public static final String BLOB_VALUE_FIELD = "BLOB_VALUE";
	
	/** The length of STR_VALUE; longer strings are cut. */
	public static final int VAL_STRING_SIZE = 2000;
	
	/** A changed record: table node id and record id. */
	private static final class Key
	{
		final double tableId;
		final double recordId;
		
		Key(double tableId, double recordId) { this.tableId = tableId; this.recordId = recordId; }
		
		/**
		 * Equality by Double.compare and hashing by Double.hashCode agree, so equal keys hash
		 * alike; 0.0 and -0.0 count as different ids.
		 */
		@Override public boolean equals(Object o)
		{
			if(!(o instanceof Key)) return false;
			Key k = (Key) o;
			return Double.compare(k.tableId, tableId)==0&&Double.compare(k.recordId, recordId)==0;
		}
		
		@Override public int hashCode() { return Double.hashCode(tableId)*31+Double.hashCode(recordId); }
	}
	
	private static final class Entry
	{
		final Key key;
		AuditModification modification;
		double time;
		
		Entry(Key key, AuditModification modification, double time)
		{ this.key = key; this.modification = modification; this.time = time; }
	}
	
	private final SSContext ssContext;
	private final DatabaseConnection connection;
	private final double userId;
	private final double effectiveUserId;
	private final double replNodeId;
	private final double replicaId;
	private final double sessionId;
	private double ownerId = 0;
	/**
	 * In batch mode each write step runs its batch at its end; the transaction row is always run
	 * at once.
	 */
	private boolean batchMode = false;
	
	/** The time of the first change registered since the last flush. */
	private double transBegin = 0;
	
	/**
	 * Insertion order: the changelog rows of a flush follow the order of first registration, and a
	 * later change of the same record keeps its place.
	 */
	private final LinkedHashMap<Key, Entry> entries = new LinkedHashMap<Key, Entry>();
	
	/**
	 * Values per record; they are written after the changelog rows and joined to them by key.
	 */
	private final HashMap<Key, List<AuditInfo>> infos = new HashMap<Key, List<AuditInfo>>();
	
	/**
	 * @param replNodeId replication node the changes came from, 0 for local changes
	 * @param replicaId replica the changes came with, 0 for local changes
	 */
	public TableDataAudit(SSContext ssContext, DatabaseConnection connection, double userId, double effectiveUserId,
			double replNodeId, double replicaId, double sessionId)
	{
		this.ssContext = ssContext;
		this.connection = connection;
		this.userId = userId;
		this.effectiveUserId = effectiveUserId;
		this.replNodeId = replNodeId;
		this.replicaId = replicaId;
		this.sessionId = sessionId;
	}
	
	/** The node (user, module) on whose behalf the changes are made. */
	public void setOwnerId(double ownerId) { this.ownerId = ownerId; }
	
	/** In batch mode the log rows are sent to the database in JDBC batches. */
	public void setBatchMode(boolean batchMode) { this.batchMode = batchMode; }
	
	/**
	 * Changes of virtual tables and views, and of tables whose audit is off, are not logged.
	 */
	private static boolean isAudited(TableDescriptor td)
	{
		if(td==null) return false;
		switch(td.getKind())
		{
			case VIRTUAL:
			case VIEW:
				return false;
			default:
				return td.getAuditType()!=TableDescriptor.AuditType.NONE;
		}
	}
	
	/**
	 * Registers a change of a record. Several changes of one record before flush make one log
	 * row: an appended record stays appended when modified, and any record becomes deleted when
	 * deleted.
	 */
	public void registrateModification(TableDescriptor td, double recordId, AuditModification modification)
	{
		if(!isAudited(td)) return;
		double now = DateTime.currentDateTime();
		// The first change after a flush opens the logged transaction, and its time becomes
		// TRANS_BEGIN.
		if(entries.isEmpty()) transBegin = now;
		Key key = new Key(td.getNodeId(), recordId);
		Entry e = entries.get(key);
		if(e==null)
		{
			entries.put(key, new Entry(key, modification, now));
			return;
		}
		// Besides the documented cases the later kind wins, e.g. DELETE then APPEND is APPEND. The
		// time becomes that of the last change.
		if(!(e.modification==AuditModification.APPEND&&modification==AuditModification.MODIFY))
			e.modification = modification;
		e.time = now;
	}
	
	/** Field values are logged only for tables whose audit type asks for them. */
	void addInfo(AuditInfo info)
	{
		// Several AuditInfo of one record are kept in order and all written.
		if(!isAudited(info.table)||info.table.getAuditType()!=TableDescriptor.AuditType.VALUES) return;
		Key key = new Key(info.table.getNodeId(), info.recordId);
		List<AuditInfo> list = infos.get(key);
		if(list==null)
		{
			list = new ArrayList<AuditInfo>();
			infos.put(key, list);
		}
		list.add(info);
	}
	
	private String auditTable(DatabaseDescriptor dd, String name)
	{
		StringBuilder sb = new StringBuilder();
		dd.appendAuditTableRawName(name, sb);
		return sb.toString();
	}
	
	private void run(PreparedStatement ps) throws SQLException
	{
		// In batch mode the caller must run executeBatch; until then nothing reaches the database.
		if(batchMode) ps.addBatch();
		else ps.executeUpdate(ssContext);
	}
	
	/**
	 * Writes the registered changes as one logged transaction and forgets them. Nothing is
	 * written when the database has its audit off. The caller commits.
	 */
	public void flush() throws SQLException
	{
		try{
			// The finally below runs on every return, so registered changes and values are
			// forgotten even when nothing is written or a statement fails, and never reach a later
			// flush.
			if(entries.isEmpty()) return;
			DatabaseDescriptor dd = connection.getDescriptor();
			if(!dd.isAuditEnabled()) return;
			
			// The transaction row is written first, because every changelog row refers to its id.
			double transId = Core.generateId();
			double transEnd = DateTime.currentDateTime();
			writeTrans(dd, transId, transEnd);
			
			Map<Key, Double> logIds = new HashMap<Key, Double>();
			StringBuilder sql = new StringBuilder("insert into ");
			sql.append(auditTable(dd, CHANGELOG_TABLE)).append(" (")
				.append(AUDIT_ID_FIELD).append(',')
				.append(AUDIT_TRANS_FIELD).append(',')
				.append(AUDIT_TABLE_FIELD).append(',')
				.append(AUDIT_RECORD_FIELD).append(',')
				.append(AUDIT_MODIFICATION_FIELD).append(',')
				.append(AUDIT_TIME_FIELD).append(") values (?,?,?,?,?,?)");
			PreparedStatement ps = connection.prepareStatement("TableDataAudit.flush", sql.toString());
			try{
				for(Entry e : entries.values())
				{
					// Each record gets its own log id; writeValues finds it by the record key.
					double id = Core.generateId();
					logIds.put(e.key, id);
					ps.setDouble(1, id);
					ps.setDouble(2, transId);
					ps.setDouble(3, e.key.tableId);
					ps.setDouble(4, e.key.recordId);
					ps.setInt(5, e.modification.code());
					ps.setDateTime(6, e.time);
					run(ps);
				}
				// The batch is run before writeValues, so the changelog rows precede their values.
				if(batchMode) ps.executeBatch(ssContext);
			}finally{ ps.close(); }
			
			writeValues(dd, logIds);
		}finally{
			entries.clear();
			infos.clear();
			transBegin = 0;
		}
	}
	
	private void writeTrans(DatabaseDescriptor dd, double transId, double transEnd) throws SQLException
	{
		StringBuilder sql = new StringBuilder("insert into ");
		sql.append(auditTable(dd, TRANS_CHANGELOG_TABLE)).append(" (")
			.append(TRANS_AUDIT_ID_FIELD).append(',')
			.append(TRANS_AUDIT_BEGIN_FIELD).append(',')
			.append(TRANS_AUDIT_END_FIELD).append(',')
			.append(TRANS_AUDIT_USER_FIELD).append(',')
			.append(TRANS_AUDIT_EFFECTIVE_USER_FIELD).append(',')
			.append(TRANS_AUDIT_SESSION_FIELD).append(',')
			.append(TRANS_AUDIT_OWNER_FIELD).append(',')
			.append(TRANS_AUDIT_REPL_NODE_FIELD).append(',')
			.append(TRANS_AUDIT_REPLICA_FIELD).append(") values (?,?,?,?,?,?,?,?,?)");
		PreparedStatement ps = connection.prepareStatement("TableDataAudit.flush", sql.toString());
		try{
			ps.setDouble(1, transId);
			// transBegin is the time of the first registration and transEnd that of the flush.
			ps.setDateTime(2, transBegin);
			ps.setDateTime(3, transEnd);
			ps.setDouble(4, userId);
			ps.setDouble(5, effectiveUserId);
			ps.setDouble(6, sessionId);
			// Zero ids mean "none" and are stored as nulls; replication selects local changes by
			// a null REPL_NODE_ID.
			setId(ps, 7, ownerId);
			setId(ps, 8, replNodeId);
			setId(ps, 9, replicaId);
			ps.executeUpdate(ssContext);
		}finally{ ps.close(); }
	}
	
	private static void setId(PreparedStatement ps, int index, double id) throws SQLException
	{
		if(id==0) ps.setNull(index, SqlDataType.DOUBLE);
		else ps.setDouble(index, id);
	}
	
	/**
	 * Writes the field values of the logged records; values of records that were not registered
	 * are dropped.
	 */
	private void writeValues(DatabaseDescriptor dd, Map<Key, Double> logIds) throws SQLException
	{
		if(infos.isEmpty()) return;
		PreparedStatement vps = null;
		PreparedStatement bps = null;
		try{
			for(Map.Entry<Key, List<AuditInfo>> e : infos.entrySet())
			{
				Double logId = logIds.get(e.getKey());
				if(logId==null) continue;
				for(AuditInfo info : e.getValue())
				{
					for(AuditInfo.Value v : info.values)
					{
						FieldDescriptor fd = v.field;
						if(fd==null) continue;
						// Prepared at the first value only, so a flush without values prepares
						// nothing.
						if(vps==null)
						{
							StringBuilder sql = new StringBuilder("insert into ");
							sql.append(auditTable(dd, CHANGELOG_VAL_TABLE)).append(" (")
								.append(VAL_CHANGELOG_FIELD).append(',')
								.append(VAL_FIELD_FIELD).append(',')
								.append(VAL_KIND_FIELD).append(',')
								.append(VAL_NUMBER_FIELD).append(',')
								.append(VAL_STRING_FIELD).append(") values (?,?,?,?,?)");
							vps = connection.prepareStatement("TableDataAudit.flush", sql.toString());
						}
						vps.setDouble(1, logId);
						vps.setInt(2, fd.getId());
						vps.setInt(3, v.kind);
						// Only the column of the value's kind is filled and the other is null; a
						// blob gets a row here with both null, plus its bytes in
						// PHX_CHANGELOG_BLOB.
						if(v.kind==AuditInfo.Value.NUMBER) vps.setDouble(4, v.number);
						else vps.setNull(4, SqlDataType.DOUBLE);
						if(v.kind==AuditInfo.Value.STRING)
							vps.setString(5, v.string.length()>VAL_STRING_SIZE ? v.string.substring(0, VAL_STRING_SIZE) : v.string);
						else vps.setNull(5, SqlDataType.STRING);
						run(vps);
						if(v.kind==AuditInfo.Value.BLOB)
						{
							if(bps==null)
							{
								StringBuilder sql = new StringBuilder("insert into ");
								sql.append(auditTable(dd, CHANGELOG_BLOB_TABLE)).append(" (")
									.append(VAL_CHANGELOG_FIELD).append(',')
									.append(VAL_FIELD_FIELD).append(',')
									.append(BLOB_VALUE_FIELD).append(") values (?,?,?)");
								bps = connection.prepareStatement("TableDataAudit.flush", sql.toString());
							}
							bps.setDouble(1, logId);
							bps.setInt(2, fd.getId());
							bps.setBlob(3, v.blob);
							run(bps);
						}
					}
				}
			}
			if(batchMode)
			{
				// Value rows are run before blob rows.
				if(vps!=null) vps.executeBatch(ssContext);
				if(bps!=null) bps.executeBatch(ssContext);
			}
		}finally{
			// They are closed on failure too.
			if(vps!=null) vps.close();
			if(bps!=null) bps.close();
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	// the log tables, created in the audit schema of a database by CheckSystemTables
	
	private static FieldDescriptor field(TableDescriptor t, int id, String name, DataType type, int size, boolean nullable)
	{ return t.addField(new FieldDescriptor(t, id, name, type, size, nullable)); }
	
	/**
	 * Primary key columns are never nullable.
	 */
	private static FieldDescriptor key(TableDescriptor t, int id, String name)
	{ return t.addField(new FieldDescriptor(t, id, name, DataType.PRIMARY_KEY, 0, false).setPrimaryKey()); }
	
	/** PHX_CHANGELOG: one row per changed record of a logged transaction. */
	public static TableDescriptor getSystemChangelogDescriptor()
	{
		// The names are the same constants flush inserts by, so the table and the inserts stay in
		// step.
		TableDescriptor t = new TableDescriptor(CHANGELOG_TABLE, 0);
		key(t, 1, AUDIT_ID_FIELD);
		FieldDescriptor trans = field(t, 2, AUDIT_TRANS_FIELD, DataType.FLOAT, 0, false);
		FieldDescriptor table = field(t, 3, AUDIT_TABLE_FIELD, DataType.FLOAT, 0, false);
		FieldDescriptor record = field(t, 4, AUDIT_RECORD_FIELD, DataType.FLOAT, 0, false);
		field(t, 5, AUDIT_MODIFICATION_FIELD, DataType.INTEGER, 0, false);
		// MOD_TIME may be null, while the transaction's TRANS_BEGIN and TRANS_END may not.
		field(t, 6, AUDIT_TIME_FIELD, DataType.DATE_TIME, 0, true);
		t.addIndex(new IndexDescriptor(1, "PHX_CHANGELOG_TRANS_IDX", false, trans));
		t.addIndex(new IndexDescriptor(2, "PHX_CHANGELOG_RECORD_IDX", false, table, record));
		return t;
	}
	
	/** PHX_CHANGELOG_TRANS: one row per logged transaction, with its time bounds and authors. */
	public static TableDescriptor getSystemTransChangelogDescriptor()
	{
		TableDescriptor t = new TableDescriptor(TRANS_CHANGELOG_TABLE, 0);
		key(t, 1, TRANS_AUDIT_ID_FIELD);
		FieldDescriptor begin = field(t, 2, TRANS_AUDIT_BEGIN_FIELD, DataType.DATE_TIME, 0, false);
		FieldDescriptor end = field(t, 3, TRANS_AUDIT_END_FIELD, DataType.DATE_TIME, 0, false);
		field(t, 4, TRANS_AUDIT_USER_FIELD, DataType.FLOAT, 0, true);
		field(t, 5, TRANS_AUDIT_EFFECTIVE_USER_FIELD, DataType.FLOAT, 0, true);
		field(t, 6, TRANS_AUDIT_SESSION_FIELD, DataType.FLOAT, 0, true);
		field(t, 7, TRANS_AUDIT_OWNER_FIELD, DataType.FLOAT, 0, true);
		field(t, 8, TRANS_AUDIT_REPL_NODE_FIELD, DataType.FLOAT, 0, true);
		field(t, 9, TRANS_AUDIT_REPLICA_FIELD, DataType.FLOAT, 0, true);
		t.addIndex(new IndexDescriptor(1, "PHX_CHANGELOG_TRANS_END_IDX", false, end));
		t.addIndex(new IndexDescriptor(2, "PHX_CHANGELOG_TRANS_BEGIN_IDX", false, begin));
		return t;
	}
	
	/** PHX_CHANGELOG_VAL: the field values written by a logged change. */
	public static TableDescriptor getSystemChangelogValDescriptor()
	{
		TableDescriptor t = new TableDescriptor(CHANGELOG_VAL_TABLE, 0);
		// The value tables have no primary key; their rows are found by CHANGELOG_ID through the
		// index.
		FieldDescriptor log = field(t, 1, VAL_CHANGELOG_FIELD, DataType.FLOAT, 0, false);
		field(t, 2, VAL_FIELD_FIELD, DataType.INTEGER, 0, false);
		field(t, 3, VAL_KIND_FIELD, DataType.INTEGER, 0, false);
		field(t, 4, VAL_NUMBER_FIELD, DataType.FLOAT, 0, true);
		// The column size is VAL_STRING_SIZE, the length writeValues cuts strings to.
		field(t, 5, VAL_STRING_FIELD, DataType.STRING, VAL_STRING_SIZE, true);
		t.addIndex(new IndexDescriptor(1, "PHX_CHANGELOG_VAL_IDX", false, log));
		return t;
	}
	
	/** PHX_CHANGELOG_BLOB: the blob values written by a logged change. */
	public static TableDescriptor getSystemChangelogBlobDescriptor()
	{
		TableDescriptor t = new TableDescriptor(CHANGELOG_BLOB_TABLE, 0);
		FieldDescriptor log = field(t, 1, VAL_CHANGELOG_FIELD, DataType.FLOAT, 0, false);
		field(t, 2, VAL_FIELD_FIELD, DataType.INTEGER, 0, false);
		field(t, 3, BLOB_VALUE_FIELD, DataType.BLOB, 0, true);
		t.addIndex(new IndexDescriptor(1, "PHX_CHANGELOG_BLOB_IDX", false, log));
		return t;
	}
}
