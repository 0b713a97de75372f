package inform.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.postgis.Point;
import org.postgis.binary.BinaryWriter;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.net.AgentConnection;

/**
 * The web server as a browser uses it (the agent in web mode): the login page, the web login of the
 * safe-mode user admin (/login/json: the salt and a one-time key, then the hash), a script node
 * added through the client read back as a module (/module/id), a geometry (PostGIS) written by
 * the tagged commit in the form in which a record read hands it out and read as EWKT by
 * /rq/fetchRecords, then changed by /rq/commitRecords, a file posted to /rq/blobData and stored
 * under its temporary id, and the logout, after which the module is refused.
 */
class WebServerTest {

	/**
	 * Request codes and tags of the agent's tagged protocol. A number means something different in
	 * each request: TAG_TYPE and TAG_CONTENT are both 2, and GEOMETRY_TYPE and
	 * TAG_COMMIT_VALUE_RAW are both 15.
	 */
	private static final int ADD_NODE = 2, DELETE_NODE = 3, GET_NODE_CONTENT = 10, SET_NODE_CONTENT = 11, COMMIT = 32;
	private static final int GEOMETRY_TYPE = 15, TAG_COMMIT_VALUE_RAW = 15;
	private static final int TAG_ID = 1, TAG_TYPE = 2, TAG_PARENT = 3, TAG_NAME = 4, TAG_CONTENT = 2;
	/** The server node and its tag that lets users with an empty password (admin's) log in on the web. */
	private static final int SERVER_NODE = 2, TAG_WEB_EMPTY_PASSWORDS = 14;

