/*
 * REST endpoint under /introspect that reads the structure of a registered source system and
 * stores it as metadata elements. The system reference decides the path. A resource location
 * starting with "jdbc" is introspected as a database, schema by schema. Any other location is
 * treated as a file path and parsed with a separator character. The metadata cache's write lock is
 * held for the whole operation and released in finally. Found elements are matched against the
 * cache by qualified identifier before being saved through MetadataElementDAO.
 */
package com.ibm.fci.dataimport.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.data_import.CSVMetadataExtractor;
import com.ibm.fci.dao.data_import.DBMetadataExtractor;
import com.ibm.fci.dao.data_import.MetadataElementDAO;
import com.ibm.fci.dao.data_import.SystemRefDAO;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.data_import.pojo.SystemRefPOJO;
import com.ibm.fci.dao.metadatacache.MetadataCache;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;

import io.swagger.annotations.Api;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Api(hidden = true)
@Path("/introspect")
public class DataIntrospectResource extends AbstractResource {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes"
			+ " Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C)"
			+ " Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use,"
			+ " duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

	private static final String PKG = DataIntrospectResource.class.getPackage().getName();
	private static final String CLS = DataIntrospectResource.class.getName();
	private static final CFMLogger logger = CFMLogger.getLogger(PKG);

	// POST accepts the srcSystemRefId and our MetadataExtractor classes then look up the sys_ref and load the data
	@POST
	@Path("/{srcSystemRefId}")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public String createMetaDataElements(@PathParam("srcSystemRefId") Long srcSystemRefId,
			@DefaultValue(",") @QueryParam("sep_char") String sepChar) {
		final String methodName = "createMetaDataElements";

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, methodName, new Object[] { srcSystemRefId });
		}

		// Only ids below -1 are rejected here, with 500. -1, 0 and positive ids go on to the
		// lookup, so for example -2 fails while -1 reaches SystemRefDAO.
		if (srcSystemRefId < -1L) {
			CFReason.DATAIMPORT_METADATA_SRC_SYSREF_NOT_FOUND.log(new Object[] { srcSystemRefId }, logger, CLS,
					methodName);
			throwException(CLS, methodName, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					CFReason.DATAIMPORT_METADATA_SRC_SYSREF_NOT_FOUND, srcSystemRefId);
		}

		String result = "";
		ArrayList<MetadataElementPOJO> metadata_list = null;
		MetadataCache metadataCache = null;
		try {
			// Get the metadata caching
			metadataCache = MetadataCache.getWriteInstance(srcSystemRefId);

			ObjectMapper mapper = new ObjectMapper();

			GenericTypePOJO resultObject = new GenericTypePOJO();
			// Get the sysref data by ID, then fields in there include the jndi, file path, etc.
			SystemRefPOJO sysRef = SystemRefDAO.getSystemRefByID(srcSystemRefId);
			if (null == sysRef) {
				CFReason.DATAIMPORT_METADATA_SRC_SYSREF_NOT_FOUND.log(new Object[] { srcSystemRefId }, logger, CLS,
						methodName);
				throwException(CLS, methodName, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
						CFReason.DATAIMPORT_METADATA_SRC_SYSREF_NOT_FOUND, srcSystemRefId);
			}
			String resource_location = sysRef.getResource_location();
			// A location shorter than two characters counts as missing, so an empty string or a
			// single character fails with DATAIMPORT_SYSREF_MISSING_FIELD.
			if ((resource_location == null) || (resource_location.length() < 2)) {
				String field_name = "resource_location";
				CFReason.DATAIMPORT_SYSREF_MISSING_FIELD.log(new Object[] { srcSystemRefId, field_name }, logger, CLS,
						methodName);
				throwException(CLS, methodName, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
						CFReason.DATAIMPORT_SYSREF_MISSING_FIELD, srcSystemRefId, field_name);
			}
			// The "jdbc" prefix is the only test that chooses database introspection. Every other
			// value is handled as a file path in the else branch.
			if (resource_location.startsWith("jdbc")) {
				String local_schema = sysRef.getLocal_schema();
				// Database introspection also needs local_schema, which names the schemas to read.
				if ((local_schema == null) || (local_schema.length() < 1)) {
					String field_name = "local_schema";

					CFReason.DATAIMPORT_SYSREF_MISSING_FIELD.log(new Object[] { srcSystemRefId, field_name }, logger,
							CLS, methodName);
					throwException(CLS, methodName, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
							CFReason.DATAIMPORT_SYSREF_MISSING_FIELD, srcSystemRefId, field_name);
				}

				ArrayList<String> list = new ArrayList<String>();
				// local_schema is split on commas without trimming. For example, "SALES,HR" gives
				// ["SALES", "HR"], while "SALES, HR" gives ["SALES", " HR"] with a leading space.
				String[] schemas = local_schema.split(",");
				for (int i = 0; i < schemas.length; i++) {
					list.add(schemas[i]);
				}
				metadata_list = DBMetadataExtractor.extractMetadata(srcSystemRefId, resource_location, list);

				boolean bValid = true;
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
				// The request fails with 400 when the extractor returns nothing or when no
				// returned schema has any table child. The message points at a wrong schema name
				// or an empty source.
				if (!bValid || !found_table) {
					String errMsg = "Empty Schema/Table/Columns for (sys_id=" + srcSystemRefId + ", jndi="
							+ resource_location + ", schemas=" + local_schema
							+ "). Is the schema name correct and/or are there tables in source?";
					_logger.logp(Level.SEVERE, CLS, methodName, errMsg);
					throwException(CLS, methodName, Response.Status.BAD_REQUEST.getStatusCode(),
							CFReason.UNKNOWN_ERROR, errMsg);
				}

				// Elements already in the cache are given their stored metadata_element_id at
				// schema, table and column level. Elements with no match keep the id the extractor
				// gave them.
				HashMap<String, MetadataElementPOJO> qiMap = metadataCache.getMetadataMapByQI();
				// populate metadata_element_ids
				for (MetadataElementPOJO mepSchema : metadata_list) {
					if (qiMap.get(mepSchema.getQualified_identifier()) != null)
						mepSchema.setMetadata_element_id(
								qiMap.get(mepSchema.getQualified_identifier()).getMetadata_element_id());
					if (mepSchema.hasChildren()) {
						for (MetadataElementPOJO mepTable : mepSchema.getChildren()) {
							if (qiMap.get(mepTable.getQualified_identifier()) != null)
								mepTable.setMetadata_element_id(
										qiMap.get(mepTable.getQualified_identifier()).getMetadata_element_id());
							if (mepTable.hasChildren()) {
								for (MetadataElementPOJO mepColumn : mepTable.getChildren()) {
									if (qiMap.get(mepColumn.getQualified_identifier()) != null)
										mepColumn.setMetadata_element_id(qiMap
												.get(mepColumn.getQualified_identifier()).getMetadata_element_id());
								}
							}
						}
					}

				}
			} else {
				// The path is resolved on the server's own filesystem, and a missing file is
				// reported as 500.
				File file = new File(resource_location);
				if (!file.exists()) {
					CFReason.DATAIMPORT_METADATA_DATAFILE_NOT_FOUND.log(new Object[] { resource_location }, logger,
							CLS, methodName);
					throwException(CLS, methodName, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
							CFReason.DATAIMPORT_METADATA_DATAFILE_NOT_FOUND, resource_location);
				}
				// sepChar defaults to "," when the query parameter is absent. The extractor
				// returns one root element, and the list holds that root followed by its direct
				// children.
				MetadataElementPOJO metadataElement = CSVMetadataExtractor.extractMetadata(srcSystemRefId, file,
						sepChar);
				metadata_list = new ArrayList<MetadataElementPOJO>();
				metadata_list.add(metadataElement);
				metadata_list.addAll(metadataElement.getChildren());
			}

			// Save the metadata, and update the metadata cache with these new element POJO's
			MetadataElementDAO.saveMetadataElements(metadataCache, metadata_list);

			// On success the body carries id 0, description "Success" and a stereotype such as
			// "srcSystemRef=7".
			resultObject.setId(new Long(0L));
			resultObject.setDescription("Success"); // If success, then return id=0, desc=Success
			resultObject.setStereotype("srcSystemRef=" + srcSystemRefId);
			ObjectWriter writer = mapper.writer();
			result = writer.writeValueAsString(resultObject);
		} catch (DAOException e) {
			throwException(CLS, methodName, Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
		} catch (CFException e) {
			throwException(CLS, methodName, Response.Status.BAD_REQUEST.getStatusCode(), e.getReasonCode(),
					e.getArgs());
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, logger, CLS, methodName);
			throwException(CLS, methodName, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					CFReason.INTERNAL_SERVER_ERROR);
		} finally {
			// The write lock is released here whether the method returns or throws. It is skipped
			// only if the cache was never acquired.
			if (metadataCache != null)
				metadataCache.releaseWrite();
		}

		logger.exiting(CLS, methodName, result);
		return result;
	}
}
