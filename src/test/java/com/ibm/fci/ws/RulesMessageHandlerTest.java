package com.ibm.fci.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.fci.CFException;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.message.Property;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.odm.RuleExecutionServer;

/**
 * The folio properties go to the decision service of a ruleset (WSDL from the rules execution
 * server URL) and the tuples the rules return are merged back into them.
 */
public class RulesMessageHandlerTest {

	private static HttpServer server;
	private static String resUrl;

	@BeforeClass
	public static void start() throws Exception {
		server = RuleExecutionServer.start(0, "fci/AlertRouting", "score >= 70 -> createBasket=escalation",
				"score < 70 -> createBasket=triage", "score >= 90 -> priority=high");
		resUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/res";
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static Property property(String type, String form, String value) {
		Property p = new Property();
		p.setType(type);
		p.setForm(form);
		p.setValue(value);
		return p;
	}

	private static String value(List<Property> props, String type) {
		for (Property p : props) {
			if (type.equals(p.getType())) {
				return p.getValue();
			}
		}
		return null;
	}

	@Test
	public void routesByTheRulesOfTheRuleset() throws Exception {
		List<Property> props = new ArrayList<Property>();
		props.add(property("score", "integer", "95"));
		props.add(property("priority", "string", "low"));
		props.add(property("note", "string", " "));
		RulesMessageHandler.mergeResponseToProps(resUrl, "fci/AlertRouting", props);
		assertEquals("escalation", value(props, "createBasket"));
		assertEquals("high", value(props, "priority"));
		assertEquals(4, props.size());

		List<Property> low = new ArrayList<Property>();
		low.add(property("score", "integer", "20"));
		RulesMessageHandler.mergeResponseToProps(resUrl, "fci/AlertRouting", low);
		assertEquals("triage", value(low, "createBasket"));
	}

	private static CFReason reason(String url, String ruleset, List<Property> props) {
		try {
			RulesMessageHandler.mergeResponseToProps(url, ruleset, props);
			fail("no error");
			return null;
		} catch (CFException e) {
			return e.getReasonCode();
		}
	}

	@Test
	public void refusesMissingArgumentsEmptyListsAndUnknownRulesets() {
		List<Property> props = new ArrayList<Property>();
		props.add(property("score", "integer", "1"));
		assertEquals(CFReason.MISSING_ARG, reason(null, "fci/AlertRouting", props));
		assertEquals(CFReason.MISSING_ARG, reason(resUrl, "fci/AlertRouting", null));
		assertEquals(CFReason.ODM_RULE_EXECUTION_ERROR, reason(resUrl, "fci/AlertRouting", new ArrayList<Property>()));
		// no decision service for the ruleset: its WSDL cannot be read
		assertEquals(CFReason.UNKNOWN_ERROR, reason(resUrl, "fci/NoSuchRuleset", props));
	}

	@Test
	public void readsAnAnswerWhoseBodyIsLaidOutWithWhitespace() throws Exception {
		// a decision service that indents its SOAP body, so the payload is not the body's first node
		HttpServer service = RuleExecutionServer.start(0, "fci/LaidOut", "score >= 70 -> createBasket=escalation");
		String target = "127.0.0.1:" + service.getAddress().getPort();
		HttpServer laidOut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String own = "127.0.0.1:" + laidOut.getAddress().getPort();
		laidOut.createContext("/", ex -> {
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + target + ex.getRequestURI()).openConnection();
			c.setRequestMethod(ex.getRequestMethod());
			for (String h : new String[] { "Content-Type", "SOAPAction" }) {
				if (ex.getRequestHeaders().getFirst(h) != null) {
					c.setRequestProperty(h, ex.getRequestHeaders().getFirst(h));
				}
			}
			if ("POST".equals(ex.getRequestMethod())) {
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					out.write(ex.getRequestBody().readAllBytes());
				}
			}
			int code = c.getResponseCode();
			String answer = new String((code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8)
					.replace(target, own).replace("<soapenv:Body>", "<soapenv:Body>\n    ");
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", c.getContentType());
			ex.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		});
		laidOut.start();
		try {
			List<Property> props = new ArrayList<Property>();
			props.add(property("score", "integer", "80"));
			RulesMessageHandler.mergeResponseToProps("http://" + own + "/res", "fci/LaidOut", props);
			assertEquals("escalation", value(props, "createBasket"));
		} finally {
			laidOut.stop(0);
			service.stop(0);
		}
	}
}
