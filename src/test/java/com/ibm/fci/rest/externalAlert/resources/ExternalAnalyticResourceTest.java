/*
 * Tests ExternalAnalyticResource end to end on the test database. Setup registers FolioRecorder as
 * the handler of a recordFolio action for high cfm_default results, and creates an approved
 * external element with system reference fraud_score_svc. The main test posts XML results naming
 * that reference, then counts rows in the run, result, fact and folio tables and checks the
 * returned folio list. The refusal test also checks that refused posts write no run row.
 */
package com.ibm.fci.rest.externalAlert.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.action.ActionHandlerWithinTransaction;
import com.ibm.fci.common.util.CFXmlObject;
import com.ibm.fci.dao.common.FactTestData;
import com.ibm.fci.dao.config.AnalysisElementDAO;
import com.ibm.fci.dao.config.AssessmentActionDAO;
import com.ibm.fci.dao.config.DeploymentMetadataDAO;
import com.ibm.fci.dao.config.pojo.AnalysisElementPOJO;
import com.ibm.fci.dao.config.pojo.AssessmentActionPOJO;
import com.ibm.fci.dao.config.pojo.AssessmentResultEntity;
import com.ibm.fci.dao.config.pojo.DeploymentMetadataPOJO;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.party.pojo.Party;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.fci.test.TestEnv;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An analytic's results are posted as XML; its objects are
 * stored, the run and its assessment results are recorded and banded, the post-assessment actions
 * run in the same transaction, and the folios they created come back.
 */
public class ExternalAnalyticResourceTest {

	/** Stands in for a folio-creating action: records a folio reference for the result. */
	public static class FolioRecorder implements ActionHandlerWithinTransaction {
		/**
		 * Gets the connection for the transaction uuid from TransactionManager, so the folio row
		 * is written in the transaction the resource opened for the run.
		 */
		@Override
		public void run(UUID uuid, long runId, AssessmentResultEntity result, AssessmentActionPOJO action) throws Exception {
			Connection conn = TransactionManager.getInstance().getConnection(uuid);
			// INSERT ... SELECT takes the reference type id from the 'created' row of the type
			// table. If that row were absent, nothing would be inserted.
			try (PreparedStatement st = conn.prepareStatement("INSERT INTO CFAUDIT.ANALYSIS_RUN_FOLIO_REFERENCE (ANALYSIS_RUN_ID, ASSESSMENT_RESULT_ID, "
					+ "FOLIO_ID, ANALYSIS_RUN_FOLIO_REF_TYPE_ID) SELECT ?, ?, ?, ANALYSIS_RUN_FOLIO_REF_TYPE_ID FROM CFAUDIT.ANALYSIS_RUN_FOLIO_REFERENCE_TYPE "
					+ "WHERE STEREOTYPE = 'created'")) {
				st.setLong(1, runId);
				st.setLong(2, result.getAssessmentResultId());
				// The folio id is 90000 plus the result id, e.g. result 17 gives folio 90017,
				// which is why the test looks for an Id starting with 9.
				st.setLong(3, 90000 + result.getAssessmentResultId());
				st.executeUpdate();
			}
		}
	}

	@BeforeClass
	public static void init() throws Exception {
		TestEnv.init();
		// MERGE ... KEY inserts the action type and its handler row, or updates them if they
		// already exist, so rerunning init on the same database does not duplicate them.
		FactTestData.insert("MERGE INTO CFCONFIG.ASSESSMENT_ACTION_TYPE (NAME, STEREOTYPE) KEY (STEREOTYPE) VALUES ('Record folio', 'recordFolio')");
		FactTestData.insert("MERGE INTO CFCONFIG.ASSESSMENT_ACTION_HANDLER (ASSESSMENT_ACTION_TYPE_ID, HANDLER) KEY (ASSESSMENT_ACTION_TYPE_ID, HANDLER) "
				+ "SELECT ASSESSMENT_ACTION_TYPE_ID, ? FROM CFCONFIG.ASSESSMENT_ACTION_TYPE WHERE STEREOTYPE = 'recordFolio'", FolioRecorder.class.getName());
		// Any high result in cfm_default triggers the recordFolio action.
		AssessmentActionPOJO action = new AssessmentActionPOJO();
		action.setContext("cfm_default");
		action.setValue("high");
		action.setType("recordFolio");
		AssessmentActionDAO.insert(action);

		AnalysisElementPOJO ae = new AnalysisElementPOJO();
		ae.setName("Fraud score service");
		ae.setContext("cfm_default");
		ae.setElementSystemStereotype("external");
		// The element has one deployment version, and its system reference is what posted results
		// name in remoteSystemRef.
		DeploymentMetadataPOJO dm = new DeploymentMetadataPOJO();
		dm.setElementSystemReference("fraud_score_svc");
		ae.addDepMetadata(dm);
		AnalysisElementDAO.insert(ae);
		// The insert fills in the version number of dm, and setState then moves that version to
		// approved.
		DeploymentMetadataDAO.setState(dm.getVersion(), "approved");
	}

