package inform.agent;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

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
	private static final int LIBRARY = 104, PAGE = 116, BLOCK = 202, INSERT = 207, POLYLINE = 210, PIE = 216, PARAGRAPH = 223, TEXT_LINE = 222;
	private static final int DXF = 1, MIF = 4, VSDX = 5;

	private AgentConnection client;

	@Test
	@Timeout(90)
	void addAndExport() throws Throwable {
		String name = "SchemeTest " + System.currentTimeMillis();
		double layerId = System.currentTimeMillis() * 10.0, polygonId = layerId + 1;
		try (RunningAgent agent = new RunningAgent()) {
			client = agent.login();
			try {
				double folder = addNode(NodeType.FOLDER, ROOT, name);
				double scheme = addNode(SCHEME_NODE, folder, "scheme");

				// a new scheme has no content
				assertNull(request(SCHEME_OPEN, scheme, null));

				byte[][] modified = request(SCHEME_MODIFICATION, scheme, out -> {
					out.putRaw(2, descriptor(layerId, LAYER, 1, 0, layer()));
					out.putRaw(2, descriptor(polygonId, POLYGON, 2, layerId, polygon(polygonId, layerId)));
				});
				TaggedReader answer = new TaggedReader(modified[0]);
				assertTrue(answer.next());
				assertEquals(11, answer.getCurrentTag());
				assertTrue(answer.getInt() > 0);

				// the stored scheme holds both objects
				byte[][] opened = request(SCHEME_OPEN, scheme, null);
				assertNotNull(opened);
				assertEquals(2, objects(opened[0]));

				byte[][] exported = request(SCHEME_EXPORT, scheme, out -> out.putInt32(102, SVG));
				assertNotNull(exported);
				String svg = new String(concat(exported), StandardCharsets.UTF_8);
				assertTrue(svg.contains("<svg"), svg);
				assertTrue(svg.contains(String.format("<polygon id=\"%.0f\" points=\"10.0,10.0 60.0,10.0 60.0,40.0 10.0,40.0\"", polygonId)), svg);
				// the same scheme sent inline with the request
				svg = new String(concat(request(SCHEME_EXPORT, ROOT, out -> {
					out.putRaw(103, opened[0]);
					out.putInt32(102, SVG);
				})), StandardCharsets.UTF_8);
				assertTrue(svg.contains(String.format("<polygon id=\"%.0f\"", polygonId)), svg);

				// the same scheme kept in a blob field of a table record, exported by a script
				double[] ids = keepScheme(folder, opened[0]);
				double table = ids[0], record = ids[1];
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

	/**
	 * A scheme sent inline, with a page and a layer whose captions need escaping, two unnamed
	 * inserts of one library primitive, an insert of a missing primitive before a text, a
	 * one-point polyline and an open arc, exported as VSDX (every part well-formed, the page's
	 * master relationship resolvable, the text kept on the page) and as DXF and MIF (the arc's
	 * angles).
	 */
	@Test
	@Timeout(90)
	void exportFormats() throws Throwable {
		double id = System.currentTimeMillis() * 10.0, pageId = id, layerId = id + 1, primId = id + 2;
		double start = 0.5, end = 2.0;
		try (RunningAgent agent = new RunningAgent()) {
			client = agent.login();
			try {
				double folder = addNode(NodeType.FOLDER, ROOT, "SchemeTest " + System.currentTimeMillis());
				double library = addNode(NodeType.SCHEME_LIBRARY, folder, "library");
				// a block of one polygon as the library's only primitive
				byte[] block = concat(new byte[][] { tagged(out -> out.putInt32(2, BLOCK)), tagged(out -> out.putRaw(94, tagged(
						objects -> objects.putRaw(1, concat(new byte[][] { tagged(child -> child.putInt32(2, POLYGON)), polygon(id + 3, layerId) }))))) });
				byte[] primitive = tagged(out -> {
					out.putRaw(4, block);
					out.putDouble(5, library);
					out.putDouble(6, primId);
				});
				request(SET_NODE_CONTENT, library, out -> out.putRaw(2, tagged(lib -> lib.putRaw(1, tagged(prims -> prims.putRaw(2, primitive))))));

				byte[] scheme = tagged(out -> {
					out.putEmpty(150);
					out.putRaw(20, descriptor(id + 4, LIBRARY, 0, 0, LittleEndian.doubleToBinary(library)));
					out.putRaw(20, descriptor(pageId, PAGE, 0, 0, tagged(page -> page.putAnsi(1, "Page & more"))));
					out.putRaw(20, descriptor(layerId, LAYER, 1, 0, sub(sub(tagged(graphic -> graphic.putUnicode(12, "Layer <1>")), none -> {}), layer -> {
						layer.putInt08(101, (byte) 15);
						layer.putDouble(142, pageId);
					})));
					out.putRaw(20, descriptor(id + 5, INSERT, 2, layerId, insert(id + 5, layerId, library, primId)));
					out.putRaw(20, descriptor(id + 6, INSERT, 3, layerId, insert(id + 6, layerId, library, primId)));
					out.putRaw(20, descriptor(id + 7, INSERT, 4, layerId, insert(id + 7, layerId, library, id + 99)));
					out.putRaw(20, descriptor(id + 8, PARAGRAPH, 5, layerId, sub(sub(sub(graphic(id + 8, layerId), none -> {}),
							rect -> rect.putRaw(36, LittleEndian.doubleArrayToBinary(new double[] { 40, 10 }))), paragraph -> paragraph.putRaw(70, tagged(
									lines -> lines.putRaw(1, tagged(line -> {
										line.putInt32(2, TEXT_LINE);
										line.putUnicode(53, "text after the missing insert");
									})))))));
					out.putRaw(20, descriptor(id + 9, POLYLINE, 6, layerId, sub(sub(graphic(id + 9, layerId), none -> {}),
							polyline -> polyline.putRaw(74, tagged(points -> points.putRaw(76, LittleEndian.doubleArrayToBinary(new double[] { 5, 5 })))))));
					out.putRaw(20, descriptor(id + 10, PIE, 7, layerId, sub(sub(sub(sub(graphic(id + 10, layerId), none -> {}),
							rect -> rect.putRaw(36, LittleEndian.doubleArrayToBinary(new double[] { 40, 20 }))), ellipse -> ellipse.putInt32(37, 36)), pie -> {
								pie.putDouble(38, start);
								pie.putDouble(39, end);
								pie.putInt08(40, (byte) 0);
							})));
				});

				Map<String, String> parts = new HashMap<>();
				try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(export(scheme, VSDX)))) {
					for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
						byte[] part = zip.readAllBytes();
						if (entry.getName().endsWith(".xml") || entry.getName().endsWith(".rels")) {
							assertDoesNotThrow(() -> DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(part)),
									entry.getName());
							parts.put(entry.getName(), new String(part, StandardCharsets.UTF_8));
						}
					}
				}
				String rels = parts.get("visio/pages/_rels/page1.xml.rels");
				assertTrue(rels.contains("Target=\"../masters/master1.xml\""), rels);
				assertTrue(parts.containsKey("visio/masters/master1.xml"), parts.keySet().toString());
				assertTrue(parts.get("visio/pages/page1.xml").contains("text after the missing insert"), parts.get("visio/pages/page1.xml"));
				List<String> shapeIds = Pattern.compile("<Shape ID=\"(\\d+)\"").matcher(parts.get("visio/pages/page1.xml")).results().map(m -> m.group(1)).toList();
				assertEquals(shapeIds.size(), new HashSet<>(shapeIds).size(), shapeIds.toString());

				// the open arc is an ELLIPSE whose angles run from 2π - end to 2π - start, because of the Y flip
				List<String> dxf = Arrays.stream(new String(export(scheme, DXF), StandardCharsets.ISO_8859_1).split("\r\n")).map(String::trim).toList();
				int ellipse = dxf.indexOf("ELLIPSE");
				assertTrue(ellipse > 0, "no ELLIPSE");
				int angle = dxf.subList(ellipse, dxf.size()).indexOf("41") + ellipse;
				assertEquals("42", dxf.get(angle + 2));
				assertEquals(2 * Math.PI - end, Double.parseDouble(dxf.get(angle + 1)), 1e-9);
				assertEquals(2 * Math.PI - start, Double.parseDouble(dxf.get(angle + 3)), 1e-9);
				// in MIF the same ARC, its angles in degrees
				String mif = new String(export(scheme, MIF), StandardCharsets.ISO_8859_1);
				String[] arc = mif.substring(mif.indexOf("ARC ")).split("\r\n")[1].split(" ");
				assertEquals(360 - Math.toDegrees(end), Double.parseDouble(arc[0]), 1e-9);
				assertEquals(360 - Math.toDegrees(start), Double.parseDouble(arc[1]), 1e-9);

				request(DELETE_NODE, folder, null);
			} finally {
				client.close();
			}
		}
	}

	/**
	 * A tile of a scheme kept in a blob field (the table and field named by a keep settings node,
	 * as /scheme/&lt;settings&gt;/&lt;record&gt;/&lt;z&gt;s&lt;x&gt;s&lt;y&gt; reads it) with a paragraph over the
	 * whole scheme, 256 x 256 centred at (128, 128), whose one left-aligned text line has its own
	 * origin at (100, 100): the paragraph places the line, so the text is drawn at the paragraph's
	 * left and not moved once more by the line's origin.
	 */
	@Test
	@Timeout(90)
	void tileTextAtItsPlace() throws Throwable {
		double id = System.currentTimeMillis() * 10.0, layerId = id, paragraphId = id + 1;
		try (RunningAgent agent = new RunningAgent("web=1")) {
			client = agent.login();
			try {
				double folder = addNode(NodeType.FOLDER, ROOT, "SchemeTest " + System.currentTimeMillis());
				byte[] scheme = tagged(out -> {
					out.putEmpty(150);
					out.putRaw(20, descriptor(layerId, LAYER, 1, 0, layer()));
					byte[] graphic = tagged(g -> {
						g.putRaw(4, LittleEndian.doubleArrayToBinary(new double[] { 128, 128 }));
						g.putRaw(6, LittleEndian.doubleArrayToBinary(new double[] { 0, 0, 256, 256 }));
						g.putDouble(15, paragraphId);
						g.putDouble(17, layerId);
					});
					byte[] line = sub(sub(tagged(g -> g.putRaw(4, LittleEndian.doubleArrayToBinary(new double[] { 100, 100 }))), none -> {}),
							rect -> rect.putRaw(36, LittleEndian.doubleArrayToBinary(new double[] { 100, 20 })));
					out.putRaw(20, descriptor(paragraphId, PARAGRAPH, 2, layerId, sub(sub(sub(graphic, none -> {}),
							rect -> rect.putRaw(36, LittleEndian.doubleArrayToBinary(new double[] { 256, 256 }))), paragraph -> paragraph.putRaw(70, tagged(
									lines -> lines.putRaw(1, tagged(l -> {
										l.putInt32(2, TEXT_LINE);
										l.putRaw(3, line);
										l.putUnicode(53, "WWWWW");
									})))))));
				});
				double[] ids = keepScheme(folder, scheme);
				double table = ids[0], record = ids[1];
				// the keep settings: the scheme table and its blob field
				double settings = addNode(NodeType.SCHEME_KEEP_SETTINGS, folder, "keep");
				request(SET_NODE_CONTENT, settings, out -> out.putRaw(2, tagged(keep -> {
					keep.putDouble(1, table);
					keep.putInt32(2, 1);
				})));

				HttpResponse<byte[]> tile = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
						"http://127.0.0.1:" + agent.httpPort + "/scheme/" + (long) settings + "/" + (long) record + "/0s0s0")).build(),
						HttpResponse.BodyHandlers.ofByteArray());
				assertEquals(200, tile.statusCode(), new String(tile.body(), StandardCharsets.ISO_8859_1));
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(tile.body()));
				assertNotNull(image);
				// the text is about 15 px high, from x 0 on, its baseline near y 132 (the paragraph puts its first line at its middle)
				assertTrue(inked(image, 0, 0, 125, 165), "no text in the upper left");
				// moved by the line's origin once more it would be 100 px right and down
				assertTrue(!inked(image, 125, 200, 256, 256), "text moved by the line's origin");

				request(DELETE_NODE, folder, null);
			} finally {
				client.close();
			}
		}
	}

	/** Whether a pixel in the box (from inclusive, to exclusive) differs from the white background. */
	private static boolean inked(BufferedImage image, int x0, int y0, int x1, int y1) {
		for (int y = y0; y < Math.min(y1, image.getHeight()); y++)
			for (int x = x0; x < Math.min(x1, image.getWidth()); x++)
				if ((image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF)
					return true;
		return false;
	}

	/** A table of one blob field in the folder and a record of it holding the scheme: their ids. */
	private double[] keepScheme(double folder, byte[] scheme) throws Exception {
		double table = addNode(NodeType.TABLE, folder, "schemes");
		request(SET_NODE_CONTENT, table, out -> out.putRaw(2, DataRequestsTest.tableContent(BLOB_TYPE, "SCHEME")));
		double record = LittleEndian.getDouble(DataRequestsTest.tags(request(COMMIT, table, out -> {
			out.putInt32(21, 1);
			out.putDouble(1, 0);
			out.putInt32(3, 1);
			out.putRaw(15, scheme);
		})).get(4).get(0), 0);
		return new double[] { table, record };
	}

	private byte[] export(byte[] scheme, int format) throws Exception {
		return concat(request(SCHEME_EXPORT, ROOT, out -> {
			out.putRaw(103, scheme);
			out.putInt32(102, format);
		}));
	}

	/** The data of a class: its base class's data under tag 3, then its own tags. */
	private static byte[] sub(byte[] base, RunningAgent.Content own) throws IOException {
		return tagged(out -> {
			out.putRaw(3, base);
			own.write(out);
		});
	}

	/** The base graphic data: id and layer. */
	private static byte[] graphic(double id, double layerId) throws IOException {
		return tagged(out -> {
			out.putDouble(15, id);
			out.putDouble(17, layerId);
		});
	}

	/** An insert of a library primitive, without a name: graphic insert over graphic block over the base graphic. */
	private static byte[] insert(double id, double layerId, double library, double primId) throws IOException {
		return sub(sub(sub(graphic(id, layerId), none -> {}), unnamed -> {}), out -> {
			out.putDouble(97, library);
			out.putDouble(98, primId);
		});
	}

	/** The descriptor of a scheme object: id, type, params, order, layer. */
	private static byte[] descriptor(double id, int type, int order, double layerId, byte[] params) throws IOException {
		return tagged(out -> {
			out.putDouble(1, id);
			out.putInt32(2, type);
			out.putRaw(3, params);
			out.putInt32(5, order);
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
		byte[] points = tagged(out -> out.putRaw(76, LittleEndian.doubleArrayToBinary(new double[] { 10, 10, 60, 10, 60, 40, 10, 40 })));
		byte[] polyline = tagged(out -> {
			out.putRaw(3, shape);
			out.putRaw(74, points);
		});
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
		while (in.next())
			if (in.getCurrentTag() == 1)
				return in.getDouble();
		throw new AssertionError("no node id");
	}

	private byte[][] request(int code, double node, RunningAgent.Content content) throws Exception {
		return RunningAgent.request(client, code, node, content);
	}
}
