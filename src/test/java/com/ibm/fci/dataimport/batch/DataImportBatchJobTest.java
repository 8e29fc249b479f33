/*
 * Checks the batch job XML against the batchlet class. The first batchlet element's ref must equal
 * the class's CDI bean name, and each property element must bind a declared field of the same name
 * to the job parameter of that name. Each bound field is then set reflectively before process is
 * called, so the batchlet runs with every property filled.
 */
package com.ibm.fci.dataimport.batch;

import static org.junit.Assert.assertEquals;

import java.beans.Introspector;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.inject.Named;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The job XML DataImportBatchJob names the batchlet by its @Named name and hands it the job parameters as its
 * batch properties; the batchlet then runs (and, as written, only answers "success").
 */
public class DataImportBatchJobTest {

	@Test
	public void jobRunsTheBatchlet() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Element batchlet;
		try (InputStream in = getClass().getResourceAsStream("/META-INF/batch-jobs/DataImportBatchJob.xml")) {
			// The "*" namespace matches the element whatever namespace the job XML declares, which
			// relies on the namespace-aware factory set above.
			batchlet = (Element) dbf.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", "batchlet").item(0);
		}
		// An empty @Named value means the default bean name, which is the simple class name with
		// its first letter lowered (DataImportBatchJob becomes dataImportBatchJob), so the
		// expected ref is derived the same way.
		assertEquals(DataImportBatchJob.class.getAnnotation(Named.class).value().isEmpty()
				? Introspector.decapitalize(DataImportBatchJob.class.getSimpleName()) : DataImportBatchJob.class.getAnnotation(Named.class).value(),
				batchlet.getAttribute("ref"));

		DataImportBatchJob job = new DataImportBatchJob();
		NodeList properties = batchlet.getElementsByTagNameNS("*", "property");
		for (int i = 0; i < properties.getLength(); i++) {
			Element p = (Element) properties.item(i);
			// getDeclaredField throws NoSuchFieldException for a property name with no matching
			// field, which fails the test.
			Field f = DataImportBatchJob.class.getDeclaredField(p.getAttribute("name"));
			assertEquals("#{jobParameters['" + f.getName() + "']}", p.getAttribute("value"));
			f.set(job, "7");
		}
		// Exactly four properties are expected, and each one has already been checked inside the
		// loop.
		assertEquals(4, properties.getLength());
		assertEquals("success", job.process());
	}
}
