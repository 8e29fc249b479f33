/*
 * Supplies JMS resources for callers. It looks up one queue connection factory through JNDI and
 * caches it in a static field, and it looks up queues by name and caches each one. It makes
 * connections from that factory and sessions whose transacted mode is fixed at class load by the
 * cf.session.transacted system property. A typical order is createConnection, createSession and
 * getQueue, then commitSession or rollbackSession, which act only on transacted sessions. JNDI
 * lookup failures are logged and rethrown as CFException with UNKNOWN_ERROR.
 */
package com.ibm.fci.common.util;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.naming.InitialContext;

public class QueueConnectionManager {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
	private static final String CLS = QueueConnectionManager.class.getName();
    private static final CFMLogger _logger = CFMLogger.getLogger(QueueConnectionManager.class.getPackage()
            .getName(), "com.ibm.fci.resources.Messages");

    /**
     * Keyed by JNDI name; the concurrent map lets getQueue read without a lock, and entries are
     * never removed.
     */
    private static Map<String, Queue> foundQueues = new ConcurrentHashMap<String, Queue>();
    private static QueueConnectionFactory connectionFactory = null;
    /**
     * This is read once; if the property is missing or holds any value other than "true" (in any
     * case), sessions are not transacted.
     */
    private static final boolean doTransacted =
            Boolean.parseBoolean(System.getProperty("cf.session.transacted", "false"));


    /**
     * Synchronized so that only one lookup fills the cache; a failed lookup leaves the field null,
     * so the next call tries again.
     */
    public static synchronized QueueConnectionFactory getQueueConnectionFactory() throws CFException {
        final String methodName = "getQueueConnectionFactory";
        _logger.entering(CLS, "getQueueConnectionFactory"); //$NON-NLS-1$
        if (connectionFactory == null) {
            try {
                InitialContext ic = new InitialContext();
                // The name is in the component environment, so the deployment must map this
                // resource reference.
                connectionFactory = (QueueConnectionFactory) ic.lookup("java:comp/env/jms/CounterFraudCF"); //$NON-NLS-1$
            } catch (Exception e) {
                CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, //$NON-NLS-1$ NON-NLS-2$
                        "getQueueConnectionFactory"); //$NON-NLS-1$
                throw new CFException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() }, e);
            }
        }
        _logger.exiting(CLS, "getQueueConnectionFactory", connectionFactory);
        return connectionFactory;
    }

	/**
	 * This overload skips JNDI and the cache; the session makes a Queue from a provider-specific
	 * queue name.
	 */
	public static Queue getQueue(Session queueSession, String queueName) throws JMSException {
        return queueSession.createQueue(queueName);
    }

    public static Queue getQueue(String queueName) throws CFException {
        final String methodName = "getQueue"; //$NON-NLS-1$
        // This is the fast path without a lock; most calls end here once a name is cached.
        Queue queue = foundQueues.get(queueName);
        if (queue == null) {
            synchronized (QueueConnectionManager.class) {
                // The map is read again under the class lock so that when two threads miss the
                // same name, only one does the lookup and the put.
                queue = foundQueues.get(queueName);
                if (queue == null) {
                    try {
                        InitialContext ic = new InitialContext();
                        queue = (Queue) ic.lookup(queueName);
                        foundQueues.put(queueName, queue);
                    } catch (Throwable t) {
                        CFReason.UNKNOWN_ERROR.log(new Object[] { t.getLocalizedMessage() }, t, _logger, CLS,
                                "getQueue"); //$NON-NLS-1$
                        throw new CFException(CFReason.UNKNOWN_ERROR, new Object[] { t.getLocalizedMessage() }, t);
                    }
                }
            }
        }
        return queue;
    }

    public static Connection createConnection() throws JMSException, CFException {
        // Each call opens a new connection, which the caller owns and must close; under JMS it
        // must also be started before it can receive messages.
        return( getQueueConnectionFactory().createConnection());
    }

    public static Session createSession(Connection conn)
            throws JMSException {
        // Under JMS, the acknowledge mode is ignored when the session is transacted.
        return( conn.createSession(doTransacted, Session.AUTO_ACKNOWLEDGE));
    }

    public static void commitSession(Session session)
            throws JMSException {
        // Commit is skipped for a null session or a non-transacted one, where JMS would throw
        // IllegalStateException; this lets cleanup code call it without checks.
        if ( (session != null) && (doTransacted)) {
            session.commit();
        }
    }
    
    public static void rollbackSession(Session session) 
            throws JMSException {
        // Rollback follows the same rule as commitSession, so a non-transacted or null session is
        // left as it is.
        if ( (session != null) && (doTransacted)) {
            session.rollback();
        }
    }
}
