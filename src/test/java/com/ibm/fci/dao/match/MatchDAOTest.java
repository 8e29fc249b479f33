package com.ibm.fci.dao.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.dao.common.FactTestData;
import com.ibm.fci.dao.entity.EntityDAO;
import com.ibm.fci.dao.entity.pojo.ResolvedEntity;
import com.ibm.fci.dao.match.pojo.MatchResultsPOJO;
import com.ibm.fci.dao.utils.DAOException;

import java.util.List;

import org.junit.Test;

/**
 * J36: two parties are matched by CF_MATCH_PARTY with the CF.MATCH.* settings; a match can be kept
 * as a resolved entity shared by both; wrong requests and settings are refused.
 */
public class MatchDAOTest {

	@Test
	public void matchParties() throws Exception {
		long jane = FactTestData.party(true, "legal:Jane Whitaker");
		long jayne = FactTestData.party(true, "legal:Jayne Whittaker");
		long bob = FactTestData.party(true, "legal:Robert Stone");

		MatchResultsPOJO match = MatchDAO.isMatch(jane, jayne, "party", true);
		assertTrue(match.isMatch());
		assertTrue(match.getScore() >= 80);
		List<ResolvedEntity> e1 = EntityDAO.getByObjectRef(jane, ObjectType.PARTY);
		List<ResolvedEntity> e2 = EntityDAO.getByObjectRef(jayne, ObjectType.PARTY);
		assertEquals(1, e1.size());
		assertEquals(e1.get(0).getEntityReference(), e2.get(0).getEntityReference());

		MatchResultsPOJO noMatch = MatchDAO.isMatch(jane, bob, "party", true);
		assertFalse(noMatch.isMatch());
		assertTrue(EntityDAO.getByObjectRef(bob, ObjectType.PARTY).isEmpty());
	}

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
		assertEquals(CFReason.MATCH_DUPLICATE_ID, refused(p, p, "party"));
		assertEquals(CFReason.OBJECT_NOT_FOUND, refused(p, null, "party"));
		assertEquals(CFReason.INVALID_OBJECT_TYPE, refused(p, p + 1, "account"));
		FactTestData.insert("UPDATE CFCONFIG.SYSTEM_PROPS SET \"VALUE\" = 'high' WHERE STEREOTYPE = 'CF.MATCH.ScoreThreshold'");
		try {
			MatchDAO.loadMatchProps();
			assertEquals(CFReason.MATCH_MISSING_CONFIG, refused(p, p + 1, "party"));
		} finally {
			FactTestData.insert("UPDATE CFCONFIG.SYSTEM_PROPS SET \"VALUE\" = '80' WHERE STEREOTYPE = 'CF.MATCH.ScoreThreshold'");
			MatchDAO.loadMatchProps();
		}
	}
}
