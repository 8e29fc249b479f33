package com.ibm.fci.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.fci.CFException;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.message.Property;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.odm.RuleExecutionServer;

/**
 * J127: the folio properties go to the decision service of a ruleset (WSDL from the rules execution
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
}
