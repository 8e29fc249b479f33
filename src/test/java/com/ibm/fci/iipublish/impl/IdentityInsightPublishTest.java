/*
 * Calls IdentityInsightPublish.publish for type "account" with one truncated XML string and one
 * complete Account, using the receiver test's JMS setup. publish still returns true, and the error
 * list receives only the string that could not be transformed. The complete Account is found on
 * the queue with its Id as sourceRef and objectType "Account".
 */
package com.ibm.fci.iipublish.impl;

import static com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An object that cannot be transformed is reported back as failed while the others are still
 * sent to /FCI.IDENTITY.INSIGHTS.
 */
public class IdentityInsightPublishTest {

	@BeforeClass
	public static void init() throws Exception {
		AnalysisRequestMessageReceiverTest.init();
	}

	@Test
	public void badObjectIsReportedTheOthersSent() throws Exception {
		String good = "<Account><Id>777001</Id></Account>";
		List<String> errors = new ArrayList<String>();
		assertTrue(new IdentityInsightPublish().publish("account", Arrays.asList("<Account><Id>", good), errors));
		assertEquals(Arrays.asList("<Account><Id>"), errors);
		assertNotNull(find("/FCI.IDENTITY.INSIGHTS", null, t -> t.contains("sourceRef=\"777001\"") && t.contains("objectType=\"Account\"")));
	}
}
