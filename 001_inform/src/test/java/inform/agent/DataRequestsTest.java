package inform.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.net.AgentConnection;

/**
 * The data table jobs as a client runs them against a running agent: a table node in the
 * metabase's database with a string field, its physical table checked (created) by the agent, a
 * record written with a commit and read back by id and by the table's records.
 */
class DataRequestsTest {

	private static final int ADD_NODE = 2, DELETE_NODE = 3, SET_NODE_CONTENT = 11, GET_RECORD_CONTENT = 30,
			GET_TABLE_RECORDS = 31, COMMIT = 32, GET_NODE_CONTENT = 10, CHECK_TABLE_STRUCTURE = 87, RESTRUCTURE_INDICES = 91,
			TRACE_SQL = 533, CHECK_MTD_TREE_TABLES = 550, APPLY_ASSEMBLY_NODES = 568;
	private static final int ROOT = 0, METABASE = 2;
	private static final int STRING_TYPE = 4, STRING_FIELD = 1;

	/**
	 * Set by each test before the private request helper uses it.
	 */
	private AgentConnection client;

	@Test
	@Timeout(90)
	void recordJobs() throws Throwable {
		String name = "DataRequestsTest " + System.currentTimeMillis();
		String value = "значение " + System.nanoTime();
		try (RunningAgent agent = new RunningAgent()) {
			client = agent.login();
			try {
				// A time-stamped folder under the root keeps runs apart. Deleting it at the end
				// takes the table with it.
				double folder = addNode(client, NodeType.FOLDER, ROOT, name);
				double table = addNode(client, NodeType.TABLE, folder, "table");
				// Tag 2 carries the table description that tableContent builds.
				request(SET_NODE_CONTENT, table, out -> out.putRaw(2, tableContent()));

				// the content set made the physical table, so the check finds it as described
				List<byte[]> log = tags(request(CHECK_TABLE_STRUCTURE, table, null)).get(1);
				assertEquals(1, log.size());
				assertEquals("физическое представление соответствует метаданным", new String(log.get(0), TaggedWriter.ANSI));

				// the indexes brought in line (mode 2: the ones with problems)
				request(RESTRUCTURE_INDICES, table, out -> out.putInt32(1, 2));

				// the metabase's tables (PostgreSQL, no scheme named) checked: each one's indexes are found,
				// so the log has only the heading of each table
				for (byte[] line : tags(request(CHECK_MTD_TREE_TABLES, 0, out -> {
					out.putEmpty(2);
					out.putEmpty(4);
				})).get(1))
					assertTrue(new String(line, TaggedWriter.ANSI).startsWith("\"Мягкое\" обновление таблицы MTD_"), new String(line, TaggedWriter.ANSI));

				// append a record without id: the agent gives it one
				double recordId = commit(table, 1, 0, value);
				assertNotEquals(0, recordId);

				Map<Integer, List<byte[]>> record = tags(request(GET_RECORD_CONTENT, table, out -> out.putDouble(1, recordId)));
				// Tag 1 holds the record id and tag 2 the packed field value.
				assertEquals(recordId, LittleEndian.getDouble(record.get(1).get(0), 0));
				assertEquals(value, stringValue(record.get(2).get(0)));

				// the SQL of a record read, traced: the trace gives the connection and its SQL
				request(TRACE_SQL, 0, out -> out.putBool(1, true));
				request(GET_RECORD_CONTENT, table, out -> out.putDouble(1, recordId));
				Map<Integer, List<byte[]>> trace = tags(request(TRACE_SQL, 0, out -> out.putBool(1, false)));
				String traced = new String(trace.get(2).get(0), TaggedWriter.ANSI);
				assertTrue(traced.toLowerCase().contains("select"), traced);

				Map<Integer, List<byte[]>> records = tags(request(GET_TABLE_RECORDS, table, null));
				// Tag 21 appears once per record, so one value means the table holds exactly one
				// record.
				assertEquals(1, records.get(21).size());
				assertEquals(recordId, LittleEndian.getDouble(records.get(1).get(0), 0));
				assertEquals(value, stringValue(records.get(2).get(0)));

				// modify the record, then delete it
				String changed = value + " changed";
				commit(table, 2, recordId, changed);
				assertEquals(changed, stringValue(tags(request(GET_RECORD_CONTENT, table, out -> out.putDouble(1, recordId))).get(2).get(0)));
				commit(table, 3, recordId, null);
				// After the delete, the read returns no tag 21 at all, so tags() has no entry for
				// it.
				assertEquals(null, tags(request(GET_RECORD_CONTENT, table, out -> out.putDouble(1, recordId))).get(21));

				request(DELETE_NODE, folder, null);
			} finally {
				client.close();
			}
		}
	}

