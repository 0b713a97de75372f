package inform.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import inform.adt.LittleEndian;
import inform.agent.files.BFS;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.net.AgentConnection;

/**
 * A personal database session as a client uses it: a record committed inside the session is not
 * seen outside it until the session's transaction is committed; a rollback drops it. And a blob
 * file uploaded for a FILE field (storage "files" of agent.ini), bound to a record by its path in
 * the storage and downloaded back.
 */
class DataSessionTest {

	private static final int ADD_NODE = 2, DELETE_NODE = 3, SET_NODE_CONTENT = 11, CREATE_SESSION = 24, CLOSE_SESSION = 25,
			GET_RECORD_CONTENT = 30, COMMIT = 32, COMMIT_TRANSACTION = 51, ROLLBACK_TRANSACTION = 52, UPLOAD_BLOB_FILE = 520,
			DOWNLOAD_BLOB_FILE = 522;
	private static final int ROOT = 0, METABASE = 2;
	/**
	 * Field ids are 1 and 2, in the order tableContent writes the fields.
	 */
	private static final int STRING_TYPE = 4, FILE_TYPE = 10, STRING_FIELD = 1, FILE_FIELD = 2;
	/** The extra request header: the number of the personal session (net.ClientProtocol). */
	private static final int TAG_REQUEST_EXTRA_HEADER = 123;

	private AgentConnection client;

	@Test
	@Timeout(90)
	void transactionOfAPersonalSessionAndABlobFileRoundTrip() throws Throwable {
		String name = "DataSessionTest " + System.currentTimeMillis();
		// the root of the blob storage "files" of agent.ini: the agent does not make it itself
		new File("target/blobfs").mkdirs();
		try (RunningAgent agent = new RunningAgent()) {
			client = agent.login();
			try {
				double folder = addNode(NodeType.FOLDER, ROOT, name);
				double table = addNode(NodeType.TABLE, folder, "table");
				// Session -1 sends a plain request, outside any personal session.
				request(SET_NODE_CONTENT, table, -1, out -> out.putRaw(2, tableContent()));
				personalSession(table);
				blobFile(table);
				request(DELETE_NODE, folder, -1, null);
			} finally {
				client.close();
			}
		}
	}

	private void personalSession(double table) throws Exception {

				// The session number comes back in tag 1 as a 4-byte little-endian int.
				int session = LittleEndian.getInt(tags(request(CREATE_SESSION, 0, -1, null)).get(1).get(0), 0);
				assertTrue(session > 0);

				// appended in the session and rolled back: not there
				double dropped = commit(table, session, "rolled back " + System.nanoTime());
				assertNotEquals(0, dropped);
				// Reading with session -1 looks from outside the session.
				assertNull(record(table, dropped), "not seen outside the session before its commit");
				request(ROLLBACK_TRANSACTION, 0, session, null);
				assertNull(record(table, dropped), "rolled back");

				// appended in the session and committed: there
				String value = "committed " + System.nanoTime();
				double kept = commit(table, session, value);
				assertNull(record(table, kept), "not seen outside the session before its commit");
				request(COMMIT_TRANSACTION, 0, session, null);
				assertEquals(value, stringValue(record(table, kept)));

				request(CLOSE_SESSION, 0, session, null);
	}

	/**
	 * Uploads a file for the FILE field into the storage's temp folder, commits a record whose
	 * field holds that file's path in the storage, and downloads the record's file in two chunks.
	 */
	private void blobFile(double table) throws Exception {
		// The data is repeated so the file is long enough to come back in two chunks.
		byte[] data = ("файл " + System.nanoTime() + " ").repeat(50).getBytes(StandardCharsets.UTF_8);
		// The same SHA-1 digest is sent as the hash sum and names the uploaded file in the temp
		// folder.
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
		Map<Integer, List<byte[]>> uploaded = tags(request(UPLOAD_BLOB_FILE, table, -1, out -> {
			out.putInt32(BFS.TAG_FIELD_ID, FILE_FIELD);
			out.putRaw(BFS.TAG_HASHSUM, digest);
			// The whole file goes in one chunk, so both the progress and the size end at
			// data.length.
			out.putInt64(BFS.TAG_FILE_SIZE, data.length);
			out.putRaw(BFS.TAG_CHUNK_DATA, data);
		}));
		assertEquals(data.length, longValue(uploaded.get(BFS.TAG_PROGRESS).get(0), 0));
		assertEquals(data.length, longValue(uploaded.get(BFS.TAG_FILE_SIZE).get(0), 0));

		double recordId = LittleEndian.getDouble(tags(request(COMMIT, table, -1, out -> {
			out.putInt32(21, 1);
			out.putDouble(1, 0);
			out.putInt32(3, FILE_FIELD);
			// The field holds the file's path in the storage, built from the digest the upload was
			// sent with.
			out.putString(14, "temp/" + BinFileName.binToString(digest));
		})).get(4).get(0), 0);

		// Half the length plus one gives exactly two chunks. With 1001 bytes the chunks are 501
		// and 500; with 1000 bytes they are 501 and 499.
		int chunk = data.length / 2 + 1;
		Map<Integer, List<byte[]>> downloaded = tags(request(DOWNLOAD_BLOB_FILE, table, -1, out -> {
			out.putInt32(BFS.TAG_FIELD_ID, FILE_FIELD);
			out.putDouble(BFS.TAG_RECORD_ID, recordId);
			out.putInt32(BFS.TAG_CHUNK_SIZE, chunk);
		}));
		assertEquals(data.length, longValue(downloaded.get(BFS.TAG_FILE_SIZE).get(0), 0));
		List<byte[]> chunks = downloaded.get(BFS.TAG_CHUNK_DATA);
		assertEquals(2, chunks.size());
		// The second chunk starts where the first one ends, at offset chunk.
		assertEquals(chunk, longValue(downloaded.get(BFS.TAG_CHUNK_OFFSET).get(1), 0));
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		for (byte[] c : chunks)
			file.write(c);
		assertTrue(Arrays.equals(data, file.toByteArray()), "the downloaded file is the uploaded one");
	}

