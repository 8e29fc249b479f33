package com.ibm.fci.rest.fact.resources;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFReason;
import com.ibm.fci.GroupType;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.config.SystemPropertyDAO;
import com.ibm.fci.dao.config.pojo.SystemPropertyPOJO;
import com.ibm.fci.dao.group.GroupDAO;
import com.ibm.fci.dao.group.pojo.Group;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.watchlist.WatchlistController;
import com.ibm.fci.dao.watchlist.WatchlistDAO;
import com.ibm.fci.dao.watchlist.WatchlistItemDAO;
import com.ibm.fci.dao.watchlist.pojo.Watchlist;
import com.ibm.fci.dao.watchlist.pojo.WatchlistItem;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;
import com.ibm.fci.rest.annotations.OutputClass;
import com.ibm.websphere.jaxrs20.multipart.IAttachment;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.activation.DataHandler;
import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * The Class WatchlistResource.
 */
@Path("/watchlist")
public class WatchlistResource extends AbstractResource
{
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\n"
		+ "Example Corp Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
		"Example Corp Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
		"(C) Copyright Example Corp. 2017  All Rights Reserved\n\n" 
		+ "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";
	
	/**
	 * Source class name passed to every entering and exiting trace and error report. Each method
	 * copies it into a final local of the same name so the anonymous handlers can capture it.
	 */
	private static final String CLS = WatchlistResource.class.getName();

