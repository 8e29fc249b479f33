/*
 * Serves folio states over REST by handing each call to the generic resource, which is bound to a
 * StateDAO, and turning its failures into HTTP errors. Both endpoints log entry and exit and pass
 * an already raised RestException through unchanged. A DAOInputException becomes an error carrying
 * the DAO's own reason and arguments, and any other exception becomes 500 INTERNAL_SERVER_ERROR.
 */
package com.ibm.fci.rest.folio.resources;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folio.pojo.State;
import com.ibm.fci.dao.folios.StateDAO;
import com.ibm.fci.dao.generic.CFMultivaluedMap;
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
 * REST resource for folio states: a state with its properties, and the search of states by
 * stereotype and name. Input errors map to 404 (unknown state) or 400.
 */
@Api(hidden=true)
@Path("/state")
public class StateResource extends GenericResource<StateDAO, State>
{

	private static final String CLS = StateResource.class.getName();

	public StateResource()
	{
		// Binds the generic resource to a new StateDAO and to the State class.
		super(new StateDAO(), State.class);
	}

	/**
	 * Builds a State whose only field set here is the id.
	 */
	@Override
	protected State getIdAsPojo(Long id)
	{
		State pojo = new State();
		pojo.setId(id);
		return pojo;
	}

	@GET
	@Path("/{id}")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Response getFull(@PathParam("id") Long id) throws RestException
	{
		final String METHOD_NAME = "getFull";
		_logger.entering(CLS, METHOD_NAME, id);
		Response response = null;
		try
		{
			// An empty query map is passed, so this read takes no query options from the request.
			response = super.getFull(new CFMultivaluedMap<String, String>(), id);
		}
		catch (DAOInputException e) {
			logException(e, METHOD_NAME);
			// Only BASE_INVALID_OBJECT is answered with 404; every other DAO input reason is
			// answered with 400.
			if(e.getReason() == CFReason.BASE_INVALID_OBJECT) {
				throwException(CLS, METHOD_NAME, 404, e.getReason(), e.getArgs());
			}
			else {
				throwException(CLS, METHOD_NAME, 400, e.getReason(), e.getArgs());
			}
		}
		catch(RestException e) {
			throw e;
		}
		catch (Exception e) {
			logException(e, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		_logger.exiting(CLS, METHOD_NAME);
		return response;
	}

	@POST
	@Path("/search")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Response search(SearchRequest request, @QueryParam("stereotype") String stereotype, @QueryParam("name") String name)
	throws RestException
	{
		final String METHOD_NAME = "search";
		_logger.entering(CLS, METHOD_NAME, new Object[] { request, stereotype, name });
		// Only the parameters actually given are added, so a missing stereotype or name is absent
		// from the map rather than present with a null value.
		MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
		if(stereotype != null) {
			queryParms.add("stereotype", stereotype);
		}
		if(name != null) {
			queryParms.add("name", name);
		}
		Response response = null;
		try
		{
			response = super.search(queryParms, request);
		}
		catch (DAOInputException e) {
			logException(e, METHOD_NAME);
			// Every input error of a search is 400; unlike getFull there is no 404 branch.
			throwException(CLS, METHOD_NAME, 400, e.getReason(), e.getArgs());
		}
		catch(RestException e) {
			throw e;
		}
		catch (Exception e) {
			logException(e, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 500, CFReason.INTERNAL_SERVER_ERROR);
		}
		_logger.exiting(CLS, METHOD_NAME);
		return response;
	}
}
