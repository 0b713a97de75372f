package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.RequestHeader;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.AccessMask;

/**
 * Runs SQL text of the user in a database, as the SQL console does (request 80).
 * <p>
 * Content: TAG_SQL the text, TAG_DATABASE the database connection node (the header node by
 * default), TAG_FETCH_LIMIT the most rows to answer. Answer as ExecuteSqlScriptNode: TAG_UPDATE_COUNT
 * for a statement without rows, else the rows as writeResultSet writes them.
 */
public class ExecuteSql extends AbstractDataRequest {

	private static final int TAG_UPDATE_COUNT = 21;
	private static final int TAG_FETCH_LIMIT = 23;
	private static final int TAG_SQL = 25;
	private static final int TAG_DATABASE = 54;

	public ExecuteSql(RequestHeader rq) {
		super(rq);
	}

	@Override
	public void execute() throws Throwable {
		String sql = null;
		double databaseId = getNodeID();
		int fetchLimit = 0;
		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
			case TAG_SQL:
				sql = in.getString();
				break;
			case TAG_DATABASE:
				databaseId = in.getDouble();
				break;
			case TAG_FETCH_LIMIT:
				fetchLimit = in.getInt();
				break;
			}
		}
		// Empty text is rejected before the read-only check, so it gets this error even in
		// read-only mode.
		if (Strings.isVoid(sql)) {
			throw new InformException("Не задан текст SQL запроса");
		}
		// the text may change data
		if (Ini.ReadonlyMode) {
			sendError("Агент запущен в режиме только для чтения!", "");
			return;
		}
		// Both READ_DATA and EXECUTE are required on the database node.
		checkNodeAccess(getNode(databaseId), AccessMask.READ_DATA | AccessMask.EXECUTE, "Недостаточно прав для выполнения SQL запроса");

		ConnectionManager cm = ConnectionManager.capture(getRequestSessionID(), this, "rq:ExecuteSql");
		try {
			DatabaseConnection connection = cm.getConnection(databaseId, "rq:ExecuteSql");
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			TaggedWriter out = new TaggedWriter(data);
			PreparedStatement statement = connection.prepareStatement(getClass().getSimpleName(), sql);
			try {
				statement.setLogDangerSQL();
				// A limit of 0 or less leaves the statement without a maximum row count, so every
				// row is answered.
				if (fetchLimit > 0) {
					statement.statement().setMaxRows(fetchLimit);
				}
				int updateCount = statement.execute(ssContext);
				idle();
				ResultSet rs = statement.getResultSet();
				// A statement without a result set answers only its update count.
				if (rs == null) {
					out.putInt32(TAG_UPDATE_COUNT, updateCount);
				}else {
					try {
						writeResultSet(out, rs, 0.0D);
					}finally {
						rs.close();
					}
				}
			}finally {
				statement.close();
			}
			// The commit comes after the statement is closed and before the answer is sent, so a
			// failed commit gives an error answer instead of rows.
			cm.commit();
			connection.setDirtySqlConsole();
			out.flush();
			// The whole answer is buffered in memory before it is sent.
			sendResult(data.internalBuffer(), data.size());
		}finally {
			cm.release();
		}
	}
}
