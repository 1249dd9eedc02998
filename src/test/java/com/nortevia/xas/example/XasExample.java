/*
 * Runs the whole client flow once by hand. It does an app check against xas.domain and, if the
 * server asks, one library update and a second check. It then runs the server side's session check
 * with the issued id and token, printing each result. It needs java.library.path, xas.domain and a
 * reachable server.
 */
package com.nortevia.xas.example;

import android.content.Context;

import com.nortevia.xas.CheckSecureSession;
import com.nortevia.xas.HashType;
import com.nortevia.xas.XecureAppShield;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example, no part of the test run: plays an app and its server under Robolectric, Android's stand-in,
 * against the XAS server at the setting xas.domain (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class XasExample {

	@Test
	public void run() {
		Context context = RuntimeEnvironment.getApplication();
		// the installer's part
		context.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");

		XecureAppShield shield = XecureAppShield.getInstance();
		shield.setXASContext(System.getProperty("xas.domain"), "example", "1.0", true);
		shield.setHashFunction(HashType.SHA256);
		int code = shield.checkApp(context);
		System.out.println("checkApp: " + code + " " + shield.GetErrorMsg(code));
		// Only one update round is tried; a second UPDATE_CODE is just printed.
		if (code == shield.UPDATE_CODE) {
			System.out.println("SOUpdate: " + shield.SOUpdate(shield.getUpdateURL()));
			code = shield.checkApp(context);
			System.out.println("checkApp: " + code + " " + shield.GetErrorMsg(code));
		}
		System.out.println("session " + shield.getSID() + ", token " + shield.getToken());

		// the app's server
		CheckSecureSession session = new CheckSecureSession();
		// The app id and version given to setXASContext must match what the server recorded for
		// this session, or the check fails.
		boolean secure = session.CSSProcess(shield.getSID(), shield.getToken(), "user", "password");
		System.out.println("CSSProcess: " + secure + ", " + session.getResponseCode() + " " + session.getResponseMsg());
	}
}
