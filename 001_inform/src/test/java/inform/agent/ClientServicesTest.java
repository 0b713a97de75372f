package inform.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.barcode.BarcodeRequest;
import inform.agent.net.AgentConnection;
import inform.agent.net.request.GetActiveClientList;
import inform.agent.spell.request.CheckSpellingRequest;
import inform.agent.spell.request.SpellSuggestRequest;

/**
 * The client-service jobs as a client uses them against a running agent: spelling check and
 * suggestions for a misspelt Russian word, QR and EAN-13 pictures decoded back with ZXing, the
 * list of connected clients with two logged-in connections, and the icons (their list, an icon's
 * file, and its picture of 24 pixels from the web server, which serves icons with web=1).
 */
class ClientServicesTest {

	private static final int GET_ACTIVE_CLIENT_LIST = 73, BARCODE = 526, CHECK_SPELLING = 555, SPELL_SUGGEST = 556,
			GET_ICONS = 563, GET_ALL_ICON_IDS = 564;
	/**
	 * Tags of the icon requests and of their results.
	 */
	private static final int TAG_ICON_ID = 1, TAG_ICON_CONTENT = 2;

	@Test
	@Timeout(90)
	void clientServices() throws Throwable {
		// web=1 makes the web server serve the icon picture read at the end.
		try (RunningAgent agent = new RunningAgent("web=1")) {
			AgentConnection client = agent.login();
			AgentConnection other = agent.login();
			try {
				// spelling: "привет" is right, "превет" is not, and "привет" is among its suggestions
				TaggedReader spelled = reader(RunningAgent.request(client, CHECK_SPELLING, 0, out -> {
					out.putString(CheckSpellingRequest.TAG_WORD, "привет");
					out.putString(CheckSpellingRequest.TAG_WORD, "превет");
				}));
				List<Boolean> correct = new ArrayList<>();
				// getNextTag gives 0 at the end. There is one TAG_CORRECT for each word, in the
				// order the words were sent.
				while (spelled.getNextTag() != 0) {
					assertEquals(CheckSpellingRequest.TAG_CORRECT, spelled.getCurrentTag());
					correct.add(spelled.getBoolean());
				}
				assertEquals(Arrays.asList(true, false), correct);
				TaggedReader suggested = reader(RunningAgent.request(client, SPELL_SUGGEST, 0,
						out -> out.putString(SpellSuggestRequest.TAG_WORD, "превет")));
				String suggestions = suggested.getString(SpellSuggestRequest.TAG_SUGGESTIONS);
				assertTrue(Arrays.asList(suggestions.split("\n")).contains("привет"), suggestions);

				// barcodes: the pictures read back to the text they were asked for
				assertEquals("Привет, QR 123", barcode(client, BarcodeFormat.QR_CODE, "Привет, QR 123", 200, 200));
				assertEquals("4006381333931", barcode(client, BarcodeFormat.EAN_13, "4006381333931", 300, 120));

				// both logged-in connections are listed, each as a client of its own of the user admin
				TaggedReader list = reader(RunningAgent.request(other, GET_ACTIVE_CLIENT_LIST, 0, null));
				List<Integer> ids = new ArrayList<>();
				List<String> users = new ArrayList<>();
				while (list.getNextTag() != 0) {
					// A client id is a 4-byte little-endian value. Other tags are read with getRaw
					// only to skip them.
					if (list.getCurrentTag() == GetActiveClientList.TAG_CLIENT_ID)
						ids.add(LittleEndian.getInt(list.getRaw(), 0));
					else if (list.getCurrentTag() == GetActiveClientList.TAG_USER_NAME)
						users.add(list.getAnsi());
					else
						list.getRaw();
				}
				assertEquals(2, ids.size(), ids.toString());
				// Distinct ids show that each connection is a client of its own, although both log
				// in as the same user.
				assertEquals(2, new HashSet<>(ids).size(), ids.toString());
				assertEquals(Arrays.asList("admin", "admin"), users);

				// icons: BlobData's fallback 1075 is listed, its file is given, the web server draws it
				TaggedReader icons = reader(RunningAgent.request(client, GET_ALL_ICON_IDS, 0, null));
				List<Integer> iconIds = new ArrayList<>();
				while (icons.getNextTag() != 0)
					if (icons.getCurrentTag() == TAG_ICON_ID)
						iconIds.add(icons.getInt());
					else
						icons.getRaw();
				assertTrue(iconIds.contains(1075), iconIds.toString());
				TaggedReader icon = reader(RunningAgent.request(client, GET_ICONS, 0, out -> out.putInt32(TAG_ICON_ID, 1075)));
				assertEquals(1075, icon.getInt(TAG_ICON_ID));
				assertTrue(icon.getRaw(TAG_ICON_CONTENT).length > 0);
				// The 24 in the path is the picture size, which the width check confirms.
				BufferedImage picture = ImageIO.read(new URL("http://127.0.0.1:" + agent.httpPort + "/images/icons/24/1075"));
				assertEquals(24, picture.getWidth());
			} finally {
				other.close();
				client.close();
			}
		}
	}

	/** Asks the agent for a PNG of the code and decodes it with ZXing. */
	private static String barcode(AgentConnection client, BarcodeFormat format, String text, int width, int height)
			throws Exception {
		TaggedReader in = reader(RunningAgent.request(client, BARCODE, 0, out -> {
			// The type is sent as ZXing's BarcodeFormat ordinal, so the agent must number formats
			// in the same enum order.
			out.putInt32(BarcodeRequest.TAG_TYPE, format.ordinal());
			out.putString(BarcodeRequest.TAG_TEXT, text);
			out.putInt32(BarcodeRequest.TAG_WIDTH, width);
			out.putInt32(BarcodeRequest.TAG_HEIGHT, height);
			out.putString(BarcodeRequest.TAG_IMAGE_FORMAT, "PNG");
		}));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(in.getRaw(BarcodeRequest.TAG_IMAGE)));
		// The size is checked before decoding, because getRGB reads width * height pixels with a
		// row length of width.
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
		int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		// Only the requested format is tried, so a decode can only succeed as that format.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(format));
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		Result result = new MultiFormatReader().decode(
				new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
		assertEquals(format, result.getBarcodeFormat());
		return result.getText();
	}

	/**
	 * Every job here answers in exactly one chunk. A second chunk fails the test.
	 */
	private static TaggedReader reader(byte[][] result) throws IOException {
		assertEquals(1, result.length);
		return new TaggedReader(result[0]);
	}
}
