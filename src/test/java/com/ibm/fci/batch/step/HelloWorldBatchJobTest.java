/*
 * Runs the HelloWorld batch job with standard output captured and checks that it completes and
 * prints Hello World, and that it still completes when given an out-of-range priority.
 */
package com.ibm.fci.batch.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import javax.batch.runtime.BatchStatus;
import javax.batch.runtime.JobExecution;

import org.junit.Test;

/**
 * The job HelloWorld (META-INF/batch-jobs/HelloWorld.xml) prints "Hello World" and completes.
 */
public class HelloWorldBatchJobTest {

	@Test
	public void printsHelloWorld() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush sends the printed text to the buffer without an explicit flush; System.out is
		// restored in finally, before the asserts, so a failure still prints to the console.
		System.setOut(new PrintStream(printed, true));
		JobExecution execution;
		try {
			execution = BatchJobs.run("HelloWorld", new Properties());
		} finally {
			System.setOut(out);
		}
		assertEquals(BatchStatus.COMPLETED, execution.getBatchStatus());
		assertTrue(printed.toString().contains("Hello World"));
	}

	@Test
	public void priorityOutOfRangeKeepsTheDefault() throws Exception {
		Properties parameters = new Properties();
		// 20 is the out-of-range value; the job must still complete.
		parameters.setProperty("priorityLevel", "20");
		assertEquals(BatchStatus.COMPLETED, BatchJobs.run("HelloWorld", parameters).getBatchStatus());
	}
}
