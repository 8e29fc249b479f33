/*
 * Stores, fetches and deletes documents as plain files under one root directory on the local file
 * system, set up by init. init must run before any other method, because getProperty reads the
 * properties it saves and error messages use the locale it picks. Each operation maps the folder
 * name with mapFolderToDirectory, then builds paths through resolveInRoot, which refuses any path
 * whose canonical form lies outside the root. Failures surface as FileServicesException carrying a
 * localized CFReason message.
 */
package com.ibm.fci.fileservices.filesystem;

import com.ibm.fci.CFReason;
import com.ibm.fci.fileservices.FileServices;
import com.ibm.fci.fileservices.FileServicesException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.ws.rs.core.SecurityContext;

public class FileServicesFileSystem implements FileServices {
	
	/**
	 * Root used when the rootDirectory property is absent or blank after trimming.
	 */
	private final String DEFAULT_ROOT_DIRECTORY_NAME = "/fci-shared/foliodoc";	

	/**
	 * Saved by init; getProperty reads it, so it is null until init runs.
	 */
	private Properties _initProperties;
	private File _rootDirectory;
	
	/**
	 * Locale for CFReason messages; after init it is never null, falling back to the JVM default.
	 */
	private Locale _locale = null;

	/**
	* FileServices implementation.
	*/
	public void init(Properties initProperties) throws FileServicesException {
		// Must be stored before the first getProperty call below.
		_initProperties = initProperties;
		
		// Read the rootDirectory property.
		String rootDirName = getProperty("rootDirectory");
		if ((rootDirName == null) || (rootDirName.length() == 0)) {
			rootDirName = DEFAULT_ROOT_DIRECTORY_NAME;
		}		
		_rootDirectory = new File (rootDirName);
		
		// mkdirs also creates missing parents; a false result aborts init with
		// CREATE_DIRECTORY_FAILED.
		if (!_rootDirectory.exists()) {
			boolean madeDirs = _rootDirectory.mkdirs();
			if (!madeDirs) {
				throw new FileServicesException(getMessage(CFReason.FOLIO_MANAGEMENT_CREATE_DIRECTORY_FAILED,
						new Object[] { _rootDirectory.getAbsolutePath(), _rootDirectory.getAbsolutePath() } ));
			}
		}

		// Catches a root path that exists but is a plain file.
		if (!_rootDirectory.isDirectory()) {
			throw new FileServicesException(getMessage(CFReason.FOLIO_MANAGEMENT_IS_NOT_A_DIRECTORY,
					new Object[] { _rootDirectory.getAbsolutePath() } ));			
		}
		
		String language = getProperty("localeLanguage");
		String country = getProperty("localeCountry");
		String variant = getProperty("localeVariant");
		
		// Implicit as the FileServices 'init' allows any combination of java.util.Locale property settings. 
		if (language != null) {
			if (country != null) {
				if (variant != null) {
					_locale = new Locale(language, country, variant);
				} else {
					_locale = new Locale(language, country);
				}
			} else {
				_locale = new Locale(language);
			}
		}
		
		if (_locale == null) {
			_locale = Locale.getDefault();
		} 
	}	

	
	/**
	 * Store a document in a File System directory.  
	 * If the document already exists and 'updateExistingDocument' is passed in as true then overwrite.
	 * 
	 * @see com.ibm.fci.fileservices.FileServices#putDocument(SecurityContext, String, InputStream, java.util.List, boolean)
	 */
	@Override
	public Properties putDocument(SecurityContext securityContext, String documentName, InputStream documentStream, List<String> folders, boolean updateExistingDocument) throws FileServicesException {
		// Exactly one folder is accepted; a null, empty or multi-element list fails with
		// IS_NOT_A_DIRECTORY naming the list.
		if ((folders != null) && (folders.size() == 1)) {
			String folder = mapFolderToDirectory(folders.get(0));

			FileOutputStream fos = null;
			try {				
				// Missing folder directories, including intermediate ones such as 3 for 3/3, are
				// created on demand.
				File documentFolder = resolveInRoot(folder);			
				if (!documentFolder.exists()) {															
					boolean madeDirs = documentFolder.mkdirs();
					if (!madeDirs) {
						throw new FileServicesException(getMessage(CFReason.FOLIO_MANAGEMENT_CREATE_DIRECTORY_FAILED,
								new Object[] { documentFolder.getAbsolutePath(), _rootDirectory.getAbsolutePath() }));
					}
				}
				
				if (!_rootDirectory.isDirectory()) {
					throw new FileServicesException(getMessage(CFReason.FOLIO_MANAGEMENT_IS_NOT_A_DIRECTORY, new Object[] { _rootDirectory.getAbsolutePath() } ));
				}
				
				// resolveInRoot also checks the document name, so a name that climbs out of the
				// root, such as ../../x from a one-level folder, is refused.
				File document = resolveInRoot(folder + "/" + documentName);

				// An existing file is overwritten only when updateExistingDocument is true;
				// otherwise the call fails before any byte is written.
				if (!document.exists()) {
					document.createNewFile();
				} else {
					if (!updateExistingDocument) {
						throw new FileServicesException(getMessage(CFReason.FOLIO_MANAGEMENT_IS_NOT_A_DIRECTORY, new Object[] { document.getAbsolutePath() } ));
					}				
				}

				// FileOutputStream truncates an existing file, so overwritten content is fully
				// replaced.
				fos = new FileOutputStream(document);
				int bytesRead = 0;
				// Copies in 4096-byte chunks until read returns 0 or -1; documentStream is left
				// open for the caller.
				do {
					byte[] buffer = new byte[4096];
					bytesRead = documentStream.read(buffer);
					if (bytesRead > 0) {
						fos.write(buffer,0,bytesRead);
					}
				} while (bytesRead > 0);
				
				// Nulling fos after the explicit close tells the finally block there is nothing
				// left to close, so a failure of this close still surfaces as an IOException.
				fos.close();
				fos = null;
			} catch (IOException e) {
				throw new FileServicesException(e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ioe) {					
					}					
				}
			}
		} else {
			throw new FileServicesException(getMessage(CFReason.FOLIO_MANAGEMENT_IS_NOT_A_DIRECTORY,
					new Object[] { folders } ));						
		}
		
