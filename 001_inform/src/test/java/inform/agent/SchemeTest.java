package inform.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.net.AgentConnection;

/**
 * The scheme job as a client runs it against a running agent: a scheme kept as the content of a
 * metadata node is opened (empty), a layer and a polygon on it are added with a modification
 * request, the scheme is opened again and exported as SVG, which draws the polygon; kept in a blob
 * field of a table record, the same scheme is exported by a script (Schemes.exportScheme).
 */
class SchemeTest {

	private static final int ADD_NODE = 2, DELETE_NODE = 3, SET_NODE_CONTENT = 11, COMMIT = 32, SCHEME_MODIFICATION = 502, SCHEME_OPEN = 509,
			SCHEME_EXPORT = 561;
	/** NodeType has no scheme code; the scheme requests read the content of any node as a scheme. */
	private static final int SCHEME_NODE = 28;
	private static final int ROOT = 0;
	private static final int LAYER = 204, POLYGON = 211, SVG = 2, BLOB_TYPE = 9;

	private AgentConnection client;

	@Test
	@Timeout(90)
	void addAndExport() throws Throwable {
		String name = "SchemeTest " + System.currentTimeMillis();
		// Ids come from the clock so that runs do not collide; the polygon's id is the layer's
		// plus 1. For example, 1000 ms gives 10000 and 10001.
		double layerId = System.currentTimeMillis() * 10.0, polygonId = layerId + 1;
		try (RunningAgent agent = new RunningAgent()) {
			client = agent.login();
			try {
				double folder = addNode(NodeType.FOLDER, ROOT, name);
				double scheme = addNode(SCHEME_NODE, folder, "scheme");

				// a new scheme has no content
				assertNull(request(SCHEME_OPEN, scheme, null));

				byte[][] modified = request(SCHEME_MODIFICATION, scheme, out -> {
					// The layer gets order 1 and the polygon order 2. The polygon names the
					// layer's id, and the layer itself has none.
					out.putRaw(2, descriptor(layerId, LAYER, 1, 0, layer()));
					out.putRaw(2, descriptor(polygonId, POLYGON, 2, layerId, polygon(polygonId, layerId)));
				});
				TaggedReader answer = new TaggedReader(modified[0]);
				assertTrue(answer.next());
				// A successful modification answers with tag 11 holding a positive number.
				assertEquals(11, answer.getCurrentTag());
				assertTrue(answer.getInt() > 0);

				// the stored scheme holds both objects
				byte[][] opened = request(SCHEME_OPEN, scheme, null);
				assertNotNull(opened);
				// Counts only top-level tags 20, so it is 2 for the layer and the polygon.
				assertEquals(2, objects(opened[0]));

				byte[][] exported = request(SCHEME_EXPORT, scheme, out -> out.putInt32(102, SVG));
				assertNotNull(exported);
				String svg = new String(concat(exported), StandardCharsets.UTF_8);
				assertTrue(svg.contains("<svg"), svg);
				// "%.0f" prints the double id without a fraction or an exponent. The points are
				// the rectangle's four corners in the order they were sent.
				assertTrue(svg.contains(String.format("<polygon id=\"%.0f\" points=\"10.0,10.0 60.0,10.0 60.0,40.0 10.0,40.0\"", polygonId)), svg);
				// the same scheme sent inline with the request
				svg = new String(concat(request(SCHEME_EXPORT, ROOT, out -> {
					out.putRaw(103, opened[0]);
					out.putInt32(102, SVG);
				})), StandardCharsets.UTF_8);
				assertTrue(svg.contains(String.format("<polygon id=\"%.0f\"", polygonId)), svg);

				// the same scheme kept in a blob field of a table record, exported by a script
				double table = addNode(NodeType.TABLE, folder, "schemes");
				request(SET_NODE_CONTENT, table, out -> out.putRaw(2, DataRequestsTest.tableContent(BLOB_TYPE, "SCHEME")));
				double record = LittleEndian.getDouble(DataRequestsTest.tags(request(COMMIT, table, out -> {
					out.putInt32(21, 1);
					out.putDouble(1, 0);
					out.putInt32(3, 1);
					out.putRaw(15, opened[0]);
				})).get(4).get(0), 0);
				String kept = (String) ServerTaskTest.runModule(client, "function run() { return Text.binaryToBase64(Schemes.exportScheme("
						+ (long) table + ", " + (long) record + ", 1, " + SVG + ")); }", "");
				svg = new String(Base64.getDecoder().decode(kept), StandardCharsets.UTF_8);
				assertTrue(svg.contains(String.format("<polygon id=\"%.0f\"", polygonId)), svg);

				request(DELETE_NODE, folder, null);
			} finally {
				client.close();
			}
		}
	}

