/*
 * Calls PingResource.get directly with a null first argument and checks a 200 response with no
 * entity.
 */
package com.ibm.fci.ping.rs;

import static org.junit.Assert.assertEquals;

import javax.ws.rs.core.Response;

import org.junit.Test;

/**
 * GET /ping answers 200 with no body.
 */
public class PingResourceTest {

	@Test
	public void pingAnswers200() {
		Response response = new PingResource().get(null, "en", null);
		assertEquals(200, response.getStatus());
		assertEquals(null, response.getEntity());
	}
}
