/*
 * Checks the server side of a session end to end: a real app check against a local server gives a
 * session id and token, which CSSProcess accepts with code 0. A token with one extra leading
 * character is refused with code 4 and its message. The same valid pair is refused once the server
 * has stopped.
 */
package com.nortevia.xas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckSecureSessionTest {

	@Test
	public void sessionOfCheckedAppIsSecureOnlyWithItsToken() throws Exception {
		XecureAppShield shield = XecureAppShield.getInstance();
		try (TestHost host = new TestHost()) {
			shield.setXASContext(host.domain, TestHost.APP_ID, TestHost.APP_VER, true);
			assertEquals(shield.SUCCESS_CODE, shield.checkApp(host.context));

			CheckSecureSession session = new CheckSecureSession();
			assertTrue(session.CSSProcess(shield.getSID(), shield.getToken(), "user", "password"));
			assertEquals("0", session.getResponseCode());

			CheckSecureSession wrongToken = new CheckSecureSession();
			// Prefixing one character keeps the session id valid but changes the token, so only
			// the token comparison can fail.
			assertFalse(wrongToken.CSSProcess(shield.getSID(), "0" + shield.getToken(), "user", "password"));
			assertEquals("4", wrongToken.getResponseCode());
			assertEquals("not a secure session", wrongToken.getResponseMsg());

			// the server is gone: a secure answer before doesn't make this one secure
			host.close();
			assertFalse(session.CSSProcess(shield.getSID(), shield.getToken(), "user", "password"));
		}
	}
}
