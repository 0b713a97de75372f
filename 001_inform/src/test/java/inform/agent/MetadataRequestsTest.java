package inform.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.net.AgentConnection;

/**
 * The metadata tree node jobs as a client runs them against a running agent: add a folder under
 * the root and a script node (a type with content) in it, read, get a ticket, rename, set and read content,
 * lock and unlock, delete to the trash and restore, read the history.
 */
class MetadataRequestsTest {

	/**
	 * These are the agent's request codes, and each must match the number the agent assigns to
	 * that job.
	 */
	private static final int GET_NODE_INFO = 1, ADD_NODE = 2, DELETE_NODE = 3, MODIFY_NODE = 4, GET_CHILDREN = 5, COPY_NODE = 6, EMPTY_TRASH = 7, RESTORE_NODE = 8,
			GET_NODE_CONTENT = 10, SET_NODE_CONTENT = 11, LOCK_NODE = 70, UNLOCK_NODE = 71, GET_NODE_HISTORY = 93, REPLACE_DEPENDENCIES = 98,
			GET_TICKET = 558;
	/**
	 * These are fixed node ids: 0 is the root, 1 is the trash and 11 is the safe-mode user.
	 */
	private static final int ROOT = 0, TRASH = 1, SAFE_MODE_USER = 11;
	/**
	 * Tag numbers are read per request, so TAG_CONTENT and TAG_TYPE can both be 2 without
	 * clashing.
	 */
	private static final int TAG_ID = 1, TAG_TYPE = 2, TAG_PARENT = 3, TAG_NAME = 4, TAG_REF = 7, TAG_COPY_MODE = 22, TAG_CONTENT = 2,
			TAG_HISTORY_ATTR_CHANGES = 3, TAG_HISTORY_ENTRY = 53, TAG_HISTORY_OPERATION = 7,
			TAG_TICKET_KEY = 2;

	/**
	 * Each test sets this before its first request, and request() uses it.
	 */
	private AgentConnection client;

	@Test
	@Timeout(90)
	void nodeJobs() throws Throwable {
		String name = "MetadataRequestsTest " + System.currentTimeMillis();
		try (RunningAgent agent = new RunningAgent()) {
			client = agent.login();
			// A second, separate client is needed to see the lock refuse someone else.
			AgentConnection other = agent.login();
			try {
				double folder = addNode(NodeType.FOLDER, ROOT, name);
				Map<Integer, List<byte[]>> info = tags(request(GET_NODE_INFO, folder, null));
				assertEquals(folder, doubleOf(info, TAG_ID));
				assertEquals(NodeType.FOLDER, LittleEndian.getInt(info.get(TAG_TYPE).get(0), 0));
				assertEquals(ROOT, doubleOf(info, TAG_PARENT));
				assertEquals(name, textOf(info, TAG_NAME));

				// a one-time ticket to the node, kept in MTD_TICKETS
				assertEquals(36, textOf(tags(request(GET_TICKET, folder, null)), TAG_TICKET_KEY).length());

				request(MODIFY_NODE, folder, out -> out.putAnsi(TAG_NAME, name + " renamed"));
				assertEquals(name + " renamed", textOf(tags(request(GET_NODE_INFO, folder, null)), TAG_NAME));

				double script = addNode(NodeType.SCRIPT, folder, "script");
				assertEquals(folder, doubleOf(tags(request(GET_NODE_INFO, script, null)), TAG_PARENT));
				byte[] content = "var answer = 42;".getBytes(StandardCharsets.UTF_8);
				request(SET_NODE_CONTENT, script, out -> out.putRaw(TAG_CONTENT, content));
				// The content comes back raw as the first chunk, not tagged, so it is compared
				// whole.
				assertArrayEquals(content, request(GET_NODE_CONTENT, script, null)[0]);

				// locked by this client: another client may not change the content until it is unlocked
				request(LOCK_NODE, script, null);
				request(LOCK_NODE, script, null); // a lock already held by this client is taken again
				byte[] changed = "var answer = 43;".getBytes(StandardCharsets.UTF_8);
				// The other client's change must fail while the lock is held. The message text is
				// checked, not only the exception type.
				Exception refused = assertThrows(InformException.class, () -> RunningAgent.request(other, SET_NODE_CONTENT,
						script, out -> out.putRaw(TAG_CONTENT, changed)));
				assertTrue(refused.getMessage().contains("заблокирован"), refused.getMessage());
				request(UNLOCK_NODE, script, null);
				// Once unlocked, the same change from the other client goes through.
				RunningAgent.request(other, SET_NODE_CONTENT, script, out -> out.putRaw(TAG_CONTENT, changed));
				assertArrayEquals(changed, request(GET_NODE_CONTENT, script, null)[0]);

				// Deleting moves the node under the trash. Restoring puts it back under its former
				// parent, the root.
				request(DELETE_NODE, folder, null);
				assertEquals(TRASH, doubleOf(tags(request(GET_NODE_INFO, folder, null)), TAG_PARENT));
				Map<Integer, List<byte[]>> restored = tags(request(RESTORE_NODE, folder, null));
				assertEquals(folder, doubleOf(restored, TAG_ID));
				assertEquals(ROOT, doubleOf(restored, TAG_PARENT));
				assertEquals(ROOT, doubleOf(tags(request(GET_NODE_INFO, folder, null)), TAG_PARENT));

				// history: the creation (1) and attribute changes (2) of the folder, the content change (4) of the script
				List<Integer> folderOps = historyOperations(folder);
				assertTrue(folderOps.contains(1) && folderOps.contains(2), folderOps.toString());
				assertTrue(historyOperations(script).contains(4));
			} finally {
				other.close();
				client.close();
			}
		}
	}

