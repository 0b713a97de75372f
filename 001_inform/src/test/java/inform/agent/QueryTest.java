package inform.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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

	private static final int ADD_NODE = 2, DELETE_NODE = 3, SET_NODE_CONTENT = 11, COMMIT = 32,
			GET_SQL_QUERY_NODE = 505, EXECUTE_QUERY_NODE = 506;
	private static final int ROOT = 0, METABASE = 2;
	private static final int STRING_TYPE = 4, STRING_FIELD = 1;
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
				double folder = addNode(NodeType.FOLDER, ROOT, name);
				double table = addNode(NodeType.TABLE, folder, "table");
				request(SET_NODE_CONTENT, table, out -> out.putRaw(2, tableContent()));
				double recordId = LittleEndian.getDouble(tags(request(COMMIT, table, out -> {
					out.putInt32(21, 1);
					out.putDouble(1, 0);
					out.putInt32(3, STRING_FIELD);
					out.putString(14, value);
				})).get(4).get(0), 0);

				String sql = "SELECT ID, NAME FROM T" + NumberConverter.doubleToString(table);
				double query = addNode(NodeType.QUERY, folder, "query");
				request(SET_NODE_CONTENT, query, out -> out.putRaw(2, queryContent(table, sql)));

				TaggedReader sqlResult = new TaggedReader(request(GET_SQL_QUERY_NODE, query, null)[0]);
				assertTrue(sqlResult.next());
				assertEquals(TAG_RESULT_SQL, sqlResult.getCurrentTag());
				assertEquals(sql, sqlResult.getString());

				Map<Integer, List<byte[]>> records = tags(request(EXECUTE_QUERY_NODE, query, null));
				assertEquals(1, records.get(21).size());
				assertEquals(recordId, LittleEndian.getDouble(records.get(1).get(0), 0));
				assertEquals(value, stringValue(records.get(2).get(0)));

				request(DELETE_NODE, folder, null);
			} finally {
				client.close();
			}
		}
	}

	/** The SQL-kind query: its result table, SQL text and database. */
	private static byte[] queryContent(double table, String sql) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(content);
		out.putDouble(TAG_ROOT_TABLE, table);
		out.putString(TAG_SQL, sql);
		out.putDouble(TAG_DATABASE, METABASE);
		out.flush();
		return content.toByteArray();
	}

	/** An internal table (implicit record id) in the metabase with one string field. */
	private static byte[] tableContent() throws IOException {
		ByteArrayOutputStream field = new ByteArrayOutputStream();
		TaggedWriter f = new TaggedWriter(field);
		f.putInt32(1, STRING_FIELD);
		f.putInt32(2, STRING_TYPE);
		f.putAnsi(3, "NAME");
		f.putAnsi(5, "NAME");
		f.putInt32(6, 100);
		f.flush();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(content);
		out.putEmpty(150);
		out.putInt32(1, 0);
		out.putEmpty(3);
		out.putDouble(151, METABASE);
		out.putEmpty(10);
		out.putRaw(202, field);
		out.flush();
		return content.toByteArray();
	}

	/** The one value of a packed record: a string. */
	private static String stringValue(byte[] packed) throws IOException {
		TaggedReader in = new TaggedReader(packed);
		assertTrue(in.next());
		assertEquals(STRING_TYPE, in.getCurrentTag());
		return in.getString();
	}

	private double addNode(int type, double parent, String name) throws Exception {
		return LittleEndian.getDouble(tags(request(ADD_NODE, 0, out -> {
			out.putInt32(2, type);
			out.putDouble(3, parent);
			out.putAnsi(4, name);
		})).get(1).get(0), 0);
	}

	private byte[][] request(int code, double node, RunningAgent.Content content) throws Exception {
		return RunningAgent.request(client, code, node, content);
	}

	/** The tags of a tagged result (all its chunks, none when null), each with its values in order. */
	private static Map<Integer, List<byte[]>> tags(byte[][] result) throws IOException {
		Map<Integer, List<byte[]>> tags = new HashMap<>();
		if (result != null)
			for (byte[] chunk : result) {
				TaggedReader in = new TaggedReader(chunk);
				while (in.next())
					tags.computeIfAbsent(in.getCurrentTag(), tag -> new ArrayList<>()).add(in.getRaw());
			}
		return tags;
	}
}
