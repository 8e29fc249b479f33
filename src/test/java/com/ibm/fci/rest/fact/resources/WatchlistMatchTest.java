/*
 * Checks watchlist matching through WatchlistResource. The logical object Individual, defined once
 * over the party and party name tables, describes a party's data. A party whose data equals that
 * of a listed party is found by getWatchlistsByObjMatch and is then confirmed by
 * confirmWatchlistMatch. The public static helpers defineIndividual, individual and list build
 * this setup and can be called from other tests as well; list puts each party on the new watchlist
 * with WatchlistResourceTest.item. All tests share one database, so each uses its own watchlist
 * stereotype and newly named parties.
 */
package com.ibm.fci.rest.fact.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.dao.common.FactTestData;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.config.LogicalTypeContextReferenceDAO;
import com.ibm.fci.dao.config.pojo.LogicalTypeContextReferencePOJO;
import com.ibm.fci.dao.logical_object.LogicalObjectDAO;
import com.ibm.fci.dao.logical_object.ObjectDefinitionsDAO;
import com.ibm.fci.dao.logical_object_engine.LogicalObject;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectUtils;
import com.ibm.fci.dao.watchlist.pojo.Watchlist;
import com.ibm.fci.dataimport.resources.DataIntrospectResource;
import com.ibm.fci.test.TestEnv;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Matching (GET /watchlist/match, /watchlist/match/confirm): a party whose data (through the
 * logical object "Individual") equals that of a party on a watchlist is put in the list's group and
 * then confirmed on the list. Missing or unknown arguments answer 400.
 */
public class WatchlistMatchTest {

	/** The logical object the match reads individuals with: the party and its names. */
	static final String INDIVIDUAL = "{\"logicalObjectName\":\"Individual\",\"cfObjectStereoType\":\"party\",\"isCreatable\":true,"
			+ "\"tableName\":\"CFFACT.PARTY\",\"tableKeyId\":\"PARTY_ID\",\"definition\":{\"columns\":["
			+ "{\"logicalField\":\"OBJECT_ID\",\"physicalField\":\"PARTY_ID\",\"prominence\":1}],"
			+ "\"joinedTables\":{\"tableName\":\"CFFACT.PARTY_NAME\",\"tableKeyId\":\"PARTY_ID\",\"focalKeyId\":\"PARTY_ID\","
			+ "\"arrayName\":\"names\",\"prominence\":\"1\",\"columns\":[{\"logicalField\":\"NAME_ID\",\"physicalField\":\"PARTY_NAME_ID\",\"prominence\":1},"
			+ "{\"logicalField\":\"TEXT\",\"physicalField\":\"TEXT\",\"prominence\":1}]}}}";

	/** Defines the logical object Individual (as LogicalObjectService does) unless it exists. */
	public static synchronized void defineIndividual() throws Exception {
		// The method is synchronized and returns early once a definition named Individual exists,
		// so concurrent or repeated callers define it only once.
		TestEnv.init();
		if (ObjectDefinitionsDAO.getObjectId("Individual", 1) != null) {
			return;
		}
		// The metadata elements are created before the logical object, which names CFFACT.PARTY
		// and CFFACT.PARTY_NAME, is saved.
		new DataIntrospectResource().createMetaDataElements(-1L, ",");
		// The JSON is converted so its joined tables are in array form before LogicalObject is
		// read from it.
		LogicalObject lo = new ObjectMapper().readValue(LogicalObjectUtils.convertJsonToTablesInArrayFormat(INDIVIDUAL), LogicalObject.class);
		LogicalTypeContextReferencePOJO ltcr = new LogicalTypeContextReferencePOJO();
		// The id that LogicalObjectDAO.update returns becomes the metadata element of a reference
		// that ties Individual to the cfm_default context and the party object type.
		ltcr.setMetadata_element_id(LogicalObjectDAO.update(lo, "logical_ui", true));
		ltcr.setContext_id(GenericTypeDAO.getByStereotype(StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, "cfm_default").getId());
		ltcr.setObject_type_id(GenericTypeDAO.getByStereotype(StereotypeLookupType.OBJECT_TYPE, "party").getId());
		LogicalTypeContextReferenceDAO.insert(ltcr);
	}

	/** An individual (gender unknown) with the given names, each "type:text". */
	public static long individual(String... names) throws Exception {
		long id = FactTestData.party(true, names);
		// Adds the INDIVIDUAL row for the party with the gender id whose stereotype is unknown;
		// the party id fills the single placeholder.
		FactTestData.insert("INSERT INTO CFFACT.INDIVIDUAL (PARTY_ID, GENDER_ID) SELECT ?, GENDER_ID FROM CFFACT.GENDER WHERE STEREOTYPE = 'unknown'", id);
		return id;
	}

