/*
 * Tests the BulkLoadParty job end to end through BatchJobs.run, and BulkLoadBatchlet.process
 * directly for the reasons it fails with. csv() writes a file from a header list and compact
 * "COLUMN=value" rows into a temporary folder, load() runs the job on it, and query(), partyId()
 * and names() read the results back from the fact store. Each test builds its remote keys from
 * System.nanoTime(), so repeated runs against the same database add new parties instead of finding
 * old ones. init also opens the shared JMS session, which sentForAnalysis needs to read
 * /FCI.ANALYSIS.REQUEST.
 */
package com.ibm.fci.batch.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.fci.CFException;
import com.ibm.fci.CFReason;
import com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest;
import com.ibm.fci.bulk_load.BulkLoadBatchlet;
import com.ibm.fci.dao.common.FactTestData;
import com.ibm.fci.dao.utils.DBManager;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.batch.runtime.BatchStatus;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The job BulkLoadParty loads individuals and organizations from CSV files into the fact store (party, names,
 * identification, contact points, addresses with their spatial location, properties, remote keys); a second load of
 * a known remote key updates that party; the new parties are sent for analysis on /FCI.ANALYSIS.REQUEST. The checks
 * of BulkLoadBatchlet: batch size, input file, columns, lock file, rows that cannot be loaded.
 */
public class BulkLoadPartyTest {

	/**
	 * The column order of the individual CSV header; csv() writes each row's cells in this same
	 * order.
	 */
	static final List<String> INDIVIDUAL = Arrays.asList("EXTERNAL_PARTY_ID", "REMOTE_SYSTEM_ID", "PARTY_TYPE", "LAST_NAME", "FIRST_NAME",
			"LEGAL_NAME", "MIDDLE_NAME", "MAIDEN_NAME", "ALIAS", "GENDER", "BIRTH_DATE", "DEATH_DATE", "MARITAL_STATUS", "ENTRY_TIMESTAMP",
			"REVIEW_TIMESTAMP", "END_TIMESTAMP", "PRIOR_SAR_COUNT", "LAW_ENFORCEMENT_ALERT_COUNT", "PAST_CONFIRMED_FRAUD",
			"PAST_SUSPECTED_FRAUD", "NATIONALITY", "CITIZENSHIP", "OCCUPATION", "POSITION", "DIVISION", "LINE_OF_BUSINESS", "WORKS_FOR",
			"REPORTS_TO", "LOCATION", "PRIMARY_CONTACT_POINT", "ALTERNATE_CONTACT_POINT", "SSN", "GEOGRAPHY", "HOME_PHONE", "WORK_PHONE",
			"CELL_PHONE", "HOME_ADDRESS_LINE1", "HOME_ADDRESS_LINE2", "HOME_ADDRESS_LINE3", "HOME_ADDRESS_CITY", "HOME_ADDRESS_CODE",
			"HOME_ADDRESS_COUNTY", "HOME_ADDRESS_STATE", "HOME_ADDRESS_COUNTRY", "HOME_ADDRESS_LAT", "HOME_ADDRESS_LONG",
			"WORK_ADDRESS_LINE1", "WORK_ADDRESS_LINE2", "WORK_ADDRESS_LINE3", "WORK_ADDRESS_CITY", "WORK_ADDRESS_CODE",
			"WORK_ADDRESS_COUNTY", "WORK_ADDRESS_STATE", "WORK_ADDRESS_COUNTRY", "WORK_ADDRESS_LAT", "WORK_ADDRESS_LONG",
			"ALTERNATE_ADDRESS_LINE1", "ALTERNATE_ADDRESS_LINE2", "ALTERNATE_ADDRESS_LINE3", "ALTERNATE_ADDRESS_CITY",
			"ALTERNATE_ADDRESS_CODE", "ALTERNATE_ADDRESS_COUNTY", "ALTERNATE_ADDRESS_STATE", "ALTERNATE_ADDRESS_COUNTRY",
			"ALTERNATE_ADDRESS_LAT", "ALTERNATE_ADDRESS_LONG");

