/*
 * Runs each migration program in a separate JVM with the test's class path, inside a temporary
 * copy of the migration resources, and compares the CSVs written with expected files. setUp builds
 * the folder layout the programs reach through '../' paths from their working folder bin. That
 * layout holds CEDM_csvs, Property_Files and a DB.properties that points at a file-based H2
 * database created from the schema script. Tests that change inputs work in their own subfolders
 * of home, so they do not overwrite the outputs compared in the main test.
 */
package com.ibm.fci.data.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The eight CFM->CEDM programs, each started as the README does (java ... <program> <tableProperties>,
 * from a folder beside Property_Files/DB.properties), on the sample CFM extracts of
 * src/test/resources/migration, with the CEDM column metadata from H2. Each CSV must equal its expected file.
 */
public class DataMigrationTest {

	/**
	 * Set once in setUp and shared by all tests; every path below resolves against it.
	 */
	static Path home;

	@BeforeClass
	public static void setUp() throws Exception {
		home = Files.createTempDirectory("migration");
		// The classpath folder /migration is copied into a writable temporary directory. It holds
		// the inputs, property files and expected CSVs.
		FileUtils.copyDirectory(Paths.get(DataMigrationTest.class.getResource("/migration").toURI()).toFile(), home.toFile());
		Files.createDirectories(home.resolve("bin"));
		Files.createDirectories(home.resolve("CEDM_csvs"));
		Files.createDirectories(home.resolve("Property_Files"));
		// The H2 options select DB2 mode, allow ORDER and VALUE as identifiers and run the schema
		// script on connect. batchSize 2 forces several batches even on small inputs. The Java
		// literal writes the delimiter to the file as an escaped pipe.
		Files.write(home.resolve("Property_Files/DB.properties"), Arrays.asList("driver=org.h2.Driver", "url=jdbc:h2:",
				"dbName=" + home.resolve("db/fci") + ";MODE=DB2;NON_KEYWORDS=ORDER,VALUE;BUILTIN_ALIAS_OVERRIDE=TRUE;INIT=RUNSCRIPT FROM 'classpath:fci-schema.sql'",
				"username=sa", "password=", "batchSize=2", "delimiter=\\\\|"));
	}

	static int run(String program, String tableProperties) throws Exception {
		// The child uses the same java executable and class path as the test JVM. Its working
		// folder is bin, so the '../' arguments resolve inside home.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "com.ibm.fci.data.migration." + program, tableProperties)
				.directory(home.resolve("bin").toFile()).redirectErrorStream(true).start();
		// Standard error is merged into standard output and copied to the console before waiting,
		// so a full output pipe cannot stall the child.
		p.getInputStream().transferTo(System.out);
		// The child's exit code is returned; the tests expect 0 for success and 1 for a rejected
		// input.
		return p.waitFor();
	}

	static void assertCsv(String name) throws Exception {
		// The file name is the assert message, so a failure names the file that differs.
		assertEquals(name, new String(Files.readAllBytes(home.resolve("expected/" + name)), StandardCharsets.UTF_8),
				new String(Files.readAllBytes(home.resolve("CEDM_csvs/" + name)), StandardCharsets.UTF_8));
	}

	@Test
	public void eachProgramWritesItsCedmCsv() throws Exception {
		String[][] programs = { { "DataMigration", "GENDER" }, { "DataMigrationAddressType", "ADDRESS_TYPE" },
				{ "DataMigrationStreetAddress", "STREET_ADDRESS" }, { "DataMigrationIdentification", "IDENTIFICATION" },
				{ "DataMigrationIndividual", "INDIVIDUAL" }, { "DataMigrationOrganization", "ORGANIZATION" },
				{ "DataMigrationParty", "PARTY" }, { "DataMigrationPartyRelationship", "PARTY_RELATIONSHIP" } };
		for (String[] program : programs) {
			// All eight programs must exit 0 before any CSV is compared. Some write several files;
			// the Party program, for example, writes PARTY, PARTY_PROPERTY and
			// PARTY_PROPERTY_TYPE.
			assertEquals(program[0], 0, run(program[0], "../CEDM_properties/" + program[1] + ".properties"));
		}
		// CEDM_INDIVIDUAL_IDENTIFICATION is not compared whole, because one of its rows holds the
		// time of the run; it is checked line by line below.
		for (String csv : new String[] { "CEDM_GENDER.csv", "CEDM_ADDRESS_TYPE.csv", "CEDM_STREET_ADDRESS.csv",
				"CEDM_INDIVIDUAL.csv", "CEDM_ORGANIZATION.csv", "CEDM_PARTY.csv", "CEDM_PARTY_PROPERTY.csv",
				"CEDM_PARTY_PROPERTY_TYPE.csv", "CEDM_PARTY_RELATIONSHIP.csv", "CEDM_PARTY_RELATIONSHIP_TYPE.csv" }) {
			assertCsv(csv);
		}
		// a missing identification timestamp becomes the time of the run
		List<String> ids = Files.readAllLines(home.resolve("CEDM_csvs/CEDM_INDIVIDUAL_IDENTIFICATION.csv"));
		// The first data row, after the header, keeps both of its given timestamps.
		assertEquals("101|1|\"P1234567\"|\"US State Dept\"|2010-01-01-00.00.00|2020-01-01-00.00.00", ids.get(1));
		// The second row has an empty field and a generated timestamp in the pattern
		// yyyy-MM-dd-HH.mm.ss. The -1 and the last timestamp stay as given.
		assertTrue(ids.get(2), ids.get(2).matches("102\\|-1\\|\"D7654321\"\\|\\|\\d{4}-\\d\\d-\\d\\d-\\d\\d\\.\\d\\d\\.\\d\\d\\|2025-06-30-00\\.00\\.00"));
	}

