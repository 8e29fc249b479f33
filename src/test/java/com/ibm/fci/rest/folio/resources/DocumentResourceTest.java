/*
 * Adds documents to folios through DocumentResource, serves them back by name and removes them,
 * calling the resource as the analyst user. Each test first empties the folio's storage folder
 * under run/foliodoc and then adds bytes read from a stream. The document URI is built from the
 * context path that CONTEXT answers. addGetRemove also checks that a second file with the same
 * name gets a new name and that removing a document leaves the other one; addToTwoFolios adds one
 * stream to two folios at once.
 */
package com.ibm.fci.rest.folio.resources;

import static com.ibm.fci.rest.folio.resources.FolioTestSupport.queryValue;
import static com.ibm.fci.rest.folio.resources.FolioTestSupport.request;
import static org.junit.Assert.assertEquals;

import com.ibm.fci.dao.folio.pojo.Document;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Response;

import org.junit.Test;

public class DocumentResourceTest {

	/**
	 * A ServletContext proxy whose getContextPath answers /fci, the start of every document URI,
	 * and whose other methods answer null.
	 */
	static final ServletContext CONTEXT = (ServletContext) Proxy.newProxyInstance(DocumentResourceTest.class.getClassLoader(),
			new Class<?>[] { ServletContext.class }, (p, m, a) -> m.getName().equals("getContextPath") ? "/fci" : null);

	/** A document added to a folio is stored by the file services, served back by name, and removed with its reference. */
	@Test
	@SuppressWarnings("unchecked")
	public void addGetRemove() throws Exception {
		Long folioId = FolioResourceTest.create("documents");
		// The store's folder (CF.FILESERVICES.StorageLocation) outlives the in-memory database of earlier runs.
		java.io.File folder = new java.io.File("run/foliodoc/" + folioId);
		// Leftover files are deleted so that statement.txt is free; otherwise the add would get a
		// new name, as the second add below shows.
		if (folder.isDirectory()) {
			for (java.io.File file : folder.listFiles()) {
				file.delete();
			}
		}
		DocumentResource resource = request(new DocumentResource(), "analyst", "fci");
		byte[] content = "statement of account".getBytes(StandardCharsets.UTF_8);
		// The arguments include the folio ids, the file name, its length, the content type and the
		// content stream.
		Response added = resource.addDocument(CONTEXT, "fci", Arrays.asList(folioId), null, 0, "statement.txt", content.length, "text/plain",
				new ByteArrayInputStream(content), null, true);
		Document document = ((List<Document>) added.getEntity()).get(0);
		// The URI is the context path, the folio id and the file name, so folio 7 gives
		// /fci/folio/documents/7/document/statement.txt.
		assertEquals("/fci/folio/documents/" + folioId + "/document/statement.txt", document.getUri());

		Response served = resource.getDocument(CONTEXT, folioId, "statement.txt");
		// The served entity is a stream of the stored bytes, which is closed after reading.
		assertEquals("statement of account", new String(((InputStream) served.getEntity()).readAllBytes(), StandardCharsets.UTF_8));
		((InputStream) served.getEntity()).close();

		// A second file with the same name is kept beside the first under the name
		// statement(1).txt.
		Response second = resource.addDocument(CONTEXT, "fci", Arrays.asList(folioId), null, 0, "statement.txt", content.length, "text/plain",
				new ByteArrayInputStream(content), null, true);
		assertEquals("statement(1).txt", ((List<Document>) second.getEntity()).get(0).getFileName());

		// Removing the first document leaves one reference in the folio, that of statement(1).txt,
		// and the original name then answers 404.
		resource.removeDocument("fci", folioId, document.getId(), null, null, true);
		assertEquals(1L, queryValue("SELECT COUNT(*) FROM CFFOLIO.FOLIO_DOCUMENT_REFERENCE WHERE FOLIO_ID = " + folioId));
		assertEquals(404, resource.getDocument(CONTEXT, folioId, "statement.txt").getStatus());
	}
	/** A document added to two folios at once is stored whole in each of them. */
	@Test
	public void addToTwoFolios() throws Exception {
		Long first = FolioResourceTest.create("documents");
		Long second = FolioResourceTest.create("documents");
		// Both folders are emptied, since files left from earlier runs would give shared.txt a new
		// name.
		for (Long folioId : Arrays.asList(first, second)) {
			java.io.File folder = new java.io.File("run/foliodoc/" + folioId);
			if (folder.isDirectory()) {
				for (java.io.File file : folder.listFiles()) {
					file.delete();
				}
			}
		}
		DocumentResource resource = request(new DocumentResource(), "analyst", "fci");
		byte[] content = "shared statement".getBytes(StandardCharsets.UTF_8);
		// One stream is added to two folios, and each folio then serves the whole content.
		resource.addDocument(CONTEXT, "fci", Arrays.asList(first, second), null, 0, "shared.txt", content.length, "text/plain",
				new ByteArrayInputStream(content), null, true);
		for (Long folioId : Arrays.asList(first, second)) {
			Response served = resource.getDocument(CONTEXT, folioId, "shared.txt");
			try (InputStream in = (InputStream) served.getEntity()) {
				assertEquals("shared statement", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
	}
}
