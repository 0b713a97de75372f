package inform.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.scripts.DebugLibrary;
import inform.agent.scripts.License;
import inform.agent.spell.SpellChecker;

/**
 * The natives of the host's library (target/native/libinformagent.so) through their Java users.
 */
class NativeLibraryTest {

	@BeforeAll
	static void loadLibrary() {
		System.loadLibrary("informagent");
	}

	@Test
	void base64OfTheLibraryMatchesTheJavaCoder() throws Exception {
		DebugLibrary debug = new DebugLibrary(null, null, null);
		assertTrue(debug.testBase64(Base64.getEncoder().encodeToString("Проверка\u0000\u00ff".getBytes(StandardCharsets.UTF_8))));
		assertTrue(debug.testBase64(""));
	}

	@Test
	void licenceWithoutTheMakersSignatureIsRefusedAndNumberedByItsCrc() throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		out.putRaw(License.TAG_LICENCE_FILE_CONTENT, "123456789".getBytes(StandardCharsets.US_ASCII));
		out.putRaw(License.TAG_LICENCE_FILE_SIGNATURE, new byte[64]);
		out.flush();
		License license = new License();
		assertFalse(license.checkLicence(License.PRODUCT_ID_METADATA, Base64.getEncoder().encodeToString(data.toByteArray())));
		// CRC-64/XZ of "123456789" is 995DC9BBDF1939FA
		assertEquals("995D-C9BB-DF19-39FA", license.getNo());
	}

	@Test
	void misspeltRussianWordIsFoundAndCorrected() throws Exception {
		SpellChecker checker = SpellChecker.getInstance();
		assertTrue(checker.spell("молоко"));
		assertFalse(checker.spell("малоко"));
		assertTrue(checker.suggest("малоко").contains("молоко"));
	}
}
