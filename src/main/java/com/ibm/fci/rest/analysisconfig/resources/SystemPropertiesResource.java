/*
 * Serves system property records over REST under the system_property path: list all of them, or
 * read, create, replace and delete one by the stereotype in the URL. Each handler checks the
 * stereotype and calls the matching static SystemPropertyDAO method. Jackson turns records into
 * JSON, or request bodies into SystemPropertyPOJO, with JSON views choosing which properties are
 * written or read. Failures from parsing, the DAO or anything else are passed to throwException
 * with an HTTP status and a CFReason code, and writes answer 204 with no body.
 */
package com.ibm.fci.rest.analysisconfig.resources;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.config.SystemPropertyDAO;
import com.ibm.fci.dao.config.pojo.SystemPropertyJSONViews;
import com.ibm.fci.dao.config.pojo.SystemPropertyPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;
import com.ibm.fci.rest.annotations.InputClass;
import com.ibm.fci.rest.annotations.OutputClass;

import io.swagger.annotations.Api;

import java.net.HttpURLConnection;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST API for System Properties
 * 
 */
@Api(hidden=true)
@Path("/system_property")
public class SystemPropertiesResource extends AbstractResource {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nExample Compliance Suite PID 5900-A0H\n\nExample Compliance Suite, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	/**
	 * Fully qualified class name, given as the source class to every logger entering, exiting and
	 * CFReason log call in this resource.
	 */
	private static final String CLS = com.ibm.fci.rest.analysisconfig.resources.SystemPropertiesResource.class.getName();

