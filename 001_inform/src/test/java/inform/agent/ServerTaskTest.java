package inform.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.net.AgentConnection;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.TaggedIOLibrary;

/**
 * The server module job as a client runs it against a running agent: add a server module node
 * (script, onExecute handler and two declared parameters), then run it with request 501 passing
 * the parameters by name as ServerConnection.executeModule does, and read the value it computed.
 */
class ServerTaskTest {

	private static final int ADD_NODE = 2, SET_NODE_CONTENT = 11, EXECUTE_SERVER_TASK = 501;
	private static final int ROOT = 0;
	// module content (ServerSideExecutable, ServerTask) and parameter declarations (ParametersList.load)
	private static final int TAG_SCRIPT = 1, TAG_ON_EXECUTE = 3, TAG_DATAMODEL = 152, TAG_PARAMETERS = 153,
			TAG_SUBSTREAM = 202, TAG_PARAM_HEADER = 1, TAG_PARAM_NAME = 0x10, TAG_RESULT = 3;
	// parameter values (ParametersList.ParametersValues)
	private static final int TAG_VALUE_UNICODE = 11, TAG_VALUE_NAME = 14;
	private static final int TYPE_FLOAT = 3, TYPE_STRING = 4;

	@Test
	@Timeout(90)
	void serverModuleRunsWithParameters() throws Throwable {
		try (RunningAgent agent = new RunningAgent()) {
			AgentConnection client = agent.login();
			try {
				assertEquals("agent x 42", runModule(client,
						"function run() { return parameters.who.value + ' x ' + (parameters.n.value * 2); }", "agent"));
				// a handler that declares a parameter is called with no arguments
				assertEquals("agent", runModule(client, "function run(unused) { return parameters.who.value; }", "agent"));
				// a value sent as unicode text (tag 11), as storeParameterValue writes a unicode parameter
				assertEquals("Ωmega ✓ x 42", runModule(client, "function run() { return parameters.who.value + ' x ' + (parameters.n.value * 2); }", w -> {
					w.putString(TAG_VALUE_NAME, "who");
					w.putUnicode(TAG_VALUE_UNICODE, "Ωmega ✓");
					ParametersList.storeNamedParameter(w, "n", 21.0);
				}));
			} finally {
				client.close();
			}
		}
	}

	/**
	 * Script libraries in a module: a folder listed, a ZIP archive written and read, a GOST R
	 * 34.11-2012 digest from the "JCP" provider (the standard's first example), an SDO point with
	 * a SRID as EWKT, and a mail attachment made from binary data read back.
	 */
	@Test
	@Timeout(90)
	void scriptLibraries() throws Throwable {
		File folder = new File("target/script-libraries").getAbsoluteFile();
		folder.mkdirs();
		Files.writeString(new File(folder, "a.txt").toPath(), "abc");
		new File(folder, "b.zip").delete();
		try (RunningAgent agent = new RunningAgent()) {
			AgentConnection client = agent.login();
			try {
				Object result = runModule(client, "function run() {\n"
						+ " var dir = parameters.who.value, out = [];\n"
						+ " out.push(FileSystem.list(dir).join(','));\n"
						+ " var zip = FileSystem.createZipFile(dir + '/b.zip');\n"
						+ " zip.nextEntry('c.txt');\n"
						+ " zip.writeFromBinary(FileSystem.readBinaryFile(dir + '/a.txt'));\n"
						+ " zip.close();\n"
						+ " var unzip = FileSystem.openZipFile(dir + '/b.zip');\n"
						+ " var entry = unzip.nextEntry();\n"
						+ " out.push(entry.name + ':' + Text.binaryToBase64(entry.asBinary));\n"
						+ " unzip.close();\n"
						+ " var digest = Crypto.createDigest(Crypto.GOST_DIGEST_2012_256_NAME);\n"
						+ " digest.update('012345678901234567890123456789012345678901234567890123456789012');\n"
						+ " digest.finish();\n"
						+ " out.push(Text.binaryToBase64(digest.value));\n"
						+ " out.push(Geo.toWKT(SDO.createPoint(30.5, 59.9, 4326)));\n"
						+ " var attachment = Mail.createMessage().attachments.add();\n"
						+ " attachment.loadFromBinary(FileSystem.readBinaryFile(dir + '/a.txt'));\n"
						+ " out.push(Text.binaryToBase64(attachment.asBinary));\n"
						+ " return out.join('|');\n"
						+ "}", folder.getPath());
				String abc = Base64.getEncoder().encodeToString("abc".getBytes(StandardCharsets.US_ASCII));
				String gost = Base64.getEncoder().encodeToString(
						HexFormat.of().parseHex("9d151eefd8590b89daa6ba6cb74af9275dd051026bb149a452fd84e5e57b5500"));
				assertEquals("a.txt|c.txt:" + abc + "|" + gost + "|SRID=4326;POINT(30.5 59.9)|" + abc, result);
			} finally {
				client.close();
			}
		}
	}