	/**
	 * A folder copied with its children (CopyNode, mode 0x20): the script with its content and the
	 * link to it are copied, and the link's copy leads to the script's copy; ReplaceNodeDependencies
	 * then points the link's copy at the original script.
	 */
	@Test
	@Timeout(90)
	void copyWithChildren() throws Throwable {
		String name = "CopyNode " + System.currentTimeMillis();
		try (RunningAgent agent = new RunningAgent()) {
			client = agent.login();
			try {
				double folder = addNode(NodeType.FOLDER, ROOT, name);
				double script = addNode(NodeType.SCRIPT, folder, "script");
				byte[] content = "var answer = 42;".getBytes(StandardCharsets.UTF_8);
				request(SET_NODE_CONTENT, script, out -> out.putRaw(TAG_CONTENT, content));
				double link = addNode(NodeType.SYMLINK, folder, "link", script);

				// Per the class comment above, mode 0x20 copies the folder together with its
				// children.
				double copy = doubleOf(tags(request(COPY_NODE, folder, out -> {
					out.putDouble(TAG_PARENT, ROOT);
					out.putAnsi(TAG_NAME, name + " copy");
					out.putInt32(TAG_COPY_MODE, 0x20);
				})), TAG_ID);
				Map<Integer, List<byte[]>> info = tags(request(GET_NODE_INFO, copy, null));
				assertEquals(name + " copy", textOf(info, TAG_NAME));
				Map<Integer, List<byte[]>> children = tags(request(GET_CHILDREN, copy, null));
				Map<String, Double> copies = new HashMap<>();
				// The answer holds parallel lists: the i-th name belongs to the i-th id.
				for (int i = 0; i < children.get(TAG_ID).size(); i++)
					copies.put(new String(children.get(TAG_NAME).get(i), TaggedWriter.ANSI), LittleEndian.getDouble(children.get(TAG_ID).get(i), 0));
				assertEquals(2, copies.size(), copies.toString());
				double scriptCopy = copies.get("script"), linkCopy = copies.get("link");
				assertTrue(scriptCopy != script && linkCopy != link);
				assertArrayEquals(content, request(GET_NODE_CONTENT, scriptCopy, null)[0]);
				assertEquals(scriptCopy, doubleOf(tags(request(GET_NODE_INFO, linkCopy, null)), TAG_REF));

				// the link's copy pointed back at the script: written to the metabase, seen when the cache is reloaded
				request(REPLACE_DEPENDENCIES, 0, out -> {
					out.putDouble(TAG_ID, scriptCopy);
					out.putDouble(TAG_ID, script);
					out.putDouble(TAG_ID, linkCopy);
				});
				// The change shows only after the cache reloads, so this polls; @Timeout(90)
				// bounds the wait.
				while (doubleOf(tags(request(GET_NODE_INFO, linkCopy, null)), TAG_REF) != script)
					Thread.sleep(100);
			} finally {
				client.close();
			}
		}
	}

