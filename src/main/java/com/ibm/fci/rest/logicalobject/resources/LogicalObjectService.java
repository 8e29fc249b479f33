/*
 * Exposes logical-object operations as a JAX-RS resource. It covers type metadata and definitions,
 * XSD generation, instance create, edit, clone and search, folio and network lookups, instance
 * counts, and source-system introspection. Each endpoint validates its query, path or body input,
 * then delegates to LogicalObjectController, a DAO, LogicalObjectEngine or
 * MetadataElementToXSDMapper, and returns the result as a serialized JSON or XML string. Checked
 * failures are turned into RestException with an HTTP status and a CFReason code. Every handler
 * rethrows RestException unchanged, so a status chosen earlier is not overwritten by the final
 * catch-all 500. The class keeps no per-request state of its own: it uses only the inherited sec
 * and httpHeaders when building exceptions, and getInstanceDataByType reuses getInstanceData.
 */
package com.ibm.fci.rest.logicalobject.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.config.LogicalTypeContextReferenceDAO;
import com.ibm.fci.dao.config.pojo.LogicalTypeContextReferencePOJO;
import com.ibm.fci.dao.data_import.DBMetadataExtractor;
import com.ibm.fci.dao.data_import.MetadataElementDAO;
import com.ibm.fci.dao.data_import.SystemRefDAO;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.data_import.pojo.SystemRefPOJO;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folios.FolioDAO;
import com.ibm.fci.dao.logical_object.LogicalObjectController;
import com.ibm.fci.dao.logical_object.LogicalObjectDAO;
import com.ibm.fci.dao.logical_object.ObjectDefinitionsDAO;
import com.ibm.fci.dao.logical_object_engine.LogicalObject;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectEngine;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectSearchCriteria;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectUtils;
import com.ibm.fci.dao.logicalobject.LogicalTypeInfo;
import com.ibm.fci.dao.logicalobject.ObjectDefinitionsPOJO;
import com.ibm.fci.dao.metadatacache.MetadataCache;
import com.ibm.fci.dao.metadatacache.MetadataCacheException;
import com.ibm.fci.dao.networksearch.pojo.NetworkSearchResultPOJO;
import com.ibm.fci.dao.networksearch.pojo.NetworkSearchResultsPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;
import com.ibm.fci.rest.RestUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.enterprise.concurrent.ManagedExecutorService;
import javax.naming.InitialContext;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * This is the REST interface for working with Logical Objects.
 */
@Path("/")
public class LogicalObjectService extends AbstractResource {
	public static final String COPYRIGHT = 
			 "\n\nLicensed Materials - Property of IBM\n\n"
			+"IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
			+"IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
			+"(C) Copyright IBM Corp. 2017 " 
			+ " All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with\n"
			+ "IBM Corp.\n\n";

	// -- Logging --
	private static final String CLS = LogicalObjectService.class.getName();
	/**
	 * The logger is keyed by the package name, so the classes of this package log through one
	 * logger; CLS is passed on each call as the source class name for entering, exiting and logp
	 * records.
	 */
	private static final CFMLogger _logger = CFMLogger
			.getLogger(LogicalObjectService.class.getPackage().getName());

	/**
	 * Gets metadata, datatypes, and required properties for a specific context
	 * 
	 * @param contextId
	 *            - Logical Object context ID (if available). May be null.
	 * @param folioId
	 *            - Folio ID (if available). May be null.
	 */
	@GET
	@Path("/metadata")
	@Produces(MediaType.APPLICATION_JSON)
	public String getMetadatabyContextOrFolio(@QueryParam("contextId") Long contextId,
			@QueryParam("folioId") Long folioId) throws RestException {

		// Used as the method name in log records.
		final String methodName = "getMetadatabyContextOrFolio";

		// Stays empty until the metadata array is serialized; failures leave through the catch
		// clauses below.
		String result = "";
		try {
			// A folio takes priority over a bare context: its own context id replaces contextId.
			// For example, folioId=7 whose folio has context 3 turns contextId=null into 3, while
			// contextId=5 with the same folio is a 400 mismatch.
			if (folioId != null) {
				FolioDAO folioDAO = new FolioDAO();
				try {
					// When the folio is not found (null), contextId keeps the value passed in.
					Folio folio = folioDAO.get(folioId, null, false, null);
					Long folioContextID = null;
					if (folio != null) {
						folioContextID = folio.getContext().getId();
						// compareTo compares the Long values; == on two boxed Longs would compare
						// references and can fail for equal numbers outside the small cached
						// range.
						if (contextId != null && (folioContextID.compareTo(contextId) != 0)) {
							throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
									CFReason.LOGOBJ_FOLIO_CONTEXT_MISMATCH, new Object[] { folioId, contextId });
						} else {
							contextId = folioContextID;
						}
					}
				} catch (DAOInputException e) {
					throwException(CLS, "getMetadatabyContextOrFolio", HttpURLConnection.HTTP_BAD_REQUEST,
							CFReason.LOGOBJ_INVALID_ID, new Object[] { folioId });
				}

			}
			// Reached with null when neither parameter was given, or when the folio was not found
			// and no contextId was passed.
			if (contextId == null) {
				throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
						CFReason.LOGOBJ_INVALID_PARAM, new Object[] { contextId });
			}
			Collection<MetadataElementPOJO> me = LogicalObjectController.getMetadata(contextId);
			JSONArray jRet = new JSONArray();
			ObjectMapper mapper = new ObjectMapper();

			// Serialize each element with Jackson, leaving out null properties
			for (MetadataElementPOJO element : me) {
				// Elements with no minimum cardinality are given 0 and flagged read-only before
				// serialization, so every element written out carries a min_cardinality value.
				if (element.getMin_cardinality() == null) {
					element.setMin_cardinality((short) 0);
					element.setRead_only(true);
				}

				// NON_NULL makes Jackson omit null properties from each element's JSON.
				mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
				// The element goes through a JSON string into a JSONObject so that extra keys can
				// be added; lo_name copies the element name.
				JSONObject jObj = JSONObject.parse(mapper.writeValueAsString(element));
				jObj.put("lo_name", element.getName());
				// remap id to lo_type_id
				jObj.put("lo_type_id", element.getMetadata_element_id());
				jRet.add(jObj);
			}

