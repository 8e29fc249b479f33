/*
 * Runs the EntityResolution batch job and its stored-procedure helper against the shared test
 * database, then checks which parties end up with a resolved entity reference. Each test makes its
 * own parties with surnames from surname(), so rows left by other tests cannot match them, and
 * reads the outcome back through entities(). Tests that break the score threshold setting restore
 * it and reload the match settings in a finally block, because later tests read the same
 * configuration. logged() attaches a handler to the logger of the helper's package, so the cancel
 * and no-connection tests can show that neither path writes a warning or error.
 */
package com.ibm.fci.batch.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.fci.CFReason;
import com.ibm.fci.batch.utils.EntityResolutionUtil;
import com.ibm.fci.dao.common.FactTestData;
import com.ibm.fci.dao.match.MatchDAO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.test.TestEnv;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.batch.runtime.BatchStatus;

import org.junit.Test;

import com.ibm.db2.jcc.DB2H2DataSource;

/**
 * The job EntityResolution (CFFACT.CF_RESOLVE_PARTIES) puts parties whose names match into one resolved entity
 * and leaves the others; a later run resolves the parties changed since the last completed run into the entities
 * found before. A match setting that is no number stops the resolution.
 */
public class EntityResolutionRunnerTest {

	/** Letters that make a surname no other test uses. */
	static String surname() {
		// Writes System.nanoTime() in base 26 and shifts each character into a lowercase letter:
		// digits 0-9 become a-j and the letters a-p become k-z, so '3' gives 'd' and 'b' gives
		// 'l'. After the Q the result holds letters only.
		StringBuilder sb = new StringBuilder("Q");
		for (char c : Long.toString(System.nanoTime(), 26).toCharArray()) {
			sb.append((char) (Character.isDigit(c) ? 'a' + (c - '0') : c + 10));
		}
		return sb.toString();
	}

	static List<String> entities(long... parties) throws Exception {
		// Starts the IN list with 0 so it stays valid SQL when no party is given; for parties 5
		// and 7 it reads 0,5,7.
		StringBuilder in = new StringBuilder("0");
		for (long party : parties) {
			in.append(',').append(party);
		}
		// Returns one reference for each party that has a party row in RESOLVED_ENTITY_REF,
		// ordered by party id and not by argument order, so an empty list means none of the
		// parties was resolved.
		return BulkLoadPartyTest.query("SELECT R.ENTITY_REFERENCE FROM CFFACT.RESOLVED_ENTITY_REF R JOIN CFFACT.OBJECT_TYPE O "
				+ "ON O.OBJECT_TYPE_ID = R.OBJECT_TYPE_ID WHERE O.STEREOTYPE = 'party' AND R.OBJECT_ID IN (" + in + ") ORDER BY R.OBJECT_ID");
	}

	@Test
	public void resolvesMatchingParties() throws Exception {
		String name = "Marta " + surname();
		// The same legal name on two parties, one with an extra alias, must land in one entity;
		// other has a surname of its own and stays unresolved.
		long first = FactTestData.party(true, "legal:" + name);
		long second = FactTestData.party(true, "legal:" + name, "alias:Em");
		long other = FactTestData.party(true, "legal:Bartholomew " + surname());
		// given and family names in rows of their own (as the bulk load stores them) count as one whole name
		String family = surname();
		long gudrun = FactTestData.party(true, "givenname:Gudrun", "family:" + family);
		long gudrun2 = FactTestData.party(true, "family:" + family, "givenname:Gudrun");
		// Same given name but another family name, so this party must stay unresolved.
		long namesake = FactTestData.party(true, "givenname:Gudrun", "family:Ekwueme");
		String family2 = surname();
		// Given names one letter apart under a shared family name are still expected to match.
		long tobias = FactTestData.party(true, "givenname:Tobias", "family:" + family2);
		long tobiah = FactTestData.party(true, "givenname:Tobiah", "family:" + family2);
		assertEquals(BatchStatus.COMPLETED, BatchJobs.run("EntityResolution", new Properties()).getBatchStatus());
		List<String> found = entities(first, second);
		assertEquals(2, found.size());
		assertEquals(found.get(0), found.get(1));
		assertTrue(entities(other).isEmpty());
		List<String> gudruns = entities(gudrun, gudrun2);
		assertEquals(2, gudruns.size());
		assertEquals(gudruns.get(0), gudruns.get(1));
		assertTrue(entities(namesake).isEmpty());
		List<String> tobiases = entities(tobias, tobiah);
		assertEquals(2, tobiases.size());
		assertEquals(tobiases.get(0), tobiases.get(1));

		// Waits so the next party is stamped after the first run ended and counts as changed since
		// the last completed run.
		Thread.sleep(10);
		// An upper-cased copy of the first name: the second run must put it into the entity the
		// first run made, so matching ignores case here.
		long later = FactTestData.party(true, "legal:" + name.toUpperCase());
		assertEquals(BatchStatus.COMPLETED, BatchJobs.run("EntityResolution", new Properties()).getBatchStatus());
		// All three parties, in id order, must share the reference from the first run.
		assertEquals(Arrays.asList(found.get(0), found.get(0), found.get(0)), entities(first, second, later));
	}