		// No properties are reported for the stored document.
		return null;
	}

	/**
	 * Fetch a file and its corresponding content type.
	 * 
	 * @see com.ibm.fci.fileservices.FileServices#getDocument(SecurityContext, String, String, Properties)
	 */
	@Override
	public ReturnedDocument getDocument(SecurityContext securityContext, String documentName, String folder, Properties documentProperties) throws FileServicesException {
		// Unlike putDocument, a missing folder here is an error, while a missing document only
		// yields null.
		folder = mapFolderToDirectory(folder);
		
		try {			
			File documentFolder = resolveInRoot(folder);			
			if (!documentFolder.exists() || !documentFolder.isDirectory()) {
				throw new FileServicesException(getMessage(CFReason.FOLIO_MANAGEMENT_IS_NOT_A_DIRECTORY, new Object[] { documentFolder.getAbsolutePath() } ));									
			}

			File document = resolveInRoot(folder + "/" + documentName);

			if (!document.exists() || !document.isFile()) {
				return null;				
			} else {
				ReturnedDocument returnedDocument = new ReturnedDocument();
				// The caller owns this stream and must close it.
				returnedDocument.inputStream = new FileInputStream(document);
				returnedDocument.responseHeaders = new Properties();
				// getDocumentContentType maps the already-mapped folder again; with singleCharDirs
				// "3/3" becomes "3///3", which File collapses back to the same path.
				returnedDocument.responseHeaders.put("Content-type", getDocumentContentType(securityContext, documentName, folder));
				return returnedDocument;
			}			
		} catch (FileNotFoundException e) {
			return null;
		}		
	}
	
	/**
	 * Returns the probed MIME type, application/octet-stream when probing fails or finds nothing,
	 * or null when the document is not a regular file.
	 */
	private String getDocumentContentType(SecurityContext securityContext, String documentName, String folder) throws FileServicesException {
		folder = mapFolderToDirectory(folder);
	
		File documentFolder = resolveInRoot(folder);			
		if (!documentFolder.exists() || !documentFolder.isDirectory()) {
			throw new FileServicesException(getMessage(CFReason.FOLIO_MANAGEMENT_IS_NOT_A_DIRECTORY, new Object[] { documentFolder.getAbsolutePath() } ));									
		}

		File document = resolveInRoot(folder + "/" + documentName);

		if (document.exists() && document.isFile()) {
			String contentType = null;
			try {
				// The result depends on the file type detectors installed in the JVM, so the same
				// file can report different types on different platforms.
				contentType = Files.probeContentType(Paths.get(document.getAbsolutePath()));				
			} catch (IOException e) {							
			}

			if (contentType == null) {
				contentType = "application/octet-stream";
			}
			return contentType;
		} 
		
		return null;
	}

	/**
	 * Delete a document in a File System directory.  
	 * 
	 * @see com.ibm.fci.fileservices.FileServices#deleteDocument(SecurityContext, String, String, Properties)
	 */
	@Override
	public boolean deleteDocument(SecurityContext securityContext, String documentName, String folder, Properties documentProperties) throws FileServicesException {
		// Returns false rather than throwing when the folder or document is missing; only an
		// out-of-root path throws, from resolveInRoot.
		folder = mapFolderToDirectory(folder);
		
		File baseDirectory = resolveInRoot(folder);
		File documentToDelete = null;
		
		if (baseDirectory == null || !baseDirectory.isDirectory()) {
			return false;
		}

		// The name is matched by exact, case-sensitive comparison against the listing, so only
		// direct children of the folder can be deleted.
		File[] folioDocuments = baseDirectory.listFiles();
		for (File existingDocument : folioDocuments) {
			if (existingDocument.getName().equals(documentName)) {
				documentToDelete = existingDocument;
				break;
			}
		}
		if (documentToDelete != null && documentToDelete.isFile()) {
			// The result of File.delete is passed through, so false can also mean the delete
			// itself failed.
			return documentToDelete.delete();
		} 
		return false;
	}
	
	
	/**
	 * Joins the path onto the root and compares canonical forms, which resolve .. and symbolic
	 * links, returning the non-canonical File when the target is the root or lies under it. The
	 * separator suffix keeps a sibling such as /fci-shared/foliodocX from matching the root
	 * /fci-shared/foliodoc.
	 */
	private File resolveInRoot(String relativePath) throws FileServicesException {
		File file = new File(_rootDirectory + "/" + relativePath);
		try {
			String root = _rootDirectory.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = root.endsWith(File.separator) ? root : root + File.separator;
			if (target.equals(root) || target.startsWith(prefix)) {
				return file;
			}
		} catch (IOException e) {
			throw new FileServicesException(e);
		}
		throw new FileServicesException(getMessage(CFReason.FOLIO_MANAGEMENT_IS_NOT_A_DIRECTORY, new Object[] { file.getAbsolutePath() } ));
	}

	private String getMessage(CFReason reason, Object[] args) {
		return reason.getLocalizedMessage(_locale, args);
	}
	
	/**
	 * Values are trimmed, so " true " still enables singleCharDirs and a whitespace-only
	 * rootDirectory counts as empty.
	 */
	private String getProperty(String key) {
		String value = _initProperties.getProperty(key);
		if (value != null) {
			value = value.trim();
		}

		return value;
	}

	/** 
	 * Maps the foliodoc folder name to the correct directory on the file system.
	 * i.e. 33 translates to 3/3
	 */
	private String mapFolderToDirectory(String folder) {
		// When singleCharDirs is "true", each character becomes its own directory level, e.g.
		// "abc" gives "a/b/c"; a null or empty folder, or the flag unset, returns folder
		// unchanged.
		if ("true".equals(getProperty("singleCharDirs")) && folder != null && folder.length() > 0) {
			// Capacity 2n-1 fits n characters plus n-1 separators exactly, e.g. 5 for "abc".
			StringBuffer directory = new StringBuffer(folder.length() * 2 - 1 );
			for (int i = 0; i < folder.length(); i++) {
				if (i < folder.length() - 1) {
					directory.append(folder.charAt(i) + "/");
				} else {
					directory.append(folder.charAt(i));					
				}
			}
			return directory.toString();
		}
		return folder; 
	}

}
