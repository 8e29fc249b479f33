/*
 * Tests SystemPropertiesResource by key. A CF.TEST property is created, read, partly updated,
 * listed and deleted, and a second test checks the refused cases. The key is always passed as the
 * argument, never in the body.
 */
package com.ibm.fci.rest.analysisconfig.resources;

import static com.ibm.fci.test.TestEnv.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.test.TestEnv;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CF.* settings by stereotype through the analysis configuration service.
 */
public class SystemPropertiesResourceTest {

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
	}

	@Test
	public void createReadUpdateDelete() {
		SystemPropertiesResource r = new SystemPropertiesResource();
		// Create, update and delete each answer 204 with no body.
		assertEquals(204, r.postSystemProperty("{\"name\":\"Batch size\",\"description\":\"rows\",\"value\":\"50\"}", "CF.TEST.BatchSize").getStatus());
		assertTrue(r.getSystemProperty("CF.TEST.BatchSize").contains("\"value\":\"50\""));
		// The update body names only the value, and the read that follows shows the name set at
		// creation is kept.
		assertEquals(204, r.putSystemProperty("{\"value\":\"75\"}", "CF.TEST.BatchSize").getStatus());
		String read = r.getSystemProperty("CF.TEST.BatchSize");
		assertTrue(read, read.contains("\"value\":\"75\"") && read.contains("\"name\":\"Batch size\""));
		assertTrue(r.getAllSystemProperties().contains("\"stereotype\":\"CF.TEST.BatchSize\""));
		assertEquals(204, r.deleteSystemProperty("CF.TEST.BatchSize").getStatus());
		// After delete the key reads as missing, 404, whereas the refusals in the next test answer
		// 400.
		assertEquals(404, status(() -> r.getSystemProperty("CF.TEST.BatchSize")));
	}

	@Test
	public void refusesDuplicatesUnknownKeysBlankKeysAndBadJson() {
		SystemPropertiesResource r = new SystemPropertiesResource();
		// This first post is unchecked and only sets up the duplicate. A second post on the same
		// key, an update of an absent key, a blank key and truncated JSON each answer 400.
		r.postSystemProperty("{\"name\":\"Twice\",\"value\":\"1\"}", "CF.TEST.Twice");
		assertEquals(400, status(() -> r.postSystemProperty("{\"name\":\"Twice\",\"value\":\"2\"}", "CF.TEST.Twice")));
		assertEquals(400, status(() -> r.putSystemProperty("{\"value\":\"2\"}", "CF.TEST.NoSuchKey")));
		assertEquals(400, status(() -> r.getSystemProperty(" ")));
		assertEquals(400, status(() -> r.postSystemProperty("{\"value\":", "CF.TEST.Broken")));
	}
}
