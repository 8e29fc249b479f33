/*
 * Close helpers for the four JMS resource types, for use in finally blocks: each overload skips
 * null and logs a JMSException from close at WARNING instead of passing it on.
 */
package com.ibm.fci.common.util;

import com.ibm.fci.CFMLogger;

import java.util.logging.Level;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Releases JMS resources in finally blocks. Each method accepts null and never throws; a failed close
 * is logged.
 */
public class JmsUtils {

	private static final String CLS = JmsUtils.class.getName();
	/**
	 * The logger is named after the package; CLS, the class name, is passed as the source class of
	 * each log record.
	 */
	private static final CFMLogger _logger = CFMLogger.getLogger(JmsUtils.class.getPackage().getName());

	public static void close(MessageProducer producer) {
		if (producer != null) {
			try {
				producer.close();
			} catch (JMSException e) {
				_logger.logp(Level.WARNING, CLS, "close", "Unable to close the message producer", e);
			}
		}
	}

	public static void close(MessageConsumer consumer) {
		if (consumer != null) {
			try {
				consumer.close();
			} catch (JMSException e) {
				_logger.logp(Level.WARNING, CLS, "close", "Unable to close the message consumer", e);
			}
		}
	}

	public static void close(Session session) {
		if (session != null) {
			try {
				session.close();
			} catch (JMSException e) {
				_logger.logp(Level.WARNING, CLS, "close", "Unable to close the session", e);
			}
		}
	}

	/**
	 * Under JMS, closing a Connection also closes its sessions, producers and consumers, so
	 * closing those first is optional.
	 */
	public static void close(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (JMSException e) {
				_logger.logp(Level.WARNING, CLS, "close", "Unable to close the connection", e);
			}
		}
	}
}
