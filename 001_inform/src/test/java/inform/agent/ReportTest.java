package inform.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.net.AgentConnection;

/**
 * The report job as a client runs it against a running agent: a web report node whose band holds
 * one line with a label of fixed text, generated to HTML and to PDF (with the fonts of
 * agent.ini's home_path), each of which carries the label's text.
 */
class ReportTest {

	private static final int ADD_NODE = 2, SET_NODE_CONTENT = 11, GENERATE_REPORT = 200, CLIENT_REPORT = 567;
	private static final int TAG_ID = 1, TAG_TYPE = 2, TAG_PARENT = 3, TAG_NAME = 4, TAG_CONTENT = 2;
	// the report's content: the band; a control in a container: id, type, options, then its content
	private static final int TAG_WEB_BAND = 14, TAG_SUBSTREAM = 202, TAG_CONTROL_ID = 1, TAG_CONTROL_TYPE = 2,
			TAG_CONTROL_OPTIONS = 3, TAG_COMPONENT_NAME = 20, TAG_LABEL_TEXT = 0x28, CT_LINE = 1, CT_LABEL = 9,
			CT_IMAGE = 6, TAG_IMAGE_INDEX = 0x29, TAG_IMAGE_SIZE = 0x2a;
	// ClientReportRequest's answer: the HTML body and the pictures; an icon that the agent ships
	private static final int TAG_HTML = 1, TAG_PICTURE = 141, ICON = 1075;
	// GenerateReportRequest: the output wanted, and the generated file in the result
	private static final int TAG_GENERATE_FILE = 3, TAG_FILE = 140, OUTPUT_HTML = 1, OUTPUT_PDF = 5;

	@Test
	@Timeout(90)
	void generatesLabelText() throws Throwable {
		// The timestamp makes the label unique, so a match can only come from the report built in
		// this run and not from a node an earlier run left behind.
		String text = "Текст метки " + System.currentTimeMillis();
		try (RunningAgent agent = new RunningAgent()) {
			AgentConnection client = agent.login();
			try {
				byte[][] added = RunningAgent.request(client, ADD_NODE, 0, out -> {
					out.putInt32(TAG_TYPE, NodeType.WEB_REPORT);
					out.putDouble(TAG_PARENT, 0);
					out.putAnsi(TAG_NAME, "ReportTest " + System.currentTimeMillis());
				});
				double report = idOf(added);
				byte[] content = reportContent(0, text);
				RunningAgent.request(client, SET_NODE_CONTENT, report, out -> out.putRaw(TAG_CONTENT, content));

				// The HTML is decoded with the writer's ANSI charset, the one the label went out
				// in through putAnsi; any other charset would garble the Cyrillic text and the
				// check would fail.
				String html = new String(generate(client, report, OUTPUT_HTML), TaggedWriter.ANSI);
				assertTrue(html.contains(text), html);

				// The PDF is parsed with PDFBox rather than searched as bytes, because its text
				// sits in font-encoded, usually compressed streams.
				try (PDDocument pdf = PDDocument.load(generate(client, report, OUTPUT_PDF))) {
					String pdfText = new PDFTextStripper().getText(pdf);
					assertTrue(pdfText.contains(text), pdfText);
				}
			} finally {
				client.close();
			}
		}
	}

	/**
	 * The HTML of a report for a client (ClientReportRequest): of a report node of two lines, of
	 * content sent with the request, and the error for a node that does not exist.
	 */
	@Test
	@Timeout(90)
	void clientReport() throws Throwable {
		try (RunningAgent agent = new RunningAgent()) {
			AgentConnection client = agent.login();
			try {
				double report = idOf(RunningAgent.request(client, ADD_NODE, 0, out -> {
					out.putInt32(TAG_TYPE, NodeType.WEB_REPORT);
					out.putDouble(TAG_PARENT, 0);
					out.putAnsi(TAG_NAME, "ReportTest client " + System.currentTimeMillis());
				}));
				byte[] content = reportContent(ICON, "Первая строка", "Вторая строка");
				RunningAgent.request(client, SET_NODE_CONTENT, report, out -> out.putRaw(TAG_CONTENT, content));

				TaggedReader answer = clientReport(client, report, null);
				String html = answer.getAnsi(TAG_HTML);
				assertTrue(html.contains("Первая строка") && html.contains("Вторая строка"), html);
				BufferedImage picture = ImageIO.read(new ByteArrayInputStream(answer.getRaw(TAG_PICTURE)));
				// The icon was asked for with size 1, which reportContent gives as the 24-pixel
				// size.
				assertEquals(24, picture.getWidth());
				// Content sent with the request takes the place of the node's stored content, so
				// none of the stored lines may appear.
				html = clientReport(client, report, reportContent(0, "Присланная строка")).getAnsi(TAG_HTML);
				assertTrue(html.contains("Присланная строка") && !html.contains("Первая строка"), html);
				// 12345 is taken to be an id with no node; the agent's error arrives as an
				// InformException whose message says the node was not found.
				Exception missing = assertThrows(InformException.class, () -> clientReport(client, 12345, null));
				assertTrue(missing.getMessage().contains("не найден"), missing.getMessage());
			} finally {
				client.close();
			}
		}
	}

