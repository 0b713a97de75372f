/*
 * Checks that version strings parse into three parts and that a client version given in binary
 * form compares against a minimum and a maximum; text that is not a version fails to parse.
 */
package inform.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionInfoTest {

	@Test
	void clientVersionIsCheckedAgainstTheConfiguredLimits() throws Exception {
		VersionInfo min = new VersionInfo();
		assertTrue(min.parse("5.1.17", true));
		VersionInfo max = new VersionInfo();
		assertTrue(max.parse("6.40", true));
		// A two-part version takes the middle part as zero, so 6.40 reads as 6.0.40.
		assertEquals("6.0.40", max.toString());

		// the client sends its version as tag 71
		VersionInfo client = new VersionInfo();
		client.setBinary(VersionInfo.getBinary(5, 2, 3));
		assertFalse(client.lessThen(min));
		assertTrue(client.lessThen(max));
		assertTrue(new VersionInfo(5, 1, 16).lessThen(min));
		assertFalse(new VersionInfo().parse("beta", true));
	}
}
