/*
 * Introspects CSV and JDBC system refs through DataIntrospectResource and checks the
 * CFCONFIG.METADATA_ELEMENT rows left behind. A CSV file's header becomes csvcolumn elements,
 * split by the separator passed in. A JDBC table's primary key column becomes a dbpkey element
 * under its table element. Introspecting again must not add rows. Unreadable sources map to HTTP
 * errors: duplicate column names and an unknown schema give 400, while a deleted file and unknown
 * or negative system ids give 500.
 */
package com.ibm.fci.dataimport.resources;

import static org.junit.Assert.assertEquals;

import com.ibm.fci.test.TestEnv;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The metadata of a CSV file and of a JDBC source are read into metadata elements; sources that cannot be
 * read are refused.
 */
public class DataIntrospectResourceTest {

	@BeforeClass
	public static void init() throws Exception {
		DataImportTestKit.init();
	}

	@Test
	public void introspectSources() throws Exception {
		// The file's header is "A;B", but csvSystem introspects with a comma, so the whole header
		// is one column.
		long csv = DataImportTestKit.csvSystem("introspected", "A;B\n1;2\n");
		// Exactly one csvcolumn element is expected for that single comma-split column.
		assertEquals(1, DataImportTestKit.count("SELECT COUNT(*) FROM CFCONFIG.METADATA_ELEMENT E JOIN CFCONFIG.METADATA_ELEMENT_TYPE T "
				+ "ON T.METADATA_ELEMENT_TYPE_ID = E.METADATA_ELEMENT_TYPE_ID WHERE E.SYSTEM_ID = " + csv + " AND T.STEREOTYPE = 'csvcolumn'"));
		// Introspecting again with ';' splits the header into columns A and B.
		new DataIntrospectResource().createMetaDataElements(csv, ";");
		assertEquals(2, DataImportTestKit.count("SELECT COUNT(*) FROM CFCONFIG.METADATA_ELEMENT E WHERE E.SYSTEM_ID = " + csv
				+ " AND E.QUALIFIED_IDENTIFIER IN ('A', 'B')"));

		long jdbc = DataImportTestKit.jdbcSystem();
		// CUST_NO is the primary key of CUSTOMERS, so its element is typed dbpkey, has the table
		// element as its parent, and has a minimum cardinality of 1.
		assertEquals(1, DataImportTestKit.count("SELECT COUNT(*) FROM CFCONFIG.METADATA_ELEMENT C JOIN CFCONFIG.METADATA_ELEMENT T "
				+ "ON C.PARENT_ELEMENT_ID = T.METADATA_ELEMENT_ID JOIN CFCONFIG.METADATA_ELEMENT_TYPE Y ON Y.METADATA_ELEMENT_TYPE_ID = C.METADATA_ELEMENT_TYPE_ID "
				+ "WHERE C.SYSTEM_ID = " + jdbc + " AND C.QUALIFIED_IDENTIFIER = 'DISRC.CUSTOMERS.CUST_NO' AND T.NAME = 'CUSTOMERS' "
				+ "AND Y.STEREOTYPE = 'dbpkey' AND C.MIN_CARDINALITY = 1"));
		// introspected again, the elements keep their ids
		long before = DataImportTestKit.count("SELECT COUNT(*) FROM CFCONFIG.METADATA_ELEMENT WHERE SYSTEM_ID = " + jdbc);
		new DataIntrospectResource().createMetaDataElements(jdbc, ",");
		// Only the row count is compared before and after the second introspection.
		assertEquals(before, DataImportTestKit.count("SELECT COUNT(*) FROM CFCONFIG.METADATA_ELEMENT WHERE SYSTEM_ID = " + jdbc));

		final DataIntrospectResource introspect = new DataIntrospectResource();
		// A header that repeats column A is refused with 400.
		long dup = DataImportTestKit.id(new SystemResource().postSystemRef("{\"name\":\"dup\",\"type\":\"default\",\"resource_location\":\""
				+ write("A,A\n") + "\"}"));
		assertEquals(400, TestEnv.status(() -> introspect.createMetaDataElements(dup, ",")));
		File gone = new File(write("A\n"));
		long missing = DataImportTestKit.id(new SystemResource().postSystemRef("{\"name\":\"gone\",\"type\":\"default\",\"resource_location\":\""
				+ gone.getPath() + "\"}"));
		// The file is deleted after the system ref is registered, so registration succeeds but
		// reading the file fails with 500.
		gone.delete();
		assertEquals(500, TestEnv.status(() -> introspect.createMetaDataElements(missing, ",")));
		// The JDBC resource exists, but schema NOPE does not, which gives 400.
		long noSchema = DataImportTestKit.id(new SystemResource().postSystemRef("{\"name\":\"noschema\",\"type\":\"default\","
				+ "\"resource_location\":\"jdbc/disample\",\"local_schema\":\"NOPE\"}"));
		assertEquals(400, TestEnv.status(() -> introspect.createMetaDataElements(noSchema, ",")));
		// An unknown system id and a negative one both end in 500.
		assertEquals(500, TestEnv.status(() -> introspect.createMetaDataElements(999999L, ",")));
		assertEquals(500, TestEnv.status(() -> introspect.createMetaDataElements(-5L, ",")));
	}

	/**
	 * Writes the content to a temporary CSV that is deleted at JVM exit and returns its path for
	 * use as a resource_location.
	 */
	private static String write(String content) throws Exception {
		File f = File.createTempFile("intro", ".csv");
		f.deleteOnExit();
		java.nio.file.Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f.getPath();
	}
}
