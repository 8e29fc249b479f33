package com.ibm.fci.dataimport.resources;

import com.ibm.fci.dao.audit.DataImportDAO;
import com.ibm.fci.dao.audit.pojo.DataImportPOJO;
import com.ibm.fci.test.TestEnv;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Input of the data import tests: a CSV file of parties, a JDBC source (schema DISRC in its own H2 database, bound
 * as jdbc/disample) with a table of customers, their system refs, and the CFDB metadata (system -1, introspected
 * once).
 */
public class DataImportTestKit {

	static final String PARTIES_CSV = "REG_NO,IS_IND,PTYPE,NAME\nR-1,1,customer,Alice Smith\nR-2,0,prospect,Acme Ltd\n";

	/** Parties (block 0, a row already there is matched) and then their legal names (block 1). */
	static final String PARTIES_MAP = "# parties and their names\n"
			+ "BEGIN\n"
			+ "PARTY.PARTY_ID = REG_NO USING ACTION_MATCH \"SELECT PARTY_ID FROM CFFACT.PARTY WHERE REGISTERED_NUMBER = %1\"\n"
			+ "PARTY.REGISTERED_NUMBER = REG_NO\n"
			+ "PARTY.IS_INDIVIDUAL = IS_IND\n"
			+ "PARTY.PARTY_TYPE_ID = PTYPE USING ACTION \"SELECT PARTY_TYPE_ID FROM CFFACT.PARTY_TYPE WHERE STEREOTYPE = %1\"\n"
			+ "END\n"
			+ "BEGIN\n"
			+ "PARTY_NAME.PARTY_NAME_ID = NAME USING ACTION_MATCH \"SELECT PARTY_NAME_ID FROM CFFACT.PARTY_NAME WHERE TEXT = UPPER(%1)\"\n"
			+ "PARTY_NAME.PARTY_ID = REG_NO USING ACTION \"SELECT PARTY_ID FROM CFFACT.PARTY WHERE REGISTERED_NUMBER = %1\"\n"
			+ "PARTY_NAME.TEXT = NAME USING ACTION \"UPPER(%1)\"\n"
			+ "END\n";

	private static boolean ready;

	public static synchronized void init() throws Exception {
		TestEnv.init();
		if (ready) {
			return;
		}
		JdbcDataSource src = new JdbcDataSource();
		src.setURL("jdbc:h2:mem:disample;MODE=DB2;DB_CLOSE_DELAY=-1");
		try (Connection c = src.getConnection(); Statement s = c.createStatement()) {
			s.execute("CREATE SCHEMA IF NOT EXISTS DISRC");
			s.execute("CREATE TABLE IF NOT EXISTS DISRC.CUSTOMERS (CUST_NO VARCHAR(20) PRIMARY KEY, IS_IND SMALLINT, FULL_NAME VARCHAR(100))");
			s.execute("MERGE INTO DISRC.CUSTOMERS KEY (CUST_NO) VALUES ('C-1', 1, 'Bob Jones'), ('C-2', 1, 'Carol King'), ('C-3', 0, 'Dune Corp')");
		}
		TestEnv.bindEnv("jdbc/disample", src);
		new DataIntrospectResource().createMetaDataElements(-1L, ",");
		ready = true;
	}

	/** A CSV system ref for a new file with the given content, introspected. */
	static long csvSystem(String name, String content) throws Exception {
		File f = File.createTempFile(name, ".csv");
		f.deleteOnExit();
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		long id = id(new SystemResource().postSystemRef("{\"name\":\"" + name + "\",\"type\":\"default\",\"resource_location\":\""
				+ f.getPath() + "\"}"));
		new DataIntrospectResource().createMetaDataElements(id, ",");
		return id;
	}

	/** The JDBC system ref of jdbc/disample, introspected. */
	static long jdbcSystem() {
		long id = id(new SystemResource().postSystemRef("{\"name\":\"disample\",\"type\":\"default\",\"resource_location\":\"jdbc/disample\","
				+ "\"local_schema\":\"DISRC\"}"));
		new DataIntrospectResource().createMetaDataElements(id, ",");
		return id;
	}

	static long mapping(long systemId, String text) {
		return id(new DataMapResource().createMapping(systemId, "map" + systemId, "test map", ",", text));
	}

	/** Starts the mapping and waits for the job to end. */
	static DataImportPOJO run(long mappingId) throws Exception {
		long job = id(new DataImportResource().startJob(mappingId, 2, false));
		for (int i = 0; i < 300; i++) {
			DataImportPOJO p = DataImportDAO.getByID(job);
			if (p.getStatus() != 1L) {
				return p;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("job " + job + " did not end");
	}

	static long id(String json) {
		int at = json.indexOf("\"id\":");
		String rest = json.substring(at + 5).replace("\"", "");
		return Long.parseLong(rest.substring(0, rest.indexOf(rest.contains(",") && rest.indexOf(',') < rest.indexOf('}') ? ',' : '}')));
	}

	static long count(String sql) throws Exception {
		try (Connection c = TestEnv.dataSource().getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}
}
