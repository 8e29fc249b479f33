/*
 * Helpers for batch jobs: looking up a generic type record by object type and stereotype, sending
 * an analysis request, and finding the latest completed execution of the current job. The
 * connection-less getGenericType wraps the connection overload in a DAOHandler, and the overload
 * maps the object type to a StereotypeLookupType and queries GenericTypeDAO. DAO and send failures
 * are logged rather than thrown, so callers get a null result or nothing at all.
 */
package com.ibm.fci.batch.utils;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.analysis.message.AnalysisRequest;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOHandler;
import com.ibm.fci.handlers.AnalysisRequestHandler;
import com.ibm.fci.handlers.HttpAnalysisResponse;

import java.sql.Connection;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import javax.batch.operations.JobOperator;
import javax.batch.runtime.BatchStatus;
import javax.batch.runtime.JobExecution;
import javax.batch.runtime.JobInstance;
import javax.batch.runtime.context.JobContext;

/**
 * Utility wrapper class for some common function in the Batch BO
 */
public class FCIBatchUtil
{
    /**
     * Copyright statement for this Class
     */
    public static final String COPYRIGHT =
                    "\n\nLicensed Materials - Property of ExampleCo\n\nExampleCo Financial Crimes Insight with Watson PID 5900-A0H\n\nExampleCo Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
                    "(C) Copyright ExampleCo Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\n" +
                    "disclosure restricted by GSA ADP Schedule Contract with\nExampleCo Corp.\n\n";

    protected final static String CLS = FCIBatchUtil.class.getName();

    protected static CFMLogger _logger = CFMLogger.getLogger(FCIBatchUtil.class.getPackage().getName());

    /**
     * Used by the batch BO to find a generic object from a stereotype.
     */
    public static GenericTypePOJO getGenericType(final String objectType, final String objectStereotype)
    {
        final String METHOD_NAME = "getGenericType";

        _logger.entering(CLS, METHOD_NAME, new Object[]{objectType, objectStereotype});
        GenericTypePOJO genericObject = null;

        try
        {
            // The anonymous DAOHandler's execute receives the Connection from run and delegates to
            // the overload below, so the lookup logic lives in one place.
            genericObject = new DAOHandler<FCIBatchUtil, GenericTypePOJO>()
            {
                @Override
                protected GenericTypePOJO execute(Connection conn) throws DAOException
                {
                    return getGenericType(conn, objectType, objectStereotype);
                }
                
            }.run(METHOD_NAME);
        }
        catch (DAOException ex)
        {
            // A DAOException from the handler is logged only at FINEST and null is returned, the
            // same result as no match.
            _logger.logp(Level.FINEST, CLS, METHOD_NAME, CFReason.UNKNOWN_ERROR.getLocalizedMessage(Locale.getDefault(), new Object[]{ex.getLocalizedMessage()}), ex);
        }

        _logger.exiting(CLS, METHOD_NAME);
        return genericObject;
    }

    /**
     * Performs the same lookup on a caller-supplied connection; a DAOException from the query is
     * logged at FINEST and yields null.
     */
    public static GenericTypePOJO getGenericType(Connection conn, String objectType, String objectStereotype)
    {
        final String METHOD_NAME = "getGenericType";
        
        _logger.entering(CLS, METHOD_NAME, new Object[]{conn, objectType, objectStereotype});
    
        // fromValue turns the type string into the ObjectType constant that the switch dispatches
        // on.
        ObjectType objType = ObjectType.fromValue(objectType);
        GenericTypePOJO genericObject = null;
        try
        {
            // Each supported type maps to its StereotypeLookupType; PHYS_OBJECT_TYPE maps to
            // PHYSICAL_OBJECT_TYPE.
            switch (objType)
            {
                case ACCOUNT_TYPE:
                    genericObject = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.ACCOUNT_TYPE, objectStereotype);
                    break;
                case EVENT_TYPE:
                    genericObject = GenericTypeDAO.getByStereotype(conn,StereotypeLookupType.EVENT_TYPE, objectStereotype);
                    break;
                case PARTY_TYPE:
                    genericObject = GenericTypeDAO.getByStereotype(conn,StereotypeLookupType.PARTY_TYPE, objectStereotype);
                    break;
                case PHYS_OBJECT_TYPE:
                    genericObject = GenericTypeDAO.getByStereotype(conn,StereotypeLookupType.PHYSICAL_OBJECT_TYPE, objectStereotype);
                    break;
                case TRANSACTION_TYPE:
                    genericObject = GenericTypeDAO.getByStereotype(conn,StereotypeLookupType.TRANSACTION_TYPE, objectStereotype);
                    break;
                // Any other ObjectType constant falls through here, and the method returns null
                // without querying.
                default:
                    break;
            }
        }
        catch (DAOException ex)
        {
            _logger.logp(Level.FINEST, CLS, METHOD_NAME, CFReason.UNKNOWN_ERROR.getLocalizedMessage(Locale.getDefault(), new Object[]{ex.getLocalizedMessage()}), ex);
        }
        
