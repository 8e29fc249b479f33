/*
 * Starts a local job server over job definitions written to a temporary folder, points the SPSS
 * settings at it, then runs the SPSSRunner batch job and SPSSInvokeHandler.runSPSSJob against
 * them. The scores job writes a file from its parameters, needs refers to a parameter the jobs are
 * never given, and slow runs for 3000 ms. Tests read the output files in the work folder and look
 * up analysis request messages through AnalysisRequestMessageReceiverTest to see which jobs ran
 * and which requests were sent.
 */
package com.ibm.fci.batch.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest;
import com.ibm.fci.batch.spss.pojo.SPSSJob;
import com.ibm.fci.spss.util.SPSSInvokeHandler;
import com.ibm.fci.test.TestEnv;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.batch.runtime.BatchStatus;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.spss.ProcessManagementServer;

/**
 * The job SPSSRunner runs its SPSS jobs on the job server (stand-in stubs.spss.ProcessManagementServer, which
 * writes each job's output file), then submits the analysis request of the configured object types; with
 * FailOnErrorConfig it stops at the first failed job and submits nothing; a bad jobs list or timeout fails the
 * job. A job runs only on the job server; an unknown job, a failing one and one that outlasts its timeout answer
 * false.
 */
public class SPSSRunnerTest {

	/**
	 * Started once in init and stopped after all tests in stop.
	 */
	static HttpServer server;
	/**
	 * The folder the jobs write their output into, also set as CF.WORK.FOLDER.
	 */
	static File work;

