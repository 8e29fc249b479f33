/*
 * Builds a ZIP archive for a case export, given a JSON request with an exportType of PDF or CSV.
 * getExportFile reserves a temporary ZIP name, and getExportCaseZipFolder renders the PDF or CSV
 * into a new folder beside it. populateZipFolder then asks a reflectively loaded module for a list
 * of document URLs, downloads each one over HTTPS into a subfolder per folder name, and zipDir
 * packs the folder tree. The archive bytes are returned, and the temporary ZIP and folder are
 * deleted in a finally block. Option lengths read from system properties are stored on the
 * instance and reused by later steps in the same call.
 */
package com.ibm.fci.export.zip;

import com.ibm.fci.common.util.J2CAuthAlias;
import com.ibm.fci.dao.config.SystemPropertyDAO;
import com.ibm.fci.export.IExportService;
import com.ibm.fci.export.csv.ExportCSVService;
import com.ibm.fci.export.fop.ExportFOPService;
import com.ibm.fci.export.fop.FopJavaScriptContent;
import com.ibm.fci.export.fop.FopModuleInterface;
import com.ibm.fci.export.pdf.ExportPDFFileManager;
import com.ibm.fci.export.pdf.ExportPDFService;
import com.ibm.fci.http.Credentials;
import com.ibm.fci.http.HttpsUtils;
import com.ibm.fci.logger.ExportLogger;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.sysprop.SyspropDataService;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Service to create folder and zip files from casefile exports.
 */
public class ExportZIPService implements IExportService {
	private static final ISSLogger logger = ExportLogger.singleton();
	private static String PDF_FILE_NAME = "pdf_export";
	private static String CSV_FILE_NAME = "csv_export";
	private static final String SYSPROPS_TEMPLATE_TYPES = "CF.UI.PDFTemplate";
	private static final String ATTR_TEMPLATE_NAME = "name";
	private static final String ATTR_TEMPLATE_PATH = "path";
	private static final String ATTR_JS_PATH = "javascriptFile";
	// Default template list
	private static final String DEFAULT_Template_TYPES = "["
			+ "{name: \"All Data\","
			+ "path: \"\"}"
	+ "]";
	private static final String SYSPROP_REST_APPSERVER_URL = "CF.REST.APPSERVER.URL";	
	static final String SYSPROPS_EXPORT_TYPES = "CF.UI.ExportTypes";
	static final String SYSPROPS_EXPORT_OPTIONS = "CF.UI.ExportOptions";
	/**
	 * These defaults can be overwritten by each getExportFile call and keep their last value on
	 * this instance, so they are shared by calls on the same object.
	 */
	private int fileNameLength = 64;
	private int directoryPathLength = 32;
	static final String DOC_CLASS_NAME = "documentFunction";
	static final String ATTR_FILE_TYPE = "fileType";
	/**
	 * This default list has no "zip" entry, so when it is used, getDocumentFunctionClassName finds
	 * nothing and returns null.
	 */
	static final String DEFAULT_EXPORT_TYPES = "["
			+ "{fileType: \"pdf\","
			+ "className: \"com.ibm.fci.export.pdf.ExportPDFService\"},"
			+ "{fileType: \"csv\","
			+ "className: \"com.ibm.fci.export.csv.ExportCSVService\"}"
	+ "]";
	
