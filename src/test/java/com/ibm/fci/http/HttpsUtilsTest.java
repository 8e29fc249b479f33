package com.ibm.fci.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.ibm.fci.http.HttpsUtils.Method;

import stubs.ambari.AmbariServer;
import stubs.tls.SelfSignedTls;

/**
 * HttpsUtils calls an HTTPS REST API with basic credentials; by default it checks the server's
 * certificate (here the Ambari stand-in's self-signed one) against the JVM's trust store.
 */
public class HttpsUtilsTest {

	@Test
	public void callsASelfSignedServerWithBasicCredentials() throws Exception {
		AmbariServer server = new AmbariServer("admin", "admin");
		File folder = Files.createTempDirectory("https").toFile();
		// Port 0 lets the system choose a free port; the returned port goes into the URL.
		int port = server.start(0, folder);
		System.setProperty("javax.net.ssl.trustStore", new File(folder, "ambari-stand-in.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "ambari-stand-in");
		try {
			String url = "https://127.0.0.1:" + port + "/api/v1/users";
			HttpsUtils.Result ok = new HttpsUtils(Method.GET, new Credentials("admin", "admin"), url).call();
			assertEquals(200, ok.responseCode);
			assertTrue(ok.data, ok.data.contains("\"user_name\":\"admin\""));

			HttpsUtils post = new HttpsUtils(Method.POST, new Credentials("admin", "wrong"), url);
			post.payload = "{}";
			HttpsUtils.Result refused = post.call();
			// A refused call still returns a Result, with the status code set and data left null.
			assertEquals(403, refused.responseCode);
			assertEquals(null, refused.data);
		} finally {
			server.stop();
		}
	}

	/** A 302 to a relative path that sets a cookie with attributes; the target answers with the Cookie header it got. */
	@Test
	public void followsARelativeRedirectWithItsCookies() throws Exception {
		File folder = Files.createTempDirectory("https").toFile();
		// Bound to loopback with port 0 and a backlog of 2, one per expected connection.
		ServerSocket server = SelfSignedTls.sslContext(folder, "redirect").getServerSocketFactory()
				.createServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
		Thread answers = new Thread(() -> {
			// First connection is the request to /start, second the redirected request to /target.
			for (int i = 0; i < 2; i++) {
				try (Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					// A request line such as "GET /start HTTP/1.1" splits into three parts; index
					// 1 is the path.
					String path = in.readLine().split(" ")[1];
					String cookie = null;
					// Headers end at the first empty line; only the Cookie header is kept.
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
						if (line.startsWith("Cookie:")) {
							cookie = line.substring(7).trim();
						}
					}
					// /start answers 302 with a cookie carrying Path, Expires and Secure and a
					// relative Location. Any other path echoes the Cookie header it got as the
					// body. With no cookie, String.valueOf gives "null", whose length 4 matches
					// the body.
					String answer = path.equals("/start")
							? "HTTP/1.1 302 Found\r\nSet-Cookie: sid=abc; Path=/; Expires=Wed, 21 Oct 2037 07:28:00 GMT; Secure\r\n"
									+ "Location: /target\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
							: "HTTP/1.1 200 OK\r\nContent-Length: " + String.valueOf(cookie).length() + "\r\nConnection: close\r\n\r\n" + cookie;
					OutputStream out = socket.getOutputStream();
					out.write(answer.getBytes(StandardCharsets.UTF_8));
					out.flush();
				} catch (Exception e) {
					// Any failure, such as the socket being closed by the test, ends the answering
					// thread.
					return;
				}
			}
		});
		answers.start();
		System.setProperty("javax.net.ssl.trustStore", new File(folder, "redirect-stand-in.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "redirect-stand-in");
		try {
			HttpsUtils get = new HttpsUtils(Method.GET, new Credentials("admin", "admin"), "https://127.0.0.1:" + server.getLocalPort() + "/start");
			get.addCookie("lang=en");
			HttpsUtils.Result result = get.call();
			assertEquals(200, result.responseCode);
			// Shows the cookie added by addCookie comes first and the cookie attributes are not
			// sent on.
			assertEquals("lang=en; sid=abc", result.data);
			// The cookies map is keyed by name and holds the whole name=value pair.
			assertEquals("sid=abc", result.cookies.get("sid"));
		} finally {
			server.close();
		}
	}
}
