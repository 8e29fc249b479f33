/*
 * Serves read-only JSON endpoints under /error_log for the error log of one data import job. Both
 * handlers first load the job with DataImportDAO.getByID to confirm it exists, then read from
 * DataImportErrorLogDAO. One handler serializes the error records to a JSON array with Jackson,
 * and the other wraps a single count in a small JSON object. Failures become HTTP statuses through
 * the inherited throwException: DAO errors give 400 and anything unexpected gives 500.
 */
package com.ibm.fci.dataimport.resources;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.audit.DataImportDAO;
import com.ibm.fci.dao.audit.DataImportErrorLogDAO;
import com.ibm.fci.dao.audit.pojo.DataImportErrorLogPOJO;
import com.ibm.fci.dao.audit.pojo.DataImportPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;
import com.ibm.json.java.JSONObject;

import io.swagger.annotations.Api;

import java.util.List;
import java.util.logging.Level;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Api(hidden = true)
@Path("/error_log")
public class ErrorLogResource extends AbstractResource {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
	private static final String PKG = ErrorLogResource.class.getPackage().getName();
    private static final String CLS = ErrorLogResource.class.getName();
    /**
     * The logger is keyed by the package name, while CLS identifies this class in entering traces
     * and in every throwException call.
     */
    private static final CFMLogger logger = CFMLogger.getLogger(PKG);
    
 
    /**
     * Returns the error records of one import job, optionally limited by count. The default of -1
     * is the only count below 1 that is accepted, and it is passed to the DAO unchanged.
     */
    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getErrorListByImportJobId(@PathParam("id") long import_job_id,
    										@DefaultValue("-1") @QueryParam("count") long count) {
        final String methodName = "getByImportId";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, methodName, new Object[] { import_job_id, count });
        }

        String result = "";
        try {
        	DataImportPOJO jobPojo = DataImportDAO.getByID(import_job_id);

            // The job lookup runs before count is checked, so an unknown id with count=0 gets 404
            // OBJECT_NOT_FOUND rather than the 400 for the count.
            if (null == jobPojo) {
                throwException(CLS, methodName, 404, CFReason.OBJECT_NOT_FOUND, new String[] { "id=" + import_job_id });
            }
            
            // Traced: count=0 or count=-5 is rejected with 400, while count=-1 and count=3 pass.
            // An absent parameter also becomes -1.
            if (count < 1 && count != -1) {
                throwException(CLS, methodName, 400, CFReason.INVALID_REQUEST, new String[] { "count=" + count });
            }
            
            ObjectMapper mapper = new ObjectMapper();

            List<DataImportErrorLogPOJO> elements = DataImportErrorLogDAO.getByImportId(import_job_id, count);
            
            ObjectWriter writer = mapper.writer();
            result = writer.writeValueAsString(elements);

        } catch (JsonParseException e) {
            CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, logger, CLS, methodName);
            throwException(CLS, methodName, 400, CFReason.JSON_ERROR, e.getLocalizedMessage());
        } catch (JsonMappingException e) {
            CFReason.JSON_ERROR.log(new Object[] { e.getLocalizedMessage() }, logger, CLS, methodName);
            throwException(CLS, methodName, 400, CFReason.JSON_ERROR, e.getLocalizedMessage());
        } catch (DAOException e) {
            throwException(CLS, methodName, 400, e.getReason(), e.getArgs());
        } catch (RestException e) {
            throw e;
        } catch (Exception e) {
            CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, logger, CLS, methodName);
            throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
        }

        return result;
    }
    
    @GET
    @Path("/{id}/error_count")
    @Produces(MediaType.APPLICATION_JSON)
    public String getErrorCount(@PathParam("id") long id) {
        final String methodName = "getErrorCount";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, methodName, id);
        }

        String result = "";

        try {

            /*
             * If we cannot find the import_id passed in the
             * request, throw an exception with a 400
             * Data Import job not found
             * 
             */
            DataImportPOJO jobPojo = DataImportDAO.getByID(id);
                        			
            // Unlike the list endpoint, this endpoint answers a missing job with 400 and
            // DATAIMPORT_JOB_NOT_FOUND, not with 404 OBJECT_NOT_FOUND.
            if (null == jobPojo) {				
                throwException(CLS, methodName, 400, CFReason.DATAIMPORT_JOB_NOT_FOUND, new Object[]{id});
            }

            long errorCount = DataImportErrorLogDAO.getErrorCount(id);
            
            // The body is an object such as {"import_id":7,"error_count":12}, which echoes the
            // requested id next to the count.
            JSONObject jo = new JSONObject();
            jo.put("import_id", id);
            jo.put("error_count", errorCount);
            

            result = jo.toString();

        } catch (DAOException e) {
            throwException(CLS, methodName, 400, e.getReason(), e.getArgs());
        } catch (RestException e) {
            throw e;
        } catch (Exception e) {
            CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, logger, CLS, methodName);
            throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
        }
        return result;
    }
}
