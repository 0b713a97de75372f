package inform.agent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.net.AgentConnection;

/**
 * The agent run from its main class with agent.ini on free ports against the PostgreSQL server of
 * this machine, in a process of its own: in the agent's own process AgentConnection finds its
 * session among the agent's clients and refuses the connection as one of the agent to itself.
 * The agent logs to target/log-test/agent.log; its output goes to target/agent-test.out.
 */
final class RunningAgent implements AutoCloseable {

	/** Tagged request content, written by the caller. */
	interface Content {
		void write(TaggedWriter out) throws IOException;
	}

	final int clientPort;
	final int httpPort;
	final File log = new File("target/log-test/agent.log");
	private final Process process;

	/**
	 * Starts the agent and waits until its HTTP server (started last) takes connections; extraIni
	 * lines (name=value) are added to agent.ini's.
	 */
	RunningAgent(String... extraIni) throws Exception {
		clientPort = freePort();
		httpPort = freePort();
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
		ini.addAll(Arrays.asList(extraIni));
		File iniFile = new File("target/agent-test.ini");
		Files.write(iniFile.toPath(), ini, StandardCharsets.UTF_8);

		// Removes the last run's log so that the log holds only this agent's lines.
		log.delete();
		// Fails here, in the test's process, when informagent is not on java.library.path, the
		// same path the agent gets below.
		System.loadLibrary("informagent");
		// The agent runs on the same JVM, class path and library path as the tests.
		process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				Agent.class.getName(), iniFile.getPath())
				.redirectErrorStream(true).redirectOutput(new File("target/agent-test.out")).start();
		try {
			// The HTTP server is started last, so once it takes connections the client port is
			// open too.
			waitForPort(httpPort);
		} catch (Throwable ex) {
			// close() is never called when the constructor throws, so the process is ended here.
			process.destroy();
			throw ex;
		}
	}

	/** Logs in as the safe-mode user admin. */
	AgentConnection login() throws Exception {
		return new AgentConnection(null, new InetSocketAddress("127.0.0.1", clientPort), "agent", "admin", "", 0);
	}

	/** Sends a request and waits for its result: the chunks of data, null when there are none. */
	static byte[][] request(AgentConnection connection, int code, double nodeId, Content content) throws Exception {
		AgentConnection.Request request = new AgentConnection.Request(code, nodeId);
		if (content != null) {
			ByteArrayOutputStream params = new ByteArrayOutputStream();
			TaggedWriter out = new TaggedWriter(params);
			content.write(out);
			out.flush();
			// Only the bytes written are sent, not the whole internal buffer.
			request.setParams(Arrays.copyOf(params.internalBuffer(), params.size()));
		}
		connection.request(request);
		connection.waitForResult();
		return request.getResult();
	}

	/** Stops the agent with SIGTERM; true when its process ended within 20 seconds. */
	boolean stop() throws InterruptedException {
		process.destroy();
		return process.waitFor(20, TimeUnit.SECONDS);
	}

	@Override
	public void close() throws InterruptedException {
		// The agent gets 20 seconds to end after SIGTERM before it is killed.
		if (process.isAlive() && !stop())
			process.destroyForcibly();
	}

	/** Waits until the agent takes connections on the port; fails when its process ends first. */
	private void waitForPort(int port) throws Exception {
		while (true) {
			// Checked on every round, so an agent that dies at startup fails the test within 200
			// ms instead of at the test's timeout.
			assertTrue(process.isAlive(), "the agent has stopped, see target/agent-test.out and target/log-test/agent.log");
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (ConnectException ex) {
				Thread.sleep(200);
			}
		}
	}

	private static int freePort() throws Exception {
		// Port 0 makes the system pick a free port; the socket is closed on return so the agent
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
