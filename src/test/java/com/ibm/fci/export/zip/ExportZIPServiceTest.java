/*
 * Starts a local HTTPS server once for the class that answers /docs/<name> only to requests
 * carrying the expected Basic credentials, and writes an authdata properties file the export reads
 * those credentials from. A throwaway key pair made with keytool serves as both the server's key
 * store and the JVM trust store. Each test swaps the export type and the PATHURI placeholder in
 * case.json for the server's real address, so documents are fetched from this server. stop shuts
 * the server and puts back the earlier fci.authdata.file value.
 */
package com.ibm.fci.export.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.export.ExportTestSupport;
import com.ibm.fci.test.TestEnv;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The zip export of a case: the CSV (or PDF) export and the case's documents, which it fetches over HTTPS
 * with the FCIRESTUser credentials from the server named in the export (here a small HTTPS server of the test
 * that answers /docs/<name> with "content of <name>" to that user).
 */
public class ExportZIPServiceTest {

	/**
	 * Shared by the tests; its port is picked by the system when it is created.
	 */
	private static HttpsServer server;
	/**
	 * The earlier value of fci.authdata.file, restored in stop; null means the property was unset.
	 */
	private static String authData;

	@BeforeClass
	public static void start() throws Exception {
		TestEnv.init();
		File folder = Files.createTempDirectory("zip-export").toFile();
		File aliases = new File(folder, "authdata.properties");
		// Both aliases hold the same user and password that the server's handler accepts.
		Files.write(aliases.toPath(), "FCIRESTUser.user=fciadmin\nFCIRESTUser.password=secret\nFCIAdminUser.user=fciadmin\nFCIAdminUser.password=secret\n"
				.getBytes(StandardCharsets.UTF_8));
		// setProperty returns the previous value, kept for stop.
		authData = System.setProperty("fci.authdata.file", aliases.getPath());
		File store = new File(folder, "server.p12");
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "docs", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext",
				"san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
		assertEquals(0, p.waitFor());
		// HttpsUtils checks the documents server's certificate against the JVM's trust store
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Only key managers are given, so the server presents this key pair; the default trust
		// managers and random source are used.
		ssl.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system choose a free port, read back through getAddress in content.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/docs/", exchange -> {
			// The expected header is built from the same user and password as the authdata file.
			String auth = "Basic " + Base64.getEncoder().encodeToString("fciadmin:secret".getBytes(StandardCharsets.UTF_8));
			boolean allowed = auth.equals(exchange.getRequestHeaders().getFirst("Authorization"));
			// substring(6) drops the leading /docs/, so a request for /docs/call.txt is answered
			// with content of call.txt.
			byte[] body = ("content of " + exchange.getRequestURI().getPath().substring(6)).getBytes(StandardCharsets.UTF_8);
			// A length of -1 sends the 401 with no body.
			exchange.sendResponseHeaders(allowed ? 200 : 401, allowed ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (allowed) {
					out.write(body);
				}
			}
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
		// Clears or restores the property so later tests in the same JVM see the value it had
		// before.
		if (authData == null) {
			System.clearProperty("fci.authdata.file");
		} else {
			System.setProperty("fci.authdata.file", authData);
		}
	}

	private static String content(String exportType) throws Exception {
		// The first replace puts the given export type in place of "csv", the second turns PATHURI
		// into this server's base address with its actual port.
		return ExportTestSupport.input("case.json").replace("\"csv\"", "\"" + exportType + "\"")
				.replace("PATHURI", "https://127.0.0.1:" + server.getAddress().getPort());
	}

	@Test
	public void caseWithDocuments() throws Exception {
		byte[] zip = new ExportZIPService().getExportFile(ExportTestSupport.servletContext(true), content("CSV"));
		// TreeMap sorts the entry names so the key set can be compared as one string.
		Map<String, String> entries = new TreeMap<String, String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				entries.put(e.getName(), IOUtils.toString(in, StandardCharsets.UTF_8));
			}
		}
		// the document of a note that is not in the case (other.txt) is left out
		assertEquals("[Case4711/call.txt, Case4711/statement.pdf, export_1714989600000.csv]", entries.keySet().toString());
		assertEquals("content of statement.pdf", entries.get("Case4711/statement.pdf"));
		assertEquals("content of call.txt", entries.get("Case4711/call.txt"));
		// The CSV inside the zip starts like the plain CSV export of the same case.
		assertTrue(entries.get("export_1714989600000.csv").startsWith("Owner,Summary\nAnn Lee;Cy Dow,Card used abroad\n"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownExportTypeIsAnError() throws Exception {
		new ExportZIPService().getExportFile(ExportTestSupport.servletContext(true), content("XLS"));
	}
}
