package com.ibm.fci.batch.step;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFReason;
import com.ibm.fci.ImportPattern;
import com.ibm.fci.ObjectType;
import com.ibm.fci.analysis.message.AnalysisRequest;
import com.ibm.fci.batch.spss.pojo.SPSSJob;
import com.ibm.fci.batch.spss.pojo.SPSSJobParam;
import com.ibm.fci.batch.utils.FCIBatchUtil;
import com.ibm.fci.batch.utils.FCIBatchlet;
import com.ibm.fci.common.message.SubmittedObject;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOHandler;
import com.ibm.fci.spss.util.SPSSInvokeHandler;

import java.io.IOException;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import javax.batch.api.BatchProperty;
import javax.inject.Inject;

/**
 * Batchlet that runs the configured SPSS jobs and afterwards
 * submits an analysis request for the configured objects.
 */
public class SPSSRunner extends FCIBatchlet
{
	/** Copyright */
	public static final String COPYRIGHT = "\n\n" +
	"Licensed Materials - Property of Acme\n\n" +
	"Acme Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
	"Acme Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
	"(C) Copyright Acme 2017  All Rights Reserved\n\n" +
	"US Government Users Restricted Rights - Use, duplication or\n" +
	"disclosure restricted by GSA ADP Schedule Contract with\n" +
	"Acme.\n\n";

	/** FAIL_ON_ERROR_CONFIG parameter name, used in config properties */
	private static final String PROPERTY_FAIL_ON_ERROR = "FailOnErrorConfig";
	/** BASE_JOB_PATH_CONFIG parameter name, used in config properties */
	private static final String PROPERTY_BASE_JOB_PATH = "BaseJobPathConfig";
	/** SPSS_JOBS_CONFIG parameter name, used in config properties */
	private static final String PROPERTY_SPSS_JOBS_CFG = "SPSSJobsConfig";
	/** TIMEOUT_IN_SEC_CONFIG parameter name, used in config properties */
	private static final String PROPERTY_TIMEOUT_IN_SEC = "TimeoutInSeconds";
	/** ANALYSIS_RUN_TYPES_CFG parameter name, used in config properties */
	private static final String PROPERTY_ANALYSIS_RUN_TYPES_CFG = "AnalysisRunTypesConfig";
	/** ANALYSIS_RUN_OBJECTS_CFG parameter name, used in config properties */
	private static final String PROPERTY_ANALYSIS_RUN_OBJS_CFG = "AnalysisRunObjectsConfig";
	
	/** Flag - Indicating if should stop the work on SPSS jobs at the first failed job (true) or continue 
	 * with the next job (false) **/
	@Inject
	@BatchProperty(name = PROPERTY_FAIL_ON_ERROR)
    private String failOnError;	
	
	/** Base job file path, prepended to each job path **/
	@Inject
	@BatchProperty(name = PROPERTY_BASE_JOB_PATH)
    private String baseJobPath;
	
	/** SPSS jobs setup as JSON. This includes job paths and parameter information **/
	@Inject
	@BatchProperty(name = PROPERTY_SPSS_JOBS_CFG)
    private String spssJobs;
	
	/** Maximum time in seconds for a single SPSS job **/
	@Inject
	@BatchProperty(name = PROPERTY_TIMEOUT_IN_SEC)
    private String timeoutInSeconds;
	
	/** Comma separated types of objects, which the analysis request should be created for **/
	@Inject
	@BatchProperty(name = PROPERTY_ANALYSIS_RUN_TYPES_CFG)
    private String analysisRunTypes;
	
	/** Comma separated object stereotypes for the given object types.
	 * List order should be consistent with list order of Analysis Run Types parameter above **/
	@Inject
	@BatchProperty(name = PROPERTY_ANALYSIS_RUN_OBJS_CFG)
    private String analysisRunObjects;	
	
	/**
	 * Holder inner class giving access to the SPSS methods of SPSSInvokeHandler
	 */
	private static class SPSSJobOperation extends SPSSInvokeHandler {}
	