	/**
	 * The organization header; rejectsBadParameters drops its first column, EXTERNAL_PARTY_ID, to
	 * get a missing-column error.
	 */
	static final List<String> ORGANIZATION = Arrays.asList("EXTERNAL_PARTY_ID", "REMOTE_SYSTEM_ID", "COMPANY_NAME", "COMPANY_PHONE",
			"PARTY_TYPE", "ESTABLISHED_DATE", "ORGANIZATION_TYPE", "DISSOLVED_DATE", "DESCRIPTION", "PRIMARY_CONTACT_POINT",
			"ALTERNATE_CONTACT_POINT", "LINE_OF_BUSINESS", "GEOGRAPHY", "PARENT_COMPANY_TAXID", "ENTRY_TIMESTAMP", "REVIEW_TIMESTAMP",
			"END_TIMESTAMP", "PRIOR_SAR_COUNT", "LAW_ENFORCEMENT_ALERT_COUNT", "PAST_CONFIRMED_FRAUD", "PAST_SUSPECTED_FRAUD", "TAX_ID",
			"COMPANY_ADDRESS_LINE1", "COMPANY_ADDRESS_LINE2", "COMPANY_ADDRESS_LINE3", "COMPANY_ADDRESS_CITY", "COMPANY_ADDRESS_CODE",
			"COMPANY_ADDRESS_COUNTY", "COMPANY_ADDRESS_STATE", "COMPANY_ADDRESS_COUNTRY", "COMPANY_ADDRESS_LAT", "COMPANY_ADDRESS_LONG");

	/**
	 * The core_banking system id as text, written into REMOTE_SYSTEM_ID and used in partyId's
	 * lookup.
	 */
	static String system;
	static File folder;

	@BeforeClass
	public static void init() throws Exception {
		system = String.valueOf(FactTestData.systemId("core_banking"));
		// CSV files go here, and the loader writes its -ERROR-RECORDS.csv files next to them,
		// which the error tests list.
		folder = Files.createTempDirectory("bulkload").toFile();
		AnalysisRequestMessageReceiverTest.init();
	}

	/** Whether an analysis request with these party ids came on /FCI.ANALYSIS.REQUEST. */
	static boolean sentForAnalysis(String... parties) throws Exception {
		// find consumes every message it checks, so a request that does not hold all these ids is
		// lost from the queue; an id is matched as an objectId attribute.
		return AnalysisRequestMessageReceiverTest.find("/FCI.ANALYSIS.REQUEST", null,
				t -> Arrays.stream(parties).allMatch(id -> t.contains("objectId=\"" + id + "\""))) != null;
	}

	/** A CSV file with the header and one row per "COLUMN=value|COLUMN=value" string; other columns stay empty. */
	static File csv(String name, List<String> header, String... rows) throws Exception {
		// The nanoTime suffix keeps file names unique, so each file's lock file and error file
		// names are unique as well.
		File file = new File(folder, name + System.nanoTime() + ".csv");
		List<String> lines = new ArrayList<String>();
		lines.add(String.join(",", header));
		for (String row : rows) {
			Map<String, String> values = new HashMap<String, String>();
			for (String value : row.split("\\|")) {
				// Splits at the first '=' only, so "A=1|B=x=y" gives A→1 and B→x=y; a part with no
				// '=' makes kv[1] throw.
				String[] kv = value.split("=", 2);
				values.put(kv[0], kv[1]);
			}
			List<String> cells = new ArrayList<String>();
			for (String column : header) {
				// Columns the row does not name become empty cells, so each line has as many cells
				// as the header.
				cells.add(values.getOrDefault(column, ""));
			}
			lines.add(String.join(",", cells));
		}
		Files.write(file.toPath(), lines);
		return file;
	}

	/**
	 * A batch size of 10 is within what the batchlet accepts, unlike 2001; only the final status
	 * is returned.
	 */
	static BatchStatus load(File file, String type) throws Exception {
		Properties parameters = new Properties();
		parameters.setProperty("csvFilePath", file.getPath());
		parameters.setProperty("csvFileDataType", type);
		parameters.setProperty("batchSize", "10");
		return BatchJobs.run("BulkLoadParty", parameters).getBatchStatus();
	}

	/** The first column of the query's rows, as text. */
	static List<String> query(String sql, Object... params) throws Exception {
		// The connection comes from DBManager and goes back to it in finally instead of being
		// closed; the statement is closed by try-with-resources.
		Connection conn = DBManager.getConnection();
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			List<String> values = new ArrayList<String>();
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				values.add(rs.getString(1));
			}
			return values;
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	static String partyId(String remoteKey) throws Exception {
		// A party is found by its remote key within the core_banking system; exactly one match is
		// required.
		List<String> ids = query("SELECT R.OBJECT_ID FROM CFFACT.REFERENCE_KEY R JOIN CFFACT.OBJECT_TYPE O ON O.OBJECT_TYPE_ID = R.OBJECT_TYPE_ID "
				+ "WHERE O.STEREOTYPE = 'party' AND R.REMOTE_KEY = ? AND R.SYSTEM_ID = ?", remoteKey, Long.valueOf(system));
		assertEquals(1, ids.size());
		return ids.get(0);
	}

