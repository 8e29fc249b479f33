/*
 * Renders case exports to PDF through ExportPDFService and checks the bytes: export wraps each
 * call, storing a requestPath attribute on the context first and asserting the PDF header and
 * trailer afterwards. The tests then search the inflated content streams from
 * ExportTestSupport.pdfText for text operands, which FOP writes in parentheses. Template tests set
 * CF.UI.PDFTemplate and restore it in finally, and two tests call FopProcessor.generateFopFile
 * directly on small temp templates to check array and condition markers without rendering a PDF. A
 * context built without resources leaves the stylesheets unreadable and must end in
 * InternalServerErrorException.
 */
package com.ibm.fci.export.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.export.ExportTestSupport;
import com.ibm.fci.export.fop.FopProcessor;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.fci.test.TestEnv;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.ServletContext;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The PDF export of a case, with all its data (the skeleton and XSL template of WEB-INF/stylesheets) or
 * through a named template of CF.UI.PDFTemplate (ExportFOPService and FopProcessor).
 */
public class ExportPDFServiceTest {

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
	}

	private static String export(ServletContext context, String content) throws Exception {
		// Set before getExportFile so the attribute is already in the proxy context's map while
		// the service runs.
		context.setAttribute("requestPath", new StringBuffer("http://127.0.0.1:18002/ibm/fci/platform/export_service/export"));
		byte[] pdf = new ExportPDFService().getExportFile(context, content);
		String raw = new String(pdf, StandardCharsets.ISO_8859_1);
		// Checks the %PDF-1. header and %%EOF trailer so a truncated or non-PDF result fails here,
		// before any text search.
		assertTrue(raw.startsWith("%PDF-1.") && raw.trim().endsWith("%%EOF"));
		return raw;
	}

	@Test
	public void caseWithAllData() throws Exception {
		String raw = export(ExportTestSupport.servletContext(true), ExportTestSupport.input("case.json"));
		assertTrue(raw.contains("/Title (Case 4711 export)"));
		// Latin-1 maps each byte to one char and back, so the round trip hands pdfText exactly the
		// PDF bytes.
		String text = ExportTestSupport.pdfText(raw.getBytes(StandardCharsets.ISO_8859_1));
		// title page, contents, summary, logic object with its group and array, note, documents, child case, footer
		for (String word : new String[] { "(Case 4711 export)", "(Contents)", "(Case 4711)", "(92)", "(Owner)", "(Party Jo Doe)", "(Lyon)",
				"(Phones 1)", "(555-0100)", "(Notes)", "bank)", "(statement.pdf)", "(call.txt)", "(Alert 4712)", "(Exported by Ann Lee)" }) {
			assertTrue(word, text.contains(word));
		}
		// toggleUndefinedProperties "hide": the property without a value is left out
		assertFalse(text.contains("Region"));
	}

	/** The client's labels are text: the page number label around its page number elements, and the user. */
	@Test
	public void caseWithPageNumberLabel() throws Exception {
		// Adds a page_number_label holding escaped fo:page-number and page-number-citation
		// elements plus a literal ampersand, and an ampersand in the exporting user's text, to
		// check the label text and the user text both come through as text.
		String content = ExportTestSupport.input("case.json").replace("{\"name\": \"timestamp\"", "{\"name\": \"page_number_label\", "
				+ "\"value\": \"Page &lt;fo:page-number/&gt; of &lt;fo:page-number-citation ref-id=\\\"last_page\\\"/&gt; - R&D\"}, {\"name\": \"timestamp\"")
				.replace("Exported by Ann Lee", "Exported by Ann Lee, R&D");
		String text = ExportTestSupport.pdfText(export(ExportTestSupport.servletContext(true), content).getBytes(StandardCharsets.ISO_8859_1));
		// Each fragment is its own TJ array, which shows the page number elements split the label
		// into separate text runs while R&D stays intact.
		assertTrue(text, text.contains("[(Page )] TJ") && text.contains("[( of )] TJ") && text.contains("[( - R&D)] TJ")
				&& text.contains("(Exported by Ann Lee, R&D)"));
	}

	@Test
	public void caseThroughTemplate() throws Exception {
		String path = new File(ExportTestSupport.root(), "src/main/resources/export/templates/case_summary.fo").getPath();
		// setting returns the old value so the finally block can restore it.
		String old = TestEnv.setting("CF.UI.PDFTemplate", "[{\"name\": \"Summary\", \"path\": \"" + path + "\"}]");
		try {
			// templateName inserted ahead of source selects the Summary template, whose document
			// title differs from the default export's.
			String raw = export(ExportTestSupport.servletContext(true), ExportTestSupport.input("case.json").replace("\"source\"", "\"templateName\": \"Summary\", \"source\""));
			assertTrue(raw.contains("/Title (Case export)"));
			String text = ExportTestSupport.pdfText(raw.getBytes(StandardCharsets.ISO_8859_1));
			// (92 High) shows the template joins score and severity in one text run.
			for (String word : new String[] { "(Case 4711 export)", "(Case 4711)", "(92 High)", "(Owner: )", "(Cy Dow)" }) {
				assertTrue(word, text.contains(word));
			}
		} finally {
			TestEnv.setting("CF.UI.PDFTemplate", old);
		}
	}

	/**
	 * Gives the note an offset of -330 minutes, removes the document's offset field and adds an
	 * Account logic object with no instances; the export must still succeed and list the document.
	 */
	@Test
	public void noteInHalfHourZoneDocumentWithoutOffsetAndEmptyLogicObject() throws Exception {
		// the note was written 5:30 h east of GMT, the document has no offset, the logic object no instances
		String content = ExportTestSupport.input("case.json")
				.replace("\"userId\": \"ann\", \"timestamp\": 1714989600000, \"offSetInMinutes\": 0}],", "\"userId\": \"ann\", \"timestamp\": 1714989600000, \"offSetInMinutes\": -330}],")
				.replace("\"userId\": \"ann\", \"timestamp\": 1714989600000, \"offSetInMinutes\": 0},", "\"userId\": \"ann\", \"timestamp\": 1714989600000},")
				.replace("\"logicObjs\": [{\"type\": \"Party\"", "\"logicObjs\": [{\"type\": \"Account\", \"id\": \"a1\"}, {\"type\": \"Party\"");
		// An offset of -330 means local time is 5:30 hours ahead of GMT, so the expected time is
		// the timestamp plus 330 × 60000 ms, formatted in GMT in the default locale's short time
		// style.
		DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
		time.setTimeZone(TimeZone.getTimeZone("GMT"));
		String text = ExportTestSupport.pdfText(export(ExportTestSupport.servletContext(true), content).getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(text.contains(time.format(new Date(1714989600000L + 330 * 60000L))));
		assertTrue(text.contains("(statement.pdf)"));
	}

	@Test
	public void templateWithTwoArrays() throws Exception {
		File template = File.createTempFile("two-arrays", ".fo");
		try {
			Files.write(template.toPath(), ("A{cfmType=\"arrayStart\" variableName=\"f\" path=\"fieldName=folios,type=array\"}"
					+ "[{cfmType=\"field\" path=\"fieldName=folioLabel,type=string,variableName=f\"}]{cfmType=\"arrayEnd\"}"
					+ "B{cfmType=\"arrayStart\" variableName=\"g\" path=\"fieldName=folios,type=array\"}"
					+ "({cfmType=\"field\" path=\"fieldName=score,type=string,variableName=g\"}){cfmType=\"arrayEnd\"}C").getBytes(StandardCharsets.UTF_8));
			// generateFopFile returns the filled-in FO text without rendering; whitespace is
			// stripped before comparing so only the marker substitution counts.
			String fo = new FopProcessor().generateFopFile("{\"folios\": [{\"folioLabel\": \"X\", \"score\": \"1\"}, {\"folioLabel\": \"Y\", \"score\": \"2\"}]}",
					template.getPath(), false);
			// Each array block repeats once per folio under its own variable: f over folioLabel
			// gives [X][Y], g over score gives (1)(2), and A, B and C outside the blocks stay in
			// place.
			assertEquals("A[X][Y]B(1)(2)C", fo.replaceAll("\\s", ""));
		} finally {
			template.delete();
		}
	}

	@Test
	public void conditionWithUnloadableModuleDropsOnlyItsBlock() throws Exception {
		File template = File.createTempFile("bad-condition", ".fo");
		try {
			Files.write(template.toPath(), ("A{cfmType=\"conditionStart\" path=\"fieldName=folioLabel,type=string\" className=\"no.such.Module\"}"
					+ "X{cfmType=\"conditionEnd\"}B").getBytes(StandardCharsets.UTF_8));
			String fo = new FopProcessor().generateFopFile("{\"folioLabel\": \"X\"}", template.getPath(), false);
			// The condition's class cannot be loaded, so only the text between conditionStart and
			// conditionEnd (X) is dropped and A and B around it remain.
			assertEquals("AB", fo.replaceAll("\\s", ""));
		} finally {
			template.delete();
		}
	}

	@Test(expected = InternalServerErrorException.class)
	public void missingStylesheetsAreServerError() throws Exception {
		// servletContext(false) answers every resource lookup with null, so the stylesheets cannot
		// be read.
		export(ExportTestSupport.servletContext(false), ExportTestSupport.input("case.json"));
	}
}
