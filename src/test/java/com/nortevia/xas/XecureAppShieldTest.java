/*
 * Drives the shield singleton against a fresh local server in each test. The tests check return
 * codes, the session id and token, the library files kept under the app's files folder, and the
 * server's log of the digest used. Because the singleton keeps its context, each test calls
 * setXASContext with its own host's domain before checkApp.
 */
package com.nortevia.xas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The singleton and its loaded flag carry over between tests: once live update is off, the loaded library's
 * folder (mSOPath) stays the native library folder, so that test sorts last.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XecureAppShieldTest {

	private final XecureAppShield shield = XecureAppShield.getInstance();

	@Test
	public void integrityCheckLiveUpdateOnGivesSession() throws Exception {
		try (TestHost host = new TestHost()) {
			shield.setXASContext(host.domain, TestHost.APP_ID, TestHost.APP_VER, true);
			shield.setHashFunction(HashType.SHA256);
			assertEquals(shield.SUCCESS_CODE, shield.checkApp(host.context, "user"));
			// With live update on, a successful check leaves the library copied into the files
			// folder.
			assertTrue(new File(host.files, shield.LIB_NAME).exists());
			// A failed check leaves eight zeros here, as the next test shows, so any other value
			// means a session was issued.
			assertNotEquals("00000000", shield.getSID());
			assertNotNull(shield.getToken());
		}
	}

	@Test
	public void integrityCheckFailsForChangedOrUnknownApp() throws Exception {
		try (TestHost host = new TestHost()) {
			// Version 2.0 isn't registered on this server, which answers code 2; the failed check
			// also clears the session id and token.
			shield.setXASContext(host.domain, TestHost.APP_ID, "2.0", true);
			assertEquals(2, shield.checkApp(host.context));
			assertEquals("00000000", shield.getSID());
			assertNull(shield.getToken());
		}
		// the released APK registered for this app is another file
		try (TestHost host = new TestHost("other.app", "1.0", "pom.xml")) {
			// The id and version are known, so the request reaches the hash comparison and gets
			// code 3 rather than 2.
			shield.setXASContext(host.domain, "other.app", "1.0", true);
			assertEquals(3, shield.checkApp(host.context));
			assertEquals("00000000", shield.getSID());
		}
	}

	@Test
	public void hashFunctionChoosesDigest() throws Exception {
		try (TestHost host = new TestHost()) {
			shield.setXASContext(host.domain, TestHost.APP_ID, TestHost.APP_VER, true);
			shield.setHashFunction(HashType.SHA1);
			assertEquals(shield.SUCCESS_CODE, shield.checkApp(host.context));
			// Each serverLog call reads the line written for the check just above it.
			assertTrue(host.serverLog().contains("hash_id=1:"));
			shield.setHashFunction(HashType.SHA256);
			assertEquals(shield.SUCCESS_CODE, shield.checkApp(host.context));
			assertTrue(host.serverLog().contains("hash_id=2:"));
		}
	}

	@Test
	public void errorMessageOfResult() throws Exception {
		String domain;
		// The host is closed before checkApp, so the domain points at a port with no listener.
		try (TestHost host = new TestHost()) {
			domain = host.domain;
		}
		shield.setXASContext(domain, TestHost.APP_ID, TestHost.APP_VER, true);
		int code = shield.checkApp(RuntimeEnvironment.getApplication());
		assertEquals("the XAS server can't be reached", shield.GetErrorMsg(code));
		// Codes the shield doesn't know get the generic message.
		assertEquals("unknown error", shield.GetErrorMsg(42));
	}

	@Test
	public void libraryUpdateDownloadsAndNextCheckPutsItInPlace() throws Exception {
		File built = new File(System.getProperty("java.library.path"), "libXAS_jni.so");
		// The server offers library version 2.0, newer than the version the check sends, so it
		// answers UPDATE_CODE with a download URL.
		try (TestHost host = new TestHost("-so", "2.0", built.getPath())) {
			shield.setXASContext(host.domain, TestHost.APP_ID, TestHost.APP_VER, true);
			assertEquals(shield.UPDATE_CODE, shield.checkApp(host.context));
			// SOUpdate only downloads into files/temp; the library is moved into place, and temp
			// removed, by the next checkApp.
			assertEquals(0, shield.SOUpdate(shield.getUpdateURL()));
			File temp = new File(host.files, "temp");
			assertArrayEquals(Files.readAllBytes(built.toPath()),
					Files.readAllBytes(new File(temp, shield.LIB_NAME).toPath()));
			// Only the file move is asserted here; this check's return code isn't.
			shield.checkApp(host.context);
			assertFalse(temp.exists());
			assertArrayEquals(Files.readAllBytes(built.toPath()),
					Files.readAllBytes(new File(host.files, shield.LIB_NAME).toPath()));
		}
	}

	@Test
	public void libraryVersionRecopiesOnlyOlderPrivateCopy() throws Exception {
		try (TestHost host = new TestHost()) {
			shield.setXASContext(host.domain, TestHost.APP_ID, TestHost.APP_VER, true);
			shield.checkApp(host.context);
			File version = new File(host.files, shield.LIB_VERSION);
			// An older version in the version file makes the next check copy the library again and
			// rewrite the version to 1.0. A newer one, 2.0, is left as it is.
			writeVersion(version, "0.5");
			assertEquals(shield.SUCCESS_CODE, shield.checkApp(host.context));
			assertEquals("1.0", readVersion(version));
			writeVersion(version, "2.0");
			shield.checkApp(host.context);
			assertEquals("2.0", readVersion(version));
		}
	}

	@Test
	public void liveUpdateOffDeletesPrivateCopy() throws Exception {
		try (TestHost host = new TestHost()) {
			host.files.mkdirs();
			File copy = new File(host.files, shield.LIB_NAME);
			// A one-byte file at the library's name is enough, because live update off must remove
			// whatever is there.
			Files.write(copy.toPath(), new byte[] { 1 });
			shield.setXASContext(host.domain, TestHost.APP_ID, TestHost.APP_VER, false);
			assertEquals(shield.SUCCESS_CODE, shield.checkApp(host.context));
			assertFalse(copy.exists());
		}
	}

	/**
	 * Uses the so.version key in Properties format, the format the test expects the shield's
	 * version file to have.
	 */
	private static void writeVersion(File file, String version) throws IOException {
		Properties properties = new Properties();
		properties.setProperty("so.version", version);
		try (FileOutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
	}

	private static String readVersion(File file) throws IOException {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties.getProperty("so.version");
	}
}
