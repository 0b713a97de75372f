package inform.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.net.AgentConnection;

/**
 * The replication job as a client runs it against a running agent: a replication node (type 22)
 * taking a folder with its children, executed through a channel node (type 53) to the client
 * (ExecuteReplication, the replica streamed back in packed chunks), then the replica applied back
 * through the receiver node (type 23) of the channel with ApplyReplica as a client sends it: the
 * node renamed after the export gets its replicated name back.
 */
class ReplicationTest {

	/**
	 * These are the agent's request codes, and each must match the number the agent assigns to
	 * that job.
	 */
	private static final int GET_NODE_INFO = 1, ADD_NODE = 2, MODIFY_NODE = 4, SET_NODE_CONTENT = 11,
			EXECUTE_REPLICATION = 511, APPLY_REPLICA = 512;
	private static final int ROOT = 0;
	private static final int TAG_TYPE = 2, TAG_PARENT = 3, TAG_NAME = 4, TAG_CONTENT = 2;
	// replication node content: source node 1 .. 2 with its options (childDependency = 1)
	private static final int TAG_REPL_NODE_BEGIN = 1, TAG_REPL_NODE_END = 2, TAG_REPL_NODE_OPTIONS = 7, OPT_CHILD_DEPENDENCY = 1;
	// channel node content: the receiver node
	private static final int TAG_REPL_RECEIVER_ID = 29;
	// ExecuteReplication: the whole replication node to the client
	private static final int TAG_RR_REPLICATE_ALL_TO_FILE = 6;
	// replica stream: node id and name of a metadata record
	private static final int TAG_REPLICA_MTD_ID = 1, TAG_REPLICA_MTD_NAME = 4, TAG_REPLICA_END = 99;

	private AgentConnection client;

	@Test
	@Timeout(120)
	void replicaToClientAndBack() throws Throwable {
		String name = "ReplicationTest " + System.currentTimeMillis();
		try (RunningAgent agent = new RunningAgent()) {
			client = agent.login();
			try {
				double folder = addNode(NodeType.FOLDER, ROOT, name);
				double script = addNode(NodeType.SCRIPT, folder, name + " script");
				request(SET_NODE_CONTENT, script, out -> out.putRaw(TAG_CONTENT, "var answer = 42;".getBytes(TaggedWriter.ANSI)));

				double service = addNode(NodeType.FOLDER, ROOT, name + " service");
				double receiver = addNode(NodeType.IMPORT, service, "receiver");
				double replication = addNode(NodeType.REPLICA, service, "replication");
				request(SET_NODE_CONTENT, replication, out -> out.putRaw(TAG_CONTENT, content(w -> {
					w.putEmpty(TAG_REPL_NODE_BEGIN);
					// Between tags 1 and 2, tag 151 carries the id of the source node.
					w.putDouble(151, folder);
					// With child dependency, the script inside the folder is exported too.
					w.putInt32(TAG_REPL_NODE_OPTIONS, OPT_CHILD_DEPENDENCY);
					w.putEmpty(TAG_REPL_NODE_END);
				})));
				double channel = addNode(NodeType.CHANNEL_OF_REPLICA, service, "channel");
				request(SET_NODE_CONTENT, channel, out -> out.putRaw(TAG_CONTENT, content(w -> {
					// The empty tag 29 is followed by tag 151 holding the receiver node of the
					// channel.
					w.putEmpty(TAG_REPL_RECEIVER_ID);
					w.putDouble(151, receiver);
				})));

				// the replica comes back in chunks, each a deflate stream of its own
				byte[][] replica = request(EXECUTE_REPLICATION, channel, out -> out.putDouble(TAG_RR_REPLICATE_ALL_TO_FILE, replication));
				assertNotNull(replica);
				List<String> names = new ArrayList<>();
				List<Double> ids = new ArrayList<>();
				boolean ended = false;
				for (byte[] chunk : replica) {
					TaggedReader in = new TaggedReader(new InflaterInputStream(new ByteArrayInputStream(chunk)));
					while (in.next()) {
						// Other tags are skipped. The end tag may arrive in any chunk, so "ended"
						// is checked only after all of them.
						switch (in.getCurrentTag()) {
							case TAG_REPLICA_MTD_ID:
								ids.add(in.getDouble());
								break;
							case TAG_REPLICA_MTD_NAME:
								names.add(new String(in.getRaw(), TaggedWriter.ANSI));
								break;
							case TAG_REPLICA_END:
								ended = true;
								break;
						}
					}
				}
				assertTrue(ended, "no end of replica");
				assertTrue(ids.contains(folder) && ids.contains(script), ids.toString());
				assertTrue(names.contains(name) && names.contains(name + " script"), names.toString());

				// renamed after the export: applying the replica gives the name back
				request(MODIFY_NODE, script, out -> out.putAnsi(TAG_NAME, name + " renamed"));
				assertEquals(name + " renamed", nameOf(script));
				// This follows the order a client uses: the first chunk goes as the request's
				// parameters, then the remaining chunks, then the end mark, then the wait for the
				// result.
				AgentConnection.Request apply = new AgentConnection.Request(APPLY_REPLICA, receiver);
				apply.setParams(replica[0]);
				client.request(apply);
				for (int i = 1; i < replica.length; i++)
					client.sendChunk(replica[i]);
				client.sendEndOfChunks();
				client.waitForResult();
				assertEquals(name + " script", nameOf(script));
			} finally {
				client.close();
			}
		}
	}

