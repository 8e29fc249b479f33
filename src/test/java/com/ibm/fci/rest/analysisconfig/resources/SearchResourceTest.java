/*
 * Tests SearchResource over two new iib elements, of which only one gets a transaction_type lookup
 * on its first version. Results are checked as substrings of the returned JSON. The second test
 * expects 400 for an unknown lookup stereotype and for truncated JSON.
 */
package com.ibm.fci.rest.analysisconfig.resources;

import static com.ibm.fci.test.TestEnv.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.test.TestEnv;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Analysis elements searched by system type, deployment status and deployment lookup.
 */
public class SearchResourceTest {

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
	}

	@Test
	public void searchByTypeStatusAndLookup() throws Exception {
		long version = AnalysisElementResourceTest.create("Structuring", "iib", null).get("deployment_metadata").get(0).get("version").asLong();
		AnalysisElementResourceTest.create("Smurfing", "iib", null);
		// Only Structuring's version gets the lookup with objectId 2002, and that lookup is what
		// tells the two elements apart below.
		new DeploymentResource().postDeploymentLookup("{\"stereotype\":\"transaction_type\",\"objectId\":\"2002\"}", version);

		SearchResource r = new SearchResource();
		// A filter on type and status returns both elements with their deployment metadata but
		// without lookups, even though one of the versions has a lookup.
		String found = r.postAnalysisConfigSearch("{\"analysis_types\":[\"iib\"],\"deployment_status\":[\"submitted\"]}");
		assertTrue(found, found.contains("\"name\":\"Structuring\"") && found.contains("\"name\":\"Smurfing\"")
				&& found.contains("\"deployment_metadata\":[{") && !found.contains("deployment_lookup"));
		// A lookup filter keeps only the elements whose version has a lookup with a matching
		// stereotype and objectId.
		found = r.postAnalysisConfigSearch("{\"analysis_types\":[\"iib\"],\"deployment_lookups\":[{\"stereotype\":\"transaction_type\",\"objectId\":\"2002\"}]}");
		assertTrue(found, found.contains("\"name\":\"Structuring\"") && !found.contains("Smurfing"));
		// New versions are submitted, so a search for approved ones must not find Structuring.
		assertFalse(r.postAnalysisConfigSearch("{\"analysis_types\":[\"iib\"],\"deployment_status\":[\"approved\"]}").contains("Structuring"));
	}

	@Test
	public void refusesUnknownLookupTypesAndBadJson() {
		SearchResource r = new SearchResource();
		assertEquals(400, status(() -> r.postAnalysisConfigSearch("{\"deployment_lookups\":[{\"stereotype\":\"planet_type\"}]}")));
		assertEquals(400, status(() -> r.postAnalysisConfigSearch("{\"analysis_types\":")));
	}
}