	@Test
	public void failedResolutionFailsTheJob() throws Exception {
		// A threshold that is no number; the finally block writes back 80 so later tests see a
		// working setting.
		FactTestData.insert("UPDATE CFCONFIG.SYSTEM_PROPS SET \"VALUE\" = 'high' WHERE STEREOTYPE = 'CF.MATCH.ScoreThreshold'");
		try {
			// a failed run must not count as the last completed one
			assertEquals(BatchStatus.FAILED, BatchJobs.run("EntityResolution", new Properties()).getBatchStatus());
		} finally {
			FactTestData.insert("UPDATE CFCONFIG.SYSTEM_PROPS SET \"VALUE\" = '80' WHERE STEREOTYPE = 'CF.MATCH.ScoreThreshold'");
			// The table update alone does not change what MatchDAO holds, so its settings are
			// reloaded.
			MatchDAO.loadMatchProps();
		}
	}

	@Test
	public void badMatchSettingStopsTheResolution() throws Exception {
		FactTestData.insert("UPDATE CFCONFIG.SYSTEM_PROPS SET \"VALUE\" = 'high' WHERE STEREOTYPE = 'CF.MATCH.ScoreThreshold'");
		try {
			// Timestamp(0) is the epoch, so every party counts as changed since the given time.
			EntityResolutionUtil.runStoredProcedure(new Timestamp(0));
			fail("no error");
		} catch (DAOException e) {
			assertEquals(CFReason.MATCH_MISSING_CONFIG, e.getReason());
		} finally {
			FactTestData.insert("UPDATE CFCONFIG.SYSTEM_PROPS SET \"VALUE\" = '80' WHERE STEREOTYPE = 'CF.MATCH.ScoreThreshold'");
			MatchDAO.loadMatchProps();
		}
	}

	/** The warnings and errors logged under the package of EntityResolutionUtil while the call runs. */
	static List<String> logged(TestEnv.Call<Exception> call) throws Exception {
		// Keeps only records at WARNING or above (WARNING and SEVERE), each as level name plus the
		// raw message.
		List<String> records = new ArrayList<String>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
					records.add(record.getLevel() + " " + record.getMessage());
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// On the package logger the handler also receives records from its child loggers; it is
		// removed in finally so no other test adds to this list.
		Logger.getLogger("com.ibm.fci.batch.utils").addHandler(handler);
		try {
			call.run();
		} finally {
			Logger.getLogger("com.ibm.fci.batch.utils").removeHandler(handler);
		}
		return records;
	}

	@Test
	public void stopCancelsTheRunningCallAndLeavesItsConnectionToIt() throws Exception {
		// Taken before the party exists, so the party counts as changed since start.
		Timestamp start = new Timestamp(System.currentTimeMillis());
		long party = FactTestData.party(true, "legal:Nina " + surname());
		// Gives the party an entity row of its own, which the connection below can lock.
		FactTestData.insert("INSERT INTO CFFACT.RESOLVED_ENTITY_REF (ENTITY_REFERENCE, OBJECT_TYPE_ID, OBJECT_ID, SYSTEM_TYPE_ID) SELECT 'held', "
				+ "O.OBJECT_TYPE_ID, ?, S.SYSTEM_TYPE_ID FROM CFFACT.OBJECT_TYPE O, CFFACT.SYSTEM_TYPE S WHERE O.STEREOTYPE = 'party' AND S.STEREOTYPE = 'default'", party);
		FutureTask<Void> run = new FutureTask<Void>(() -> {
			EntityResolutionUtil.runStoredProcedure(start);
			return null;
		});
		List<String> records = logged(() -> {
			try (Connection lock = TestEnv.dataSource().getConnection()) {
				// the call waits for the party's entity row while this holds it
				lock.setAutoCommit(false);
				// The uncommitted update keeps the row locked until the rollback.
				lock.createStatement().executeUpdate("UPDATE CFFACT.RESOLVED_ENTITY_REF SET SCORE = 1 WHERE OBJECT_ID = " + party);
				new Thread(run).start();
				// Gives the call time to reach the locked row before it is cancelled.
				Thread.sleep(500);
				// Cancel must report true while the call is still running; the rollback after it
				// frees the row in either case.
				assertTrue(EntityResolutionUtil.cancelStoredProcedure());
				lock.rollback();
			}
			try {
				// the database may let the call finish
				run.get();
			} catch (ExecutionException e) {
				// A cancelled call must surface as SQLTimeoutException; any other failure fails
				// the test.
				assertTrue(e.getCause().toString(), e.getCause() instanceof SQLTimeoutException);
			}
		});
		// Neither the cancel nor the end of the call may log a warning or error.
		assertTrue(records.toString(), records.isEmpty());
	}

	@Test
	public void runWithoutConnectionLeavesTheEarlierRunsConnectionAlone() throws Exception {
		// A first successful run, so a connection from an earlier run exists when the next run
		// fails.
		EntityResolutionUtil.runStoredProcedure(new Timestamp(System.currentTimeMillis()));
		DB2H2DataSource ds = (DB2H2DataSource) TestEnv.dataSource();
		List<String> records = logged(() -> {
			// With this user the data source refuses connections; sa is restored in finally so
			// later tests can connect again.
			ds.setUser("nobody");
			try {
				EntityResolutionUtil.runStoredProcedure(new Timestamp(System.currentTimeMillis()));
				fail("no error");
			} catch (SQLException e) {
				// no connection
			} finally {
				ds.setUser("sa");
			}
		});
		assertTrue(records.toString(), records.isEmpty());
	}
}
