package inform.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.net.AgentConnection;

/**
 * The account and rights jobs as an administrator's client uses them against a running agent (safe
 * mode, the user admin): create a user, give it a password (salt and MD5 hash as the login
 * protocol checks them), put an ACL on a new folder that grants every user everything but denies
 * that user read access, and read the rights that result: the user's mask on the folder without
 * the read bit, admin's GetNodeInfo on it and admin's permissions.
 */
class AccountsTest {

	private static final int GET_NODE_INFO = 1, ADD_NODE = 2, DELETE_NODE = 3, MODIFY_NODE = 4, SET_NODE_CONTENT = 11,
			CALCULATE_ACCESS_MASK = 82, GET_ACCOUNT_PERMISSIONS = 90, RESTRUCTURE_INDICES = 91, CHANGE_USER_PASSWORD = 106,
			CREATE_USER = 537;
	private static final int ROOT = 0;
	private static final int TAG_ID = 1, TAG_TYPE = 2, TAG_PARENT = 3, TAG_NAME = 4, TAG_ACL = 5, TAG_USER_NAME = 33,
			TAG_HASH = 30, TAG_SALT = 31, TAG_ACCOUNT_ID = 1, TAG_ACCESS_MASK = 18, TAG_ROLE = 38;
	/** Acl: one sub-stream per entry (tag 1) with the subject (1), the granted (2) and the denied mask (3). */
	private static final int TAG_ACL_ENTRY = 1, TAG_ENTRY_ID = 1, TAG_ENTRY_ALLOWED = 2, TAG_ENTRY_DENIED = 3;
	private static final double ALL_USERS = -1;
	private static final int READ = Integer.MIN_VALUE, WRITE = 0x40000000, FULL_CONTROL = -1, ADMIN_ROLE = 0;

	private AgentConnection admin;

	@Test
	@Timeout(90)
	void userPasswordAclRights() throws Throwable {
		long run = System.currentTimeMillis();
		String userName = "acct" + run, password = "pw" + run;
		try (RunningAgent agent = new RunningAgent()) {
			admin = agent.login();
			double user = 0, folder = 0;
			try {
				user = doubleOf(tags(request(CREATE_USER, 0, out -> out.putAnsi(TAG_USER_NAME, userName))), TAG_ID);
				assertEquals(userName, textOf(tags(request(GET_NODE_INFO, user, null)), TAG_NAME));

				// the password: an 8-byte salt and H1 = MD5(login ':' salt ':' password)
				byte[] salt = String.format("%08X", run & 0xFFFFFFFFL).getBytes(StandardCharsets.US_ASCII);
				byte[] hash = md5(userName.getBytes(TaggedWriter.ANSI), new byte[] { ':' }, salt, new byte[] { ':' },
						password.getBytes(TaggedWriter.ANSI));
				request(CHANGE_USER_PASSWORD, user, out -> {
					out.putRaw(TAG_SALT, salt);
					out.putRaw(TAG_HASH, hash);
				});

				folder = addFolder("AccountsTest " + run);
				double denied = user;
				request(MODIFY_NODE, folder, out -> out.putRaw(TAG_ACL, acl(denied, READ)));

				// admin still reads the folder
				assertEquals("AccountsTest " + run, textOf(tags(request(GET_NODE_INFO, folder, null)), TAG_NAME));

				// the user's effective rights on the folder: everything but read
				int userMask = intOf(tags(request(CALCULATE_ACCESS_MASK, folder, out -> out.putDouble(TAG_ACCOUNT_ID, denied))), TAG_ACCESS_MASK);
				assertEquals(0, userMask & READ, Integer.toHexString(userMask));
				assertNotEquals(0, userMask & WRITE, Integer.toHexString(userMask));
				// admin (the request's own user), covered by the every-user entry only, keeps full control
				int adminMask = intOf(tags(request(CALCULATE_ACCESS_MASK, folder, null)), TAG_ACCESS_MASK);
				assertEquals(FULL_CONTROL, adminMask, Integer.toHexString(adminMask));

				// admin's own permissions: the administrator role
				assertEquals(ADMIN_ROLE, intOf(tags(request(GET_ACCOUNT_PERMISSIONS, 0, null)), TAG_ROLE));
			} finally {
				if (folder != 0)
					request(DELETE_NODE, folder, null);
				admin.close();
			}
			assertFalse(user == 0);
		}
	}

