package inform.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.net.AgentConnection;
import inform.agent.scripts.License;

/**
 * The start: the agent runs from its main class with agent.ini on free ports against the
 * PostgreSQL server of this machine (see RunningAgent), answers a client logged in as the
 * safe-mode user and an HTTP request, and stops on SIGTERM.
 */
class AgentTest {

	/**
	 * Request codes and the node id of lost-and-found, as the agent numbers them.
	 */
	private static final int RQ_GET_SERVER_INFO = 78;
	private static final int RQ_PING = 1024, RQ_GET_NODE_INFO = 1, LOST_AND_FOUND = 9;

	@Test
	@Timeout(50)
	void agentStartsAnswersAClientAndHttpAndStops() throws Throwable {
		// Closing RunningAgent ends the agent even when an assertion fails first.
		try (RunningAgent agent = new RunningAgent()) {
			AgentConnection connection = agent.login();
			try {
				// Ping: two chunks of 4 bytes numbered on from 0
				byte[][] chunks = RunningAgent.request(connection, RQ_PING, 0, out -> {
					// Tag 1 is the size of each chunk and tag 2 the number of chunks: 2 chunks of
					// 4 bytes hold 0..3 and 4..7.
					out.putInt32(1, 4);
					out.putInt32(2, 2);
				});
				assertEquals(2, chunks.length);
				assertArrayEquals(new byte[] {0, 1, 2, 3}, chunks[0]);
				assertArrayEquals(new byte[] {4, 5, 6, 7}, chunks[1]);

				// The server info comes back in one chunk, with its text in tag 1.
				TaggedReader in = new TaggedReader(RunningAgent.request(connection, RQ_GET_SERVER_INFO, 0, null)[0]);
				assertTrue(in.next());
				assertEquals(1, in.getCurrentTag());
				String text = in.getAnsi();
				assertTrue(text.contains("metabase PostgreSQL //127.0.0.1:5432/test"), text);
			} finally {
				connection.close();
			}

			HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + agent.httpPort + "/").openConnection();
			assertEquals(200, http.getResponseCode());
			String page;
			try (InputStream body = http.getInputStream()) {
				page = new String(body.readAllBytes(), StandardCharsets.UTF_8);
			}
			assertTrue(page.contains("работает"), page);
			assertTrue(page.contains("<td>" + agent.clientPort + "</td>"), page);

			// The agent must stop before the log is read, so that the stop message is already
			// written.
			assertTrue(agent.stop());
			assertTrue(Files.readString(agent.log.toPath()).contains("agent stopped"));
		}
	}

	/**
	 * A node of the metabase whose parent is missing does not stop the start: the node cache makes
	 * the lost-and-found node (9) for it, also while the server node has no children.
	 */
	@Test
	@Timeout(50)
	void nodeWithoutParentGoesToLostAndFound() throws Throwable {
		// A time-based id keeps this row apart from other runs. orphan + 1 is taken as an id no
		// node has, so the node has no parent.
		double orphan = System.currentTimeMillis();
		try (Connection metabase = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
			try (PreparedStatement insert = metabase.prepareStatement("insert into mtd_tree (id, parent_id, node_type, node_name) values (?, ?, ?, ?)")) {
				insert.setDouble(1, orphan);
				insert.setDouble(2, orphan + 1);
				insert.setInt(3, NodeType.FOLDER);
				insert.setString(4, "AgentTest orphan");
				insert.executeUpdate();
			}
			try (RunningAgent agent = new RunningAgent()) {
				AgentConnection connection = agent.login();
				try {
					TaggedReader info = new TaggedReader(RunningAgent.request(connection, RQ_GET_NODE_INFO, LOST_AND_FOUND, null)[0]);
					// Every tag before 4 is read with getRaw so the reader moves past it. Tag 4
					// holds the node's name.
					while (info.next() && info.getCurrentTag() != 4)
						info.getRaw();
					assertEquals("lost+found", info.getAnsi());
				} finally {
					connection.close();
				}
			} finally {
				// The orphan row is deleted even when the test fails, so later agent starts
				// against the same database do not meet it.
				try (PreparedStatement delete = metabase.prepareStatement("delete from mtd_tree where id = ?")) {
					delete.setDouble(1, orphan);
					delete.executeUpdate();
				}
			}
		}
	}

	/**
	 * A licence file without the maker's signature is refused: the client limit stays 2, so a third
	 * connection is not let in.
	 */
	@Test
	@Timeout(50)
	void unsignedLicenceKeepsTheLimitOfTwoClients() throws Throwable {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		out.putRaw(License.TAG_LICENCE_FILE_CONTENT, "10 clients".getBytes(StandardCharsets.US_ASCII));
		// The signature tag is present, so the refusal comes from the signature check, not from a
		// missing tag.
		out.putRaw(License.TAG_LICENCE_FILE_SIGNATURE, new byte[64]);
		out.flush();
		File licence = new File("target/licence-test.txt");
		Files.writeString(licence.toPath(), Base64.getEncoder().encodeToString(data.toByteArray()), StandardCharsets.US_ASCII);
		try (RunningAgent agent = new RunningAgent("license_path=" + licence.getPath())) {
			AgentConnection first = agent.login();
			AgentConnection second = agent.login();
			try {
				// If the third login wrongly succeeds, close() ends that connection before
				// assertThrows fails.
				Exception refused = assertThrows(Exception.class, () -> agent.login().close());
				assertTrue(String.valueOf(refused.getMessage()).contains("Превышено максимальное количество подключений"), refused.toString());
			} finally {
				second.close();
				first.close();
			}
		}
	}
}
