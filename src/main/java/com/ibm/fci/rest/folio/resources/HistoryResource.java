/*
 * Serves read-only REST access to action-history records under /history by handing lookup and
 * search to the inherited GenericResource methods, which are backed by an ActionHistoryDAO. Each
 * endpoint builds a string-valued query map, calls the parent and converts failures into HTTP
 * errors. An input failure with reason BASE_INVALID_OBJECT becomes 404, any other input failure
 * becomes 400, and DAO or unexpected failures become 500 with the generic INTERNAL_SERVER_ERROR
 * reason. getIdAsPojo gives the parent an ActionHistory that carries only an id.
 */
package com.ibm.fci.rest.folio.resources;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.folio.pojo.ActionHistory;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folios.ActionHistoryDAO;
import com.ibm.fci.dao.generic.CFMultivaluedMap;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.rest.RestException;

import io.swagger.annotations.Api;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * hidden=true keeps these endpoints out of the generated Swagger documentation, although they are
 * still served at /history.
 */
@Api(hidden=true)
@Path("/history")
public class HistoryResource extends GenericResource<ActionHistoryDAO, ActionHistory>{
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\nExample Risk Analytics Suite PID 5900-A0H\n\nExample Risk Analytics Suite, Private PID 5737-E41\n\n(C) Copyright Example Vendor Ltd. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Vendor Ltd.\n\n";
	/**
	 * The fully qualified class name is passed as the source class to every entering/exiting log
	 * call and to throwException.
	 */
	private static final String CLS = com.ibm.fci.rest.folio.resources.HistoryResource.class.getName();

	public HistoryResource() {
		// Each resource instance builds its own ActionHistoryDAO.
		super(new ActionHistoryDAO(), ActionHistory.class);
	}
	
	@GET
	@Path("/{id}")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public Response getFull(@PathParam("id") Long id) {
		final String METHOD_NAME = "getFull";
		_logger.entering(CLS, METHOD_NAME, new Object[]{id});
		// A fetch by id takes no filters, so the parent gets an empty map.
		MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
		Response response = null;
		try{
			response = super.getFull(queryParms, id);
		}
		catch(DAOInputException e){
			logException(e, METHOD_NAME);
			// The reason is compared by identity, so only that exact constant is mapped to 404.
			if(e.getReason() == CFReason.BASE_INVALID_OBJECT){
				throwException(CLS, METHOD_NAME, 404, e.getReason(), e.getArgs());
			}
			else{
				throwException(CLS, METHOD_NAME, 400, e.getReason(), e.getArgs());
			}
		}
		catch(DAOException e){
			logException(e, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		catch(RestException e){
			// This catch must stay ahead of the generic Exception catch; otherwise a RestException
			// from the parent would lose its status and be turned into a 500.
			throw e;
		}
		catch(Exception e){
			logException(e, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		_logger.exiting(CLS, METHOD_NAME, response);
		return response;
	}
	
	@POST
	@Path("/search")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public Response search(SearchRequest request, @QueryParam("folioId") Long folioId, @QueryParam("userId") String userId) throws RestException{
		final String METHOD_NAME = "search";
		_logger.entering(CLS, METHOD_NAME, new Object[]{request, folioId, userId});
		MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
		// Only filters the client actually sent are added, so an absent folioId or userId puts no
		// key in the map.
		if(folioId != null)
		{
			// The map holds strings only, so the numeric folio id is stored as its decimal text,
			// e.g. 42 becomes "42".
			queryParms.add("folioId", folioId.toString());
		}
		if(userId != null)
		{
			queryParms.add("userId", userId);
		}
		Response response = null;
		try {
			response = super.search(queryParms, request);
		} 
		catch(DAOInputException e){
			logException(e, METHOD_NAME);
			if(e.getReason() == CFReason.BASE_INVALID_OBJECT){
				throwException(CLS, METHOD_NAME, 404, e.getReason(), e.getArgs());
			}
			else{
				throwException(CLS, METHOD_NAME, 400, e.getReason(), e.getArgs());
			}
		}
		catch(DAOException e){
			logException(e, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		catch(RestException e){
			throw e;
		}
		catch(Exception e){
			logException(e, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		_logger.exiting(CLS, METHOD_NAME, response);
		return response;
	}
    
	@Override
	protected ActionHistory getIdAsPojo(Long id){
		final String METHOD_NAME = "getIdAsPojo";
		_logger.entering(CLS, METHOD_NAME);
		ActionHistory pojo = new ActionHistory();
		pojo.setId(id);
		_logger.exiting(CLS, METHOD_NAME);
		return pojo;
	}
}
