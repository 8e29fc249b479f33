/*
 * Serves a /style upload endpoint that reads multipart attachments as UTF-8 text and echoes back
 * the first non-blank one parsed as a JSON array. Attachments are tried in order until one yields
 * non-blank text. That text is parsed with JSONArray.parse and the re-serialized array is returned
 * with noCache, while parse or read failures become 500 through the inherited handleException.
 */
package com.ibm.fci.file.rs;

import com.ibm.fci.logger.FileLogger;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.rest.RestResource;
import com.ibm.json.java.JSONArray;
import com.ibm.websphere.jaxrs20.multipart.IAttachment;

import io.swagger.annotations.Api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * The Class StyleResource.
 */
@Api(hidden=true)
@Path("/style")
public class StyleResource extends RestResource {

    /** Copyright notice. */
    public static final String COPYRIGHT = "\n\n" +
            "Licensed Materials - Property of IBM\n\n" +
            "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
            "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
            "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with\n" +
            "IBM Corp.\n\n";
    
    /** Logger. */
    private static final ISSLogger logger = FileLogger.singleton();

    /**
     * Reads the first non-blank uploaded attachment and returns it parsed as a JSON array.
     */
    @POST
    @Path("/json")
    @Consumes ("multipart/form-data")
    @Produces( {"text/html", "application/json" })
    public Response uploadJson(@Context SecurityContext sc,
            @HeaderParam("Accept-Language") String acceptLanguage,
            @QueryParam("locale") String locale,
            List<IAttachment> attachments) {    
        String methodName = "uploadJson";
        logger.traceEntry(this, methodName);
        Response response = null;
        // Keeps the text of the last attachment read, so if no attachment is non-blank, whatever
        // was read last is what gets parsed.
        String formElementValue = null;
        Iterator<IAttachment> it = attachments.iterator(); 
        while (it.hasNext()) {
            IAttachment attachment = it.next();
            if (attachment == null)
                continue;
            DataHandler dataHandler = attachment.getDataHandler();
            MultivaluedMap<String, String> map = attachment.getHeaders();
            String formElementName = null;
            // formElementName ends up as the value of the last parameter containing '='; it is
            // used only in the trace message.
            String[] contentDisposition = map.getFirst("Content-Disposition").split(";");
            for (String part : contentDisposition) {
                // Without a limit, a value holding '=' is cut at it: filename="a=b" gives names[1]
                // "\"a", which becomes a.
                String[] names = part.split("=");
                if (names.length > 1) 
                    formElementName = names[1].trim().replaceAll("\"", "");
            }
            try {
                InputStream stream = dataHandler.getInputStream();
                StringBuffer sb= new StringBuffer();
                // The bytes are decoded as UTF-8.
                BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)); 
                String line = null;
                try {
                    while((line=br.readLine())!=null){  
                        sb.append(line);  
                    }  
                } catch (IOException e) {  
                    e.printStackTrace();      
                    // The rethrown error is caught by the outer handler below, which prints it and
                    // moves on to the next attachment.
                    throw e;
                } finally {  
                    if (br != null) {  
                        try {  
                            br.close();  
                        } catch (IOException e) {  
                            e.printStackTrace();  
                        }  
                    }  
                }
                formElementValue= sb.toString();
                // Logs the whole attachment text under its form element name.
                logger.trace(this, methodName, formElementName+":"+formElementValue);
                // Whitespace-only text counts as blank, so that attachment is skipped.
                if (formElementValue == null || formElementValue.trim().length() <= 0) {
                    continue;
                }
                else {
                    break;
                }
            } catch (Exception e) {
                // Any failure reading one attachment skips it instead of failing the request.
                System.out.println("Exception: " + e.toString());
                continue;
            }
            
        }
            
        try {
            // The response carries the array as re-serialized by JSONArray, not the uploaded text
            // itself.
            JSONArray jsonArray = JSONArray.parse(formElementValue);
            response = Response.status(HttpServletResponse.SC_OK).
                    entity(jsonArray.toString()).
                    cacheControl(noCache).
                    build();
        } catch (Exception e) {
            // Parse errors, including text that is not a JSON array, are reported as 500.
            return handleException(logger, methodName, e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            logger.traceExit(this, methodName);
        }
        return response;
    }
}
