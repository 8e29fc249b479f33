package com.ibm.fci.batch.step;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import javax.batch.runtime.BatchStatus;

import org.junit.Test;

/**
 * Batch run: the job WatchlistMatching hands its parameter WatchlistObjectTypes to the watchlist batchlet,
 * which looks up the last completed run of the job first (the matching itself: WatchlistRunnerTest); no type
 * matches nothing, an unknown type fails the job.
 */
public class WatchlistMatchingJobTest {

	static BatchStatus run(String types) throws Exception {
		Properties parameters = new Properties();
		parameters.setProperty("WatchlistObjectTypes", types);
		return BatchJobs.run("WatchlistMatching", parameters).getBatchStatus();
	}

	@Test
	public void runsWithTheObjectTypesGiven() throws Exception {
		assertEquals(BatchStatus.COMPLETED, run(""));
		assertEquals(BatchStatus.FAILED, run("party_or_what"));
	}
}
