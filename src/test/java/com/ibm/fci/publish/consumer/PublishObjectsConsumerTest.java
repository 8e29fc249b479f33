package com.ibm.fci.publish.consumer;

import static com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest.find;
import static com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest.roundTrip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.fci.analysisdirector.AnalysisRequestMessageReceiverTest;
import com.ibm.fci.dao.common.FactTestData;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A publish request taken from /FCI.PUBLISH.REQUEST is handed to the handlers enabled
 * for each object type (the Identity Insight handler for parties sends the transformed party to
 * /FCI.IDENTITY.INSIGHTS); objects whose handler fails go to the error queue, and a request of which
 * every object fails recommends a shutdown.
 */
public class PublishObjectsConsumerTest {

	@BeforeClass
	public static void init() throws Exception {
		AnalysisRequestMessageReceiverTest.init();
		FactTestData.insert("UPDATE CFCONFIG.PUBLISH SET ENABLED = TRUE WHERE PUBLISH_TARGET = 'com.ibm.fci.iipublish.impl.IdentityInsightPublish'");
		// physical objects go to a handler that cannot be loaded
		FactTestData.insert("MERGE INTO CFCONFIG.PUBLISH (PUBLISH_TYPE_ID, PUBLISH_TARGET, ENABLED) KEY (PUBLISH_TYPE_ID, PUBLISH_TARGET) "
				+ "SELECT PUBLISH_TYPE_ID, 'com.example.NoSuchPublisher', TRUE FROM CFCONFIG.PUBLISH_TYPE WHERE STEREOTYPE = 'physical_object'");
	}

	@AfterClass
	public static void restore() throws Exception {
		FactTestData.insert("UPDATE CFCONFIG.PUBLISH SET ENABLED = FALSE WHERE PUBLISH_TARGET = 'com.ibm.fci.iipublish.impl.IdentityInsightPublish'");
		FactTestData.insert("DELETE FROM CFCONFIG.PUBLISH WHERE PUBLISH_TARGET = 'com.example.NoSuchPublisher'");
	}

	static String request(String... typeAndIds) {
		StringBuilder sb = new StringBuilder("{\"objects\":[");
		for (int i = 0; i < typeAndIds.length; i += 2) {
			sb.append(i == 0 ? "" : ",").append("{\"type\":\"").append(typeAndIds[i]).append("\",\"id\":").append(typeAndIds[i + 1]).append("}");
		}
		return sb.append("]}").toString();
	}

	@Test
	public void partyGoesToIdentityInsight() throws Exception {
		long party = FactTestData.party(true, "legal:Pia Publish");
		new PublishObjectsConsumer().onMessage(roundTrip("/FCI.PUBLISH.REQUEST", request("party", String.valueOf(party))));
		TextMessage record = find("/FCI.IDENTITY.INSIGHTS", null, t -> t.contains("sourceRef=\"" + party + "\""));
		assertNotNull(record);
		assertTrue(record.getText(), record.getText().contains("dataSource=\"FCI\"") && record.getText().contains(">Pia Publish</Name>"));
	}

	@Test
	public void failedObjectsGoToTheErrorQueue() throws Exception {
		long party = FactTestData.party(true, "legal:Pia Partial");
		long car = FactTestData.insert("INSERT INTO CFFACT.PHYSICAL_OBJECT (NAME) VALUES ('pubsub car')");
		new PublishObjectsConsumer().onMessage(roundTrip("/FCI.PUBLISH.REQUEST",
				request("party", String.valueOf(party), "physical_object", String.valueOf(car))));
		TextMessage failed = find("/FCI.PUBLISH.REQUEST.ERROR", null, t -> t.contains("\"id\":" + car));
		assertEquals(request("physical_object", String.valueOf(car)), failed.getText());
		assertNotNull(failed.getStringProperty("CFException"));
		assertNotNull(find("/FCI.IDENTITY.INSIGHTS", null, t -> t.contains("sourceRef=\"" + party + "\"")));

		// every object fails: the container is told to stop
		try {
			new PublishObjectsConsumer().onMessage(roundTrip("/FCI.PUBLISH.REQUEST", request("physical_object", String.valueOf(car))));
			fail("no shutdown recommended");
		} catch (RecommendShutdownException e) {
			// expected
		}

		// not a publish request: the message itself goes to the error queue
		new PublishObjectsConsumer().onMessage(roundTrip("/FCI.PUBLISH.REQUEST", "{\"objects\": 7, \"pubsub\": 1}"));
		Message bad = find("/FCI.PUBLISH.REQUEST.ERROR", null, t -> t.contains("\"pubsub\": 1"));
		assertNotNull(bad.getStringProperty("CFException"));
	}
}
