/*
 * Covers the PARTYRISK analytic run by AnalyticController.processAnalytic and the WeightFactorsDAO
 * insert, lookup, update and delete paths, including translated names. Class setup merges two
 * score bands into the 'cfm_default' context so stored scores map to 'low' or 'high'. The
 * assessments helper reads a party's latest assessment per context on its own connection, so
 * results are checked through the same DAO call the application uses.
 */
package com.ibm.fci.dao.risk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.fci.dao.common.FactTestData;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.config.WeightFactorsDAO;
import com.ibm.fci.dao.common.FraudAssessmentDAO;
import com.ibm.fci.dao.common.pojo.FraudAssessment;
import com.ibm.fci.dao.common.pojo.FraudAssessments;
import com.ibm.fci.dao.types.TypeCodeDAO;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.fci.test.TestEnv;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The PARTYRISK analytic scores every individual party from the weight factors of its
 * exposure flags and related records, and stores the score, banded, as a fraud assessment.
 */
public class AnalyticControllerTest {

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
		try (Connection c = DBManager.getConnection(); Statement s = c.createStatement()) {
			// MERGE keyed on context and minimum score makes the setup repeatable without
			// duplicate bands. A score of 0 to 499 bands as 'low' and 500 or more as 'high', so a
			// score of 1000 lands in 'high'.
			s.execute("MERGE INTO CFFACT.CONTEXT_ASSESSMENT_BAND (CONTEXT_ID, MIN_SCORE, FRAUD_ASSESSMENT_VALUE_ID) KEY (CONTEXT_ID, MIN_SCORE) "
					+ "SELECT C.CONTEXT_ID, B.M, V.FRAUD_ASSESSMENT_VALUE_ID FROM (VALUES (0, 'low'), (500, 'high')) B(M, V) "
					+ "JOIN CFFACT.FRAUD_ASSESSMENT_VALUE V ON V.STEREOTYPE = B.V JOIN CFFACT.FRAUD_ASSESSMENT_CONTEXT C ON C.STEREOTYPE = 'cfm_default'");
		}
	}

	private static FraudAssessments assessments(long party) throws Exception {
		Connection c = DBManager.getConnection();
		try {
			// Auto-commit is turned off before the read. The finally block settles the transaction
			// through commitOrRollback and returns the connection whether or not the read throws.
			c.setAutoCommit(false);
			return FraudAssessmentDAO.getLatestByContext(c, FraudAssessmentDAO.FraudAssessmentType.PARTY, party, null);
		} finally {
			DBManager.commitOrRollback(c, true);
			DBManager.returnConnection(c);
		}
	}

	@Test
	public void scoresIndividualParties() throws Exception {
		// The first argument true makes the party an individual, as the INDIVIDUAL row inserted
		// next requires.
		long pep = FactTestData.party(true, "legal:Petra Politic");
		// Both the politically exposed flag and the SIP flag are set; these are the two factors
		// the expected score adds up.
		FactTestData.insert("INSERT INTO CFFACT.INDIVIDUAL (PARTY_ID, IS_POLITICALLY_EXPOSED, SIP) VALUES (?, TRUE, TRUE)", pep);
		long plain = FactTestData.party(true, "legal:Paul Plain");
		// A non-individual party, which the analytic must leave without an assessment.
		long company = FactTestData.party(false, "legal:Shell Ltd");

		AnalyticController.processAnalytic("PARTYRISK");

		FraudAssessment fa = assessments(pep).getFraudAssessment().get(0);
		// PEP and SIP: 1000 x 0.5 each
		assertEquals(1000, fa.getAssessmentScore().intValue());
		assertEquals("high", fa.getValue());
		assertEquals("cfm_default", fa.getContext());
		FraudAssessment low = assessments(plain).getFraudAssessment().get(0);
		// An individual with no flags scores 0, the lower bound of the 'low' band.
		assertEquals(0, low.getAssessmentScore().intValue());
		assertEquals("low", low.getValue());
		FraudAssessments none = assessments(company);
		// Any of a null result, a null list or an empty list counts as no assessment.
		assertTrue(none == null || none.getFraudAssessment() == null || none.getFraudAssessment().isEmpty());
	}

	/**
	 * A weight factor read in a locale with a translation keeps its translated name to that locale;
	 * an update stores the stereotype trimmed; an update of no row fails and caches nothing; a
	 * deleted one is no longer found.
	 */
	@Test
	public void weightFactorLookupsAndUpdates() throws Exception {
		StereotypeLookupType type = StereotypeLookupType.WEIGHT_FACTORS;
		ULocale de = new ULocale("de");
		TypeCodeDAO.install(de);
		// The nanoTime suffix makes the stereotype unique, so repeated runs never clash with rows
		// from earlier runs.
		String stereotype = "wf_" + System.nanoTime();
		Connection c = DBManager.getConnection();
		try (Statement s = c.createStatement()) {
			GenericTypePOJO wf = new GenericTypePOJO("Base", null, stereotype);
			wf.setOrder(99);
			// After insert, wf carries its new id, which addresses the translation row, the later
			// update and the delete.
			WeightFactorsDAO.insert(c, null, type, wf, false);
			// The German name is written straight into the translation table. The following reads
			// therefore show whether the DAO returns the translation rather than the base name.
			s.executeUpdate("UPDATE CFCONFIG.CODE_LANG_DE SET NAME = 'Gewicht' WHERE SOURCE = 'CFCONFIG.WEIGHT_FACTORS' AND CODE_ID = " + wf.getId());
			assertEquals("Gewicht", WeightFactorsDAO.get(c, de, type, stereotype).getName());
			// The null-locale read between the two German reads checks that a cached name for one
			// locale is not served for another.
			assertEquals("Base", WeightFactorsDAO.get(c, null, type, stereotype).getName());
			assertEquals("Gewicht", WeightFactorsDAO.get(c, de, type, stereotype).getName());

			// The new stereotype is padded with spaces. The lookup by the unpadded value must find
			// the same id, which proves the update trimmed it.
			GenericTypePOJO renamed = new GenericTypePOJO(null, null, " " + stereotype + "_2 ");
			renamed.setId(wf.getId());
			WeightFactorsDAO.update(c, type, renamed);
			assertEquals(wf.getId(), WeightFactorsDAO.get(c, null, type, stereotype + "_2").getId());
			GenericTypePOJO none = new GenericTypePOJO("None", null, stereotype + "_none");
			// Id -1 matches no row, so the update throws. The get inside the catch then checks
			// that the failed update left nothing cached under its stereotype.
			none.setId(-1L);
			try {
				WeightFactorsDAO.update(c, type, none);
				fail();
			} catch (DAOInputException e) {
				assertNull(WeightFactorsDAO.get(c, null, type, stereotype + "_none"));
			}
			// Delete is given no connection rather than c. Lookups both by the renamed stereotype
			// and by id must then miss.
			WeightFactorsDAO.delete(null, type, wf.getId());
			assertNull(WeightFactorsDAO.get(c, null, type, stereotype + "_2"));
			assertNull(WeightFactorsDAO.get(c, null, type, wf.getId()));
		} finally {
			DBManager.returnConnection(c);
		}
	}
}