	/**
	 * Builds the resource with a proxy HttpHeaders that answers getMediaType with the given type
	 * and returns null for every other method. The anonymous subclass's initializer sets the
	 * inherited httpHeaders field.
	 */
	private static ExternalAnalyticResource resource(MediaType type) {
		HttpHeaders headers = (HttpHeaders) Proxy.newProxyInstance(ExternalAnalyticResourceTest.class.getClassLoader(),
				new Class<?>[] { HttpHeaders.class }, (p, m, a) -> "getMediaType".equals(m.getName()) ? type : null);
		return new ExternalAnalyticResource() {
			{
				httpHeaders = headers;
			}
		};
	}

	/**
	 * Reads a party from JSON with Jackson, marshals it to XML and wraps it in CDATA so it can be
	 * embedded inside a resultObject element without escaping.
	 */
	private static String party(String remoteKey, String name) throws Exception {
		Party p = new ObjectMapper().readValue("{\"remoteKey\":\"" + remoteKey + "\",\"remoteSystemName\":\"core_banking\",\"individual\":true,"
				+ "\"individualData\":{\"gender\":\"female\"},\"names\":{\"names\":[{\"partyNameType\":\"legal\",\"partyNameText\":\"" + name + "\"}]}}", Party.class);
		return "<![CDATA[" + CFXmlObject.marshal(p) + "]]>";
	}

	/**
	 * Builds results for the given remoteSystemRef and focal object id. The top result scores 92
	 * and has a child scoring 10 on p2, and only p1 and p2 are embedded as party objects. So a
	 * focal id like p9 matches no resultObject.
	 */
	private static String results(String system, String focal) throws Exception {
		return "<AnalysisAssessedResults><remoteSystemRef>" + system + "</remoteSystemRef><success>true</success>"
				+ "<resultData><focalObject id=\"" + focal + "\"/><name>Fraud score</name><description>mule pattern</description><score>92</score>"
				+ "<context>cfm_default</context><timestamp>2024-05-01T10:00:00Z</timestamp>"
				+ "<resultDetails><resultObjects id=\"p2\"/><resultProperties><propertyType>reason</propertyType><propertyValue>mule</propertyValue>"
				+ "</resultProperties></resultDetails>"
				+ "<children><focalObject id=\"p2\"/><name>Counterparty</name><description>receiver</description><score>10</score>"
				+ "<context>cfm_default</context><timestamp>2024-05-01T10:00:00Z</timestamp></children></resultData>"
				+ "<startTimeStamp>2024-05-01T09:59:00Z</startTimeStamp>"
				+ "<resultObject id=\"p1\" style=\"xml\" type=\"party\">" + party("EXT-1", "Mona Mule") + "</resultObject>"
				+ "<resultObject id=\"p2\" style=\"xml\" type=\"party\">" + party("EXT-2", "Rita Receiver") + "</resultObject>"
				+ "</AnalysisAssessedResults>";
	}

	/**
	 * Runs a single-value query and returns the first column of the first row. The connection goes
	 * back to DBManager even on failure. It is used for counts and also to read an object id.
	 */
	private static long count(String sql) throws Exception {
		Connection c = DBManager.getConnection();
		try (ResultSet rs = c.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		} finally {
			DBManager.returnConnection(c);
		}
	}

