/*
 * Calls ExportResource directly with the proxy context and request from ExportTestSupport, passing
 * null where the tests need nothing, and reads the byte array entity of each Response. export
 * chooses the service by fileType, while mpfExport loads a class by its name. The tests check that
 * csv gives the case CSV, an unmapped type falls back to PDF, the provider class renders a PDF
 * with its data and page label, a missing class name gives an empty body, and a class of another
 * kind ends in ClassCastException.
 */
package com.ibm.fci.export.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.export.ExportTestSupport;
import com.ibm.fci.test.TestEnv;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * POST /export picks the export class by fileType from CF.UI.ExportTypes (else the PDF export).
 * POST /export/mpf loads the provider export class it is named (ExportPEPDFService makes a PDF).
 */
public class ExportResourceTest {

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
	}

	private static byte[] export(String fileType, String content) throws Exception {
		// fileType is the fifth argument and content the seventh; the entity holds the exported
		// file's bytes.
		return (byte[]) new ExportResource().export(null, null, ExportTestSupport.servletContext(true), ExportTestSupport.request(), fileType, null, content)
				.getEntity();
	}

	@Test
	public void exportByFileType() throws Exception {
		String csv = new String(export("csv", ExportTestSupport.input("case.json")), StandardCharsets.UTF_8);
		assertTrue(csv, csv.startsWith("Owner,Summary\nAnn Lee;Cy Dow,Card used abroad\n"));

		// xls has no mapping in CF.UI.ExportTypes here, so the PDF export runs; the first 8 bytes
		// are enough for the header check.
		byte[] pdf = export("xls", ExportTestSupport.input("case.json"));
		assertTrue(new String(pdf, 0, 8, StandardCharsets.ISO_8859_1).startsWith("%PDF-1."));
	}

	@Test
	public void providerExport() throws Exception {
		byte[] pdf = (byte[]) new ExportResource().mpfExport(null, null, ExportTestSupport.servletContext(true),
				"com.ibm.pe.export.pdf.ExportPEPDFService", ExportTestSupport.input("provider.json")).getEntity();
		String raw = new String(pdf, StandardCharsets.ISO_8859_1);
		assertTrue(raw.startsWith("%PDF-1.") && raw.trim().endsWith("%%EOF"));
		assertTrue(raw.contains("/Title (Provider review)"));
		String text = ExportTestSupport.pdfText(pdf);
		for (String word : new String[] { "Northside", "Billing", "NSC", "Springfield", "555-0199", "Cardiology", "Exported" }) {
			assertTrue(word, text.contains(word));
		}
	}

	/** The client's page number label is text around the page number elements. */
	@Test
	public void providerExportWithPageNumberLabel() throws Exception {
		// Inserts the page_number_label ahead of the first label of provider.json's label array.
		String content = ExportTestSupport.input("provider.json").replace("[{\"name\": \"timestamp\"", "[{\"name\": \"page_number_label\", "
				+ "\"value\": \"Page &lt;fo:page-number/&gt; of &lt;fo:page-number-citation ref-id=\\\"last_page\\\"/&gt; - R&D\"}, {\"name\": \"timestamp\"");
		byte[] pdf = (byte[]) new ExportResource().mpfExport(null, null, ExportTestSupport.servletContext(true),
				"com.ibm.pe.export.pdf.ExportPEPDFService", content).getEntity();
		String text = ExportTestSupport.pdfText(pdf);
		assertTrue(text, text.contains("[(Page )] TJ") && text.contains("[( of )] TJ") && text.contains("[( - R&D)] TJ"));
	}

	@Test
	public void providerExportWithoutClassIsEmpty() throws Exception {
		// With a null class name and no context the call still returns a response, with zero
		// bytes.
		assertEquals(0, ((byte[]) new ExportResource().mpfExport(null, null, null, null, "{}").getEntity()).length);
	}

	@Test(expected = ClassCastException.class)
	public void providerExportRefusesOtherClasses() throws Exception {
		// ExportCSVService loads but is not a provider export, so the call ends in
		// ClassCastException rather than producing a file.
		new ExportResource().mpfExport(null, null, null, "com.ibm.fci.export.csv.ExportCSVService", "{}");
	}
}