	@Test
	public void unknownCedmTableOrBadMappingEndsWithOne() throws Exception {
		// A property file naming a table the database lacks makes the program exit with 1 and
		// write no CSV.
		Files.write(home.resolve("CEDM_properties/NOPE.properties"),
				Arrays.asList("../CFM_csvs/GENDER.del", "CEDM_NOPE", "A|B", "0,1"));
		assertEquals(1, run("DataMigration", "../CEDM_properties/NOPE.properties"));
		assertFalse(Files.exists(home.resolve("CEDM_csvs/CEDM_NOPE.csv")));
		Files.write(home.resolve("CEDM_properties/TRAILING.properties"),
				Arrays.asList("../CFM_csvs/IDENTIFICATION.del", "CEDM_INDIVIDUAL_IDENTIFICATION", "A|B", "0,1,"));
		// A trailing comma in the last line of the property file also ends with 1.
		assertEquals(1, run("DataMigrationIdentification", "../CEDM_properties/TRAILING.properties"));
		// A MISSING.properties path likewise ends with 1.
		assertEquals(1, run("DataMigrationParty", "../CEDM_properties/MISSING.properties"));
	}

	@Test
	public void emptyNationalityAndCountryStayEmpty() throws Exception {
		// A subfolder of its own keeps this output apart from the main CEDM_csvs.
		Path dir = Files.createDirectories(home.resolve("nocountry/CEDM_properties"));
		Files.createDirectories(home.resolve("nocountry/CEDM_csvs"));
		Files.write(home.resolve("nocountry/INDIVIDUAL.del"),
				Arrays.asList("103|1990-02-02|x|2|1|x|x||NULL|\"Phone\"|\"555-3000\"|4|\"Ann\""));
		List<String> props = Files.readAllLines(home.resolve("CEDM_properties/INDIVIDUAL.properties"));
		// Only the first property line, the input path, is redirected; the rest of the mapping
		// stays as shipped.
		props.set(0, "../nocountry/INDIVIDUAL.del");
		Files.write(dir.resolve("INDIVIDUAL.properties"), props);
		assertEquals(0, run("DataMigrationIndividual", "../nocountry/CEDM_properties/INDIVIDUAL.properties"));
		// The empty and NULL inputs come out as quoted empty strings, and the column count stays
		// the same.
		assertEquals("103|1990-02-02|\"Female\"|\"Single\"|\"\"|\"\"|\"\"|\"\"|\"Ann\"|\"\"|\"\"|\"\"|\"555-3000\"|\"\"|\"\"|\"\"|\"\"|\"\"",
				Files.readAllLines(home.resolve("nocountry/CEDM_csvs/CEDM_INDIVIDUAL.csv")).get(1));
	}

	@Test
	public void blankLastPropertyTypeLineIsSkipped() throws Exception {
		Path dir = Files.createDirectories(home.resolve("blankline/CEDM_properties"));
		Files.createDirectories(home.resolve("blankline/CEDM_csvs"));
		// Appending a newline leaves a blank last line, yet the output must still equal the
		// unchanged expected files.
		Files.write(home.resolve("blankline/PARTY_PROPERTY_TYPE.del"),
				(new String(Files.readAllBytes(home.resolve("CFM_csvs/PARTY_PROPERTY_TYPE.del")), StandardCharsets.UTF_8) + "\n")
						.getBytes(StandardCharsets.UTF_8));
		List<String> props = Files.readAllLines(home.resolve("CEDM_properties/PARTY.properties"));
		// The sixth property line is the input path for party property types.
		props.set(5, "../blankline/PARTY_PROPERTY_TYPE.del");
		Files.write(dir.resolve("PARTY.properties"), props);
		assertEquals(0, run("DataMigrationParty", "../blankline/CEDM_properties/PARTY.properties"));
		for (String csv : new String[] { "CEDM_PARTY.csv", "CEDM_PARTY_PROPERTY.csv", "CEDM_PARTY_PROPERTY_TYPE.csv" }) {
			assertEquals(csv, new String(Files.readAllBytes(home.resolve("expected/" + csv)), StandardCharsets.UTF_8),
					new String(Files.readAllBytes(home.resolve("blankline/CEDM_csvs/" + csv)), StandardCharsets.UTF_8));
		}
	}
}
