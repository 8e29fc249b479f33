package com.ibm.fci.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.fci.CFException;
import com.ibm.fci.CFReason;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * J128: the platform REST client signs in with the credentials of a J2C auth alias, fetches the x-access-token
 * from the token service and sends it with its requests. The platform is played by a small server of the test
 * (basic authentication in realm defaultRealm, the token cookie, a JSON echo, a failing resource).
 */
public class RESTClientTest {

	static HttpServer platform;
	static String base;
	static String authData;

	@BeforeClass
	public static void setUp() throws Exception {
		Path aliases = Files.createTempFile("authdata", ".properties");
		Files.write(aliases, Arrays.asList("FCIRESTUser.user=fciadmin", "FCIRESTUser.password=secret",
				"BadUser.user=fciadmin", "BadUser.password=wrong"));
		authData = System.setProperty("fci.authdata.file", aliases.toString());
		platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		platform.createContext("/", RESTClientTest::handle);
		platform.start();
		base = "http://127.0.0.1:" + platform.getAddress().getPort();
	}

	@AfterClass
	public static void tearDown() {
		platform.stop(0);
		if (authData != null)
			System.setProperty("fci.authdata.file", authData);
		else
			System.clearProperty("fci.authdata.file");
	}

	static void handle(HttpExchange exchange) throws java.io.IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		int status;
		byte[] answer = new byte[0];
		if (auth == null || !auth.equals("Basic " + Base64.getEncoder().encodeToString("fciadmin:secret".getBytes()))) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"defaultRealm\"");
			status = 401;
		} else if (path.equals("/ibm/fci/platform/token_service/token")) {
			exchange.getResponseHeaders().add("Set-Cookie", "x-access-token=tok123; Path=/");
			status = 204;
		} else if (path.endsWith("/echo") && "tok123".equals(exchange.getRequestHeaders().getFirst("x-access-token"))) {
			status = 200;
			answer = body;
		} else {
			status = 500;
			answer = "no token".getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	@Test
	public void postSignsInWithTheAliasAndSendsTheFetchedToken() throws Exception {
		RESTClient client = new RESTClient(base, "FCIRESTUser");
		client.setAutoFetchCsfrToken(true);
		Map<?, ?> echo = (Map<?, ?>) client.issueRESTPost("/ibm/fci/platform/data_service/echo", "{\"id\":7}", Map.class);
		assertEquals(7, echo.get("id"));
	}

	@Test
	public void refusedCredentialsAndServerErrorsBecomeCFExceptions() throws Exception {
		try {
			new RESTClient(base, "BadUser").issueRESTGet("/ibm/fci/platform/data_service/echo", null, null);
			fail();
		} catch (CFException e) {
			assertEquals(CFReason.REST_REQUEST_FAILED_AUTHORIZATION, e.getReasonCode());
		}
		try {
			// no token fetched: the resource fails with 500 and its message
			new RESTClient(base, "FCIRESTUser").issueRESTPost("/ibm/fci/platform/data_service/echo", "{}", null);
			fail();
		} catch (CFException e) {
			assertEquals(CFReason.REST_REQUEST_FAILED, e.getReasonCode());
			assertEquals("no token", e.getArgs()[2]);
		}
	}
}
