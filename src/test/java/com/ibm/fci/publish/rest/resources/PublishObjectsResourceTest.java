/*
 * Calls publishObjects directly after the receiver test's JMS setup. The method returns the status
 * as an int for an accepted request and throws WebApplicationException for a refused one. An
 * unknown object type in the body is enough to be refused.
 */
package com.ibm.fci.publish.rest.resources;

import static com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest;

import javax.ws.rs.WebApplicationException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * POST /publish_objects queues a publish request as it came on /FCI.PUBLISH.REQUEST; a body that
 * is no publish request is refused with 400.
 */
public class PublishObjectsResourceTest {

	@BeforeClass
	public static void init() throws Exception {
		AnalysisRequestMessageReceiverTest.init();
	}

	@Test
	public void queuesTheRequest() throws Exception {
		String body = "{\"objects\":[{\"type\":\"account\",\"id\":424242}]}";
		assertEquals(200, new PublishObjectsResource().publishObjects(body));
		// Exact equality shows the body is queued unchanged.
		assertNotNull(find("/FCI.PUBLISH.REQUEST", null, body::equals));

		try {
			new PublishObjectsResource().publishObjects("{\"objects\":[{\"type\":\"no_such_type\",\"id\":1}]}");
			fail("accepted");
		} catch (WebApplicationException e) {
			assertEquals(400, e.getResponse().getStatus());
		}
	}
}
