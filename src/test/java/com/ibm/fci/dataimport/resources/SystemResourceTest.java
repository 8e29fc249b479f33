/*
 * Exercises SystemResource in two tests that share the sample data DataImportTestKit.init sets up.
 * systemRegistry registers the JDBC sample source, renames it, refreshes its schema after a column
 * is added, and deletes it along with its mapping. It also checks the status codes for bad
 * registrations, updates and deletes. mappingsAndMetadataElements lists a CSV system's mappings,
 * posts a copy of one built from its JSON form, then renames and deletes the copy. It ends by
 * walking the metadata elements from the root file element to its columns.
 */
package com.ibm.fci.dataimport.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.fci.dao.data_import.MetadataMappingDAO;
import com.ibm.fci.test.TestEnv;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The source-system registry and the mappings and metadata elements of a system, through SystemResource.
 */
public class SystemResourceTest {

	@BeforeClass
	public static void init() throws Exception {
		DataImportTestKit.init();
	}

	@Test
	public void systemRegistry() throws Exception {
		final SystemResource systems = new SystemResource();
		long jdbc = DataImportTestKit.jdbcSystem();
		assertTrue(systems.getSystems().contains("\"resource_location\":\"jdbc/disample\""));
		// The full ref is sent again, with only the name changed.
		assertEquals(200, systems.putSystemRef(jdbc, "{\"name\":\"renamed\",\"type\":\"default\",\"resource_location\":\"jdbc/disample\","
				+ "\"local_schema\":\"DISRC\"}").getStatus());
		assertTrue(systems.getSystem(jdbc).contains("\"name\":\"renamed\""));

		// a column added to the source is read by a refresh of its schema
		try (Connection c = ((javax.sql.DataSource) new javax.naming.InitialContext().lookup("jdbc/disample")).getConnection();
				Statement s = c.createStatement()) {
			// IF NOT EXISTS keeps the ALTER from failing when the column is already there, for
			// example on a second run in the same JVM.
			s.execute("ALTER TABLE DISRC.CUSTOMERS ADD COLUMN IF NOT EXISTS SEGMENT VARCHAR(20)");
		}
		// A refresh targeting the dbschema element DISRC reads the schema again and picks up
		// SEGMENT.
		assertEquals(200, systems.refreshMetadata(jdbc, "[{\"stereotype\":\"dbschema\",\"qualified_identifier\":\"DISRC\"}]").getStatus());
		assertEquals(1, DataImportTestKit.count("SELECT COUNT(*) FROM CFCONFIG.METADATA_ELEMENT WHERE SYSTEM_ID = " + jdbc
				+ " AND QUALIFIED_IDENTIFIER = 'DISRC.CUSTOMERS.SEGMENT'"));
		// Targeting a dbtable element for a refresh gives 400.
		assertEquals(400, TestEnv.status(() -> systems.refreshMetadata(jdbc,
				"[{\"stereotype\":\"dbtable\",\"qualified_identifier\":\"DISRC.CUSTOMERS\"}]")));

		long mapping = DataImportTestKit.mapping(jdbc, "PARTY.REGISTERED_NUMBER = CUSTOMERS.CUST_NO\n");
		// Deleting the system also removes its mapping, so the lookup returns null.
		assertEquals(200, systems.deleteSystem(jdbc).getStatus());
		assertEquals(null, MetadataMappingDAO.getMetadataMapping(mapping, false));
		assertEquals(404, TestEnv.status(() -> systems.getSystem(jdbc)));

		// Registrations give 404 when they lack a location, use jdbc/x without a local schema, or
		// name a CSV path that does not exist; an unknown type gives 400.
		assertEquals(404, TestEnv.status(() -> systems.postSystemRef("{\"name\":\"x\",\"type\":\"default\"}")));
		assertEquals(404, TestEnv.status(() -> systems.postSystemRef("{\"name\":\"x\",\"type\":\"default\",\"resource_location\":\"jdbc/x\"}")));
		assertEquals(404, TestEnv.status(() -> systems.postSystemRef("{\"name\":\"x\",\"type\":\"default\",\"resource_location\":\"/no/such.csv\"}")));
		assertEquals(400, TestEnv.status(() -> systems.postSystemRef("{\"name\":\"x\",\"type\":\"nosuchtype\",\"resource_location\":\"jdbc/x\",\"local_schema\":\"X\"}")));
		// System -1, the CFDB metadata system, cannot be updated or deleted (400), and deleting
		// the already deleted system also gives 400.
		assertEquals(400, TestEnv.status(() -> systems.putSystemRef(-1L, "{}")));
		assertEquals(400, TestEnv.status(() -> systems.deleteSystem(-1L)));
		assertEquals(400, TestEnv.status(() -> systems.deleteSystem(jdbc)));
	}

