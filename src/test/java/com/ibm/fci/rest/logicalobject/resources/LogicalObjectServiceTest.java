/*
 * Sets up one logical object, TestAccount, once in init. It maps CFFACT.ACCOUNT columns plus a
 * joined CFFACT.ACCT_BALANCE array, and stores the ids every test reads: loType, context and
 * accountType. Instance data travels as JSON strings: create posts a record and returns its id,
 * and read pulls one record out of the nested reply. account inserts a raw row as an account made
 * outside the service, and folio links accounts to a new folio by writing FOLIO_RELATED_OBJECT
 * directly. Errors are read as statuses through TestEnv.status.
 */
package com.ibm.fci.rest.logicalobject.resources;

import static com.ibm.fci.test.TestEnv.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folios.FolioDAO;
import com.ibm.fci.rest.folio.resources.FolioTestSupport;
import com.ibm.fci.test.TestEnv;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Logical object metadata and XSD, instance data, related and relevant objects,
 * through LogicalObjectService, on a logical object over CFFACT.ACCOUNT with its balances.
 */
public class LogicalObjectServiceTest {

	/**
	 * Long.MAX_VALUE as text. It fills a string argument that must parse as a number: the same
	 * slot holding "big" is refused with 400 in instanceDataErrors.
	 */
	static final String MAX = "9223372036854775807";
	/**
	 * Root fields OBJECT_ID and NAME come from ACCOUNT_ID and NAME, and OPENED comes from
	 * OPENED_DATE in the group dates. The balances array joins ACCT_BALANCE on ACCOUNT_ID with
	 * BALANCE_ID and BALANCE. Group and array names become nested JSON keys, which is why records
	 * read as dates.OPENED and balances[0].BALANCE.
	 */
	static final String DEFINITION = "{\"logicalObjectName\":\"TestAccount\",\"cfObjectStereoType\":\"account\",\"isCreatable\":true,"
			+ "\"tableName\":\"CFFACT.ACCOUNT\",\"tableKeyId\":\"ACCOUNT_ID\",\"definition\":{\"columns\":["
			+ "{\"logicalField\":\"OBJECT_ID\",\"physicalField\":\"ACCOUNT_ID\",\"prominence\":1},"
			+ "{\"logicalField\":\"NAME\",\"physicalField\":\"NAME\",\"prominence\":1},"
			+ "{\"logicalField\":\"OPENED\",\"physicalField\":\"OPENED_DATE\",\"prominence\":2,\"groupName\":\"dates\"}],"
			+ "\"joinedTables\":{\"tableName\":\"CFFACT.ACCT_BALANCE\",\"tableKeyId\":\"ACCOUNT_ID\",\"focalKeyId\":\"ACCOUNT_ID\","
			+ "\"arrayName\":\"balances\",\"prominence\":\"1\",\"columns\":[{\"logicalField\":\"BALANCE_ID\",\"physicalField\":\"ACCT_BALANCE_ID\",\"prominence\":1},"
			+ "{\"logicalField\":\"BALANCE\",\"physicalField\":\"BALANCE\",\"prominence\":1}]}}}";

