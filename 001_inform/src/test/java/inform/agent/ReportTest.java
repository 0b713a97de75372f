package inform.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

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

	private static final int ADD_NODE = 2, SET_NODE_CONTENT = 11, GENERATE_REPORT = 200;
	private static final int TAG_ID = 1, TAG_TYPE = 2, TAG_PARENT = 3, TAG_NAME = 4, TAG_CONTENT = 2;
	// the report's content: the band; a control in a container: id, type, options, then its content
	private static final int TAG_WEB_BAND = 14, TAG_SUBSTREAM = 202, TAG_CONTROL_ID = 1, TAG_CONTROL_TYPE = 2,
			TAG_CONTROL_OPTIONS = 3, TAG_COMPONENT_NAME = 20, TAG_LABEL_TEXT = 0x28, CT_LINE = 1, CT_LABEL = 9;
	// GenerateReportRequest: the output wanted, and the generated file in the result
	private static final int TAG_GENERATE_FILE = 3, TAG_FILE = 140, OUTPUT_HTML = 1, OUTPUT_PDF = 5;

	@Test
	@Timeout(90)
	void generatesLabelText() throws Throwable {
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
				byte[] content = reportContent(text);
				RunningAgent.request(client, SET_NODE_CONTENT, report, out -> out.putRaw(TAG_CONTENT, content));

				String html = new String(generate(client, report, OUTPUT_HTML), TaggedWriter.ANSI);
				assertTrue(html.contains(text), html);

				try (PDDocument pdf = PDDocument.load(generate(client, report, OUTPUT_PDF))) {
					String pdfText = new PDFTextStripper().getText(pdf);
					assertTrue(pdfText.contains(text), pdfText);
				}
			} finally {
				client.close();
			}
		}
	}

	/** A report of one band holding one line with a label of the text. */
	private static byte[] reportContent(String text) throws IOException {
		byte[] label = stream(out -> {
			out.putAnsi(TAG_COMPONENT_NAME, "label1");
			out.putAnsi(TAG_LABEL_TEXT, text);
		});
		byte[] line = stream(out -> {
			out.putAnsi(TAG_COMPONENT_NAME, "line1");
			control(out, 3, CT_LABEL, label);
		});
		byte[] band = stream(out -> control(out, 2, CT_LINE, line));
		return stream(out -> {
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