	/**
	 * An assembly of two table nodes of the tree (home_path/assemblies/name/version.assembly, as
	 * mtd.Assemblies reads it) that adds a field to each, verified, applied and verified again
	 * (ApplyAssemblyNodes): MTD_ASSEMBLY_STATE records each outcome, and the last verification
	 * finds the physical tables as the assembly describes them; a table node the tree lacks is
	 * verified as one to create; an assembly that does not exist is refused.
	 */
	@Test
	@Timeout(90)
	void assemblyTables() throws Throwable {
		String name = "DataRequestsTest" + System.currentTimeMillis();
		// home_path points the agent at the folder where writeAssembly puts the assembly files.
		try (RunningAgent agent = new RunningAgent("home_path=target/assembly-home");
				Connection metabase = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
			client = agent.login();
			try {
				double folder = addNode(client, NodeType.FOLDER, ROOT, name);
				double[] tables = new double[2];
				for (int i = 0; i < tables.length; i++) {
					tables[i] = addNode(client, NodeType.TABLE, folder, "table " + i);
					request(SET_NODE_CONTENT, tables[i], out -> out.putRaw(2, tableContent()));
				}
				writeAssembly(name, tables);

				// Verifying before applying fails because the physical tables still lack NOTE.
				// Apply stays null until an apply is run.
				applyAssembly(name, 0);
				assertEquals("false|null", assemblyState(metabase, name));
				applyAssembly(name, 1);
				assertEquals("false|true", assemblyState(metabase, name));
				// the running agent serves the applied node: its content has the new field, which takes a value
				assertArrayEquals(tableContent(STRING_TYPE, "NAME", "NOTE"), request(GET_NODE_CONTENT, tables[0], null)[0]);
				request(COMMIT, tables[0], out -> {
					out.putInt32(21, 1);
					// Field ids run from STRING_FIELD, so STRING_FIELD + 1 (2) is NOTE.
					out.putInt32(3, STRING_FIELD + 1);
					out.putString(14, "note");
				});
				// Verifying after the apply succeeds, because the physical tables now match the
				// assembly.
				applyAssembly(name, 0);
				assertEquals("true|true", assemblyState(metabase, name));

				// a table node that the tree lacks is verified as a table to create
				writeAssembly(name + "new", System.currentTimeMillis());
				applyAssembly(name + "new", 0);
				assertEquals("false|null", assemblyState(metabase, name + "new"));

				Exception missing = assertThrows(InformException.class, () -> applyAssembly(name + "x", 0));
				assertTrue(missing.getMessage().contains("не найдена"), missing.getMessage());
			} finally {
				client.close();
			}
		}
	}

	/** Version 1.0 of the assembly: the table nodes, each with the fields NAME and NOTE. */
	private static void writeAssembly(String name, double... tables) throws IOException {
		ByteArrayOutputStream assembly = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(assembly);
		for (double table : tables) {
			ByteArrayOutputStream node = new ByteArrayOutputStream();
			TaggedWriter n = new TaggedWriter(node);
			n.putDouble(1, table);
			n.putInt32(3, NodeType.TABLE);
			n.putString(4, "table " + (long) table);
			n.putRaw(9, tableContent(STRING_TYPE, "NAME", "NOTE"));
			n.flush();
			out.putRaw(1, node);
		}
		out.flush();
		File file = new File("target/assembly-home/assemblies/" + name + "/1.0.assembly");
		file.getParentFile().mkdirs();
		// Only the first size() bytes of the internal buffer are written data.
		Files.write(file.toPath(), Arrays.copyOf(assembly.internalBuffer(), assembly.size()));
	}