	/**
	 * The cookie manager carries the session cookie from the login to the module, record and
	 * logout requests. Redirects are not followed, so the 302 of the logout can be checked.
	 */
	private final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager())
			.followRedirects(HttpClient.Redirect.NEVER).build();
	private String base;

	@Test
	@Timeout(90)
	void loginOpenModuleLogout() throws Throwable {
		try (RunningAgent agent = new RunningAgent("web=1")) {
			base = "http://127.0.0.1:" + agent.httpPort;
			AgentConnection client = agent.login();
			// The server content is kept to put back in the finally block. A null answer means the
			// node has none, and empty content is put back.
			byte[][] saved = RunningAgent.request(client, GET_NODE_CONTENT, SERVER_NODE, null);
			byte[] serverContent = saved == null ? new byte[0] : saved[0];
			// Zero means not created yet, so the cleanup deletes only what this run added.
			double script = 0, table = 0;
			try {
				// the server content with web logins of empty passwords allowed
				ByteArrayOutputStream allowed = new ByteArrayOutputStream();
				// The new tag is appended after the saved content, so the other server settings
				// stay as they were.
				allowed.write(serverContent);
				TaggedWriter tag = new TaggedWriter(allowed);
				tag.putEmpty(TAG_WEB_EMPTY_PASSWORDS);
				tag.flush();
				// Only the first size() bytes of the internal buffer are the written content.
				byte[] content = Arrays.copyOf(allowed.internalBuffer(), allowed.size());
				RunningAgent.request(client, SET_NODE_CONTENT, SERVER_NODE, out -> out.putRaw(TAG_CONTENT, content));
				script = addScript(client, "var webAnswer = 42;");

				HttpResponse<String> page = get("/login?$redirect=/module/" + (long) script);
				assertEquals(200, page.statusCode());
				assertTrue(page.body().contains("<form id=\"login\" method='get' action='/module/" + (long) script + "'>"), page.body());

				// A request without $hash answers with the salt and the one-time key (disp,
				// Base64) to hash with.
				String challenge = get("/login/json?$user=admin").body();
				String salt = field(challenge, "salt"), disp = field(challenge, "disp");
				// The first hash covers "admin:", the salt and ":" with nothing after it, as
				// admin's password is empty. The second hash adds ":" and the decoded one-time
				// key.
				byte[] h1 = md5("admin:".getBytes(StandardCharsets.US_ASCII), salt.getBytes(StandardCharsets.US_ASCII), ":".getBytes(StandardCharsets.US_ASCII));
				byte[] hash = md5(h1, ":".getBytes(StandardCharsets.US_ASCII), Base64.getDecoder().decode(disp));
				// Base64 may hold '+', '/' and '=', so the hash is URL-encoded.
				String user = get("/login/json?$user=admin&$hash=" + URLEncoder.encode(Base64.getEncoder().encodeToString(hash), StandardCharsets.US_ASCII)).body();
				assertEquals("admin", field(user, "name"), user);

				HttpResponse<String> module = get("/module/" + (long) script);
				assertEquals(200, module.statusCode(), module.body());
				assertEquals("var webAnswer = 42;", module.body());

				// geometry: the tagged form of a record read (layout 2, WKB) committed, read back as EWKT
				table = DataRequestsTest.addNode(client, NodeType.TABLE, 0, "WebServerTest geometry " + System.currentTimeMillis());
				double tableId = table;
				RunningAgent.request(client, SET_NODE_CONTENT, table, out -> out.putRaw(TAG_CONTENT, DataRequestsTest.tableContent(GEOMETRY_TYPE, "GEOM")));
				ByteArrayOutputStream point = new ByteArrayOutputStream();
				TaggedWriter geometry = new TaggedWriter(point);
				geometry.putInt32(1, 2);
				geometry.putRaw(2, new BinaryWriter().writeBinary(new Point(30.5, 59.9)));
				geometry.flush();
				// The new record's id comes back as the first value of tag 4, a little-endian
				// double.
				double record = LittleEndian.getDouble(DataRequestsTest.tags(RunningAgent.request(client, COMMIT, table, out -> {
					out.putInt32(21, 1);
					out.putDouble(1, 0);
					out.putInt32(3, 1);
					out.putRaw(TAG_COMMIT_VALUE_RAW, point);
				})).get(4).get(0), 0);
				String fetched = get("/rq/fetchRecords?t=" + (long) tableId).body();
				assertTrue(fetched.contains("[" + (long) record + ",\"POINT(30.5 59.9)\"]"), fetched);
				// changed by the web client in that form
				String rows = "[[2," + (long) record + ",{\"1\":\"SRID=4326;POINT(1 2)\"}]]";
				HttpResponse<String> committed = get("/rq/commitRecords?t=" + (long) tableId + "&rows=" + URLEncoder.encode(rows, StandardCharsets.US_ASCII));
				assertEquals(200, committed.statusCode(), committed.body());
				fetched = get("/rq/fetchRecords?t=" + (long) tableId).body();
				assertTrue(fetched.contains("\"SRID=4326;POINT(1 2)\""), fetched);

				// a file posted to blobData is stored and answered with its temporary id (the file's path)
				String boundary = "WebServerTestBoundary";
				String multipart = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
						+ "Content-Type: text/plain\r\n\r\nposted content\r\n--" + boundary + "--\r\n";
				HttpResponse<String> posted = browser.send(HttpRequest.newBuilder(URI.create(base + "/rq/blobData"))
						.header("Content-Type", "multipart/form-data; boundary=" + boundary)
						.POST(HttpRequest.BodyPublishers.ofString(multipart)).build(), HttpResponse.BodyHandlers.ofString());
				// The answer is a JSON array of one string, the stored file's path ending in
				// .blob. The substring strips the leading [" and the trailing "].
				assertTrue(posted.body().matches("\\[\".*\\.blob\"\\]"), posted.body());
				String stored = posted.body().substring(2, posted.body().length() - 2);
				assertEquals("posted content", Files.readString(Path.of(stored)));

				HttpResponse<String> logout = get("/logout");
				assertEquals(302, logout.statusCode());
				assertTrue(logout.headers().firstValue("Location").orElse("").endsWith("/"), logout.headers().toString());
				HttpResponse<String> again = get("/module/" + (long) script);
				// the session is gone: a module (a raw resource) is refused
				assertEquals(403, again.statusCode(), again.body());
			} finally {
				// The cleanup runs even when an assertion fails. The server content is put back
				// before the client is closed, since every request goes through that client.
				if (script != 0)
					RunningAgent.request(client, DELETE_NODE, script, null);
				if (table != 0)
					RunningAgent.request(client, DELETE_NODE, table, null);
				RunningAgent.request(client, SET_NODE_CONTENT, SERVER_NODE, out -> out.putRaw(TAG_CONTENT, serverContent));
				client.close();
			}
		}
	}

	/**
	 * Adds a script node under the root and sets its source as ASCII content. The id is read from
	 * TAG_ID of the answer and stays 0 if the answer has none.
	 */
	private static double addScript(AgentConnection client, String source) throws Exception {
		TaggedReader in = new TaggedReader(RunningAgent.request(client, ADD_NODE, 0, out -> {
			out.putInt32(TAG_TYPE, NodeType.SCRIPT);
			out.putDouble(TAG_PARENT, 0);
			out.putAnsi(TAG_NAME, "WebServerTest " + System.currentTimeMillis());
		})[0]);
		double id = 0;
		while (in.next())
			if (in.getCurrentTag() == TAG_ID)
				id = LittleEndian.getDouble(in.getRaw(), 0);
		double node = id;
		RunningAgent.request(client, SET_NODE_CONTENT, node, out -> out.putRaw(TAG_CONTENT, source.getBytes(StandardCharsets.US_ASCII)));
		return node;
	}

	private HttpResponse<String> get(String path) throws Exception {
		// Parameter names start with $, which is sent as %24. ISO-8859-1 maps every byte of the
		// answer to one char.
		return browser.send(HttpRequest.newBuilder(URI.create(base + path.replace("$", "%24"))).build(),
				HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
	}

	/** A string field of a flat JSON object. */
	private static String field(String json, String name) {
		// Takes the first match only. A value that holds a quote does not match.
		Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
		assertTrue(m.find(), json);
		return m.group(1);
	}

	private static byte[] md5(byte[]... parts) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		for (byte[] part : parts)
			md.update(part);
		return md.digest();
	}
}
