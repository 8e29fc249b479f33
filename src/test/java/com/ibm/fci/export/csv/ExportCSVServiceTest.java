/*
 * Runs the CSV export service on the shared case input and on small inbox JSON strings built
 * inline, then checks the produced text line by line. Every test goes through export, which passes
 * no servlet context and splits the UTF-8 output on newlines, so output ending in a newline shows
 * a final empty element. The template tests point CF.UI.CSVTemplate at a template file and put the
 * old value back in a finally block, so tests run later see the setting as it was. TestEnv.init
 * runs once before any test.
 */
package com.ibm.fci.export.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.export.ExportTestSupport;
import com.ibm.fci.test.TestEnv;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CSV export of a case (its properties, logic objects, notes, documents and related cases), of an inbox
 * (one row per alert, a header for each fraud context) and through a named template of CF.UI.CSVTemplate.
 */
public class ExportCSVServiceTest {

	/**
	 * Runs once for the class, before any export service is created.
	 */
	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
	}

	/**
	 * The limit of -1 keeps trailing empty strings: output ending in a newline gives a last
	 * element "", which the inbox tests assert, and empty output gives a list holding just "".
	 */
	private static List<String> export(String content) throws Exception {
		return Arrays.asList(new String(new ExportCSVService().getExportFile(null, content), StandardCharsets.UTF_8).split("\n", -1));
	}

	@Test
	public void caseDetail() throws Exception {
		// The output is read by position: the summary header and row, the logic object's columns
		// and row, the notes header and row, the documents header and three rows, then an empty
		// line and the related case.
		List<String> lines = export(ExportTestSupport.input("case.json"));
		// equal labels join their values; "No value" is hidden (toggleUndefinedProperties "hide")
		assertEquals("Owner,Summary", lines.get(0));
		assertEquals("Ann Lee;Cy Dow,Card used abroad", lines.get(1));
		// Columns other than Type are found by name, not position, so the test holds whatever
		// order the nested properties (Address.City, Phones 1.Number) come out in; values are read
		// at the same indices.
		List<String> columns = Arrays.asList(lines.get(2).split(","));
		List<String> values = Arrays.asList(lines.get(3).split(","));
		assertEquals(Arrays.asList("Type", "Name", "Address.City", "Phones 1.Number"), Arrays.asList(columns.get(0), columns.get(columns.indexOf("Name")),
				columns.get(columns.indexOf("Address.City")), columns.get(columns.indexOf("Phones 1.Number"))));
		assertEquals(Arrays.asList("Party", "Jo Doe", "Lyon", "555-0100"), Arrays.asList(values.get(0), values.get(columns.indexOf("Name")),
				values.get(columns.indexOf("Address.City")), values.get(columns.indexOf("Phones 1.Number"))));
		assertEquals("Type,Date,Time,User,Content", lines.get(4));
		// Only the start and end are fixed because the date and time columns between them depend
		// on how the timestamp is formatted; the HTML in the note is passed through as written.
		assertTrue(lines.get(5), lines.get(5).startsWith("Note,") && lines.get(5).endsWith(",ann,Comment,Called the <b>bank</b>"));
		assertEquals("Type,Date,Time,User,File", lines.get(6));
		// all documents, newest first
		assertTrue(lines.get(7).endsWith(",bo,other.txt") && lines.get(8).endsWith(",ann,call.txt") && lines.get(9).endsWith(",ann,statement.pdf"));
		// subList(10, 13) covers indices 10, 11 and 12: the empty separator line, the related case
		// header and its row.
		assertEquals(Arrays.asList("", "Owner", "Bo Chen"), lines.subList(10, 13));
	}

	@Test
	public void inboxWithContexts() throws Exception {
		// A format string for one folio with score, context name (marked by the folio context
		// stereotype) and owner; severity is always High and ends up in the Assessment column.
		String folio = "{\"score\": \"%s\", \"severity\": \"High\", \"properties\": [{\"label\": \"Context\", \"value\": \"%s\", \"stereotype\": "
				+ "\"cf.caseprop.folio.context.name\"}, {\"label\": \"Owner\", \"value\": \"%s\"}]}";
		// Three folios, two in context Cards and one in Loans. The owners exercise CSV quoting: a
		// comma forces quotes around the field, and the JSON-escaped quotes in Say "hi" become
		// doubled quotes inside a quoted field.
		String inbox = "{\"source\": \"inbox\", \"toggleUndefinedProperties\": \"show\", \"labels\": [{\"name\": \"score_label\", \"value\": \"Score\"},"
				+ " {\"name\": \"value_assessment_label\", \"value\": \"Assessment\"}], \"folios\": [" + String.format(folio, "90", "Cards", "Smith, J") + ", "
				+ String.format(folio, "80", "Cards", "Say \\\"hi\\\"") + ", " + String.format(folio, "70", "Loans", "Lee") + "]}";
		// A header is written again when the context changes, so the Loans folio gets its own
		// header line; score_label and value_assessment_label name the first two columns, and the
		// final "" is the trailing newline.
		assertEquals(Arrays.asList("Score,Assessment,Context,Owner", "90,High,Cards,\"Smith, J\"", "80,High,Cards,\"Say \"\"hi\"\"\"",
				"Score,Assessment,Context,Owner", "70,High,Loans,Lee", ""), export(inbox));
	}

	@Test
	public void inboxWithoutContexts() throws Exception {
		String inbox = "{\"source\": \"inbox\", \"toggleUndefinedProperties\": \"show\", \"labels\": [], \"folios\": ["
				+ "{\"properties\": [{\"label\": \"Owner\", \"value\": \"Ann\"}]}, {\"properties\": [{\"label\": \"Owner\", \"value\": \"Bo\"}]}]}";
		// Without a context property both folios share a single header line.
		assertEquals(Arrays.asList("Owner", "Ann", "Bo", ""), export(inbox));
	}

	@Test
	public void caseListTemplate() throws Exception {
		String path = new File(ExportTestSupport.root(), "src/main/resources/export/templates/case_list_csv.txt").getPath();
		// setting returns the previous value, which the finally block puts back.
		String old = TestEnv.setting("CF.UI.CSVTemplate", "[{\"name\": \"Case list\", \"path\": \"" + path + "\"}]");
		try {
			// Inserting templateName before the source key selects the Case list template; its
			// output replaces the full case export and, as the two-element list shows, ends
			// without a newline.
			assertEquals(Arrays.asList("Case,Score,Severity", "Case 4711,92,High"),
					export(ExportTestSupport.input("case.json").replace("\"source\"", "\"templateName\": \"Case list\", \"source\"")));
		} finally {
			TestEnv.setting("CF.UI.CSVTemplate", old);
		}
	}

	/**
	 * Replaces the class of the score column's update action with one that cannot be loaded; the
	 * expected row lacks only the score while the severity after it is still written, so the
	 * failing column is skipped and the rest of the row continues.
	 */
	@Test
	public void failingColumnModuleKeepsTheRowBuiltSoFar() throws Exception {
		// the score column's module cannot be loaded
		String template = new String(Files.readAllBytes(new File(ExportTestSupport.root(), "src/main/resources/export/templates/case_list_csv.txt").toPath()),
				StandardCharsets.UTF_8).replace("score,type=string,variableName=folios),action=update,className=com.ibm.fci.export.csv.ExitFunctions.CsvAddContent",
						"score,type=string,variableName=folios),action=update,className=NoSuchModule");
		// The altered template goes to a temp file, deleted in the finally block after the setting
		// is restored.
		File file = File.createTempFile("case_list", ".txt");
		Files.write(file.toPath(), template.getBytes(StandardCharsets.UTF_8));
		String old = TestEnv.setting("CF.UI.CSVTemplate", "[{\"name\": \"Case list\", \"path\": \"" + file.getPath() + "\"}]");
		try {
			assertEquals(Arrays.asList("Case,Score,Severity", "Case 4711,High"),
					export(ExportTestSupport.input("case.json").replace("\"source\"", "\"templateName\": \"Case list\", \"source\"")));
		} finally {
			TestEnv.setting("CF.UI.CSVTemplate", old);
			file.delete();
		}
	}

	@Test
	public void unreadableContentGivesEmptyFile() throws Exception {
		// Truncated JSON yields empty output instead of an exception; splitting an empty string
		// gives one empty element.
		assertEquals(Arrays.asList(""), export("{\"source\": \"case\""));
	}
}