			// An empty metadata collection serializes as an empty array "[]".
			result = jRet.serialize();
		} catch (DAOException e) {
			// A DAO failure is passed on through throwException as 404, keeping the DAO's own
			// reason code and arguments.
			throwException(CLS, "getMetadatabyContextOrFolio", HttpURLConnection.HTTP_NOT_FOUND, e.getReason(),
					e.getArgs());
		} catch (MetadataCacheException e) {
			// A metadata cache failure becomes 400 LOGOBJ_CREATE_INV_INPUT carrying the cache's
			// message.
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_CREATE_INV_INPUT, new Object[] { e.getLocalizedMessage() });
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure is logged as UNKNOWN_ERROR with its stack and answered with 500,
			// wrapping the cause.
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR, e);
		}
		_logger.exiting(CLS, methodName, result);

		return result;
	}

	/**
	 * Generate and retrieve New XSD document Provides XSD for the specified
	 * Logical Object
	 *
	 * @param objectId
	 *            - Logical Object ID
	 * @return - XSD Document for Logical Object
	 */
	@GET
	@Path("xsd/{id: [1-9][0-9]*}")
	@Produces(MediaType.APPLICATION_XML)
	public String getXSD(@PathParam("id") Long objectId) {
		final String methodName = "getXSD";
		String result = "";

		// The path template accepts only digit strings starting with 1 to 9, such as 42 but not 0
		// or 042, so a routed request always carries a positive id; the null branch covers direct
		// calls.
		_logger.entering(CLS, methodName, objectId);

		if (objectId != null) {
			try {
				// Throwable is caught, so Errors raised while building the XSD are also logged and
				// reported as 500.
				result = MetadataElementToXSDMapper.createXSD(objectId);
			} catch (Throwable t) {
				CFReason.UNKNOWN_ERROR.log(new Object[] { t.getLocalizedMessage() }, t, _logger, CLS, methodName);
				throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR,
						CFReason.INTERNAL_SERVER_ERROR);
			}
		} else {
			// A missing id is reported as 400 MISSING_ARG naming "id".
			throwException(CLS, methodName, HttpURLConnection.HTTP_BAD_REQUEST, CFReason.MISSING_ARG,
					new Object[] { "id" });
		}

		_logger.exiting(CLS, methodName, result);

		return result;
	}

	/**
	 * Provides the WODM input/output XSD for the specified Logical Object
	 */
	@GET
	@Path("wodm-io-xsd/{id: [1-9][0-9]*}")
	@Produces(MediaType.APPLICATION_XML)
	public String getWODMIOXSD(@PathParam("id") Long objectId) {
		final String methodName = "getWODMIOXSD";
		String result = "";

		// Follows the same validation and error mapping as getXSD, but builds the input/output
		// schema variant.
		_logger.entering(CLS, methodName, objectId);

		if (objectId != null) {
			try {
				// Any Throwable from the mapper is logged and reported as 500.
				result = MetadataElementToXSDMapper.createWodmIoXSD(objectId);
			} catch (Throwable t) {
				CFReason.UNKNOWN_ERROR.log(new Object[] { t.getLocalizedMessage() }, t, _logger, CLS, methodName);
				throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR,
						CFReason.INTERNAL_SERVER_ERROR);
			}
		} else {
			throwException(CLS, methodName, HttpURLConnection.HTTP_BAD_REQUEST, CFReason.MISSING_ARG,
					new Object[] { "id" });
		}

		_logger.exiting(CLS, methodName, result);

		return result;
	}
	/**
	 * Returns type information for all logical object definitions
	 */
	@GET
	@Path("/object_type_info")
	@Produces(MediaType.APPLICATION_JSON)
	public String getLogicalTypeInfo() {
		final String methodName = "getLogicalTypeInfo";
		String result = "";
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, methodName);

		ArrayList<LogicalTypeInfo> jRetLogicalTypeInfoList = new ArrayList<LogicalTypeInfo>();
		ObjectMapper mapper = new ObjectMapper();
		try {
			// The result is first set to the serialized empty list "[]" and is replaced once all
			// definitions have been read.
			result = mapper.writeValueAsString(jRetLogicalTypeInfoList);
			// Both stereotype ids are resolved before the definitions are read; if either is
			// missing, the type configuration is incomplete and the request ends with 500
			// UNKNOWN_STEREOTYPE.
			GenericTypePOJO gtp_analytic = GenericTypeDAO
					.getByStereotype(StereotypeLookupType.METADATA_ELEMENT_TYPE, "logical_analytic");
			if (gtp_analytic == null) {
				throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR,
						CFReason.UNKNOWN_STEREOTYPE,
						new Object[] { StereotypeLookupType.METADATA_ELEMENT_TYPE, "logical_analytic" });
			}
			GenericTypePOJO gtp_ui = GenericTypeDAO.getByStereotype(StereotypeLookupType.METADATA_ELEMENT_TYPE,
					"logical_ui");
			if (gtp_ui == null)
				throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR,
						CFReason.UNKNOWN_STEREOTYPE,
						new Object[] { StereotypeLookupType.METADATA_ELEMENT_TYPE, "logical_ui" });

			// Each stored definition row is parsed back into a LogicalObject. A corrupt JSON
			// document raises IOException, which the handler below logs as SEVERE and reports as
			// 500.
			for (ObjectDefinitionsPOJO odp : ObjectDefinitionsDAO.getAllJsonObjects()) {
				LogicalObject lo = mapper.readValue(odp.getJson(), LogicalObject.class);
				LogicalTypeInfo loTypeInfo = new LogicalTypeInfo();
				loTypeInfo.setName(lo.getLogicalObjectName());
				// When no display name is set, the logical object name is used as the display
				// name.
				if (lo.getLogicalObjectDisplayName() == null)
					loTypeInfo.setDisplayName(lo.getLogicalObjectName());
				else
					loTypeInfo.setDisplayName(lo.getLogicalObjectDisplayName());
				// Context references and the type id come from the definition row, while the base
				// object stereotype and its level come from the parsed definition.
				loTypeInfo.setContextReferences(odp.getContextList());
				loTypeInfo.setLoType(odp.getId());
				loTypeInfo.setBaseCfObject(lo.getCfObjectStereoType());
				loTypeInfo.setLevel(LogicalObjectDAO.getObjectTypeLevelByStereotype(lo.getCfObjectStereoType()));
				// The row's type id is compared against the two resolved stereotype ids. For
				// example, a row whose type equals gtp_ui's id is labelled "logical_ui"; a row
				// matching neither aborts the whole listing with 500 rather than being skipped.
				if (gtp_analytic.getId().equals(odp.getType()))
					loTypeInfo.setStereotype("logical_analytic");
				else if (gtp_ui.getId().equals(odp.getType()))
					loTypeInfo.setStereotype("logical_ui");
				else {
					_logger.logp(Level.SEVERE, CLS, methodName, "Unknown type id " + odp.getType());
					throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR,
							CFReason.UNKNOWN_ERROR);
				}
				jRetLogicalTypeInfoList.add(loTypeInfo);
			}

			// NON_NULL is set only for this final write, so null fields of each LogicalTypeInfo
			// are left out of the response.
			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			result = mapper.writeValueAsString(jRetLogicalTypeInfoList);
		} catch (DAOException e) {
			// DAO failures are reported through throwException as 500, keeping the DAO reason code
			// and arguments.
			throwException(CLS, "getLogicalTypeInfo", HttpURLConnection.HTTP_INTERNAL_ERROR, e.getReason(),
					e.getArgs());
		} catch (IOException e) {
			// IOException here comes from parsing a stored definition, hence the hint about
			// corrupted definitions in the log.
			_logger.logp(Level.SEVERE, CLS, methodName,
					"Error processing LO definition. Check that definitions are not corrupted");
			throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR, e);
		}

		if (_logger.isLoggable(Level.FINER))
			_logger.exiting(CLS, methodName, result);

		return result;
	}

	/**
	 * Returns the logical object type ids referenced by the given context
	 */
	@GET
	@Path("/object_type_ids/{contextId}")
	@Produces(MediaType.APPLICATION_JSON)
	public String getLogicalTypeIdsByContext(@DefaultValue("-1") @PathParam("contextId") Long contextid) {
		final String methodName = "getLogicalTypeIdsByContext";
		String result = "";
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, methodName, new Object[] { contextid });

		// Response shape: {"context_id": id, "lo_type_id_list": [{"lo_type_id": n}, ...]}. The
		// array is put into jRet before it is filled; put stores the same array object, so entries
		// added later appear in the serialized result.
		JSONObject jRet = new JSONObject();
		JSONArray jContextArray = new JSONArray();

		jRet.put("context_id", contextid);
		jRet.put("lo_type_id_list", jContextArray);
		JSONObject tmpObj = null;

		try {
			// One entry is emitted per context-reference row for the context, in the order the DAO
			// returns them; rows are not de-duplicated.
			for (LogicalTypeContextReferencePOJO ltcr : LogicalTypeContextReferenceDAO.getByContextId(contextid)) {
				tmpObj = new JSONObject();
				tmpObj.put("lo_type_id", ltcr.getMetadata_element_id());
				jContextArray.add(tmpObj);
			}
			result = jRet.serialize();
		} catch (DAOException e) {
			// Every failure type, including input errors, is reported here as 500
			// INTERNAL_SERVER_ERROR.
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR, e);
		} catch (DAOInputException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR, e);
		} catch (IOException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR, e);
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR, e);
		}

		if (_logger.isLoggable(Level.FINER))
			_logger.exiting(CLS, methodName, result);

		return result;
	}

	// instance data
	static final String P_START_IDX = "start_idx";
	static final String P_REC_COUNT = "rec_count";
	static final String P_LOB_ID_CSV_LIST = "lob_id_csv_list";
	static final String P_LOB_ID = "lob_id";
	static final String P_LOB_TYPE_CSV_LIST = "lob_type_csv_list";
	static final String P_LOB_TYPE = "lob_type";
	static final String P_PROMINENCE = "prominence";
	static final String P_EXCLUDE_FOLIOS = "exclude_folios";
	static final String P_METADATA = "metadata";
	static final String P_OBJECT_TYPE = "object_type";
	static final String P_SUPPRESSED = "suppressed";
	static final String P_CONTEXT_CSV_LIST = "context_csv_list";

	/**
	 * Its default differs by endpoint: getInstanceData defaults it to true, getInstanceDataByType
	 * to false.
	 */
	static final String P_GET_REFERENCED_OBJECTS = "get_referenced_objects";

	/**
	 * Retrieves the folio metadata
	 */
	@GET
	@Path("/folio_instancedata")
	@Produces(MediaType.APPLICATION_JSON)
	public String getFolioInstanceMetaData(@DefaultValue("-1") @QueryParam("contextId") Long contextId,
			@DefaultValue("-1") @QueryParam("folioId") Long folioId,
			@DefaultValue("9223372036854775807") @QueryParam("prominence") Long prominence,
			@DefaultValue("false") @QueryParam("metadata") boolean includeMetaDataObsolete, // ignored
			@DefaultValue("") @QueryParam("search_tokens") String searchTokensObsolete, // ignored
			@DefaultValue("0") @QueryParam(P_START_IDX) Long startIdx,
			@DefaultValue("na") @QueryParam(P_SUPPRESSED) String suppressedParam,
			@DefaultValue("100") @QueryParam(P_REC_COUNT) Long recCount,
			@DefaultValue("") @QueryParam(P_LOB_TYPE_CSV_LIST) String objTypeList) {

		final String methodName = "getFolioInstanceMetaData";

		String result = "";

		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, methodName, new Object[] { contextId, folioId, objTypeList, prominence,
					includeMetaDataObsolete, startIdx, recCount });

		// A negative start index is rejected with 400 before any lookup is made.
		if (startIdx < 0) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_INVALID_PARAM, new Object[] { P_START_IDX });
		}

		// The type list defaults to "", so a request that omits lob_type_csv_list is logged and
		// rejected with 400.
		if (objTypeList.equals("")) {
			CFReason.LOGOBJ_INVALID_PARAM.log(new Object[] { P_LOB_TYPE_CSV_LIST }, _logger, CLS, methodName);
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_INVALID_PARAM, new Object[] { P_LOB_TYPE_CSV_LIST });
		}
		try {
			// The container's default managed executor is looked up through JNDI on every request
			// and handed to the controller; a NamingException from the lookup falls through to the
			// catch-all and becomes 500.
			ManagedExecutorService managedExecutorService = (ManagedExecutorService) InitialContext
					.doLookup("java:comp/DefaultManagedExecutorService");

			// The controller receives the type CSV string as given, followed by folio, context,
			// suppressed flag, prominence, start index and record count.
			JSONObject jInstanceData = LogicalObjectController.getFolioInstanceData(managedExecutorService, objTypeList,
					folioId, contextId, suppressedParam, prominence, startIdx, recCount);
			result = jInstanceData.serialize();
		} catch (DAOException e) {
			throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR, e.getReason(), e.getArgs());
		} catch (DAOInputException e) {
			throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR, e.getReason(), e.getArgs());
		} catch (IOException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR, e);
		} catch (MetadataCacheException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR, e);
		} catch (CFException e) {
			// A CFException keeps its own reason code and arguments, with status 500. Catch
			// clauses are tried in order, so the more specific handlers above take precedence.
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR, e.getReasonCode(),
					e.getArgs());
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR, e);
		}

		_logger.exiting(CLS, methodName, result);

		return result;
	}

	/**
	 * Edits an instance of a logical object and returns its id.
	 */
	@PUT
	@Path("/instance_data/{loType}")
	@Produces(MediaType.APPLICATION_JSON)
	public String putInstanceData(@PathParam("loType") Long loType, String data) {
		final String methodName = "putObject";

		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, methodName, new Object[] { loType, data });
		String sRet = "";
		try {
			// A body that is not valid JSON raises IOException, which the handler below reports as
			// 400 JSON_ERROR with the parser message.
			JSONObject objAsJson = JSONObject.parse(data);
			// A body whose values are all null counts as empty input and is rejected with 400
			// before the controller is called.
			if (LogicalObjectUtils.jsonOnlyHasNullValues(objAsJson)) {
				throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
						CFReason.LOGOBJ_EMPTY_INPUT_DATA, new Object[] {});
			}
			// The controller returns the instance id. It is written as a string, so id 123 gives
			// {"id":"123"}.
			Long returnId = LogicalObjectController.editInstance(loType, objAsJson);
			Map<String, String> result = new HashMap<String, String>();
			result.put("id", String.valueOf(returnId));
			sRet = RestUtil.toJson(sec, httpHeaders, result);
		} catch (IOException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST, CFReason.JSON_ERROR,
					new Object[] { e.getLocalizedMessage() });
		} catch (DAOException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_INVALID_PARAM, new Object[] { e.getLocalizedMessage() });
		} catch (MetadataCacheException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_INVALID_PARAM, new Object[] { e.getLocalizedMessage() });
		} catch (CFException e) {
			// A write-authorization failure becomes 403 without arguments; any other CFException
			// becomes 400 LOGOBJ_CREATE_INV_INPUT carrying its message.
			if (CFReason.WRITE_AUTHORIZATION_FAILURE.equals(e.getReasonCode()))
				throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_FORBIDDEN,
						CFReason.WRITE_AUTHORIZATION_FAILURE, (Object[]) null);

			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_CREATE_INV_INPUT, new Object[] { e.getLocalizedMessage() });
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR, e);
		}

		_logger.exiting(CLS, methodName, sRet);
		return sRet;

	}

	/**
	 * Creates an instance of a logical object and returns its id.
	 * Cloning of instances is via postCloneData
	 */
	@POST
	@Path("/instance_data/{loType}")
	@Produces(MediaType.APPLICATION_JSON)
	public String postInstanceData(@PathParam("loType") Long loType, String data) {
		final String methodName = "postInstanceData";
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, methodName, new Object[] { loType, data });

		String sRet = "";
		try {
			// Follows the same parse and empty-body checks as putInstanceData, but creates a new
			// instance. Here a DAO failure maps to LOGOBJ_CREATE_INV_INPUT rather than
			// LOGOBJ_INVALID_PARAM.
			JSONObject objAsJson = JSONObject.parse(data);
			if (LogicalObjectUtils.jsonOnlyHasNullValues(objAsJson)) {
				throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
						CFReason.LOGOBJ_EMPTY_INPUT_DATA, new Object[] {});
			}
			Long returnId = LogicalObjectController.createInstance(loType, objAsJson);
			Map<String, String> result = new HashMap<String, String>();
			result.put("id", String.valueOf(returnId));
			sRet = RestUtil.toJson(sec, httpHeaders, result);
			// The method returns from inside the try, so no exit record is logged for this
			// endpoint.
			return sRet;
		} catch (IOException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST, CFReason.JSON_ERROR,
					new Object[] { e.getLocalizedMessage() });
		} catch (DAOException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_CREATE_INV_INPUT, new Object[] { e.getLocalizedMessage() });
		} catch (MetadataCacheException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_CREATE_INV_INPUT, new Object[] { e.getLocalizedMessage() });
		} catch (CFException e) {
			// As in the edit endpoint, a write-authorization failure is 403 and other CFExceptions
			// are 400.
			if (CFReason.WRITE_AUTHORIZATION_FAILURE.equals(e.getReasonCode()))
				throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_FORBIDDEN,
						CFReason.WRITE_AUTHORIZATION_FAILURE, (Object[]) null);

			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_CREATE_INV_INPUT, new Object[] { e.getLocalizedMessage() });
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR, e);
		}
	}

	/**
	 * Clones a logical object instance and returns the id of the clone
	 */
	@POST
	@Path("/clone/{loType}")
	@Produces(MediaType.APPLICATION_JSON)
	public String postCloneData(@PathParam("loType") Long loType,
			@DefaultValue("-1") @QueryParam(P_LOB_ID) Long objectId) {
		final String methodName = "postCloneData";
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, methodName, new Object[] { loType, objectId });

		String sRet = "";
		try {
			// lob_id defaults to -1 when absent and is passed to the controller unchanged; the
			// response has the same {"id":"n"} shape as the create endpoint.
			Long returnId = LogicalObjectController.cloneInstance(loType, objectId);
			Map<String, String> result = new HashMap<String, String>();
			result.put("id", String.valueOf(returnId));
			sRet = RestUtil.toJson(sec, httpHeaders, result);
			return sRet;
		} catch (DAOException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_CREATE_INV_INPUT, new Object[] { e.getLocalizedMessage() });
		} catch (MetadataCacheException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_CREATE_INV_INPUT, new Object[] { e.getLocalizedMessage() });
		} catch (CFException e) {
			// Unlike create and edit, every CFException here, including a write-authorization
			// failure, maps to 400 with the exception's own reason code and arguments.
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST, e.getReasonCode(),
					e.getArgs());
		} catch (DAOInputException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST, e.getReason(), e.getArgs());
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR, e);
		}
	}

	/**
	 * Gets logical object instances that satisfy given search criteria
	 */
	@POST
	@Path("/search")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public String searchInstanceData(@DefaultValue("-1") @QueryParam("lob_type") String lobTypeList,
			@DefaultValue("0") @QueryParam(P_START_IDX) String startIdxStr,
			@DefaultValue("9223372036854775807") @QueryParam(P_PROMINENCE) String prominenceStr,
			@DefaultValue("") @QueryParam(P_EXCLUDE_FOLIOS) String excludeFoliosCsvList,
			@DefaultValue("100") @QueryParam(P_REC_COUNT) String recCountStr,
			@QueryParam("contextId") Long contextId, String jsonSearchCriteria) {
		final String methodName = "searchInstanceData";

		String result = null;
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, methodName, new Object[] { lobTypeList, startIdxStr, recCountStr, excludeFoliosCsvList });
		LogicalObjectSearchCriteria[] searchCriteriaArray = null;
		try {
			ObjectMapper m = new ObjectMapper();
			// USE_BIG_INTEGER_FOR_INTS makes Jackson read integer JSON values into BigInteger
			// wherever the target is untyped, so large numeric criteria values are not narrowed to
			// int or long.
			m.enable(DeserializationFeature.USE_BIG_INTEGER_FOR_INTS);
			// The body must be a JSON array of criteria objects; a parse or mapping failure
			// becomes 400 naming "POST body".
			searchCriteriaArray = m.readValue(jsonSearchCriteria, LogicalObjectSearchCriteria[].class);

		} catch (IOException e1) {
			CFReason.LOGOBJ_INVALID_PARAM.log(new Object[] { P_START_IDX }, _logger, CLS, methodName);
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_INVALID_PARAM, new Object[] { "POST body" });
		}

		// The numeric parameters arrive as strings and are parsed here, so a bad value gets a 400
		// naming the parameter. For example, start_idx=abc gives LOGOBJ_INVALID_PARAM
		// ["start_idx"], whereas a Long parameter would be rejected by JAX-RS before the method
		// runs.
		Long startIdx = (long) 0;
		try {
			startIdx = Long.valueOf(startIdxStr);
		} catch (NumberFormatException e) {
			CFReason.LOGOBJ_INVALID_PARAM.log(new Object[] { P_START_IDX }, _logger, CLS, methodName);
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_INVALID_PARAM, new Object[] { P_START_IDX });
		}
		Long recCount = (long) 0;
		try {
			recCount = Long.valueOf(recCountStr);
		} catch (NumberFormatException e) {
			CFReason.LOGOBJ_INVALID_PARAM.log(new Object[] { P_REC_COUNT }, _logger, CLS, methodName);
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_INVALID_PARAM, new Object[] { P_REC_COUNT });
		}

		// The fallback equals the default string 9223372036854775807, which is Long.MAX_VALUE.
		Long prominence = Long.MAX_VALUE;
		try {
			prominence = Long.valueOf(prominenceStr);

		} catch (NumberFormatException e) {
			CFReason.LOGOBJ_INVALID_PARAM.log(new Object[] { P_PROMINENCE }, _logger, CLS, methodName);
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_INVALID_PARAM, new Object[] { P_PROMINENCE });
		}

		try {
			ManagedExecutorService managedExecutorService = (ManagedExecutorService) InitialContext
					.doLookup("java:comp/DefaultManagedExecutorService");

			// lob_type defaults to the string "-1" and contextId may be null; both are passed to
			// the controller as received.
			JSONObject jObj = LogicalObjectController.searchInstanceData(managedExecutorService, lobTypeList,
					searchCriteriaArray, excludeFoliosCsvList, prominence, startIdx, recCount, contextId);

			result = jObj.serialize();

		} catch (NumberFormatException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_INVALID_PARAM);
		} catch (IOException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_UNHANDLED_ERROR);
		} catch (DAOException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_UNHANDLED_ERROR);
		} catch (MetadataCacheException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_INVALID_PARAM, new Object[] { e.getLocalizedMessage() });
		} catch (CFException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_INVALID_PARAM, new Object[] { e.getLocalizedMessage() });
		} catch (DAOInputException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_INVALID_PARAM);
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR, e);
		}

		_logger.exiting(CLS, methodName, result);

		return result;
	}

	/**
	 * Get a list of instance data elements given a list of entity IDs
	 * 
	 * This method takes a JSON array of IDs and returns data elements
	 * 
	 */
	@POST
	@Path("/just_data_by_type")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public String getInstanceDataByType(List<String> ids, @QueryParam("type") String type,
			@DefaultValue("9223372036854775807") @QueryParam(P_PROMINENCE) String prominence,
			@DefaultValue("0") @QueryParam(P_START_IDX) String startIdx, @QueryParam("contextId") Long contextId,
			@DefaultValue("false") @QueryParam(P_GET_REFERENCED_OBJECTS) Boolean requireObjectReferenceData) {

		String METHOD_NAME = "getInstanceDataByType";
		_logger.entering(CLS, METHOD_NAME, new Object[] { ids, type });
		String result = null;
		try {
			// A null or empty id list is logged and rejected with 400 naming "ids"; this check
			// also keeps the substring below from running on an empty builder.
			if ((ids == null) || (ids.size() == 0)) {
				CFReason.LOGOBJ_INVALID_PARAM.log(new Object[] { "ids" }, _logger, CLS, METHOD_NAME);
				throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
						CFReason.LOGOBJ_INVALID_PARAM, new Object[] { "ids" });
			}

			// type is required; it is passed on as the lob_type_csv_list argument, so it may hold
			// several comma-separated type ids.
			if (type == null) {
				CFReason.LOGOBJ_INVALID_PARAM.log(new Object[] { "type" }, _logger, CLS, METHOD_NAME);
				throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
						CFReason.LOGOBJ_INVALID_PARAM, new Object[] { "type" });
			}
			// The ids are joined with commas and the trailing comma is dropped. For example,
			// ["4","9"] becomes "4,9".
			StringBuilder sb = new StringBuilder();
			for (String id : ids) {
				sb.append(id);
				sb.append(",");
			}
			String idList = sb.substring(0, sb.length() - 1);
			// rec_count is set to the number of ids, so one page covers all requested ids.
			// Prominence and start index are passed through unparsed; getInstanceData validates
			// them and raises RestException, which is rethrown below.
			result = getInstanceData(idList, type, prominence, startIdx, Integer.toString(ids.size()), contextId,
					requireObjectReferenceData);

		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
		}

		// The exit record is logged without the result.
		_logger.exiting(CLS, METHOD_NAME);
		return result;
	}

	/**
	 * Get instance data for the given logical object types
	 * 
	 * This method takes comma-separated lists of object types and, optionally,
	 * object IDs and returns data elements
	 * 
	 */
	@GET
	@Path("/just_data")
	@Produces(MediaType.APPLICATION_JSON)
	public String getInstanceData(@DefaultValue("") @QueryParam(P_LOB_ID_CSV_LIST) String lobIdCsvList,
			@DefaultValue("") @QueryParam(P_LOB_TYPE_CSV_LIST) String lobTypeList,
			@DefaultValue("9223372036854775807") @QueryParam(P_PROMINENCE) String prominenceStr,
			@DefaultValue("0") @QueryParam(P_START_IDX) String startIdxStr,
			@DefaultValue("100") @QueryParam(P_REC_COUNT) String recCountStr,
			@QueryParam("contextId") Long contextId,
			@DefaultValue("true") @QueryParam(P_GET_REFERENCED_OBJECTS) Boolean wantObjectReferenceData) {

		String methodName = "getInstanceData";

		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, methodName,
					new Object[] { lobIdCsvList, lobTypeList, prominenceStr, startIdxStr, recCountStr });
		String result = null;
		try {

			// Parse failures for start_idx and rec_count are reported as 400 naming the parameter.
			// They are caught here, so they do not reach the generic NumberFormatException handler
			// below.
			Long startIdx = (long) 0;
			try {
				startIdx = Long.valueOf(startIdxStr);
			} catch (NumberFormatException e) {
				CFReason.LOGOBJ_INVALID_PARAM.log(new Object[] { P_START_IDX }, _logger, CLS, methodName);
				throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
						CFReason.LOGOBJ_INVALID_PARAM, new Object[] { P_START_IDX });
			}
			Long recCount = (long) 0;
			try {
				recCount = Long.valueOf(recCountStr);
			} catch (NumberFormatException e) {
				CFReason.LOGOBJ_INVALID_PARAM.log(new Object[] { P_REC_COUNT }, _logger, CLS, methodName);
				throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
						CFReason.LOGOBJ_INVALID_PARAM, new Object[] { P_REC_COUNT });
			}
			List<Long> log_id_list;
			// A missing or blank type list is rejected with 400 LOGOBJ_INVALID_ID naming
			// lob_type_csv_list.
			if (StringUtils.isBlank(lobTypeList)) {
				throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
						CFReason.LOGOBJ_INVALID_ID, new Object[] { P_LOB_TYPE_CSV_LIST });
			}
			// A non-numeric entry such as "5,x", or an empty middle entry as in "5,,6", throws
			// NumberFormatException, which becomes 400 LOGOBJ_INVALID_PARAM. String.split drops
			// trailing empties, so "5,6," is accepted as [5, 6].
			String[] obj_type_id_array = lobTypeList.split(",");
			List<Long> obj_type_id_list = new ArrayList<Long>();

			for (int i = 0; i < obj_type_id_array.length; i++) {
				obj_type_id_list.add(Long.valueOf(obj_type_id_array[i]));
			}

			if (_logger.isLoggable(Level.FINEST))
				_logger.logp(Level.FINEST, CLS, methodName, "obj_type_list=" + obj_type_id_list);

			// The id list is optional; when it is absent, an empty list is passed to the
			// controller for every type.
			String[] log_id_array = new String[0];
			if ((lobIdCsvList != null) && (lobIdCsvList.length() > 0)) {
				log_id_array = lobIdCsvList.split(",");
			}

			log_id_list = new ArrayList<Long>();
			for (int i = 0; i < log_id_array.length; i++) {
				log_id_list.add(Long.valueOf(log_id_array[i]));
			}
			if (_logger.isLoggable(Level.FINEST))
				_logger.logp(Level.FINEST, CLS, methodName, "log_id_list=" + log_id_list);

			Long prominence = Long.MAX_VALUE;
			try {
				prominence = Long.valueOf(prominenceStr);

			} catch (NumberFormatException e) {
				// A bad prominence value is reported as 400 LOGOBJ_INVALID_PROMINENCE, quoting the
				// value as sent.
				CFReason.LOGOBJ_INVALID_PROMINENCE.log(new Object[] { prominenceStr }, _logger, CLS, methodName);
				throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
						CFReason.LOGOBJ_INVALID_PROMINENCE, new Object[] { prominenceStr });
			}
			if (_logger.isLoggable(Level.FINEST))
				_logger.logp(Level.FINEST, CLS, methodName, "prom_list=" + prominenceStr);

			// Reached, for example, with lob_type_csv_list="," : it is not blank, but split
			// returns no elements, so the list is empty and the request gets 400.
			if (obj_type_id_list.isEmpty()) {
				throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
						CFReason.LOGOBJ_INVALID_ID, new Object[] { P_LOB_TYPE_CSV_LIST });
			}

			JSONArray jRet = new JSONArray();

			// One JSON object is produced per requested type, in request order, each with the same
			// paging window and id list.
			for (Long objType : obj_type_id_list) {

				// obtain the base type of the object based by using the object
				// type from the context (if provided).
				Long base_cf_type = null;
				// The base object type is taken from the first context-reference row whose
				// metadata element id equals the requested type. With a context only that
				// context's rows are searched, otherwise all rows. The rows are fetched again for
				// each type, and if no row matches, null is passed as the base type.
				if (contextId != null) {
					List<LogicalTypeContextReferencePOJO> ltcrList = LogicalTypeContextReferenceDAO
							.getByContextId(contextId);
					for (LogicalTypeContextReferencePOJO ltcr : ltcrList) {
						// equals compares the boxed Long values; == could fail for equal ids.
						if (ltcr.getMetadata_element_id().equals(objType)) {
							base_cf_type = ltcr.getObject_type_id();
							break;
						}
					}
				} else {
					List<LogicalTypeContextReferencePOJO> ltcrList = LogicalTypeContextReferenceDAO
							.getAllLogicalTypeContextReferences();
					for (LogicalTypeContextReferencePOJO ltcr : ltcrList) {
						if (ltcr.getMetadata_element_id().equals(objType)) {
							base_cf_type = ltcr.getObject_type_id();
							break;
						}
					}
				}
				JSONObject jObj = LogicalObjectController.getInstanceData(base_cf_type, // base_cf_type
																						// (base_id)
						objType, // requested object type
						contextId, prominence, startIdx, recCount, log_id_list, wantObjectReferenceData);

				jRet.add(jObj);
			}

			result = jRet.serialize();

		} catch (NumberFormatException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_INVALID_PARAM);
		} catch (IOException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_UNHANDLED_ERROR);
		} catch (MetadataCacheException e) {
			// Metadata cache failures are 500 LOGOBJ_METADATA_CACHE_FAIL here, while other
			// endpoints report them as 400 or 404.
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.LOGOBJ_METADATA_CACHE_FAIL, e);
		} catch (DAOInputException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST, e.getReason(), e.getArgs());
		} catch (CFException e) {
			// Any other CFException becomes 400 LOGOBJ_INVALID_PARAM without its reason code.
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_INVALID_PARAM);
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR, e);
		}

		_logger.exiting(CLS, methodName, result);

		return result;
	}

	/**
	 * Creates or updates a logical object definition
	 * 
	 * @param objType
	 *            - Stereotype of object type of new logical object definition
	 * @param csvContextList
	 *            - Context Identifier. It is the stereotype of the context
	 *            value eg 'fraud'
	 * @param data
	 *            - String representation of JSON Input data
	 * @return GenericTypePOJO - String representation of JSON with Object ID in
	 *         JSON format...
	 */
	@PUT
	@Path("/definition")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public String createUpdateLogicalObjectDefinition(@DefaultValue("logical_ui") @QueryParam("object_type") String objType,
			@DefaultValue("") @QueryParam(P_CONTEXT_CSV_LIST) String csvContextList, String data) {
		String methodName = "createUpdateLogicalObjectDefinition";
		String result = null;
		try {
			// The public endpoint always passes doReplace=true; object_type defaults to
			// "logical_ui" and the context list to "", which links no contexts.
			GenericTypePOJO gtp = createUpdateLogicalObjectDefinition(objType, data, csvContextList, true);
			// The returned object carries the saved definition id, the logical object name and the
			// generated SQL text.
			result = RestUtil.toJson(sec, httpHeaders, gtp);
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			// Non-RestException failures are reported as 500 here without being logged; the
			// private overload has already mapped its known failures to RestException.
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR, e);
		}

		_logger.exiting(CLS, methodName, result);
		return result;

	}

	
	/**
	 * Validates and saves a logical object definition, then links it to contexts. The order is:
	 * parse, require a definition, resolve the base object type, check every listed context, save,
	 * then insert the links. Because all contexts are checked before the save, an unknown context
	 * name stops the request before anything is written.
	 */
	private GenericTypePOJO createUpdateLogicalObjectDefinition(String objType, String data, String csvContextList, boolean doReplace) throws RestException {
		String methodName = "createUpdateLogicalObjectDefinition";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] {objType, data, csvContextList, Boolean.valueOf(doReplace)});
		}
		
		LogicalObject lobj = null;
		ObjectMapper mapper = new ObjectMapper();
		GenericTypePOJO result = null;
		try {
			// The raw JSON is first converted by convertJsonToTablesInArrayFormat, then mapped by
			// Jackson onto LogicalObject.
			lobj = mapper.readValue(LogicalObjectUtils.convertJsonToTablesInArrayFormat(data), LogicalObject.class);
			// A document with no "definition" is rejected with 400 LOGOBJ_CREATE_INV_FIELD naming
			// "definition".
			if (lobj.getDefinition() == null)
				throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
						CFReason.LOGOBJ_CREATE_INV_FIELD, new Object[] { "definition" });

			// cfType is null when the base object stereotype is unknown; the definition is still
			// saved, but no context links are inserted.
			GenericTypePOJO cfType = GenericTypeDAO.getByStereotype(StereotypeLookupType.OBJECT_TYPE,
					lobj.getCfObjectStereoType());

			// First pass: each comma-separated entry must be a known FRAUD_ASSESSMENT_CONTEXT
			// stereotype. For "fraud,x" with x unknown, the request gets 400 naming "x" before the
			// save. Entries are not trimmed, so "fraud, x" looks up " x".
			if (csvContextList.length() > 0) {
				String[] contextArray = csvContextList.split(",");

				for (int i = 0; (contextArray != null) && (i < contextArray.length); i++) {
					if (null == GenericTypeDAO.getByStereotype(StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT,
							contextArray[i])) {
						throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
								CFReason.LOGOBJ_CREATE_INV_FIELD, new Object[] { contextArray[i] });
					}
				}
			}

			// save updated definition
			Long mid = LogicalObjectDAO.update(lobj, objType, doReplace);

			// update context linkage - associate contexts with object types
			GenericTypePOJO gtp = null;
			// Second pass: each context is resolved again and a row linking context id, saved
			// definition id mid and base object type id is inserted.
			LogicalTypeContextReferencePOJO ltcr = null;
			if (csvContextList.length() > 0) {
				String[] contextArray = csvContextList.split(",");

				for (int i = 0; (contextArray != null) && (i < contextArray.length); i++) {
					gtp = GenericTypeDAO.getByStereotype(StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT,
							contextArray[i]);
					// Unknown contexts were already rejected in the first pass, so this branch
					// only logs.
					if (gtp == null) {
						_logger.logp(Level.SEVERE, CLS, methodName, "Internal Error - should have caught this...");
					} else {
						if (cfType != null) {
							ltcr = new LogicalTypeContextReferencePOJO(); // update
																			// only
																			// valid
																			// object_types
																			// per
																			// context
							ltcr.setContext_id(gtp.getId()); // fraud context
							ltcr.setMetadata_element_id(mid); // LO Id
							ltcr.setObject_type_id(cfType.getId());
							LogicalTypeContextReferenceDAO.insert(ltcr);
						}

					}

				}
			}
			// The response object reuses GenericTypePOJO fields: id holds the definition id,
			// stereotype the logical object name, and description the text from genSQLTest.
			result = new GenericTypePOJO();
			result.setId(mid);
			result.setStereotype(lobj.getLogicalObjectName());
			result.setDescription(lobj.genSQLTest());
			_logger.exiting(CLS, "createUpdateLogicalObjectDefinition", result);
		} catch (RestException e) {
			throw e;
		} catch (JsonParseException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_CREATE_INV_INPUT, new Object[] { "Unparseable:" + e.getLocalizedMessage() });

		} catch (JsonMappingException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_CREATE_INV_INPUT, new Object[] { "Unparseable:" + e.getLocalizedMessage() });

		} catch (IOException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_CREATE_INV_INPUT, new Object[] { "Unparseable" });

		} catch (SQLException e) {
			// SQL failures are also reported as 400 "Unparseable".
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_CREATE_INV_INPUT, new Object[] { "Unparseable" });
		} catch (DAOException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_CREATE_INV_INPUT, new Object[] { e.getLocalizedMessage() });
		} catch (MetadataCacheException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_CREATE_INV_INPUT, new Object[] { e.getLocalizedMessage() });
		} catch (DAOInputException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_CREATE_INV_INPUT, new Object[] { e.getLocalizedMessage() });
		} catch (CFException e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
					CFReason.LOGOBJ_CREATE_INV_INPUT, new Object[] { e.getLocalizedMessage() });
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR, e);
		}
		return result;
	}



	/**
	 * Deletes a logical object definition
	 * 
	 * @param id
	 *            Id of logical object definition
	 * @return Response.ok() if no error is thrown
	 */
	@DELETE
	@Path("/definition/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteLogicalObject(@PathParam("id") long id) {

		String methodName = "deleteLogicalObject";

		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, methodName, new Object[] { id });

		try {
				
			// The id is a primitive long, so a non-numeric path segment is rejected by JAX-RS
			// before this call; SQL and DAO failures both become 404 LOGOBJ_INVALID_ID naming the
			// id.
			LogicalObjectDAO.delete(id);
				
		} catch (RestException e) {
			throw e;
		} catch (SQLException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_NOT_FOUND, CFReason.LOGOBJ_INVALID_ID,
					new Object[] { id });
		} catch (DAOException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_NOT_FOUND, CFReason.LOGOBJ_INVALID_ID,
					new Object[] { id });
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR, e);
		}

		if (_logger.isLoggable(Level.FINEST))
			_logger.exiting(CLS, methodName);
		// On success the response is 200 with no entity.
		return Response.ok().build();
	}

	/**
	 * Extracts the Related Objects for a given objectId
	 * 
	 * Throws 400 BAD_REQUEST if ObjectId is not valid, 500 INTERNAL SERVER ERROR
	 * in case of other exception
	 */
	
	@GET
	@Path("/relatedobjects")
	@Produces(MediaType.APPLICATION_JSON)
	public String getRelatedObjects(@QueryParam("objectId") Long baseObjectId, @DefaultValue("-1") @QueryParam("objectTypeId") Long baseObjectTypeId, @QueryParam("contextId") Long contextId,
            @DefaultValue("-1") @QueryParam("lo_type_id") Long logicalObjectTypeId,@DefaultValue("9223372036854775807") @QueryParam(P_PROMINENCE) Long prominence, @QueryParam("includeLinkDetails") boolean includeLinkDetails) {
        String methodName = "getRelatedObjects";
        String result = "";
        JSONArray jRet = new JSONArray();
        if (_logger.isLoggable(Level.FINER))
            _logger.entering(CLS, methodName, new Object[] { baseObjectId, baseObjectTypeId, contextId, logicalObjectTypeId, prominence, includeLinkDetails});

        // objectId and contextId are required, and at least one of objectTypeId and lo_type_id
        // must differ from the default -1; each failure is a 400 naming the parameter.
        if(baseObjectId == null) {
            throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
                    CFReason.LOGOBJ_INVALID_PARAM, new Object[] { "objectId" });
        }
        
        if(baseObjectTypeId.equals(-1L) && logicalObjectTypeId.equals(-1L)) {
            throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
                    CFReason.LOGOBJ_INVALID_PARAM, new Object[] { "objectTypeId", "lo_type_id" });
        }
        
        if(contextId == null) {
            throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
                    CFReason.LOGOBJ_INVALID_PARAM, new Object[] { "contextId" });
        }
                
        try {

            LogicalObjectEngine  lob = new LogicalObjectEngine ();
            
            // The network search receives both type ids, one of which may still be -1; its results
            // decide which of the two branches below runs.
            NetworkSearchResultsPOJO networkSearchResults = LogicalObjectDAO.networkSearch(logicalObjectTypeId,baseObjectTypeId, baseObjectId, contextId);
            
            // Both maps are keyed by object type id: the first collects target instance ids, the
            // second the raw network records, which are used for "linkdata".
            HashMap<Long,List<Long>> baseObjectIdList = new HashMap<Long, List<Long>>();
            HashMap<Long,List<NetworkSearchResultPOJO>> objectTypeToLinkMap = new HashMap<Long, List<NetworkSearchResultPOJO>>();
            
            // This map resolves a result's targetType name to its generic type record.
            Map<String,GenericTypePOJO> typeMap = LogicalObjectUtils.getNetworkSearchObjectTypeNameMap();
            
            if(networkSearchResults.getResults() != null && !networkSearchResults.getResults().isEmpty()){
            	
            	// without a specific logical object type, group the related objects by their object type name
            	if(logicalObjectTypeId ==-1)
            	{
            		// In this branch each targetType is a type name looked up in typeMap; names
            		// not found are logged at FINEST and skipped.
            		for(NetworkSearchResultPOJO r : networkSearchResults.getResults()) {            			
            			Long objtype = null;
            			if(typeMap.containsKey(r.getTargetType())) {
            				objtype = typeMap.get(r.getTargetType()).getId();
            			
            			} else {
            				_logger.logp(Level.FINEST, CLS, methodName, "Ignoring unknown targetType=" + r.getTargetType());
            			}
            			
            			if(objtype != null) {
            				// Builds the per-type lists. For example, results (T,11) and (T,12)
            				// with T mapped to id 4 give baseObjectIdList {4:[11,12]}. A
            				// non-numeric targetId throws NumberFormatException, which the
            				// catch-all turns into 500.
            				List<Long> targetIds = baseObjectIdList.get(objtype);
            				if(targetIds == null) {
            					targetIds = new ArrayList<Long>();                        
            				}
            				
            				targetIds.add(Long.valueOf(r.getTargetId()));
            				baseObjectIdList.put(objtype, targetIds);
            			
                            List<NetworkSearchResultPOJO> linkList = objectTypeToLinkMap.get(objtype);
                            if(linkList == null) {
                                linkList = new ArrayList<>();
                            }                       
                            linkList.add(r);
                            objectTypeToLinkMap.put(objtype, linkList);                
                        
            			}  
            		}
                    
                    // Output follows the context's type rows. For each row whose base object type
                    // collected ids, that row's logical type is fetched over those ids. Two
                    // logical types in the context with the same base type each get an entry over
                    // the same ids.
                    List<LogicalTypeContextReferencePOJO> logicalObjectTypesList = LogicalTypeContextReferenceDAO.getByContextId(contextId);
                    for(LogicalTypeContextReferencePOJO logicalObjectType : logicalObjectTypesList) {
                        List<Long> idList= baseObjectIdList.get(logicalObjectType.getObject_type_id());
                        if(idList != null && !idList.isEmpty()) {
                            // Start index 0 and record count 100 are fixed for each fetch.
                            JSONObject jobj = lob.getObjects(logicalObjectType.getObject_type_id(), logicalObjectType.getMetadata_element_id(), prominence, (long) 0, (long) 100, idList, null , null, null, false, "",true, null, false);
                            // With includeLinkDetails, the grouped network records for the base
                            // type are serialized with RestUtil.toJson and parsed back into a
                            // JSONArray stored under "linkdata".
                            if(includeLinkDetails) {
                                String links = RestUtil.toJson(sec, httpHeaders, objectTypeToLinkMap.get(logicalObjectType.getObject_type_id()));
                                if(links!=null && !links.isEmpty())
                                   jobj.put("linkdata" , JSONArray.parse(links));
                            }
                            if(jobj!=null)
                                jRet.add(jobj);
                        }
                    }
            	}
            	else
            	{
            		// With lo_type_id given, targetType is read as a numeric logical type id.
            		// "Folio" results are skipped, and any other non-numeric value throws
            		// NumberFormatException, which becomes 500.
            		Map<Long,List<Long>> loTypeToIdMap = new HashMap<Long, List<Long>>();
            		for(NetworkSearchResultPOJO r : networkSearchResults.getResults()) {
            			if(r.getTargetType().equals("Folio")) {
                            continue;
                        }
                        Long loTypeId = Long.parseLong(r.getTargetType());
                        Long loId = Long.parseLong(r.getTargetId());
                        
                        if(loTypeToIdMap.get(loTypeId) == null)
                            loTypeToIdMap.put(loTypeId, new ArrayList<Long>());
                        loTypeToIdMap.get(loTypeId).add(loId);

                        List<NetworkSearchResultPOJO> linkList = objectTypeToLinkMap.get(loTypeId);
                        if(linkList == null) {
                            linkList = new ArrayList<>();
                        }                       
                        linkList.add(r);
                        objectTypeToLinkMap.put(loTypeId, linkList);                        
                        }            		
            		    // One fetch is made per distinct logical type with a null base type;
            		    // HashMap key order means the order of the output array is not specified.
            		    for(Long loType : loTypeToIdMap.keySet()) {
            		           JSONObject jobj = lob.getObjects(null,loType, prominence, (long) 0, (long) 100, loTypeToIdMap.get(loType), null, null, null, false, "",true, null, false);
            		           if(includeLinkDetails) {
                                    String links = RestUtil.toJson(sec, httpHeaders, objectTypeToLinkMap.get(loType));
                                    if(links!=null && !links.isEmpty())
                                    	 jobj.put("linkdata" , JSONArray.parse(links));
                                }
                                jRet.add(jobj);
            		    }
            		
            	}
           }
            // When the search returns no results, the response is "[]".
            result = jRet.serialize();
        } catch (RestException e) {
            throw e;
        } catch (SQLException e) {
            // A SQL failure is reported as 400 LOGOBJ_INVALID_ID naming the base object id.
            throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST, CFReason.LOGOBJ_INVALID_ID,
                    new Object[] { baseObjectId });
        } catch (DAOException e) {
            throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST, CFReason.LOGOBJ_INVALID_PARAM,e.getArgs());
        } catch(DAOInputException e) {
            throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST, CFReason.LOGOBJ_INVALID_PARAM, e);
        } catch (IOException e) {
            throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST, CFReason.LOGOBJ_INVALID_PARAM, e);
        } catch (MetadataCacheException e) {
            throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_NOT_FOUND, CFReason.LOGOBJ_UNHANDLED_ERROR, e);
        } catch (CFException e) {
            throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST, CFReason.LOGOBJ_INVALID_PARAM, e);
        } catch (Exception e) {
            CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
            throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR,
                    CFReason.INTERNAL_SERVER_ERROR, e);
        }

        if (_logger.isLoggable(Level.FINEST))
            _logger.exiting(CLS, methodName);
        return result;
	}
	/**
	 * Extracts the Relevant Objects relevant to a folio
	 * 
	 * Returns the extracted objects as a JSON array
	 */
	@GET
	@Path("/relevantobjects")
	@Produces(MediaType.APPLICATION_JSON)
	public String getRelevantObjects(@QueryParam("folioId") Long folioId,
			@QueryParam("contextId") Long contextId, @DefaultValue("-1") @QueryParam("lob_type") Long objType, @DefaultValue("9223372036854775807") @QueryParam(P_PROMINENCE) Long prominence) {
		String methodName = "getRelevantObjects";
		String result = "";
		JSONArray jRet = null;
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, methodName, new Object[] { folioId, contextId });

		try {
			// folioId, contextId and a lob_type other than the default -1 are all required; each
			// missing value is logged and rejected with 400 naming it.
			if (folioId == null) {
				CFReason.LOGOBJ_INVALID_PARAM.log(new Object[] { "folioId" }, _logger, CLS, methodName);
				throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
						CFReason.LOGOBJ_INVALID_PARAM, new Object[] { "folioId" });
			}
			if (contextId == null) {
				CFReason.LOGOBJ_INVALID_PARAM.log(new Object[] { "contextId" }, _logger, CLS, methodName);
				throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
						CFReason.LOGOBJ_INVALID_PARAM, new Object[] { "contextId" });
			}
			if(objType.equals((long)-1)) {
				CFReason.LOGOBJ_INVALID_PARAM.log(new Object[] { "lob_type" }, _logger, CLS, methodName);
				throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
						CFReason.LOGOBJ_INVALID_PARAM, new Object[] { "lob_type" });
			}

			// The controller returns the JSON array directly; it is serialized unchanged.
			jRet = LogicalObjectController.getRelevantObjects(objType, folioId, contextId, prominence);
			result = jRet.serialize();
		} catch (RestException e) {
			throw e;
		} catch (DAOException e) {
			// Failures from the lookup are mostly reported as 404, with DAO and CF exceptions
			// keeping their own reason codes.
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_NOT_FOUND, e.getReason(), e);
		} catch (DAOInputException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_NOT_FOUND, e.getReason(), e.getArgs());
		} catch (IOException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_NOT_FOUND, CFReason.LOGOBJ_INVALID_PARAM,
					e);
		} catch (MetadataCacheException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_NOT_FOUND,
					CFReason.LOGOBJ_UNHANDLED_ERROR, e);
		} catch (CFException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_NOT_FOUND, e.getReasonCode(), e);
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR, e);
		}

		if (_logger.isLoggable(Level.FINEST))
			_logger.exiting(CLS, methodName);
		return result;
	}

	/**
	 * Gets counts of associated logical object instances
	 * 
	 * @param objTypeList
	 *            - Comma-separated list of logical object type IDs
	 * @param folioId
	 *            - Folio ID
	 * @return JSON string with the counts of the associated logical object
	 *         instances
	 */
	@GET
	@Path("/count/{folioId}/{lob_type_csv_list}")
	@Produces(MediaType.APPLICATION_JSON)
	public String getCount(@DefaultValue("-1") @PathParam(P_LOB_TYPE_CSV_LIST) String objTypeList,
			@PathParam("folioId") Long folioId) {
		String methodName = "getCount";
		String result = null;
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, methodName, new Object[] { folioId, objTypeList });

		try {
			if (objTypeList == null)
				throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_BAD_REQUEST,
						CFReason.LOGOBJ_INVALID_PARAM, new Object[] { objTypeList });

			// Type ids are split but not parsed here; they go to the controller as strings.
			String[] lobTypes = objTypeList.split(",");
			Long contextId = null;
			// The folio's context id is passed along; if the folio is not found, contextId stays
			// null. An input error from the folio lookup is reported through throwException as 400
			// naming the folio id.
			if (folioId != null) {
				FolioDAO folioDAO = new FolioDAO();
				try {
					Folio folio = folioDAO.get(folioId, null, true, null);
					if (folio != null) {
						contextId = folio.getContext().getId();
					}
				} catch (DAOInputException e) {
					throwException(CLS, "getCount", HttpURLConnection.HTTP_BAD_REQUEST, CFReason.LOGOBJ_INVALID_PARAM,
							new Object[] { folioId });

				}
			}
			// The controller returns one JSON array for all types; it is serialized as is.
			JSONArray jRet = LogicalObjectController.getLogicalObjectCounts(lobTypes, folioId, contextId);
			result = jRet.serialize();
			
		} catch (RestException e) {
			throw e;
		} catch (DAOException e) {
			
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_NOT_FOUND, CFReason.LOGOBJ_INVALID_PARAM, e);

		} catch (MetadataCacheException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_NOT_FOUND,
					CFReason.LOGOBJ_UNHANDLED_ERROR, e);
		} catch (DAOInputException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_NOT_FOUND,
					CFReason.LOGOBJ_CREATE_INV_INPUT, e);

		} catch (CFException e) {
			// Most failures here are reported as 404; CFException uses LOG_ONLY_SQL_EXCEPTION.
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_NOT_FOUND,
					CFReason.LOG_ONLY_SQL_EXCEPTION, e);

		} catch (IOException e) {
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_NOT_FOUND,
					CFReason.LOGOBJ_UNHANDLED_ERROR, e);
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new RestException(sec, httpHeaders, HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.INTERNAL_SERVER_ERROR, e);
		}

		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Extracts the metadata of a source system and saves it as metadata elements
	 */
	@Path("/introspect/{srcSystemRefId}")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public String createMetaDataElements(@PathParam("srcSystemRefId") Long srcSystemRefId) {
		String methodName = "createMetaDataElements";
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, methodName, new Object[] { srcSystemRefId });

		if (srcSystemRefId.longValue() != -1) {
			CFReason.DATAIMPORT_METADATA_SRC_SYSREF_NOT_FOUND.log(new Object[] { srcSystemRefId }, _logger, CLS,
					methodName);
			throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR,
					CFReason.DATAIMPORT_METADATA_SRC_SYSREF_NOT_FOUND, new Object[] { srcSystemRefId });
		}

		String result = "";
		ArrayList<MetadataElementPOJO> metadata_list = null;
		MetadataCache metadataCache = null;
		try {
			// A write instance of the metadata cache for the source system is acquired first; the
			// finally block releases it on every exit path. If acquiring it throws, metadataCache
			// stays null and nothing is released.
			metadataCache = MetadataCache.getWriteInstance(srcSystemRefId);
			ObjectMapper mapper = new ObjectMapper();
			GenericTypePOJO resultObject = new GenericTypePOJO();

			// A missing system reference is logged and reported as 500
			// DATAIMPORT_METADATA_SRC_SYSREF_NOT_FOUND.
			SystemRefPOJO sysRef = SystemRefDAO.getSystemRefByID(srcSystemRefId);
			if (null == sysRef) {
				CFReason.DATAIMPORT_METADATA_SRC_SYSREF_NOT_FOUND.log(new Object[] { srcSystemRefId }, _logger, CLS,
						methodName);
				throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR,
						CFReason.DATAIMPORT_METADATA_SRC_SYSREF_NOT_FOUND, new Object[] { srcSystemRefId });
			}

			// resource_location needs at least two characters and local_schema at least one; a
			// missing or short value is logged and reported as 500 naming the field.
			String resource_location = (sysRef.getResource_location());
			if (resource_location == null || resource_location.length() < 2) {
				String field_name = "resource_location";
				CFReason.DATAIMPORT_SYSREF_MISSING_FIELD.log(new Object[] { srcSystemRefId, field_name }, _logger, CLS,
						methodName);
				throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR,
						CFReason.DATAIMPORT_SYSREF_MISSING_FIELD, new Object[] { srcSystemRefId, field_name });
			}
			String local_schema = (sysRef.getLocal_schema());
			if (local_schema == null || (local_schema.length() < 1)) {
				String field_name = "local_schema";
				CFReason.DATAIMPORT_SYSREF_MISSING_FIELD.log(new Object[] { srcSystemRefId, field_name }, _logger, CLS,
						methodName);
				throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR,
						CFReason.DATAIMPORT_SYSREF_MISSING_FIELD, new Object[] { srcSystemRefId, field_name });

			}

			ArrayList<String> list = new ArrayList<String>();
			// local_schema is a comma-separated list of schema names, such as "A,B" becoming
			// ["A","B"]; entries are not trimmed.
			String[] schemas = local_schema.split(",");
			for (int i = 0; i < schemas.length; i++) {
				list.add(schemas[i]);
			}
			// The extractor returns a tree of schema elements with child tables and grandchild
			// columns, which the loops below walk.
			metadata_list = DBMetadataExtractor.extractMetadata(srcSystemRefId, resource_location, list);

			boolean bValid = true;
			// The result is valid only if the list is non-empty and at least one schema has a
			// table. Otherwise the error message, with system id, location and schemas, is logged
			// as SEVERE and reported as 400.
			if (metadata_list == null || metadata_list.isEmpty() || metadata_list.size() < 1) {
				bValid = false;
			}

			boolean found_table = false;

			if (bValid) {
				for (MetadataElementPOJO schema : metadata_list) {
					if (schema.getChildren().size() > 0) {
						found_table = true;
						break;
					}
				}
			}

			if (!(bValid) || !(found_table)) {
				String errMsg = "Empty Schema/Table/Columns for (sys_id=" + srcSystemRefId + ", jndi="
						+ resource_location + ", schemas=" + local_schema
						+ "). Is the schema name correct and/or are there tables in source?";
				_logger.logp(Level.SEVERE, CLS, methodName, errMsg);
				throwException(CLS, methodName, HttpURLConnection.HTTP_BAD_REQUEST, CFReason.UNKNOWN_ERROR,
						new Object[] {errMsg});
			}

			// Assign metadata element ids known to the metadata cache
			HashMap<String, MetadataElementPOJO> qiMap = metadataCache.getMetadataMapByQI();
			// Metadata element ids already in the cache are copied, by qualified identifier, onto
			// the extracted schemas, tables and columns, so elements already known keep their ids
			// when saved. Elements not in the cache are left as extracted.
			for (MetadataElementPOJO mepSchema : metadata_list) {
				if (qiMap.get(mepSchema.getQualified_identifier()) != null) {
					mepSchema.setMetadata_element_id(
							(qiMap.get(mepSchema.getQualified_identifier())).getMetadata_element_id());
				}

				if (mepSchema.hasChildren()) {
					for (MetadataElementPOJO mepTable : mepSchema.getChildren()) {
						if (qiMap.get(mepTable.getQualified_identifier()) != null) {
							mepTable.setMetadata_element_id(
									(qiMap.get(mepTable.getQualified_identifier())).getMetadata_element_id());
						}

						if (mepTable.hasChildren()) {
							for (MetadataElementPOJO mepColumn : mepTable.getChildren()) {
								if (qiMap.get(mepColumn.getQualified_identifier()) != null) {
									mepColumn.setMetadata_element_id(
											(qiMap.get(mepColumn.getQualified_identifier())).getMetadata_element_id());
								}
							}
						}
					}
				}
			}
			// save the metadata elements
			MetadataElementDAO.saveMetadataElements(metadataCache, metadata_list);

			// The success response is fixed: id 0, description "Success" and stereotype
			// "srcSystemRef=<id>", such as "srcSystemRef=12".
			resultObject.setId(new Long(0));
			resultObject.setDescription("Success");
			resultObject.setStereotype("srcSystemRef=" + srcSystemRefId);
			ObjectWriter writer = mapper.writer();
			result = writer.writeValueAsString(resultObject);

		} catch (DAOException e) {
			// DAO failures are reported through throwException as 400, keeping the DAO reason code
			// and arguments.
			throwException(CLS, methodName, HttpURLConnection.HTTP_BAD_REQUEST, e.getReason(), e.getArgs());
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throwException(CLS, methodName, HttpURLConnection.HTTP_INTERNAL_ERROR, CFReason.INTERNAL_SERVER_ERROR);
		} finally {
			// Releasing in finally keeps the write instance from staying held after a failed
			// introspection.
			if (metadataCache != null) {
				metadataCache.releaseWrite();
			}
		}

		_logger.exiting(CLS, methodName, result);
		return result;
	}

}