	static List<String> names(String party) throws Exception {
		// Ordered by text, so Ann's names come back as Ann, Lee whatever order they were stored
		// in.
		return query("SELECT TEXT FROM CFFACT.PARTY_NAME WHERE PARTY_ID = ? ORDER BY TEXT", Long.valueOf(party));
	}

	@Test
	public void loadsAndUpdatesIndividuals() throws Exception {
		String key = "BLI" + System.nanoTime();
		// Ann fills many columns, including mixed timestamp formats, to check each target table;
		// Bob only has names and gender.
		String ann = "EXTERNAL_PARTY_ID=" + key + "-1|REMOTE_SYSTEM_ID=" + system + "|PARTY_TYPE=customer|FIRST_NAME=Ann|LAST_NAME=Lee"
				+ "|GENDER=female|BIRTH_DATE=1980-05-17|MARITAL_STATUS=single|NATIONALITY=GB|CITIZENSHIP=GB|SSN=123-45-6789"
				+ "|GEOGRAPHY=europe|HOME_PHONE=555-0100|PRIMARY_CONTACT_POINT=ann@example.org|LINE_OF_BUSINESS=retail"
				+ "|PAST_CONFIRMED_FRAUD=0|ENTRY_TIMESTAMP=2020-01-02T03:04:05Z|REVIEW_TIMESTAMP=2021-06-30 12:00:00"
				+ "|HOME_ADDRESS_LINE1=1 High Street|HOME_ADDRESS_CITY=London|HOME_ADDRESS_COUNTRY=GB|HOME_ADDRESS_LAT=51.5|HOME_ADDRESS_LONG=-0.12";
		String bob = "EXTERNAL_PARTY_ID=" + key + "-2|REMOTE_SYSTEM_ID=" + system + "|FIRST_NAME=Bob|LAST_NAME=Stone|GENDER=male";
		assertEquals(BatchStatus.COMPLETED, load(csv("ind", INDIVIDUAL, ann, bob), "Individual"));

		String annId = partyId(key + "-1");
		assertEquals(Arrays.asList("Ann", "Lee"), names(annId));
		assertEquals(Arrays.asList("Bob", "Stone"), names(partyId(key + "-2")));
		assertTrue(sentForAnalysis(annId, partyId(key + "-2")));
		assertEquals(Arrays.asList("123-45-6789"), query("SELECT REFERENCE_NUMBER FROM CFFACT.IDENTIFICATION WHERE PARTY_ID = ?", Long.valueOf(annId)));
		assertEquals(Arrays.asList("female|1980-05-17"), query("SELECT G.STEREOTYPE || '|' || I.BIRTH_DATE FROM CFFACT.INDIVIDUAL I "
				+ "JOIN CFFACT.GENDER G ON G.GENDER_ID = I.GENDER_ID WHERE I.PARTY_ID = ?", Long.valueOf(annId)));
		assertEquals(Arrays.asList("555-0100|phone", "ann@example.org|primary"), query("SELECT C.TEXT || '|' || T.STEREOTYPE FROM CFFACT.CONTACT_POINT C "
				+ "JOIN CFFACT.CONTACT_POINT_TYPE T ON T.CONTACT_POINT_TYPE_ID = C.CONTACT_POINT_TYPE_ID WHERE C.PARTY_ID = ? ORDER BY 1", Long.valueOf(annId)));
		assertEquals(Arrays.asList("1 High Street|London|home"), query("SELECT A.LINE1 || '|' || A.CITY || '|' || T.STEREOTYPE FROM CFFACT.PARTY_ADDRESS_REF R "
				+ "JOIN CFFACT.STREET_ADDRESS A ON A.ADDRESS_ID = R.ADDRESS_ID JOIN CFFACT.ADDRESS_TYPE T ON T.ADDRESS_TYPE_ID = R.ADDRESS_TYPE_ID "
				+ "WHERE R.PARTY_ID = ?", Long.valueOf(annId)));
		// The location is text with longitude first: LONG -0.12 and LAT 51.5 give POINT (-0.12
		// 51.5).
		assertEquals(Arrays.asList("POINT (-0.12 51.5)"), query("SELECT LOCATION FROM SPATIAL.SPATIAL_LOCATION WHERE OBJECT_ID = ?", Long.valueOf(annId)));
		assertEquals(Arrays.asList("lob=retail", "past_confirmed_fraud=0"), query("SELECT T.STEREOTYPE || '=' || P.\"VALUE\" FROM CFFACT.PARTY_PROPERTY P "
				+ "JOIN CFFACT.PARTY_PROPERTY_TYPE T ON T.PARTY_PROPERTY_TYPE_ID = P.PARTY_PROPERTY_TYPE_ID WHERE P.PARTY_ID = ? "
				+ "AND T.STEREOTYPE IN ('lob', 'past_confirmed_fraud') ORDER BY 1", Long.valueOf(annId)));

		// the same remote key again: the party is updated, not added
		String married = ann.replace("LAST_NAME=Lee", "LAST_NAME=Lee-Hart").replace("MARITAL_STATUS=single", "MARITAL_STATUS=married");
		// The same remote key in a new file must update the stored party; the id below has to stay
		// the same.
		assertEquals(BatchStatus.COMPLETED, load(csv("ind", INDIVIDUAL, married), "Individual"));
		assertEquals(annId, partyId(key + "-1"));
		assertEquals(Arrays.asList("Ann", "Lee-Hart"), names(annId));
		assertEquals(Arrays.asList("married"), query("SELECT M.STEREOTYPE FROM CFFACT.INDIVIDUAL I JOIN CFFACT.MARITAL_STATUS M "
				+ "ON M.MARITAL_STATUS_ID = I.MARITAL_STATUS_ID WHERE I.PARTY_ID = ?", Long.valueOf(annId)));
	}

