package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.collections.DoubleList;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.AuditInfo;
import inform.agent.db.commit.AuditModification;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.TableNode;

/**
 * Замена ссылок на запись таблицы ссылками на другую её запись (запрос 544): every reference that
 * RecordRefsCountRequest counts, except those of views, is set to the other record, in one
 * transaction of the client's connection session, with the changed records in the data change
 * log and other clients told about them.
 * <p>
 * Content: 5 - table (the header node by default), 1 - record whose references are replaced,
 * 2 - record that takes its place. Answer as RecordRefsCountRequest's, with the numbers of the
 * changed records.
 */
public class ReplaceRecordRefsRequest extends Request {

	public static final int TAG_TABLE = 5;
	public static final int TAG_RECORD_ID = 1;
	public static final int TAG_NEW_RECORD_ID = 2;

	private static final String NAME = "rq:ReplaceRecordRefsRequest";

	public ReplaceRecordRefsRequest(RequestHeader rq) {
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable {
		// Refused before the content is read, so nothing is looked up or changed.
		if (Ini.ReadonlyMode) {
			sendError("Агент запущен в режиме только для чтения!", "");
			return;
		}
		double tableId = getNodeID();
		double recordId = 0;
		double newRecordId = 0;
		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
			case TAG_TABLE:
				tableId = in.getDouble();
				break;
			case TAG_RECORD_ID:
				recordId = in.getDouble();
				break;
			case TAG_NEW_RECORD_ID:
				newRecordId = in.getDouble();
				break;
			}
		}
		TableNode node = getNode(tableId, TableNode.class);
		checkNodeAccess(node, AccessMask.READ_DATA, "Недостаточно прав для изменения данных таблицы");
		TableDescriptor td = node.getDescriptor();
		// Both records must be given and must differ.
		if (recordId == 0 || newRecordId == 0 || recordId == newRecordId) {
			throw new InformException("Не заданы различные записи для замены ссылок").detail("Таблица " + td);
		}

		RequestResult result = new RequestResult(this);
		TaggedWriter out = result.getWriter();
		int total = 0;
		DoubleList changedTables = new DoubleList(16);
		DoubleList changedRecords = new DoubleList(16);
		boolean personal;
		ConnectionManager cm = ConnectionManager.capture(getRequestSessionID(), this, NAME);
		try {
			personal = cm.isPersonalSession();
			// The target record is checked in the same session before any update, so a missing
			// target fails with no reference changed.
			checkRecordExists(cm, td, newRecordId);
			for (RecordRefsCountRequest.Reference ref : RecordRefsCountRequest.references(tableId, this)) {
				idle();
				// the data of a view is changed in its tables
				if (ref.table.getKind() == TableDescriptor.Kind.VIEW) {
					continue;
				}
				// All updates share cm, so the commit below is reached only when every reference
				// was replaced.
				int count = replace(cm, ref, recordId, newRecordId, changedTables, changedRecords);
				if (count != 0) {
					ref.write(out, count);
					total += count;
				}
			}
			cm.commit();
		} finally {
			cm.release();
		}
		out.putInt32(RecordRefsCountRequest.TAG_TOTAL, total);
		// Notifications go out after the answer and the commit, so a failing notification cannot
		// undo the change.
		result.sendResult();

