package com.ibm.fci.fileservices;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javax.ws.rs.core.SecurityContext;

/**
 * The pluggable store of folio documents (setting CF.FILESERVICES.ClassName; the default stores them
 * in folders on the file system). A document is stored in a folder (the folio id) under its name;
 * putDocument returns properties of the stored document, which are kept with the document reference
 * and handed back to getDocument and deleteDocument.
 */
public interface FileServices {

	/**
	 * The document found, and the headers (Content-type, Content-disposition) to serve it with.
	 */
	public static class ReturnedDocument {
		public InputStream inputStream;
		public Properties responseHeaders;
	}

	void init(Properties initProperties) throws FileServicesException;

	Properties putDocument(SecurityContext securityContext, String documentName, InputStream documentStream, List<String> folders,
			boolean updateExistingDocument) throws FileServicesException;

	ReturnedDocument getDocument(SecurityContext securityContext, String documentName, String folder, Properties documentProperties)
			throws FileServicesException;

	boolean deleteDocument(SecurityContext securityContext, String documentName, String folder, Properties documentProperties)
			throws FileServicesException;
}
