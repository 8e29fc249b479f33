/*
 * Serves the /assignments endpoints that create, update, delete, read and search assignments.
 * Storage work goes to AssignmentsController or AssignmentDAO, and results are turned into JSON by
 * RestUtil.toJson. After a successful create, update or delete, the endpoint registers an
 * assignment event under a fresh transaction id. When a folio is involved, it also registers a
 * folio "update" event carrying the folio loaded by getFolio, then calls publishRegisteredEvents
 * with that id. Errors become HTTP statuses through throwException: input and JSON problems give
 * 400, other failures 500.
 */
package com.ibm.fci.rest.folio.resources;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFException;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.TimeRange;
import com.ibm.fci.dao.assignment.pojo.Assignment;
import com.ibm.fci.dao.assignments.AssignmentDAO;
import com.ibm.fci.dao.assignments.AssignmentsController;
import com.ibm.fci.dao.common.pojo.SearchResponse;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folios.FolioDAO;
import com.ibm.fci.dao.generic.CFMultivaluedMap;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.folio.extensions.ExtensionFactory;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;
import com.ibm.fci.rest.RestUtil;

import io.swagger.annotations.Api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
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
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

@Api(hidden=true)
@Path("/assignments")
public class AssignmentsResource extends AbstractResource 
{
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nExample Compliance Suite PID 5900-A0H\n\nExample Compliance Suite, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";
	private static final String CLS = AssignmentsResource.class.getName();
	/**
	 * Static DAO shared by all requests; only getFolio uses it, to load the folio attached to an
	 * assignment for folio events.
	 */
	private static final FolioDAO folioDao = new FolioDAO();
	/**
	 * Translates public sortBy values into the column names that AssignmentDAO.get sorts on. An
	 * unknown sortBy, such as "name", yields a null sort field rather than an error.
	 */
	private static final Map<String, String> sortMapping = new HashMap<String, String>(15);
	static {
		sortMapping.put("assignee", "ASSIGNEE");
		sortMapping.put("dueDate", "DUE_TIMESTAMP");
		sortMapping.put("lastUpdate", "TIMESTAMP");
		sortMapping.put("type", "ASSIGNMENT_TYPE_ID");
		sortMapping.put("priority", "ASSIGNMENT_PRIORITY_TYPE_ID");
		sortMapping.put("id", "ASSIGNMENT_ID");
	}
	