	/**
	 * List all the registered {@link Watchlist} data
	 * @return A {@link Watchlist} List
	 * @throws DAOException
	 */
	@GET
	@ApiOperation(
			value = "Retrieve a list of the registered watchlists",
			notes = "This method is used to retrieve the list of registered watchlists from the database"
			)
	@ApiResponses(value = {
		@ApiResponse(code = 200, message = "OK | The method completed successfully. The result is returned", response=Watchlist.class, responseContainer="List"),
		@ApiResponse(code = 404, message = "Not Found | No data was found for the specified id"),
		@ApiResponse(code = 500, message = "Internal Error | An internal error occurred. No data is returned")}
	)
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value="Watchlist", list = true)
	public Response getWatchlists() throws DAOException
	{
		final String METHOD_NAME = "getWatchlists";
		final String CLS = WatchlistResource.CLS;
		_logger.entering(CLS, METHOD_NAME);

		// even if something goes wrong within the handler, we still log
		// entering and exiting trace and then continue with normal
		// exception handling
		List<Watchlist> watchlists = new WatchlistHandler<List<Watchlist>>()
		{
			@Override
			protected List<Watchlist> execute() throws DAOException
			{
				return WatchlistDAO.get();
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST);
		
		_logger.exiting(CLS, METHOD_NAME);

		// return status 200 with the view list.
		return Response.ok(watchlists).build();
	}
	
	/**
	 * 
	 * @param watchlistId the watchlist id
	 * @return A watchlist
	 * @throws DAOException
	 */
	@GET
	@Path("/id/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value="Watchlist", list = true)
	public Response getWatchlistById(@PathParam("id") final Long watchlistId) throws DAOException
	{
		final String METHOD_NAME = "getWatchlistById";
		final String CLS = WatchlistResource.CLS;
		_logger.entering(CLS, METHOD_NAME, new Object[]{watchlistId});
		
		// even if something goes wrong within the handler, we still log entering
		// and exiting trace and then continue with normal exception handling
		Watchlist watchlist = new WatchlistHandler<Watchlist>()
		{
			@Override
			protected Watchlist execute() throws DAOException
			{
				Watchlist aWatchlist = WatchlistDAO.getById(watchlistId);
				if (aWatchlist == null)
				{
					throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 404, CFReason.NO_CONTENT, new Object[] {String.valueOf(watchlistId)});
				}
				return aWatchlist;
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, "watchlistId");
		
		_logger.exiting(CLS, METHOD_NAME);

		return Response.ok(watchlist).build();
	}
	
	/**
	 * 
	 * @param watchlistStereotype the watchlist stereotype
	 * @return A watchlist
	 */
	@GET
	@Path("/stereotype/{stereotype}")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value="Watchlist", list = true)
	public Response getWatchlistByStereotype(@PathParam("stereotype") final String watchlistStereotype)
		{
		final String METHOD_NAME = "getWatchlistByStereotype";
		final String CLS = WatchlistResource.CLS;
		_logger.entering(CLS, METHOD_NAME, new Object[]{watchlistStereotype});
		
		// even if something goes wrong within the handler, we still log entering
		// and exiting trace and then continue with normal exception handling
		Watchlist watchlist = null;
		// Unlike getWatchlistById, failures here are not propagated: a DAOException or
		// RestException becomes a bare 404 with no body, and the exiting trace is skipped.
		// putWatchlist depends on this, treating any status other than 200 as "stereotype not in
		// use".
		try{
			watchlist = new WatchlistHandler<Watchlist>()
			{
				@Override
				protected Watchlist execute() throws DAOException
				{
					Watchlist aWatchlist = WatchlistDAO.getByStereotype(watchlistStereotype);
					if (aWatchlist == null)
					{
						throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 404, CFReason.NO_CONTENT, new Object[] {watchlistStereotype});
					}
					return aWatchlist;
				}
			}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, "watchlistStereotype");
		} catch(DAOException daoException){
			return Response.status(Response.Status.NOT_FOUND).header("Content-Type", "application/json").build();
		} catch(RestException restException){
			return Response.status(Response.Status.NOT_FOUND).header("Content-Type", "application/json").build();
		}
		
		_logger.exiting(CLS, METHOD_NAME);

		return Response.ok(watchlist).build();
	}
	
	/**
	 * Determines if a party is on a watchlist using the specified demographic fields
	 * @param objectId
	 * @param objectName
	 * @return A JSON representation of all the watchlists the party is on
	 * @throws Throwable 
	 */
	@GET
	@Path("/match")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getWatchlistsByObjMatch(@QueryParam("objectId") final Long objectId, @QueryParam("objectName") final String objectName) throws Throwable
	{
		final String METHOD_NAME = "getWatchlistByObjMatch";
		final String CLS = WatchlistResource.CLS;
		if(_logger.isLoggable(Level.FINER))
		{
			_logger.entering(CLS, METHOD_NAME, new Object[]{objectId, objectName});
		}
		
		// Both query parameters are required. The first missing one is logged and reported as 400
		// MISSING_ARG before any matching is attempted.
		if(objectId == null)
		{
			CFReason.MISSING_ARG.log(new Object[]{"objectId"}, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 400, CFReason.MISSING_ARG, new String[]{"objectId"});
		}
		if(objectName == null)
		{
			CFReason.MISSING_ARG.log(new Object[]{"objectName"}, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 400, CFReason.MISSING_ARG, new String[]{"objectName"});
		}
		
		// even if something goes wrong within the handler, we still log entering
		// and exiting trace and then continue with normal exception handling
		List<Watchlist> lists = new WatchlistHandler<List<Watchlist>>()
		{
			@Override
			protected List<Watchlist> execute() throws DAOException
			{
				return WatchlistController.performWatchlistMatch(getRequestULocale(), objectId, objectName);
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, "objectId, objectName");
		
		if(_logger.isLoggable(Level.FINER))
		{_logger.exiting(CLS, METHOD_NAME);}
		
		return Response.ok(lists).header("Content-Type", "application/json").build();
	}
	
	/**
	 * Confirms that a party is on the specified watchlist (id)
	 * @param partyId
	 * @param watchlistId
	 * @return A JSON boolean of whether the party is on the specified watchlist
	 * @throws DAOException
	 */
	@GET
	@Path("/match/confirm")
	@Produces(MediaType.APPLICATION_JSON)
	public Response confirmWatchlistMatch(@QueryParam("partyId") final Long partyId, @QueryParam("watchlistId") final Long watchlistId) throws DAOException
	{
		final String METHOD_NAME = "confirmWatchlistMatch";
		final String CLS = WatchlistResource.CLS;
		if(_logger.isLoggable(Level.FINER))
		{
			_logger.entering(CLS, METHOD_NAME, new Object[]{partyId, watchlistId});
		}
		
		if(partyId == null)
		{
			CFReason.MISSING_ARG.log(new Object[]{"partyId"}, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 400, CFReason.MISSING_ARG, new String[]{"partyId"});
		}
		
		// The watchlist id is optional. When given, it is checked by a full lookup, and any
		// exception from that lookup, including a 404, is reported as 400 INVALID_PARAMETER. When
		// absent, null is passed on to the confirmation.
		if(watchlistId != null)
		{
			try
			{
				getWatchlistById(watchlistId);
			}catch(Exception e)
			{
				CFReason.INVALID_PARAMETER.log(new Object[]{"watchlistId", watchlistId.toString()}, _logger, CLS, METHOD_NAME);
				throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 400, CFReason.INVALID_PARAMETER, new Object[]{"watchlistId", watchlistId.toString()});
			}
		}
			
		// even if something goes wrong within the handler, we still log entering
		// and exiting trace and then continue with normal exception handling
		Boolean matchConfirmed = new WatchlistHandler<Boolean>()
		{
			@Override
			protected Boolean execute() throws DAOException
			{
				return WatchlistController.confirmPartyWatchlistMatch(partyId, watchlistId);
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST);
		
		if(_logger.isLoggable(Level.FINER))
		{_logger.exiting(CLS, METHOD_NAME, new Object[]{matchConfirmed});}
		
		return Response.ok(matchConfirmed).header("Content-Type", "application/json").build();
	}
	
	/**
	 * Inserts or updates the specified {@link Watchlist}
	 * @param data The list data (as a JSON String)
	 * @return A JSON representation of the inserted or updated {@link Watchlist}
	 * @throws IOException If the ObjectMapper cannot read 
	 * @throws DAOException if something goes wrong
	 */
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response putWatchlist(String data) throws JsonParseException, JsonMappingException, IOException, DAOException
	{
		final String METHOD_NAME = "putWatchlist";
		final String CLS = WatchlistResource.CLS;
		if(_logger.isLoggable(Level.FINER))
		{_logger.entering(CLS, METHOD_NAME, new Object[]{data});}

		ObjectMapper mapper = new ObjectMapper();
		// Parsing happens outside the handler, so malformed JSON leaves this method as a Jackson
		// exception instead of a CFReason error.
		final Watchlist list = mapper.readValue(data, Watchlist.class);
		
		if(list.getId() == null) // only check if the ID isn't set ( the list isn't being modified )
		{
			// A new list must have a unique stereotype. A 200 carrying a Watchlist entity means
			// one already exists, which gives 400 DUPLICATE_STEREOTYPE. A 404 from the lookup,
			// whether the stereotype was not found or the lookup failed, lets the insert go ahead.
			Response resp = getWatchlistByStereotype(list.getStereotype());
			if(resp.getStatus() == Response.Status.OK.getStatusCode())
			{
				if(resp.getEntity() instanceof Watchlist)
				{
					CFReason.DUPLICATE_STEREOTYPE.log(new Object[]{list.getStereotype(), "WATCHLIST"}, _logger, CLS, METHOD_NAME);
					throwException(CLS, METHOD_NAME, 400, CFReason.DUPLICATE_STEREOTYPE, new Object[]{list.getStereotype(), "WATCHLIST"});
				}
			}
		}
		
		// even if something goes wrong within the handler, we still log entering
		// and exiting trace and then continue with normal exception handling
		Watchlist createdList = new WatchlistHandler<Watchlist>()
		{
			@Override
			protected Watchlist execute() throws DAOException, DAOInputException
			{
				Watchlist newList = WatchlistDAO.put(list, false);
				// The group steps below dereference newList, so they rely on this call not
				// returning when the put yields null.
				if (newList == null)
				{
					throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 404, CFReason.NO_CONTENT, new Object[] { list });
					
				}
				
				// Every put, insert or update alike, also writes a PARTY group tied to the list's
				// stereotype. For stereotype SANCTIONS, the group is named group_SANCTIONS. An update
				// rewrites the group the list already has.
				Group group = GroupDAO.get(getRequestULocale(), newList.getStereotype(), false);
				if (group == null)
					group = new Group();
				group.setStereotype(newList.getStereotype());
				group.setName("group_" +newList.getStereotype());
				group.setGroupType(GroupType.PARTY);
				
				Group newGroup = GroupDAO.insertOrUpdate(getRequestULocale(), group);
				if (newGroup == null)
				{
					throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 404, CFReason.NO_CONTENT, new Object[] { group });
				}
				return newList;
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[] { "watchlist" });
		
		if(_logger.isLoggable(Level.FINER))
		{_logger.exiting(CLS, METHOD_NAME, new Object[]{"watchlist"});}
		return Response.ok(createdList).header("Content-Type", "application/json").build();
	}
	
	/**
	 * Deletes the specified {@link Watchlist}
	 * @param data The list data (as a JSON String)
	 * @return A 200 response indicating successful deletion
	 * @throws IOException If the ObjectMapper cannot read 
	 * @throws JsonMappingException 
	 * @throws JsonParseException 
	 * @throws DAOException if something goes wrong
	 */
	@DELETE
	@Consumes(MediaType.APPLICATION_JSON)
	public Response deleteWatchlist(String data) throws JsonParseException, JsonMappingException, IOException, DAOException
	{
		final String METHOD_NAME = "deleteWatchlist";
		final String CLS = WatchlistResource.CLS;
		if(_logger.isLoggable(Level.FINER))
		{_logger.entering(CLS, METHOD_NAME, new Object[]{data});}
		
		ObjectMapper mapper = new ObjectMapper();
		Watchlist list = mapper.readValue(data, Watchlist.class);
		// Only the id from the request body is used. The list actually deleted is the stored one
		// fetched by that id. A lookup response that is not 200 or has no entity is handed back to
		// the caller unchanged.
		if(list.getId() != null)
		{
			Response resp = this.getWatchlistById(list.getId());
			if(resp.getStatus() != Response.Status.OK.getStatusCode() || resp.getEntity() == null)
			{
				return resp;
			}
			final Watchlist respList = (Watchlist) resp.getEntity();
			new WatchlistHandler<Void>()
			{
				@Override
				protected Void execute() throws DAOException
				{
					WatchlistDAO.delete(respList);
					return null;
				}
			}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, respList);
		}else
		{
			// A body without an id is rejected with 400 MISSING_OBJECT_ID, and nothing is deleted.
			CFReason.INTERNAL_SERVER_ERROR.log(new Object[]{"No ID provided."}, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 400, CFReason.MISSING_OBJECT_ID);
		}

		if(_logger.isLoggable(Level.FINER))
		{_logger.exiting(CLS, METHOD_NAME);}
		return Response.ok().header("Content-Type", "application/json").build();
	}
	
	/**
	 * Gets the specified {@link WatchlistItem}
	 * @param watchlistItemId The watchlistItem's id
	 * @return A {@link WatchlistItem}
	 * @throws DAOException
	 */
	@GET
	@Path("/item/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value="WatchlistItem", list = true)
	public Response getWatchlistItemById(@PathParam("id") final Long watchlistItemId, @DefaultValue("true")@QueryParam("summary") final String summary) throws DAOException
	{
		final String METHOD_NAME = "getWatchlistItemById";
		final String CLS = WatchlistResource.CLS;
		_logger.entering(CLS, METHOD_NAME, new Object[]{watchlistItemId, summary});
		
		// even if something goes wrong within the handler, we still log entering
		// and exiting trace and then continue with normal exception handling
		WatchlistItem watchlistItem = new WatchlistHandler<WatchlistItem>()
		{
			@Override
			protected WatchlistItem execute() throws DAOException
			{
				// summary is a string flag. Boolean.valueOf gives true only for "true" in any
				// letter case, so values such as "yes" or "1" are read as false. The default is
				// "true".
				WatchlistItem aWatchlistItem = WatchlistItemDAO.getById(getRequestULocale(), watchlistItemId, Boolean.valueOf(summary));
				if (aWatchlistItem == null)
				{
					throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 404, CFReason.NO_CONTENT, new Object[] {watchlistItemId});
				}
				return aWatchlistItem;
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, "watchlistItemId", summary);
		
		_logger.exiting(CLS, METHOD_NAME);

		// return status 200 with the view list.
		return Response.ok(watchlistItem).build();
	}

	/**
	 * Lists all the registered {@link WatchlistItem} belonging to the specified {@link Watchlist}
	 * @param stereotype The stereotype of the watchlist the items belong to
	 * @returns A {@link WatchlistItem} List
	 * @throws DAOException
	 */
	@GET
	@Path("/item/")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value="WatchlistItem", list = true)
	public Response getWatchlistItemsByWatchlist(@QueryParam("watchlist") final String stereotype, @DefaultValue("true") @QueryParam("summary") final String summary) throws DAOException
	{
		final String METHOD_NAME = "getWatchlistItemsByWatchlist";
		final String CLS = WatchlistResource.CLS;
		_logger.entering(CLS, METHOD_NAME, new Object[]{stereotype, summary});

		// even if something goes wrong within the handler, we still log entering
		// and exiting trace and then continue with normal exception handling
		List<WatchlistItem> watchlistItems = new WatchlistHandler<List<WatchlistItem>>()
		{
			@Override
			protected List<WatchlistItem> execute() throws DAOException
			{
				return WatchlistItemDAO.getByWatchlist(getRequestULocale(), stereotype, Boolean.valueOf(summary));
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, "watchlist", summary);
		
		_logger.exiting(CLS, METHOD_NAME);

		// return status 200 with the view list.
		return Response.ok(watchlistItems).build();
	}
	
	/**
	 * Lists all the registered {@link WatchlistItem} referencing the specified object
	 * @param objectId
	 * @param objectType
	 * @returns A {@link WatchlistItem} List
	 * @throws DAOException
	 */
	@GET
	@Path("/item/object/")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value="WatchlistItem", list = true)
	public Response getWatchlistItemsByObjectRef(@QueryParam("id") final Long objectId, 
			@QueryParam("type") final String objectType, @DefaultValue("true")@QueryParam("summary") final String summary) throws DAOException
	{
		final String METHOD_NAME = "getWatchlistItemsByObjectRef";
		final String CLS = WatchlistResource.CLS;
		if(_logger.isLoggable(Level.FINER))
		{_logger.entering(CLS, METHOD_NAME, new Object[]{objectId, objectType, summary});}

		// Both id and type are required. The error names the query parameter, id or type, not the
		// Java argument.
		if(objectId == null)
		{
			CFReason.INTERNAL_SERVER_ERROR.log(new Object[]{"Missing parameters."}, _logger, CLS, METHOD_NAME); 
			throwException(CLS, METHOD_NAME, 400, CFReason.MISSING_ARG, new String[]{"id"});
		}
		
		if(objectType == null)
		{
			CFReason.INTERNAL_SERVER_ERROR.log(new Object[]{"Missing parameters."}, _logger, CLS, METHOD_NAME); 
			throwException(CLS, METHOD_NAME, 400, CFReason.MISSING_ARG, new String[]{"type"});
		}
		
		// even if something goes wrong within the handler, we still log entering
		// and exiting trace and then continue with normal exception handling
		List<WatchlistItem> watchlistItems = new WatchlistHandler<List<WatchlistItem>>()
		{
			@Override
			protected List<WatchlistItem> execute() throws DAOException
			{
				return WatchlistItemDAO.getByObjectRef(getRequestULocale(), objectId, objectType, Boolean.valueOf(summary));
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, "id", "type", summary);
		
		if(_logger.isLoggable(Level.FINER))
		{_logger.exiting(CLS, METHOD_NAME);}

		// return status 200 with the view list.
		return Response.ok(watchlistItems).build();
	}
	
	/**
	 * Inserts or updates the specified {@link WatchlistItem}
	 * @param data The watchlist item data (as a JSON String)
	 * @return A JSON representation of the inserted or updated {@link WatchlistItem}
	 * @throws DAOException if something goes wrong
	 */
	@PUT
	@ApiOperation(
			value = "Insert or update a watchlist item",
			notes = "This method is used to add a single object onto a watchlist",
			tags = "entity"
			)
	@ApiResponses(value = {
		@ApiResponse(code = 200, message = "OK | The method completed successfully. The result is returned.", response = WatchlistItem.class),
		@ApiResponse(code = 400, message = "Bad Request | The message is not vaalid. Correct and resubmit.", response = com.ibm.fci.rest.Error.class),
		@ApiResponse(code = 500, message = "Internal Error | An unexpected error occurred on the server.", response = com.ibm.fci.rest.Error.class) }
	)
	@ApiImplicitParams(
		@ApiImplicitParam(name = "watchlistItem", value = "A JSON object representing a WatchlistItem", dataType = "com.ibm.fci.dao.watchlist.pojo.WatchlistItem", paramType="body", required = true)
	)
	@Path("/item/")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response putWatchlistItem(@ApiParam(name = "watchlistItem", hidden = true, required = true) String data) throws DAOException 
	{
		final String METHOD_NAME = "putWatchlistItem";
		final String CLS = WatchlistResource.CLS;
		if(_logger.isLoggable(Level.FINER))
		{_logger.entering(CLS, METHOD_NAME, new Object[]{data});}
		
		// even if something goes wrong within the handler, we still log entering
		// and exiting trace and then continue with normal exception handling
		WatchlistItem newItem = new WatchlistHandler<WatchlistItem>()
		{
			@Override
			protected WatchlistItem execute() throws DAOException
			{
				// The body is parsed inside the handler, unlike in putWatchlist, so unreadable
				// JSON becomes a 400 INVALID_REQUEST naming watchlistItem.
				ObjectMapper mapper = new ObjectMapper();
				WatchlistItem item = null;
				try
				{
					item = mapper.readValue(data, WatchlistItem.class);
				} catch (IOException e)
				{
					e.printStackTrace();
					CFReason.INVALID_REQUEST.log(new Object[]{"watchlistItem"}, _logger, CLS, METHOD_NAME);
					throwException(CLS, METHOD_NAME, 400, CFReason.INVALID_REQUEST, new Object[]{"watchlistItem"});
				}
				
				// Required fields are checked in a fixed order: focal object with its id and type,
				// then watchlist with its id, then disposition with its value. Only the first
				// missing one is reported. The code below calls these getters without further null
				// checks.
				if(item.getFocalObject() == null)
				{
					CFReason.INVALID_REQUEST.log(new Object[]{"focalObject"}, _logger, CLS, METHOD_NAME);
					throwException(CLS, METHOD_NAME, 400, CFReason.INVALID_REQUEST, new Object[]{"focalObject"});
				}else if(item.getFocalObject().getObjectID() == null)
				{
					CFReason.INVALID_REQUEST.log(new Object[]{"objectID"}, _logger, CLS, METHOD_NAME);
					throwException(CLS, METHOD_NAME, 400, CFReason.INVALID_REQUEST, new Object[]{"objectID"});
				}else if(item.getFocalObject().getObjectType() == null)
				{
					CFReason.INVALID_REQUEST.log(new Object[]{"objectType"}, _logger, CLS, METHOD_NAME);
					throwException(CLS, METHOD_NAME, 400, CFReason.INVALID_REQUEST, new Object[]{"objectType"});
				}
				
				if(item.getWatchlist() == null)
				{
					CFReason.INVALID_REQUEST.log(new Object[]{"watchlist"}, _logger, CLS, METHOD_NAME);
					throwException(CLS, METHOD_NAME, 400, CFReason.INVALID_REQUEST, new Object[]{"watchlist"});
				}else if(item.getWatchlist().getId() == null)
				{
					CFReason.INVALID_REQUEST.log(new Object[]{"watchlist id"}, _logger, CLS, METHOD_NAME);
					throwException(CLS, METHOD_NAME, 400, CFReason.INVALID_REQUEST, new Object[]{"watchlist id"});
				}
				
				if(item.getDisposition() == null)
				{
					CFReason.INVALID_REQUEST.log(new Object[]{"disposition"}, _logger, CLS, METHOD_NAME);
					throwException(CLS, METHOD_NAME, 400, CFReason.INVALID_REQUEST, new Object[]{"disposition"});
				}else if(item.getDisposition().getValue() == null)
				{
					CFReason.INVALID_REQUEST.log(new Object[]{"disposition value"}, _logger, CLS, METHOD_NAME);
					throwException(CLS, METHOD_NAME, 400, CFReason.INVALID_REQUEST, new Object[]{"disposition value"});
				}
				
				// Only new items, those without an id, are checked for duplicates; updates skip
				// this. Existing items for the same focal object id and type are fetched in
				// summary form, and any whose watchlist id equals this one gives 400
				// DUPLICATE_WATCHLIST_REFERENCE. A lookup that is not 200 or whose entity is not a
				// List counts as no duplicate.
				if(item.getId() == null)
				{
					Long id = item.getFocalObject().getObjectID();
					Long wlId = item.getWatchlist().getId();
					Response resp = getWatchlistItemsByObjectRef(id, item.getFocalObject().getObjectType().value(), "true");
					if(resp.getStatus() == Response.Status.OK.getStatusCode() && resp.getEntity() instanceof List)
					{
						List<?> items = (List<?>) resp.getEntity();
						for(Object o : items)
						{
							WatchlistItem it = (WatchlistItem)o;
							// Compared with equals because both ids are Long objects; == would
							// compare references for values outside the small cached range.
							if(it.getWatchlist().getId().equals(wlId))
							{
								CFReason.DUPLICATE_WATCHLIST_REFERENCE.log(new Object[]{id.toString(), it.getWatchlist().getId()}, _logger, CLS, METHOD_NAME);
								throwException(CLS, METHOD_NAME, 400, CFReason.DUPLICATE_WATCHLIST_REFERENCE, new Object[]{id.toString(), it.getWatchlist().getId()});
							}
						}
					}
				}
				
				WatchlistItem returnItem = WatchlistItemDAO.put(getRequestULocale(), item);
				if(returnItem == null)
				{
					// A null from the put is explained by probing causes in order: first the
					// watchlist id, then the disposition value as a WATCHLIST_DISPOSITION
					// stereotype. If neither check fires, a generic 400 NO_CONTENT is raised.
					Long wlID = item.getWatchlist().getId();
					String dispValue = item.getDisposition().getValue();
					//check for associated watchlist
					if(WatchlistDAO.getById(wlID) == null)
					{
						CFReason.INVALID_PARAMETER.log(new Object[]{"watchlist id", wlID.toString()}, _logger, CLS, METHOD_NAME);
						throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 400, CFReason.INVALID_PARAMETER, new Object[]{"watchlist id", wlID.toString()});
						
					}
					//check for disposition
					else if(GenericTypeDAO.getByStereotype(StereotypeLookupType.WATCHLIST_DISPOSITION, dispValue) == null)
					{
						CFReason.INVALID_PARAMETER.log(new Object[]{"disposition value", dispValue}, _logger, CLS, METHOD_NAME);
						throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 400, CFReason.INVALID_PARAMETER, new Object[]{"disposition value", dispValue});
					}else
					{
						throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 400, CFReason.NO_CONTENT, new Object[] { });
					}
				}
				
				return returnItem;
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST);
		
		if(_logger.isLoggable(Level.FINER))
		{_logger.exiting(CLS, METHOD_NAME);}
		return Response.ok(newItem).header("Content-Type", "application/json").build();
	}
	
	/**
	 * Deletes the specified {@link WatchlistItem}
	 * @param data The watchlist item data (as a JSON String)
	 * @return
	 * @throws DAOException
	 * @throws IOException 
	 * @throws JsonMappingException 
	 * @throws JsonParseException 
	 */
	@DELETE
	@Path("/item/")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response deleteWatchlistItem(String data) throws DAOException, JsonParseException, JsonMappingException, IOException
	{
		final String METHOD_NAME = "deleteWatchlistItem";
		final String CLS = WatchlistResource.CLS;
		if(_logger.isLoggable(Level.FINER))
		{_logger.entering(CLS, METHOD_NAME, new Object[]{data});}
		
		ObjectMapper mapper = new ObjectMapper();
		WatchlistItem item = mapper.readValue(data, WatchlistItem.class);
		// Deletion uses the stored item loaded in full form (summary "false"), not the parsed
		// body. If that lookup is not 200 or has no entity, nothing is deleted and the method
		// still answers 200.
		if(item.getId() != null)
		{
			Response resp = getWatchlistItemById(item.getId(), "false");
			if(resp.getStatus() == Response.Status.OK.getStatusCode() && resp.getEntity() != null)
			{
				final WatchlistItem respItem = (WatchlistItem) resp.getEntity();
				new WatchlistHandler<Void>()
				{
					@Override
					protected Void execute() throws DAOException
					{
						WatchlistItemDAO.delete(getRequestULocale(), respItem);
						return null;
					}
				}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, respItem);
			}
		}else
		{
			CFReason.INTERNAL_SERVER_ERROR.log(new Object[]{"No ID provided."}, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 400, CFReason.MISSING_OBJECT_ID);
		}
		
		if(_logger.isLoggable(Level.FINER))
		{_logger.exiting(CLS, METHOD_NAME);}
		return Response.ok().header("Content-Type", "application/json").build();
	}
	
	/**
	 * Uploads a populated watchlist
	 * @return
	 * @throws Exception
	 */
	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@ApiOperation("Upload a new or update an existing populated watchlist")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK | Successful operation, no actual data returned."),
			@ApiResponse(code = 400, message = "Bad Request | Missing or bad parameters."),
			@ApiResponse(code = 500, message = "Internal Error | An internal error occurred. No data is returned.") }
	)
	@Produces({ MediaType.APPLICATION_JSON }) 
	@ApiImplicitParams(value= {
			@ApiImplicitParam(paramType="formData", name="data", dataType="file", required=true, value="CSV file containing watchlist data"),
			@ApiImplicitParam(paramType="formData", name="properties", dataType="file", required=true, value="Properties file mapping CSV columns to tables")
	})
	public Response uploadWatchlist(
			@Context ServletContext context,
			@QueryParam("identifier") @ApiParam(name="identifier", value="Stereotype for watchlist") String identifier, 
			@QueryParam("overwrite") @DefaultValue("true") @ApiParam(name="overwrite", value="Flag to overwrite existing list and remove old data") Boolean overwrite,
			@QueryParam("disposition") @ApiParam(name="disposition", value="watchlist_disposition stereotype") String disposition,
			@ApiParam(hidden=true) List<IAttachment> attachments
		) throws Exception
		{
		final String METHOD_NAME = "uploadWatchlist";
		String CLS = WatchlistResource.CLS;
		if(_logger.isLoggable(Level.FINER))
			{_logger.entering(CLS, METHOD_NAME, new Object[]{identifier, overwrite});}

		// identifier and disposition are required. overwrite defaults to true when absent.
		if(identifier == null)
		{
			CFReason.INTERNAL_SERVER_ERROR.log(new Object[]{"Missing parameters."}, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 400, CFReason.MISSING_ARG, new String[]{"identifier"});
		}
		
		if(disposition == null)
		{
			CFReason.INTERNAL_SERVER_ERROR.log(new Object[]{"Missing parameters."}, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 400, CFReason.MISSING_ARG, new String[]{"disposition"});
		}
		
		//file save location
		String destination = getWatchlistFileLocation();
		boolean dataSaved = false;
		String dataFile = null;
		boolean mappingSaved = false;
		String mappingFile = null;
		
		// Each multipart part is matched by the name in its Content-Disposition header: "data"
		// exactly, "properties" in any letter case. Other parts are ignored, and a repeated name
		// replaces the path recorded earlier.
		Iterator<IAttachment> it = attachments.iterator();
		while(it.hasNext())
		{
			IAttachment attachment = it.next();
			DataHandler dataHandler = attachment.getDataHandler();
			
			MultivaluedMap<String, String> headerMap = attachment.getHeaders();
			String contentDisposition = headerMap.getFirst("Content-Disposition");
			
			if(contentDisposition != null && contentDisposition.trim().length() > 0)
			{
				String[] contentDispositionParts = contentDisposition.split(";");
				String name = "";
				String fileName = "";
				for(String part : contentDispositionParts)
				{
					// After trimming, a filename= part does not start with name=, so the two
					// branches never take each other's value. Example: form-data; name="data";
					// filename="list.csv" gives name data and fileName list.csv.
					if(part.trim().startsWith("name="))
					{
						name = getFileName(part);
					}else if(part.trim().startsWith("filename="))
					{
						fileName = getFileName(part);
					}
				}
				
				// The client's file name is reduced to its last path segment before being joined
				// to the storage folder.
				String savePath = destination + "/" + validateFileName(fileName);
				
				if(name.equals("data"))
				{
					dataFile = savePath;
					dataSaved = saveFile(savePath, dataHandler.getInputStream(), overwrite);
				}else if(name.equalsIgnoreCase("properties"))
				{
					mappingFile = savePath;
					mappingSaved = saveFile(savePath, dataHandler.getInputStream(), overwrite);
				}
			}
		}
		
		// Both files must be written. A missing part, or an existing file with overwrite false,
		// fails the whole upload with 400 before the import runs.
		if(!dataSaved || !mappingSaved || dataFile == null || mappingFile == null)
		{
			CFReason.INTERNAL_SERVER_ERROR.log(new Object[]{"Upload failed. Check file names and overwrite flag."}, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 400, CFReason.INVALID_REQUEST, new Object[]{"Upload failed. Check file names and overwrite flag."});
		}
		
		//finalize variables for use in inner class
		final String df = dataFile;
		final String mf = mappingFile;
		
		new WatchlistHandler<Void>()
			{
				@Override
				protected Void execute() throws DAOException
				{
					WatchlistController.uploadWatchlist(identifier, disposition, df, mf, overwrite);
					return null;
				}
			}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, "watchlist");
		
		if(_logger.isLoggable(Level.FINER))
			{_logger.exiting(CLS, METHOD_NAME);}
		return Response.ok().header("Content-Type", "application/json").build();
	}
	
	/**
	 * Gets the file name from a multipart file name (formatted name="[filename]"
	 * @param header
	 * @return filename
	 */
	private String getFileName(String header)
	{
		final String METHOD_NAME = "getFileName";
		String CLS = WatchlistResource.CLS;
		if(_logger.isLoggable(Level.FINER))
		{_logger.entering(CLS, METHOD_NAME, new Object[]{header});}
		
		String fileName = null;
		// Only the text between the first and second '=' is kept, so a later '=' cuts the value
		// short: filename="a=b.csv" yields a. Because split drops trailing empty strings, a bare
		// name= yields one element, and index 1 throws ArrayIndexOutOfBoundsException.
		String[] fileNameHeader = header.split("=");
		fileName = fileNameHeader[1];
		// Both separator kinds are stripped, then the quotes. Example: filename="C:\temp\list.csv"
		// becomes list.csv.
		int pos = fileName.lastIndexOf('/');
        if (pos >= 0)
        {
            fileName = fileName.substring(pos + 1);
        }
        pos = fileName.lastIndexOf('\\');
        if (pos >= 0)
        {
            fileName = fileName.substring(pos + 1);
        }
        fileName = fileName.replaceAll("\"", "");

        if(_logger.isLoggable(Level.FINER))
        {_logger.exiting(CLS, METHOD_NAME);}		
        
        
        return fileName;
	}
	
	/**
	 * Resolved on first use and then reused by this instance; the storage property is not read
	 * again.
	 */
	private String watchlistFileLocation = null;

	/**
	 * Get a file location where the watchlist files will be stored.
	 * @return
	 * @throws DAOException
	 */
	private String getWatchlistFileLocation() throws DAOException
	{		
		final String METHOD_NAME = "getFolioDocumentsLocation";
		String CLS = WatchlistResource.CLS;
		if(_logger.isLoggable(Level.FINER))
		{_logger.entering(CLS, METHOD_NAME);}

		if(watchlistFileLocation == null)
		{
			// Default folder, replaced when the CF.WATCHLIST.StorageLocation system property
			// exists.
			watchlistFileLocation = "/fci-shared/watchlist"; 
			SystemPropertyPOJO sp = SystemPropertyDAO.getSystemPropertyByStereoType("CF.WATCHLIST.StorageLocation");
			if(sp != null)
			{
				watchlistFileLocation = sp.getValue();
			}
		}
		// The folder is created on every call if it is missing, including when the cached path was
		// removed after the first call.
		File directory = new File(watchlistFileLocation);
		if(!directory.exists())
		{
			directory.mkdirs();
		}

		if(_logger.isLoggable(Level.FINER))
		{_logger.exiting(CLS, METHOD_NAME);}

		return watchlistFileLocation;
	}
	
	/**
	 * Removes file paths from a file name
	 * @param path
	 * @return the file name without the path
	 */
	private String validateFileName(String path)
	{
        // Drops directory parts and removes every double quote and '~'. Example: reports/~list.csv
        // becomes list.csv.
        String fileName = path;
        
        int pos1 = fileName.lastIndexOf('/');
        if (pos1 >= 0)
        {
            fileName = fileName.substring(pos1 + 1);
        }
        
        int pos2 = fileName.lastIndexOf('\\');
        if (pos2 >= 0 && pos2>pos1)
        {
            fileName = fileName.substring(pos2 + 1);
        }
        fileName = fileName.replaceAll("\"", "");
        fileName = fileName.replaceAll("~", "");
        return fileName;
	}
	
	/**
	 * Save the file using the given input stream.
	 * @param destination
	 * @param is
	 * @throws IOException
	 */
	private boolean saveFile(String destination, InputStream is, boolean overwrite) throws IOException
	{
		final String METHOD_NAME = "saveFile";
		final String CLS = WatchlistResource.CLS;
		if(_logger.isLoggable(Level.FINER))
		{_logger.entering(CLS, METHOD_NAME);}

		// An existing file is kept only when overwrite is false. Otherwise FileOutputStream
		// truncates and rewrites it.
		File file = new File(destination);
		if(file.exists() && !overwrite)
		{
			_logger.warning("File not saved. A file already exists with that name and overwrite was set to false.");
			_logger.exiting(CLS, METHOD_NAME);
			return false;
		}
		
		FileOutputStream fos = new FileOutputStream(file);
		// Copies in 4096-byte chunks until read returns -1 at end of stream. A 10,000-byte upload
		// takes reads of 4096, 4096 and 1808 bytes.
		int bytes = 0;
		try
		{
			do
			{
				byte buffer[] = new byte[4096];
				bytes = is.read(buffer);
				if(bytes > 0)
				{
					fos.write(buffer, 0, bytes);
				}
			} while(bytes > 0);
		} finally
		{
			fos.close();
		}
		if(_logger.isLoggable(Level.FINER))
		{_logger.exiting(CLS, METHOD_NAME);}
		return true;
	}
}
