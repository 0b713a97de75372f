package inform.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.net.AgentConnection;

/**
 * Connection nodes of the database kinds that run here, through a running agent: a table made in
 * the database by its structure check, a record committed and read back. MySQL against this
 * machine's MariaDB (database agent_test, user agent, which .ci/run makes), also the next value of
 * a sequence for a counter field, and the table dropped; H2 in a file under a mount point, opened
 * again by a second start of the agent.
 */
class DatabaseKindsTest {

	/**
	 * These are the agent's request codes, and each must match the number the agent assigns to
	 * that job.
	 */
	private static final int ADD_NODE = 2, SET_NODE_CONTENT = 11, GET_RECORD_CONTENT = 30, COMMIT = 32,
			CHECK_TABLE_STRUCTURE = 87, GENERATE_FIELD_VALUE = 96, DROP_TABLE = 26, GET_TABLE_RECORDS = 31,
			GET_PHYSICAL_TABLES_INFO = 86;
	/**
	 * These kind numbers are written as tag 1 of the database node's content to choose the driver.
	 */
	private static final int MYSQL = 4, H2 = 5;
	private static final int STRING_TYPE = 4, FLOAT_TYPE = 3, COUNTER = 1;

	@Test
	@Timeout(90)
	void mysqlOnMariaDb() throws Throwable {
		// The counter field names this sequence, so the sequence must exist before the structure
		// check. "if not exists" lets the test run again against the same database.
		String sequence = "agent_kinds_seq";
		try (Connection mariadb = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/agent_test", "agent", "agent");
				Statement statement = mariadb.createStatement()) {
			statement.execute("create sequence if not exists " + sequence);
		}
		try (RunningAgent agent = new RunningAgent()) {
			AgentConnection client = agent.login();
			try {
				// Index 1 is the table node. The MySQL run passes a sequence, so this table has
				// the counter field numbered 2.
				double table = recordReadBack(client, MYSQL, "//127.0.0.1:3306/agent_test", sequence)[1];
				// Tag 3 names field 2, the counter field. The next value of the sequence comes
				// back as a double under tag 12.
				Map<Integer, List<byte[]>> generated = DataRequestsTest.tags(RunningAgent.request(client, GENERATE_FIELD_VALUE, table,
						out -> out.putInt32(3, 2)));
				assertTrue(LittleEndian.getDouble(generated.get(12).get(0), 0) > 0, generated.keySet().toString());
				// The table stays in the shared MariaDB database unless it is dropped here.
				RunningAgent.request(client, DROP_TABLE, table, null);
			} finally {
				client.close();
			}
		}
	}

	@Test
	@Timeout(90)
	void h2FileDatabase() throws Throwable {
		// The path is absolute, so the mounted directory does not depend on the agent's working
		// directory. "h2test:kinds" names a file under it.
		String mount = "mount_point=h2test=" + new File("target/h2-test").getAbsolutePath();
		// This is declared outside the first block so the second start of the agent can read the
		// same table.
		double table;
		try (RunningAgent agent = new RunningAgent(mount)) {
			AgentConnection client = agent.login();
			try {
				double[] nodes = recordReadBack(client, H2, "h2test:kinds", null);
				table = nodes[1];
				// the catalog of the connection's current scheme lists the table, known as the table node
				List<byte[]> listed = DataRequestsTest.tags(RunningAgent.request(client, GET_PHYSICAL_TABLES_INFO, nodes[0], null)).get(1);
				assertTrue(listed != null && listed.stream().anyMatch(id -> LittleEndian.getDouble(id, 0) == table));
			} finally {
				client.close();
			}
		}
		// started again, the agent opens the database file anew
		try (RunningAgent agent = new RunningAgent(mount)) {
			AgentConnection client = agent.login();
			try {
				// Tag 21 holds one value per record, and exactly one record was committed before
				// the restart.
				assertEquals(1, DataRequestsTest.tags(RunningAgent.request(client, GET_TABLE_RECORDS, table, null)).get(21).size());
			} finally {
				client.close();
			}
		}
	}

	/**
	 * A connection node of the kind and a table node in it (a string field, and a counter of the
	 * sequence when one is named), its structure checked, a record committed and read back; the
	 * ids of the connection node and of the table node.
	 */
	private static double[] recordReadBack(AgentConnection client, int kind, String server, String sequence) throws Exception {
		// The timestamp keeps the folders of repeated runs apart.
		String name = "DatabaseKindsTest " + System.currentTimeMillis();
		double folder = DataRequestsTest.addNode(client, NodeType.FOLDER, 0, name);
		double database = DataRequestsTest.addNode(client, NodeType.DATABASE, folder, "database");
		RunningAgent.request(client, SET_NODE_CONTENT, database, out -> out.putRaw(2, tagged(w -> {
			w.putInt32(1, kind);
			w.putString(2, server);
			w.putString(3, kind == MYSQL ? "agent" : "sa");
			w.putString(4, kind == MYSQL ? "agent" : "");
		})));
		double table = DataRequestsTest.addNode(client, NodeType.TABLE, folder, "table");
		RunningAgent.request(client, SET_NODE_CONTENT, table, out -> out.putRaw(2, tagged(t -> {
			// Each field is written as an empty tag 10 followed by its 202 block. The counter
			// field below repeats the same pair.
			t.putEmpty(150);
			t.putInt32(1, 0);
			t.putEmpty(3);
			t.putDouble(151, database);
			t.putEmpty(10);
			t.putRaw(202, tagged(f -> {
				f.putInt32(1, 1);
				f.putInt32(2, STRING_TYPE);
				f.putAnsi(5, "NAME");
				f.putInt32(6, 100);
			}));
			if (sequence != null) {
				t.putEmpty(10);
				t.putRaw(202, tagged(f -> {
					f.putInt32(1, 2);
					f.putInt32(2, FLOAT_TYPE);
					f.putAnsi(5, "NO");
					f.putInt32(21, COUNTER);
					f.putString(22, sequence);
				}));
			}
		})));
		// The structure check makes the table in the database, so it must come before the commit.
		RunningAgent.request(client, CHECK_TABLE_STRUCTURE, table, null);

		// A Cyrillic value checks that non-ASCII text survives the round trip through each
		// database kind.
		String value = "значение " + kind;
		// Id 0 under tag 1 makes a new record. Tag 3 is the field number, 1 being the string
		// field. The answer's tag 4 holds the new record's id.
		double record = LittleEndian.getDouble(DataRequestsTest.tags(RunningAgent.request(client, COMMIT, table, out -> {
			out.putInt32(21, 1);
			out.putDouble(1, 0);
			out.putInt32(3, 1);
			out.putString(14, value);
		})).get(4).get(0), 0);
		byte[] packed = DataRequestsTest.tags(RunningAgent.request(client, GET_RECORD_CONTENT, table, out -> out.putDouble(1, record))).get(2).get(0);
		assertEquals(value, DataRequestsTest.stringValue(packed));
		return new double[] { database, table };
	}

	private static byte[] tagged(RunningAgent.Content content) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		content.write(out);
		out.flush();
		return data.toByteArray();
	}
}
