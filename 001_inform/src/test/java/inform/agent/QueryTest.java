/*
 * Builds a table in the metabase and commits one string record to it. It then adds a query node
 * whose SQL reads that table, reads the SQL back with request 505, and runs the query with request
 * 506, which must return the committed record's id and value. Every request goes through the
 * client field set at login.
 */
package inform.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import inform.adt.LittleEndian;
import inform.adt.NumberConverter;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.net.AgentConnection;

/**
 * The query node jobs as a client runs them: a table with one record, a query node (its SQL text,
 * database and result table) over it, its SQL read back (505) and the query run (506).
 */
class QueryTest {

	private static final int DELETE_NODE = 3, SET_NODE_CONTENT = 11, COMMIT = 32,
			GET_SQL_QUERY_NODE = 505, EXECUTE_QUERY_NODE = 506;
	/**
	 * METABASE is written as the query's database, so the query runs against the same store as the
	 * table node.
	 */
	private static final int ROOT = 0, METABASE = 2;
	private static final int STRING_FIELD = 1;
	/** QueryConsts: result table, SQL text, database; the SQL text of the 505 answer. */
	private static final int TAG_ROOT_TABLE = 1, TAG_SQL = 22, TAG_DATABASE = 31, TAG_RESULT_SQL = 1;

	private AgentConnection client;

	@Test
	@Timeout(90)
	void queryJobs() throws Throwable {
		String name = "QueryTest " + System.currentTimeMillis();
		String value = "запрос " + System.nanoTime();
		try (RunningAgent agent = new RunningAgent()) {
			client = agent.login();
			try {
				double folder = DataRequestsTest.addNode(client, NodeType.FOLDER, ROOT, name);
				double table = DataRequestsTest.addNode(client, NodeType.TABLE, folder, "table");
				request(SET_NODE_CONTENT, table, out -> out.putRaw(2, DataRequestsTest.tableContent()));
				// The new record's id is read from the first value of tag 4 in the commit answer,
				// and it is later matched against the query result.
				double recordId = LittleEndian.getDouble(DataRequestsTest.tags(request(COMMIT, table, out -> {
					out.putInt32(21, 1);
					out.putDouble(1, 0);
					out.putInt32(3, STRING_FIELD);
					out.putString(14, value);
				})).get(4).get(0), 0);

				// The SQL names the table by the table node's id, so the query can only be built
				// once that node exists.
				String sql = "SELECT ID, NAME FROM T" + NumberConverter.doubleToString(table);
				double query = DataRequestsTest.addNode(client, NodeType.QUERY, folder, "query");
				request(SET_NODE_CONTENT, query, out -> out.putRaw(2, queryContent(table, sql)));

				// The 505 answer must open with tag TAG_RESULT_SQL and carry exactly the text
				// stored in the query content.
				TaggedReader sqlResult = new TaggedReader(request(GET_SQL_QUERY_NODE, query, null)[0]);
				assertTrue(sqlResult.next());
				assertEquals(TAG_RESULT_SQL, sqlResult.getCurrentTag());
				assertEquals(sql, sqlResult.getString());

				// One record was committed, so tag 21 has one entry, tag 1 holds its id and tag 2
				// its packed string value.
				Map<Integer, List<byte[]>> records = DataRequestsTest.tags(request(EXECUTE_QUERY_NODE, query, null));
				assertEquals(1, records.get(21).size());
				assertEquals(recordId, LittleEndian.getDouble(records.get(1).get(0), 0));
				assertEquals(value, DataRequestsTest.stringValue(records.get(2).get(0)));

				// Cleanup runs only when every assertion before it passed, because it sits inside
				// the try and not in the finally.
				request(DELETE_NODE, folder, null);
			} finally {
				client.close();
			}
		}
	}

	/** The SQL-kind query: its result table, SQL text and database. */
	private static byte[] queryContent(double table, String sql) throws IOException {
		// The content is flushed before its bytes are taken, so nothing written stays held in the
		// writer.
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(content);
		out.putDouble(TAG_ROOT_TABLE, table);
		out.putString(TAG_SQL, sql);
		out.putDouble(TAG_DATABASE, METABASE);
		out.flush();
		return content.toByteArray();
	}

	/**
	 * This relies on the client field, so it works only after queryJobs has logged in.
	 */
	private byte[][] request(int code, double node, RunningAgent.Content content) throws Exception {
		return RunningAgent.request(client, code, node, content);
	}
}
