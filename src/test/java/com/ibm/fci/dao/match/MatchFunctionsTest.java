/*
 * Calls the database function CFFACT.CF_MATCH_PARTY directly through a one-row select on
 * sysibm.sysdummy1. It passes the two party ids as strings, a string-similarity threshold, an
 * integer for the soundex parameter and a comma-separated list of methods. Four parties with known
 * names fix the expected score for each mix of methods and thresholds.
 */
package com.ibm.fci.dao.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.dao.common.FactTestData;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * Database side: CFFACT.CF_MATCH_PARTY scores two parties by their names, as PartyDAO calls
 * it; the methods and thresholds decide which name parts count.
 */
public class MatchFunctionsTest {

	/**
	 * Borrows a pooled connection and returns it in finally. The function's result is read from
	 * the single row.
	 */
	private static int score(long p1, long p2, int stringThreshold, int soundex, String methods) throws Exception {
		Connection conn = DBManager.getConnection();
		try (PreparedStatement st = conn.prepareStatement("select CFFACT.CF_MATCH_PARTY (?,?,?,?,?) from sysibm.sysdummy1")) {
			st.setString(1, String.valueOf(p1));
			st.setString(2, String.valueOf(p2));
			st.setInt(3, stringThreshold);
			st.setInt(4, soundex);
			st.setString(5, methods);
			ResultSet rs = st.executeQuery();
			rs.next();
			return rs.getInt(1);
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	@Test
	public void scoresPartiesByName() throws Exception {
		long smith = FactTestData.party(true, "legal:John Smith");
		long smyth = FactTestData.party(true, "legal:Jon Smyth");
		long other = FactTestData.party(true, "legal:Mary Jones");
		// smith2 differs from smith only in case and spacing, plus an extra given name, yet EXACT
		// still gives it 100 against smith.
		long smith2 = FactTestData.party(true, "givenname:john", "legal:JOHN  SMITH");

		assertEquals(100, score(smith, smith2, 80, 4, "EXACT"));
		// Under EXACT alone, any spelling difference gives 0.
		assertEquals(0, score(smith, smyth, 80, 4, "EXACT"));
		// john/jon: 75 % alike, smith/smyth 80 %: only smith/smyth reach a threshold of 80
		assertEquals(40, score(smith, smyth, 80, 5, "EXACT,EDIT_DISTANCE"));
		// Lowering the threshold to 70 lets john/jon count as well, and the score rises to 77.
		assertEquals(77, score(smith, smyth, 70, 5, "EXACT,EDIT_DISTANCE"));
		// both parts sound alike
		assertEquals(100, score(smith, smyth, 80, 4, "SOUNDEX"));
		// Different names stay under 80 even with every method and a low threshold.
		assertTrue(score(smith, other, 50, 3, "EXACT,EDIT_DISTANCE,SOUNDEX") < 80);
	}
}
