package inform.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import inform.adt.taggedio.TaggedReader;
import inform.agent.net.AgentConnection;

/**
 * The start: the agent runs from its main class with agent.ini on free ports against the
 * PostgreSQL server of this machine (see RunningAgent), answers a client logged in as the
 * safe-mode user and an HTTP request, and stops on SIGTERM.
 */
class AgentTest {

	private static final int RQ_GET_SERVER_INFO = 78;
	private static final int RQ_PING = 1024;

	@Test
	@Timeout(50)
	void agentStartsAnswersAClientAndHttpAndStops() throws Throwable {
		try (RunningAgent agent = new RunningAgent()) {
			AgentConnection connection = agent.login();
			try {
				// Ping: two chunks of 4 bytes numbered on from 0
				byte[][] chunks = RunningAgent.request(connection, RQ_PING, 0, out -> {
					out.putInt32(1, 4);
					out.putInt32(2, 2);
				});
				assertEquals(2, chunks.length);
				assertArrayEquals(new byte[] {0, 1, 2, 3}, chunks[0]);
				assertArrayEquals(new byte[] {4, 5, 6, 7}, chunks[1]);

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

			assertTrue(agent.stop());
			assertTrue(Files.readString(agent.log.toPath()).contains("agent stopped"));
		}
	}
}
