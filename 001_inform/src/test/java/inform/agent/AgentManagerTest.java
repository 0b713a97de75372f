package inform.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.net.AgentConnection;
import inform.agent.net.ClientProtocol;

/**
 * The agent manager's connection: a client that logs in (the ordinary login of the safe-mode user)
 * with tagLoginToAgentManager sends the manager's requests: GetAgentInfo answers who the agent is
 * and its client count, KillClient ends another connected client.
 */
class AgentManagerTest {

	private static final int GET_AGENT_INFO = 5, KILL_CLIENT = 8, PING = 1024;

	@Test
	@Timeout(60)
	void managerGetsAgentInfoAndKillsAClient() throws Throwable {
		try (RunningAgent agent = new RunningAgent()) {
			AgentConnection other = agent.login();
			try (ManagerConnection manager = new ManagerConnection(agent.clientPort)) {
				Map<Integer, byte[]> info = manager.request(GET_AGENT_INFO, new byte[0]);
				// getString needs a framed value, hence tag() around the raw bytes.
				assertEquals("Агент", new TaggedReader(tag(info, ClientProtocol.tagAgentName)).getString(ClientProtocol.tagAgentName));
				// Two clients: the other one and the manager itself.
				assertEquals(2, LittleEndian.getInt(info.get(ClientProtocol.tagAgentClientCount), 0));

				// the other client logged in just before the manager
				int otherId = manager.clientId - 1;
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				TaggedWriter kill = new TaggedWriter(content);
				// otherId assumes the agent numbers clients consecutively in login order.
				kill.putInt32(ClientProtocol.tagConnectedClientID, otherId);
				kill.flush();
				assertTrue(manager.request(KILL_CLIENT, content.toByteArray()).containsKey(ClientProtocol.tagCmdProcessed));
				// A request on the killed connection must fail.
				assertThrows(Exception.class, () -> RunningAgent.request(other, PING, 0, out -> {
					out.putInt32(1, 4);
					out.putInt32(2, 1);
				}));
			} finally {
				try {
					other.close();
				} catch (Exception ex) {
					// killed: its connection is gone
				}
			}
		}
	}

	/** The value of the tag, framed again as a tagged value (for the readers of strings). */
	private static byte[] tag(Map<Integer, byte[]> tags, int tag) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		out.putRaw(tag, tags.get(tag));
		out.flush();
		return data.toByteArray();
	}

	/** A connection that logs in as the manager (tags as AgentConnection sends them, and 64). */
	private static final class ManagerConnection implements AutoCloseable {
		private final Socket socket;
		private final TaggedWriter out;
		private final TaggedReader in;
		final int clientId;
		private int requestId;

		ManagerConnection(int port) throws Exception {
			// The agent runs on this machine, on its client port.
			socket = new Socket("127.0.0.1", port);
			out = new TaggedWriter(socket.getOutputStream());
			in = new TaggedReader(socket.getInputStream());
			out.putSignature();
			out.putInt32(7, AgentConnection.CLIENT_AGENT_PROTOCOL_VERSION);
			out.putInt32(30, -1);
			out.putAnsi(20, "admin");
			out.putRaw(71, VersionInfo.getBinary(AgentJARVersion.MAJOR, AgentJARVersion.MINOR, AgentJARVersion.RELEASE));
			out.putEmpty(ClientProtocol.tagLoginToAgentManager);
			out.putAnsi(14, "agent");
			out.putEmpty(9);
			out.flush();
			byte[] salt = null;
			int id = 0;
			// Login answers end at tag 29: 11 carries an error text, 22 the salt, 24 the key to
			// answer, 30 this client's id; other tags are skipped.
			while (in.next() && in.getCurrentTag() != 29) {
				switch (in.getCurrentTag()) {
				case 11:
					throw new AssertionError(in.getAnsi());
				case 22:
					salt = in.getRaw();
					break;
				case 24: {
					// md5(md5(user:salt:password) + ':' + key), the password is empty
					MessageDigest md = MessageDigest.getInstance("MD5");
					md.update("admin:".getBytes(TaggedWriter.ANSI));
					md.update(salt);
					md.update((byte) ':');
					// digest() returns MD5("admin:" + salt + ":") and resets md, so the same
					// object then hashes that result, ":" and the key.
					md.update(md.digest());
					md.update((byte) ':');
					md.update(in.getRaw());
					out.putRaw(21, md.digest());
					out.putEmpty(9);
					out.flush();
					break;
				}
				case 30:
					id = in.getInt();
					break;
				default:
					in.getRaw();
				}
			}
			// Consumes tag 29's value so the next read starts on the answers.
			in.getRaw();
			clientId = id;
		}

		/** Sends a manager's request and returns the tags of its answer; an error answer fails. */
		Map<Integer, byte[]> request(int type, byte[] content) throws Exception {
			// 20 little-endian bytes: the request id at 0 (starting at 1), the type at 4, a double
			// 0 at 8 and an int 0 at 16.
			ByteBuffer header = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
			header.putInt(0, ++requestId).putInt(4, type).putDouble(8, 0).putInt(16, 0);
			out.putRaw(1, header.array());
			out.putRaw(3, content);
			out.flush();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			// If the stream ends before tag 4, whatever was collected so far is returned.
			while (in.next()) {
				int tag = in.getCurrentTag();
				byte[] value = in.getRaw();
				// Tag 3 chunks are joined, 5 is an error answer and 4 ends the answer; other tags
				// are skipped.
				if (tag == 3)
					result.write(value);
				else if (tag == 5)
					throw new AssertionError("error answer to the manager's request " + type);
				else if (tag == 4)
					break;
			}
			Map<Integer, byte[]> tags = new HashMap<>();
			TaggedReader answer = new TaggedReader(result.toByteArray());
			while (answer.next())
				tags.put(answer.getCurrentTag(), answer.getRaw());
			return tags;
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
