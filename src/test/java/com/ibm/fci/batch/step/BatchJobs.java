/*
 * Starts a named job through the batch runtime's JobOperator and polls it every 100 ms, up to 600
 * times (about a minute). It returns the execution as soon as its status is no longer STARTING,
 * STARTED or STOPPING, so COMPLETED, FAILED, STOPPED and ABANDONED all return normally; a job
 * still running after the last poll ends the test with an AssertionError.
 */
package com.ibm.fci.batch.step;

import com.ibm.fci.test.TestEnv;

import java.util.Properties;

import javax.batch.operations.JobOperator;
import javax.batch.runtime.BatchRuntime;
import javax.batch.runtime.BatchStatus;
import javax.batch.runtime.JobExecution;

/**
 * Runs a job of META-INF/batch-jobs through the batch runtime and waits for its end.
 */
public final class BatchJobs {

	private BatchJobs() {
	}

	public static JobExecution run(String job, Properties parameters) throws Exception {
		TestEnv.init();
		JobOperator operator = BatchRuntime.getJobOperator();
		long id = operator.start(job, parameters);
		for (int i = 0; i < 600; i++) {
			JobExecution execution = operator.getJobExecution(id);
			BatchStatus status = execution.getBatchStatus();
			if (status != BatchStatus.STARTING && status != BatchStatus.STARTED && status != BatchStatus.STOPPING) {
				return execution;
			}
			Thread.sleep(100);
		}
		throw new AssertionError(job + " did not end");
	}
}