	/** Create an ad hoc assignment.
	 */
	@POST
	@Consumes("application/json")
	@Produces("application/json")
	public Response postAdHocAssignment(String data)
	{
		String methodName = "postAssignment";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object []{data});
		}
		
		String result = null;
		try 
		{
			ObjectMapper mapper = new ObjectMapper();
			// Jackson binds the raw body to an Assignment. Malformed JSON raises
			// JsonParseException and a field or type mismatch raises JsonMappingException; both
			// are reported as 400 below.
			Assignment assignment = mapper.readValue(data, Assignment.class);
			// The creating user comes from the authenticated principal. The returned assignment
			// replaces the parsed one, so the JSON and the events use the stored values, including
			// its id.
			assignment = AssignmentsController.createAssignment(getRequestULocale(), assignment, this.httpRequest.getUserPrincipal().getName());
			// The response JSON is built before any event is registered, so it does not depend on
			// the publishing steps.
			result = RestUtil.toJson(sec, httpHeaders, assignment);

			// Generate outbound message
			UUID transactionId = UUID.randomUUID();
			// Registered under the same transaction id as the optional folio event, so a single
			// publishRegisteredEvents call below covers both.
			ExtensionFactory.getPublishExtension().registerAssignment("create", assignment.getId(), assignment.getAssignee(), transactionId);

			// If assignment relates to a folio, fire folio update event
			if (assignment.getFolioId() != null) {
				Folio folio = getFolio(assignment.getFolioId());
				ExtensionFactory.getPublishExtension().registerFolioEvent("update", assignment.getFolioId(), folio, null, transactionId);
			}

			// Must run after every registration for this transaction id; an event registered later
			// under the same id would not be part of this call.
			ExtensionFactory.getPublishExtension().publishRegisteredEvents(transactionId);
		} 
		catch (DAOInputException e) {
			// Input errors keep the DAO's own reason and arguments, so the client sees the
			// specific validation message.
			throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 400, e.getReason(), e.getArgs());
		}
		catch (DAOException e) {
			throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		catch(JsonParseException e) {
			// Logged with the parser's message, which is also passed back as the argument of the
			// 400 response.
			CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 400, CFReason.JSON_ERROR, new Object[]{e.getLocalizedMessage() });
		} 
		catch (JsonMappingException e) {
			CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 400, CFReason.JSON_ERROR, new Object[]{e.getLocalizedMessage() });
		} 
		catch (Exception e) {
			// Catches everything not handled above, including exceptions from the publish
			// extension that occur after the assignment was already created.
			throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		_logger.exiting(CLS, methodName, result);
		return Response.ok(result).build();
	}

	/**
	 * Updates assignment id from an optional JSON body and the optional complete and read flags.
	 * Returns the updated assignment as JSON, or 404 when the controller returns null.
	 */
	@PUT
	@Path("/{id}")
	@Produces("application/json")
	public Response updateAssignment(@PathParam("id") Long id, @QueryParam("complete") Integer complete, @QueryParam("read") Integer read, String data)
	{
		String methodName = "updateAssignment";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object []{id, complete, read, data});
		}
		Response response = null;
		try 
		{	
			// Get the assignment prior to the update. We need to see if the "assignee" has changed.
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("ASSIGNMENT_ID", id);
			// The prior state is read before the update so the assignee and folio can be compared
			// afterwards; the first entry of the search response is used.
			SearchResponse<Assignment> assignments = AssignmentDAO.get(getRequestULocale(), parameters);
			Assignment previousAssignment = (assignments != null) ? assignments.get(0) : null;
			
			Assignment assignment = null;
			// A blank body leaves assignment null, so the controller receives only the id and the
			// flags.
			if(!StringUtils.isBlank(data)) {
				ObjectMapper mapper = new ObjectMapper();
				assignment = mapper.readValue(data, Assignment.class);
			}
			// Each flag is tri-state. An absent parameter stays null, 0 becomes FALSE and any
			// other integer TRUE; for example read=2 gives TRUE and complete=0 gives FALSE.
			Boolean bRead =   (read     == null) ? null : ((read.intValue() == 0)     ? Boolean.FALSE : Boolean.TRUE);
			Boolean bComplete=(complete == null) ? null : ((complete.intValue() == 0) ? Boolean.FALSE : Boolean.TRUE);
			assignment = AssignmentsController.updateAssignment(getRequestULocale(), id, assignment, bRead, bComplete);
			if (assignment != null) 
			{	
				String result = RestUtil.toJson(sec, httpHeaders, assignment);
				// Generate outbound message
				UUID transactionId = UUID.randomUUID();
				// When the assignee changed, an extra update event is registered for the previous
				// assignee. Reassigning from user A to user B registers events for A and then B
				// under one transaction id.
				if (previousAssignment != null && !assignment.getAssignee().equals(previousAssignment.getAssignee())) {
					ExtensionFactory.getPublishExtension().registerAssignment("update", previousAssignment.getId(), previousAssignment.getAssignee(), transactionId);
				}
				ExtensionFactory.getPublishExtension().registerAssignment("update", assignment.getId(), assignment.getAssignee(), transactionId);
				// If assignment relates to a folio, fire folio update event
				if ((assignment.getFolioId() != null) || ((previousAssignment.getFolioId() != null && assignment.getFolioId() == null))) {
					// The current folio id takes priority. If the update moved the assignment
					// between two folios, only the new folio gets an event.
					Long folioId = assignment.getFolioId() != null ? assignment.getFolioId() : previousAssignment.getFolioId();
					Folio folio = getFolio(folioId);
					ExtensionFactory.getPublishExtension().registerFolioEvent("update", folioId, folio, null, transactionId);
				}
				ExtensionFactory.getPublishExtension().publishRegisteredEvents(transactionId);
				response = Response.ok(result).build();
			}
			else {
				response = Response.status(Response.Status.NOT_FOUND).build();   // Assume "not found".
			}
		} 
		catch (DAOInputException e) {
			throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 400, e.getReason(), e.getArgs());
		}
		catch (DAOException e) {
			throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		catch(JsonParseException e) {
			CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 400, CFReason.JSON_ERROR, new Object[]{e.getLocalizedMessage() });
		} 
		catch (JsonMappingException e) {
			CFReason.JSON_ERROR.log(new Object[]{e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 400, CFReason.JSON_ERROR, new Object[]{e.getLocalizedMessage() });
		} 
		catch (Exception e) {
			throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		
		
		_logger.exiting(CLS, methodName, response);
		return response;
	}

	/** Delete an assignment*/
	@DELETE
	@Path("/{id}")
	@Produces("application/json")
	public Response deleteAssignment(@PathParam("id") Long id)
	{
		String methodName = "deleteAssignment";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object []{id});
		}
		Response response = null;
		try 
		{
			// The assignment is read before deletion because its id, assignee and folio id are
			// needed for the events published after the delete.
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("ASSIGNMENT_ID", id);
			SearchResponse<Assignment> assignments = AssignmentDAO.get(getRequestULocale(), parameters);
			Assignment assignment = null;
			assignment = assignments != null ? assignments.get(0) : null;
			
			// The deleting user is passed from the authenticated principal.
			AssignmentsController.deleteAssignment(getRequestULocale(), id, this.httpRequest.getUserPrincipal().getName());
			// The 204 response is prepared before publishing, but an exception while publishing
			// still reaches the catch blocks and replaces it with an error.
			response = Response.noContent().build();
			
			// Events are published only when the lookup found the assignment beforehand.
			if (assignment != null) {
				// Generate outbound message
				UUID transactionId = UUID.randomUUID();
				ExtensionFactory.getPublishExtension().registerAssignment("delete", assignment.getId(), assignment.getAssignee(), transactionId);

				if (assignment.getFolioId() != null) {
					Long folioId = assignment.getFolioId();
					Folio folio = getFolio(folioId);
					ExtensionFactory.getPublishExtension().registerFolioEvent("update", folioId, folio, null, transactionId);
				}

				ExtensionFactory.getPublishExtension().publishRegisteredEvents(transactionId);
			}
			
		} 
		catch (DAOInputException e) {
			throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 400, e.getReason(), e.getArgs());
		}
		catch (DAOException e) {
			throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		catch (Exception e) {
			throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 500, CFReason.INTERNAL_SERVER_ERROR);
		}

		_logger.exiting(CLS, methodName, response);
		return response;
	}
	

	/**
	 * Retrieves a single assignment by its id
	 * @param assignmentId The id of the assignment to retrieve
	 * 
	 * @return a response object whose body will contain the JSON representation of the assignment, or 404 if it is not found
	 *
	 * @throws RestException when there is a system error or invalid parameters
	 */
	@GET
	@Path("/{id}")
	@Produces("application/json")
	public Response getAssignment(@PathParam("id") Long assignmentId) 
	{
		String methodName = "getAssignment";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[]{assignmentId});
		}
		Response result = null;
		try 
		{
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("ASSIGNMENT_ID", assignmentId);
			SearchResponse<Assignment> assignments = AssignmentDAO.get(getRequestULocale(), parameters);
			// A null search response yields a null assignment, and that is reported as 404 below.
			Assignment assignment = (assignments != null) ? assignments.get(0) : null;
			if (assignment != null) {
				result = Response.ok(RestUtil.toJson(sec, httpHeaders, assignment)).build();
			}
			else {
				result = Response.status(Response.Status.NOT_FOUND).build();
			}
		}
		catch(RestException e) {
			// RestException is rethrown unchanged so it keeps its status instead of being caught
			// by the generic 500 handler.
			throw e;
		}
		catch (DAOInputException e) {
			throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 400, e.getReason(), e.getArgs());
		}
		catch (DAOException e) {
			throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 500,  CFReason.INTERNAL_SERVER_ERROR);
		}
		catch (Exception e) {
			throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		
		_logger.exiting(CLS, methodName);
		return result;
	}
	

	/**
	 * Searches for assignments matching the given filters. If no filter is given, the calling user is used as assignee.
	 * 
	 * @param folioId Id of the folio the assignments belong to, or null
	 * @param assignee The assignees to filter by, or null
	 * @param isComplete The completion flag to filter by, or null
	 * @param requester The requester to filter by, or null
	 * @param dueDate A single due date/time or a comma-separated date/time range; blank matches no due date
	 * @param sortBy The field to sort by
	 * @param qpAscending "1" to sort ascending; ascending is also used when absent
	 * @param qpCount The number of items to return
	 * @param qpOffset The offset of the first item to return
	 * 
	 * @return A response object whose body will contain JSON representations of matched objects
	 *
	 * @throws RestException when there is a system error or invalid search parameters
	 */
	@GET
	@Produces("application/json")
	public Response getAssignments( 
			  @QueryParam("folioId")                   Long folioId
			, @QueryParam("assignee")                  List<String> assignee
			, @QueryParam("complete")                  Integer isComplete
			, @QueryParam("requester")                 String requester
			, @QueryParam("dueDate")                   String dueDate			// single time or comma-separated date/time range
			, @QueryParam("sortBy")                    String sortBy
			, @QueryParam("ascending")   			   String qpAscending
			, @QueryParam("count")       			   Long qpCount
            , @QueryParam("offset")      			   Long qpOffset
     		) 
	{
		String methodName = "getAssignments";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object []{folioId, assignee, isComplete, requester, dueDate, sortBy, qpAscending, qpCount, qpOffset});
		}
		
		Long count 		= null;
		Long offset 	= null;
		String sortField = null;
		// Ascending is the default. An absent value or "1" sorts ascending; any other value, such
		// as "0" or "true", sorts descending.
		boolean ascending = qpAscending == null || "1".equals(qpAscending);
			
		
		String result = null;
		try 
		{	
			Map<String, Object> parameters = new HashMap<String, Object>();
			if(folioId != null) {
				parameters.put("FOLIO_ID", folioId);
			}
			// An empty assignee list adds no filter, so a request carrying only such a list falls
			// back to the caller as assignee.
			if(assignee!=null && assignee.size()>0) {
				parameters.put("ASSIGNEE", assignee);
			}
			if(isComplete != null) {
				parameters.put("IS_COMPLETE", isComplete);
			}
			if(requester != null) {
				parameters.put("REQUESTER", requester);
			}
			// A blank dueDate stores DUE_TIMESTAMP with a null value, which still counts as a
			// filter. A non-blank value is split on commas into a TimeRange: "A,B" sets beginning
			// A and end B, ",B" leaves the beginning null, and "A" leaves the end null. Any parts
			// after the second are ignored.
			if(dueDate != null) {
				if(StringUtils.isBlank(dueDate)) {
					parameters.put("DUE_TIMESTAMP", null);
				}
				else {
					String[] parts = dueDate.split(",");
					// split drops trailing empty strings, so a value made only of commas, such as
					// ",,", gives zero parts and is rejected with 400 INVALID_PARAMETER.
					if(0 < parts.length) {
						TimeRange tr = new TimeRange();
						if(!StringUtils.isBlank(parts[0])) {
							tr.beginning = StringUtils.convertFromISOFormat("dueDate", parts[0]);
						}
						if(1 < parts.length) {
							tr.end = StringUtils.convertFromISOFormat("dueDate", parts[1]);
						}
						parameters.put("DUE_TIMESTAMP", tr);
					} 
					else {
						throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 400, CFReason.INVALID_PARAMETER, new Object [] {"dueDate", dueDate});
					}
				}
			}
					
			// Paging is applied only if both count and offset are present.
            if(   qpCount  != null 
               && qpOffset != null ) {
            	// If only one of count and offset is given, both stay null and the search is
            	// unpaged.
            	count = qpCount;
            	offset = qpOffset;
            }
			if(sortBy != null) {
				sortField = sortMapping.get(sortBy);
			}
			// If no search parms specified, use the calling user for "assignee"
			if(parameters.size() == 0) {
				parameters.put("ASSIGNEE", this.httpRequest.getUserPrincipal().getName());
			}	
			
			SearchResponse<Assignment> assignments = AssignmentDAO.get(getRequestULocale(), parameters, offset, count, sortField, ascending);
			result = RestUtil.toJson(sec, httpHeaders, assignments);
		}
		catch(RestException e) {
			// Lets errors already mapped inside the try, such as the dueDate check, keep their
			// status instead of reaching the generic 500 handler.
			throw e;
		}
		catch (DAOInputException e) {
			throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 400, e.getReason(), e.getArgs());
		}
		catch (CFException e) {
			// A CFException raised while building the filters is returned as 400 with its own
			// reason code and arguments.
			throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 400, e.getReasonCode(), e.getArgs());
		}
		catch (DAOException e) {
			throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		catch (Exception e) {
			throwException(CLS, methodName, MediaType.APPLICATION_JSON_TYPE, 500, CFReason.INTERNAL_SERVER_ERROR);
		}

		_logger.exiting(CLS, methodName, result);
		return Response.ok(result).build();
	}

	
	/*
	 *  Retrieves a folio by ID, always using augment=Basket.Core.
	 */
	private Folio getFolio(Long folioId) throws DAOException, DAOInputException 
	{
		final String METHOD_NAME = "getFolio";
		_logger.entering(CLS, METHOD_NAME, new Object [] {folioId});
		
		// The only query option is augment=Basket.Core, so every folio event carries the same
		// augmentation.
		MultivaluedMap<String,String> queryParms = new CFMultivaluedMap();
		queryParms.add("augment", "Basket.Core");
		// DAO exceptions are not caught here. They propagate to the calling endpoint, whose
		// handlers turn them into 400 or 500.
		Folio folio = folioDao.get(folioId, queryParms, false, null);
		
		_logger.exiting(CLS, METHOD_NAME, folio);
		return folio;
	}

}
