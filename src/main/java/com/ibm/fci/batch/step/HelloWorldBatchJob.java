/*
 * Minimal batchlet. After the FCIBatchlet base process runs, it writes one fixed line to standard
 * output and returns a null exit status. Its stop does nothing because there is no long-running
 * work to interrupt.
 */
package com.ibm.fci.batch.step;

import com.ibm.fci.batch.utils.FCIBatchlet;

/**
 * A sample batch job which prints the text "Hello World".
 */
public class HelloWorldBatchJob extends FCIBatchlet {

	public final static String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
	private final static String CLS = HelloWorldBatchJob.class.getName();

	@Override
	public String process() throws Exception {
		super.process();
		final String METHOD_NAME = "run";
		_logger.entering(CLS, METHOD_NAME, new Object[] { this.getClass().getCanonicalName() });
		
		System.out.println("Hello World");
		
		_logger.exiting(CLS, "run");
		return null;
	}

	@Override
	public void stop() {}

}
