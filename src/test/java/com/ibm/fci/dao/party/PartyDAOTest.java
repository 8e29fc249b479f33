/*
 * Feeds PartyDAO.insertOrUpdate with Party objects read by Jackson from JSON, mostly built by the
 * person helper for an individual in core_banking, and checks the party that comes back. The
 * upsert test stores a party with one entry in each child list and a spouse link to a party
 * written by FactTestData. It then sends the same remote key again with fewer fields and reads the
 * party by id, in core and full form, and as part of a list. The refusal test covers a missing
 * name, a missing individual or organization block, an unknown contact type, an unknown id, and an
 * individual turned into an organization. Remote keys CUST-1001 to CUST-1004 each belong to one
 * step, so the steps do not touch each other's rows.
 */
package com.ibm.fci.dao.party;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.dao.common.FactTestData;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.party.pojo.Party;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.test.TestEnv;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Parties: a party given as JSON (as PUT /party sends it) is stored with its
 * names, addresses, contacts, identifications, properties and relationships, found again by its
 * remote key, and read back full, core and as a list; wrong input is refused.
 */
public class PartyDAOTest {

	private static final ObjectMapper mapper = new ObjectMapper();

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
	}

	/**
	 * Reads the JSON the same way a request body would be read into Party.
	 */
	private static Party party(String json) throws Exception {
		return mapper.readValue(json, Party.class);
	}

	/**
	 * Builds an individual customer with one legal name, gender female and birth data. extra is
	 * pasted before the closing brace, so it must be empty or start with a comma.
	 */
	private static String person(String remoteKey, String name, String extra) {
		return "{\"remoteKey\":\"" + remoteKey + "\",\"remoteSystemName\":\"core_banking\",\"type\":\"customer\",\"individual\":true,"
				+ "\"geography\":\"europe\",\"sarCount\":1,\"names\":{\"names\":[{\"partyNameType\":\"legal\",\"partyNameText\":\"" + name + "\"}]},"
				+ "\"individualData\":{\"gender\":\"female\",\"birthTimestamp\":\"1980-02-03\",\"birthplace\":\"GB\"}" + extra + "}";
	}

	@Test
	public void upsertAndRead() throws Exception {
		long spouse = FactTestData.party(true, "legal:John Doe");
		// The first argument is null. The spouse id is passed as a string inside objectReference.
		Party stored = PartyDAO.insertOrUpdate(null, party(person("CUST-1001", "Jane Doe",
				",\"addresses\":{\"addresses\":[{\"type\":\"home\",\"line1\":\"1 Main St\",\"city\":\"London\",\"country\":\"GB\",\"primary\":true}]},"
						+ "\"contacts\":{\"contacts\":[{\"contactType\":\"email\",\"contactText\":\"jane@example.org\"}]},"
						+ "\"identifications\":{\"identifications\":[{\"type\":\"passport\",\"referenceNumber\":\"P123\"}]},"
						+ "\"properties\":{\"property\":[{\"type\":\"division\",\"value\":\"retail\"}]},"
						+ "\"relationships\":{\"objectReferences\":[{\"objectReference\":{\"objectID\":\"" + spouse
						+ "\",\"objectType\":\"party\"},\"referenceType\":\"spouse\"}]}")));
		Long id = stored.getId();
		assertNotNull(id);
		assertEquals("CUST-1001", stored.getRemoteKey());
		assertEquals("core_banking", stored.getRemoteSystemName());
		assertEquals("customer", stored.getType());
		assertEquals("Jane Doe", stored.getNames().getNames().get(0).getPartyNameText());
		assertEquals("London", stored.getAddresses().getAddresses().get(0).getCity());
		assertEquals("jane@example.org", stored.getContacts().getContacts().get(0).getContactText());
		assertEquals("P123", stored.getIdentifications().getIdentifications().get(0).getReferenceNumber());
		assertEquals("retail", stored.getProperties().getProperty().get(0).getValue());
		assertEquals(Long.valueOf(spouse), stored.getRelationships().getObjectReferences().get(0).getObjectReference().getObjectID());
		assertEquals("female", stored.getIndividualData().getGender());
		// The request sent no pastSuspectedFraud, and the stored party reports false.
		assertFalse(stored.getPastSuspectedFraud());

		// the same remote key updates the stored party instead of adding one
		Party updated = PartyDAO.insertOrUpdate(null, party(person("CUST-1001", "Jane Smith", "")));
		// The same remote key in the same system finds the stored party: the id stays and the
		// legal name is replaced.
		assertEquals(id, updated.getId());
		assertEquals("Jane Smith", updated.getNames().getNames().get(0).getPartyNameText());
		// The returned party has no addresses, as the second request sent none.
		assertNull(updated.getAddresses());

		// Full and core reads, and the list read that skips unknown ids
		Party core = PartyDAO.get(null, id, false);
		assertEquals("Jane Smith", core.getNames().getNames().get(0).getPartyNameText());
		assertNull(core.getRelationships());
		// An unknown id gives null rather than an exception.
		assertNull(PartyDAO.get(null, 987654321L, true));
		List<Party> list = PartyDAO.get(null, Arrays.asList(new ObjectRef(id, ObjectType.PARTY), new ObjectRef(987654321L, ObjectType.PARTY),
				new ObjectRef(spouse, ObjectType.PARTY)), true);
		// Of three references, the unknown one is skipped and the order is kept, so the spouse
		// comes second.
		assertEquals(2, list.size());
		assertEquals(Long.valueOf(spouse), list.get(1).getId());
		String json = mapper.writeValueAsString(PartyDAO.get(null, id, true));
		// When serialized, the id is written as a quoted string, and the type appears as a "value"
		// field holding customer.
		assertTrue(json, json.contains("\"id\":\"" + id + "\"") && json.contains("\"value\":\"customer\""));
	}

	/**
	 * Returns the reason of the DAOInputException. The AssertionError from fail() is not caught,
	 * so an accepted party fails the test.
	 */
	private static CFReason refused(Party party) throws Exception {
		try {
			PartyDAO.insertOrUpdate(null, party);
			fail("not refused");
			return null;
		} catch (DAOInputException e) {
			return e.getReason();
		}
	}

	@Test
	public void refusedInput() throws Exception {
		// An organization with no names is refused as PARTY_MISSING_NAME.
		assertEquals(CFReason.PARTY_MISSING_NAME, refused(party("{\"individual\":false,\"organization\":{}}")));
		// An individual without individualData is refused as PARTY_IND_ORG_NOT_SET.
		assertEquals(CFReason.PARTY_IND_ORG_NOT_SET, refused(party("{\"individual\":true,\"names\":{\"names\":[{\"partyNameText\":\"X\"}]}}")));
		// fax is not a known contact type stereotype, so the party is refused as
		// UNKNOWN_STEREOTYPE.
		assertEquals(CFReason.UNKNOWN_STEREOTYPE, refused(party(person("CUST-1002", "Ann", ",\"contacts\":{\"contacts\":[{\"contactType\":\"fax\"}]}"))));
		Party unknown = party(person("CUST-1003", "Ann", ""));
		unknown.setId(987654321L);
		// With no remote system name, the party cannot be found by its remote key either, so only
		// the unknown id 987654321 is left, refused as OBJECT_NOT_FOUND.
		unknown.setRemoteSystemName(null);
		assertEquals(CFReason.OBJECT_NOT_FOUND, refused(unknown));
		// a stored individual cannot become an organization
		Party stored = PartyDAO.insertOrUpdate(null, party(person("CUST-1004", "Ann Other", "")));
		Party org = party("{\"individual\":false,\"organization\":{},\"names\":{\"names\":[{\"partyNameText\":\"Other Ltd\"}]}}");
		// The organization carries the id of the individual just stored, so the update would
		// change that party's kind and is refused as PARTY_CHANGE_TYPE_FAILURE.
		org.setId(stored.getId());
		assertEquals(CFReason.PARTY_CHANGE_TYPE_FAILURE, refused(org));
	}
}
