/*
 * Exercises AssessmentResultsController over the H2 test database. Results of a run id are
 * persisted with their details and children, then distributed into fraud assessments of their
 * focal parties using score bands. getActions reads them back as entities that carry the
 * configured actions. init seeds bands for the aml context from minimum scores 0, 50 and 80, and
 * each test uses its own run id so their rows do not mix. Persisting skips results without a focal
 * object or with an unknown context, and fails when none are left.
 */
package com.ibm.fci.dao.audit.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.analysis.message.AssessmentResult;
import com.ibm.fci.analysis.message.ResultDetails;
import com.ibm.fci.analysis.message.ResultProperty;
import com.ibm.fci.dao.common.FactTestData;
import com.ibm.fci.dao.common.FraudAssessmentDAO;
import com.ibm.fci.dao.common.pojo.FraudAssessment;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.config.AssessmentActionDAO;
import com.ibm.fci.dao.config.pojo.AssessmentActionPOJO;
import com.ibm.fci.dao.config.pojo.AssessmentResultEntity;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.fci.test.TestEnv;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Assessment results of a run are stored with their details, banded into fraud assessments of
 * their focal objects, and handed back as the tree of results that have actions.
 */
public class AssessmentResultsControllerTest {

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
		try (Connection c = DBManager.getConnection(); Statement s = c.createStatement()) {
			// MERGE on context and minimum score keeps reruns idempotent, and the band rows are
			// built by joining value stereotypes and the aml context so their ids need not be
			// known. In this data scores 85 and 90 band as high and 30 as low.
			s.execute("MERGE INTO CFFACT.CONTEXT_ASSESSMENT_BAND (CONTEXT_ID, MIN_SCORE, FRAUD_ASSESSMENT_VALUE_ID) KEY (CONTEXT_ID, MIN_SCORE) "
					+ "SELECT C.CONTEXT_ID, B.M, V.FRAUD_ASSESSMENT_VALUE_ID FROM (VALUES (0, 'low'), (50, 'medium'), (80, 'high')) B(M, V) "
					+ "JOIN CFFACT.FRAUD_ASSESSMENT_VALUE V ON V.STEREOTYPE = B.V JOIN CFFACT.FRAUD_ASSESSMENT_CONTEXT C ON C.STEREOTYPE = 'aml'");
		}
	}

	/**
	 * A result in the aml context with the given score and a party as focal object; tests change
	 * fields afterwards to make bad inputs.
	 */
	private static AssessmentResult result(String name, long party, int score) {
		AssessmentResult ar = new AssessmentResult();
		ar.setName(name);
		ar.setContext("aml");
		ar.setScore(BigDecimal.valueOf(score));
		ar.setFocalObjectRef(new ObjectRef(party, ObjectType.PARTY));
		return ar;
	}

	@Test
	public void storeDistributeAndCollectActions() throws Exception {
		AssessmentActionPOJO action = new AssessmentActionPOJO();
		action.setContext("aml");
		action.setValue("high");
		action.setType("createFolio");
		// The action is tied to the high value of aml, so the parent banded high carries it, while
		// its low child comes back with null actions.
		AssessmentActionDAO.update("aml", Collections.singletonList(action));

		long suspect = FactTestData.party(true, "legal:Ivan Layering");
		long partner = FactTestData.party(true, "legal:Olga Placement");
		AssessmentResult parent = result("Layering", suspect, 85);
		ResultDetails details = new ResultDetails();
		ResultProperty property = new ResultProperty();
		property.setPropertyType("reason");
		property.setPropertyValue("rapid transfers");
		details.getResultProperties().add(property);
		details.getObjectRefs().add(new ObjectRef(partner, ObjectType.PARTY));
		parent.setResultDetails(details);
		parent.addResult(result("Counterparty", partner, 30));
		// Persisting sets ids in place on the passed parent and on its child.
		AssessmentResultsController.persistAssessmentResults(4711L, Arrays.asList(parent));
		assertTrue(parent.getId() != null && parent.getChildren().get(0).getId() != null);

		// Distribution turns the run's stored results into fraud assessments; the suspect's latest
		// aml assessment takes the parent's band and score of 85.
		AssessmentResultsController.distributeAssessmentResults(4711L);
		try (Connection c = DBManager.getConnection()) {
			c.setAutoCommit(false);
			FraudAssessment fa = FraudAssessmentDAO.getLatestByContext(c, FraudAssessmentDAO.FraudAssessmentType.PARTY, suspect, null).getFraudAssessment().get(0);
			assertEquals("high", fa.getValue());
			assertEquals(85, fa.getAssessmentScore().intValue());
			c.commit();
		}

		// Only the parent comes back at the top, with its details and its child nested under it;
		// the child holds the low band value.
		List<AssessmentResultEntity> entities = AssessmentResultsController.getActions(4711L);
		assertEquals(1, entities.size());
		AssessmentResultEntity e = entities.get(0);
		assertEquals("createFolio", e.getActions().get(0).getType());
		assertEquals("rapid transfers", e.getAnalyticDetails().getResultProperties().get(0).getPropertyValue());
		assertEquals(Long.valueOf(partner), e.getAnalyticDetails().getObjectRefs().get(0).getObjectID());
		assertEquals("low", e.getChildren().get(0).getValue());
		assertNull(e.getChildren().get(0).getActions());
		// The child's stored row is expected to be marked P by this point.
		try (Connection c = DBManager.getConnection(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT PROCESSED FROM CFAUDIT.ASSESSMENT_RESULTS WHERE ASSESSMENT_RESULT_ID = " + parent.getChildren().get(0).getId())) {
			rs.next();
			assertEquals("P", rs.getString(1));
		}
	}

	@Test
	public void skipsBadResultsAndFailsWhenAllAreBad() throws Exception {
		long party = FactTestData.party(true, "legal:Nina Noise");
		AssessmentResult noFocal = result("No focal", party, 10);
		noFocal.setFocalObjectRef(null);
		AssessmentResult badContext = result("Bad context", party, 10);
		badContext.setContext("astrology");
		AssessmentResult good = result("Good", party, 10);
		// One good result among two bad ones: the call succeeds, the result without a focal object
		// gets no id, and the good one gets an id.
		AssessmentResultsController.persistAssessmentResults(4712L, Arrays.asList(noFocal, badContext, good));
		assertNull(noFocal.getId());
		assertTrue(good.getId() != null);
		try {
			// With only bad results left, the call throws DAOInputException with
			// ASSESSMENT_RESULTS_FAILURE.
			AssessmentResultsController.persistAssessmentResults(4713L, Arrays.asList(noFocal, badContext));
			fail("no error");
		} catch (DAOInputException e) {
			assertEquals(CFReason.ASSESSMENT_RESULTS_FAILURE, e.getReason());
		}
	}

	@Test
	public void bandsAScoredResultWithAnUnscoredChild() throws Exception {
		long suspect = FactTestData.party(true, "legal:Uma Unscored");
		AssessmentResult parent = result("Scored", suspect, 90);
		AssessmentResult child = result("Unscored", suspect, 0);
		// A null score on the child must not stop the scored parent from being banded.
		child.setScore(null);
		parent.addResult(child);
		try (Connection c = DBManager.getConnection()) {
			c.setAutoCommit(false);
			// This overload takes the caller's connection, which the test commits. With the flag
			// true, the parent comes back with its band value set to high.
			AssessmentResultsController.persistAssessmentResults(c, 4714L, Arrays.asList(parent), true);
			c.commit();
		}
		assertEquals("high", parent.getValue());
		assertTrue(parent.getId() != null && child.getId() != null);
	}
}
