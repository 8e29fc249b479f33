package com.ibm.fci.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.ibm.fci.http.HttpsUtils.Method;

import stubs.ambari.AmbariServer;

/**
 * J128: HttpsUtils calls an HTTPS REST API with basic credentials; by default it checks the server's
 * certificate (here the Ambari stand-in's self-signed one) against the JVM's trust store.
 */
public class HttpsUtilsTest {

	@Test
	public void callsASelfSignedServerWithBasicCredentials() throws Exception {
		AmbariServer server = new AmbariServer("admin", "admin");
		File folder = Files.createTempDirectory("https").toFile();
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
			assertEquals(403, refused.responseCode);
			assertEquals(null, refused.data);
		} finally {
			server.stop();
		}
	}
}