	/** A watchlist with the stereotype, holding the given parties (confirmed). */
	public static Watchlist list(String stereotype, long... parties) throws Exception {
		WatchlistResource r = new WatchlistResource();
		// The stereotype also serves as the name, and a second list with the same stereotype is
		// refused, as WatchlistResourceTest checks, so each caller passes a stereotype of its own.
		Watchlist list = (Watchlist) r.putWatchlist("{\"stereotype\":\"" + stereotype + "\",\"name\":\"" + stereotype + "\"}").getEntity();
		for (long party : parties) {
			// Each party is added as a confirmed item of the new list.
			r.putWatchlistItem(WatchlistResourceTest.item(party, list.getId(), "confirmed"));
		}
		return list;
	}

	@BeforeClass
	public static void init() throws Exception {
		// Runs once for the class, since every match here names Individual or an object saved like
		// it.
		defineIndividual();
	}

	@Test
	public void matchPutsThePartyInTheListGroup() throws Throwable {
		// The listed party has a legal name and an alias; the customer's legal name differs from
		// the listed one only in case, and the third party's name matches no listed party.
		Watchlist list = list("j41_match", individual("legal:Boris Listed", "alias:Bob"));
		long customer = individual("legal:BORIS LISTED");
		long other = individual("legal:Clara Clean");
		WatchlistResource r = new WatchlistResource();

		// Before any match, confirming the customer against the list answers false.
		assertEquals(Boolean.FALSE, r.confirmWatchlistMatch(customer, list.getId()).getEntity());
		// The case-only difference still matches, so the one list is found, and from then on the
		// confirmation answers true.
		List<?> matched = (List<?>) r.getWatchlistsByObjMatch(customer, "Individual").getEntity();
		assertEquals(1, matched.size());
		assertEquals(list, matched.get(0));
		assertEquals(Boolean.TRUE, r.confirmWatchlistMatch(customer, list.getId()).getEntity());
		// With no list id the confirmation is not tied to one list; the matched customer answers
		// true and the unmatched party false below.
		assertEquals(Boolean.TRUE, r.confirmWatchlistMatch(customer, null).getEntity());

		assertTrue(((List<?>) r.getWatchlistsByObjMatch(other, "Individual").getEntity()).isEmpty());
		assertEquals(Boolean.FALSE, r.confirmWatchlistMatch(other, null).getEntity());
	}

	@Test
	public void matchUsesFieldsWhoseNamesHoldTheLettersId() throws Throwable {
		// a logical object like Individual whose name field is MIDDLE_NAME (not an id)
		LogicalObject lo = new ObjectMapper().readValue(LogicalObjectUtils.convertJsonToTablesInArrayFormat(
				INDIVIDUAL.replace("\"Individual\"", "\"MiddleNames\"").replace("\"logicalField\":\"TEXT\"", "\"logicalField\":\"MIDDLE_NAME\"")), LogicalObject.class);
		// Saved like Individual but with no context reference; the match below asks for it by the
		// name MiddleNames.
		LogicalObjectDAO.update(lo, "logical_ui", true);
		Watchlist list = list("j41_middle", individual("legal:Mia Middle"));
		WatchlistResource r = new WatchlistResource();

		// MIDDLE_NAME holds the letters ID inside it, yet it still takes part in the comparison: a
		// different name gives no list, and the same name in capitals gives the one list.
		assertTrue(((List<?>) r.getWatchlistsByObjMatch(individual("legal:Otto Other"), "MiddleNames").getEntity()).isEmpty());
		List<?> matched = (List<?>) r.getWatchlistsByObjMatch(individual("legal:MIA MIDDLE"), "MiddleNames").getEntity();
		assertEquals(1, matched.size());
		assertEquals(list, matched.get(0));
	}

	@Test
	public void badMatchRequestsAreRefused() throws Throwable {
		WatchlistResource r = new WatchlistResource();
		long party = individual("legal:Dan Doe");
		// Refused with 400 are a missing party, an unknown logical object and a party id with no
		// party.
		assertEquals(400, TestEnv.status(() -> r.getWatchlistsByObjMatch(null, "Individual")));
		assertEquals(400, TestEnv.status(() -> r.getWatchlistsByObjMatch(party, "NoSuchObject")));
		assertEquals(400, TestEnv.status(() -> r.getWatchlistsByObjMatch(999999L, "Individual")));
		// A confirmation with no party, or naming a list id that does not exist, is refused too.
		assertEquals(400, TestEnv.status(() -> r.confirmWatchlistMatch(null, null)));
		assertEquals(400, TestEnv.status(() -> r.confirmWatchlistMatch(party, 999999L)));
	}
}
