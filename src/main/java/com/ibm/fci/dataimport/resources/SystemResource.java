/*
 * Serves a REST API under /system for system reference records, the metadata mappings attached to
 * them, and the metadata elements read from their sources. Every handler follows the same path: it
 * validates path or query input, parses the JSON body with a new Jackson ObjectMapper, calls a
 * static DAO or extractor, and serializes the result. Failures are turned into HTTP responses
 * through throwException with a CFReason and a status code. The only state the handlers share is
 * the logger and the class name, so calls may arrive in any order. Each endpoint logs entry and
 * exit around its work.
 */
package com.ibm.fci.dataimport.resources;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.ibm.fci.CFConstants;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.data_import.DBMetadataExtractor;
import com.ibm.fci.dao.data_import.DBMetadataRefresher;
import com.ibm.fci.dao.data_import.MetadataElementDAO;
import com.ibm.fci.dao.data_import.MetadataMappingDAO;
import com.ibm.fci.dao.data_import.SystemRefDAO;
import com.ibm.fci.dao.data_import.pojo.MappingElementPOJO;
import com.ibm.fci.dao.data_import.pojo.MappingJSONViews;
import com.ibm.fci.dao.data_import.pojo.MetadataElementLitePOJO;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.data_import.pojo.MetadataMappingPOJO;
import com.ibm.fci.dao.data_import.pojo.SystemRefPOJO;
import com.ibm.fci.dao.metadatacache.MetadataCache;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;
import com.ibm.fci.rest.annotations.InputClass;
import com.ibm.fci.rest.annotations.OutputClass;

import io.swagger.annotations.Api;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import javax.naming.InitialContext;
import javax.sql.DataSource;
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

/**
 * Hidden from the Swagger listing. Each handler builds its own ObjectMapper and holds no instance
 * fields, so no serializer configuration carries over between requests.
 */
@Api(hidden = true)
@Path("/system")
public class SystemResource  extends AbstractResource {
	
		public static final String COPYRIGHT = "\n\n" +
				"Licensed Materials - Property of IBM" + "\n\n" +
				"IBM Financial Crimes Insight with Watson PID 5900-A0H" + "\n\n" +
				"IBM Financial Crimes Insight with Watson, Private PID 5737-E41" + "\n\n" +
				"(C) Copyright IBM Corp. 2017  All Rights Reserved" + "\n\n" +
				"US Government Users Restricted Rights - Use, duplication or" + "\n" +
				"disclosure restricted by GSA ADP Schedule Contract with" + "\n" +
				"IBM Corp." + "\n\n";

	/**
	 * Fully qualified class name, passed as the source class to every entering, exiting, log and
	 * throwException call in this resource.
	 */
	private static final String CLS = SystemResource.class.getName();
	/**
	 * Named after the package rather than the class.
	 */
	private static final CFMLogger _logger = CFMLogger.getLogger(SystemResource.class.getPackage().getName());
	