	/**
	 * The trash emptied, which reloads the node cache: the safe-mode user is still a user of the
	 * cache, and a configuration of the user can be added under it.
	 */
	@Test
	@Timeout(90)
	void safeModeUserAfterReload() throws Throwable {
		try (RunningAgent agent = new RunningAgent()) {
			client = agent.login();
			try {
				double folder = addNode(NodeType.FOLDER, ROOT, "EmptyTrash " + System.currentTimeMillis());
				request(DELETE_NODE, folder, null);
				request(EMPTY_TRASH, TRASH, null);
				// the emptied node leaves the cache when the cache is reloaded
				while (true) {
					try {
						request(GET_NODE_INFO, folder, null);
					} catch (InformException ex) {
						break;
					}
					Thread.sleep(100);
				}
				assertEquals("admin", textOf(tags(request(GET_NODE_INFO, SAFE_MODE_USER, null)), TAG_NAME));
				// A nonzero id shows the node was added under the safe-mode user.
				assertTrue(addNode(NodeType.CONFIG, SAFE_MODE_USER, "conf") != 0);
			} finally {
				client.close();
			}
		}
	}

	private double addNode(int type, double parent, String name) throws Exception {
		return addNode(type, parent, name, 0);
	}

	private double addNode(int type, double parent, String name, double ref) throws Exception {
		return doubleOf(tags(request(ADD_NODE, 0, out -> {
			out.putInt32(TAG_TYPE, type);
			out.putDouble(TAG_PARENT, parent);
			out.putAnsi(TAG_NAME, name);
			// A ref of 0 means none, so tag 7 is sent only for links.
			if (ref != 0)
				out.putDouble(TAG_REF, ref);
		})), TAG_ID);
	}

	/** Operations of the history entries of the node, from the newest. */
	private List<Integer> historyOperations(double node) throws Exception {
		Map<Integer, List<byte[]>> history = tags(request(GET_NODE_HISTORY, node, out -> out.putEmpty(TAG_HISTORY_ATTR_CHANGES)));
		List<Integer> operations = new ArrayList<>();
		for (byte[] operation : history.get(TAG_HISTORY_OPERATION))
			operations.add(LittleEndian.getInt(operation, 0));
		// Each history entry must carry exactly one operation, and every id in the answer must be
		// this node.
		assertEquals(history.get(TAG_HISTORY_ENTRY).size(), operations.size());
		for (byte[] id : history.get(TAG_ID))
			assertEquals(node, LittleEndian.getDouble(id, 0));
		return operations;
	}

	private byte[][] request(int code, double node, RunningAgent.Content content) throws Exception {
		return RunningAgent.request(client, code, node, content);
	}

	/** The tags of a one-chunk tagged result, each with its values in order. */
	private static Map<Integer, List<byte[]>> tags(byte[][] result) throws IOException {
		// Only a single-chunk answer is accepted. Repeated tags keep their values in arrival
		// order.
		assertEquals(1, result.length);
		Map<Integer, List<byte[]>> tags = new HashMap<>();
		TaggedReader in = new TaggedReader(result[0]);
		while (in.next())
			tags.computeIfAbsent(in.getCurrentTag(), tag -> new ArrayList<>()).add(in.getRaw());
		return tags;
	}

	/**
	 * This takes the first value of the tag and throws if the tag is missing.
	 */
	private static double doubleOf(Map<Integer, List<byte[]>> tags, int tag) {
		return LittleEndian.getDouble(tags.get(tag).get(0), 0);
	}

	private static String textOf(Map<Integer, List<byte[]>> tags, int tag) {
		return new String(tags.get(tag).get(0), TaggedWriter.ANSI);
	}
}
