/*
 * Accepts a POST on /notify that queues the stored objects of one data import job for analysis,
 * limited to the object types the caller lists. The handler first runs validateparams, which
 * checks the job id and then calls verifyTypes to split and check the comma-separated type list.
 * Only after that does it load the job with DataImportDAO.getByID. It then hands the id, the job
 * record and the type array to NotifyDAO.putObjInfoToAnalysisReqQueue, and sends back the number
 * that call returns as plain digits.
 */
package com.ibm.fci.dataimport.resources;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.dao.audit.DataImportDAO;
import com.ibm.fci.dao.audit.pojo.DataImportPOJO;
import com.ibm.fci.dao.data_import.NotifyDAO;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;

import io.swagger.annotations.Api;

import java.util.logging.Level;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Api(hidden = true)
@Path("/notify")
public class NotifyResource extends AbstractResource {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
    private static final String PKG = NotifyResource.class.getPackage().getName();
    private static final String CLS = NotifyResource.class.getName();
    private static final CFMLogger logger = CFMLogger.getLogger(PKG);

    /**
     * Queues the objects of the given import job for analysis.
     * 
     * @return the number of queued objects as a string.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public String notifyByImportJobId(@QueryParam("jobId") Long import_job_id, @QueryParam("objStereotype") String notifyTypes) {
        final String methodName = "notifyByImportJobId";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, methodName, new Object[] { import_job_id, notifyTypes });
        }
        
        String[]            userInputTypes = null;
        DataImportPOJO 		dataImport   = null;
        // Starts at 0 so the value is defined before the queue call assigns it; the response is
        // its decimal text, such as "42".
        Long 				returnTotal  = 0L;
        
        try {

            //validate request parameters
            userInputTypes = validateparams (import_job_id, notifyTypes);

            //If ID not found, throw error
            dataImport = DataImportDAO.getByID(import_job_id);

            // Validation runs before this lookup, so a bad type list is rejected without reading
            // the job. An id that passes validation but has no stored record gets 404 here.
            if (null == dataImport) {
                throwException(CLS, methodName, 404, CFReason.OBJECT_NOT_FOUND, new String[] { "id=" + import_job_id });
            }
            
            // The DAO receives the id, the loaded record and the checked types, including any
            // duplicates, and what it returns is the count sent back.
            returnTotal = NotifyDAO.putObjInfoToAnalysisReqQueue(import_job_id, dataImport, userInputTypes);
        } catch (RestException e) {
            throw e;
        } catch (Exception e) {
            CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, logger, CLS, methodName);
            throwException(CLS, methodName, 500, CFReason.INTERNAL_SERVER_ERROR);
        }
        _logger.exiting(CLS, methodName, returnTotal.toString());
        return returnTotal.toString();
    }
    
    
    /**
     * Checks the raw query parameters and returns the parsed type array. An absent or non-positive
     * jobId such as 0 or -3, or an absent or empty objStereotype, is reported as 404
     * OBJECT_NOT_FOUND with the offending value.
     */
    private String[] validateparams (Long import_job_id, String notifyTypes) throws RestException {
        final String methodName = "validateparams";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, methodName, new Object[] { import_job_id, notifyTypes });
        }
        final String[]            returnTypes;
        
        /*
         * Validate
         *   import_job_id - a positive Long
         */

        if (import_job_id == null || import_job_id <= 0 ) {
            throwException(CLS, methodName,
                    404,
                    CFReason.OBJECT_NOT_FOUND, 
                    new String[] { "id=" + import_job_id });
        }

        if (notifyTypes == null || notifyTypes.length() <= 0 ) {
            throwException(CLS, methodName,
                    404,
                    CFReason.OBJECT_NOT_FOUND, 
                    new String[] { "notify types=" + notifyTypes });
        }

        //Verify object types
        returnTypes = verifyTypes (notifyTypes);
        
        if (_logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, methodName, returnTypes);
        }
        return returnTypes;
    }
    
    /**
     * Takes a list of Object types as an input and validates whether the types are valid or not
     * 
     * @param notifyTypes a delimited string of userInput Object types
     * @return well-formed array of Strings with valid types
     * @throws RestException
     */
    private String[] verifyTypes (String notifyTypes) throws RestException {
        final String methodName = "verifyTypes";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, methodName, new Object[] { notifyTypes });
        }

        String[] objTypes;
        
        // This repeats the caller's emptiness check so the method also stands on its own.
        if (notifyTypes  == null || notifyTypes.length() <= 0 ) {
            throwException(CLS, methodName,
                    404,
                    CFReason.OBJECT_NOT_FOUND, 
                    new String[] { "notify types=" + notifyTypes });
        }
        objTypes = notifyTypes.split(",");
        // String.split drops trailing empty strings, so input made only of commas, such as "," or
        // ",,", gives a zero-length array and is caught here.
        if (objTypes.length <= 0 ) {
            throwException(CLS, methodName,
                    404,
                    CFReason.OBJECT_NOT_FOUND, 
                    new String[] { "notify types=" + notifyTypes });
        }
                
        /*
         * verify the type of object type is valid
         */
        for(int index = 0; index < objTypes.length; index++) {
            // Each element must equal one of six ObjectType values exactly. Matching is
            // case-sensitive and nothing is trimmed, so in "X, Y" the second element keeps a
            // leading space and fails. An inner gap such as "X,,Y" also fails, because it yields
            // an empty element.
            if(! (objTypes[index].equals(ObjectType.ACCOUNT.value()) || 
                    objTypes[index].equals(ObjectType.EVENT.value())||
                    objTypes[index].equals(ObjectType.GROUP.value())||
                    objTypes[index].equals(ObjectType.PARTY.value())||
                    objTypes[index].equals(ObjectType.PHYSICAL_OBJECT.value())||
                    objTypes[index].equals(ObjectType.TRANSACTION.value()))) {
                // The error names the first element that matches none of the types and uses reason
                // INVALID_OBJECT_TYPE.
                throwException(CLS, methodName,
                        404,
                        CFReason.INVALID_OBJECT_TYPE, 
                        new String[] { "notify object type=" + objTypes[index] });
            }
        }
        logger.exiting(CLS, methodName, objTypes);
        return objTypes;
    }
}
