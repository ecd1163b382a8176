/*
 * Checks the gateway's merchant answers as seen through the controller: log-in, password change,
 * last transaction status and input checks. response(h -> ...) runs one controller call with a
 * handler and returns the gateway's answer text, and field reads one named element from it. Each
 * test creates its own merchant with newMerchant, so one test's password change or sales cannot
 * affect another. logIn returns the session as a pair, reference id first and token second, which
 * the session calls take in that order.
 */
package com.mivanor.wisepad.sdk;

import static com.mivanor.wisepad.sdk.TestGateway.field;
import static com.mivanor.wisepad.sdk.TestGateway.logIn;
import static com.mivanor.wisepad.sdk.TestGateway.newMerchant;
import static com.mivanor.wisepad.sdk.TestGateway.response;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MerchantTest {

	private MswipeWisepadController controller;

	@Before
	public void setUp() throws Exception {
		TestGateway.shared();
		controller = new MswipeWisepadController(RuntimeEnvironment.getApplication(),
				MswipeWisepadController.GATEWAYENV.LABS);
	}

	@Test
	public void logInAnswersTheSessionForTheRightPasswordOnly() throws Exception {
		// Creates a merchant holding this password and returns the user id to log in with.
		String userId = newMerchant("secret12");

		String answer = response(h -> controller.AuthenticateMerchant(h, userId, "secret12"));
		assertEquals("True", field(answer, "status"));
		assertEquals("Asha", field(answer, "First_Name"));
		// Reference_Id and Session_Tokeniser are the session that later calls pass back as their
		// reference and token.
		assertTrue(field(answer, "Reference_Id").length() > 0);
		assertTrue(field(answer, "Session_Tokeniser").length() >= 6);

		answer = response(h -> controller.AuthenticateMerchant(h, userId, "wrong123"));
		assertEquals("False", field(answer, "status"));
		assertEquals("Invalid user id or password.", field(answer, "ErrMsg"));
	}

	@Test
	public void changedPasswordLogsInAndTheOldOneDoesNot() throws Exception {
		String userId = newMerchant("first123");
		String[] session = logIn(controller, userId, "first123");

		// The new password holds '&' and '<', so the following log-in also checks that these
		// characters survive the request markup.
		String answer = response(h -> controller.ChangePassword(h, "first123", "s&c<nd45", session[0], session[1]));
		assertEquals("True", field(answer, "status"));

		// The old password must now fail, and the new one must succeed.
		assertEquals("False", field(response(h -> controller.AuthenticateMerchant(h, userId, "first123")), "status"));
		assertEquals("True", field(response(h -> controller.AuthenticateMerchant(h, userId, "s&c<nd45")), "status"));
	}

	@Test
	public void lastTransactionStatusWithNoneYetSaysNotFound() throws Exception {
		String userId = newMerchant("pass1234");
		String[] session = logIn(controller, userId, "pass1234");

		// A merchant created just now has made no sale, so the status comes back as not found.
		String answer = response(h -> controller.LastTrxStatus(h, session[0], session[1]));
		assertEquals("False", field(answer, "status"));
		assertEquals("No transaction found for this merchant.", field(answer, "ErrMsg"));
	}

	@Test
	public void inputMistakesAndUnknownSessionsAreRefused() throws Exception {
		// An empty user id is refused before the password is checked.
		assertEquals("Please enter a valid User Id and Password.",
				field(response(h -> controller.AuthenticateMerchant(h, "", "secret12")), "ErrMsg"));
		// A three-character password is refused by the minimum of six.
		assertEquals("Minimum length of the password should be 6 characters.",
				field(response(h -> controller.AuthenticateMerchant(h, "9100000001", "abc")), "ErrMsg"));
		// A reference and token that were never issued are refused as an invalid session.
		assertEquals("Invalid session, please log in again.",
				field(response(h -> controller.LastTrxStatus(h, "R000000000", "NOSUCHTOKEN1")), "ErrMsg"));
	}
}
