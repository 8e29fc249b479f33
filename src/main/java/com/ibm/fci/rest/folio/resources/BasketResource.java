/*
 * Exposes baskets under /basket by extending GenericResource bound to a BasketDAO and the Basket
 * class. Each endpoint builds a query-parameter map and delegates to the inherited getFull or
 * search. A DAOInputException becomes 404 when its reason is BASE_INVALID_OBJECT and 400
 * otherwise; RestException passes through unchanged and any other failure becomes 500. getIdAsPojo
 * supplies the generic base with a Basket that carries only an id.
 */
package com.ibm.fci.rest.folio.resources;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.folio.pojo.Basket;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folios.BasketDAO;
import com.ibm.fci.dao.generic.CFMultivaluedMap;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.rest.RestException;

import io.swagger.annotations.Api;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Api(hidden=true) 
@Path("/basket")
public class BasketResource extends GenericResource<BasketDAO, Basket>
{
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nExample Compliance Suite PID 5900-A0H\n\nExample Compliance Suite, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	private static final String CLS = BasketResource.class.getName();

	/**
	 * Each instance created this way gets its own new BasketDAO.
	 */
	public BasketResource()
	{
		super(new BasketDAO(), Basket.class);
	}
	
	/**
	 * Constructor taking the security context, headers, request and role of the caller.
	 */
	public BasketResource(SecurityContext sec, HttpHeaders httpHeaders, HttpServletRequest httpRequest, String role)
	{
		super(sec, httpHeaders, httpRequest, role, new BasketDAO(), Basket.class);
	}
	

	/**
	 * Lets the caller supply the DAO and pojo class directly instead of creating a new BasketDAO.
	 */
	public BasketResource(BasketDAO dao, Class<Basket> pojoClass)
	{
		super(dao, pojoClass);
	}
	
	/**
	 * Builds a Basket with only the id set, for the generic base wherever it needs an object from
	 * an id; all other fields keep their defaults.
	 */
	@Override
	protected Basket getIdAsPojo(Long id) 
	{
		final String METHOD_NAME = "getIdAsPojo";
		_logger.entering(CLS, METHOD_NAME);
		
		final Basket pojo = new Basket();
		pojo.setId(id);
		
    	_logger.exiting(CLS, METHOD_NAME);
    	return pojo;
	}
	
	@GET
	@Path("/{id}")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Response getFull(@PathParam("id") Long id) throws RestException 
	{
		final String METHOD_NAME = "getFull";
		_logger.entering(CLS, METHOD_NAME, new Object[] { id });
		
		// An empty map, so the inherited getFull receives no query options.
		MultivaluedMap<String, String> queryParms = new CFMultivaluedMap();
		Response response = null;
		try 
		{
			response = super.getFull(queryParms, id);
		} 
		catch (DAOInputException e) {
			logException(e, "getFull");
			// An invalid-object reason is treated as not found; every other input error is a bad
			// request.
			if(e.getReason() == CFReason.BASE_INVALID_OBJECT) {
				throwException(CLS, METHOD_NAME, 404, e.getReason(), e.getArgs());
			}
			else {
				throwException(CLS, METHOD_NAME, 400, e.getReason(), e.getArgs());
			}
		}
		catch(RestException e) {
			// Rethrown so an already mapped error is not turned into 500 by the generic handler
			// below.
			throw e;
		}
		catch (Exception e) {
			logException(e, "getFull");
			throwException(CLS, METHOD_NAME, 500, CFReason.INTERNAL_SERVER_ERROR);
		}

		_logger.exiting(CLS, METHOD_NAME, response);
		return response;
	}
	
	
	@POST
	@Path("/search")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Response search(SearchRequest request
			, @QueryParam("member") List<String> members
			, @QueryParam("name") String name)
	throws RestException 
	{
		final String METHOD_NAME = "search";
		_logger.entering(CLS, METHOD_NAME, new Object[] { request, members });
		
		// Load the query parms into a multivalued map.
		MultivaluedMap<String, String> queryParms = new CFMultivaluedMap();
		if(members != null) {
			// put stores the whole list, so repeated member parameters are all passed on; name is
			// added as a single value.
			queryParms.put("member", members);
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
			logException(e, "search");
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
			logException(e, "search");
			throwException(CLS, METHOD_NAME, 500, CFReason.INTERNAL_SERVER_ERROR);
		}

		_logger.exiting(CLS, METHOD_NAME, response);
		return response;
	}	
}