	  /**	
     * {@inheritDoc}	
     * @throws Exception 	
     * 	
     * @see com.ibm.fci.export.IExportService#getExportFile(javax.servlet.ServletContext, java.lang.String)	
     */
	@Override
	public byte[] getExportFile(ServletContext servletContext, String exportContentStr) throws Exception {
		String methodName = "getExportFile";
		if (logger.isTraceEnabled())
		{
			logger.traceEntry(this, methodName);
		}		
		byte[] fileBytes=null;
		File exportCaseZipFile=null;		
	    File exportCaseZipFolder=null;		    
		try {
		try {
		String urlPrefix = SystemPropertyDAO.getValue(SYSPROP_REST_APPSERVER_URL);
		String exportOptionsStr = SyspropDataService.singleton().getAsString(SYSPROPS_EXPORT_OPTIONS, "");
		  // get any export option values
		if(exportOptionsStr != null && exportOptionsStr.trim().length()>0) {
			JSONObject jo = JSONObject.parse(exportOptionsStr);
			Object obj = jo.get("fileNameLength");
			if(obj != null && obj.toString().trim().length()>0){
				try{
					// For example, {"fileNameLength": "40"} sets 40, while a non-numeric value
					// such as "abc" falls back to 64.
					fileNameLength = Integer.parseInt(obj.toString().trim());
				}catch(Exception e){
					fileNameLength = 64;
				}
			}
			
			obj = jo.get("directoryPathLength");
			if(obj != null && obj.toString().trim().length()>0){
				try{
					directoryPathLength = Integer.parseInt(obj.toString().trim());
				}catch(Exception e){
					directoryPathLength = 32;
				}
			}
		}	
		
		if (logger.isTraceEnabled()) { logger.traceEntry("Url Prefix is " + urlPrefix, methodName); }
		// A missing value, or the unedited placeholder, is replaced with the local server address.
		if(urlPrefix == null || urlPrefix.equalsIgnoreCase("https://<host>:<port>/")) {
			if (logger.isTraceEnabled()) { logger.traceEntry("Url Prefix " + urlPrefix + " is not set so setting to the https://localhost:9443/", methodName); }
		   urlPrefix = "https://localhost:9443";
		}

		 HttpsUtils restClient = getHttpsUtil();
		 
		 
		if (logger.isTraceEnabled()) { logger.traceEntry("RestClient is " + restClient, methodName); }

		JSONObject json = JSONObject.parse(exportContentStr.trim());
		String atype = json.get("exportType").toString();		
		// Only PDF and CSV get a ZIP name. Any other type yields null and is rejected here, so
		// later steps can assume one of the two.
		exportCaseZipFile = getExportCaseZipFile(atype);
		if (exportCaseZipFile == null) {
			throw new IllegalArgumentException("Unknown export type: " + atype);
		}
		// Reserving the ZIP name first matters because its parent directory is where the working
		// folder is created. getExportCaseZipFolder deletes the reserved file, and the
		// FileOutputStream below creates it again.
		exportCaseZipFolder = getExportCaseZipFolder(servletContext, exportContentStr, exportCaseZipFile);		
		populateZipFolder(exportContentStr, exportCaseZipFolder, restClient, urlPrefix);		
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(exportCaseZipFile));
		try {
		zipDir("", exportCaseZipFolder, zos);
		zos.flush();
		// Closing inside the try completes the ZIP trailer before the file is read back.
		// closeQuietly only covers the path where an exception is thrown.
		zos.close();		
		} finally {
			IOUtils.closeQuietly(zos);
		}
		// The bytes are read before the finally block deletes both the archive and its source
		// folder.
		fileBytes = FileUtils.readFileToByteArray(exportCaseZipFile);
		
		} finally {
			 if (exportCaseZipFile!=null && exportCaseZipFile.exists()){
				 exportCaseZipFile.delete();
			 }
			 if (exportCaseZipFolder!=null && exportCaseZipFolder.exists()){
				 FileUtils.deleteDirectory(exportCaseZipFolder);
			 }
		}
		
		} catch (Exception e){
				  logger.exception(this, methodName, e);
				  // The exception is logged here and rethrown unchanged, so the caller sees the
				  // original type.
				  throw e;
		} 
		if (logger.isTraceEnabled())
		{
			logger.traceExit(this, methodName);
		}		
		return fileBytes;
	}	
	
	/**
	 * Returns the documentFunction value of the first entry whose fileType is "zip", or null if
	 * there is none. An entry without a fileType throws on equals, which is caught below, and the
	 * result is then null even if a later entry would have matched.
	 */
	private String getDocumentFunctionClassName(){
		
		  String className = null;
		  
		 
		  try {
			// load the sysprop that contains the list of export services
			JSONArray exportTypes = SyspropDataService.singleton().getAsJsonArray(SYSPROPS_EXPORT_TYPES);
			if(exportTypes.size() < 1) {
				  exportTypes = JSONArray.parse(DEFAULT_EXPORT_TYPES);
			  }
			Iterator iterator = exportTypes.iterator();
		  while (iterator.hasNext()) {
			JSONObject jo = (JSONObject) iterator.next();
			String aclassName = (String) jo.get(DOC_CLASS_NAME);
			String anExportType = (String) jo.get(ATTR_FILE_TYPE);
			if(anExportType.equals("zip")){				
				  className = aclassName;
				  return className;
			}
		  }
		  }catch(Exception e1){
			  System.out.println("Error parsing " + SYSPROPS_EXPORT_TYPES + " error: " + e1.toString());
		  }
		  return className;
	}
		

	/**
	 * The match is case-insensitive, and null or any other type returns null. The result is only a
	 * path under the export work directory.
	 */
	private File getExportCaseZipFile(String exportType) throws Exception {
		String methodName = "getExportCaseZipFile";
		if (logger.isTraceEnabled())
		{
			logger.traceEntry(this, methodName);
		}
		File exportZipFile=null;
		if(exportType!=null) {
			if(exportType.equalsIgnoreCase("PDF")){
				exportZipFile = ExportPDFFileManager.createTempFile(PDF_FILE_NAME, ".zip");

			}else if(exportType.equalsIgnoreCase("CSV")){
				exportZipFile = ExportPDFFileManager.createTempFile(CSV_FILE_NAME, ".zip");			
			}
		}
		if (logger.isTraceEnabled())
		{
			logger.traceExit(this, methodName);
		}
		return exportZipFile;
	}
		
	/**
	 * Renders the export file and copies it into a new folder named case_export_zip_<timestamp>,
	 * which is returned. Every failure is wrapped in a RuntimeException, and the reserved ZIP file
	 * and the rendered temp file are removed on every path.
	 */
	private File getExportCaseZipFolder(ServletContext servletContext, String exportContentStr, File exportZipFile) {
		String methodName = "getExportCaseZipFolder";
		if (logger.isTraceEnabled())
		{
			logger.traceEntry(this, methodName);
		}
		File exportCaseFile=null;
		File zipFolder = null;
		String exportCaseFileExtension = "";		
        try {            
        try {            
    		JSONObject rootjson = JSONObject.parse(exportContentStr.trim());
    		String exportType = rootjson.get("exportType").toString();         
			if(exportType!=null && exportType.equalsIgnoreCase("PDF")){
				// process PDF export
				String exportTemplatePath = null;
				String exportJSPath = null;
				Object templateNameValue = rootjson.get("templateName");
				// A template is chosen only when templateName exactly equals an entry's name and
				// that entry has a non-blank path. The first match wins, and otherwise the
				// standard PDF service is used.
				if(templateNameValue!=null && templateNameValue.toString().trim().length()>0){
					//load templates and find the corresponding one.
					JSONArray templateTypes = SyspropDataService.singleton().getAsJsonArray(SYSPROPS_TEMPLATE_TYPES);
					String templateName = templateNameValue.toString().trim();	
					 Iterator iterator = templateTypes.iterator();
				  while (iterator.hasNext()) {
					JSONObject jo = (JSONObject) iterator.next();
					String aName = (String) jo.get(ATTR_TEMPLATE_NAME);
					String aPath = (String) jo.get(ATTR_TEMPLATE_PATH);
					String jsPath = (String) jo.get(ATTR_JS_PATH);						
					if( templateName.equals(aName) && aPath!=null && aPath.trim().length()>0 ){
						exportTemplatePath = aPath.trim();
						if(jsPath!=null && jsPath.trim().length() > 0) {
							exportJSPath = jsPath.trim();
							// This sets a value on FopJavaScriptContent through a static call, not
							// on this request's service instance.
							FopJavaScriptContent.setJsFilePath(exportJSPath);
						}
						break;
					}
				  }
				}
				if(exportTemplatePath!=null){
					// generate the file using the requested template
					ExportFOPService pdfService = new ExportFOPService();	
					pdfService.setTemplateFileName(exportTemplatePath);	
					pdfService.setOutputType("zip");					
					exportCaseFile = ExportPDFFileManager.createTempFile(PDF_FILE_NAME, ".pdf");
					exportCaseFileExtension = ".pdf";
					FileUtils.writeByteArrayToFile(exportCaseFile, pdfService.getExportFile(servletContext, exportContentStr));					
				}
				else{				
					// generate the standard file
					ExportPDFService pdfService = new ExportPDFService();	
					exportCaseFile = ExportPDFFileManager.createTempFile(PDF_FILE_NAME, ".pdf");
					exportCaseFileExtension = ".pdf";
					FileUtils.writeByteArrayToFile(exportCaseFile, pdfService.getExportFile(servletContext, exportContentStr));					
				}				
			}else if(exportType!=null && exportType.equalsIgnoreCase("CSV")){
				// process csv export
				ExportCSVService csvService = new ExportCSVService();
				exportCaseFile = ExportPDFFileManager.createTempFile(CSV_FILE_NAME, ".csv");
				FileUtils.writeByteArrayToFile(exportCaseFile, csvService.getExportFile(servletContext, exportContentStr));
				exportCaseFileExtension = ".csv";
			}
			
			// The request's fileTimestamp names both the folder and the file inside it, and the
			// current milliseconds are used when it is absent. For example, with the value 123 the
			// result is case_export_zip_123/export_123.pdf.
			String fileTimeStmp = null;
			Object fileTimestampValue = rootjson.get("fileTimestamp");
			if(fileTimestampValue!=null && fileTimestampValue.toString().trim().length()>0){
				fileTimeStmp = fileTimestampValue.toString().trim();
			}else{
				fileTimeStmp = Long.toString(new Date().getTime());				
			}
			
			// The timestamp comes from the request, so the resolved folder is checked to stay
			// inside the export directory. A value containing "../" is rejected here.
			zipFolder = ensureInside(new File(exportZipFile.getParent()),
					new File(exportZipFile.getParent()+ File.separator + "case_export_zip_" + fileTimeStmp));
			if (!zipFolder.exists()) {			
				zipFolder.mkdir();
			}			
			java.io.OutputStream tempOS = new FileOutputStream(ensureInside(zipFolder,
					new File(zipFolder.getPath() + File.separator + "export_" + fileTimeStmp + exportCaseFileExtension)));
			java.io.InputStream tempIS = null;
			try {
				tempIS = new FileInputStream(exportCaseFile);	
				IOUtils.copy(tempIS, tempOS);
			} finally {
				IOUtils.closeQuietly(tempIS);
				IOUtils.closeQuietly(tempOS);
			}
			exportCaseFile.delete();	
			// Deleting the reserved ZIP name leaves it free for getExportFile to write the archive
			// later.
			exportZipFile.delete();
		} finally {
			 if (exportCaseFile!=null && exportCaseFile.exists()){
				 exportCaseFile.delete();
			 }			 
			 if (exportZipFile!=null && exportZipFile.exists()){
				 exportZipFile.delete();
			 }		
		}
		}catch (Exception e){
			  logger.exception(this, methodName, e);
			  throw new RuntimeException(e);
		}
		if (logger.isTraceEnabled())
		{
			logger.traceExit(this, methodName);
		}
		return zipFolder;
	}
	
	/**
	 * Compares canonical paths so that "..", "." and links are resolved first. The trailing
	 * separator stops a sibling from passing as a child: with base /x/export, the path
	 * /x/export2/f does not start with "/x/export/".
	 */
	private static File ensureInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Path outside of export folder: " + target.getPath());
		}
		return target;
	}
	
	/**
	 * Returns a name not yet used in the given folder list. Slashes become spaces, and names
	 * longer than fileNameLength are cut to that length with the original extension added back.
	 */
	private String getUniqueFileName(ArrayList<String>fileNames, String baseName){
		
		String aname = baseName.replaceAll("/", " ");
		int shortNameCnt = 1;
		
		// replace slashes and trim long names
		if(aname.length() > fileNameLength){
			int cnt = aname.lastIndexOf(".");
			if(cnt > -1){
				// Replacing "/" with " " keeps the length unchanged, so cnt, which was found in
				// aname, is also the position of the extension in baseName.
				aname = aname.substring(0, fileNameLength) + baseName.substring(cnt);
		    }else{
		    	aname = aname.substring(0, fileNameLength);
		    }
		}
		String origName = aname;
		// Each try adds a two-digit prefix to the untruncated-by-prefix name. If "a.pdf" is taken
		// the result is "01.a.pdf", and if that is also taken, "02.a.pdf", so prefixes never
		// stack.
		while(fileNames.indexOf(aname) > - 1) {
			aname = (shortNameCnt < 10 ? "0"+ Integer.toString(shortNameCnt) : Integer.toString(shortNameCnt)) + "." + origName;
			shortNameCnt++;
		}						
		return aname;
	}
	
	/**
	 * Fills the working folder with downloaded documents. Failures in loading the module or in a
	 * single download are logged and skipped, so the archive can end up holding only the export
	 * file.
	 */
	private void populateZipFolder(String exportContentStr, File zipFolder, HttpsUtils restClient, String urlPrefix) throws Exception {
		String methodName = "populateZipFolder";
		if (logger.isTraceEnabled())
		{
			logger.traceEntry(this, methodName);
		}		
		// call FOP to get the doc list
		JSONArray jsonArray = null;
		  String className=getDocumentFunctionClassName();
		  if(className == null){
			  className = "com.ibm.fci.export.fop.FopGetDocumentUrlList";
		  }
		String javaScriptClassName = "com.ibm.fci.export.fop.FopJavaScriptContent";
		  if(className != null && className.trim().length()>0) {
			  try {
				  // check for javascript pdf library usage
				   String pathData = "";
				  // A configured value such as "com.ibm.fci.export.fop.FopJavaScriptContent,x=1"
				  // passes "x=1,directoryPathLength=32" to that class. Any other class receives
				  // ",directoryPathLength=32".
				  if ( className.trim().startsWith( javaScriptClassName + ",") ) {
					  pathData =  className.trim().substring(javaScriptClassName.length() + 1 );
					  pathData = pathData + ",directoryPathLength="+directoryPathLength;
					  className = javaScriptClassName;
				  } else {
					  pathData =  pathData + ",directoryPathLength="+directoryPathLength;
				  }
				  
				  final ClassLoader  classLoader  = this.getClass().getClassLoader();
				  // The class must implement FopModuleInterface and have a public no-arg
				  // constructor. Its getFopContent result must be a JSON array of objects with
				  // folderName and url.
				  final Class<FopModuleInterface> serviceClass  = (Class<FopModuleInterface>) classLoader.loadClass(className);
				  FopModuleInterface service = serviceClass.newInstance();
				  jsonArray = JSONArray.parse(service.getFopContent(exportContentStr, pathData));
			  	} catch (Exception e1) {
				    System.out.println("Error getting document data calling class: " + className + " error: " + e1.toString());
			  	}  
		  } 
		  String folderName = null;
		  String documentUri = null;
		  String documentName = null;
		  HashMap<String, ArrayList<String>> fileNames = new HashMap<String, ArrayList<String>>();
		  // Entries with a blank folderName or url are skipped. Spaces and "#" are removed from
		  // the folder name, and duplicate file names are tracked separately for each folder.
		  for(int i = 0; jsonArray!=null && i < jsonArray.size();i++){
			  JSONObject jo = (JSONObject)jsonArray.get(i);
			  folderName = (String) jo.get("folderName");
			  documentUri = (String) jo.get("url");
			  
			  if(folderName!=null && documentUri!=null && documentUri.trim().length()>=1 && folderName.trim().length()>=1){
				  folderName = folderName.replaceAll(" ", "").replaceAll("#", "");
				  if(fileNames.get(folderName)==null){
					  fileNames.put(folderName, new ArrayList<String>());
				  }
				  File folioFolder = ensureInside(zipFolder, new File(zipFolder.getPath()+File.separator+folderName));
					if (!folioFolder.exists()) {			
						folioFolder.mkdir();
					}					
					// The file name is the last URL path segment with spaces removed. For example,
					// ".../docs/My File.pdf" becomes "MyFile.pdf", which then receives a prefix if
					// that folder already has it.
					documentName = documentUri.substring(documentUri.lastIndexOf("/")+1, documentUri.length());	
					documentName =documentName.replaceAll(" ", "");
					documentName = getUniqueFileName(fileNames.get(folderName), documentName);
					fileNames.get(folderName).add(documentName);
					
		        	logger.trace(this, methodName, "Document uri " + documentUri);
				  // The connection uses the GET client built by getHttpsUtil. Failures during
				  // connect or copy are logged, and the loop moves on to the next document.
				  HttpsURLConnection con = restClient.getConnection(documentUri);
				  try {
			            con.connect();
	
			            if (con.getInputStream() != null) {	
				            java.io.OutputStream tempOS = new FileOutputStream(ensureInside(folioFolder, new File(folioFolder.getPath()+File.separator+documentName)));
				            try {
				            	IOUtils.copy(con.getInputStream(), tempOS);
				            } finally {
				            	IOUtils.closeQuietly(tempOS);
				            }
			            }
				} catch (Exception e) {
					logger.exception(this, methodName, e);
				}
	            con.disconnect();
			  }
		  }
		  
		  if (logger.isTraceEnabled())
			{
				logger.traceExit(this, methodName);
			}
	}
	
	/**
	 * Walks the tree recursively and builds each entry name from the immediate folder only. Files
	 * directly in the case_export_zip_ folder go to the archive root, while a file in its
	 * subfolder Folio1 becomes "Folio1/a.pdf".
	 */
	static void zipDir(String parentFolderPath, File folder, ZipOutputStream zos) throws IOException{
		   File[] files = folder.listFiles();
		   byte[] tmpBuf = new byte[1024]; 
	       for(int i=0;i<files.length;i++){		          
	           if(files[i].isDirectory()){
	               zipDir(files[i].getName(),files[i],zos);
	               continue;
	           }
	           FileInputStream in = new FileInputStream(files[i]);
	           try {
	           zos.putNextEntry(new ZipEntry(folder.getName().startsWith("case_export_zip_")?files[i].getName():folder.getName()+"/"+ files[i].getName()));
	           int len;
	           while ((len = in.read(tmpBuf)) > 0) {
	              zos.write(tmpBuf, 0, len);
	           }
	           zos.closeEntry();
	           } finally {
	           in.close();
	           }
	       }			
	}	
	
	 /**
	  * Credentials come from the auth alias named "FCIRESTUser", and the client is set up for GET
	  * requests.
	  */
	 private HttpsUtils getHttpsUtil() throws Exception
 	{
  		J2CAuthAlias alias = new J2CAuthAlias("FCIRESTUser");
  		Credentials credentials = new Credentials(alias.getCredentials().getUserName(), new String(alias.getCredentials().getPassword()));
  		return new HttpsUtils(HttpsUtils.Method.GET, credentials, true);
 	}
}