	@Test
	public void mappingsAndMetadataElements() throws Exception {
		final SystemResource systems = new SystemResource();
		long csv = DataImportTestKit.csvSystem("people", "REG_NO,NAME\nP-1,Pat\n");
		long mapping = DataImportTestKit.mapping(csv, "PARTY.REGISTERED_NUMBER = REG_NO\n");
		String mappings = systems.getMappings(csv);
		// In this listing the mapping id appears as a quoted string.
		assertTrue(mappings, mappings.contains("\"id\":\"" + mapping + "\"") && mappings.contains("\"reference_stereotype\":\"target\""));

		// a copy of the mapping as new, then changed and deleted
		ObjectNode copy = (ObjectNode) new ObjectMapper().readTree(systems.getMapping(mapping));
		// The ids of the mapping and of each element are dropped before the copy is posted.
		copy.remove("id");
		copy.put("name", "copy");
		for (JsonNode element : copy.get("elements")) {
			((ObjectNode) element).remove("id");
		}
		// The new mapping's id is read from the JSON reply as a number.
		long copyId = new ObjectMapper().readTree(systems.postMetadataMapping(copy.toString())).get("id").asLong();
		assertTrue(systems.getMapping(copyId).contains("\"name\":\"copy\""));
		// The update sends source_id as a string and an empty elements list.
		assertEquals(200, systems.putMetadataMapping(copyId, "{\"name\":\"renamed\",\"source_id\":\"" + csv + "\",\"elements\":[]}").getStatus());
		assertTrue(systems.getMapping(copyId).contains("\"name\":\"renamed\""));
		assertEquals(200, systems.deleteMetadataMapping(copyId).getStatus());
		assertFalse(systems.getMappings(csv).contains("renamed"));

		String roots = systems.getElements(csv, false);
		// With false, only roots come back: the CSV file element, whose temp file name starts with
		// people, with an empty children list.
		assertTrue(roots, roots.contains("\"qualified_identifier\":\"people") && roots.contains("\"children\":[]"));
		// count returns the first column of the first row, which here is the id of the element
		// with no parent.
		long file = DataImportTestKit.count("SELECT METADATA_ELEMENT_ID FROM CFCONFIG.METADATA_ELEMENT WHERE SYSTEM_ID = " + csv
				+ " AND PARENT_ELEMENT_ID IS NULL");
		// The children of the file element are its csvcolumn elements, REG_NO among them.
		String columns = systems.getChildrenElements(file);
		assertTrue(columns, columns.contains("\"name\":\"REG_NO\"") && columns.contains("\"stereotype\":\"csvcolumn\""));
		// System -1 holds the CFDB metadata, whose roots include CFFACT.
		assertTrue(systems.getRootElements(-1L).contains("\"name\":\"CFFACT\""));

		// A null system id gives 400, and so does asking for the root elements of a CSV system.
		assertEquals(400, TestEnv.status(() -> systems.getMappings(null)));
		assertEquals(400, TestEnv.status(() -> systems.getRootElements(csv)));
	}
}
