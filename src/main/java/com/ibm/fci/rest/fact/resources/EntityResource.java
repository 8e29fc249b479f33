/*
 * Serves REST endpoints under /entity that read and store resolved entities, each tying objects
 * such as parties to a shared entity reference, and that list the parties related to a party known
 * by a remote system key. Each endpoint puts its DAO work in the execute method of an anonymous
 * EntityHandler and calls run with a fallback reason and parameter names, then wraps the result in
 * a JSON Response. getResolvedEntityByObj is also called directly by two other endpoints, which
 * reuse its lookup and read the list back from the Response entity. Remote keys are mapped to
 * local party ids through RemoteKeyReferenceDAO. The ISII lookups read the CF.II.SYS.DataSource
 * system property, and the SOAP call built in getExternalEntityMatches reads CF.ISII.CONN.BaseURL.
 */
package com.ibm.fci.rest.fact.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFConstants;
import com.ibm.fci.CFException;
import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.WebServicesClient;
import com.ibm.fci.dao.common.GenericRelationshipDAO;
import com.ibm.fci.dao.common.RemoteKeyReferenceDAO;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.common.pojo.ObjectReferenceType;
import com.ibm.fci.dao.common.pojo.ObjectReferences;
import com.ibm.fci.dao.common.pojo.RemoteKeyReference;
import com.ibm.fci.dao.common.pojo.TypedObjectReference;
import com.ibm.fci.dao.config.LogicalTypeContextReferenceDAO;
import com.ibm.fci.dao.config.SystemPropertyDAO;
import com.ibm.fci.dao.config.pojo.LogicalTypeContextReferencePOJO;
import com.ibm.fci.dao.config.pojo.SystemPropertyPOJO;
import com.ibm.fci.dao.entity.EntityDAO;
import com.ibm.fci.dao.entity.GetDirectEntityRelationshipsMultiple;
import com.ibm.fci.dao.entity.ImplicitRelatedEntityDAO;
import com.ibm.fci.dao.entity.pojo.ImplicitRelatedEntities;
import com.ibm.fci.dao.entity.pojo.ImplicitRelatedEntity;
import com.ibm.fci.dao.entity.pojo.RelatedEntities;
import com.ibm.fci.dao.entity.pojo.ResolvedEntity;
import com.ibm.fci.dao.logical_object.LogicalObjectController;
import com.ibm.fci.dao.match.MatchDAO;
import com.ibm.fci.dao.party.PartyDAO;
import com.ibm.fci.dao.party.pojo.Party;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestUtil;
import com.ibm.fci.rest.annotations.OutputClass;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Every path below is relative to /entity. Under JAX-RS path precedence the literal segments
 * /object and /match are matched ahead of the /{id} template, so those requests never reach
 * getResolvedEntityById.
 */
@Path("/entity")
public class EntityResource extends AbstractResource {

	public static final String	    COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
	/**
	 * Source class name handed to every entering and exiting log call and to throwException and
	 * CFReason.log, so messages name this resource.
	 */
	private static final String CLS = EntityResource.class.getName();

