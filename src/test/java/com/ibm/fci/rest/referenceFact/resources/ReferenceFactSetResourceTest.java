/*
 * Exercises storing, replacing and reading reference fact sets, and then value sets that attach
 * values of a set's facts to one object. A set is posted once and then posted again under the same
 * stereotype with one fact removed. The test expects the second post to replace the first. Value
 * sets are posted against that stored set and read back by id and by object type and id. A second
 * test checks that bad requests give 400 and unknown keys give 404, and that a failed post leaves
 * nothing stored. The read helper here is also used by the other reference fact test.
 */
package com.ibm.fci.rest.referenceFact.resources;

import static com.ibm.fci.test.TestEnv.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFactSet;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFactSetRequest;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFactSetResponse;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFactValueSet;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFactValueSetRequest;
import com.ibm.fci.dao.referenceFact.pojo.ReferenceFactValueSetResponse;
import com.ibm.fci.test.TestEnv;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reference fact sets and value sets, through ReferenceFactSetResource and
 * ReferenceFactValueSetResource.
 */
public class ReferenceFactSetResourceTest {

	/**
	 * One shared Jackson mapper, used by read for every request body parsed in these tests.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
	}

	/**
	 * Parses a JSON literal into a request object, the way the REST layer would bind a body; a
	 * parse error fails the calling test.
	 */
	static <T> T read(String json, Class<T> type) throws Exception {
		return MAPPER.readValue(json, type);
	}

	@Test
	public void factSetsAndValueSets() throws Exception {
		ReferenceFactSetResource sets = new ReferenceFactSetResource();
		ReferenceFactSetRequest request = read("{\"name\":\"Country risk 2018\",\"stereotype\":\"country_risk_2018\",\"facts\":["
				+ "{\"stereotype\":\"risk_ir\",\"name\":\"Iran\",\"type\":\"country_risk\",\"value\":\"high\",\"dimensions\":[{\"stereotype\":\"country_ir\"}]},"
				+ "{\"stereotype\":\"risk_de\",\"name\":\"Germany\",\"type\":\"country_risk\",\"value\":\"low\",\"dimensions\":[{\"stereotype\":\"country_de\"}]}]}",
				ReferenceFactSetRequest.class);
		// Each fact's dimension is given only by stereotype, so the resource must resolve
		// country_ir to a stored dimension.
		ReferenceFactSet stored = ((ReferenceFactSetResponse) sets.postReferenceFactSet(request).getEntity()).getReferenceFactSet();
		assertEquals(2, stored.getFacts().size());
		assertEquals("country_ir", stored.getFacts().get(0).getDimensions().get(0).getStereotype());

		// the set again without one fact: that fact is removed
		request.getFacts().remove(1);
		request.getFacts().get(0).setValue("very high");
		// Posting the same stereotype again must update the stored set, so its fact list ends with
		// one fact carrying the new value.
		sets.postReferenceFactSet(request);
		ReferenceFactSet set = (ReferenceFactSet) sets.getReferenceFactSetByStereotype("country_risk_2018").getEntity();
		assertEquals(1, set.getFacts().size());
		assertEquals("very high", set.getFacts().get(0).getValue());
		// Lookup by stereotype and by id must reach the same set.
		assertEquals(set.getId(), ((ReferenceFactSet) sets.getReferenceFactSet(set.getId()).getEntity()).getId());

		// values of the set's facts for a party
		ReferenceFactValueSetResource valueSets = new ReferenceFactValueSetResource();
		// Refers to the set by stereotype and gives a value only for risk_ir, tied to party 4711.
		ReferenceFactValueSetRequest values = read("{\"set\":\"country_risk_2018\",\"objectId\":4711,\"objectType\":\"party\","
				+ "\"facts\":[{\"stereotype\":\"risk_ir\",\"value\":\"exposed\"}]}", ReferenceFactValueSetRequest.class);
		ReferenceFactValueSet valueSet = ((ReferenceFactValueSetResponse) valueSets.postReferenceFactValueSet(values).getEntity())
				.getReferenceFactValueSet();
		assertEquals("exposed", valueSet.getFacts().get(0).getValue());
		ReferenceFactValueSet again = (ReferenceFactValueSet) valueSets.getReferenceFactValueSet(valueSet.getId()).getEntity();
		assertEquals(Long.valueOf(4711), again.getObjectId());

		@SuppressWarnings("unchecked")
		List<ReferenceFactSet> byObject = (List<ReferenceFactSet>) sets.getReferenceFactSetByObj("party", 4711L, "true").getEntity();
		assertEquals(1, byObject.size());
		// The set returned for the party carries the party's value "exposed", not the set's own
		// value "very high".
		assertEquals("exposed", byObject.get(0).getFacts().get(0).getValue());
		// The same object id under another object type must give an empty list rather than 404.
		assertTrue(((List<?>) sets.getReferenceFactSetByObj("account", 4711L, "false").getEntity()).isEmpty());
	}

	@Test
	public void errors() throws Exception {
		final ReferenceFactSetResource sets = new ReferenceFactSetResource();
		assertEquals(404, status(() -> sets.getReferenceFactSet(-1L)));
		assertEquals(404, status(() -> sets.getReferenceFactSetByStereotype("no_such_set")));
		final ReferenceFactSetRequest unknownType = read("{\"stereotype\":\"bad_set\",\"facts\":[{\"stereotype\":\"f\",\"type\":\"no_such_type\"}]}",
				ReferenceFactSetRequest.class);
		// The fact type is unknown, so the post is rejected with 400.
		assertEquals(400, status(() -> sets.postReferenceFactSet(unknownType)));
		// the failed request left no set behind
		assertEquals(404, status(() -> sets.getReferenceFactSetByStereotype("bad_set")));
		final ReferenceFactValueSetRequest unknownSet = read("{\"set\":\"no_such_set\",\"objectId\":1,\"objectType\":\"party\"}",
				ReferenceFactValueSetRequest.class);
		// A value set naming a set that does not exist is a bad request (400), not a missing
		// resource.
		assertEquals(400, status(() -> new ReferenceFactValueSetResource().postReferenceFactValueSet(unknownSet)));
	}
}
