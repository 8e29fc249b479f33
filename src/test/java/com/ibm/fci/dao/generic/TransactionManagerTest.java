/*
 * Checks how TransactionManager keeps transactions by id. Each id owns one connection. Writes stay
 * unseen by other connections until endTransaction. endTransaction commits and returns true unless
 * updateTransactionState ever recorded false for that id. Visibility is checked through a separate
 * connection from TestEnv.dataSource(), which can only see committed rows. Ended and unknown ids
 * are refused as the last test shows.
 */
package com.ibm.fci.dao.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.test.TestEnv;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

public class TransactionManagerTest {

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
	}

	/**
	 * Writes through the transaction's own connection and leaves it open: the statement is closed,
	 * but the connection stays with the manager until endTransaction.
	 */
	private static void insert(UUID tid, String stereotype) throws Exception {
		try (PreparedStatement ps = TransactionManager.getInstance().getConnection(tid)
				.prepareStatement("INSERT INTO CFFACT.SYSTEM_TYPE (NAME, STEREOTYPE) VALUES ('t', ?)")) {
			ps.setString(1, stereotype);
			ps.executeUpdate();
		}
	}

	/**
	 * Uses a connection outside the manager, closed by try-with-resources, so only committed rows
	 * are seen.
	 */
	private static boolean exists(String stereotype) throws Exception {
		try (Connection c = TestEnv.dataSource().getConnection();
				PreparedStatement ps = c.prepareStatement("SELECT 1 FROM CFFACT.SYSTEM_TYPE WHERE STEREOTYPE = ?")) {
			ps.setString(1, stereotype);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	@Test
	public void commitsWhenNoStepFailed() throws Exception {
		TransactionManager tm = TransactionManager.getInstance();
		UUID tid = tm.startTransaction();
		// getConnection returns the transaction's same connection object each time, not a new one.
		assertSame(tm.getConnection(tid), tm.getConnection(tid));
		insert(tid, "tm_commit");
		// The insert is not committed yet, so the outside connection cannot see it.
		assertFalse(exists("tm_commit"));
		tm.updateTransactionState(tid, true);
		assertTrue(tm.endTransaction(tid));
		assertTrue(exists("tm_commit"));
	}

	@Test
	public void rollsBackWhenAStepFailedEvenIfALaterOneSucceeded() throws Exception {
		TransactionManager tm = TransactionManager.getInstance();
		UUID tid = tm.startTransaction();
		UUID other = tm.startTransaction();
		// Two open transactions hold separate connections, so rolling back one leaves the other's
		// insert in place.
		assertNotSame(tm.getConnection(tid), tm.getConnection(other));
		insert(tid, "tm_rollback");
		insert(other, "tm_other");
		tm.updateTransactionState(tid, false);
		// A later success does not clear the earlier failure: endTransaction still rolls back and
		// returns false.
		tm.updateTransactionState(tid, true);
		assertFalse(tm.endTransaction(tid));
		assertTrue(tm.endTransaction(other));
		assertFalse(exists("tm_rollback"));
		assertTrue(exists("tm_other"));
	}

	@Test
	public void endedOrUnknownTransactions() throws Exception {
		TransactionManager tm = TransactionManager.getInstance();
		UUID tid = tm.startTransaction();
		Connection conn = tm.getConnection(tid);
		assertTrue(tm.endTransaction(tid));
		// Ending a transaction closes its connection.
		assertTrue(conn.isClosed());
		// Ending an ended id, or a null id, returns false rather than throwing. Updating the state
		// of an ended id throws nothing, but getConnection throws a DAOException with reason
		// INVALID_PARAMETER.
		assertFalse(tm.endTransaction(tid));
		assertFalse(tm.endTransaction(null));
		tm.updateTransactionState(tid, false);
		try {
			tm.getConnection(tid);
			fail();
		} catch (DAOException e) {
			assertEquals("INVALID_PARAMETER", e.getReason().name());
		}
	}
}
