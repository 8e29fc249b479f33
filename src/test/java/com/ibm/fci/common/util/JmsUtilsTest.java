/*
 * Sends and receives one text message on a JNDI-bound queue, then closes consumer, producer,
 * session and connection through JmsUtils.close, which is also called with a null connection. A
 * createSession on the closed connection must throw IllegalStateException, which shows that close
 * really closed it.
 */
package com.ibm.fci.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.fci.test.TestEnv;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.IllegalStateException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import org.junit.Test;

public class JmsUtilsTest {

	@Test
	public void sendReceiveThenClose() throws Exception {
		TestEnv.init();
		InitialContext ic = new InitialContext();
		ConnectionFactory cf = (ConnectionFactory) ic.lookup("java:comp/env/jms/CounterFraudCF");
		Queue queue = (Queue) ic.lookup("/FCI.RISK");
		Connection connection = cf.createConnection();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer producer = session.createProducer(queue);
		MessageConsumer consumer = session.createConsumer(queue);
		// Consumers get no messages until the connection is started, so without this receive would
		// wait out its 5000 ms timeout.
		connection.start();
		producer.send(session.createTextMessage("risk"));
		assertEquals("risk", ((TextMessage) consumer.receive(5000)).getText());

		JmsUtils.close(consumer);
		JmsUtils.close(producer);
		JmsUtils.close(session);
		JmsUtils.close(connection);
		JmsUtils.close((Connection) null);
		try {
			connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			fail();
		} catch (IllegalStateException e) {
			// closed
		}
	}
}
