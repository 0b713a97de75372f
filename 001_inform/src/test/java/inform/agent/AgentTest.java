package inform.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.net.AgentConnection;

/**
 * The start: the agent runs from its main class with agent.ini on free ports against the
 * PostgreSQL server of this machine, answers a client logged in as the safe-mode user and an HTTP
 * request, and stops on SIGTERM. The agent runs in a process of its own: in the agent's own process
 * AgentConnection finds its session among the agent's clients and refuses the connection as one of
 * the agent to itself.
 */
class AgentTest {

	private static final int RQ_GET_SERVER_INFO = 78;
	private static final int RQ_PING = 1024;

	@Test
	@Timeout(50)
	void agentStartsAnswersAClientAndHttpAndStops() throws Throwable {
		int clientPort = freePort();
		int httpPort = freePort();
		List<String> ini = new ArrayList<>();
		for (String line : Files.readAllLines(new File("agent.ini").toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("client_connection_port="))
				line = "client_connection_port=" + clientPort;
			else if (line.startsWith("http_port="))
				line = "http_port=" + httpPort;
			else if (line.startsWith("log_folder_path="))
				line = "log_folder_path=target/log-test";
			ini.add(line);
		}
		File iniFile = new File("target/agent-test.ini");
		Files.write(iniFile.toPath(), ini, StandardCharsets.UTF_8);

		File log = new File("target/log-test/agent.log");
		log.delete();
		System.loadLibrary("informagent");
		Process agent = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				Agent.class.getName(), iniFile.getPath())
				.redirectErrorStream(true).redirectOutput(new File("target/agent-test.out")).start();
		try {
			// the HTTP server starts last
			waitForPort(agent, httpPort);
			AgentConnection connection = new AgentConnection(null, new InetSocketAddress("127.0.0.1", clientPort),
					"agent", "admin", "", 0);
			try {
				// Ping: two chunks of 4 bytes numbered on from 0
				ByteArrayOutputStream params = new ByteArrayOutputStream();
				TaggedWriter out = new TaggedWriter(params);
				out.putInt32(1, 4);
				out.putInt32(2, 2);
				out.flush();
				AgentConnection.Request ping = new AgentConnection.Request(RQ_PING);
				ping.setParams(Arrays.copyOf(params.internalBuffer(), params.size()));
				connection.request(ping);
				connection.waitForResult();
				byte[][] chunks = ping.getResult();
				assertEquals(2, chunks.length);
				assertArrayEquals(new byte[] {0, 1, 2, 3}, chunks[0]);
				assertArrayEquals(new byte[] {4, 5, 6, 7}, chunks[1]);

				AgentConnection.Request info = new AgentConnection.Request(RQ_GET_SERVER_INFO);
				connection.request(info);
				connection.waitForResult();
				TaggedReader in = new TaggedReader(info.getResult()[0]);
				assertTrue(in.next());
				assertEquals(1, in.getCurrentTag());
				String text = in.getAnsi();
				assertTrue(text.contains("metabase PostgreSQL //127.0.0.1:5432/test"), text);
			} finally {
				connection.close();
			}

			HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/").openConnection();
			assertEquals(200, http.getResponseCode());
			String page;
			try (InputStream body = http.getInputStream()) {
				page = new String(body.readAllBytes(), StandardCharsets.UTF_8);
			}
			assertTrue(page.contains("работает"), page);
			assertTrue(page.contains("<td>" + clientPort + "</td>"), page);
		} finally {
			agent.destroy();
		}
		assertTrue(agent.waitFor(20, TimeUnit.SECONDS));
		assertTrue(Files.readString(log.toPath()).contains("agent stopped"));
	}

	/**
	 * Waits until the agent takes connections on the port; fails when its process ends first.
	 */
	private static void waitForPort(Process agent, int port) throws Exception {
		while (true) {
			assertTrue(agent.isAlive(), "the agent has stopped, see target/agent-test.out and target/log-test/agent.log");
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (ConnectException ex) {
				Thread.sleep(200);
			}
		}
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
