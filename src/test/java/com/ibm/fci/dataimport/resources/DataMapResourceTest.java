/*
 * Creates data maps for a CSV system through DataMapResource, from plain mapping text and from
 * JSON whose data field holds the text. It reads them back per system, across all systems, and as
 * a single map. With "yes", a single map comes back as its text, escaped inside a JSON string,
 * with a blank line between blocks. With "", it comes back as JSON whose meta_action entries
 * record the separator and block number. refused turns each rejection into the status of its
 * RestException.
 */
package com.ibm.fci.dataimport.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.rest.RestException;
import com.ibm.fci.test.TestEnv;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Data maps made from mapping text (plain or wrapped in JSON), read back as JSON and as text, and deleted;
 * the faults of mapping text are refused.
 */
public class DataMapResourceTest {

	@BeforeClass
	public static void init() throws Exception {
		DataImportTestKit.init();
	}

	@Test
	public void dataMaps() throws Exception {
		final DataMapResource maps = new DataMapResource();
		final long csv = DataImportTestKit.csvSystem("maps", DataImportTestKit.PARTIES_CSV);
		long map = DataImportTestKit.mapping(csv, DataImportTestKit.PARTIES_MAP);
		// The Java literal holds \\n, so the JSON carries \n, which decodes to a line break
		// between the two mapping lines.
		long viaJson = DataImportTestKit.id(maps.createMappingFromJsonStr(csv, "json", "from json", ",",
				"{\"data\":\"PARTY.REGISTERED_NUMBER = REG_NO\\nPARTY.IS_INDIVIDUAL = IS_IND\"}"));
		assertTrue(maps.getAllMappings().contains("\"name\":\"json\""));
		assertTrue(maps.getMappings(csv).contains("\"name\":\"json\""));
		String text = maps.getMappingFromSysRefAndMapId(csv, map, "yes");
		// The expected pieces are written as they appear escaped in JSON: blocks come back as
		// BEGIN...END separated by an empty line, and the ACTION_MATCH query keeps its quotes.
		assertTrue(text, text.contains("BEGIN\\nPARTY.")
				&& text.contains("PARTY.PARTY_ID = REG_NO USING ACTION_MATCH \\\"SELECT PARTY_ID FROM CFFACT.PARTY WHERE REGISTERED_NUMBER = %1\\\"")
				&& text.contains("END\\n\\nBEGIN\\nPARTY_NAME."));
		// Each line's meta_action records the separator and its block; Block=1 appears because the
		// map has a second block.
		assertTrue(maps.getMappingFromSysRefAndMapId(csv, map, "").contains("\"meta_action\":\"SepChar=,;Block=1;"));
		assertEquals(200, maps.deleteMapping(viaJson).getStatus());
		assertFalse(maps.getMappings(csv).contains("\"name\":\"json\""));

		// Each of these texts gives 400: a line without '=', an unknown target column, an unknown
		// source column, a nested BEGIN, the same target twice in one block, an unterminated
		// quoted action, and text that holds only a comment.
		assertEquals(400, refused(csv, "PARTY.REGISTERED_NUMBER REG_NO"));
		assertEquals(400, refused(csv, "PARTY.NO_SUCH_COLUMN = REG_NO"));
		assertEquals(400, refused(csv, "PARTY.REGISTERED_NUMBER = NO_SUCH_COLUMN"));
		assertEquals(400, refused(csv, "BEGIN\nBEGIN\nPARTY.REGISTERED_NUMBER = REG_NO\nEND\nEND"));
		assertEquals(400, refused(csv, "BEGIN\nPARTY.REGISTERED_NUMBER = REG_NO\nPARTY.REGISTERED_NUMBER = NAME\nEND"));
		assertEquals(400, refused(csv, "PARTY.REGISTERED_NUMBER = REG_NO USING ACTION \"SELECT 1"));
		assertEquals(400, refused(csv, "# nothing but a comment"));
		// This system ref is registered but never introspected, so mapping REG_NO against it gives
		// 400.
		long bare = DataImportTestKit.id(new SystemResource().postSystemRef("{\"name\":\"bare\",\"type\":\"default\",\"resource_location\":\"jdbc/x\","
				+ "\"local_schema\":\"X\"}"));
		assertEquals(400, refused(bare, "PARTY.REGISTERED_NUMBER = REG_NO"));
		// An unknown system id gives 404, and so does deleting the JSON map a second time.
		assertEquals(404, refused(999999L, "PARTY.REGISTERED_NUMBER = REG_NO"));
		assertEquals(404, TestEnv.status(() -> maps.deleteMapping(viaJson)));
	}

	/** Two blocks that map the same column to the same target keep both lines. */
	@Test
	public void sameLineInTwoBlocksIsKept() throws Exception {
		final DataMapResource maps = new DataMapResource();
		final long csv = DataImportTestKit.csvSystem("blocks", DataImportTestKit.PARTIES_CSV);
		long map = DataImportTestKit.mapping(csv, "BEGIN\nPARTY.REGISTERED_NUMBER = REG_NO\nPARTY.IS_INDIVIDUAL = IS_IND\nEND\n"
				+ "BEGIN\nPARTY.REGISTERED_NUMBER = NAME\nPARTY.IS_INDIVIDUAL = IS_IND\nEND\n");
		// Two blocks of two lines each give four meta_action entries. Splitting with limit -1
		// keeps trailing empty parts, so the piece count minus one equals the number of
		// occurrences.
		String json = maps.getMappingFromSysRefAndMapId(csv, map, "");
		assertEquals(json, 4, json.split("\"meta_action\"", -1).length - 1);
	}

	/**
	 * Returns 200 when createMapping accepts the text, otherwise the status carried by the
	 * RestException; other exceptions propagate.
	 */
	private static int refused(long system, String text) {
		try {
			new DataMapResource().createMapping(system, "bad", "bad", ",", text);
			return 200;
		} catch (RestException e) {
			return e.getResponse().getStatus();
		}
	}
}
