/*
 * Serves two POST endpoints that turn a JSON request body into export file bytes sent back as
 * application/octet-stream. The base endpoint matches the fileType query parameter against a
 * system-property list of file type and class name pairs, or a built-in list, to choose an
 * IExportService class, with the PDF service as fallback. It calls that service while locked on
 * the servlet context. The /mpf endpoint takes the class name straight from the request and
 * requires it to implement IPEExportService.
 */
package com.ibm.fci.export.rs;

import com.ibm.fci.export.IExportService;
import com.ibm.fci.logger.ExportLogger;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.pe.export.IPEExportService;
import com.ibm.fci.rest.RestResource;
import com.ibm.fci.sysprop.SyspropDataService;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import io.swagger.annotations.Api;

import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.SecurityContext;

/**
 * hidden=true keeps this resource out of the generated Swagger documentation.
 */
@Api( hidden=true )
@Path("/export")
public class ExportResource extends RestResource {
	public static final String COPYRIGHT = 
			"\n" +
			"\nLicensed Materials - Property of IBM" +
			"\n" +
			"\nIBM Financial Crimes Insight with Watson PID 5900-A0H" +
			"\n" +
			"\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41" +
			"\n" +
			"\n(C) Copyright IBM Corp. 2017  All Rights Reserved" +
			"\n" +
			"\nUS Government Users Restricted Rights - Use, duplication or" +
			"\ndisclosure restricted by GSA ADP Schedule Contract with" +
			"\nIBM Corp." +
			"\n" +
			"\n";

	/**
	 * Each trace call below is guarded by isTraceEnabled, so messages that include the whole
	 * request body are only built when tracing is on.
	 */
	private static final ISSLogger logger = ExportLogger.singleton();

	@POST
	@Consumes({"application/json"})
	@Produces({"application/json"})
	public Response export(
			@Context SecurityContext sc,
			@HeaderParam("Accept-Language") String acceptLanguage,
			@Context ServletContext servletContext,
			@Context HttpServletRequest servletRequest,
			@QueryParam("fileType") String fileType,
			@QueryParam("templateName") String templateName,
			String iexportContent
	) throws Exception {

		String methodName = "export";
		String SYSPROPS_EXPORT_TYPES = "CF.UI.ExportTypes";
		String ATTR_CLASS_NAME = "className";
		String ATTR_FILE_TYPE = "fileType";
		String DEFAULT_EXPORT_TYPES = "[{fileType: \"pdf\",className: \"com.ibm.fci.export.pdf.ExportPDFService\"},"
				+"{fileType: \"csv\",className: \"com.ibm.fci.export.csv.ExportCSVService\"}]";
		
		if (logger.isTraceEnabled()) logger.traceEntry(this, methodName);
		if (logger.isTraceEnabled()) logger.trace(this, methodName, "Export content: " + iexportContent);

		String exportContent = iexportContent;
		ClassLoader classLoader = this.getClass().getClassLoader();
		// This class stays in use when fileType is absent, has no matching entry, or the lookup
		// throws.
		String exportClassName = "com.ibm.fci.export.pdf.ExportPDFService"; // by default use this service
		
		// if file type specified on request, go find out what class name to use
		if (fileType != null){
			// Any exception while reading or walking the list lands in the catch below, which
			// keeps the current class name. One example is a non-object entry failing the cast.
			try{
				boolean isFound = false;
				// get export file types from system properties
		    	JSONArray ja = SyspropDataService.singleton().getAsJsonArray(SYSPROPS_EXPORT_TYPES);
	    		// For example, an empty property with fileType=csv falls back to the two default
	    		// entries, and the loop then picks the CSV service class.
	    		if (ja.size() < 1) { //default if the sysprop holds no export types
	    			ja = JSONArray.parse(DEFAULT_EXPORT_TYPES);
	    		}
	    		
		        Iterator<?> it = ja.iterator();
		        while( it.hasNext() ) {
		    		JSONObject jo = (JSONObject) it.next();
		    		String className = (String) jo.get(ATTR_CLASS_NAME);
		    		String exportType = (String) jo.get(ATTR_FILE_TYPE);
	        		// The match is exact and case-sensitive, and the first matching entry wins. An
	        		// entry with no fileType gives null and never matches.
	        		if (fileType.equals(exportType)){
	        			exportClassName = className;
	        			isFound = true;
	        			break;
	        		}        			
		        }//end while
		        // For an unlisted type such as xlsx, the PDF class is kept and only a console line
		        // records it.
		        if (!isFound){
		        	System.out.println( "No match for " + SYSPROPS_EXPORT_TYPES + " file type requested was " 
		        			+ fileType + ". We will use default " + exportClassName + "." );
		        }
	        }
	        catch (Exception err){
	        	System.out.println( "Error reading and parsing " + SYSPROPS_EXPORT_TYPES + ". " + "using default " + exportClassName );
	        }
		}

		//go figure out which class to call and call it  (or default to pdf service)
		Class<IExportService> serviceClass = (Class<IExportService>) classLoader.loadClass(exportClassName);
		// A new service instance is made for each request, which needs an accessible no-argument
		// constructor.
		IExportService service = serviceClass.newInstance();

		byte[] pdfBytes;
		// All requests share the servlet context. Locking it keeps another export from replacing
		// requestPath between setting it and the service call, so these exports run one at a time.
		synchronized (servletContext) {
			servletContext.setAttribute("requestPath", servletRequest.getRequestURL());
			pdfBytes = service.getExportFile(servletContext, exportContent); 
		}
		
		ResponseBuilder response = Response.ok(pdfBytes);
		response.type("application/octet-stream");
		
		
		if (logger.isTraceEnabled()) logger.traceExit(this, methodName);
		return response.build();
	}

	@Path("/mpf")
	@POST
	@Consumes({"application/json"})
	@Produces({"application/json"})
	public Response mpfExport (
			@Context SecurityContext sc,
			@HeaderParam("Accept-Language") String acceptLanguage,
			@Context ServletContext servletContext,
			@QueryParam("className") String className,
			String exportContent
	) throws Exception {
	    String methodName= "export";
	    if (logger.isTraceEnabled()) logger.traceEntry(this, methodName);
	    if (logger.isTraceEnabled())logger.trace(this, methodName, "Export content: " + exportContent);
	    ClassLoader classLoader = this.getClass().getClassLoader();
	    
	    // With no class name there is nothing to run, so the reply is 200 with an empty body.
	    if( className == null ) {
	    	return Response.ok(new byte[0]).build();
	    }
	    
	    // reject classes that are not export services before instantiating them
	    Class<? extends IPEExportService> serviceClass = classLoader.loadClass(className).asSubclass(IPEExportService.class);
	    // A name unknown to the class loader has already thrown ClassNotFoundException out of this
	    // method.
	    IPEExportService service = serviceClass.newInstance();
	   
	    // Unlike export, this path sets no requestPath attribute and takes no lock.
	    byte[] pdfBytes = service.getExportFile(servletContext, exportContent);
	    ResponseBuilder response = Response.ok(pdfBytes);
	    response.type("application/octet-stream");
	    
	    if (logger.isTraceEnabled()) logger.traceExit(this, methodName);
	    return response.build();
	}

}
