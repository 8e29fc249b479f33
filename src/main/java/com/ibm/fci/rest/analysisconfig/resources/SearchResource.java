/*
 * Runs a filtered search over analysis elements. A POST to /search carries the criteria as JSON,
 * which is bound to AnalysisElementSearchCriteriaPOJO and passed to AnalysisElementSearchDAO. The
 * resulting list is written back with DefaultArrayWithoutLookupView. Errors map to HTTP codes in
 * one chain of catch clauses: bad JSON and CFException give 400, while DAO and other failures give
 * 500. One ObjectMapper is created per request and is used both to read the criteria and to write
 * the results.
 */
package com.ibm.fci.rest.analysisconfig.resources;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.ibm.fci.CFException;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.config.AnalysisElementSearchDAO;
import com.ibm.fci.dao.config.pojo.AnalysisElementJSONViews;
import com.ibm.fci.dao.config.pojo.AnalysisElementPOJO;
import com.ibm.fci.dao.config.pojo.AnalysisElementSearchCriteriaPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.annotations.InputClass;
import com.ibm.fci.rest.annotations.OutputClass;

import io.swagger.annotations.Api;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Api(hidden = true)
@Path("/search")
public class SearchResource extends AbstractResource {
	
	
	public static final String COPYRIGHT = 
	"\n\nLicensed Materials - Property of IBM\n\n" +
	"IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" + 
	"IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
	"(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" +
	"US Government Users Restricted Rights - Use, duplication or\n" +
	"disclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

	/**
	 * Source class name for this resource's log records.
	 */
	private static final String CLS = SearchResource.class.getName();
	
    /**
     * Returns a filtered set of analysis elements based on the given search criteria.
     *
     * @param         jsonData  the filter JSON for analysis elements
     * @return        the JSON array of analysis elements
     */

	  @POST
	     @Produces(MediaType.APPLICATION_JSON)
	     @Consumes(MediaType.APPLICATION_JSON)
	 @InputClass(value = "AnalysisElementSearchCriteriaPOJO")
	 @OutputClass(value = "AnalysisElementPOJO", view = "AnalysisElementJSONViews.DefaultArrayWithoutLookupView", list = true)
	    public String postAnalysisConfigSearch(String jsonData){
	         String methodName = "postAnalysisConfigSearch";
	         // entering is called without a level check, so the whole request body is handed to
	         // the logger on every call. It is written only when FINER is enabled.
	         _logger.entering(CLS, methodName, jsonData);

	         String result = "";
	   
	         try {
	             ObjectMapper mapper = new ObjectMapper();
	         // The criteria are bound to a typed POJO. A body whose fields cannot be bound to that
	         // class raises JsonMappingException and returns 400 before the DAO is called.
	         AnalysisElementSearchCriteriaPOJO search = mapper.readValue(jsonData, AnalysisElementSearchCriteriaPOJO.class);
	          List<AnalysisElementPOJO> elements = AnalysisElementSearchDAO.getAnalysisElements(search);
	               				
			// This view differs from the ones the /analysis_element endpoints use and matches the
			// view named in the OutputClass annotation.
			ObjectWriter writer = mapper.writerWithView(AnalysisElementJSONViews.DefaultArrayWithoutLookupView.class);
		     result = writer.writeValueAsString(elements);  
	               			      	     
	         } catch (com.fasterxml.jackson.core.JsonParseException e) {
	         	// JsonParseException covers malformed JSON syntax, while JsonMappingException
	         	// covers well-formed JSON that cannot be bound. Both give 400 with Jackson's
	         	// message as the argument.
	         	CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, _logger, CLS, methodName);
	             throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
	         }  catch ( JsonMappingException e) {
	         	CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, _logger, CLS, methodName);
	             throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
	         } catch ( DAOException e) { 
	             // Caught ahead of CFException, so a DAOException is answered with 500 even if it
	             // is also a CFException.
	             throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);                  
	         } catch (CFException ce) { 
	             // Any other CFException is reported as 400 with NO_VALID_DEPLOYMENT_LOOKUP, and
	             // its own message is not passed on to the caller.
	             throwException(CLS, methodName, 400, CFReason.NO_VALID_DEPLOYMENT_LOOKUP);
	         } catch (Exception e) {
	         	CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
	             throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
	         }
	         // An empty result list is written as [], and that string is both logged in the
	         // exiting record and returned.
	         _logger.exiting(CLS, methodName, result);
	         return result;
	     }
	  
}
