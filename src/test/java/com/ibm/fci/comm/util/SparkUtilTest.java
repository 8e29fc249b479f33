/*
 * Runs the communication pipeline against an in-memory H2 database in DB2 mode and a local
 * two-thread Spark session. Party master data is loaded over JDBC, and raw e-mail, chat or JSON
 * communication files are parsed from a temp folder. CommProcessor then maps their contact points
 * to parties, and SparkUtil writes the results as CSV. setUp seeds the master tables and builds
 * the shared session, config and temp root once, and each test writes its own input subfolder
 * through write. The tests call loadInitialData and setMasterDataMap before convertRowDataset, and
 * expect parseCommunicationFromHDFS to return null for an unknown type or a malformed document.
 */
package com.ibm.fci.comm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.fci.test.TestEnv;

/**
 * Party master data over JDBC (H2), raw e-mail and chat documents from a local folder, mapped to
 * parties by CommProcessor and written as CSV with their features, the way the pipeline's driver calls them.
 */
public class SparkUtilTest {

	/**
	 * Shared by all tests; built once in setUp and stopped in tearDown.
	 */
	static SparkSession spark;
	/**
	 * JDBC settings handed to SparkUtil; they name the same in-memory database that setUp seeds.
	 */
	static Properties config = new Properties();
	/**
	 * Temp root under which write makes one input folder per test and the e-mail test writes its
	 * output.
	 */
	static Path dir;

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.init();
		// MERGE keeps the job role and party rows stable across reruns, while the contact points
		// are deleted and reinserted because they are added with plain INSERT. In this data the
		// second column is 1 for e-mail addresses and 2 for chat handles, and only party 2 has a
		// value in the last column.
		try (Connection c = TestEnv.dataSource().getConnection(); Statement s = c.createStatement()) {
			s.execute("MERGE INTO PARTY_JOB_ROLE_MASTER KEY(PARTY_JOB_ROLE_ID) VALUES (1, 'Trader'), (2, 'Sales')");
			s.execute("MERGE INTO PARTY_MASTER KEY(PARTY_ID) VALUES (1, 'Alice', 'Adams', 1, 'active'), "
					+ "(2, 'Bob', 'Brown', 2, 'active'), (3, 'Carol', 'Cole', 2, 'inactive')");
			s.execute("DELETE FROM PARTY_CONTACT_POINT");
			s.execute("INSERT INTO PARTY_CONTACT_POINT VALUES (1, 1, 'alice@bank.com', NULL), (1, 2, 'alice.chat', NULL), "
					+ "(2, 1, 'bob@bank.com', 'bob@home.com'), (2, 2, 'bob.chat', NULL), (3, 1, 'carol@bank.com', NULL)");
		}
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after the last connection
		// closes, so later connections still see the rows seeded above.
		config.setProperty("db2jdbcurl", "jdbc:h2:mem:fci;MODE=DB2;DB_CLOSE_DELAY=-1");
		config.setProperty("db2user", "sa");
		config.setProperty("db2password", Base64.getEncoder().encodeToString("".getBytes()));
		// spark.ui.enabled is false so no web UI is started; getOrCreate reuses a session already
		// running in the JVM.
		spark = SparkSession.builder().master("local[2]").appName("comm").config("spark.ui.enabled", "false").getOrCreate();
		dir = Files.createTempDirectory("comm");
	}

	@AfterClass
	public static void tearDown() {
		spark.stop();
	}

	/**
	 * The folder holds the single file part-0, the directory shape that Spark readers take. A
	 * second call with the same name overwrites part-0, since Files.write truncates by default.
	 */
	static Path write(String name, String... lines) throws Exception {
		Path folder = Files.createDirectories(dir.resolve(name));
		Files.write(folder.resolve("part-0"), Arrays.asList(lines), StandardCharsets.UTF_8);
		return folder;
	}

	@Test
	public void emailsAreMappedToActivePartiesAndWrittenWithFeatures() throws Exception {
		SparkUtil.createSparkProperties(spark, config);
		// Master data comes back as a map keyed by contact type, each value a lookup map; the
		// processor takes it whole through setMasterDataMap.
		Map<String, Object> master = SparkUtil.loadInitialData(spark, config);
		assertEquals(2, ((Map<?, ?>) master.get("e-mail")).size()); // Carol is inactive
		// The document lists the initiator again among the participants, repeats a participant,
		// names an inactive party and has both an HTML and a plain-text body. The assertions below
		// therefore show which body becomes commText and which participants get party ids.
		Path in = write("email", "<email globalCommId=\"E-1\" startTime=\"2018-03-05T10:15:00\"><subject>Q1</subject>"
				+ "<participant role=\"primary\">alice@bank.com</participant><participant>bob@bank.com</participant>"
				+ "<participant>carol@bank.com</participant><participant>bob@bank.com</participant>"
				+ "<participant>alice@bank.com</participant><body type=\"text/html\">&lt;p&gt;x</body>"
				+ "<body type=\"text/plain\">Sell the shares today.</body><attachment name=\"a.txt\">12345</attachment></email>");

		CommProcessor processor = new CommProcessor();
		processor.setMasterDataMap(master);
		Dataset<Row> comms = processor.convertRowDataset(SparkUtil.parseCommunicationFromHDFS(spark, in.toString(), "EMAIL"));
		Row row = comms.collectAsList().get(0);
		// commId is expected to be the hash of globalCommId joined with the start time as Unix
		// time, the ISO form with T having become a space-separated timestamp.
		assertEquals(Utility.getUniqueHash("E-1" + Utility.getUnixTime("2018-03-05 10:15:00")), row.getAs("commId"));
		assertEquals("e-mail", row.getAs("commType"));
		assertEquals("Sell the shares today.", row.getAs("commText"));
		assertEquals("1", row.getAs("initiatorId"));
		assertEquals("Alice Adams", row.getAs("initiatorName"));
		// The raw participant list keeps order and repeats and leaves out only the primary
		// element. participantsId and participantsName hold party 2 alone: the initiator, the
		// inactive party and the repeat are dropped.
		assertEquals("bob@bank.com;carol@bank.com;bob@bank.com;alice@bank.com", row.getAs("participants"));
		assertEquals("2", row.getAs("participantsId"));
		assertEquals("Bob Brown", row.getAs("participantsName"));

		Path out = dir.resolve("email-out");
		// The CSV is written with a header row; read back it gives one row per communication.
		SparkUtil.persistCommWithFeaturestoHDFS(comms, out.toString());
		List<Row> written = spark.read().option("header", "true").csv(out.toString()).collectAsList();
		assertEquals(1, written.size());
		assertEquals("E-1", written.get(0).getAs("globalCommId"));
		String features = written.get(0).getAs("features");
		// features is JSON whose metaFeatures value is itself escaped JSON, hence the
		// backslash-quoted keys. The test expects one attachment and a totalSize of 27.
		assertTrue(features, features.contains("\"name\":\"metaFeatures\"")
				&& features.contains("noOfAttachments\\\":\\\"1") && features.contains("totalSize\\\":\\\"27"));
	}

	@Test
	public void chatsLeaveOutSystemMessagesAndMapChatHandles() throws Exception {
		Map<String, Object> master = SparkUtil.loadInitialData(spark, config);
		// The SYSTEM message and the end time let the test show that system lines are dropped from
		// commText, the other messages are joined with a newline, and the end time is reformatted.
		Path in = write("chat", "<chat globalCommId=\"C-1\" startTime=\"2018-03-06T09:00:00\" endTime=\"2018-03-06T09:05:00\">"
				+ "<participant role=\"primary\">bob.chat</participant><participant>alice.chat</participant>"
				+ "<message from=\"SYSTEM\">alice.chat joined</message><message from=\"bob.chat\">Buy before the news</message>"
				+ "<message from=\"alice.chat\">ok</message></chat>");
		CommProcessor processor = new CommProcessor();
		processor.setMasterDataMap(master);
		Row row = processor.convertRowDataset(SparkUtil.parseCommunicationFromHDFS(spark, in.toString(), "CHAT"))
				.collectAsList().get(0);
		assertEquals("Buy before the news\nok", row.getAs("commText"));
		assertEquals("2018-03-06 09:05:00", row.getAs("commEndTime"));
		// The primary participant's chat handle maps to party 2, the other handle to party 1.
		assertEquals("2", row.getAs("initiatorId"));
		assertEquals("1", row.getAs("participantsId"));
	}

	@Test
	public void voiceKeepsAlternateUtterancesAndUnknownContactsGetNoParty() throws Exception {
		Map<String, Object> master = SparkUtil.loadInitialData(spark, config);
		// Already-structured JSON read with type COMM. The phone number has no contact point, so
		// initiatorId is the empty string, and an empty participants array gives an empty string
		// rather than null.
		Path in = write("voice", "{\"globalCommId\":\"V-1\",\"commType\":\"phone\",\"commChannel\":\"Voice\",\"commSubject\":\"\","
				+ "\"commText\":\"hello\",\"commStartTime\":\"2018-03-07 11:00:00\",\"commEndTime\":\"2018-03-07 11:01:00\","
				+ "\"initiator\":\"+1 555 0100\",\"participants\":[],\"metaFeatures\":\"{}\",\"alternateUtterance\":\"hallo\"}");
		CommProcessor processor = new CommProcessor();
		processor.setMasterDataMap(master);
		Row row = processor.convertRowDataset(SparkUtil.parseCommunicationFromHDFS(spark, in.toString(), "COMM"))
				.collectAsList().get(0);
		assertEquals("hallo", row.getAs("alternateUtterance"));
		assertEquals("", row.getAs("initiatorId"));
		assertEquals("", row.getAs("participants"));
	}

	@Test
	public void unknownMessageTypeOrBadDocumentGivesNoDataset() throws Exception {
		// The subject element is never closed, so the document is malformed, and SMS is not a
		// handled type; each call is expected to return null.
		Path in = write("bad", "<email globalCommId=\"E-2\" startTime=\"2018-03-05T10:15:00\"><subject>unclosed</email>");
		assertNull(SparkUtil.parseCommunicationFromHDFS(spark, in.toString(), "SMS"));
		assertNull(SparkUtil.parseCommunicationFromHDFS(spark, in.toString(), "EMAIL"));
	}

	@Test
	public void aFailedWriteIsReportedToTheCaller() throws Exception {
		// A one-row dataset of four string columns built in SQL, with no master data involved.
		Dataset<Row> comms = spark.sql("SELECT 'c1' AS commId, 'G-1' AS globalCommId, 'hi' AS commText, '{}' AS metaFeatures");
		// the output folder cannot be made: its parent is a file
		Path file = Files.write(dir.resolve("plain-file"), Arrays.asList("x"));
		// Spark cannot create out under a regular file, and the test expects that failure to reach
		// the caller as an unchecked exception.
		try {
			SparkUtil.persistCommWithFeaturestoHDFS(comms, file.resolve("out").toString());
			fail("nothing was written, and no error came back");
		} catch (RuntimeException e) {
			// expected
		}
	}
}
