/*
 * REST endpoints under /dataimport for listing, reading and deleting data import records, and for
 * starting an import job. Records come from the static DataImportDAO methods and are serialised to
 * JSON with Jackson. startJob inserts a new record, then hands a DataImportWorker to the
 * container's managed executor, and returns the new id without waiting for the import. Every
 * method maps failures to HTTP statuses the same way: JSON and DAO errors become 400, missing
 * records become 404, and anything else is logged and reported as 500.
 */
package com.ibm.fci.dataimport.resources;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.dao.audit.DataImportDAO;
import com.ibm.fci.dao.audit.pojo.DataImportPOJO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.data_import.DataImportWorker;
import com.ibm.fci.dao.data_import.MetadataMappingDAO;
import com.ibm.fci.dao.data_import.SystemRefDAO;
import com.ibm.fci.dao.data_import.pojo.DataImportInvoke;
import com.ibm.fci.dao.data_import.pojo.MetadataMappingPOJO;
import com.ibm.fci.dao.data_import.pojo.SystemRefPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;

import io.swagger.annotations.Api;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javax.enterprise.concurrent.ManagedExecutorService;
import javax.naming.InitialContext;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Api(hidden = true)
@Path("/dataimport")
public class DataImportResource extends AbstractResource {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes"
			+ " Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C)"
			+ " Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use,"
			+ " duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
	private static final String PKG = DataImportResource.class.getPackage().getName();
	private static final String CLS = DataImportResource.class.getName();
	private static final CFMLogger logger = CFMLogger.getLogger(PKG);