	@Test
	public void loadsOrganizations() throws Exception {
		String key = "BLO" + System.nanoTime();
		String acme = "EXTERNAL_PARTY_ID=" + key + "|REMOTE_SYSTEM_ID=" + system + "|COMPANY_NAME=Acme Trading|TAX_ID=99-123|COMPANY_PHONE=555-0199"
				+ "|ESTABLISHED_DATE=2001-02-03|COMPANY_ADDRESS_LINE1=9 Dock Road|COMPANY_ADDRESS_CITY=Leeds";
		assertEquals(BatchStatus.COMPLETED, load(csv("org", ORGANIZATION, acme), "Organization"));

		String id = partyId(key);
		assertEquals(Arrays.asList("Acme Trading"), names(id));
		assertTrue(sentForAnalysis(id));
		assertEquals(Arrays.asList("99-123"), query("SELECT TAX_ID FROM CFFACT.ORGANIZATION WHERE PARTY_ID = ?", Long.valueOf(id)));
		// The boolean column comes back through getString as the text FALSE.
		assertEquals(Arrays.asList("FALSE"), query("SELECT IS_INDIVIDUAL FROM CFFACT.PARTY WHERE PARTY_ID = ?", Long.valueOf(id)));
	}

	@Test
	public void laterRowWithTheSameNewIdUpdatesTheParty() throws Exception {
		String key = "BLD" + System.nanoTime();
		String row = "REMOTE_SYSTEM_ID=" + system + "|EXTERNAL_PARTY_ID=" + key;
		// Two rows with the same new remote key in one file: the party is created once and the
		// later row wins, so the names end up Cy, Dupont.
		assertEquals(BatchStatus.COMPLETED, load(csv("dup", INDIVIDUAL, row + "-1|FIRST_NAME=Cy|LAST_NAME=Dup|GENDER=male",
				row + "-1|FIRST_NAME=Cy|LAST_NAME=Dupont|GENDER=male"), "Individual"));
		assertEquals(Arrays.asList("Cy", "Dupont"), names(partyId(key + "-1")));
		// The same holds for organizations: Dup Company, from the second row, remains.
		assertEquals(BatchStatus.COMPLETED, load(csv("dup", ORGANIZATION, row + "-2|COMPANY_NAME=Dup Co",
				row + "-2|COMPANY_NAME=Dup Company"), "Organization"));
		assertEquals(Arrays.asList("Dup Company"), names(partyId(key + "-2")));
	}

