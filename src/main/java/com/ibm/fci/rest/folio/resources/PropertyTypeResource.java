/*
 * Serves property types under /folio/propertyType, with a fetch by id and a POST search filtered
 * by name and stereotype, through the inherited GenericResource backed by a factory-supplied
 * PropertyTypeDAO. getFull maps input errors with reason BASE_INVALID_OBJECT to 404 and other
 * input errors to 400. search rethrows RestException unchanged and turns every other failure into
 * 500.
 */
package com.ibm.fci.rest.folio.resources;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.folio.pojo.PropertyType;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folios.PropertyTypeDAO;
import com.ibm.fci.dao.folios.PropertyTypeDAOFactory;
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

@Api(hidden=true)
@Path("/folio/propertyType")
public class PropertyTypeResource extends GenericResource<PropertyTypeDAO, PropertyType> {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\nExample Risk Analytics Suite PID 5900-A0H\n\nExample Risk Analytics Suite, Private PID 5737-E41\n\n(C) Copyright Example Vendor Ltd. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Vendor Ltd.\n\n";
	private static final String CLS = com.ibm.fci.rest.folio.resources.PropertyTypeResource.class.getName();
	
	public PropertyTypeResource(){
		// The DAO comes from PropertyTypeDAOFactory; the second constructor lets a caller supply
		// its own DAO and POJO class instead.
		super(PropertyTypeDAOFactory.getPropertyTypeDAO(), PropertyType.class);
	}
	
	public PropertyTypeResource(PropertyTypeDAO dao, Class<PropertyType> pojoClass){
		super(dao, pojoClass);
	}
	
	@GET
	@Path("/{id}")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public Response getFull(@PathParam("id") Long id) {
		final String METHOD_NAME = "getFull";
		_logger.entering(CLS, METHOD_NAME, new Object[]{id});
		// A fetch by id takes no filters, so the parent receives an empty map.
		MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
		Response response = null;
		try{
			response = super.getFull(queryParms, id);
		}
		catch(DAOInputException e){
			logException(e, METHOD_NAME);
			// The reason is compared by identity, so only BASE_INVALID_OBJECT becomes 404 and
			// every other input reason becomes 400.
			if(e.getReason() == CFReason.BASE_INVALID_OBJECT){
				throwException(CLS, METHOD_NAME, 404, e.getReason(), e.getArgs());
			}
			else{
				throwException(CLS, METHOD_NAME, 400, e.getReason(), e.getArgs());
			}
		}
		catch(RestException e){
			// Catching RestException ahead of Exception keeps the parent's original status instead
			// of replacing it with 500.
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
	public Response search(SearchRequest request, @QueryParam("name") String name, @QueryParam("stereotype") String stereotype) throws RestException{
		final String METHOD_NAME = "search";
		_logger.entering(CLS, METHOD_NAME, new Object[]{request, name});
		MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
		// Each filter is added only when sent, so a request with neither name nor stereotype
		// passes an empty map and only the SearchRequest body constrains the search.
		if(name != null)
		{
			queryParms.add("name", name);
		}
		if(stereotype != null)
		{
			queryParms.add("stereotype", stereotype);
		}
		Response response = null;
		// There is no DAOInputException catch here, so input errors from the parent's search are
		// reported as 500 rather than 400 or 404.
		try {
			response = super.search(queryParms, request);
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
	protected PropertyType getIdAsPojo(Long id){
		final String METHOD_NAME = "getIdAsPojo";
		_logger.entering(CLS, METHOD_NAME);
		PropertyType propertytype = new PropertyType();
		propertytype.setId(id);
		_logger.exiting(CLS, METHOD_NAME);
		return propertytype;
	}
}
