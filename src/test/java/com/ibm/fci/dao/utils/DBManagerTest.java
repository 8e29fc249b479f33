/*
 * Tests DBManager's null-aware JDBC setters and getters, its precondition and error-mapping
 * checks, and the rollback of a failing DAOHandler. The round-trip tests bind every setter into
 * one SELECT that casts each parameter to a fixed SQL type. They read the row back through the
 * matching getter, so each value passes through setter, database and getter together. The other
 * tests pass hand-built SQLExceptions or a handler that throws, and check the CFReason that
 * results.
 */
package com.ibm.fci.dao.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.fci.CFReason;
import com.ibm.fci.test.TestEnv;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

public class DBManagerTest {

	/**
	 * Each parameter is cast to a fixed type, so even a null binding yields a column of that type.
	 * The six columns come back in the order the getters read them.
	 */
	private static final String ROUND_TRIP = "SELECT CAST(? AS BIGINT), CAST(? AS INTEGER), CAST(? AS BOOLEAN), CAST(? AS VARCHAR), "
			+ "CAST(? AS DECIMAL(10,4)), CAST(? AS TIMESTAMP)";

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
	}

	@Test
	public void nullsRoundTripAsNull() throws Exception {
		Connection conn = DBManager.getConnection();
		try (PreparedStatement ps = conn.prepareStatement(ROUND_TRIP)) {
			DBManager.setLong(ps, 1, (Long) null);
			DBManager.setInt(ps, 2, null);
			DBManager.setBoolean(ps, 3, null);
			DBManager.setString(ps, 4, null);
			DBManager.setBigDecimal(ps, 5, null);
			DBManager.setTimestamp(ps, 6, null);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				assertNull(DBManager.getLong(rs, 1));
				assertNull(DBManager.getInt(rs, 2));
				assertNull(DBManager.getBoolean(rs, 3));
				assertNull(DBManager.getString(rs, 4));
				// A scale argument on a null value still gives null, not a zero at that scale.
				assertNull(DBManager.getBigDecimal(rs, 5, 2));
				assertNull(DBManager.getTimestamp(rs, 6));
			}
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	@Test
	public void valuesRoundTrip() throws Exception {
		// Timestamps compare by epoch millis, so the result must not depend on the non-default
		// zone of the calendar.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+05:00"));
		cal.setTimeInMillis(1500000000000L);
		Connection conn = DBManager.getConnection();
		try (PreparedStatement ps = conn.prepareStatement(ROUND_TRIP)) {
			// Zero and FALSE are the values a primitive-based JDBC getter also returns for SQL
			// NULL. These asserts prove the wrappers keep them apart from null.
			DBManager.setLong(ps, 1, 0L);
			DBManager.setInt(ps, 2, 0);
			DBManager.setBoolean(ps, 3, Boolean.FALSE);
			DBManager.setString(ps, 4, "x");
			// At scale 2, 1.005 comes back as 1.01, not 1.00, so the getter rounds the trailing 5
			// upward rather than to the even digit.
			DBManager.setBigDecimal(ps, 5, new BigDecimal("1.005"));
			DBManager.setTimestamp(ps, 6, cal);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				assertEquals(Long.valueOf(0L), DBManager.getLong(rs, 1));
				assertEquals(Integer.valueOf(0), DBManager.getInt(rs, 2));
				assertEquals(Boolean.FALSE, DBManager.getBoolean(rs, 3));
				assertEquals(new BigDecimal("1.01"), DBManager.getBigDecimal(rs, 5, 2));
				assertEquals(1500000000000L, DBManager.getTimestamp(rs, 6).getTime());
			}
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	@Test
	public void checksAfterErrors() throws Exception {
		Connection conn = DBManager.getConnection();
		try {
			// Auto-commit is forced on so that the check must throw AUTOCOMMIT_MUST_BE_DISABLED.
			conn.setAutoCommit(true);
			DBManager.checkAutoCommitDisabled(conn);
			fail();
		} catch (DAOException e) {
			assertEquals(CFReason.AUTOCOMMIT_MUST_BE_DISABLED, e.getReason());
		} finally {
			DBManager.returnConnection(conn);
		}
		// A null connection passes without an exception.
		DBManager.commitOrRollback(null, true);
		// SQLState 42000 is not treated as an access failure, so the call returns; 42501 is, and
		// throws.
		DBManager.checkAccessFailure(new SQLException("other", "42000"));
		try {
			DBManager.checkAccessFailure(new SQLException("no privilege", "42501"));
			fail();
		} catch (DAOAuthorizationException e) {
			assertEquals(CFReason.AUTHORIZATION_FAILURE, e.getReason());
		}
		try {
			// SQLState 22542 on a data exception maps to a write-authorization failure.
			DBManager.checkAuthorizationException(new SQLDataException("row permission", "22542"));
			fail();
		} catch (DAOAuthorizationException e) {
			assertEquals(CFReason.WRITE_AUTHORIZATION_FAILURE, e.getReason());
		}
	}

	@Test
	public void aFailingHandlerKeepsNoneOfItsWrites() throws Exception {
		try {
			// The handler inserts a row and then throws, so run must roll the insert back. The
			// count below uses a fresh connection.
			new DAOHandler<DBManagerTest, Object>() {
				@Override
				protected Object execute(Connection conn) throws DAOException {
					try (Statement st = conn.createStatement()) {
						st.executeUpdate("INSERT INTO CFFACT.PARTY_TYPE (NAME, STEREOTYPE) VALUES ('Half done', 'dao_handler_half_done')");
					} catch (SQLException e) {
						// A failed insert raises DATABASE_ERROR, which the assert below rejects.
						// The test therefore passes only if the insert succeeded before the later
						// throw.
						throw new DAOException(CFReason.DATABASE_ERROR);
					}
					throw new DAOException(CFReason.UNKNOWN_ERROR);
				}
			}.run("aFailingHandlerKeepsNoneOfItsWrites");
			fail();
		} catch (DAOException e) {
			assertEquals(CFReason.UNKNOWN_ERROR, e.getReason());
		}
		Connection conn = DBManager.getConnection();
		try (Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM CFFACT.PARTY_TYPE WHERE STEREOTYPE = 'dao_handler_half_done'")) {
			rs.next();
			// Zero rows shows the insert was rolled back.
			assertEquals(0, rs.getInt(1));
		} finally {
			DBManager.returnConnection(conn);
		}
	}
}