    /**
     * Runs every configured job in order, then sends one analysis request if the run counts as
     * successful. Any failure inside the try, including missing or invalid config, is logged and
     * rethrown, so the step fails.
     */
    @Override
    public String process() throws Exception
    {
		super.process();
		final String METHOD_NAME = "process";
		_logger.entering(CLS, METHOD_NAME, new Object[]{getClass().getCanonicalName()});
	
		try
		{
			// Only the jobs JSON is checked up front. A null path, timeout or analysis setting
			// fails later and is caught below.
			if (spssJobs == null)
			{
				throw new Exception(CFReason.BATCH_MISSING_CONFIG.getLocalizedMessage(Locale.getDefault()));
			}
			
			if (_logger.isLoggable(Level.FINEST))
			{
				_logger.logp(Level.FINEST, CLS, METHOD_NAME, "Fail On Error: {0}", String.valueOf(failOnError));
				_logger.logp(Level.FINEST, CLS, METHOD_NAME, "Base Job Path: {0}", baseJobPath);
				_logger.logp(Level.FINEST, CLS, METHOD_NAME, "SPSS Jobs {0}", spssJobs);
				_logger.logp(Level.FINEST, CLS, METHOD_NAME, "Timeout: {0}", timeoutInSeconds);
				_logger.logp(Level.FINEST, CLS, METHOD_NAME, "Analysis Run Types: {0}", analysisRunTypes);
				_logger.logp(Level.FINEST, CLS, METHOD_NAME, "Analysis Run Objects: {0}", analysisRunObjects);
				
				if (priorityProperty != null)
				{
					_logger.logp(Level.FINEST, CLS, METHOD_NAME, "Priority Level: {0}", priorityProperty);
				}
			}
			
			ObjectMapper mapper = new ObjectMapper();
			List<SPSSJob> jobs = null;
			
			try
			{
				// Expects a JSON array of SPSSJob objects. Parse errors become
				// BATCH_INVALID_CONFIG, with the raw config in the message.
				jobs = mapper.readValue(spssJobs, mapper.getTypeFactory().constructCollectionType(List.class, SPSSJob.class));
			}
			catch (IOException ex)
			{
				throw new Exception(CFReason.BATCH_INVALID_CONFIG.getLocalizedMessage(Locale.getDefault(), new Object[]{spssJobs}));
			}
			
			// becomes true once an SPSS job runs successfully
			boolean spssJobResults = false;
						
			// iterate through all jobs 
			for (SPSSJob job : jobs)
			{				
				// Base path and job path are normalized separately and joined. For example,
				// "jobs/" and "daily" give "/jobs/daily".
				job.setJobPath(bindJobPath(baseJobPath, job.getJobPath()));								
				logInvokingSPSSJob(job, METHOD_NAME);
				// The timeout is parsed for every job. A missing or non-numeric value ends the
				// whole run before any request is sent.
				boolean spssJobResult = SPSSJobOperation.runSPSSJob(job, Long.parseLong(timeoutInSeconds));
				
				if (!spssJobResult)
				{
					_logger.logp(Level.FINEST, CLS, METHOD_NAME, "SPSS Job Error {0}", job.getJobPath());
				}
				else
				{
					// Without fail-on-error, one successful job is enough to send the request,
					// even if other jobs failed.
					spssJobResults = true;
				}
				
				// terminate at first error if fail on error is set
				if (Boolean.parseBoolean(failOnError) && !spssJobResult)
				{
					// Clearing the flag here drops the request even when earlier jobs succeeded.
					spssJobResults = false;
					break;
				}

				// A stop is only seen between jobs, so the running job is not interrupted. A stop
				// during the last job still suppresses the request.
				if (release)
				{
					spssJobResults = false;
					_logger.logp(Level.FINEST, CLS, METHOD_NAME, "Batch job cancelled");
					break;
				}				
			} // end of for loop				
			
			// submit analysis request only if the SPSS jobs ran successfully and were not stopped
			if (spssJobResults)
			{				
				// A null value throws here and fails the step through the catch below.
				if (!analysisRunTypes.isEmpty() && !analysisRunObjects.isEmpty())
				{
					// populate the list with the Analysis Run Types and Analysis Run Objects
					List<String> objectTypes = Arrays.asList(analysisRunTypes.split(","));
					List<String> objectStereotypes = Arrays.asList(analysisRunObjects.split(","));
					
					// This check is needed because a string of only commas, such as ",", splits to
					// an empty array.
					if (objectTypes.size() > 0 && objectStereotypes.size() > 0)
					{						
						// Types and stereotypes are paired by position. Differing counts skip the
						// request without logging.
						if (objectTypes.size() == objectStereotypes.size())
						{
							// build analysis request
							AnalysisRequest analysisRequest = buildAnalysisRequest(ImportPattern.BATCH, objectTypes, objectStereotypes);
							FCIBatchUtil.sendAnalysisRequest(analysisRequest);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Rethrown so the step fails.
			_logger.logp(Level.SEVERE, CLS, METHOD_NAME, CFReason.UNKNOWN_ERROR.getLocalizedMessage(Locale.getDefault(), ex.getLocalizedMessage()), ex);
			throw ex;
		}
		
		_logger.exiting(CLS, METHOD_NAME);
        return null;
    }
    
	/**
	 * (non-Javadoc)
	 * @see com.ibm.fci.batch.utils.FCIBatchlet#stop()
	 */
    @Override
	public void stop() 
	{
		final String METHOD_NAME = "stop";
		// Read by the job loop in process, where it takes effect after the current SPSS job
		// finishes.
		release = true;
		_logger.exiting(CLS, METHOD_NAME, "Container Stop");
	}    
    
    /**
     * Method for generating job path depending on given base job and job path strings 
     * @param basePath base job path as string
     * @param jobPath job path as string
     * 
     * @return Business logic: corresponds to SPSS job server job path format, 
     * which starts with "/" and does not end with "/" 
     */
    private String bindJobPath(final String basePath, final String jobPath)
    {
    	// Each part gets a leading "/" and loses one trailing "/". An empty part adds nothing.
    	return validateJobPath(basePath) + validateJobPath(jobPath);
    }
    
    /**
     * Method for validating the given job path in respect to generation of a job path
     * @param jobPath job path as string
     * 
     * @return Corresponding job path string
     */
     private String validateJobPath(final String jobPath)
     {
         String result = jobPath;
         
         // Empty strings are returned unchanged.
         if (jobPath.length() > 0)
         {
             if (!jobPath.startsWith("/"))
             {
                 result = "/" + jobPath;
             }
             
             // Only one trailing slash is removed, so "a//" becomes "/a/" and "/" becomes "".
             if (jobPath.endsWith("/"))
             {
            	 result = result.substring(0, result.length() - 1);
             }
         }
         return result;
     }
     
     /**
      * Helping method for generating log trace out of an SPSS job and job parameters
      * @param spssJob SPSS job
      * @param method_name Name of the calling method, which will be logged out
      */
     private void logInvokingSPSSJob(final SPSSJob spssJob, final String method_name) 
     {
    	 if (_logger.isLoggable(Level.FINEST))
    	 {
    		 _logger.logp(Level.FINEST, CLS, method_name, "Invoking SPSS Job {0}", spssJob.getJobPath());
    		 for (SPSSJobParam param : spssJob.getJobParams())
    		 {
    			 _logger.logp(Level.FINEST, CLS, method_name, "SPSS Job Param: {0}, Value: {1}", new Object[]{param.getParamKey(), param.getParamValue()});
    		 }
    	 }
     }	

	/**
	 * Private helper method for building Analysis request message populated 
	 * based on the given Analysis Run Types and Analysis Run Objects
	 * @param pattern ImportPattern  for the Analysis Request
	 * @param objectTypes List of string for the Analysis Request
	 * @param objectStereotypes List of string for the Analysis Request
	 * @return AnalysisRequest object instance
	 */
	private AnalysisRequest buildAnalysisRequest(final ImportPattern pattern, final List<String> objectTypes, final List<String> objectStereotypes)
	{
		// Set from the DAO call. A DAO failure is logged and rethrown to the caller.
		AnalysisRequest analysisRequest = null;
		final String METHOD_NAME = "buildAnalysisRequest";
		
		try
		{
			DAOHandler<SPSSRunner, AnalysisRequest> analysisRequestDAO = new DAOHandler<SPSSRunner, AnalysisRequest>()
			{
				@Override
				protected AnalysisRequest execute(Connection conn) throws DAOException
				{
					AnalysisRequest request = new AnalysisRequest();
					request.setImportPattern(pattern);
					
					// i selects the stereotype at the same position as the current type.
					int i = 0;
					for (String objectType : objectTypes)
					{
						GenericTypePOJO genericObject = FCIBatchUtil.getGenericType(conn, objectType.trim(), objectStereotypes.get(i).trim());
						// Types with no matching generic type are left out, so the request can
						// hold fewer entries than configured, or none.
						if (genericObject != null)
						{
							SubmittedObject submittedObject = new SubmittedObject();
							submittedObject.setObjectType(ObjectType.fromValue(objectType.trim()));
							submittedObject.setObjectId(genericObject.getId());
							request.getMessageData().add(submittedObject);
						}
						i++;
					}
					
					return request;
				}
			};
			
			analysisRequest = analysisRequestDAO.run(METHOD_NAME);
		}
		catch (DAOException ex)
		{
			_logger.logp(Level.SEVERE, CLS, METHOD_NAME, CFReason.UNKNOWN_ERROR.getLocalizedMessage(Locale.getDefault(), ex.getLocalizedMessage()), ex);
			throw new IllegalStateException(ex);
		}
		
		return analysisRequest;
	}
}