	/**
	 * Looks up one resolved entity by its numeric id, and a null result from EntityDAO.get is
	 * reported as 404 NO_CONTENT carrying the id. A non-numeric path value never reaches this
	 * method, because JAX-RS must first convert it to Long.
	 */
	@GET
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value="ResolvedEntity", list=true)
	public Response getResolvedEntityById(@PathParam("id") final Long entityId) throws DAOException {
		// Captured by the anonymous handler below, so it must stay effectively final.
		String METHOD_NAME = "getResolvedEntityById";
		_logger.entering(CLS, METHOD_NAME, new Object[] { String.valueOf(entityId) });
		ResolvedEntity entity = new EntityHandler<ResolvedEntity>() {

			@Override
			protected ResolvedEntity execute() throws DAOException {
				ResolvedEntity anEntity = EntityDAO.get(entityId);

				if (anEntity == null) {
					throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 404,
							CFReason.NO_CONTENT, new Object[] { String.valueOf(entityId) });
				}
				return anEntity;
			}

		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[] { "entityId" });

		_logger.exiting(CLS, METHOD_NAME);
		return Response.ok(entity).build();
	}

	/**
	 * Returns the resolved entities stored under the given entity reference string. Only a null
	 * list is treated as not found, so an empty list, if the DAO returns one, goes out as 200.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value="ResolvedEntity", list=true)
	public Response getResolvedEntityByRef(@QueryParam("reference") final String entityReference) throws DAOException {

		String METHOD_NAME = "getResolvedEntityByRef";
		_logger.entering(CLS, METHOD_NAME, new Object[] { entityReference });
		List<ResolvedEntity> entities = new EntityHandler<List<ResolvedEntity>>() {

			@Override
			protected List<ResolvedEntity> execute() throws DAOException {
				List<ResolvedEntity> entitiesByRef = EntityDAO.getByEntityReference(entityReference);

				if (entitiesByRef == null) {
					throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 404,
							CFReason.NO_CONTENT, new Object[] { entityReference });
				}
				return entitiesByRef;
			}

		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[] { "entityReference" });

		_logger.exiting(CLS, METHOD_NAME);
		return Response.ok(entities).header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Finds the entities that contain a given object, addressed by type and id. Both query
	 * parameters are checked inside execute, so a missing one raises FciIllegalArgumentException
	 * naming it before ObjectType.fromValue is reached.
	 */
	@GET
	@Path("/object")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value="ResolvedEntity", list=true)
	public Response getResolvedEntityByObj(@QueryParam("type") final String objectType,
			@QueryParam("id") final Long objectId) throws DAOException {
		String METHOD_NAME = "getResolvedEntityByObj";
		_logger.entering(CLS, METHOD_NAME, new Object[] { objectType, String.valueOf(objectId) });
		List<ResolvedEntity> entities = new EntityHandler<List<ResolvedEntity>>() {

			@Override
			protected List<ResolvedEntity> execute() throws DAOException {
				if (objectId == null) {
					throw new FciIllegalArgumentException("Invalid parameter value", "objectId", null);
				}

				if (objectType == null) {
					throw new FciIllegalArgumentException("Invalid parameter value", "objectType", null);
				}

				ObjectType ot = ObjectType.fromValue(objectType);

				List<ResolvedEntity> entityByObjs = EntityDAO.getByObjectRef(objectId, ot);

				if (entityByObjs == null) {
					throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 404,
							CFReason.NO_CONTENT, new Object[] { objectType, String.valueOf(objectId) });
				}
				return entityByObjs;
			}

		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[] { "objectType", "objectId" });

		_logger.exiting(CLS, METHOD_NAME);
		return Response.ok(entities).header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Builds the set of party ids treated as the same as the party behind a remote key. It
	 * combines the external resolver's matches with locally stored entities and answers with
	 * {"sameParties":[{"internalId":...,"externalRemoteId":...}]}.
	 */
	@GET
	@Path("/{systemId}/{remoteReference}")
	@Produces({MediaType.APPLICATION_JSON})
	@ApiOperation(value="This method is used to retrieve the set of individuals (or organizations) that are considered the same as the provided party reference", response = JSONObject.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Success") })																		
	public Response getResolvedEntitiesByExternalReference(
			@ApiParam(name = "systemId", value = "Remote reference system ID") @PathParam("systemId") Long systemId,
			@ApiParam(name = "remoteReference", value = "Remote reference object key") @PathParam("remoteReference") String remoteReference)
	throws DAOException {		

		// Get the list of parties from the entity resolution engine		
		final String METHOD_NAME = "getResolvedEntitiesByExternalReference";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, METHOD_NAME, new Object[] { systemId, remoteReference });
		}

		// Runs before the local lookup, so a remote key with no local party or no ISII entity id
		// is already reported from getISIIID as 400. A WSDL failure inside it only yields an empty
		// list.
		List<Long> externalPartyIds = getExternalEntityMatches(systemId, remoteReference);

		//Get the local party id that associate with the remoteReference
		RemoteKeyReference keyRef = new EntityHandler<RemoteKeyReference>() {

			@Override
			protected RemoteKeyReference execute() throws DAOException {
				RemoteKeyReference ref = RemoteKeyReferenceDAO.getLocalObjectid(ObjectType.PARTY.value(), systemId, remoteReference);

				if (ref == null) {
					throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 404,
							CFReason.NO_CONTENT, new Object[] { String.valueOf(systemId), remoteReference });
				}
				return ref;
			}

		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[] {});
		// The local party for the remote key. It is excluded from each entity below, so only the
		// other members of each entity are collected.
		Long partyId = keyRef.getObjectId();


		//Get the list of entities resolved to a given party id
		Response response = getResolvedEntityByObj(ObjectType.PARTY.value(), partyId);
		// The endpoint method is reused in-process, so its 404 for a party with no entities
		// applies here too. Its Response entity is the raw List it built, which is what lets this
		// unchecked cast hold.
		final List<ResolvedEntity> entities = (List<ResolvedEntity>) response.getEntity();

		List<Long> idList = new ArrayList<Long>();
		// For each entity of the party, the handler fetches the row with the same entity reference
		// whose object is not this party and collects its object id. For example, a party in two
		// entities contributes two ids.
		for (final ResolvedEntity re: entities) {
			ResolvedEntity entity = new EntityHandler<ResolvedEntity>() {

				@Override
				protected ResolvedEntity execute() throws DAOException {
					return EntityDAO.getByEntityRefAndNotObj(re.getEntityReference(),
							partyId, ObjectType.PARTY);
				}
			}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[] {
					"entityReference", "objectType", "objectId" });

			idList.add(entity.getEntityObject().getObjectID());
		}

		//Add externalPartyId to the list
		idList.addAll(externalPartyIds);

		//Create the result json message
		JSONObject results = new JSONObject();
		JSONArray sameParties = new JSONArray();
		// Each collected id becomes one entry, and a party with no remote key still appears with
		// externalRemoteId null. Ids from the two sources are concatenated without merging, so an
		// id returned by both appears once per source.
		for (final Long id: idList) {			
			RemoteKeyReference ref = new EntityHandler<RemoteKeyReference>() {

				@Override
				protected RemoteKeyReference execute() throws DAOException {
					return RemoteKeyReferenceDAO.getRemoteKey(id, ObjectType.PARTY.value());
				}
			}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[] {});

			JSONObject partyRef = new JSONObject();
			partyRef.put("internalId", id);		
			partyRef.put("externalRemoteId", (ref != null)?ref.getRemoteKey():null);
			sameParties.add(partyRef);
		}
		results.put("sameParties", sameParties);

		if (_logger.isLoggable(Level.FINER)) {
			_logger.exiting(CLS, METHOD_NAME);
		}

		return Response.ok(results).header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Stores a resolved entity sent as JSON and returns the list that EntityDAO.put gives back, or
	 * 404 NO_CONTENT when that list is null.
	 */
	@PUT
	@Produces({ MediaType.APPLICATION_JSON })
	@Consumes({ MediaType.APPLICATION_JSON })
	@OutputClass(value="ResolvedEntity", list=true)
	public Response putResolvedEntity(final String entityData) throws DAOException {
		String METHOD_NAME = "putResolvedEntity";
		_logger.entering(CLS, METHOD_NAME, new Object[] { entityData });
		List<ResolvedEntity> results = new EntityHandler<List<ResolvedEntity>>() {
			@Override
			protected List<ResolvedEntity> execute() throws DAOException {
				ObjectMapper mapper = new ObjectMapper();
				ResolvedEntity resolvedEntity = null;
				try {
					// Jackson maps the body straight onto ResolvedEntity. Malformed JSON raises
					// IOException, which is logged as UNKNOWN_ERROR and answered with 400.
					resolvedEntity = mapper.readValue(entityData, ResolvedEntity.class);
				} catch (IOException e) {
					CFReason.UNKNOWN_ERROR.log(new Object[] {
							e.getLocalizedMessage() }, e, _logger, CLS, METHOD_NAME);
					throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 400,
							CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() });
				}

				ObjectRef entityObject = resolvedEntity.getEntityObject();

				// An entity without entityObject skips validation and goes straight to put. When
				// one is present, only PARTY objects are accepted and the party id must already
				// exist; otherwise a 400 INVALID_REQUEST names entityObject.objectID or
				// entityObject.objectType.
				if (entityObject != null) {
					ObjectType type = entityObject.getObjectType();
					switch (type) {
					case PARTY: 
						if (!PartyDAO.isExist(entityObject.getObjectID())) {
							throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE,
									400, CFReason.INVALID_REQUEST,
									new Object[] { "entityObject.objectID" });
						}
						
						break;
					default: throwException(CLS, METHOD_NAME,
							MediaType.APPLICATION_JSON_TYPE, 400, CFReason.INVALID_REQUEST,
							new Object[] { "entityObject.objectType" });
					}

				}
				List<ResolvedEntity> entities = EntityDAO.put(resolvedEntity);

				if (entities == null) {
					throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE,
							404, CFReason.NO_CONTENT,
							new Object[] { resolvedEntity });
				}
				return entities;
			}
		}
		.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[] { "resolvedEntity" });

		_logger.exiting(CLS, METHOD_NAME);
		return Response.ok(results).header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON).build();
	}
	
	/**
	 * Returns the objects that share a resolved entity with the given object and score above the
	 * threshold. By default they come back as parties; with logicalType they come back as
	 * logical-object instance data or as plain object refs, chosen by returnFlag.
	 */
	@GET
	@Path("/match")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(
		value = "Get a list of related objects from resolved entities for a given object.", 
		response = JSONObject.class
	)
	@ApiResponses(value = { 
		@ApiResponse(code = 200, message = "Success"),
		@ApiResponse(code = 400, message = "The request was missing some parameter."),
		@ApiResponse(code = 500, message = "An internal server error occurred.")
	})
	public Response getMergedObject(
		@ApiParam(
			name = "id",
			value = "An object ID"
		) @QueryParam("id") Long objectId,
		@ApiParam(
			name = "type",
			value = "Stereotype for object type"
		) @QueryParam("type") String objectType,		
		@ApiParam(
			name = "count",
			value = "Number of objects to return; all if not included"
		) @QueryParam("count") Long count,
		@ApiParam(
			name = "logicalType",
			value = "Metadata element ID for a logical object to cast as"
		) @DefaultValue("-1") @QueryParam("logicalType") Long logicalType,
		@ApiParam(
			name = "threshold",
			value = "Minimum matching score to include a resolved entity"
		) @QueryParam("threshold") Integer threshold,
		@DefaultValue("2") @QueryParam("returnFlag") int returnFlag) throws Throwable {
		final String METHOD_NAME = "getMergedObject";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, METHOD_NAME, new Object[] { objectId, objectType, count, logicalType, threshold, returnFlag });
		}
		
		
		// A missing id or type is logged and reported as 400 MISSING_ARG naming the query
		// parameter.
		if(objectId == null) {
			
			CFReason.INTERNAL_SERVER_ERROR.log(new Object[] {"Missing parameters."}, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 400, 
					CFReason.MISSING_ARG, new String[] { "id" });
		}
		
		if(objectType == null) {
			
			CFReason.INTERNAL_SERVER_ERROR.log(new Object[] {"Missing parameters."}, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, 400, 
					CFReason.MISSING_ARG, new String[] { "type" });
		}
		
		// With no threshold in the query, the stored match-score threshold is used. Any failure
		// reading it is reported as a missing threshold parameter rather than as a server error.
		if(threshold == null) {
			try{
				threshold = MatchDAO.getMatchScoreThreshold();
			} catch(Exception e) {
				CFReason.INTERNAL_SERVER_ERROR.log(new Object[] {"Missing parameters."}, _logger, CLS, METHOD_NAME);
				throwException(CLS, METHOD_NAME, 400, 
						CFReason.MISSING_ARG, new String[] { "threshold" });
			}
		}
		
		JSONObject result = new JSONObject();
		
		List<Long> idList = new ArrayList<Long>();
		// Same reused lookup as in the same-parties endpoint, but here the entity is copied
		// element by element and only ResolvedEntity instances are kept, instead of casting the
		// list.
		Response response = getResolvedEntityByObj(objectType, objectId);
		Object respObj = response.getEntity();
		
		List<ResolvedEntity> entities = new ArrayList<ResolvedEntity>();
		
		if(respObj instanceof List<?>) {
			for(int i=0;i<((List<?>)respObj).size();i++) {
				Object o = ((List<?>)respObj).get(i);
				if (o instanceof ResolvedEntity) {
					entities.add((ResolvedEntity)o);
				}
			}
		}
		
		Map<Long, Integer> scoreMap = new HashMap<Long, Integer>();
		List<ObjectRef> refs = new ArrayList<ObjectRef>();
			for (final ResolvedEntity re: entities){
				// Scores must be strictly above the threshold: with threshold 80, a score of 80 is
				// dropped and 81 is kept.
				if (re.getScore() > threshold) {
					ResolvedEntity entity = new EntityHandler<ResolvedEntity>() {
						
						@Override
						protected ResolvedEntity execute() throws DAOException {
							return EntityDAO.getByEntityRefAndNotObj(re.getEntityReference(),
									objectId, ObjectType.fromValue(objectType));
						}
					}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[] {
							"entityReference", "objectType", "objectId" });
					// refs keeps match order for the count cut-off, idList feeds the
					// logical-object query, and scoreMap maps each matched id to its score. If two
					// entities yield the same id, the map keeps the later score while both refs
					// stay in the list.
					ObjectRef oRef = entity.getEntityObject();
					Long id = oRef.getObjectID();
					refs.add(oRef);
					idList.add(id);
					scoreMap.put(id, re.getScore());
				}
			}
	
		// The default of -1 means no logical cast, which sends the request to the party branch
		// below. Otherwise the first context reference whose metadata element id equals
		// logicalType supplies the base object type id, and a 400 INVALID_PARAMETER follows if
		// none matches.
		if(logicalType != null && logicalType != -1) {
			Long base_cf_type = null;
			for(LogicalTypeContextReferencePOJO ltcr : LogicalTypeContextReferenceDAO.getAllLogicalTypeContextReferences()) {
				if(ltcr.getMetadata_element_id().equals(logicalType)) {
					base_cf_type = ltcr.getObject_type_id();
					break;
					}
				}
			if(base_cf_type == null) {
				CFReason.INTERNAL_SERVER_ERROR.log(new Object[] {"Invalid parameters."}, _logger, CLS, METHOD_NAME);
				throwException(CLS, METHOD_NAME, 400, 
						CFReason.INVALID_PARAMETER, new String[] { "logicalType", logicalType.toString() });
			}
			// The count argument falls back to idList.size(): for example, 3 matched ids and no
			// count give 3L.
			JSONObject collectiveData = LogicalObjectController.getInstanceData(base_cf_type, logicalType, null, 99L, 0L, (count != null) ? count : (long) idList.size(), idList, true);
			
			JSONObject scores = new JSONObject();
			// Scores are attached under scoredata, keyed by object id, so each instance can be
			// paired with its match score.
			scores.putAll(scoreMap);
			collectiveData.put("scoredata", scores);
			// Flag 1 returns the first count matched refs as instancedata plus more_data. Flag 2,
			// the default, returns the logical instance data with scoredata as it is. Any other
			// value returns an empty object.
			switch(returnFlag) {
			case 1:
				List<ObjectRef> objs = new ArrayList<ObjectRef>();
				for(ObjectRef o : refs) {
					if (count != null && objs.size() >= count) {
						break;
					}
					objs.add(o);
				}
				ObjectMapper mapper = new ObjectMapper();
				// The refs are serialized with Jackson and parsed back so they can sit in the
				// JSONObject as a JSONArray.
				String objString = mapper.writeValueAsString(objs);
				JSONArray jArray = JSONArray.parse(objString);
				result.put("instancedata", jArray);
				// Compares count against the matched references, counted after the threshold filter.
				result.put("more_data", count != null && refs.size() > count ? true : false);
				break;
			case 2: result = collectiveData;
				break;
			}
		} else {
			result.put("more_data", count != null && refs.size() > count ? true : false);
			// Without a logical type, the matched refs are loaded as parties, and only the first
			// count refs are passed when count is below the match total. Five matches with count 2
			// give refs 0 and 1 and more_data true. A negative count gives an empty sublist,
			// because Math.max keeps the end index at 0.
			List<Party> resultList = PartyDAO.get(getRequestULocale(), (count != null && refs.size() > count) ? refs.subList(0, (int) Math.max(0L, count)) : refs, true);
			result.put("instancedata", RestUtil.toJson(sec, httpHeaders, resultList));
		}
		return Response.ok(result).header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON).build();
	}
	
	/**
	 * Answers with the explicit party-to-party relationships and the implicit ISII relationships
	 * of the party behind a remote key. Each related party is annotated with its own remote key.
	 */
	@GET
	@Path("/relatedparties/{systemId}/{remoteReference}")
	@Produces({MediaType.APPLICATION_JSON})
	@ApiOperation(value="This method is used to retrieve the set of explicitly related parties and implicitly related entities for the supplied externally sourced reference party",
			  notes="A data source must be configured in the appropriate server.xml to use ISII. Ensure that the following has been included:\n\n"
			  		+ "&lt;dataSource beginTranForResultSetScrollingAPIs=\"false\" id=\"ISIIDB\" isolationLevel=\"TRANSACTION_READ_COMMITTED\" jndiName=\"jdbc/isii\"&gt;\n\n"
			  		+ "&lt;jdbcDriver javax.sql.DataSource=\"com.ibm.db2.jcc.DB2XADataSource\" libraryRef=\"DB2_LIB\"/&gt;\n\n"
			  		+ "&lt;properties.db2.jcc databaseName=\"ISII\" password=\"${isii_db_pass}\" portNumber=\"${isii_db_port}\" serverName=\"${isii_host}\" user=\"${isii_db_user}\"/&gt;\n\n"
			  		+ "&lt;connectionManager connectionTimeout=\"60s\" maxIdleTime=\"3m\" maxPoolSize=\"200\" minPoolSize=\"0\"/&gt;\n\n"
			  		+ "&lt;/dataSource&gt;\n\n"
			  		+ "Where password, portNumber, serverName, and user values are replaced with the appropriate properties or environment variables for your configuration.", 
			  tags = "entity"
			  )
	@ApiResponses(value = { 
			@ApiResponse(
					code = 200, 
					message = "OK | The method completed successfully. The result is returned.",
					response = RelatedEntities.class
					),		
			@ApiResponse(
					code = 400, 
					message = "Bad Request | The message is not valid. Correct and resubmit.",
					response = com.ibm.fci.rest.Error.class
					),
			@ApiResponse(
					code = 404,
					message = "No Content | No data was found for the provided parameters.",
					response = com.ibm.fci.rest.Error.class
					),
			@ApiResponse(
					code = 500, 
					message = "Internal Error | An unexpected error occurred on the server.",
					response = com.ibm.fci.rest.Error.class
					)
	})
	public Response getRelatedObjects(
			@ApiParam(name = "systemId", value = "Remote reference system ID") @PathParam("systemId") final Long systemId,
			@ApiParam(name = "remoteReference", value = "Remote reference object key") @PathParam("remoteReference") final String remoteReference,
			@ApiParam(name = "minRelatedScore", value = "Minimum matching score for implicit relationships", required = false) @QueryParam("minRelatedScore") final Long minScore)
					throws DAOException 
	{		

		final String METHOD_NAME = "getRelatedObjects";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, METHOD_NAME, new Object[] {remoteReference});
		}

		JSONObject entities = new EntityHandler<JSONObject>() {

			@Override
			protected JSONObject execute() throws DAOException {
				RemoteKeyReference ref = RemoteKeyReferenceDAO.getLocalObjectid(ObjectType.PARTY.value(), systemId, remoteReference);
				// An unknown remote key is a 400 INVALID_PARAMETER here, where the same-parties
				// endpoint gives 404 for the same case.
				if (ref == null) {
					throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 400, 
							CFReason.INVALID_PARAMETER, new Object[] { "remoteReference", remoteReference });
				}

				Long partyId = ref.getObjectId();
				// Starts as a fresh holder, so the response can still be built when the ISII
				// lookup below fails and its DAOException is only logged.
				ImplicitRelatedEntities implicitEntities = new ImplicitRelatedEntities();
				
				// The ISII chain runs in four steps: the data source code from
				// CF.II.SYS.DataSource, its source id, the party's ISII entity id, then its
				// related entities filtered by minScore. Each missing step is reported with its
				// own reason.
				try {
					// Get list of related entities from implicit relationship library (ISII)
					String dsrcCode = SystemPropertyDAO.getAsString("CF.II.SYS.DataSource", null);
					if (dsrcCode == null || dsrcCode.isEmpty()) {
						throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 404, 
								CFReason.PROPERTY_NOT_FOUND, new Object[] { "CF.II.SYS.DataSource" });
					}

					Long dsrcId = ImplicitRelatedEntityDAO.getISIISourceId(dsrcCode);
					if (dsrcId == null) {
						throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 404, 
								CFReason.ISII_BAD_DATA_SOURCE, new Object[] { dsrcCode });
					}

					String fciRef = String.valueOf(CFConstants.LOCAL_FEDERATION_ID);
					// The source reference is the party id with the local federation id appended
					// as text. For example, party 42 and a federation id printing as 7 give "427".
					String sourceRef = partyId.toString().concat(fciRef);

					Long entityId = ImplicitRelatedEntityDAO.getISIIEntityId(sourceRef, ref.getRemoteKey(), dsrcId);

					if (entityId == null) {
						throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 400, 
								CFReason.ISII_BAD_REFERENCE, new Object[] { remoteReference });
					}

					implicitEntities = ImplicitRelatedEntityDAO.getRelatedEntities(entityId, minScore, dsrcId);

					if (implicitEntities == null) {
						throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 404, 
								CFReason.NO_CONTENT, new Object[] { remoteReference });
					}
				} catch (DAOException e) {
					// A DAOException anywhere in the chain is logged as a data-source failure and
					// swallowed. Explicit relationships are then still returned, with the implicit
					// list as it stood.
					CFReason.FAILED_TO_GET_DATASOURCE.log(new Object[] { "java:comp/env/jdbc/isii" }, _logger, CLS, METHOD_NAME);
				}
				// Query explicit relationships
				ObjectReferences explicitRelationships = GenericRelationshipDAO.getAll(ObjectReferenceType.PARTY_TO_PARTY, partyId);

				// Get remote reference for each id and insert into API response model
				JSONObject retObj = new JSONObject();
				try {
					// Null explicit references are passed as null, and insertRemoteReferences
					// skips them. An IOException from building the JSON becomes 500.
					retObj = insertRemoteReferences(remoteReference, partyId, 
							(explicitRelationships != null) ? explicitRelationships.getObjectReferences() : null, 
									implicitEntities.getRelatedEntities());
				} catch (IOException e) {
					throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 500, 
							CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() });
				}

				return retObj;
			}
		}.run(CLS, METHOD_NAME, CFReason.INVALID_REQUEST, new Object[] {"remoteReference"});

		if (_logger.isLoggable(Level.FINER)) {
			_logger.exiting(CLS, METHOD_NAME);
		}
		return Response.ok(entities).header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Asks the external entity resolver, over SOAP, for the party ids directly related to the
	 * party's ISII entity at FULL depth. The WSDL location is the CF.ISII.CONN.BaseURL value with
	 * the resolver WSDL path appended.
	 */
	private List<Long> getExternalEntityMatches(Long systemId, String remoteReference)
	throws DAOException {
		String methodName = "getExternalEntityMatches";
		_logger.entering(CLS, methodName);
		String wsdlLocation = "";
		List<Long> partyIds = new ArrayList<Long>();
		// Resolved before the try, so errors from getISIIID propagate instead of being caught
		// below.
		Long requestedID = getISIIID(systemId, remoteReference);

		try {
			SystemPropertyPOJO baseISIIUrl = SystemPropertyDAO.getSystemPropertyByStereoType("CF.ISII.CONN.BaseURL");
			wsdlLocation = baseISIIUrl.getValue() + "/easws/resources/wsdl/EntityResolver.wsdl";

			WebServicesClient wsclient = new WebServicesClient(wsdlLocation, 
					"http://rr.eas.ibm.com/EntityResolver/", "EntityResolver");

			GetDirectEntityRelationshipsMultiple request = new GetDirectEntityRelationshipsMultiple();		
			request.setDepth("FULL");
			request.setEntityID(requestedID.toString());

			// Derived through the client built from the WSDL, so it has to come after the client
			// is constructed and before invoke.
			QName portQName = request.getPortQName(wsclient);

			// build the SOAP request				
			SOAPMessage soapRequest = request.prepareSOAPMessage();

			// using the caller invoke method, send out the request and get back the results.
			SOAPMessage soapResponse = wsclient.invoke(portQName, soapRequest);

			// parse the party ids from the response
			partyIds = request.parseResults(soapResponse);
		}    			
		catch (CFException e) {
			// A CFException is only logged as a bad WSDL, and the empty list created at the start
			// is returned. The caller then continues with local matches only.
			CFReason.ISII_BAD_WSDL.log(new Object[] {wsdlLocation}, _logger, CLS, methodName);
		}
		catch (SOAPException e) {
			CFReason.INTERNAL_SERVER_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);

			// Failures to build or send the SOAP message, and unparsable numbers, are both
			// reported as 400.
			throwException(CLS, methodName, 400, CFReason.SOAP_CREATION_ERROR);
		} catch (NumberFormatException e) {
			CFReason.INTERNAL_SERVER_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);

			throwException(CLS, methodName, 400, null, e);
		}
		_logger.exiting(CLS, methodName, partyIds);
		return partyIds;
	}

	/**
	 * Builds a RelatedEntities model for the requesting key and party and adds every explicit and
	 * implicit relationship with the related party's remote key. It then parses the model's
	 * toString output into a JSONObject, which is the step that can raise IOException.
	 */
	private JSONObject insertRemoteReferences(String key, Long id, 
			List<TypedObjectReference> partyRefs, 
			List<ImplicitRelatedEntity> entities) 
					throws DAOException, IOException {
		RelatedEntities allEntities = new RelatedEntities();
		allEntities.setRemoteKey(key);
		allEntities.setObjectId(id);

		// Add explicit relationships
		if (partyRefs != null) {
			for (TypedObjectReference ref : partyRefs) {
				ObjectRef object = ref.getObjectReference();

				// get remote key for current related party
				RemoteKeyReference remoteRef = RemoteKeyReferenceDAO.getRemoteKey(object.getObjectID(), object.getObjectType().value());
				allEntities.addExplicitRelationship(ref, remoteRef);
			}
		}

		// Add implicit relationship
		for (ImplicitRelatedEntity entity : entities) {
			Long partyId = entity.getRelatedPartyId();

			// Implicit matches with no related local party id are skipped, since there is no local
			// id to map to a remote key.
			if (partyId != null) {
				// get remote key for current related party
				RemoteKeyReference remoteRef = RemoteKeyReferenceDAO.getRemoteKey(partyId, ObjectType.PARTY.value());
				allEntities.addImplicitRelationship(entity, remoteRef);
			}
		}

		// Convert object into json for endpoint output
		return JSONObject.parse(allEntities.toString());
	}

	/**
	 * Carries the name and value of the offending parameter.
	 */
	private class FciIllegalArgumentException extends IllegalArgumentException {

		public FciIllegalArgumentException(String s, String parm, String val) {
			super(s);
			this.parameter = parm;
			this.value = val;
		}

		/**
		 * Name of the parameter that failed validation, such as objectId. The value stays null in
		 * the missing-parameter uses in this class.
		 */
		public String parameter = null;
		public String value = null;

		private static final long serialVersionUID = 1L;

		@Override
		public String toString() {
			// Renders as "parameter,value", for example "objectId,null" for the missing-id case,
			// and leaves out the message passed to super.
			return parameter + "," + value;
		}

	}

	/**
	 * Maps a remote party key to its ISII entity id by the same steps getRelatedObjects uses:
	 * local party id, data source code, source id, then entity id for the party id plus federation
	 * id. Unlike there, a DAOException is passed on to the caller rather than logged.
	 */
	private Long getISIIID(Long systemId, String remoteReference) throws DAOException {
		String METHOD_NAME = "getISIIID";
		// Declared final and assigned exactly once inside the try, before it is returned.
		final Long entityId;
		
		try {
			final RemoteKeyReference ref = RemoteKeyReferenceDAO.getLocalObjectid(ObjectType.PARTY.value(), systemId, remoteReference);
			if (ref == null) {
				throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 400, 
						CFReason.INVALID_PARAMETER, new Object[] { "remoteReference", remoteReference });
			}

			Long partyId = ref.getObjectId();

			// Look up the ISII entity id of the party in the configured data source
			String dsrcCode = SystemPropertyDAO.getAsString("CF.II.SYS.DataSource", null);
			if (dsrcCode == null || dsrcCode.isEmpty()) {
				throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 404, 
						CFReason.PROPERTY_NOT_FOUND, new Object[] { "CF.II.SYS.DataSource" });
			}

			Long dsrcId = ImplicitRelatedEntityDAO.getISIISourceId(dsrcCode);
			if (dsrcId == null) {
				throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 404, 
						CFReason.ISII_BAD_DATA_SOURCE, new Object[] { dsrcCode });
			}

			String fciRef = String.valueOf(CFConstants.LOCAL_FEDERATION_ID);
			String sourceRef = partyId.toString().concat(fciRef);

			entityId = ImplicitRelatedEntityDAO.getISIIEntityId(sourceRef, ref.getRemoteKey(), dsrcId);

			if (entityId == null) {
				throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 400, 
						CFReason.ISII_BAD_REFERENCE, new Object[] { remoteReference });
			}
			return entityId;
		} catch(DAOException daoe) {
			throw daoe;
		}		
	}
}
