package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.collections.DoubleList;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.mtd.AccessMask;

import java.util.HashMap;

/**
 * Search of records in a tree table (request 541): a table whose records refer to their parent
 * record by a DIRECTORY field referring to the table itself. Answers the records whose search
 * field holds the text, each with its path from the root of the tree, for the client to open the
 * tree down to them.
 * <p>
 * Content: TAG_TABLE the table (the header node by default), TAG_PARENT_FIELD the parent field
 * (by default the first DIRECTORY field referring to the table), TAG_SEARCH_FIELD the searched
 * field (by default the field the parent field shows), TAG_TEXT the text, TAG_STRICT the value
 * equals the text (otherwise it contains the text in any letter case), TAG_FETCH_LIMIT the most
 * records to find. Answer: per found record TAG_RECORD_ID and TAG_PATH, the record ids from the
 * root down to the record. Without access to the table data the answer is empty.
 */
public class SearchInTree extends Request {

	// the answer has tags of its own
	private static final int TAG_RECORD_ID = 1;
	private static final int TAG_PATH = 2;

	private static final int TAG_PARENT_FIELD = 2;
	private static final int TAG_SEARCH_FIELD = 3;
	private static final int TAG_TEXT = 4;
	private static final int TAG_TABLE = 5;
	private static final int TAG_STRICT = 6;
	private static final int TAG_FETCH_LIMIT = 23;

	public SearchInTree(RequestHeader rq) {
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable {
		double tableId = getNodeID();
		int parentFieldId = 0;
		int searchFieldId = 0;
		String text = null;
		boolean strict = false;
		int fetchLimit = 0;
		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
			case TAG_TABLE:
				tableId = in.getDouble();
				break;
			case TAG_PARENT_FIELD:
				parentFieldId = in.getInt();
				break;
			case TAG_SEARCH_FIELD:
				searchFieldId = in.getInt();
				break;
			case TAG_TEXT:
				text = in.getString();
				break;
			case TAG_STRICT:
				strict = in.getBoolean();
				break;
			case TAG_FETCH_LIMIT:
				fetchLimit = in.getInt();
				break;
			}
		}
		if (Strings.isVoid(text) || AccessMask.accessDenied(AccessMask.READ_DATA, security().accessMask(getNode(tableId)))) {
			sendResult();
			return;
		}
		TableDescriptor table = TableDescriptor.get(tableId);
		FieldDescriptor recordId = table.getRecordIdField();
		if (recordId == null || !recordId.getType().isNumeric()) {
			throw new InformException("У таблицы нет числового поля идентификатора записи").detail(table.toString());
		}
		FieldDescriptor parent = parentFieldId != 0 ? table.getValidFieldDescriptor(parentFieldId, "Не найдено поле родительской записи") : null;
		for (int i = 0; parent == null && i < table.getFields().size(); i++) {
			FieldDescriptor f = table.getFields().get(i);
			if (f.getType() == DataType.DIRECTORY && f.getReferenceId() == tableId && !f.isAbstract()) {
				parent = f;
			}
		}
		if (parent == null) {
			throw new InformException("Таблица не является деревом: нет поля ссылки на родительскую запись").detail(table.toString());
		}
		FieldDescriptor search = table.getValidFieldDescriptor(searchFieldId != 0 ? searchFieldId : parent.getRefFieldId(), "Не задано поле поиска");

		DoubleList found = new DoubleList(16);
		HashMap<Double, Double> parents = new HashMap<Double, Double>();
		ConnectionManager cm = ConnectionManager.capture(getRequestSessionID(), this, "rq:SearchInTree");
		try {
			DatabaseConnection connection = cm.getConnection(table.getDbId(), "rq:SearchInTree");
			if (!cm.isPersonalSession()) {
				connection.markAsReadonly();
			}
			StringBuilder from = new StringBuilder(" from ");
			connection.getDescriptor().appendTableRawName(table.getRawName(), from);
			from.append(" T where ");
			String idColumn = "T." + recordId.getRawName();
			String searchColumn = "T." + search.getRawName();

			PreparedStatement statement = connection.prepareStatement(getClass().getSimpleName(), "select " + idColumn + from
				+ (strict ? searchColumn + "=?" : "upper(" + searchColumn + ") like ?"));
			try {
				statement.setQueryTimeout();
				statement.setTableDesc(table);
				if (fetchLimit > 0) {
					statement.statement().setMaxRows(fetchLimit);
				}
				statement.setString(1, strict ? text : '%' + text.toUpperCase() + '%');
				ResultSet rs = statement.executeQuery(ssContext);
				try {
					while (rs.next()) {
						found.add(rs.getDouble(1));
					}
				}finally {
					rs.close();
				}
			}finally {
				statement.close();
			}

			// the ancestors, a level of the tree per query
			DoubleList level = found;
			while (level.size() > 0) {
				idle();
				DoubleList ids = new DoubleList(level.size());
				for (int i = 0; i < level.size(); i++) {
					if (level.get(i) != 0 && !parents.containsKey(level.get(i))) {
						parents.put(level.get(i), 0.0D);
						ids.add(level.get(i));
					}
				}
				level = new DoubleList(ids.size());
				if (ids.size() == 0) {
					break;
				}
				StringBuilder sql = new StringBuilder("select ").append(idColumn).append(",T.").append(parent.getRawName()).append(from);
				LinksLookup.appendInLists(sql, idColumn, ids.size());
				statement = connection.prepareStatement(getClass().getSimpleName(), sql.toString());
				try {
					statement.setQueryTimeout();
					statement.setTableDesc(table);
					for (int i = 0; i < ids.size(); i++) {
						statement.setDouble(i + 1, ids.get(i));
					}
					ResultSet rs = statement.executeQuery(ssContext);
					try {
						while (rs.next()) {
							double parentId = rs.getDouble(2);
							parents.put(rs.getDouble(1), parentId);
							level.add(parentId);
						}
					}finally {
						rs.close();
					}
				}finally {
					statement.close();
				}
			}
			cm.commit();
		}finally {
			cm.release();
		}

		RequestResult result = new RequestResult(this);
		TaggedWriter out = result.getWriter();
		for (int i = 0; i < found.size(); i++) {
			// up to the root, a record whose parent is missing or a cycle
			DoubleList up = new DoubleList(8);
			Double id = found.get(i);
			while (id != null && id != 0 && up.size() <= parents.size()) {
				up.add(id);
				id = parents.get(id);
			}
			double[] path = new double[up.size()];
			for (int j = 0; j < path.length; j++) {
				path[j] = up.get(path.length - 1 - j);
			}
			out.putDouble(TAG_RECORD_ID, found.get(i));
			out.putRaw(TAG_PATH, LittleEndian.doubleArrayToBinary(path));
		}
		result.sendResult();
	}
}
