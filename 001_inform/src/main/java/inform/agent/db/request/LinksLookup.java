package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.RequestHeader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.TableLinkList;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.mtd.AccessMask;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Records of the linked table for values of a link field (requests 45 with data, 46 without).
 * A link field refers to records of another table: by a link of its table (TableLinkList, to a
 * field of the linked table, the record id when none is given) or as a DIRECTORY field (to the
 * record id of its directory).
 * <p>
 * Content: TAG_TABLE the table of the link field (the header node by default), TAG_FIELD the link
 * field, then its values, one value tag each (11 integer, 12 double, 14 string; 10 NULL is
 * skipped), as CommitRequest takes values. Answer: TAG_TABLE the linked table, then the linked
 * records whose key has one of the values, as writeResultSet writes rows: with data every stored
 * field, without data the record id and the key only. No records go without access to the data
 * of the linked table.
 */
public class LinksLookup extends AbstractDataRequest {

	static final int TAG_FIELD = 3;
	static final int TAG_TABLE = 5;
	private static final int TAG_VALUE_NULL = 10;
	private static final int TAG_VALUE_INT = 11;
	private static final int TAG_VALUE_DOUBLE = 12;
	private static final int TAG_VALUE_STRING = 14;

	/** Values of one IN list; Oracle takes no more. */
	private static final int IN_LIST_SIZE = 1000;

	private final boolean withData;

	public LinksLookup(RequestHeader rq, int withData) {
		super(rq);
		// Any nonzero value asks for data.
		this.withData = withData != 0;
	}

	@Override
	public void execute() throws Throwable {
		double tableId = getNodeID();
		int fieldId = 0;
		// A LinkedHashSet drops repeated values and keeps their order, which the parameter numbers
		// follow; Integer 1 and Double 1.0 stay two entries.
		Collection<Object> values = new LinkedHashSet<Object>();
		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
			case TAG_TABLE:
				tableId = in.getDouble();
				break;
			case TAG_FIELD:
				fieldId = in.getInt();
				break;
			default:
				// Every other tag goes to readValue, which ignores the tags it does not know.
				readValue(in, values);
				break;
			}
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		ConnectionManager cm = ConnectionManager.capture(getRequestSessionID(), this, "rq:LinksLookup");
		try {
			lookup(out, cm, tableId, fieldId, values, withData);
			cm.commit();
		}finally {
			cm.release();
		}
		out.flush();
		// Only the first size bytes of the internal buffer belong to the answer.
		sendResult(data.internalBuffer(), data.size());
	}

	/**
	 * Adds the value of the current tag when it is a value tag.
	 */
	static void readValue(TaggedReader in, Collection<Object> values) throws Exception {
		switch (in.getCurrentTag()) {
		case TAG_VALUE_INT:
			values.add(in.getInt());
			break;
		case TAG_VALUE_DOUBLE:
			values.add(in.getDouble());
			break;
		case TAG_VALUE_STRING:
			values.add(in.getString());
			break;
		case TAG_VALUE_NULL:
		default:
			break;
		}
	}

	/**
	 * Writes the linked table of the link field and its records for the values.
	 */
	void lookup(TaggedWriter out, ConnectionManager cm, double tableId, int fieldId, Collection<Object> values, boolean withData) throws Exception {
		TableDescriptor table = TableDescriptor.get(tableId);
		FieldDescriptor field = table.getValidFieldDescriptor(fieldId, "Не найдено поле связи");
		// A DIRECTORY field links to its directory unless a table link for the field overrides it.
		double linkedId = field.getType() == DataType.DIRECTORY ? field.getReferenceId() : 0;
		int keyId = 0;
		for (TableLinkList.Link link : table.getLinkList()) {
			if (link.fieldId == fieldId) {
				linkedId = link.tableId;
				// A refFieldId of 0 keeps the key at the record id of the linked table.
				keyId = link.refFieldId;
				break;
			}
		}
		// A field with neither a directory nor a table link has no linked table.
		if (linkedId == 0) {
			throw new InformException("Поле не является ссылкой на другую таблицу").detail("Таблица " + table + ", поле " + field);
		}
		TableDescriptor linked = TableDescriptor.get(linkedId);
		FieldDescriptor recordId = linked.getRecordIdField();
		FieldDescriptor key = keyId != 0 ? linked.getValidFieldDescriptor(keyId, "Не найдено поле связанной таблицы") : recordId;
		if (key == null) {
			throw new InformException("У связанной таблицы нет поля идентификатора записи").detail(linked.toString());
		}
		// The linked table is written even when no records follow.
		out.putDouble(TAG_TABLE, linkedId);
		// The return must come before the SQL is built: no values would leave an empty IN list.
		if (values.isEmpty() || !linked.isOperableTable()
				|| AccessMask.accessDenied(AccessMask.READ_DATA, security().accessMask(getNode(linkedId)))) {
			return;
		}

		StringBuilder sql = new StringBuilder("select ");
		String sep = "";
		// With data, the record id gets its own column only when its index lies past the fields of
		// the table; without data, only when it is not the key, so no column is selected twice.
		if (recordId != null && !recordId.isAbstract() && (withData ? recordId.getIndex() >= linked.getFields().size() : recordId != key)) {
			sql.append("T.").append(recordId.getRawName());
			sep = ",";
		}
		if (withData) {
			for (FieldDescriptor f : linked.getFields()) {
				if (!f.isAbstract()) {
					sql.append(sep).append("T.").append(f.getRawName());
					sep = ",";
				}
			}
		}else {
			sql.append(sep).append("T.").append(key.getRawName());
		}
		// The connection belongs to the database of the linked table, not to that of the link
		// field.
		DatabaseConnection connection = cm.getConnection(linked.getDbId(), "rq:" + getClass().getSimpleName());
		if (!cm.isPersonalSession()) {
			connection.markAsReadonly();
		}
		sql.append(" from ");
		connection.getDescriptor().appendTableRawName(linked.getRawName(), sql);
		sql.append(" T where ");
		appendInLists(sql, "T." + key.getRawName(), values.size());

		PreparedStatement statement = connection.prepareStatement(getClass().getSimpleName(), sql.toString());
		try {
			statement.setQueryTimeout();
			statement.setTableDesc(linked);
			// Parameters are numbered from 1 in the order of the set, the same order that sized
			// the IN lists.
			int idx = 0;
			for (Object v : values) {
				idx++;
				if (v instanceof Integer) {
					statement.setInt(idx, (Integer) v);
				}else if (v instanceof Double) {
					statement.setDouble(idx, (Double) v);
				}else {
					// The set holds only Integer, Double and String, the types readValue adds.
					statement.setString(idx, (String) v);
				}
			}
			ResultSet rs = statement.executeQuery(ssContext);
			try {
				writeResultSet(out, rs, linkedId);
			}finally {
				rs.close();
			}
		}finally {
			statement.close();
		}
	}

	/**
	 * Appends the condition that the column has one of count parameters: IN lists of at most
	 * IN_LIST_SIZE parameters joined by OR, in parentheses.
	 */
	static void appendInLists(StringBuilder sql, String column, int count) {
		// For count 1500 and column C: "(C in (1000 marks) or C in (500 marks))". Count must be
		// positive; 0 gives "())".
		sql.append('(');
		for (int i = 0; i < count; i++) {
			if (i % IN_LIST_SIZE != 0) {
				sql.append(",?");
			}else {
				sql.append(i == 0 ? "" : ") or ").append(column).append(" in (?");
			}
		}
		sql.append("))");
	}
}