	@Test
	public void resultsAreStoredAndTheActionsRun() throws Exception {
		Response r = resource(MediaType.APPLICATION_XML_TYPE).postExternalAnalyticResult(results("fraud_score_svc", "p1"));
		String folios = (String) r.getEntity();
		assertEquals(folios, 200, r.getStatus());
		// The post assigns the party's internal id, so it is looked up here through the remote key
		// EXT-1.
		long party = count("SELECT P.OBJECT_ID FROM CFFACT.REFERENCE_KEY P WHERE P.REMOTE_KEY = 'EXT-1'");
		// The entity is the folio list: it names the party as objectID and carries the id written
		// by FolioRecorder.
		assertTrue(folios, folios.contains("objectID=\"" + party + "\"") && folios.contains("objectType=\"party\"") && folios.contains("<Id>9"));
		// Expects one successful run for the element's version, and two results for it, parent and
		// child, both marked processed 'P'.
		assertEquals(1, count("SELECT COUNT(*) FROM CFAUDIT.ANALYSIS_RUN R JOIN CFCONFIG.DEPLOYMENT_METADATA D ON R.VERSION = D.VERSION "
				+ "WHERE D.ELEMENT_SYSTEM_REFERENCE = 'fraud_score_svc' AND R.RUN_SUCCEEDED = 1"));
		assertEquals(2, count("SELECT COUNT(*) FROM CFAUDIT.ASSESSMENT_RESULTS A JOIN CFAUDIT.ANALYSIS_RUN R ON A.ANALYSIS_RUN_ID = R.ANALYSIS_RUN_ID "
				+ "JOIN CFCONFIG.DEPLOYMENT_METADATA D ON R.VERSION = D.VERSION WHERE D.ELEMENT_SYSTEM_REFERENCE = 'fraud_score_svc' AND A.PROCESSED = 'P'"));
		// the results are banded when stored (92 is high); the fraud assessment carries the score
		assertEquals(1, count("SELECT COUNT(*) FROM CFAUDIT.ASSESSMENT_RESULTS A JOIN CFFACT.FRAUD_ASSESSMENT_VALUE V "
				+ "ON A.FRAUD_ASSESSMENT_VALUE_ID = V.FRAUD_ASSESSMENT_VALUE_ID WHERE A.OBJECT_ID = " + party + " AND V.STEREOTYPE = 'high'"));
		assertEquals(1, count("SELECT COUNT(*) FROM CFFACT.PARTY_FRAUD_ASSESSMENT WHERE PARTY_ID = " + party + " AND ASSESSMENT_SCORE = 92"));
	}

	@Test
	public void refusesUnknownAnalyticsMissingReferencesAndBadInput() throws Exception {
		// The run count is taken before the refusals; the first two refused posts must leave it
		// unchanged.
		long runs = count("SELECT COUNT(*) FROM CFAUDIT.ANALYSIS_RUN");
		// Refused: an unknown system reference, a focal id with no resultObject, truncated XML, a
		// non-XML media type, and a custom-style blob object.
		assertEquals(400, resource(MediaType.APPLICATION_XML_TYPE).postExternalAnalyticResult(results("nobody", "p1")).getStatus());
		assertEquals(400, resource(MediaType.APPLICATION_XML_TYPE).postExternalAnalyticResult(results("fraud_score_svc", "p9")).getStatus());
		assertEquals(runs, count("SELECT COUNT(*) FROM CFAUDIT.ANALYSIS_RUN"));
		assertEquals(400, resource(MediaType.APPLICATION_XML_TYPE).postExternalAnalyticResult("<AnalysisAssessedResults>").getStatus());
		assertEquals(400, resource(MediaType.TEXT_PLAIN_TYPE).postExternalAnalyticResult("results").getStatus());
		assertEquals(400, resource(MediaType.APPLICATION_XML_TYPE).postExternalAnalyticResult(
				"<AnalysisAssessedResults><remoteSystemRef>fraud_score_svc</remoteSystemRef><success>true</success>"
						+ "<resultObject id=\"c1\" style=\"custom\" type=\"blob\">x</resultObject></AnalysisAssessedResults>").getStatus());
	}
}
