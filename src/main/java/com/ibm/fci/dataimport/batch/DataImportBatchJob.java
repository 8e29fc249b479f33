/*
 * A CDI-named batchlet for the Java batch runtime. The runtime injects four string properties from
 * the job definition. process reports the exit status "success" to the runtime, and stop takes no
 * action.
 */
package com.ibm.fci.dataimport.batch;

import com.ibm.fci.CFMLogger;

import javax.batch.api.BatchProperty;
import javax.batch.api.Batchlet;
import javax.inject.Inject;
import javax.inject.Named;

@Named
public class DataImportBatchJob implements Batchlet {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes"
			+ " Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C)"
			+ " Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use,"
			+ " duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

	private static final String PKG = DataImportBatchJob.class.getPackage().getName();
	private static final String CLS = DataImportBatchJob.class.getName();
	private static final CFMLogger logger = CFMLogger.getLogger(PKG);

	public DataImportBatchJob() {
		super();
	}

	/**
	 * Batch properties are injected by name before process runs and always arrive as text, so
	 * batch_size here is a string rather than a number.
	 */
	@Inject
	@BatchProperty(name = "job_id")
	String job_id;

	@Inject
	@BatchProperty(name = "mapping_id")
	String mapping_id;

	@Inject
	@BatchProperty(name = "batch_size")
	String batch_size;

	@Inject
	@BatchProperty(name = "src_sys_id")
	String src_sys_id;

	/**
	 * The returned string becomes the step's exit status in the batch runtime.
	 */
	@Override
	public String process() throws Exception {
		return "success";
	}

	@Override
	public void stop() throws Exception {
	}
}