	/**
	 * A server module makes a full replica of the replication node into a file through the channel
	 * and loads that file in the same module: each metabase connection stays its thread's own (the
	 * engine that applied the replica closed its connection before its manager let it go).
	 */
	@Test
	@Timeout(120)
	void replicaFileMadeAndLoadedInOneModule() throws Throwable {
		String name = "ReplicationTest file " + System.currentTimeMillis();
		// The path is absolute because the agent, not this process, writes and reads the file. It
		// is deleted first so a file left by an earlier run cannot be loaded.
		File file = new File("target/replication-test.replica").getAbsoluteFile();
		file.delete();
		try (RunningAgent agent = new RunningAgent()) {
			client = agent.login();
			try {
				double folder = addNode(NodeType.FOLDER, ROOT, name);
				double service = addNode(NodeType.FOLDER, ROOT, name + " service");
				double receiver = addNode(NodeType.IMPORT, service, "receiver");
				double replication = addNode(NodeType.REPLICA, service, "replication");
				request(SET_NODE_CONTENT, replication, out -> out.putRaw(TAG_CONTENT, content(w -> {
					w.putEmpty(TAG_REPL_NODE_BEGIN);
					w.putDouble(151, folder);
					w.putEmpty(TAG_REPL_NODE_END);
				})));
				double channel = addNode(NodeType.CHANNEL_OF_REPLICA, service, "channel");
				request(SET_NODE_CONTENT, channel, out -> out.putRaw(TAG_CONTENT, content(w -> {
					w.putEmpty(TAG_REPL_RECEIVER_ID);
					w.putDouble(151, receiver);
				})));
				// The file path reaches the script as parameters.who.value. Ids are cast to long
				// so they appear in the script text as integers.
				assertEquals("applied", ServerTaskTest.runModule(client, "function run() {\n"
						+ " var replica = Replications.createReplica();\n"
						+ " replica.chanelID = " + (long) channel + ";\n"
						+ " replica.sourceID = " + (long) replication + ";\n"
						+ " replica.fullReplica = true;\n"
						+ " replica.fileName = parameters.who.value;\n"
						+ " replica.execute();\n"
						+ " Replications.loadReplicationFile(parameters.who.value);\n"
						+ " return 'applied';\n"
						+ "}", file.getPath()));
			} finally {
				client.close();
			}
		}
		// The log is read after the agent has stopped. The database connection-closed message must
		// not appear in it.
		assertTrue(!Files.readString(new File("target/log-test/agent.log").toPath()).contains("Подключение к БД закрыто"));
	}

	private double addNode(int type, double parent, String name) throws Exception {
		byte[][] result = request(ADD_NODE, 0, out -> {
			out.putInt32(TAG_TYPE, type);
			out.putDouble(TAG_PARENT, parent);
			out.putAnsi(TAG_NAME, name);
		});
		TaggedReader in = new TaggedReader(result[0]);
		while (in.next())
			if (in.getCurrentTag() == 1)
				return in.getDouble();
		throw new AssertionError("no id of the added node " + name);
	}

	private String nameOf(double node) throws Exception {
		TaggedReader in = new TaggedReader(request(GET_NODE_INFO, node, null)[0]);
		while (in.next())
			if (in.getCurrentTag() == TAG_NAME)
				return new String(in.getRaw(), TaggedWriter.ANSI);
		throw new AssertionError("no name of the node");
	}

	private byte[][] request(int code, double node, RunningAgent.Content content) throws Exception {
		return RunningAgent.request(client, code, node, content);
	}

	private static byte[] content(RunningAgent.Content content) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		content.write(out);
		out.flush();
		// The buffer may be larger than what was written, so only the first size() bytes are kept.
		return Arrays.copyOf(data.internalBuffer(), data.size());
	}
}
