/*
 * Sets up the Robolectric application and a child JVM server for one test. The constructor points
 * nativeLibraryDir at java.library.path and dataDir at the parent of target/data/files, and wipes
 * that folder. It then launches the server and blocks until the server's first output line, which
 * becomes domain. serverLog reads the later lines in order, and close kills the process, so use it
 * in try-with-resources.
 */
package com.nortevia.xas;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the tests' host does: the installer's part (nativeLibraryDir, dataDir with a clear files folder) and the XAS
 * server stand-in, started as stubs/XasServer.java on a free loopback port with this app registered.
 */
final class TestHost implements AutoCloseable {

	static final String APP_ID = "com.nortevia.xas.test";
	static final String APP_VER = "1.0";

	final Context context = RuntimeEnvironment.getApplication();
	final File files = new File("target/data/files").getAbsoluteFile();
	final String domain;
	private final Process server;
	private final BufferedReader serverOutput;

	/** @param serverArgs after this app's registration: more apps, or -so VERSION FILE */
	TestHost(String... serverArgs) throws IOException {
		context.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
		context.getApplicationInfo().dataDir = files.getParent();
		delete(files);
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"stubs/XasServer.java", "0", APP_ID, APP_VER, context.getApplicationInfo().publicSourceDir));
		command.addAll(Arrays.asList(serverArgs));
		server = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		serverOutput = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// If the process exits before printing, readLine returns null and domain stays null.
		domain = serverOutput.readLine();
	}

	/** the server's line about the last app check */
	String serverLog() throws IOException {
		// Blocks until the server prints another line, so call it only after a check that reaches
		// the server.
		return serverOutput.readLine();
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// Children go first because File.delete fails on a non-empty folder; a missing folder is
		// ignored.
		file.delete();
	}

	@Override
	public void close() throws InterruptedException {
		server.destroy();
		server.waitFor();
	}
}
