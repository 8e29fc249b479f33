/*
 * Batch step that runs the entity resolution stored procedure for records since the last completed
 * run of this job. process first runs the FCIBatchlet base logic. It then takes the start time of
 * the last completed execution, or null when there is none, and turns it into a batch timestamp
 * through EntitySearchController. It passes that timestamp to the procedure. stop asks
 * EntityResolutionUtil to cancel the running procedure, and process logs the resulting
 * SQLTimeoutException as a cancellation instead of a failure.
 */
package com.ibm.fci.batch.step;

import com.ibm.fci.batch.utils.EntityResolutionUtil;
import com.ibm.fci.batch.utils.FCIBatchUtil;
import com.ibm.fci.batch.utils.FCIBatchlet;
import com.ibm.fci.dao.entity.EntitySearchController;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Timestamp;
import java.util.logging.Level;

import javax.batch.runtime.BatchRuntime;
import javax.batch.runtime.JobExecution;
import javax.inject.Named;

@Named
public class EntityResolutionRunner extends FCIBatchlet{
	public final static String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
	private final static String CLS = EntityResolutionRunner.class.getName();
	
	@Override
	public String process() throws Exception {
		super.process();
		final String METHOD_NAME = "process";
		_logger.entering(CLS, METHOD_NAME, new Object[] { this.getClass().getCanonicalName() });

		try {
			Timestamp lastRunTimestamp = null, jobrunTimestamp = null;
			JobExecution jobExecution = FCIBatchUtil.getLastCompletedJobExecution(BatchRuntime.getJobOperator(),
					jobContext);
			if (jobExecution != null) {
				// Start time of last successful run is taken as the criteria.
				lastRunTimestamp = new Timestamp(jobExecution.getStartTime().getTime());
			}
			// When the job has never completed, lastRunTimestamp is still null here, and
			// getTimestampforBatch receives that null as is.
			jobrunTimestamp = EntitySearchController.getTimestampforBatch(lastRunTimestamp);
			EntityResolutionUtil.runStoredProcedure(jobrunTimestamp);

		} catch (DAOException | DAOInputException e) {
			_logger.logp(Level.SEVERE, CLS, METHOD_NAME, e.getLocalizedMessage(), e);
			throw e;
		} catch (SQLTimeoutException sqlte) {
			// A timeout is not rethrown, so the step ends normally even though the procedure did
			// not finish.
			_logger.logp(Level.WARNING, CLS, METHOD_NAME, "Job Cancelled", sqlte);			
		} catch (Exception e) {
			_logger.logp(Level.SEVERE, CLS, METHOD_NAME, e.getLocalizedMessage(), e);
			throw e;
		}
		// Failures are logged and rethrown so the step fails; a cancelled call ends normally with a
		// null exit status.
		return null;
	}

	@Override
	public void stop() {
		final String METHOD_NAME = "stop";
		_logger.entering(CLS, METHOD_NAME, new Object[] { this.getClass().getCanonicalName() });		
		try {
			// A cancel error is only logged, so stop never throws back to the batch container.
			EntityResolutionUtil.cancelStoredProcedure();
		} catch (SQLException e) {
			_logger.logp(Level.SEVERE, CLS, METHOD_NAME, e.getLocalizedMessage(), e);
		}
	}
	
}