	/**
	 * Filled only by init, which BeforeClass runs before any test, and shared by all tests.
	 */
	static LogicalObjectService service;
	static Long loType;
	static Long context;
	static Long accountType;

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
		service = new LogicalObjectService();
		// the metadata of the CF database, then the logical object over it
		assertTrue(service.createMetaDataElements(-1L).contains("Success"));
		// The reply's id is the new logical object type. Its description holds generated SQL,
		// which must read ACCOUNT under the alias T0.
		JSONObject defined = JSONObject.parse(service.createUpdateLogicalObjectDefinition("logical_ui", "cfm_default", DEFINITION));
		loType = Long.valueOf(defined.get("id").toString());
		assertTrue(defined.get("description").toString().contains("FROM CFFACT.ACCOUNT T0"));
		context = GenericTypeDAO.getByStereotype(StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, "cfm_default").getId();
		accountType = GenericTypeDAO.getByStereotype(StereotypeLookupType.OBJECT_TYPE, "account").getId();
	}

	static Long create(String json) throws Exception {
		// The reply carries the id as a string, so it is cast to String before Long.valueOf.
		return Long.valueOf((String) JSONObject.parse(service.postInstanceData(loType, json)).get("id"));
	}

	static JSONObject read(Long id) throws Exception {
		// The reply is an array with one entry per type, each holding an instancedata array.
		// Records are asked for in the range "0" to "100", and the first record of the first type
		// is taken.
		JSONArray types = JSONArray.parse(service.getInstanceData(String.valueOf(id), String.valueOf(loType), MAX, "0", "100", context, true));
		return (JSONObject) ((JSONArray) ((JSONObject) types.get(0)).get("instancedata")).get(0);
	}

	static Long account(String name) throws Exception {
		// The name is pasted into SQL, so callers pass plain words. The new id is taken as the
		// largest ACCOUNT_ID, which is right only while no other insert runs in between.
		FolioTestSupport.execute("INSERT INTO CFFACT.ACCOUNT (NAME) VALUES ('" + name + "')");
		return ((Number) FolioTestSupport.queryValue("SELECT MAX(ACCOUNT_ID) FROM CFFACT.ACCOUNT")).longValue();
	}

	static Long folio(Long... accounts) throws Exception {
		// The folio is made through FolioDAO, not the resource. Each account is linked with the
		// account object type, so the service counts it as a related object.
		Long folio = new FolioDAO().create(FolioTestSupport.folio("lo folio"), null);
		for (Long account : accounts) {
			FolioTestSupport.execute("INSERT INTO CFFOLIO.FOLIO_RELATED_OBJECT (FOLIO_ID, OBJECT_ID, OBJECT_TYPE_ID) VALUES (" + folio + ", " + account
					+ ", " + accountType + ")");
		}
		return folio;
	}

	@Test
	public void metadataAndXsd() throws Exception {
		String metadata = service.getMetadatabyContextOrFolio(context, null);
		assertTrue(metadata, metadata.contains("\"lo_name\":\"TestAccount\"") && metadata.contains("\"lo_type_id\":" + loType));
		String xsd = service.getXSD(loType);
		// The balances array appears as an optional, unbounded element, and BALANCE maps to
		// xs:double.
		assertTrue(xsd, xsd.contains("<xs:complexType name=\"TestAccount\">") && xsd.contains("name=\"balances\" minOccurs=\"0\" maxOccurs=\"unbounded\"")
				&& xsd.contains("name=\"BALANCE\" type=\"xs:double\""));
		assertTrue(service.getWODMIOXSD(loType).contains("<xs:element name=\"TestAccountInput\" type=\"TestAccount\"/>"));
		String info = service.getLogicalTypeInfo();
		assertTrue(info, info.contains("\"lo_name\":\"TestAccount\"") && info.contains("\"lo_stereotype\":\"logical_ui\"") && info.contains("\"lo_cf_level\":1"));
		assertTrue(service.getLogicalTypeIdsByContext(context).contains("{\"lo_type_id\":" + loType + "}"));

		// a second definition, deleted again
		Long temp = Long.valueOf(JSONObject.parse(service.createUpdateLogicalObjectDefinition("logical_analytic", "",
				DEFINITION.replace("TestAccount", "TempAccount"))).get("id").toString());
		// Deleting the second definition answers 200. Afterwards its XSD fails with 500 and a
		// second delete gives 404.
		assertEquals(200, service.deleteLogicalObject(temp).getStatus());
		assertEquals(500, status(() -> service.getXSD(temp)));
		assertEquals(404, status(() -> service.deleteLogicalObject(temp)));
	}

	@Test
	public void definitionErrors() throws Exception {
		// Each call breaks the definition one way: a physical column ACCOUNT lacks, an unknown
		// context, the stereotype dbtable, or no definition block. All four answer 400.
		assertEquals(400, status(() -> service.createUpdateLogicalObjectDefinition("logical_ui", "", DEFINITION.replace("\"physicalField\":\"NAME\"", "\"physicalField\":\"NO_COLUMN\""))));
		assertEquals(400, status(() -> service.createUpdateLogicalObjectDefinition("logical_ui", "no_context", DEFINITION)));
		assertEquals(400, status(() -> service.createUpdateLogicalObjectDefinition("dbtable", "", DEFINITION)));
		assertEquals(400, status(() -> service.createUpdateLogicalObjectDefinition("logical_ui", "", "{\"logicalObjectName\":\"X\"}")));
		// With both context and folio null, getMetadatabyContextOrFolio has nothing to select by
		// and answers 400.
		assertEquals(400, status(() -> service.getMetadatabyContextOrFolio(null, null)));
		assertEquals(500, status(() -> service.createMetaDataElements(5L)));
	}

	@Test
	public void instanceData() throws Exception {
		// OPENED sits inside the group dates and BALANCE inside the array balances, matching the
		// shape of DEFINITION.
		Long id = create("{\"NAME\":\"Acme\",\"dates\":{\"OPENED\":\"2018-01-02T03:04:05Z\"},\"balances\":[{\"BALANCE\":\"10.5\"}]}");
		JSONObject acme = read(id);
		assertEquals("Acme", acme.get("NAME"));
		assertEquals("10.5", ((JSONObject) ((JSONArray) acme.get("balances")).get(0)).get("BALANCE"));
		assertTrue(((JSONObject) acme.get("dates")).get("OPENED").toString().startsWith("2018-01-02"));
		// cfOwned is true for a record created through the service. An account inserted directly
		// is treated differently below.
		assertEquals(Boolean.TRUE, ((JSONObject) acme.get("CF_INTERNAL")).get("cfOwned"));

		// edit: a new name, the balance changed (found by its id) and one added
		Object balanceId = ((JSONObject) ((JSONArray) acme.get("balances")).get(0)).get("BALANCE_ID");
		// The existing balance is found by its BALANCE_ID and set to 11. The entry without an id
		// is added, so balances becomes [11, 2].
		service.putInstanceData(loType, "{\"OBJECT_ID\":\"" + id + "\",\"NAME\":\"Acme Corp\",\"balances\":[{\"BALANCE_ID\":\"" + balanceId
				+ "\",\"BALANCE\":\"11\"},{\"BALANCE\":\"2\"}]}");
		JSONObject edited = read(id);
		assertEquals("Acme Corp", edited.get("NAME"));
		JSONArray balances = (JSONArray) edited.get("balances");
		assertEquals(2, balances.size());
		// The changed balance comes back as "11.0", not as the "11" that was sent.
		assertEquals("11.0", ((JSONObject) balances.get(0)).get("BALANCE"));

		// The pattern "Acme C%" matches only the edited name Acme Corp.
		String found = service.searchInstanceData(String.valueOf(loType), "0", MAX, "", "100", context,
				"[{\"searchField\":\"TestAccount.NAME\",\"searchOp\":\"like\",\"searchValue\":\"Acme C%\"}]");
		assertTrue(found, found.contains("\"OBJECT_ID\":\"" + id + "\""));
		// The balances are 11 and 2, so the condition > 5 finds the account while > 50 does not.
		assertTrue(service.searchInstanceData(String.valueOf(loType), "0", MAX, "", "100", context,
				"[{\"searchField\":\"TestAccount.balances.BALANCE\",\"searchOp\":\">\",\"searchValue\":5}]").contains("\"OBJECT_ID\":\"" + id + "\""));
		assertFalse(service.searchInstanceData(String.valueOf(loType), "0", MAX, "", "100", context,
				"[{\"searchField\":\"TestAccount.balances.BALANCE\",\"searchOp\":\">\",\"searchValue\":50}]").contains("\"OBJECT_ID\":\"" + id + "\""));
		assertTrue(service.getInstanceDataByType(Arrays.asList(String.valueOf(id)), String.valueOf(loType), MAX, "0", context, false)
				.contains("\"NAME\":\"Acme Corp\""));

		// a folio holding the account: its instance data and counts
		Long folio = folio(id);
		// The folio holds this one account, so its data lists the account with ref_count 1, and
		// getCount reports 1 as well.
		String folioData = service.getFolioInstanceMetaData(context, folio, Long.MAX_VALUE, false, "", 0L, "na", 100L, String.valueOf(loType));
		assertTrue(folioData, folioData.contains("\"OBJECT_ID\":\"" + id + "\"") && folioData.contains("\"ref_count\":1"));
		assertTrue(service.getCount(String.valueOf(loType), folio).contains("\"count\":1"));

		// an account from elsewhere cannot be edited, but it can be cloned (once)
		Long other = account("Imported");
		// other was inserted directly, not through the service, so editing it is refused with 400.
		assertEquals(400, status(() -> service.putInstanceData(loType, "{\"OBJECT_ID\":\"" + other + "\",\"NAME\":\"x\"}")));
		Long clone = Long.valueOf((String) JSONObject.parse(service.postCloneData(loType, other)).get("id"));
		assertEquals("Imported", read(clone).get("NAME"));
		// other has already been cloned, and id was created by the service, so both clone requests
		// answer 400.
		assertEquals(400, status(() -> service.postCloneData(loType, other)));
		assertEquals(400, status(() -> service.postCloneData(loType, id)));
	}

	@Test
	public void searchOnRootAndChildFieldsReadsEveryRow() throws Exception {
		Long id = create("{\"NAME\":\"Mixed Search Co\",\"balances\":[{\"BALANCE\":\"70\"}]}");
		// This call passes "1" where the other searches pass "100", with one root condition and
		// one child condition. The account, whose balance is 70, must still be found.
		String found = service.searchInstanceData(String.valueOf(loType), "0", MAX, "", "1", context,
				"[{\"searchField\":\"TestAccount.NAME\",\"searchOp\":\"like\",\"searchValue\":\"Mixed Search%\"},"
						+ "{\"searchField\":\"TestAccount.balances.BALANCE\",\"searchOp\":\">\",\"searchValue\":50}]");
		assertTrue(found, found.contains("\"OBJECT_ID\":\"" + id + "\""));
	}

	@Test
	public void searchOnRootAndChildFieldsMasksRedactedFields() throws Exception {
		// A copy of the definition, MaskedAccount, redacts NAME by replacing each digit with #.
		Long masked = Long.valueOf(JSONObject.parse(service.createUpdateLogicalObjectDefinition("logical_ui", "cfm_default", DEFINITION
				.replace("TestAccount", "MaskedAccount").replace("\"physicalField\":\"NAME\",", "\"physicalField\":\"NAME\",\"redactRegex\":\"[0-9]\",\"redactReplacement\":\"#\","))).get("id").toString());
		service.postInstanceData(masked, "{\"NAME\":\"Masked 123\",\"balances\":[{\"BALANCE\":\"40\"}]}");
		String rootOnly = service.searchInstanceData(String.valueOf(masked), "0", MAX, "", "100", context,
				"[{\"searchField\":\"MaskedAccount.NAME\",\"searchOp\":\"like\",\"searchValue\":\"Masked%\"}]");
		String mixed = service.searchInstanceData(String.valueOf(masked), "0", MAX, "", "100", context,
				"[{\"searchField\":\"MaskedAccount.NAME\",\"searchOp\":\"like\",\"searchValue\":\"Masked%\"},"
						+ "{\"searchField\":\"MaskedAccount.balances.BALANCE\",\"searchOp\":\">\",\"searchValue\":30}]");
		// "Masked 123" must read "Masked ###", both for a root-only search and for a mixed search.
		// The clear value must not appear in the mixed result.
		assertTrue(rootOnly, rootOnly.contains("\"NAME\":\"Masked ###\""));
		assertTrue(mixed, mixed.contains("\"NAME\":\"Masked ###\"") && !mixed.contains("Masked 123"));
	}

	@Test
	public void instanceDataErrors() throws Exception {
		// Bad input to instance calls answers 400: a null NAME, a body that is not JSON, a put
		// without OBJECT_ID, an unknown field, the unknown operator ~, and "x" in a numeric slot.
		assertEquals(400, status(() -> service.postInstanceData(loType, "{\"NAME\":null}")));
		assertEquals(400, status(() -> service.postInstanceData(loType, "not json")));
		assertEquals(400, status(() -> service.putInstanceData(loType, "{\"NAME\":\"no id\"}")));
		assertEquals(400, status(() -> service.searchInstanceData(String.valueOf(loType), "0", MAX, "", "100", context,
				"[{\"searchField\":\"TestAccount.NOPE\",\"searchOp\":\"=\",\"searchValue\":\"x\"}]")));
		assertEquals(400, status(() -> service.searchInstanceData(String.valueOf(loType), "0", MAX, "", "100", context,
				"[{\"searchField\":\"TestAccount.NAME\",\"searchOp\":\"~\",\"searchValue\":\"x\"}]")));
		assertEquals(400, status(() -> service.searchInstanceData(String.valueOf(loType), "x", MAX, "", "100", context, "[]")));
		// Empty id and type, "big" as a limit, -1 as a start, and an empty type list are each
		// refused with 400.
		assertEquals(400, status(() -> service.getInstanceData("", "", MAX, "0", "100", context, true)));
		assertEquals(400, status(() -> service.getInstanceData("1", String.valueOf(loType), "big", "0", "100", context, true)));
		assertEquals(400, status(() -> service.getFolioInstanceMetaData(context, 1L, Long.MAX_VALUE, false, "", -1L, "na", 100L, "1")));
		assertEquals(400, status(() -> service.getFolioInstanceMetaData(context, 1L, Long.MAX_VALUE, false, "", 0L, "na", 100L, "")));
	}

	@Test
	public void relatedAndRelevantObjects() throws Exception {
		Long a = account("A");
		Long b = account("B");
		Long c = account("C");
		// The first folio holds a and b, and a second folio holds a and c.
		Long folio = folio(a, b);
		folio(a, c);

		// The objects related to a are b, through the first folio, and c, through the second.
		String related = service.getRelatedObjects(a, accountType, context, -1L, Long.MAX_VALUE, false);
		assertTrue(related, related.contains("\"OBJECT_ID\":\"" + b + "\"") && related.contains("\"OBJECT_ID\":\"" + c + "\""));
		// Giving -1 as the object type and loType instead, with the last flag true, still finds c,
		// and the reply includes linkdata.
		String byLoType = service.getRelatedObjects(a, -1L, context, loType, Long.MAX_VALUE, true);
		assertTrue(byLoType, byLoType.contains("\"OBJECT_ID\":\"" + c + "\"") && byLoType.contains("\"linkdata\""));

		// relevant to the first folio: c, which shares the other folio with a; b is on it already
		String relevant = service.getRelevantObjects(folio, context, loType, Long.MAX_VALUE);
		assertTrue(relevant, relevant.contains("\"OBJECT_ID\":\"" + c + "\"") && !relevant.contains("\"OBJECT_ID\":\"" + b + "\""));

		// A null object, -1 for both type and loType, a null context, a -1 loType, or a null folio
		// each answer 400.
		assertEquals(400, status(() -> service.getRelatedObjects(null, accountType, context, -1L, Long.MAX_VALUE, false)));
		assertEquals(400, status(() -> service.getRelatedObjects(a, -1L, context, -1L, Long.MAX_VALUE, false)));
		assertEquals(400, status(() -> service.getRelatedObjects(a, accountType, null, -1L, Long.MAX_VALUE, false)));
		assertEquals(400, status(() -> service.getRelevantObjects(folio, context, -1L, Long.MAX_VALUE)));
		assertEquals(400, status(() -> service.getRelevantObjects(null, context, loType, Long.MAX_VALUE)));
	}
}