	/**
	 * A user without the structure right (write) on a table cannot rebuild its indexes. The user's
	 * own login needs the agent out of safe mode, so the metabase is a database of its own: made
	 * in safe mode with the user, its password and the table, then opened in normal mode.
	 */
	@Test
	@Timeout(90)
	void indexesNeedTheStructureRight() throws Throwable {
		String userName = "acct", password = "pw";
		try (Connection postgres = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
			postgres.createStatement().execute("drop database if exists agent_rights");
			postgres.createStatement().execute("create database agent_rights");
		}
		String metabase = "metabase_db=//127.0.0.1:5432/agent_rights";
		double table;
		try (RunningAgent agent = new RunningAgent(metabase)) {
			admin = agent.login();
			try {
				double user = doubleOf(tags(request(CREATE_USER, 0, out -> out.putAnsi(TAG_USER_NAME, userName))), TAG_ID);
				byte[] salt = "0123ABCD".getBytes(StandardCharsets.US_ASCII);
				byte[] hash = md5(userName.getBytes(TaggedWriter.ANSI), new byte[] { ':' }, salt, new byte[] { ':' },
						password.getBytes(TaggedWriter.ANSI));
				request(CHANGE_USER_PASSWORD, user, out -> {
					out.putRaw(TAG_SALT, salt);
					out.putRaw(TAG_HASH, hash);
				});
				table = DataRequestsTest.addNode(admin, NodeType.TABLE, ROOT, "table");
				request(SET_NODE_CONTENT, table, out -> out.putRaw(2, DataRequestsTest.tableContent()));
				request(MODIFY_NODE, table, out -> out.putRaw(TAG_ACL, acl(user, WRITE)));
			} finally {
				admin.close();
			}
		}
		try (RunningAgent agent = new RunningAgent(metabase, "safe_mode=0")) {
			AgentConnection user = new AgentConnection(null, new InetSocketAddress("127.0.0.1", agent.clientPort), "agent", userName, password, 0);
			try {
				assertThrows(Exception.class, () -> RunningAgent.request(user, RESTRUCTURE_INDICES, table, out -> out.putInt32(1, 2)));
			} finally {
				user.close();
			}
		}
	}

	/** An ACL that grants every user full control and denies the user the rights. */
	private static byte[] acl(double deniedUser, int denied) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		out.putRaw(TAG_ACL_ENTRY, entry(ALL_USERS, FULL_CONTROL, 0));
		out.putRaw(TAG_ACL_ENTRY, entry(deniedUser, 0, denied));
		out.flush();
		return data.toByteArray();
	}

	private static byte[] entry(double id, int allowed, int denied) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		out.putDouble(TAG_ENTRY_ID, id);
		out.putInt32(TAG_ENTRY_ALLOWED, allowed);
		out.putInt32(TAG_ENTRY_DENIED, denied);
		out.flush();
		return data.toByteArray();
	}

	private double addFolder(String name) throws Exception {
		return doubleOf(tags(request(ADD_NODE, 0, out -> {
			out.putInt32(TAG_TYPE, NodeType.FOLDER);
			out.putDouble(TAG_PARENT, ROOT);
			out.putAnsi(TAG_NAME, name);
		})), TAG_ID);
	}

	private byte[][] request(int code, double node, RunningAgent.Content content) throws Exception {
		return RunningAgent.request(admin, code, node, content);
	}

	private static byte[] md5(byte[]... parts) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		for (byte[] part : parts)
			md.update(part);
		return md.digest();
	}

	/** The tags of a one-chunk tagged result, each with its values in order. */
	private static Map<Integer, List<byte[]>> tags(byte[][] result) throws IOException {
		assertEquals(1, result.length);
		Map<Integer, List<byte[]>> tags = new HashMap<>();
		TaggedReader in = new TaggedReader(result[0]);
		while (in.next())
			tags.computeIfAbsent(in.getCurrentTag(), tag -> new ArrayList<>()).add(in.getRaw());
		return tags;
	}

	private static double doubleOf(Map<Integer, List<byte[]>> tags, int tag) {
		assertTrue(tags.containsKey(tag), tags.keySet().toString());
		return LittleEndian.getDouble(tags.get(tag).get(0), 0);
	}

	private static int intOf(Map<Integer, List<byte[]>> tags, int tag) {
		assertTrue(tags.containsKey(tag), tags.keySet().toString());
		return LittleEndian.getInt(tags.get(tag).get(0), 0);
	}

	private static String textOf(Map<Integer, List<byte[]>> tags, int tag) {
		return new String(tags.get(tag).get(0), TaggedWriter.ANSI);
	}
}
