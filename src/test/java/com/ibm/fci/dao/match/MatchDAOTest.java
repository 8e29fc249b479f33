/*
 * Drives MatchDAO.isMatch on parties written by FactTestData: close names must match with a score
 * of at least 80, and unrelated names must not. The refusals test also breaks the
 * CF.MATCH.ScoreThreshold row in CFCONFIG.SYSTEM_PROPS. MatchDAO keeps its loaded settings, so
 * loadMatchProps must run after each change. The finally block puts back 80 and reloads, so later
 * tests see the normal threshold.
 */
package com.ibm.fci.dao.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.FactTestData;
import com.ibm.fci.dao.match.pojo.MatchResultsPOJO;
import com.ibm.fci.dao.utils.DAOException;

import org.junit.Test;

/**
 * Two parties are matched by CF_MATCH_PARTY with the CF.MATCH.* settings; wrong requests and
 * settings are refused.
 */
public class MatchDAOTest {

	@Test
	public void matchParties() throws Exception {
		long jane = FactTestData.party(true, "legal:Jane Whitaker");
		long jayne = FactTestData.party(true, "legal:Jayne Whittaker");
		long bob = FactTestData.party(true, "legal:Robert Stone");

		MatchResultsPOJO match = MatchDAO.isMatch(jane, jayne, "party", false);
		assertTrue(match.isMatch());
		// 80 is the threshold value that refusals restores.
		assertTrue(match.getScore() >= 80);

		MatchResultsPOJO noMatch = MatchDAO.isMatch(jane, bob, "party", false);
		assertFalse(noMatch.isMatch());
		assertTrue(noMatch.getScore() < 80);
	}

	/**
	 * Returns the reason of the DAOException. The AssertionError from fail() is not caught, so an
	 * accepted request fails the test.
	 */
	private static CFReason refused(Long p1, Long p2, String type) {
		try {
			MatchDAO.isMatch(p1, p2, type, false);
			fail("not refused");
			return null;
		} catch (DAOException e) {
			return e.getReason();
		}
	}

	@Test
	public void refusals() throws Exception {
		long p = FactTestData.party(true, "legal:Solo Party");
		long q = FactTestData.party(true, "legal:Other Party");
		assertEquals(CFReason.MATCH_DUPLICATE_ID, refused(p, p, "party"));
		// A null second id is refused as OBJECT_NOT_FOUND, and matching a party with itself is
		// refused as MATCH_DUPLICATE_ID.
		assertEquals(CFReason.OBJECT_NOT_FOUND, refused(p, null, "party"));
		assertEquals(CFReason.INVALID_OBJECT_TYPE, refused(p, q, "account"));
		// insert runs a plain UPDATE here and its result is ignored. The text "high" is not a
		// number, so the threshold setting becomes unusable.
		FactTestData.insert("UPDATE CFCONFIG.SYSTEM_PROPS SET \"VALUE\" = 'high' WHERE STEREOTYPE = 'CF.MATCH.ScoreThreshold'");
		try {
			// The new value only takes effect once MatchDAO reloads its settings.
			MatchDAO.loadMatchProps();
			assertEquals(CFReason.MATCH_MISSING_CONFIG, refused(p, q, "party"));
		} finally {
			FactTestData.insert("UPDATE CFCONFIG.SYSTEM_PROPS SET \"VALUE\" = '80' WHERE STEREOTYPE = 'CF.MATCH.ScoreThreshold'");
			MatchDAO.loadMatchProps();
		}
	}
}