	@BeforeClass
	public static void init() throws Exception {
		AnalysisRequestMessageReceiverTest.init();
		File jobs = Files.createTempDirectory("spssjobs").toFile();
		work = Files.createTempDirectory("spsswork").toFile();
		new File(jobs, "fci").mkdirs();
		// Placeholders are filled from the job parameters and the work folder: run 88 gives
		// scores-88.csv holding the line run 88 cfm_default.
		Files.write(new File(jobs, "fci/scores.properties").toPath(),
				Arrays.asList("output=${workFolder}/scores-${analysisRunID}.csv", "text=run ${analysisRunID} ${contextStereotype}"));
		Files.write(new File(jobs, "fci/needs.properties").toPath(), Arrays.asList("output=${workFolder}/needs.txt", "text=${missing}"));
		Files.write(new File(jobs, "fci/slow.properties").toPath(), Arrays.asList("runMillis=3000", "output=${workFolder}/slow.txt", "text=slow"));
		// Port 0 takes a free port, which is read back from the server's address to build the base
		// URL.
		server = ProcessManagementServer.start(0, jobs, "spss", "spss");
		TestEnv.setting("CF.SPSS.CONN.CADSBaseURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		// A short poll interval keeps each job run brief.
		TestEnv.setting("CF.SPSS.ADAPTER.JobPollInterval", "100");
		TestEnv.setting("CF.WORK.FOLDER", work.getPath());
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	static String job(String path, String run) {
		// Every job gets only analysisRunID and contextStereotype cfm_default, so nothing supplies
		// missing.
		return "{\"jobPath\":\"" + path + "\",\"jobParams\":[{\"paramKey\":\"analysisRunID\",\"paramValue\":\"" + run
				+ "\"},{\"paramKey\":\"contextStereotype\",\"paramValue\":\"cfm_default\"}]}";
	}

	static BatchStatus run(String failOnError, String types, String objects, String... jobs) throws Exception {
		Properties parameters = new Properties();
		parameters.setProperty("FailOnErrorConfig", failOnError);
		// Job paths are taken under fci/; the tests pass both needs and /scores.
		parameters.setProperty("BaseJobPathConfig", "fci/");
		parameters.setProperty("SPSSJobsConfig", "[" + String.join(",", jobs) + "]");
		// Thirty seconds leaves room for every job run here.
		parameters.setProperty("TimeoutInSeconds", "30");
		parameters.setProperty("AnalysisRunTypesConfig", types);
		parameters.setProperty("AnalysisRunObjectsConfig", objects);
		return BatchJobs.run("SPSSRunner", parameters).getBatchStatus();
	}

	static String typeId(String table, String column, String stereotype) throws Exception {
		// Returns, as text, the id of the first row with that stereotype, for comparison with the
		// message attributes.
		return BulkLoadPartyTest.query("SELECT " + column + " FROM " + table + " WHERE STEREOTYPE = ?", stereotype).get(0);
	}

	@Test
	public void runsTheJobsThenRequestsAnalysis() throws Exception {
		// With FailOnErrorConfig false the failing needs job does not keep scores from running.
		assertEquals(BatchStatus.COMPLETED, run("false", "party_type", "customer", job("needs", "87"), job("/scores", "88")));
		assertEquals(Arrays.asList("run 88 cfm_default"), Files.readAllLines(new File(work, "scores-88.csv").toPath()));
		String customer = typeId("CFFACT.PARTY_TYPE", "PARTY_TYPE_ID", "customer");
		// The request must carry the batch import pattern and the id of the customer party type.
		assertNotNull(AnalysisRequestMessageReceiverTest.find("/FCI.ANALYSIS.REQUEST", null,
				t -> t.contains("importPattern=\"batch\"") && t.contains("objectId=\"" + customer + "\" objectType=\"party_type\"")));
	}

	@Test
	public void typesListedWithSpacesAreRequested() throws Exception {
		// After trimming, types and objects pair by position, so account_type goes with savings.
		assertEquals(BatchStatus.COMPLETED, run("false", "party_type, account_type", "customer, savings", job("scores", "91")));
		String savings = typeId("CFFACT.ACCOUNT_TYPE", "ACCOUNT_TYPE_ID", "savings");
		assertNotNull(AnalysisRequestMessageReceiverTest.find("/FCI.ANALYSIS.REQUEST", null,
				t -> t.contains("objectId=\"" + savings + "\" objectType=\"account_type\"")));
	}

	@Test
	public void failOnErrorStopsAtTheFirstFailedJob() throws Exception {
		// The status is not checked: needs fails first, so scores never writes scores-90.csv and
		// no loan request is sent.
		run("true", "account_type", "loan", job("needs", "89"), job("scores", "90"));
		assertFalse(new File(work, "scores-90.csv").exists());
		String loan = typeId("CFFACT.ACCOUNT_TYPE", "ACCOUNT_TYPE_ID", "loan");
		assertNull(AnalysisRequestMessageReceiverTest.find("/FCI.ANALYSIS.REQUEST", null, t -> t.contains("objectId=\"" + loan + "\" objectType=\"account_type\"")));
	}

	@Test
	public void badConfigFailsTheJob() throws Exception {
		// A jobs list cut off in the middle of its JSON.
		assertEquals(BatchStatus.FAILED, run("false", "party_type", "customer", "{\"jobPath\":"));
		Properties parameters = new Properties();
		parameters.setProperty("BaseJobPathConfig", "fci");
		parameters.setProperty("SPSSJobsConfig", "[" + job("scores", "93") + "]");
		// A timeout that is no number.
		parameters.setProperty("TimeoutInSeconds", "soon");
		assertEquals(BatchStatus.FAILED, BatchJobs.run("SPSSRunner", parameters).getBatchStatus());
	}

	static boolean runSPSSJob(String path, long timeout) {
		SPSSJob job = new SPSSJob();
		job.setJobPath(path);
		return SPSSInvokeHandler.runSPSSJob(job, timeout);
	}

	@Test
	public void jobsThatDoNotEndWellAnswerFalse() throws Exception {
		// There is no job file for unknown, and needs cannot fill missing.
		assertFalse(runSPSSJob("/fci/unknown", 5));
		assertFalse(runSPSSJob("/fci/needs", 5));
		long start = System.currentTimeMillis();
		// A one-second timeout must give up within 2900 ms, before the 3000 ms job would end.
		assertFalse(runSPSSJob("/fci/slow", 1));
		assertTrue(System.currentTimeMillis() - start < 2900);
		// A zero timeout waits for the job to end, so it succeeds and leaves slow.txt behind.
		assertTrue(runSPSSJob("/fci/slow", 0));
		assertTrue(new File(work, "slow.txt").exists());
	}
}
