package com.ibm.fci.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.fci.CFException;
import com.ibm.fci.CFReason;
import com.ibm.fci.sec.SecTestKit;
import com.ibm.websphere.security.jwt.JwtConsumer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.token.TokenServlet;

/**
 * The platform REST client signs in with the credentials of a J2C auth alias, fetches the x-access-token
 * from the token service and sends it with its requests. The platform is played by a small server of the test
 * (basic authentication in realm defaultRealm, a JSON echo that takes only the token the token service's
 * stand-in stubs.token.TokenServlet made for the caller, a failing resource).
 */
public class RESTClientTest {

	static HttpServer platform;
	static String base;
	static String authData;
	static String usersFile;

	@BeforeClass
	public static void setUp() throws Exception {
		Path aliases = Files.createTempFile("authdata", ".properties");
		// the aliases, and the users file the token service reads the caller's roles from
		Files.write(aliases, Arrays.asList("FCIRESTUser.user=fciadmin", "FCIRESTUser.password=secret",
				"BadUser.user=fciadmin", "BadUser.password=wrong", "users.fciadmin=secret", "roles.fciadmin=admin,fci"));
		authData = System.setProperty("fci.authdata.file", aliases.toString());
		usersFile = System.setProperty("fci.users.file", aliases.toString());
		SecTestKit.jwtProperties(30);
		platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		platform.createContext("/", RESTClientTest::handle);
		platform.start();
		base = "http://127.0.0.1:" + platform.getAddress().getPort();
	}

	@AfterClass
	public static void tearDown() {
		platform.stop(0);
		restore("fci.authdata.file", authData);
		restore("fci.users.file", usersFile);
	}

	static void restore(String name, String value) {
		if (value != null)
			System.setProperty(name, value);
		else
			System.clearProperty(name);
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
			status = token(exchange);
		} else if (path.endsWith("/echo") && tokenOfTheCaller(exchange.getRequestHeaders().getFirst("x-access-token"))) {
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

	/** Hands the signed-in token request to the token service's stand-in and its cookie back to the client. */
	static int token(HttpExchange exchange) throws java.io.IOException {
		int[] status = { 200 };
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(RESTClientTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(p, m, a) -> m.getName().equals("getMethod") ? "GET" : m.getName().equals("getRemoteUser") ? "fciadmin" : null);
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(RESTClientTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					if (m.getName().equals("addCookie")) {
						Cookie c = (Cookie) a[0];
						exchange.getResponseHeaders().add("Set-Cookie", c.getName() + "=" + c.getValue() + "; Path=" + c.getPath());
					} else if (m.getName().equals("setStatus"))
						status[0] = (Integer) a[0];
					return null;
				});
		try {
			new TokenServlet().service((ServletRequest) request, response);
		} catch (ServletException e) {
			return 500;
		}
		return status[0];
	}

	/** Whether the token is one of the JWT consumer's with the caller as id and the caller's roles. */
	static boolean tokenOfTheCaller(String token) {
		try {
			Map<String, Object> claims = JwtConsumer.create(JwtConsumer.DEFAULT_CONSUMER_ID).createJwt(token).getClaims().getAllClaims();
			return "fciadmin".equals(claims.get("id")) && Arrays.asList("admin", "fci").equals(claims.get("roles"));
		} catch (Exception e) {
			return false;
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
	public void textAnswerKeepsItsLineBreaks() throws Exception {
		RESTClient client = new RESTClient(base, "FCIRESTUser");
		client.setAutoFetchCsfrToken(true);
		assertEquals("first\nsecond\n", client.issueRESTPost("/ibm/fci/platform/data_service/echo", "first\nsecond\n", null));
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