	/** Adds a server module with the script (onExecute run) and runs it with who and n = 21; its result. */
	static Object runModule(AgentConnection client, String script, String who) throws Exception {
		return runModule(client, script, w -> {
			ParametersList.storeNamedParameter(w, "who", who);
			ParametersList.storeNamedParameter(w, "n", 21.0);
		});
	}

	/** Adds a server module with the script (onExecute run) and runs it with the parameter values written; its result. */
	static Object runModule(AgentConnection client, String script, RunningAgent.Content parameters) throws Exception {
		byte[] added = RunningAgent.request(client, ADD_NODE, 0, out -> {
			out.putInt32(2, NodeType.SERVER_TASK);
			out.putDouble(3, ROOT);
			out.putAnsi(4, "ServerTaskTest " + System.nanoTime());
		})[0];
		TaggedReader ids = new TaggedReader(added);
		ids.next();
		double module = LittleEndian.getDouble(ids.getRaw(1), 0);

		byte[] content = moduleContent(script, "run");
		RunningAgent.request(client, SET_NODE_CONTENT, module, out -> out.putRaw(2, content));

		byte[][] result = RunningAgent.request(client, EXECUTE_SERVER_TASK, module, out -> {
			ByteArrayOutputStream values = new ByteArrayOutputStream();
			TaggedWriter w = new TaggedWriter(values);
			parameters.write(w);
			w.flush();
			out.putEmpty(TAG_PARAMETERS);
			out.putRaw(TAG_SUBSTREAM, values);
		});
		assertNotNull(result);
		return resultValue(result);
	}

	/** Script text, onExecute handler and a data model declaring the parameters who (string) and n (number). */
	private static byte[] moduleContent(String script, String onExecute) throws IOException {
		ByteArrayOutputStream declarations = new ByteArrayOutputStream();
		TaggedWriter p = new TaggedWriter(declarations);
		declareParameter(p, 1, TYPE_STRING, "who");
		declareParameter(p, 2, TYPE_FLOAT, "n");
		p.flush();

		ByteArrayOutputStream datamodel = new ByteArrayOutputStream();
		TaggedWriter d = new TaggedWriter(datamodel);
		d.putEmpty(TAG_PARAMETERS);
		d.putRaw(TAG_SUBSTREAM, declarations);
		d.flush();

		ByteArrayOutputStream content = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(content);
		out.putAnsi(TAG_SCRIPT, script);
		out.putAnsi(TAG_ON_EXECUTE, onExecute);
		out.putEmpty(TAG_DATAMODEL);
		out.putRaw(TAG_SUBSTREAM, datamodel);
		out.flush();
		return content.toByteArray();
	}

	private static void declareParameter(TaggedWriter out, int id, int type, String name) throws IOException {
		byte[] header = new byte[8];
		LittleEndian.setInteger(id, header, 0);
		LittleEndian.setInteger(type, header, 4);
		out.putRaw(TAG_PARAM_HEADER, header);
		out.putAnsi(TAG_PARAM_NAME, name);
	}

	/** The value of tag 3 of the answer, read as ServerConnection.executeModule reads it. */
	private static Object resultValue(byte[][] result) throws IOException {
		Context cx = ContextFactory.getGlobal().enterContext();
		try {
			Object value = null;
			for (byte[] chunk : result) {
				TaggedReader in = new TaggedReader(chunk);
				while (in.next())
					if (in.getCurrentTag() == TAG_RESULT)
						value = TaggedIOLibrary.deserializeToJS(cx, cx.initStandardObjects(), in.getStreamReader());
			}
			return value;
		} finally {
			Context.exit();
		}
	}
}
