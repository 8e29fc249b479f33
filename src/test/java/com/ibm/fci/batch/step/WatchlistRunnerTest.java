package com.ibm.fci.batch.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.fci.batch.utils.FCIBatchlet;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.watchlist.WatchlistController;
import com.ibm.fci.dao.watchlist.pojo.Watchlist;
import com.ibm.fci.rest.fact.resources.WatchlistMatchTest;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.batch.operations.JobOperator;
import javax.batch.runtime.BatchStatus;
import javax.batch.runtime.JobExecution;
import javax.batch.runtime.JobInstance;
import javax.batch.runtime.StepExecution;
import javax.batch.runtime.context.JobContext;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The watchlist matching batchlet, run through process() as the batch runtime runs it (its job
 * context and property injected, the runtime's JobOperator reporting the last completed run), puts the
 * parties changed since that run in the groups of the watchlists they match and leaves the others; an
 * unknown object type fails the step.
 */
public class WatchlistRunnerTest {

	/** End of the last completed run of the job, as the job operator reports it. */
	static Date lastEnd;

	/** The batch runtime's job operator: one instance of the job, whose one execution completed at lastEnd. */
	public static class Operator implements JobOperator {
		public int getJobInstanceCount(String jobName) { return 1; }
		public List<JobInstance> getJobInstances(String jobName, int start, int count) { return Collections.singletonList(proxy(JobInstance.class)); }
		public List<JobExecution> getJobExecutions(JobInstance instance) { return Collections.singletonList(proxy(JobExecution.class)); }
		public Set<String> getJobNames() { throw new UnsupportedOperationException(); }
		public List<Long> getRunningExecutions(String jobName) { throw new UnsupportedOperationException(); }
		public Properties getParameters(long executionId) { throw new UnsupportedOperationException(); }
		public long start(String jobXMLName, Properties jobParameters) { throw new UnsupportedOperationException(); }
		public long restart(long executionId, Properties restartParameters) { throw new UnsupportedOperationException(); }
		public void stop(long executionId) { throw new UnsupportedOperationException(); }
		public void abandon(long executionId) { throw new UnsupportedOperationException(); }
		public JobInstance getJobInstance(long executionId) { throw new UnsupportedOperationException(); }
		public JobExecution getJobExecution(long executionId) { throw new UnsupportedOperationException(); }
		public List<StepExecution> getStepExecutions(long jobExecutionId) { throw new UnsupportedOperationException(); }
	}

	static <T> T proxy(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> m.getName().equals("getJobName")
				? "watchlist-matching" : m.getName().equals("getBatchStatus") ? BatchStatus.COMPLETED : m.getName().equals("getEndTime") ? lastEnd : null));
	}

	@BeforeClass
	public static void init() throws Exception {
		WatchlistMatchTest.defineIndividual();
	}

	static void set(Object target, Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/** Runs the step with the object types on a thread whose class loader offers Operator as the JobOperator. */
	static String process(String types) throws Exception {
		WatchlistRunner runner = new WatchlistRunner();
		set(runner, FCIBatchlet.class, "jobContext", proxy(JobContext.class));
		set(runner, WatchlistRunner.class, "watchlistObjectTypes", types);
		File service = File.createTempFile("joboperator", ".txt");
		service.deleteOnExit();
		Files.write(service.toPath(), Operator.class.getName().getBytes("UTF-8"));
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		thread.setContextClassLoader(new ClassLoader(loader) {
			@Override
			public Enumeration<URL> getResources(String name) throws IOException {
				return name.equals("META-INF/services/" + JobOperator.class.getName()) ? Collections.enumeration(Collections.singleton(service.toURI().toURL()))
						: super.getResources(name);
			}
		});
		try {
			return runner.process();
		} finally {
			thread.setContextClassLoader(loader);
		}
	}

	@Test
	public void matchesThePartiesChangedSinceTheLastRun() throws Exception {
		long unchanged = WatchlistMatchTest.individual("legal:Olga Onlist");
		Thread.sleep(10);
		lastEnd = new Date();
		Thread.sleep(10);
		Watchlist list = WatchlistMatchTest.list("j89_list", WatchlistMatchTest.individual("legal:Olga Onlist"));
		long customer = WatchlistMatchTest.individual("legal:OLGA ONLIST");

		assertEquals("Released=false", process("account,party"));
		assertTrue(WatchlistController.confirmPartyWatchlistMatch(customer, list.getId()));
		assertFalse(WatchlistController.confirmPartyWatchlistMatch(unchanged, list.getId()));
	}

	@Test
	public void unknownObjectTypeFailsTheStep() throws Exception {
		lastEnd = new Date();
		try {
			process("party_or_what");
			fail("no error");
		} catch (DAOInputException e) {
			assertEquals("party_or_what", e.getArgs()[0]);
		}
	}
}