	/** Runs ApplyAssemblyNodes on version 1.0 of the assembly: operation 0 verifies, 1 applies. */
	private void applyAssembly(String name, int operation) throws Exception {
		request(APPLY_ASSEMBLY_NODES, 0, out -> {
			out.putString(1, name);
			out.putString(2, "1.0");
			out.putInt32(3, operation);
		});
	}

	/** VERIFY_SUCCESS|APPLY_SUCCESS of version 1.0 of the assembly in MTD_ASSEMBLY_STATE. */
	private static String assemblyState(Connection metabase, String name) throws Exception {
		try (PreparedStatement select = metabase.prepareStatement(
				"select verify_success, apply_success from mtd_assembly_state where assembly_name=? and assembly_version=?")) {
			select.setString(1, name);
			select.setString(2, "1.0");
			try (ResultSet rs = select.executeQuery()) {
				assertTrue(rs.next());
				return rs.getObject(1) + "|" + rs.getObject(2);
			}
		}
	}

	/** Commits one row (1 append, 2 modify, 3 delete) with the string value, if any; the stored record id. */
	private double commit(double table, int modification, double recordId, String value) throws Exception {
		Map<Integer, List<byte[]>> committed = tags(request(COMMIT, table, out -> {
			out.putInt32(21, modification);
			out.putDouble(1, recordId);
			if (value != null) {
				out.putInt32(3, STRING_FIELD);
				out.putString(14, value);
			}
		}));
		// Tag 4 of the result is the record id as stored.
		return LittleEndian.getDouble(committed.get(4).get(0), 0);
	}

	/** An internal table (implicit record id) in the metabase with one string field. */
	static byte[] tableContent() throws IOException {
		return tableContent(STRING_TYPE, "NAME");
	}

	/** An internal table (implicit record id) in the metabase with fields of the type, ids from 1. */
	static byte[] tableContent(int type, String... names) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(content);
		// The table header is written before the fields. Tag 151 names the database node METABASE
		// (2).
		out.putEmpty(150);
		out.putInt32(1, 0);
		out.putEmpty(3);
		out.putDouble(151, METABASE);
		for (int i = 0; i < names.length; i++) {
			ByteArrayOutputStream field = new ByteArrayOutputStream();
			TaggedWriter f = new TaggedWriter(field);
			f.putInt32(1, STRING_FIELD + i);
			f.putInt32(2, type);
			f.putAnsi(3, names[i]);
			f.putAnsi(5, names[i]);
			f.putInt32(6, 100);
			f.flush();
			// Each field is an empty tag 10 followed by its description in tag 202. With NAME and
			// NOTE, the ids are 1 and 2.
			out.putEmpty(10);
			out.putRaw(202, field);
		}
		out.flush();
		return content.toByteArray();
	}

	/** The one value of a packed record: a string. */
	static String stringValue(byte[] packed) throws IOException {
		TaggedReader in = new TaggedReader(packed);
		// The first tag of a packed value is its type, here STRING_TYPE.
		assertTrue(in.next());
		assertEquals(STRING_TYPE, in.getCurrentTag());
		return in.getString();
	}

	static double addNode(AgentConnection client, int type, double parent, String name) throws Exception {
		return LittleEndian.getDouble(tags(RunningAgent.request(client, ADD_NODE, 0, out -> {
			out.putInt32(2, type);
			out.putDouble(3, parent);
			out.putAnsi(4, name);
		})).get(1).get(0), 0);
	}

	private byte[][] request(int code, double node, RunningAgent.Content content) throws Exception {
		return RunningAgent.request(client, code, node, content);
	}

	/** The tags of a tagged result (all its chunks, none when null), each with its values in order. */
	static Map<Integer, List<byte[]>> tags(byte[][] result) throws IOException {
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
