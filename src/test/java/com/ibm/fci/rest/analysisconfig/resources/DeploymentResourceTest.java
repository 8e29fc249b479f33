/*
 * Tests the deployment resources on analysis elements made by AnalysisElementResourceTest.create.
 * The first test posts a new version, renames it, attaches a lookup, reads it back through the
 * element and deletes it. It then lists status transitions and lookup types. The version number
 * returned by the post is the key every later call uses. The second test sends malformed versions
 * and lookups and expects 400 each time.
 */
package com.ibm.fci.rest.analysisconfig.resources;

import static com.ibm.fci.test.TestEnv.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.rest.RestException;
import com.ibm.fci.test.TestEnv;

import javax.ws.rs.core.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A new deployment version of an element, its update, its deployment lookups, the deployment
 * statuses and the lookup types.
 */
public class DeploymentResourceTest {

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
	}

	/**
	 * Lets deleteLookup be called inside a status lambda. RestException passes through unchanged
	 * so its status can still be read, and any other exception is rethrown wrapped in an unchecked
	 * IllegalStateException.
	 */
	private static Response delete(DeploymentResource r, long version, long lookupId) {
		try {
			return r.deleteLookup(version, lookupId);
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void versionsLookupsAndStatuses() throws Exception {
		// create returns the element as JSON, and its id ties the new deployment version to that
		// element.
		long id = AnalysisElementResourceTest.create("Mule accounts", "spss", null).get("id").asLong();
		DeploymentResource r = new DeploymentResource();
		// analysis_element_id is sent as a string. The response carries the version number
		// assigned to the new deployment.
		JsonNode dm = new ObjectMapper().readTree(r.postDeploymentMetadata("{\"analysis_element_id\":\"" + id
				+ "\",\"version_string\":\"2.0\",\"deployment_status\":\"submitted\"}"));
		long version = dm.get("version").asLong();
		// The PUT names the version in the body rather than as an argument. It returns the updated
		// metadata, so the new version_string must appear there.
		assertTrue(r.putDeploymentMetadata("{\"version\":" + version + ",\"version_string\":\"2.1\",\"endpoint\":\"http://127.0.0.1/mule\"}")
				.contains("\"version_string\":\"2.1\""));

		// A lookup hangs off a version. Its values are typed by stereotype, here
		// min_normalized_value with the numeric text 500.
		assertEquals(200, r.postDeploymentLookup("{\"stereotype\":\"transaction_type\",\"objectId\":\"1001\",\"deployment_lookup_values\":"
				+ "[{\"stereotype\":\"min_normalized_value\",\"value\":\"500\"}]}", version).getStatus());
		// Reading the element shows the lookup with its stereotype resolved to the display name
		// "Transaction type".
		String element = new AnalysisElementResource().getAnalysisElement(id);
		assertTrue(element, element.contains("\"stereotype\":\"transaction_type\",\"name\":\"Transaction type\"")
				&& element.contains("{\"stereotype\":\"min_normalized_value\",\"value\":\"500\"}"));
		// The regex captures the digits of the first deployment_lookup id in the element JSON.
		// With one lookup on the element, that is the one just posted.
		String lookupId = element.replaceAll(".*\"deployment_lookup\":\\[\\{\"id\":\"(\\d+)\".*", "$1");
		// The same stereotype and objectId posted again, without values, is refused.
		assertEquals(400, status(() -> r.postDeploymentLookup("{\"stereotype\":\"transaction_type\",\"objectId\":\"1001\"}", version)));
		// Deleting the lookup under a version that does not own it answers 500. Under its own
		// version it answers 200, and afterwards the element no longer mentions transaction_type.
		assertEquals(500, status(() -> delete(r, version + 1, Long.valueOf(lookupId))));
		assertEquals(200, delete(r, version, Long.valueOf(lookupId)).getStatus());
		assertFalse(new AnalysisElementResource().getAnalysisElement(id).contains("transaction_type"));

		DeploymentStatusResource statuses = new DeploymentStatusResource();
		// A null argument lists every status, deprecated included. A current status gives only its
		// allowed next ones: from submitted, approved and rejected but not suspended.
		assertTrue(statuses.getDeploymentStatus(null).contains("\"stereotype\":\"deprecated\""));
		String next = statuses.getDeploymentStatus("submitted");
		assertTrue(next, next.contains("approved") && next.contains("rejected") && !next.contains("suspended"));
		assertEquals(400, status(() -> statuses.getDeploymentStatus("bogus")));
		// Each lookup type is listed together with the value type it accepts.
		String types = new DeploymentLookupResource().getDeploymentLookupTypes();
		assertTrue(types, types.contains("\"stereotype\":\"transaction_type\"") && types.contains("\"deploymentValueTypeStereotype\":\"min_normalized_value\""));
	}

	@Test
	public void refusesBadVersionsAndLookups() throws Exception {
		long id = AnalysisElementResourceTest.create("Ghost accounts", "spss", null).get("id").asLong();
		// An element made by create already has a first deployment_metadata entry, and this test
		// reuses that entry's version.
		long version = new ObjectMapper().readTree(new AnalysisElementResource().getAnalysisElement(id)).get("deployment_metadata").get(0).get("version").asLong();
		DeploymentResource r = new DeploymentResource();
		// Refused in turn: a version with no element id, a new version posted directly as
		// approved, an unknown lookup stereotype, a non-numeric min_normalized_value, a value
		// stereotype that transaction_type does not take, and a version number that does not
		// exist.
		assertEquals(400, status(() -> r.postDeploymentMetadata("{\"version_string\":\"3.0\",\"deployment_status\":\"submitted\"}")));
		assertEquals(400, status(() -> r.postDeploymentMetadata("{\"analysis_element_id\":\"" + id + "\",\"deployment_status\":\"approved\"}")));
		assertEquals(400, status(() -> r.postDeploymentLookup("{\"stereotype\":\"planet_type\"}", version)));
		assertEquals(400, status(() -> r.postDeploymentLookup("{\"stereotype\":\"transaction_type\",\"deployment_lookup_values\":"
				+ "[{\"stereotype\":\"min_normalized_value\",\"value\":\"lots\"}]}", version)));
		assertEquals(400, status(() -> r.postDeploymentLookup("{\"stereotype\":\"transaction_type\",\"deployment_lookup_values\":"
				+ "[{\"stereotype\":\"colour\",\"value\":\"red\"}]}", version)));
		assertEquals(400, status(() -> r.postDeploymentLookup("{\"stereotype\":\"account_type\"}", 999999L)));
	}
}
