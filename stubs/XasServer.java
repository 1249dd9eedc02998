/*
 * Stand-in for the maker's XAS server, which can't be had: plain HTTP/1.1 on loopback, JDK only, one request
 * a connection. It writes its own responses because the session check's header names must keep the case that
 * CheckSecureSession reads (com.sun.net.httpserver would send "Checkresult").
 *   java stubs/XasServer.java PORT APP_ID APP_VER APK [APP_ID APP_VER APK ...] [-so VERSION FILE]
 * knows the apps given (id, version, released APK) and, with -so, the latest library. PORT 0 takes a free
 * port; the first line printed is the domain to give setXASContext, then a line for each app check.
 *   POST xasservice.do                  app check: lines code=, and sid= token= or update_url=
 *   GET  download/libXAS_jni.so         the latest library
 *   POST jsp/checkSecureSession.jsp     session check: headers checkResult, code, msge
 */
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class XasServer {

	static final String DOWNLOAD_PATH = "download/libXAS_jni.so";

	static final Map<String, Path> apps = new HashMap<>();
	// session id (as getSID() shows it) -> token, app info
	static final Map<String, String[]> sessions = new HashMap<>();
	static final SecureRandom random = new SecureRandom();
	static String soVersion;
	static Path soFile;

	public static void main(String[] args) throws IOException {
		for (int i = 1; i + 2 < args.length; i += 3) {
			if (args[i].equals("-so")) {
				soVersion = args[i + 1];
				soFile = Path.of(args[i + 2]);
			} else {
				apps.put(args[i] + "|" + args[i + 1], Path.of(args[i + 2]));
			}
		}
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			System.out.println("http://127.0.0.1:" + server.getLocalPort() + "/");
			while (true) {
				try (Socket socket = server.accept()) {
					answer(socket);
				} catch (IOException | RuntimeException e) {
					System.err.println(e);
				}
			}
		}
	}

	static void answer(Socket socket) throws IOException {
		InputStream in = new BufferedInputStream(socket.getInputStream());
		String path = line(in).split(" ")[1];
		int length = 0;
		for (String header = line(in); !header.isEmpty(); header = line(in)) {
			if (header.toLowerCase().startsWith("content-length:")) {
				length = Integer.parseInt(header.substring(15).trim());
			}
		}
		Map<String, String> form = form(new String(in.readNBytes(length), StandardCharsets.UTF_8));
		OutputStream out = socket.getOutputStream();
		if (path.equals("/xasservice.do")) {
			send(out, "200 OK", "", checkApp(form).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/jsp/checkSecureSession.jsp")) {
			send(out, "200 OK", checkSecureSession(form), new byte[0]);
		} else if (path.equals("/" + DOWNLOAD_PATH) && soFile != null) {
			send(out, "200 OK", "", Files.readAllBytes(soFile));
		} else {
			send(out, "404 Not Found", "", new byte[0]);
		}
	}

	static String checkApp(Map<String, String> form) throws IOException {
		Path apk = apps.get(form.get("app_info"));
		String answer;
		if (apk == null) {
			answer = "code=2";
		} else if (!matches(apk, form.get("hash_id"), form.get("hash"))) {
			answer = "code=3";
		} else if (soVersion != null && Double.parseDouble(soVersion) > Double.parseDouble(form.get("so_version"))) {
			answer = "code=-1\nupdate_url=" + DOWNLOAD_PATH;
		} else {
			int sid = random.nextInt(Integer.MAX_VALUE - 1) + 1;
			byte[] token = new byte[16];
			random.nextBytes(token);
			String hexToken = HexFormat.of().formatHex(token);
			sessions.put(String.format("%08X", sid), new String[] { hexToken, form.get("app_info") });
			answer = "code=0\nsid=" + sid + "\ntoken=" + hexToken;
		}
		System.out.println("xasservice.do " + form.get("app_info") + " hash_id=" + form.get("hash_id") + ": "
				+ answer.split("\n")[0]);
		return answer + "\n";
	}

	static boolean matches(Path apk, String hashId, String hash) throws IOException {
		try {
			byte[] digest = MessageDigest.getInstance("1".equals(hashId) ? "SHA-1" : "SHA-256")
					.digest(Files.readAllBytes(apk));
			return HexFormat.of().formatHex(digest).equals(hash) || Base64.getEncoder().encodeToString(digest).equals(hash);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/** the session check's answer headers */
	static String checkSecureSession(Map<String, String> form) {
		String[] session = sessions.get(form.get("session_id"));
		boolean secure = session != null && session[0].equals(form.get("auth_data"))
				&& session[1].equals(form.get("app_id") + "|" + form.get("app_ver"));
		return secure ? "checkResult: OK\r\ncode: 0\r\nmsge: secure session\r\n"
				: "checkResult: FAIL\r\ncode: 4\r\nmsge: not a secure session\r\n";
	}

	static String line(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	static void send(OutputStream out, String status, String headers, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(body);
		out.flush();
	}
}
