/*
 * Maps a party to remote key CUST-35 of core_banking, gives it three fraud assessments in two
 * contexts, and reads them back through ObjectController.getSummaryFraudAssessments, once for all
 * contexts and once for cfm_default only. The refusals test changes one argument of an otherwise
 * valid request per call and expects a different CFReason for each. The assess helper commits each
 * assessment in its own transaction before the summary is read, so the reads see every row.
 */
package com.ibm.fci.dao.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.dao.common.pojo.FraudAssessment;
import com.ibm.fci.dao.common.pojo.FraudSummary;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;

import java.math.BigDecimal;
import java.sql.Connection;

import org.junit.Test;

/**
 * The fraud assessments of an object named by remote system and remote key, the latest per
 * context (or of one context), with the object's name; wrong requests are refused.
 */
public class ObjectControllerTest {

	/**
	 * Writes one PARTY assessment named "rule" with the given context, score and value through
	 * FraudAssessmentDAO.insert.
	 */
	private static void assess(long party, String context, int score, String value) throws Exception {
		FraudAssessment fa = new FraudAssessment();
		fa.setName("rule");
		fa.setContext(context);
		fa.setAssessmentScore(BigDecimal.valueOf(score));
		fa.setValue(value);
		Connection conn = DBManager.getConnection();
		// With auto-commit off, the DAO's writes only become visible through the commitOrRollback
		// call in the finally block, which also returns the connection to the pool.
		conn.setAutoCommit(false);
		try {
			FraudAssessmentDAO.insert(conn, null, FraudAssessmentDAO.FraudAssessmentType.PARTY, party, fa);
		} finally {
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}
	}

	@Test
	public void summaryOfAssessments() throws Exception {
		long party = FactTestData.party(true, "givenname:Sam", "family:Summary");
		FactTestData.insert("INSERT INTO CFFACT.REFERENCE_KEY (OBJECT_ID, SYSTEM_ID, OBJECT_TYPE_ID, REMOTE_KEY) "
				+ "SELECT ?, ?, OBJECT_TYPE_ID, 'CUST-35' FROM CFFACT.OBJECT_TYPE WHERE STEREOTYPE = 'party'", party, FactTestData.systemId("core_banking"));
		assess(party, "cfm_default", 10, "low");
		// The pause gives the second cfm_default assessment a later time than the first, so the
		// latest one per context is clearly the 90/high row.
		Thread.sleep(5);
		assess(party, "cfm_default", 90, "high");
		assess(party, "aml", 50, "medium");

		FraudSummary all = ObjectController.getSummaryFraudAssessments(ObjectType.PARTY, "core_banking", "CUST-35", null);
		// The summary name joins the given name and the family name written by FactTestData.party.
		assertEquals("Sam Summary", all.getName());
		// Two contexts give two entries: the newest cfm_default row and the aml row. The older
		// low-scored cfm_default row is dropped.
		assertEquals(2, all.getFraudAssessments().size());
		FraudSummary one = ObjectController.getSummaryFraudAssessments(ObjectType.PARTY, "core_banking", "CUST-35", "cfm_default");
		assertEquals(1, one.getFraudAssessments().size());
		assertEquals("high", one.getFraudAssessments().get(0).getValue());
	}

	/**
	 * Returns the reason of the DAOInputException. fail() throws an AssertionError, which the
	 * catch does not take, so an accepted request fails the test instead of returning null.
	 */
	private static CFReason refused(ObjectType type, String system, String key, String context) throws Exception {
		try {
			ObjectController.getSummaryFraudAssessments(type, system, key, context);
			fail("not refused");
			return null;
		} catch (DAOInputException e) {
			return e.getReason();
		}
	}

	@Test
	public void refusals() throws Exception {
		// GROUP is refused as an object type. An unknown context, an unknown system stereotype and
		// an unmapped remote key each get their own reason.
		assertEquals(CFReason.INVALID_OBJECT_TYPE, refused(ObjectType.GROUP, "core_banking", "x", null));
		assertEquals(CFReason.INVALID_FRAUD_ASSESSMENT_CONTEXT, refused(ObjectType.PARTY, "core_banking", "x", "nope"));
		assertEquals(CFReason.DATAIMPORT_SYSREF_STEREOTYPE_UNKNOWN, refused(ObjectType.PARTY, "no_system", "x", null));
		assertEquals(CFReason.REMOTE_KEY_OBJECT_NOT_FOUND, refused(ObjectType.PARTY, "core_banking", "NO-KEY", null));
	}
}