	/**
	 * Returns every data import record as a JSON array built by serialising the DAO's list in one
	 * call.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String getAllDataImport() {
		final String methodName = "getAllDataImport";

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "getAllDataImport");
		}

		String result = "";
		try {
			// Get the list.
			ObjectMapper mapper = new ObjectMapper();
			List<DataImportPOJO> theList = DataImportDAO.getAll();

			// convert POJOs to JSON string, and return as string
			ObjectWriter writer = mapper.writer();
			result = writer.writeValueAsString(theList);
		} catch (JsonParseException e) {
			CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, logger, CLS, "getAllDataImport");
			throwException(CLS, "getAllDataImport", Response.Status.BAD_REQUEST.getStatusCode(), CFReason.JSON_ERROR,
					e.getLocalizedMessage());
		} catch (JsonMappingException e) {
			CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, logger, CLS, "getAllDataImport");
			throwException(CLS, "getAllDataImport", Response.Status.BAD_REQUEST.getStatusCode(), CFReason.JSON_ERROR,
					e.getLocalizedMessage());
		} catch (DAOException e) {
			throwException(CLS, "getAllDataImport", Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(),
					e.getArgs());
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, logger, CLS, "getAllDataImport");
			throwException(CLS, "getAllDataImport", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					CFReason.INTERNAL_SERVER_ERROR);
		}

		logger.exiting(CLS, "getAllDataImport", result);
		return result;
	}

	// GET a dataImport by ID
	@GET
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public String getDataImportById(@PathParam("id") long id) {
		final String methodName = "getDataImportById";

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "getDataImportById", id);
		}

		String result = "";
		try {
			ObjectMapper mapper = new ObjectMapper();
			DataImportPOJO p = DataImportDAO.getByID(id);
			// An unknown id is answered with 404 and the message argument "id=<id>", e.g. "id=17",
			// before any serialisation is attempted.
			if (null == p) {
				throwException(CLS, "getDataImportById", Response.Status.NOT_FOUND.getStatusCode(),
						CFReason.OBJECT_NOT_FOUND, "id=" + id);
			}

			// convert POJOs to JSON string, and return as string
			ObjectWriter writer = mapper.writer();
			result = writer.writeValueAsString(p);
		} catch (JsonParseException e) {
			CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, logger, CLS, "getDataImportById");
			throwException(CLS, "getDataImportById", Response.Status.BAD_REQUEST.getStatusCode(), CFReason.JSON_ERROR,
					e.getLocalizedMessage());
		} catch (JsonMappingException e) {
			CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, logger, CLS, "getDataImportById");
			throwException(CLS, "getDataImportById", Response.Status.BAD_REQUEST.getStatusCode(), CFReason.JSON_ERROR,
					e.getLocalizedMessage());
		} catch (DAOException e) {
			throwException(CLS, "getDataImportById", Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(),
					e.getArgs());
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, logger, CLS, "getDataImportById");
			throwException(CLS, "getDataImportById", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					CFReason.INTERNAL_SERVER_ERROR);
		}

		logger.exiting(CLS, "getDataImportById", result);
		return result;
	}

	// Delete job
	@DELETE
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteJob(@PathParam("id") long id) {
		String methodName = "deleteJob";

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "deleteJob", id);
		}

		try {
			// The record is looked up first so that an unknown id produces a 404 instead of
			// depending on what delete does with a missing row.
			DataImportPOJO p = DataImportDAO.getByID(id);
			if (null == p) {
				throwException(CLS, "deleteJob", Response.Status.NOT_FOUND.getStatusCode(), CFReason.OBJECT_NOT_FOUND,
						"id=" + id);
			}
			DataImportDAO.delete(id);
		} catch (DAOException e) {
			throwException(CLS, "deleteJob", Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(), e.getArgs());
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, logger, CLS, "deleteJob");
			throwException(CLS, "deleteJob", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					CFReason.INTERNAL_SERVER_ERROR);
		}

		logger.exiting(CLS, "deleteJob");
		return Response.ok().build();
	}

	/*
	 * Starts an asynchronous data import for the given metadata mapping and returns the new job id.
	 * batch_size: #records to be processed per txn
	 */
	@POST
	@Path("/{mapping_id}")
	@Produces(MediaType.APPLICATION_JSON)
	public String startJob(@PathParam("mapping_id") long mapping_id,
			@DefaultValue("500") @QueryParam("batch_size") int batch_size,
			@DefaultValue("false") @QueryParam("batch_commit") boolean isBatchCommit) {

		final String methodName = "getDataImportById";

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "getDataImportById", mapping_id);
		}
		String result = "";
		try {
			ObjectMapper mapper = new ObjectMapper();
			// Validate "mapping_id"
			MetadataMappingPOJO mapping = MetadataMappingDAO.getMetadataMapping(mapping_id, false);
			// The mapping must exist before anything is written, so a bad mapping_id leaves no
			// import record behind.
			if (mapping == null) {
				CFReason.DATAIMPORT_MAPPING_NOT_FOUND.log(new Object[] { mapping_id }, logger, CLS,
						"getDataImportById");
				throwException(CLS, "getDataImportById", Response.Status.NOT_FOUND.getStatusCode(),
						CFReason.DATAIMPORT_MAPPING_NOT_FOUND, mapping_id);
			}
			// The source system is taken from the mapping's system_id, not from the request. If
			// that system reference is gone, the call also ends with 404.
			SystemRefPOJO srcSystemRef = SystemRefDAO.getSystemRefByID(mapping.getSystem_id());
			if (srcSystemRef == null) {
				CFReason.DATAIMPORT_SRC_SYSREF_NOT_FOUND.log(new Object[] { mapping_id, mapping.getSystem_id() },
						logger, CLS, "getDataImportById");
				throwException(CLS, "getDataImportById", Response.Status.NOT_FOUND.getStatusCode(),
						CFReason.DATAIMPORT_SRC_SYSREF_NOT_FOUND, mapping_id, mapping.getSystem_id());
			}
			// Seed basic info for dataImportPojo.
			DataImportPOJO dataImportPojo = new DataImportPOJO();
			// The new record starts as a "batch" import with status 1 and the current time in ISO
			// format. It is inserted now so that it has an id to return before the worker starts.
			dataImportPojo.setImportStart(StringUtils.convertToISOFormat(new Date().getTime()));
			dataImportPojo.setDataImportPattern("batch");
			dataImportPojo.setMappingId(mapping_id);
			dataImportPojo.setStatus(1L);
			DataImportDAO.insert(dataImportPojo);
			// The id read back after insert is the job id that the caller receives and that the
			// worker's record carries.
			long job_id = dataImportPojo.getId();

			// Invoke async
			String jndiName = "java:comp/DefaultManagedExecutorService";
			ManagedExecutorService executor = null;
			InitialContext ic = new InitialContext();
			try {
				executor = (ManagedExecutorService) ic.lookup(jndiName);
			} finally {
				ic.close();
			}
			DataImportInvoke dataImportInvoke = new DataImportInvoke();
			dataImportInvoke.setDataImportPojo(dataImportPojo);
			// batch_size is the number of records per transaction and defaults to 500 when the
			// query parameter is absent. For example, ?batch_size=1000 passes 1000L to the worker.
			dataImportInvoke.setBatchSize(new Long(batch_size));
			dataImportInvoke.setSrcSystemRef(null);
			dataImportInvoke.setSrcSystemRef(srcSystemRef);
			dataImportInvoke.setMappingId(mapping_id);
			dataImportInvoke.setBatchCommit(isBatchCommit);
			dataImportInvoke.setDataImportPojo(dataImportPojo);
			DataImportWorker worker = new DataImportWorker(dataImportInvoke);
			// execute returns at once and the import runs on an executor thread. Failures inside
			// the worker therefore never reach the catch blocks below, and the client must poll
			// GET /dataimport/{id} for the outcome.
			executor.execute(worker);

			// The response body is a GenericTypePOJO with name "job_id" and the new record's id.
			GenericTypePOJO gp = new GenericTypePOJO();
			gp.setName("job_id");
			gp.setId(new Long(job_id));
			ObjectWriter writer = mapper.writer();
			result = writer.writeValueAsString(gp);

		} catch (DAOException e) {
			throwException(CLS, "getDataImportById", Response.Status.BAD_REQUEST.getStatusCode(), e.getReason(),
					e.getArgs());
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, logger, CLS, "getDataImportById");
			throwException(CLS, "getDataImportById", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
					CFReason.INTERNAL_SERVER_ERROR);
		}

		logger.exiting(CLS, "getDataImportById", result);
		return result;

	}
}
