/*
 * Checks that GetDocument streams a use case's usecase.xml out of a content pack store and refuses
 * any other request. init builds a temporary store laid out as
 * contentPack/industry/useCase/META-INF and points the CF.CFAR.StorageLocation system property at
 * it, so it must run before any get. get calls doGet with proxy request and response objects. The
 * request answers only getParameter, from a map, and the response's output stream collects the
 * body in memory.
 */
package com.ibm.fci.getDocument.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.fci.sysprop.Sysprop;
import com.ibm.fci.sysprop.SyspropDataService;
import com.ibm.fci.test.TestEnv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A use case document of a content pack store (CF.CFAR.StorageLocation) made by the test.
 */
public class GetDocumentTest {

	private static final String XML = "<useCase name=\"claims\"/>";

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
		File store = Files.createTempDirectory("cfar").toFile();
		File metaInf = new File(store, "insurance-pack/insurance/claims/META-INF");
		metaInf.mkdirs();
		Files.write(new File(metaInf, "usecase.xml").toPath(), XML.getBytes("UTF-8"));
		// The readme.txt beside usecase.xml lets sendsTheUseCaseDocument show that only the use
		// case document is sent, since the body must equal XML exactly.
		Files.write(new File(metaInf, "readme.txt").toPath(), "not sent".getBytes("UTF-8"));
		// Reads the existing property and writes it back with the store's path, so GetDocument
		// looks for packs in the temporary folder.
		Sysprop location = (Sysprop) SyspropDataService.singleton().get(null, null, "CF.CFAR.StorageLocation", null);
		location.value = store.getPath();
		SyspropDataService.singleton().update(null, null, location, null);
	}

	private static String get(String contentPack, String industry, String useCase) throws Exception {
		final Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("contentPack", contentPack);
		parameters.put("industry", industry);
		parameters.put("useCase", useCase);
		// Any request method other than getParameter returns null from this proxy, including
		// header and attribute lookups.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(GetDocumentTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getParameter") ? parameters.get(a[0]) : null);
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Only getOutputStream returns anything. Its stream copies each byte into body, which is
		// decoded as UTF-8 once doGet returns.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(GetDocumentTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> m.getName().equals("getOutputStream") ? new ServletOutputStream() {
					public void write(int b) {
						body.write(b);
					}

					public boolean isReady() {
						return true;
					}

					public void setWriteListener(WriteListener listener) {
					}
				} : null);
		new GetDocument().doGet(request, response);
		return body.toString("UTF-8");
	}

	@Test
	public void sendsTheUseCaseDocument() throws Exception {
		assertEquals(XML, get("insurance-pack", "insurance", "claims"));
	}

	@Test
	public void refusesUnknownNamesAndPathsOutOfTheStore() throws Exception {
		// The first case names an industry folder that does not exist, and the second uses .. to
		// climb out of the pack's folder. Each must end in a ServletException; returning normally
		// fails the test with the joined path.
		for (String[] parts : new String[][] { { "insurance-pack", "banking", "claims" }, { "insurance-pack", "..", "claims" } }) {
			try {
				get(parts[0], parts[1], parts[2]);
				fail("sent " + String.join("/", parts));
			} catch (ServletException e) {
				// refused
			}
		}
	}
}
