/*
 * Imports two parties, then notifies them for analysis while a consumer listens on the
 * /FCI.ANALYSIS.REQUEST queue from JNDI. notifyByImportJobId returns a count as text. The count
 * for stereotype account plus two must equal the count for party. A null job id, an empty or
 * combined stereotype, and an unknown job each give 404.
 */
package com.ibm.fci.dataimport.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.fci.dao.audit.pojo.DataImportPOJO;
import com.ibm.fci.test.TestEnv;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The parties an import wrote are sent for analysis on /FCI.ANALYSIS.REQUEST; bad requests are refused.
 */
public class NotifyResourceTest {

	@BeforeClass
	public static void init() throws Exception {
		DataImportTestKit.init();
	}

	@Test
	public void notifyImportedParties() throws Exception {
		DataImportPOJO job = DataImportTestKit.run(DataImportTestKit.mapping(DataImportTestKit.csvSystem("notify", "REG_NO,IS_IND\nQ-1,1\nQ-2,0\n"),
				"PARTY.REGISTERED_NUMBER = REG_NO\nPARTY.IS_INDIVIDUAL = IS_IND\n"));
		InitialContext ic = new InitialContext();
		// The JMS connection is closed in the finally block, so it is released even when an
		// assertion fails.
		Connection c = ((ConnectionFactory) ic.lookup("java:comp/env/jms/CounterFraudCF")).createConnection();
		try {
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = s.createConsumer((Queue) ic.lookup("/FCI.ANALYSIS.REQUEST"));
			// Delivery to the consumer starts with c.start(), which comes before the notify calls.
			c.start();
			final NotifyResource notify = new NotifyResource();
			long before = Long.parseLong(notify.notifyByImportJobId(job.getId(), "account"));
			assertEquals(before + 2, Long.parseLong(notify.notifyByImportJobId(job.getId(), "party")));
			// a second notification of the same import counts its two parties again, not a running total
			assertEquals(2L, Long.parseLong(notify.notifyByImportJobId(job.getId(), "party")));
			// Waits up to five seconds for one message; null means none arrived.
			TextMessage m = (TextMessage) consumer.receive(5000);
			assertNotNull(m);
			// Only a mention of party, in either case, is checked, not the message format.
			assertTrue(m.getText(), m.getText().contains("PARTY") || m.getText().contains("party"));

			assertEquals(404, TestEnv.status(() -> notify.notifyByImportJobId(null, "party")));
			assertEquals(404, TestEnv.status(() -> notify.notifyByImportJobId(job.getId(), "")));
			assertEquals(404, TestEnv.status(() -> notify.notifyByImportJobId(job.getId(), "party, account")));
			assertEquals(404, TestEnv.status(() -> notify.notifyByImportJobId(999999L, "party")));
		} finally {
			c.close();
		}
	}
}