	/** The descriptor of a scheme object: id, type, params, order, layer. */
	private static byte[] descriptor(double id, int type, int order, double layerId, byte[] params) throws IOException {
		return tagged(out -> {
			out.putDouble(1, id);
			out.putInt32(2, type);
			out.putRaw(3, params);
			out.putInt32(5, order);
			// A layer id of 0 means the object lies on no layer, so tag 7 is left out.
			if (layerId != 0)
				out.putDouble(7, layerId);
		});
	}

	/** A visible, selectable, exportable layer with its texts shown. */
	private static byte[] layer() throws IOException {
		return tagged(out -> out.putInt08(101, (byte) 15));
	}

	/** A rectangle 50 x 30 from (10, 10) as a polygon of one section on the layer. */
	private static byte[] polygon(double id, double layerId) throws IOException {
		byte[] graphic = tagged(out -> {
			out.putDouble(15, id);
			out.putDouble(17, layerId);
		});
		byte[] shape = tagged(out -> out.putRaw(3, graphic));
		// Four x,y pairs: (10,10), (60,10), (60,40), (10,40), a rectangle 50 wide and 30 high.
		byte[] points = tagged(out -> out.putRaw(76, LittleEndian.doubleArrayToBinary(new double[] { 10, 10, 60, 10, 60, 40, 10, 40 })));
		byte[] polyline = tagged(out -> {
			out.putRaw(3, shape);
			out.putRaw(74, points);
		});
		// A single section of all 4 points.
		byte[] counts = tagged(out -> out.putRaw(80, LittleEndian.intArrayToBinary(new int[] { 4 }, 1)));
		return tagged(out -> {
			out.putRaw(3, polyline);
			out.putRaw(78, counts);
		});
	}

	/** The number of objects (tag 20) in a scheme's content. */
	private static int objects(byte[] content) throws IOException {
		int count = 0;
		TaggedReader in = new TaggedReader(content);
		while (in.next())
			if (in.getCurrentTag() == 20)
				count++;
		return count;
	}

	private static byte[] tagged(RunningAgent.Content content) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(bytes);
		content.write(out);
		out.flush();
		return bytes.toByteArray();
	}

	private static byte[] concat(byte[][] chunks) {
		// Named in full because the imported ByteArrayOutputStream is the taggedio one.
		java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
		for (byte[] chunk : chunks)
			all.writeBytes(chunk);
		return all.toByteArray();
	}

	private double addNode(int type, double parent, String name) throws Exception {
		TaggedReader in = new TaggedReader(request(ADD_NODE, 0, out -> {
			out.putInt32(2, type);
			out.putDouble(3, parent);
			out.putAnsi(4, name);
		})[0]);
		// Scans for tag 1 instead of assuming that the id comes first.
		while (in.next())
			if (in.getCurrentTag() == 1)
				return in.getDouble();
		throw new AssertionError("no node id");
	}

	private byte[][] request(int code, double node, RunningAgent.Content content) throws Exception {
		return RunningAgent.request(client, code, node, content);
	}
}
