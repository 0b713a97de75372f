/*
 * One failed login leaves a user unblocked and a second one blocks the user. A successful login
 * then lifts the block, and another user id is never blocked.
 */
package inform.agent.net;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class LoginControllerTest {

	@Test
	void quickRepeatedFailuresBlockTheUserUntilALoginSucceeds() {
		double userId = 4242;
		LoginController.failedLogin(userId);
		assertNull(LoginController.isBlocked(userId));
		LoginController.failedLogin(userId);
		assertNotNull(LoginController.isBlocked(userId));
		LoginController.successLogin(userId);
		assertNull(LoginController.isBlocked(userId));
		assertNull(LoginController.isBlocked(4243));
	}
}