		// Changes of a personal session are not committed yet.
		if (!personal) {
			for (int i = 0; i < changedTables.size(); i++) {
				try {
					Core.notifyRecordChanged(changedTables.get(i), changedRecords.get(i));
				} catch (Throwable e) {
					Core.logger.error(null, e);
				}
			}
		}
	}

	private void checkRecordExists(ConnectionManager cm, TableDescriptor td, double recordId) throws Exception {
		FieldDescriptor idField = td.getRecordIdField();
		// The target is looked up by its stored record id field, so a table without one cannot be
		// checked.
		if (idField == null || idField.isVirtual()) {
			throw new InformException("Таблица " + td + " не имеет поля идентификатора записи");
		}
		DatabaseConnection connection = cm.getConnection(td.getDbId(), NAME);
		StringBuilder sql = new StringBuilder("select count(*) from ");
		connection.getDescriptor().appendTableRawName(td.getRawName(), sql);
		sql.append(" where ").append(idField.getRawName()).append("=?");
		PreparedStatement statement = connection.prepareStatement(NAME, sql.toString());
		try {
			statement.setQueryTimeout();
			statement.setDouble(1, recordId);
			ResultSet rs = statement.executeQuery(ssContext);
			try {
				if (!rs.next() || rs.getInt(1) == 0) {
					throw new InformException("Запись [" + NumberConverter.doubleToString(recordId) + "] не найдена в таблице " + td);
				}
			} finally {
				rs.close();
			}
		} finally {
			statement.close();
		}
	}

	/**
	 * Sets the field to the new record where it refers to the old one; returns the number of the
	 * changed records. The records are found first by their record id, for the change log and the
	 * notifications; a table without a numeric record id is only updated.
	 */
	private int replace(ConnectionManager cm, RecordRefsCountRequest.Reference ref, double recordId, double newRecordId,
			DoubleList changedTables, DoubleList changedRecords) throws Exception {
		DatabaseConnection connection = cm.getConnection(ref.table.getDbId(), NAME);
		FieldDescriptor idField = ref.table.getRecordIdField();
		DoubleList ids = null;
		// Ids are collected only for a stored numeric record id, as they are kept as doubles.
		if (idField != null && !idField.isVirtual() && idField.getType().isNumeric()) {
			ids = new DoubleList(16);
			StringBuilder sql = new StringBuilder("select ").append(idField.getRawName());
			ref.appendFromWhere(connection, sql);
			PreparedStatement statement = connection.prepareStatement(NAME, sql.toString());
			try {
				statement.setQueryTimeout();
				ref.bind(statement, 1, recordId);
				ResultSet rs = statement.executeQuery(ssContext);
				try {
					while (rs.next()) {
						ids.add(rs.getDouble(1));
					}
				} finally {
					rs.close();
				}
			} finally {
				statement.close();
			}
			// Nothing refers to the old record here, so there is no access check and no update.
			if (ids.size() == 0) {
				return 0;
			}
		}
		// Access is checked per referring table, only where there is something to change.
		if (AccessMask.accessDenied(AccessMask.READ_DATA, security().accessMask(getNode(ref.table.getNodeId())))) {
			throw new InformException("Недостаточно прав для изменения данных таблицы").detail(ref.table.toString());
		}

		StringBuilder sql = new StringBuilder("update ");
		connection.getDescriptor().appendTableRawName(ref.table.getRawName(), sql);
		// Placeholder 1 is the new record; the condition from appendWhere takes its placeholders
		// from 2 on.
		sql.append(" set ").append(ref.field.getRawName()).append("=?");
		ref.appendWhere(sql);
		int count;
		PreparedStatement statement = connection.prepareStatement(NAME, sql.toString());
		try {
			statement.setQueryTimeout();
			statement.setDouble(1, newRecordId);
			// In the table itself this gives "set F=? where F=? and ID<>?", bound to newRecordId,
			// recordId, recordId.
			ref.bind(statement, 2, recordId);
			count = statement.executeUpdate(ssContext);
		} finally {
			statement.close();
		}

		if (ids != null) {
			// The log of the connection is written by the commit of its transaction.
			TableDataAudit audit = connection.getTableDataAudit();
			for (int i = 0; i < ids.size(); i++) {
				// Without an audit the records are still added to the notification lists.
				if (audit != null) {
					new AuditInfo(audit, ref.table, ids.get(i), AuditModification.MODIFY).setField(ref.field).setNumber(newRecordId);
					audit.registrateModification(ref.table, ids.get(i), AuditModification.MODIFY);
				}
				// changedTables and changedRecords are parallel: entry i of each names one changed
				// record.
				changedTables.add(ref.table.getNodeId());
				changedRecords.add(ids.get(i));
			}
		}
		return count;
	}
}
