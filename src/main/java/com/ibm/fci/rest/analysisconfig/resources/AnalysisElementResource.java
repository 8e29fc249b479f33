/*
 * Serves JSON endpoints under /analysis_element to create, read, update, delete and filter
 * analysis elements, and to change the state of a deployed version. Each handler follows the same
 * path. It logs entry, parses any request body with a new Jackson ObjectMapper, and calls a static
 * AnalysisElementDAO or DeploymentMetadataDAO method. It then serializes the result with a JSON
 * view that limits which fields are written. Failures are mapped to HTTP codes through the
 * inherited throwException: malformed JSON and DAO input errors give 400, and other DAO errors and
 * unexpected exceptions give 500. No state is kept between calls.
 */
package com.ibm.fci.rest.analysisconfig.resources;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.config.AnalysisElementDAO;
import com.ibm.fci.dao.config.DeploymentMetadataDAO;
import com.ibm.fci.dao.config.pojo.AnalysisElementJSONViews;
import com.ibm.fci.dao.config.pojo.AnalysisElementPOJO;
import com.ibm.fci.dao.config.pojo.DeploymentMetadataPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;
import com.ibm.fci.rest.annotations.InputClass;
import com.ibm.fci.rest.annotations.OutputClass;

import io.swagger.annotations.Api;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Api(hidden = true)
@Path("/analysis_element")
public class AnalysisElementResource extends AbstractResource {
	
	public static final String COPYRIGHT = 
	"\n\nLicensed Materials - Property of IBM\n\n" +
	"IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" + 
	"IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
	"(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" +
	"US Government Users Restricted Rights - Use, duplication or\n" +
	"disclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

	/**
	 * Class name passed as the source class to every logger entering, exiting and reason-log call
	 * in this resource.
	 */
	private static final String CLS = AnalysisElementResource.class.getName();

	/**
	 * Gets the analysis element by ID.
	 * 
	 * @param aeId the analysis element ID
	 * @return the analysis element
	 */