	/** The answer of ClientReportRequest for the node, or the content sent. */
	private static TaggedReader clientReport(AgentConnection client, double report, byte[] content) throws Exception {
		return new TaggedReader(RunningAgent.request(client, CLIENT_REPORT, report, out -> {
			// Without content, the agent reports on the node's own stored content.
			if (content != null)
				out.putRaw(TAG_CONTENT, content);
		})[0]);
	}

	/** A report of one band holding a line with a label of each text, then one with the icon of 24 pixels unless 0. */
	private static byte[] reportContent(int icon, String... texts) throws IOException {
		// One slot per text, plus one for the icon line, which always goes last.
		byte[][] lines = new byte[texts.length + (icon != 0 ? 1 : 0)][];
		if (icon != 0) {
			byte[] image = stream(out -> {
				out.putAnsi(TAG_COMPONENT_NAME, "image");
				out.putInt32(TAG_IMAGE_INDEX, icon);
				out.putInt32(TAG_IMAGE_SIZE, 1);
			});
			lines[texts.length] = stream(out -> {
				out.putAnsi(TAG_COMPONENT_NAME, "imageLine");
				control(out, 99, CT_IMAGE, image);
			});
		}
		for (int i = 0; i < texts.length; i++) {
			String text = texts[i];
			// A copy of i, because a lambda can only capture effectively final locals.
			int n = i + 1;
			byte[] label = stream(out -> {
				out.putAnsi(TAG_COMPONENT_NAME, "label" + n);
				out.putAnsi(TAG_LABEL_TEXT, text);
			});
			lines[i] = stream(out -> {
				out.putAnsi(TAG_COMPONENT_NAME, "line" + n);
				control(out, 100 + n, CT_LABEL, label);
			});
		}
		byte[] band = stream(out -> {
			for (int i = 0; i < lines.length; i++)
				control(out, 2 + i, CT_LINE, lines[i]);
		});
		return stream(out -> {
			// The band tag carries no data; the band's controls follow it in the substream, so the
			// two writes must stay in this order.
			out.putEmpty(TAG_WEB_BAND);
			out.putRaw(TAG_SUBSTREAM, band);
		});
	}

	private static void control(TaggedWriter out, int id, int type, byte[] content) throws IOException {
		out.putInt32(TAG_CONTROL_ID, id);
		out.putInt32(TAG_CONTROL_TYPE, type);
		out.putInt32(TAG_CONTROL_OPTIONS, 0);
		out.putRaw(TAG_SUBSTREAM, content);
	}

	private static byte[] stream(RunningAgent.Content content) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		content.write(out);
		out.flush();
		// The internal buffer can be longer than the data written, so only size() bytes are kept.
		return Arrays.copyOf(data.internalBuffer(), data.size());
	}

	/** The file the report generates in the output. */
	private static byte[] generate(AgentConnection client, double report, int output) throws Exception {
		byte[][] result = RunningAgent.request(client, GENERATE_REPORT, report, out -> out.putInt32(TAG_GENERATE_FILE, output));
		assertEquals(1, result.length);
		TaggedReader in = new TaggedReader(result[0]);
		while (in.next())
			if (in.getCurrentTag() == TAG_FILE)
				return in.getRaw();
		throw new AssertionError("no file in the result");
	}

	private static double idOf(byte[][] result) throws IOException {
		assertEquals(1, result.length);
		TaggedReader in = new TaggedReader(result[0]);
		while (in.next())
			if (in.getCurrentTag() == TAG_ID)
				return LittleEndian.getDouble(in.getRaw(), 0);
		throw new AssertionError("no id in the result");
	}
}
