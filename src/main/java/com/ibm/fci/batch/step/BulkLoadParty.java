/*
 * Batch step that hands the whole bulk load to a BulkLoadBatchlet. process reads the parameters of
 * the current job execution through the job operator, creates a new batchlet and passes the
 * parameters to it. stop forwards to that batchlet. The blb field is the only state the two calls
 * share, so a stop that arrives before process has created the batchlet does nothing.
 */
package com.ibm.fci.batch.step;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.bulk_load.BulkLoadBatchlet;

import java.util.Properties;

import javax.batch.api.Batchlet;
import javax.batch.runtime.BatchRuntime;
import javax.batch.runtime.context.JobContext;
import javax.inject.Inject;

public class BulkLoadParty implements Batchlet {

	public final static String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
	private final static String CLS = BulkLoadParty.class.getName();
	private final static String PKG = BulkLoadParty.class.getPackage().getName();
	private final static CFMLogger _logger = CFMLogger.getLogger(PKG);

	@Inject
	private JobContext jobContext;

	/**
	 * Set by process and read by stop; it stays null until process has run.
	 */
	BulkLoadBatchlet blb = null;

	public String process() throws Exception {
		final String METHOD_NAME = "run";
		_logger.entering(CLS, METHOD_NAME, new Object[] { this.getClass().getCanonicalName() });

		// The injected context supplies this step's own execution id, so these are the parameters
		// the job was started with.
		Properties props = BatchRuntime.getJobOperator().getParameters(jobContext.getExecutionId());
		blb = new BulkLoadBatchlet();
		blb.process(props);

		_logger.exiting(CLS, "run");
		return null;
	}

	public void stop() {
		
		if (blb != null) {
			blb.stop();
		}
	}

}