	@GET
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value="AnalysisElementPOJO", view="AnalysisElementJSONViews.DefaultView")
	public String getAnalysisElement(@PathParam("id") long aeId) {
		String methodName = "getAnalysisElement";

		_logger.entering(CLS, methodName, aeId);
		
		String result = "";
		AnalysisElementPOJO ae = null;
		
		// Get the AE:
		
		try {
			// Passes the request's locale to the DAO along with the ID. A null result, not an
			// exception, means no element has this ID and leads to the 404 below.
			ae = AnalysisElementDAO.get(getRequestULocale(), aeId);
		} catch (DAOException e) {
			throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		
		// Write it to a string and return the results:
		
		if (ae != null) {
			ObjectMapper mapper = new ObjectMapper();
			// Serializes with DefaultArrayView, so only the fields enabled for that view are
			// written; changing the view changes the response shape that clients see.
			ObjectWriter writer = mapper.writerWithView(AnalysisElementJSONViews.DefaultArrayView.class);
			
			try {
				result = writer.writeValueAsString(ae);
			}catch (Exception e) {
				CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
				throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
			}
		}else {
			// The unknown ID is echoed as the single message argument. For example, a request for
			// /analysis_element/42 with no match reports "42".
			throwException(CLS, methodName, 404, CFReason.OBJECT_NOT_FOUND, new Object[] { String.valueOf(aeId) });
		}
		// Reached with the serialized element in result; the exiting record logs the full JSON
		// string.
		_logger.exiting(CLS, methodName, result);
		return result;
	}
	
	
	/**
	 * Service to update the state of a deployed analysis. The caller must provide both
	 * the version to be updated and the new state.
	 * 
	 * @param jsonData POJO for state change
	 * @param aeId the analysis element ID of the version to be updated
	 * @return an OK response on success
	 */
    @PUT
    @Path("/{id}/state")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateState(String jsonData, @PathParam("id") long aeId){
        String methodName = "updateState";
        // entering logs at FINER, and checking the level first avoids building the argument array
        // when that level is off.
        if (_logger.isLoggable(Level.FINER)) {
        	_logger.entering(CLS, methodName, new Object[] { aeId, jsonData});
        }
        
        try {
        	ObjectMapper mapper = new ObjectMapper();
        	// Reads the body as an untyped map, so Jackson picks the value types itself: small
        	// integers arrive as Integer, larger ones as Long and quoted numbers as String. The
        	// branches below accept all three.
        	HashMap<String, Object> data = (HashMap<String, Object>)mapper.readValue(jsonData, HashMap.class);
        	
        	// Read the inputs, do basic validations:
        	
        	Long version = null;
        	// For example, {"version": 5, "state": "x"} gives Integer 5 and then version 5L, and
        	// "version": "5" is parsed by Long.valueOf to 5L. "version": "v5" fails parsing and
        	// returns 400 with "v5" as the argument. A fractional number or any other type leaves
        	// version null.
        	if (data.get("version") instanceof Integer) {
        		version = ((Integer) data.get("version")).longValue();
        	} else if (data.get("version") instanceof String) {
        		try {
        			version = Long.valueOf((String)data.get("version"));
        		} catch (Exception e) {
        			throwException(CLS, methodName, 400, CFReason.INVALID_ANALYSIS_VERSION, new String [] {(String) data.get("version")});
        		}
        	} else if (data.get("version") instanceof Long) {
        		version = (Long)data.get("version");
        	}
        	
        	// A state that is present but is not a JSON string fails this cast with
        	// ClassCastException, which falls to the last catch and yields 500.
        	String state = (String)data.get("state");
        	// The body must hold exactly the two keys version and state. A body such as
        	// {"version":5,"state":"x","note":1} has size 3 and is rejected with 400, even though
        	// both required values are present.
        	if (data.size() != 2 || version == null || state == null) {
        		throwException(CLS, methodName, 400, CFReason.INVALID_ANALYSIS_STATE_PARAMETERS);
        	}
        	
        	// Update the state in the database
        	
    		DeploymentMetadataPOJO dm = DeploymentMetadataDAO.setState(version, state);
    		// A null from setState is reported as 400 with an empty argument list.
    		if (dm == null) {
    			throwException(CLS, methodName, 400, CFReason.UNKNOWN_ERROR, new String [] {});
    		}
    		
        } catch (com.fasterxml.jackson.core.JsonParseException e) {
        	// Syntax errors in the body are logged and returned as 400, with the parser's message
        	// as the argument.
        	CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, _logger, CLS, methodName);
            throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
        }  catch ( JsonMappingException e) {
        	CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, _logger, CLS, methodName);
            throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
        }  catch ( DAOInputException e) {
            // DAOInputException carries its own reason and arguments, which are passed on
            // unchanged with status 400. It is caught ahead of DAOException, so it still yields
            // 400 if it is also a DAOException.
            throwException(CLS, methodName, 400, e.getReason(), e.getArgs());
        } catch ( DAOException e) { 
            throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
        } catch (RestException re) {
            // A RestException raised inside the try is passed on unchanged, so the generic handler
            // below does not replace its status with 500.
            throw re;
        } catch (Exception e) {
        	CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
            throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
        }
    	// Success returns 200 with an empty body; the metadata returned by setState is not sent
    	// back.
    	return Response.ok().build();
    }
	
	
	/**
	 * Update an existing metadata for an analysis.
	 *
	 * @param jsonData the metadata JSON
	 * @param aeId the ID of the analysis element being updated
	 * @return the updated metadata JSON
	 */

    @PUT
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @InputClass(value = "AnalysisElementPOJO")
	@OutputClass(value="AnalysisElementPOJO", view="AnalysisElementJSONViews.DefaultView")
    public String putAnalysisElement(String jsonData, @PathParam("id") long aeId){
        String methodName = "putAnalysisElement";
        if (_logger.isLoggable(Level.FINER)){
        	_logger.entering(CLS, methodName, new Object[] { jsonData, aeId });
        }
        
        String result = "";
        ObjectMapper mapper = new ObjectMapper();
        AnalysisElementPOJO ae = null;
        
        try {
        	// Read the inputs:
        	
        	ae = mapper.readValue(jsonData,AnalysisElementPOJO.class);
        	// The ID from the path overrides any id in the body, so the update targets the element
        	// named in the URL.
        	ae.setId(aeId);
         	
        	// Update the element in the database
        	
    		ae = AnalysisElementDAO.update(ae);
    		
            // The response is the object returned by update, written with TerseView rather than
            // the view used by the GET handlers.
            ObjectWriter writer = mapper.writerWithView(AnalysisElementJSONViews.TerseView.class);
            try {
                result = writer.writeValueAsString(ae);
            } catch (Exception e) {
                // A serialization failure here is reported as 500 with UNKNOWN_ERROR and the
                // exception message. The outer catch-all instead uses INTERNAL_SERVER_ERROR with
                // no argument.
                throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 500, CFReason.UNKNOWN_ERROR, new String[] {e.getLocalizedMessage()});
            }
        } catch (com.fasterxml.jackson.core.JsonParseException e) {
        	CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, _logger, CLS, methodName);
            // The errors in this method pass the JSON media type to throwException, unlike those
            // in getAnalysisElement and updateState.
            throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 400, CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
        }  catch ( JsonMappingException e) {
        	CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, _logger, CLS, methodName);
            throwException(CLS, methodName,  MediaType.APPLICATION_JSON_TYPE, 400, CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
        }  catch ( DAOInputException e) {
            // The DAO's own reason and arguments are returned with 400. This clause comes ahead of
            // DAOException so that input errors are not reported as 500.
            throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 400, e.getReason(), e.getArgs());
        } catch ( DAOException e) { 
            throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 500, CFReason.INTERNAL_SERVER_ERROR);
        } catch (RestException re) {
            throw re;
        } catch (Exception e) {
        	CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
            throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 500, CFReason.INTERNAL_SERVER_ERROR);
        }
        
        _logger.exiting(CLS, methodName, result);
    	return result;
    }
    
    /**
	 * Insert a new analysis element (new metadata and analysis JSON objects).
	 *
	 * @param jsonData the metadata JSON to insert
	 * @return the inserted metadata JSON
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@InputClass(value = "AnalysisElementPOJO")
	@OutputClass(value = "AnalysisElementPOJO", view = "AnalysisElementJSONViews.DefaultView")
	public String postAnalysisElement(String jsonData){
		String methodName = "postAnalysisElement";
		_logger.entering(CLS, methodName, jsonData);

		String result = "";
		
        ObjectMapper mapper = new ObjectMapper();
        AnalysisElementPOJO ae = null;
        
        try {
        	// Read the inputs:
        	
        	ae = mapper.readValue(jsonData,AnalysisElementPOJO.class);
       	
        	// Insert the element into the database
        	
        	AnalysisElementDAO.insert(ae);
        	    		
            // The response is serialized from the same object that was passed to insert, not from
            // a value returned by it. It therefore shows the body as parsed, plus any changes
            // insert made to that object.
            ObjectWriter writer = mapper.writerWithView(AnalysisElementJSONViews.DefaultArrayView.class);
            try {
                result = writer.writeValueAsString(ae);
            } catch (Exception e) {
                throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 500, CFReason.UNKNOWN_ERROR, new String[] {e.getLocalizedMessage()});
            }
        } catch (com.fasterxml.jackson.core.JsonParseException|JsonMappingException e) {
        	// Both syntax errors and mapping failures, such as a field value whose type does not
        	// fit AnalysisElementPOJO, give 400 with Jackson's message.
        	CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, _logger, CLS, methodName);
            throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 400, CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
        }  catch ( DAOInputException e) {
            throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 400, e.getReason(), e.getArgs());
        } catch (DAOException e) {
            // Unlike the other error paths in this method, the DAO failure is raised without the
            // JSON media type argument.
            throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);  
        } catch (RestException re) {// RestException needs to be on top of Exception
            throw re;
        } catch (Exception e) {
        	CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
            throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 500, CFReason.INTERNAL_SERVER_ERROR);
        }
		_logger.exiting(CLS, methodName, result);
		return result;
	}

    
	/**
	 * Service to return a list of analysis elements, filtered by the given criteria.
	 * 
	 * @param stateStereoType the state to filter the search on
	 * @param systemStereoType the system type to filter the search on
	 * @param actionType the action type to filter the search on
	 * @param actionValue the action value to filter the search on
	 * @return a JSON array of elements that meet the criteria
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value="AnalysisElementPOJO", view="AnalysisElementJSONViews.DefaultView", list=true)
	public String getAnalysisElement(@QueryParam("state") String stateStereoType, @QueryParam("systemType") String systemStereoType,
			@QueryParam("actionType") Long actionType, @QueryParam("actionValue") Long actionValue) {
		String methodName = "getAnalysisElement";

		_logger.entering(CLS, methodName, new Object[] { stateStereoType, systemStereoType, actionType, actionValue });
		
		String result = "";
				
		try {
	        ObjectMapper mapper = new ObjectMapper();
	        // Every filter is optional. An absent query parameter arrives as null and is passed to
	        // the DAO unchanged, so a request with no parameters hands four nulls to the DAO. A
	        // non-numeric actionType or actionValue fails JAX-RS parameter conversion, and this
	        // method is not invoked.
	        List<AnalysisElementPOJO> elements = AnalysisElementDAO.get(getRequestULocale(), stateStereoType, systemStereoType, actionType, actionValue);

	        // SummaryView limits each element in the array to that view's fields. An empty list is
	        // written as [].
	        ObjectWriter writer = mapper.writerWithView(AnalysisElementJSONViews.SummaryView.class);
            result = writer.writeValueAsString(elements);
		
	    } catch (com.fasterxml.jackson.core.JsonParseException e) {
        	CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, _logger, CLS, methodName);
            throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
        }  catch ( JsonMappingException e) {
        	CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, _logger, CLS, methodName);
            throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
        } catch ( DAOException e) { 
            throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
        }  catch (Exception e) {
        	CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
            throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
        } 
		_logger.exiting(CLS, methodName, result);
		return result;
	}
	
	
	/**
	 * Deletes an analysis element.
	 * 
	 * @param analysisElementID the ID of the analysis element to delete
	 * @return code 204 on success, an error status otherwise
	 */
	@DELETE
	@Path("/{id}")
	public Response deleteAnalysisElement(@PathParam("id") Long analysisElementID) 
	{
		String methodName = "deleteAnalysisElement";
		
		// Only entry is logged, and only when FINER is enabled; this method writes no exiting
		// record.
		if(_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, methodName, analysisElementID);
		try {
			// The DAO reports a refused delete as false rather than as an exception. The 400 sent
			// back says the element must be in submitted deployment status to be deleted.
			boolean deleted = AnalysisElementDAO.delete(analysisElementID); 		
			if(deleted)
				return Response.noContent().build();
			else
				throwException(CLS, methodName, 400, CFReason.DELETE_FAILED, new String[] {"Deployment status should be in :submitted to be eligible for delete."});	   //enter analysis in submitted state to delete.	
			
		} catch (DAOException e) {
			// A storage failure during the delete is returned as 500 without the DAO's details.
			throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		
		return Response.noContent().build();
	}
	
}