	/** Runs the loader itself, as BulkLoadParty does, and answers the reason it failed with. */
	static CFReason fails(Properties props) throws Exception {
		try {
			// Calls the batchlet outside the job, so its CFException reaches the test instead of
			// becoming a FAILED status.
			new BulkLoadBatchlet().process(props);
		} catch (CFException e) {
			return e.getReasonCode();
		}
		// fail throws, so the return below is never reached.
		fail("no error");
		return null;
	}

	static Properties props(File file, String type, String batchSize) {
		Properties props = new Properties();
		// A null file leaves csvFilePath unset, which is the missing input file case.
		if (file != null) {
			props.setProperty("csvFilePath", file.getPath());
		}
		props.setProperty("csvFileDataType", type);
		props.setProperty("batchSize", batchSize);
		return props;
	}

	@Test
	public void rejectsBadParameters() throws Exception {
		File file = csv("bad", INDIVIDUAL);
		// Each call changes one thing from a valid setup: a batch size of 2001, no path, a
		// lower-case data type, a header without EXTERNAL_PARTY_ID.
		assertEquals(CFReason.BL_JOB_INV_PARAM, fails(props(file, "Individual", "2001")));
		assertEquals(CFReason.BL_JOB_INPUTFILE_INV, fails(props(null, "Individual", "10")));
		assertEquals(CFReason.BL_JOB_INV_PARAM, fails(props(file, "individual", "10")));
		assertEquals(CFReason.BL_INPUT_MISSING_CSV_COL, fails(props(csv("bad", ORGANIZATION.subList(1, ORGANIZATION.size())), "Organization", "10")));
		// A rejected run leaves no lock file named after its input file.
		assertFalse(new File("/tmp/bpl_lock_" + file.getName()).exists());
	}

	@Test
	public void refusesAFileBeingLoaded() throws Exception {
		File file = csv("locked", INDIVIDUAL);
		// The lock file name is /tmp/bpl_lock_ followed by the CSV file name; its content does not
		// matter.
		File lock = new File("/tmp/bpl_lock_" + file.getName());
		Files.write(lock.toPath(), "c".getBytes());
		try {
			assertEquals(CFReason.BL_JOB_LOCKFILE_EXISTS, fails(props(file, "Individual", "10")));
			// The batchlet does not remove a lock it did not create; the finally clause deletes
			// it.
			assertTrue(lock.exists());
		} finally {
			lock.delete();
		}
	}

	@Test
	public void rowsThatCannotBeLoadedFailTheJob() throws Exception {
		String key = "BLE" + System.nanoTime();
		// The unknown geography atlantis makes the only row unloadable.
		File file = csv("err", INDIVIDUAL, "EXTERNAL_PARTY_ID=" + key + "|REMOTE_SYSTEM_ID=" + system + "|LAST_NAME=Nowhere|GEOGRAPHY=atlantis");
		assertEquals(CFReason.BL_JOB_FAILED, fails(props(file, "Individual", "10")));
		// No reference key is stored for a row that failed.
		assertTrue(query("SELECT OBJECT_ID FROM CFFACT.REFERENCE_KEY WHERE REMOTE_KEY = ?", key).isEmpty());
		// The error file's name starts with the input file name and ends in -ERROR-RECORDS.csv.
		File[] errors = folder.listFiles((dir, name) -> name.startsWith(file.getName()) && name.endsWith("-ERROR-RECORDS.csv"));
		assertEquals(1, errors.length);
		assertTrue(new String(Files.readAllBytes(errors[0].toPath())).contains(key));
	}

	@Test
	public void errorRecordsNumberTheirInputRows() throws Exception {
		String row = "REMOTE_SYSTEM_ID=" + system + "|GENDER=male|EXTERNAL_PARTY_ID=BLN" + System.nanoTime();
		// Rows 0 and 2 are bad and row 1 is good; with a batch size of 1, each row is its own
		// batch.
		File file = csv("num", INDIVIDUAL, row + "-1|GEOGRAPHY=atlantis", row + "-2", row + "-3|GEOGRAPHY=atlantis");
		assertEquals(CFReason.BL_JOB_FAILED, fails(props(file, "Individual", "1")));
		File[] errors = folder.listFiles((dir, name) -> name.startsWith(file.getName()) && name.endsWith("-ERROR-RECORDS.csv"));
		List<String> lines = Files.readAllLines(errors[0].toPath());
		assertEquals(2, lines.size());
		// Two lines, each starting with the failed row's number counted from 0 after the header: 0
		// and 2.
		assertTrue(lines.get(0).startsWith("0,") && lines.get(1).startsWith("2,"));
	}
}