        _logger.exiting(CLS, METHOD_NAME);
        return genericObject;
    }

    /**
     * Used by BO to send an AnalysisRequest message to Analytics
     */
    public static void sendAnalysisRequest(AnalysisRequest message)
    {
        final String METHOD_NAME = "sendAnalysisRequest";

        _logger.entering(CLS, METHOD_NAME, new Object[]{message});

        // A null message sends nothing; only the entry and exit are logged.
        if (message != null)
        {
            try
            {
                AnalysisRequestHandler handler = new AnalysisRequestHandler();

                HttpAnalysisResponse response = handler.run(message, 0L);

                // A missing response is logged as a failed send, with the marker null_response in
                // place of an error code.
                if (response == null)
                {
                    CFReason.SUB_ERROR_FAIL_SEND_EVENT.log(new Object[]{"null_response"}, _logger, CLS, METHOD_NAME); //$NON-NLS-1$
                }
                else if (response.getErrorCount() != null && response.getErrorCount().longValue() != 0L)
                {
                    CFReason.SUB_ERROR_FAIL_SEND_EVENT.log(new Object[]{response.getErrorCode()}, _logger, CLS, METHOD_NAME); //$NON-NLS-1$
                }
            }
            catch (Exception ex)
            {
                // Every exception from sending is logged at SEVERE as a failed send, so the
                // failure is recorded like a null or error response.
                _logger.logp(Level.SEVERE, CLS, METHOD_NAME, CFReason.SUB_ERROR_FAIL_SEND_EVENT.getLocalizedMessage(Locale.getDefault(), new Object[]{ex.getLocalizedMessage()}), ex);
            }
        }

        _logger.exiting(CLS, METHOD_NAME);
    }

    /**
     * Helper method to determine the last completed Job Execution
     */
    public static JobExecution getLastCompletedJobExecution(JobOperator operator, JobContext jobContext)
    {
        // Instances are fetched from index 0 with a count equal to the total instance count for
        // the job name, so every instance of this job is examined in one call.
        List<JobInstance> jobInstances = operator.getJobInstances(jobContext.getJobName(), 0, operator.getJobInstanceCount(jobContext.getJobName()));
        
        JobExecution retJobExecution = null;
        
        // Loop through all job instances to find the completed execution with the latest end time
        for (JobInstance jobInstance : jobInstances)
        {
            List<JobExecution> jobExecutions = operator.getJobExecutions(jobInstance);
            for (JobExecution jobExecution : jobExecutions)
            {
                // Executions in any status other than COMPLETED are ignored.
                if (BatchStatus.COMPLETED.equals(jobExecution.getBatchStatus()))
                {
                    // The first completed execution becomes the candidate, and continue skips
                    // comparing it with itself.
                    if(retJobExecution == null)
                    {
                        retJobExecution = jobExecution;
                        continue;
                    }
                    else if(jobExecution.getEndTime().after(retJobExecution.getEndTime()))
                    {
                        // Only a strictly later end time replaces the candidate. With completed
                        // end times t1 < t2, the t2 execution is kept; on a tie, the one found
                        // first stays.
                        retJobExecution = jobExecution;
                    }
                }
            
            }
        }
        // Null when the job has no completed execution, such as before its first successful run.
        return retJobExecution;
    }

}