	/** Appends a record with the string value in the personal session; its record id. */
	private double commit(double table, int session, String value) throws Exception {
		return LittleEndian.getDouble(tags(request(COMMIT, table, session, out -> {
			out.putInt32(21, 1);
			out.putDouble(1, 0);
			out.putInt32(3, STRING_FIELD);
			out.putString(14, value);
		})).get(4).get(0), 0);
	}

	/** The packed value of the record read outside any session, null when there is no record. */
	private byte[] record(double table, double recordId) throws Exception {
		List<byte[]> values = tags(request(GET_RECORD_CONTENT, table, -1, out -> out.putDouble(1, recordId))).get(2);
		return values == null ? null : values.get(0);
	}

	/**
	 * An internal table (implicit record id) in the metabase with a string field and a FILE field
	 * stored in "files".
	 */
	private static byte[] tableContent() throws IOException {
		ByteArrayOutputStream field = new ByteArrayOutputStream();
		TaggedWriter f = new TaggedWriter(field);
		f.putInt32(1, STRING_FIELD);
		f.putInt32(2, STRING_TYPE);
		f.putAnsi(3, "NAME");
		f.putAnsi(5, "NAME");
		f.putInt32(6, 100);
		f.flush();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		f = new TaggedWriter(file);
		f.putInt32(1, FILE_FIELD);
		f.putInt32(2, FILE_TYPE);
		f.putAnsi(3, "DOC");
		f.putAnsi(5, "DOC");
		f.putInt32(6, 255);
		f.putAnsi(17, "files");
		f.flush();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(content);
		out.putEmpty(150);
		out.putInt32(1, 0);
		out.putEmpty(3);
		out.putDouble(151, METABASE);
		out.putEmpty(10);
		out.putRaw(202, field);
		out.putEmpty(10);
		out.putRaw(202, file);
		out.flush();
		return content.toByteArray();
	}

	private static String stringValue(byte[] packed) throws IOException {
		assertTrue(packed != null, "the record is there");
		TaggedReader in = new TaggedReader(packed);
		assertTrue(in.next());
		assertEquals(STRING_TYPE, in.getCurrentTag());
		return in.getString();
	}

	private double addNode(int type, double parent, String name) throws Exception {
		return LittleEndian.getDouble(tags(request(ADD_NODE, 0, -1, out -> {
			out.putInt32(2, type);
			out.putDouble(3, parent);
			out.putAnsi(4, name);
		})).get(1).get(0), 0);
	}

	/**
	 * Sends a request, in the personal session when session is not -1, and waits for its result.
	 * AgentConnection has no way to send the extra header (tag 123, between the header and the
	 * content), so a request in a session is written here on its socket, as AgentConnection.request
	 * writes one, with the extra header added.
	 */
	private byte[][] request(int code, double node, int session, RunningAgent.Content content) throws Exception {
		if (session == -1)
			return RunningAgent.request(client, code, node, content);
		// With no content, the request still carries an empty tag 3.
		byte[] params = new byte[0];
		if (content != null) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			TaggedWriter out = new TaggedWriter(buffer);
			content.write(out);
			out.flush();
			params = Arrays.copyOf(buffer.internalBuffer(), buffer.size());
		}
		AgentConnection.Request request = new AgentConnection.Request(code, node);
		// Waits out any earlier request, so current is not replaced while another result is still
		// due.
		client.waitForResult();
		Field current = AgentConnection.class.getDeclaredField("current");
		current.setAccessible(true);
		// Setting current makes the result of this request go to this Request object.
		current.set(client, request);
		Field socket = AgentConnection.class.getDeclaredField("socket");
		socket.setAccessible(true);
		TaggedWriter out = ((AgentConnection.TaggedSocket) socket.get(client)).out;
		ByteBuffer header = ByteBuffer.allocate(RequestHeader.SIZE).order(ByteOrder.LITTLE_ENDIAN);
		// The header is little-endian: request id, code, node, then an int 0.
		header.putInt(request.id).putInt(code).putDouble(node).putInt(0);
		out.putRaw(1, header.array());
		// The extra header must come between the header (tag 1) and the content (tag 3).
		out.putInt32(TAG_REQUEST_EXTRA_HEADER, session);
		out.putRaw(3, params);
		out.flush();
		// Waits for this request's own result.
		client.waitForResult();
		return request.getResult();
	}

	private static long longValue(byte[] data, int offset) {
		// Reads an 8-byte little-endian long from offset.
		return ByteBuffer.wrap(data, offset, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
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