	/**
	 * API to GET all system properties.
	 * A list of all system properties is returned to the caller.
	 * @return list of SystemProperty objects.
	 * @responseMessage 500 internal server error
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@OutputClass (value = "SystemPropertyPOJO", view = "SystemPropertyJSONViews.RecordView", list = true)
	public String getAllSystemProperties() { 
		
		String methodName = "getAllSystemProperties";
		
		// Stays empty if the DAO returns null, and the check near the end turns that into an empty
		// JSON array.
		String result = "";
		
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, "getAllSystemProperties");
		}

		List<SystemPropertyPOJO> ds = null;

		try{
			// Reads every record using the caller's locale from getRequestULocale; a DAOException
			// is handed to throwException as 500 INTERNAL_SERVER_ERROR without being logged here.
			ds = SystemPropertyDAO.getAllSystemProperties(getRequestULocale());
		}catch(DAOException e){
			throwException(CLS, "getAllSystemProperties", HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
		}
		
		if (ds != null ){
			ObjectMapper mapper = new ObjectMapper();
			// Serializing through RecordView writes only the properties Jackson includes for that
			// view, the same view named in the OutputClass annotation.
			ObjectWriter writer = mapper.writerWithView(SystemPropertyJSONViews.RecordView.class);

			try {
				result = writer.writeValueAsString(ds);
			} catch (JsonProcessingException e) {
				// A JSON writing error is logged with its message, then reported as 500 with the
				// generic reason and no message arguments.
				CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()}, _logger, CLS, "getAllSystemProperties");
				throwException(CLS, "getAllSystemProperties", HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
			}catch (Exception e) {
				// Any other failure while writing is also logged with its stack trace, which the
				// JSON case above leaves out, then reported as 500.
				CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, _logger, CLS, "getAllSystemProperties");
				throwException(CLS, "getAllSystemProperties", HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
			}

		}

		_logger.exiting(CLS, "getAllSystemProperties", result); 

		// A null list and an empty list both reach this branch: null leaves result as "", and an
		// empty list serializes to "[]". Either way NO_CONTENT is logged under methodName and the
		// caller gets "[]" rather than an empty body.
		if (result.length() == 0 || result.equals("[]")) {
			CFReason.NO_CONTENT.log(_logger, CLS, methodName);
			result = "[]";
		}

		return result;
	}

	
	/**
	 * API to GET the System Property for a given stereotype.
	 * The System Property for the given stereotype is returned to the caller.
	 * @param stereotype property stereotype
	 * @return SystemProperty object.
	 * @responseMessage 400 bad request
	 * @responseMessage 404 object not found
	 * @responseMessage 500 internal server error
	 */
	@GET
	@Path("/{stereotype}")
	@Produces({MediaType.APPLICATION_JSON})
	@OutputClass (value = "SystemPropertyPOJO", view = "SystemPropertyJSONViews.StereoTypeView", list = false)
	public String getSystemProperty(@PathParam("stereotype") String stereotype) { 

		String methodName = "getSystemProperty";

		String result = "";

		_logger.entering(CLS, "getSystemProperty", stereotype);

		// A stereotype of only whitespace, such as "   ", trims to length 0 and is rejected as a
		// missing argument with 400.
		if (stereotype == null || stereotype.trim().length() == 0) {
			throwException(CLS, "getSystemProperty", HttpURLConnection.HTTP_BAD_REQUEST, CFReason.MISSING_ARG, new Object[]{"stereotype"});
		}
		SystemPropertyPOJO ds = null;

		try{
			ds = SystemPropertyDAO.getSystemPropertyByStereoType(stereotype);
		}catch(DAOException e){
			throwException(CLS, "getSystemProperty", HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
		}
		
		if (ds != null ){
			// Unlike the list call, this mapper writes with no view, so every property Jackson can
			// see on the record is included.
			ObjectMapper mapper = new ObjectMapper();
			
			try {
				result = mapper.writeValueAsString(ds);
			} catch (JsonProcessingException e) {
				CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage()}, _logger, CLS, "getSystemProperty");
				throwException(CLS, "getSystemProperty", HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
			}catch (Exception e) {
				CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, _logger, CLS,"getSystemProperty");
				throwException(CLS, "getSystemProperty", HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
			}			
		}else{
			// A stereotype with no record gives 404 OBJECT_NOT_FOUND, with the stereotype as the
			// message argument.
			throwException(CLS, "getSystemProperty", HttpURLConnection.HTTP_NOT_FOUND, CFReason.OBJECT_NOT_FOUND, new Object[] {stereotype});
		}

		_logger.exiting(CLS, "getSystemProperty", result); 

		// A blank serialization logs NO_CONTENT and returns an empty string, not an empty JSON
		// object.
		if (result.trim().length() == 0) {
			CFReason.NO_CONTENT.log(_logger, CLS, methodName);
			result = "";
		}

		return result;
	}

	
	/**
	 * This API creates a new system property.
	 * 
	 * @param jsonData
	 *            JSON representation of the system property pojo to create.
	 * @param stereotype
	 *            Stereotype of the system property to create.
	 * @return Empty response on success
	 * @responseMessage 204 on success returning no data.
	 */
	@POST
	@Path("/{stereotype}")
	@Consumes({MediaType.APPLICATION_JSON})
	@InputClass (value = "AnalysisElementPOJO", view = "SystemPropertyJSONViews.CreateView")
	public Response postSystemProperty(String jsonData, @PathParam("stereotype") String stereotype) { 
		String methodName = "postSystemProperty";

		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, "postSystemProperty", new Object[] {stereotype, jsonData});
		}

		if (stereotype == null || stereotype.trim().length() == 0) {
			throwException(CLS, "postSystemProperty", HttpURLConnection.HTTP_BAD_REQUEST, CFReason.MISSING_ARG, new Object[]{"stereotype"});
		}

		ObjectMapper mapper = new ObjectMapper();

		SystemPropertyPOJO prop = null;

		try {
			// Only properties allowed in CreateView are bound from the body. A body holding just
			// null yields a null prop, so setStereotype on the next line throws a
			// NullPointerException, which the generic handler reports as 500.
			prop = mapper.readerWithView(SystemPropertyJSONViews.CreateView.class).withType(SystemPropertyPOJO.class).readValue(jsonData);

			// The stereotype from the URL is set after parsing, so it replaces any stereotype the
			// body carried.
			prop.setStereotype(stereotype);

			SystemPropertyDAO.insert(null, prop);

		} catch (JsonParseException e) {
			CFReason.JSON_ERROR.log(new Object[] {e.getLocalizedMessage()}, _logger, CLS, "postSystemProperty");
			throwException(CLS, "postSystemProperty", HttpURLConnection.HTTP_BAD_REQUEST, CFReason.JSON_ERROR, new Object[]{e.getLocalizedMessage()});

		} catch (JsonMappingException e) {
			CFReason.JSON_ERROR.log(new Object[] {e.getLocalizedMessage()}, _logger, CLS, "postSystemProperty");
			throwException(CLS, "postSystemProperty", HttpURLConnection.HTTP_BAD_REQUEST, CFReason.JSON_ERROR, new Object[]{e.getLocalizedMessage()});

		}catch (DAOInputException e){
			// Input errors from the DAO keep their own reason and arguments and are reported as
			// 400.
			throwException(CLS, "postSystemProperty", HttpURLConnection.HTTP_BAD_REQUEST, e.getReason(), e.getArgs());
		}catch (DAOException e) {
			// The reason is matched by its string form. A too-large input gives 500
			// DATABASE_INPUT_TOO_LARGE_ERROR with SystemProperty as its argument, and any other
			// DAO failure gives a generic 500.
			if(e != null && e.getReason() != null && (e.getReason().toString().equals("DATABASE_INPUT_TOO_LARGE_ERROR"))){
				throwException(CLS, "postSystemProperty", HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.DATABASE_INPUT_TOO_LARGE_ERROR, new Object[]{"SystemProperty"});
			}else{
				throwException(CLS, "postSystemProperty", HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
			}
		}catch (RestException e){
			// RestException is rethrown unchanged so the catch-all below does not replace its
			// status with a generic 500.
			throw e;
		}catch (Exception e){
			CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, "postSystemProperty");
			throwException(CLS, "postSystemProperty", HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
		}finally{
			// Runs on success and on every failure path, and unlike the entry log it is not
			// guarded by the FINER check.
			_logger.exiting(CLS, "postSystemProperty");
		}


		// Success answers 204 with no body.
		return Response.noContent().build();
	}

	/**
	 * This API updates the system property with the given stereotype.
	 * 
	 * @param jsonData JSON representation of the system property.
	 * @param stereotype
	 *            Stereotype of the system property to update.
	 * @return Empty response on success
	 * @responseMessage 204 on success returning no data.
	 */    
	@PUT
	@Path("/{stereotype}")
	@Consumes({MediaType.APPLICATION_JSON})
	@InputClass (value = "SystemPropertyPOJO", view = "SystemPropertyJSONViews.UpdateView")
	public Response putSystemProperty(String jsonData, @PathParam("stereotype") String stereotype) { 
		String methodName = "putSystemProperty";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, "putSystemProperty", new Object[] {stereotype, jsonData});
		}

		if (stereotype == null || stereotype.trim().length() == 0) {
			throwException(CLS, "putSystemProperty", HttpURLConnection.HTTP_BAD_REQUEST, CFReason.MISSING_ARG, new Object[]{"stereotype"});
		}

		ObjectMapper mapper = new ObjectMapper();

		SystemPropertyPOJO prop = null;
		try {
			// Same flow as create, but bound through UpdateView and stored with update, so the URL
			// stereotype again overrides the one in the body.
			prop = mapper.readerWithView(SystemPropertyJSONViews.UpdateView.class).withType(SystemPropertyPOJO.class).readValue(jsonData);

			prop.setStereotype(stereotype);
			
			SystemPropertyDAO.update(prop);

		} catch (JsonParseException e) {
			CFReason.JSON_ERROR.log(new Object[] {e.getLocalizedMessage()}, _logger, CLS, "putSystemProperty");
			throwException(CLS, "putSystemProperty", HttpURLConnection.HTTP_BAD_REQUEST, CFReason.JSON_ERROR, new Object[]{e.getLocalizedMessage()});

		} catch (JsonMappingException e) {
			CFReason.JSON_ERROR.log(new Object[] {e.getLocalizedMessage()}, _logger, CLS, "putSystemProperty");
			throwException(CLS, "putSystemProperty", HttpURLConnection.HTTP_BAD_REQUEST, CFReason.JSON_ERROR, new Object[]{e.getLocalizedMessage()});
		}catch (DAOInputException e){
			throwException(CLS, "putSystemProperty", HttpURLConnection.HTTP_BAD_REQUEST, e.getReason(), e.getArgs());
		} catch (DAOException e) {
 			// No reason is inspected here, so every DAO failure, including a too-large input,
 			// becomes a generic 500.
 			throwException(CLS, "putSystemProperty", HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
		}catch (RestException e){
			throw e;	
		}catch (Exception e){
			CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, "putSystemProperty");
			throwException(CLS, "putSystemProperty", HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
		}finally{
			_logger.exiting(CLS, "putSystemProperty");
		}


		return Response.noContent().build();	
	}

	
	/**
	 * This API deletes the system property with the given stereotype.
	 * 
	 * @param stereotype
	 *            Stereotype of the system property to delete.
	 * @return Empty response on success.
	 * @responseMessage 204 on success returning no data.
	 */
	@DELETE
	@Path("/{stereotype}")
	public Response deleteSystemProperty(@PathParam("stereotype") String stereotype) { 
		String methodName = "deleteSystemProperty";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, "deleteSystemProperty", stereotype);
		}


		if (stereotype == null || stereotype.trim().length() == 0) {
			throwException(CLS, "deleteSystemProperty", HttpURLConnection.HTTP_BAD_REQUEST, CFReason.MISSING_ARG, new Object[]{"stereotype"});
		}

		try {
			// The stereotype from the path goes straight to the DAO, and the handler answers 204
			// whenever the DAO returns without throwing.
			SystemPropertyDAO.delete(null, stereotype);

		} catch (DAOException e) {
			throwException(CLS, "deleteSystemProperty", HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
		}catch (RestException e){
			throw e;	
		}catch (Exception e){
			CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, "deleteSystemProperty");
			throwException(CLS, "deleteSystemProperty", HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
		}finally{
			_logger.exiting(CLS, "deleteSystemProperty");
		}


		return Response.noContent().build();
	}

}