	/**
	 * DELETE /system/{id}: refuses a missing id and the default system, then deletes the record
	 * through SystemRefDAO. Input errors from the DAO become 400 "invalid system id", other DAO
	 * errors become 500, and any other failure becomes 400. On success the response is an empty
	 * 200.
	 */
	@DELETE
	@Path("/{id}")
	public Response deleteSystem(@PathParam("id") Long sys_id) {
		final String methodName = "deleteSystem";
		// Entry is logged only at FINER, but the exit in the finally block below is logged on
		// every path.
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, sys_id);
		}
		
		//check for id
		if (sys_id == null){
			// The next check dereferences sys_id, so this guard has to end the request before that
			// check runs.
			throwException(CLS, methodName, 400, CFReason.MISSING_ARG, new Object[] {"id"});
		}
		
		//check to make sure user isn't trying to delete the default system
		if (sys_id.longValue() == -1L) {
			CFReason.DATAIMPORT_SYSTEM_CANT_DELETE_DEFAULT.log(new Object[] {}, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.DATAIMPORT_SYSTEM_CANT_DELETE_DEFAULT, new Object[] {});
		}

		
		try {
			// delete system ref record
			SystemRefDAO.deleteSystemRef(sys_id);
			
		}catch (DAOInputException e){
			// The DAO reported bad input for this id, so the id is echoed back as an invalid
			// system id.
			CFReason.DATAIMPORT_SYSTEM_INVALID_SYSTEM_ID.log(new Object[] {sys_id}, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.DATAIMPORT_SYSTEM_INVALID_SYSTEM_ID, new Object[] {sys_id});
			
		}
		catch (DAOException e) {
			// this shouldn't happen
			throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
		} catch (RestException e) {
			// Rethrown unchanged so that the generic Exception handler below does not replace its
			// status and reason with 400 INTERNAL_SERVER_ERROR.
			throw e;
		}
		catch (Exception e) {
			// Unexpected failures are logged with their stack trace and reported to the client as
			// 400 with the internal-error reason.
			CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.INTERNAL_SERVER_ERROR);
		}
		finally {
			// Runs in finally, so the exit is recorded on both the success path and the error
			// path.
			_logger.exiting(CLS, methodName);
		}
		
		return Response.ok().build();
	}
	
	/**
	 * GET /system/{id}: loads one system reference and returns it as JSON. An unknown id returns
	 * 404, and a DAO failure is passed on with its own reason and arguments at 400.
	 */
	@GET
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value = "SystemRefPOJO", list = false)
	public String getSystem(@PathParam("id") Long id) {
		String methodName = "getSystem";
		_logger.entering(CLS, methodName, id);

		String result = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			SystemRefPOJO sysOut = SystemRefDAO.getSystemRefByID(id);
			// A null result means no record exists for the id.
			if ( null==sysOut ) {
				CFReason.DATAIMPORT_SYSTEM_INVALID_SYSTEM_ID.log(new Object[] {id}, _logger, CLS, methodName);
				throwException(CLS, methodName, 404, CFReason.DATAIMPORT_SYSTEM_INVALID_SYSTEM_ID, new Object[] {id});
			}
			result = mapper.writeValueAsString(sysOut);
		} catch (JsonProcessingException e) {
			CFReason.JSON_ERROR.log(new Object[] {e.getLocalizedMessage()}, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[] {e.getLocalizedMessage()});
		} catch ( DAOException e ) {
			// The reason and arguments from the DAO exception go to the client unchanged, at
			// status 400.
			throwException(CLS, methodName, 400, e.getReason(), e.getArgs());			
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.INTERNAL_SERVER_ERROR);
		}

		_logger.exiting(CLS, methodName, result);
		return result;	
	}
	
	/**
	 * GET /system: returns every system reference except the internal system whose id is
	 * CFConstants.LOGICAL_TYPE_SYS_ID.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value = "SystemRefPOJO", list = true)
	public String getSystems() {
		String methodName = "getSystems";
		_logger.entering(CLS, methodName);

		String result = null;
		try {
			List<SystemRefPOJO> systemRefs = SystemRefDAO.getSystemRef();
			//remove special system for auto generate metadata table
			for(int i = 0; systemRefs != null &&  i < systemRefs.size(); i++ ) {
				if ( systemRefs.get(i).getId().equals(CFConstants.LOGICAL_TYPE_SYS_ID)  ) {
					systemRefs.remove(i);
					break;
				}
			}

			ObjectMapper mapper = new ObjectMapper();
			result = mapper.writeValueAsString(systemRefs);
		} catch (JsonProcessingException e) {
			CFReason.JSON_ERROR.log(new Object[] {e.getLocalizedMessage()}, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[] {e.getLocalizedMessage()});
		} catch ( DAOException e ) {
			throwException(CLS, methodName, 400, e.getReason(), e.getArgs());			
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.INTERNAL_SERVER_ERROR);
		}

		_logger.exiting(CLS, methodName, result);
		return result;	
	}	

	/**
	 * POST /system: creates a system reference. The resource_location must be present; a jdbc
	 * location also needs a local_schema, and any other location must be a path that exists on
	 * this server. The record is saved and then echoed back as JSON.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@InputClass("SystemRefPOJO")
	@OutputClass("SystemRefPOJO")
	public String postSystemRef(String jsonData) {
		String methodName = "postSystemRef";
		_logger.entering(CLS, methodName, jsonData);
		String result = null;
		
		try {
			ObjectMapper mapper = new ObjectMapper();
			SystemRefPOJO systemRef = mapper.readValue(jsonData, SystemRefPOJO.class);
			String resource_location = systemRef.getResource_location();
			// A missing or empty location is rejected with 404. The same argument pair is used for
			// the log entry and for the response.
			if(resource_location == null || resource_location.length() < 1) {
				final String field_name = "resource_location";
				CFReason.DATAIMPORT_SYSREF_MISSING_FIELD.log(new Object[] {Integer.valueOf(0), field_name}, _logger, CLS, methodName);
				throwException(CLS, methodName, 404, CFReason.DATAIMPORT_SYSREF_MISSING_FIELD, new Object[] {Integer.valueOf(0), field_name});
			}
			// The "jdbc" prefix chooses the database branch. For example, "jdbc/ds" must come with
			// a local_schema, while "/data/in.csv" is checked as a file instead.
			if(resource_location.startsWith("jdbc")) {
				String local_schema = systemRef.getLocal_schema();
				if(local_schema == null || local_schema.length() < 1) {
					final String field_name = "local_schema"; 
					CFReason.DATAIMPORT_SYSREF_MISSING_FIELD.log(new Object[] {Integer.valueOf(0), field_name}, _logger, CLS, methodName);
					throwException(CLS, methodName, 404, CFReason.DATAIMPORT_SYSREF_MISSING_FIELD, new Object[] {Integer.valueOf(0), field_name});
				}	
			}else {				
				// A relative path is resolved against the server process's working directory, as
				// java.io.File does.
				File file = new File(resource_location);
				if(file.exists() == false) {
					CFReason.DATAIMPORT_METADATA_DATAFILE_NOT_FOUND.log(new Object[] {resource_location}, _logger, CLS, methodName);
					throwException(CLS, methodName, 404, CFReason.DATAIMPORT_METADATA_DATAFILE_NOT_FOUND, new Object[] {resource_location});
				}
			}
			SystemRefDAO.saveSystemRef(systemRef);
			result = mapper.writeValueAsString(systemRef);
		} catch (JsonParseException e) {
			CFReason.JSON_ERROR.log(new Object[] {e.getLocalizedMessage()}, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[] {e.getLocalizedMessage()});
		} catch (JsonMappingException e) {
			CFReason.JSON_ERROR.log(new Object[] {e.getLocalizedMessage()}, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[] {e.getLocalizedMessage()});		
		} catch (DAOInputException e) {	
			// Input errors reported by the DAO keep their own reason and arguments and are
			// returned with 400.
			throwException(CLS, methodName, 400, e.getReason(), e.getArgs());
		} catch (DAOException e) {
			// this shouldn't happen 
			throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);	
			
		} catch (RestException e) {
			throw e;
		}catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.INTERNAL_SERVER_ERROR);
		}

		_logger.exiting(CLS, methodName, result);

		
		return result;	
	}
	
	/**
	 * PUT /system/{id}: replaces an existing system reference with the body. The local federation
	 * system is refused, the record must already exist, and any id in the body must match the
	 * path. Returns an empty 200.
	 */
	@PUT
	@Path("/{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@InputClass("SystemRefPOJO")
	public Response putSystemRef(@PathParam("id") Long systemId, String jsonData) {
		final String methodName = "putSystemRef";
		_logger.entering(CLS, methodName, new Object[] {systemId, jsonData});
		SystemRefPOJO systemRef;

		// The guard must stop a null id here, because the try block unboxes systemId immediately.
		if (systemId == null){
			throwException(CLS, methodName, 400, CFReason.MISSING_ARG, new Object[] {"id"});
		}
		
		try {
			//make sure it's not the local federation system
			if(systemId.longValue() == CFConstants.LOCAL_FEDERATION_ID.longValue()) {
				throwException(CLS, methodName, 400, CFReason.INVALID_REQUEST, new Object[] { "id" });
			}
			// Checks only that the record exists. The stored object is discarded at the next
			// parse, so fields missing from the body are not copied over from it.
			systemRef = SystemRefDAO.getSystemRefByID(systemId);
			if(systemRef == null) {
				throwException(CLS, methodName, 400, CFReason.INVALID_REQUEST, new Object[] { "id" });
			}
			ObjectMapper mapper = new ObjectMapper();
			systemRef = mapper.readValue(jsonData, SystemRefPOJO.class);
			// For example, PUT /system/5 with {"id":7} is rejected with 400, while a body with
			// "id":5 or with no id goes on to be saved.
			if( null!=systemRef.getId() && systemId.longValue()!=systemRef.getId().longValue() ) {
				throwException(CLS, methodName, 400, CFReason.INVALID_REQUEST, new Object[] { "id" });
			}
			// Forces the path id onto the parsed object, so a body without an id still updates the
			// record named in the path.
			systemRef.setId(systemId);
			SystemRefDAO.saveSystemRef(systemRef);
		} catch (JsonParseException e) {
			CFReason.JSON_ERROR.log(new Object[] {e.getLocalizedMessage()}, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[] {e.getLocalizedMessage()});
		} catch (JsonMappingException e) {
			CFReason.JSON_ERROR.log(new Object[] {e.getLocalizedMessage()}, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[] {e.getLocalizedMessage()});	
		} catch (DAOInputException e) {	
			throwException(CLS, methodName, 400, e.getReason(), e.getArgs());
		} catch (DAOException e) {
			// this shouldn't happen 
			throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);			
		}catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, methodName);
			throwException(CLS,methodName, 400, CFReason.INTERNAL_SERVER_ERROR);
		}
		
		_logger.exiting(CLS, methodName, null);
		return Response.ok().build();
	}

	/**
	 * GET /system/mapping?system_id=: lists the mappings of one system and serializes only the
	 * fields that belong to the GetView JSON view.
	 */
	@GET
	@Path("mapping")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value = "MetadataMappingPOJO", list = true)
	public String getMappings(@QueryParam("system_id") Long systemId) {
		String methodName = "getMappings";
		_logger.entering(CLS, methodName, systemId);

		String result = "";

		if (systemId == null) {
			throwException(CLS, methodName, 400, CFReason.MISSING_ARG, new Object[] { "system_id" });
		}

		try {
			ObjectMapper mapper = new ObjectMapper();
			Collection<MetadataMappingPOJO> mappings = MetadataMappingDAO.getMetadataMappingsBySystemId(systemId);

			// With default view inclusion turned off, properties that carry no @JsonView
			// annotation are left out of the GetView output. This must be set before
			// writerWithView, because the writer is built from the mapper's configuration at that
			// moment.
			mapper.configure(MapperFeature.DEFAULT_VIEW_INCLUSION, false);
			ObjectWriter writer = mapper.writerWithView(MappingJSONViews.GetView.class);
			result = writer.writeValueAsString(mappings);
		} catch (JsonProcessingException e) {
			CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
		} catch (DAOException e) {
			throwException(CLS, methodName, 400, e.getReason(), e.getArgs());
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.INTERNAL_SERVER_ERROR);
		}

		_logger.exiting(CLS, methodName, result);
		return result;
	}
	
	/**
	 * The path pattern [1-9][0-9]* only matches positive ids without leading zeros, so /mapping/0
	 * or /mapping/abc never reaches this method. The mapping is written with the same GetView as
	 * the list endpoint.
	 */
	@GET
	@Path("mapping/{id: [1-9][0-9]*}")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass("MetadataMappingPOJO")
	public String getMapping(@PathParam("id") Long mapId) {
		String methodName = "getMapping";		
		_logger.entering(CLS, methodName, new Object[] {mapId});
			
		String result = "";

		if (mapId == null) {
			throwException(CLS, methodName, 400, CFReason.MISSING_ARG, new Object[] { "id" });
		}
		
		try {
			ObjectMapper mapper = new ObjectMapper();
			MetadataMappingPOJO mapping = MetadataMappingDAO.getMetadataMapping(mapId, false);

			mapper.configure(MapperFeature.DEFAULT_VIEW_INCLUSION, false);
			ObjectWriter writer = mapper.writerWithView(MappingJSONViews.GetView.class);
			result = writer.writeValueAsString(mapping);
		} catch (JsonProcessingException e) {
			CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
		} catch (DAOException e) {
			throwException(CLS, methodName, 400, e.getReason(), e.getArgs());
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.INTERNAL_SERVER_ERROR);
		}
		
		_logger.exiting(CLS, methodName, result);
		return result;	
	}

	/**
	 * POST /system/mapping: creates a mapping from the body, saves it, and returns it written with
	 * GetView, so the response has the same shape as the GET endpoints.
	 */
	@POST
	@Path("mapping")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@InputClass("MetadataMappingPOJO")
	@OutputClass("MetadataMappingPOJO")
	public String postMetadataMapping(String jsonData) {
		final String methodName = "postMetadataMapping";
		_logger.entering(CLS, methodName, jsonData);		
		String result = "";

		try {
			ObjectMapper mapper = new ObjectMapper();
			MetadataMappingPOJO metaMapping = mapper.readValue(jsonData, MetadataMappingPOJO.class);

			// mark all elements as adds
			for (MappingElementPOJO element : metaMapping.getElements()) {
				element.setChangeTypeEnum(MappingElementPOJO.ChangeType.add);
			}

			MetadataMappingDAO.saveMetadataMapping(metaMapping);
			mapper.configure(MapperFeature.DEFAULT_VIEW_INCLUSION, false);
			ObjectWriter writer = mapper.writerWithView(MappingJSONViews.GetView.class);
			result = writer.writeValueAsString(metaMapping);
		} catch (JsonParseException e) {
			CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
		} catch (JsonMappingException e) {
			CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[] { e.getLocalizedMessage() });
		} catch (DAOException e) {
			// this shouldn't happen
			throwException(CLS, methodName, 400, CFReason.INTERNAL_SERVER_ERROR);
			
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.INTERNAL_SERVER_ERROR);
		}

		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * PUT /system/mapping/{id}: saves the body as the mapping named by the path. Unlike POST, the
	 * change type each element carries is kept as sent, so the client marks each element's change
	 * itself.
	 */
	@PUT
	@Path("mapping/{id: [1-9][0-9]*}")
	@Consumes(MediaType.APPLICATION_JSON)
	@InputClass("MetadataMappingPOJO")
	public Response putMetadataMapping(@PathParam("id") Long mappingId, String jsonData) {
		final String methodName = "putMetadataMapping";
		_logger.entering(CLS, methodName, new Object[] {mappingId, jsonData});

		if (mappingId == null){

			throwException(CLS, methodName, 400, CFReason.MISSING_ARG, new Object[] {"id"});
		}
		
		try {
			ObjectMapper mapper = new ObjectMapper();
			MetadataMappingPOJO mapping = mapper.readValue(jsonData, MetadataMappingPOJO.class);
			// The path id wins over any mapping_id in the body. For example, PUT /mapping/12 with
			// "mapping_id":3 is saved as mapping 12.
			mapping.setMapping_id(mappingId);
			for (MappingElementPOJO element : mapping.getElements()) {
				// Runs after setMapping_id, so every element points to the path mapping rather
				// than to an id taken from the body.
				element.setMapping_id(mapping.getMapping_id());
			}
			MetadataMappingDAO.saveMetadataMapping(mapping);
		} catch (JsonParseException e) {
			CFReason.JSON_ERROR.log(new Object[] {e.getLocalizedMessage()}, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[] {e.getLocalizedMessage()});
		} catch (JsonMappingException e) {
			CFReason.JSON_ERROR.log(new Object[] {e.getLocalizedMessage()}, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[] {e.getLocalizedMessage()});	
			
		} catch (DAOException e) {
			// this shouldn't happen
			throwException(CLS, methodName, 400, CFReason.INTERNAL_SERVER_ERROR);			
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.INTERNAL_SERVER_ERROR);
		}
		
		_logger.exiting(CLS, methodName, null);
		return Response.ok().build();
	}
	
	/**
	 * DELETE /system/mapping/{id}: deletes one mapping. A DAO failure becomes 500, and success
	 * returns an empty 200.
	 */
	@DELETE
	@Path("mapping/{id: [1-9][0-9]*}")
	public Response deleteMetadataMapping(@PathParam("id") Long mappingId) {
		final String methodName = "deleteMetadataMapping";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, mappingId);
		}
		
		//check for id
		if (mappingId == null){
			throwException(CLS, methodName, 400, CFReason.MISSING_ARG, new Object[] {"id"});
		}
		
		try {
			MetadataMappingDAO.deleteMetadataMapping(mappingId);
		} catch (DAOException e) {
			throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.INTERNAL_SERVER_ERROR);
		}
		
		return Response.ok().build();
	}	
	
	/**
	 * GET /system/metadata_element?system_id=&include_children=: lists the system's element ids
	 * through the DAO, then takes the full elements from the shared MetadataCache. Because
	 * system_id is a primitive long, a missing query parameter arrives as 0.
	 */
	@GET
	@Path("metadata_element")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value = "MetaDataElementPOJO", list = true)
	public String getElements(@QueryParam("system_id")long systemId,
								@QueryParam("include_children")Boolean includeChildren)
	{
		String methodName = "getElements";
		_logger.entering(CLS, methodName, systemId);
		
		String result = "";
		Connection conn = null;
		MetadataCache metadataCache = null;
		
		try {
			ObjectMapper mapper = new ObjectMapper();			
			ArrayList<MetadataElementPOJO> schemaArray = new ArrayList<MetadataElementPOJO>();
			conn = DBManager.getConnection();
			// Autocommit is turned off for the DAO read and set back to true in finally before the
			// connection goes back to DBManager. No commit or rollback is made here.
			conn.setAutoCommit(false);
			Collection<MetadataElementLitePOJO> listMepLite = MetadataElementDAO.getLiteMetadataElementsBySystemID(conn, systemId);

			// The read instance obtained here is released in finally. A failure before this line
			// leaves metadataCache null, so nothing is released.
			metadataCache = MetadataCache.getReadInstance();
			
			for(MetadataElementLitePOJO mepLite : listMepLite)
			{
				// A null include_children counts as false, so each element is returned as a clone
				// with its children removed.
				if( includeChildren != null  && includeChildren )
					schemaArray.add(metadataCache.getByID(mepLite.getId()));
				else 
					schemaArray.add(MetadataElementPOJO.cloneButStripChildren(
							metadataCache.getByID(mepLite.getId())));
			}
			
			result = mapper.writeValueAsString(schemaArray);
		}catch(DAOException e){
			throwException(CLS, methodName, 400, CFReason.INTERNAL_SERVER_ERROR);				
		}catch (JsonProcessingException e) {
			CFReason.JSON_ERROR.log(new Object[] {e.getLocalizedMessage()}, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.INTERNAL_SERVER_ERROR);			
		}catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.INTERNAL_SERVER_ERROR);
		}
		finally
		{
			// Cleanup order: release the cache read, restore autocommit, then return the
			// connection, on both success and failure.
			if(metadataCache != null)
				metadataCache.releaseRead();
			
		
			if ( null!=conn ) {
				try {
					conn.setAutoCommit(true);
				} catch (SQLException e) {}
			}
			DBManager.returnConnection(conn);			
		}
		
		// With children the result can be very large, so only a placeholder text is logged instead
		// of the JSON.
		if(includeChildren != null && includeChildren)
			_logger.exiting(CLS, methodName, "...100K lines not-logged...");
		else 
			_logger.exiting(CLS, methodName, result);
		
		return result;	
	}

	/**
	 * GET /system/metadata_element/{id}: returns the lite child elements of one element as a JSON
	 * array.
	 */
	@GET
	@Path("metadata_element/{id: [1-9][0-9]*}")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value = "MetaDataElementLitePOJO", list = false)
	public String getChildrenElements(@PathParam("id") Long elementId) {
		// Log entries for this endpoint carry the name getElement, not the Java method name.
		String methodName = "getElement";
		_logger.entering(CLS, methodName, elementId);
		
		String result = "";

		if (elementId == null) {
			throwException(CLS, methodName, 400, CFReason.MISSING_ARG, new Object[] { "id" });
		}
		
		try {
			Collection<MetadataElementLitePOJO> elements = MetadataElementDAO.getChildrenLiteMetadataElementByID( elementId );
			ObjectMapper mapper = new ObjectMapper();
			result = mapper.writeValueAsString(elements);
		}catch(DAOException e){
			throwException(CLS, methodName, 400, CFReason.INTERNAL_SERVER_ERROR);
		}catch (JsonProcessingException e) {
			CFReason.JSON_ERROR.log(new Object[] {e.getLocalizedMessage()}, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.INTERNAL_SERVER_ERROR);
		}catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.INTERNAL_SERVER_ERROR);
		}
		
		_logger.exiting(CLS, methodName, result);
		return result;	
	}
		
	
	/**
	 * POST /system/{id}/metadata: refreshes the stored metadata of an existing system from its
	 * resource_location. The body is optional: it may be a JSON array of dbschema elements that
	 * limits the refresh to their qualified identifiers. Returns an empty 200.
	 */
	@POST
	@Path("/{id}/metadata")
	@Consumes(MediaType.APPLICATION_JSON)
	@InputClass("MetadataMappingPOJO")
	public Response refreshMetadata(@PathParam("id") long systemId, String jsonData) 
	{
		String methodName = "refreshMetadata";
		_logger.entering(CLS, methodName, systemId);
				
		try 
		{
			SystemRefPOJO systemRef = SystemRefDAO.getSystemRefByID(systemId);
			if(systemRef == null) {
				throwException(CLS, methodName, 400, CFReason.INVALID_REQUEST, new Object[] { "id" });
			}
			
			ObjectMapper mapper = new ObjectMapper();
			// The anonymous TypeReference subclass keeps the generic element type, so Jackson
			// builds MetadataElementLitePOJO objects instead of maps.
			TypeReference<ArrayList<MetadataElementLitePOJO>> typeRef =  new TypeReference<ArrayList<MetadataElementLitePOJO>>(){};
			
			ArrayList<MetadataElementLitePOJO> schemaElements = null;
			ArrayList<String> qualifiedIds = null;
			// With a missing or empty body, qualifiedIds stays null and is passed to the refresher
			// as null rather than as an empty list.
			if(jsonData != null && jsonData.length() > 0) {
				schemaElements =  mapper.readValue(jsonData, typeRef);
				qualifiedIds = new ArrayList<String>();
				// only schema elements with a qualified identifier are accepted
				for(MetadataElementLitePOJO element : schemaElements)
				{
					// equals compares content, so intern() does not change the result. A null
					// stereotype throws here and ends up in the generic handler. For example,
					// [{"stereotype":"dbschema","qualified_identifier":"S1"}] gives ["S1"], and an
					// element with stereotype "table" stops the request.
					if(!(element.getStereotype().equals( "dbschema".intern() ) 
							&& element.getQualified_identifier() != null))
					{
						// This lands in the DAOException handler below, so the client sees 400
						// with the internal-error reason rather than INVALID_REQUEST.
						throw new DAOException(CFReason.INVALID_REQUEST, new Object[] { "dbschema" });
					}					
					qualifiedIds.add(element.getQualified_identifier());
					
				}	
			}
			
			DBMetadataRefresher.refreshMetadata(null, systemId ,systemRef.getResource_location() ,qualifiedIds);
			
		} catch (JsonParseException e) {
			CFReason.JSON_ERROR.log(new Object[] {e.getLocalizedMessage()}, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[] {e.getLocalizedMessage()});
		} catch (JsonMappingException e) {
			CFReason.JSON_ERROR.log(new Object[] {e.getLocalizedMessage()}, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.JSON_ERROR, new Object[] {e.getLocalizedMessage()});	
			
		} catch (DAOException e) {
			// this shouldn't happen
			throwException(CLS, methodName, 400, CFReason.INTERNAL_SERVER_ERROR);			
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.INTERNAL_SERVER_ERROR);
		}
		
		_logger.exiting(CLS, methodName, null);
		
		return Response.ok().build();
	}
	
	/**
	 * GET /system/metadata_root?system_id=: looks up the system's data source by name in the
	 * server's naming context and reads its root metadata elements in a transaction. The elements
	 * are returned as lite copies.
	 */
	@GET
	@Path("metadata_root")
	@Produces(MediaType.APPLICATION_JSON)
	@OutputClass(value = "MetaDataElementLitePOJO", list = true)
	public String getRootElements(@QueryParam("system_id")Long systemId)
	{
		// Logged as getElements, the same name the element-list endpoint uses.
		String methodName = "getElements";
		_logger.entering(CLS, methodName, systemId);
		
		String result = "";
		Connection conn = null;
		// Stays true until the commit succeeds. The finally block uses it to choose between a
		// rollback and restoring autocommit.
		boolean bAbort = true;
		// The caller's autocommit setting, saved so it can be put back. It is restored only on the
		// success path; an aborted connection is rolled back and closed without restoring it.
		boolean bConnStatus = true;
		
		try {
			SystemRefPOJO systemRef = SystemRefDAO.getSystemRefByID(systemId);
			if(systemRef == null) {
				throwException(CLS, methodName, 400, CFReason.INVALID_REQUEST, new Object[] { "system_id" });
			}
			if(!isLocalDataSourceName(systemRef.getResource_location())) {
				throwException(CLS, methodName, 400, CFReason.INVALID_REQUEST, new Object[] { "resource_location" });
			}
			
			InitialContext ctx = new InitialContext();
			DataSource dataSource = (DataSource) ctx.lookup(systemRef.getResource_location());
			conn = dataSource.getConnection();
			bConnStatus = conn.getAutoCommit();
			conn.setAutoCommit(false);
			Collection<MetadataElementPOJO> topElements  = DBMetadataExtractor.extractRootMetadata(systemId, conn);
			
			// The extraction work is committed before the conversion and serialization steps, so a
			// later failure in those steps no longer rolls it back.
			conn.commit();
			bAbort = false;

			ArrayList<MetadataElementLitePOJO> schemas = new ArrayList<MetadataElementLitePOJO>();
			for(MetadataElementPOJO element : topElements)
			{
				MetadataElementLitePOJO lite = new MetadataElementLitePOJO();
				lite.copy(element);
				schemas.add(lite);
			}
						
			ObjectMapper mapper = new ObjectMapper();
			result = mapper.writeValueAsString(schemas);
			
		}catch(DAOException e){
			throwException(CLS, methodName, 400, CFReason.INTERNAL_SERVER_ERROR);
					
		}catch (JsonProcessingException e) {
			CFReason.JSON_ERROR.log(new Object[] {e.getLocalizedMessage()}, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.INTERNAL_SERVER_ERROR);
			
		}catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, methodName);
			throwException(CLS, methodName, 400, CFReason.INTERNAL_SERVER_ERROR);
			
		}
		finally
		{
			// bAbort is false only after the commit, and that needs a connection, so the else
			// branch never sees a null conn.
			if(bAbort)
				try {if(conn != null)conn.rollback();} catch (SQLException e) {}
			else
				try {conn.setAutoCommit(bConnStatus);} catch (SQLException e) {}
				
			// The connection is closed whether the commit happened or not; close failures are
			// ignored.
			try { if(conn != null)conn.close();} catch (SQLException e) {}
		}
		
		_logger.exiting(CLS, methodName, result);
		return result;	
	}

	/**
	 * A data source name is looked up in the server's own naming context only:
	 * it must be a jdbc name and must not carry a URL scheme.
	 */
	private static boolean isLocalDataSourceName(String name) {
		return name != null && name.startsWith("jdbc") && name.indexOf(':') < 0;
	}
}
