/*
 * Sends the id and type of every object in the context's message data as one text message to the
 * /FCI.PUBLISH.REQUEST queue. The send happens in a session that is committed on success and
 * rolled back on failure. The producer, session and connection are closed in that order whatever
 * happens. Nothing is sent when the message data is empty or publishing is switched off. A
 * CFException passes through unchanged, and any other exception is logged and rethrown as an
 * unknown error.
 */
package com.ibm.fci.analysisdirector.flows;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.analysis.message.MessageObject;
import com.ibm.fci.analysisdirector.AnalysisRequestContext;
import com.ibm.fci.common.util.JmsUtils;
import com.ibm.fci.common.util.QueueConnectionManager;
import com.ibm.fci.publish.pojo.PublishInputObjects;
import com.ibm.fci.publish.pojo.PublishObjectInputData;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

public class PostPublishObjects extends FlowAction<AnalysisRequestContext> {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\n(C) Copyright Example Corp.  All Rights Reserved\n\n";
	private static final String CLS = PostPublishObjects.class.getName();
	private static final CFMLogger logger = CFMLogger.getLogger(PostPublishObjects.class.getPackage().getName());
	/**
	 * The flag is read once when the class loads. parseBoolean yields true only for "true" in any
	 * letter case, so any other value of cf.publish.objects turns publishing off, while an unset
	 * property leaves it on.
	 */
	private static final boolean doPublish = Boolean.parseBoolean(System.getProperty("cf.publish.objects", "true"));

	@Override
	public void run(AnalysisRequestContext ctx) throws CFException {
		final String methodName = "run";
		logger.entering(CLS, methodName, ctx);
		if (doPublish) {
			try {
				PublishInputObjects input = new PublishInputObjects();
				List<PublishObjectInputData> list = new ArrayList<PublishObjectInputData>();
				input.setObjects(list);
				for (MessageObject obj : ctx.getMessageData()) {
					PublishObjectInputData poid = new PublishObjectInputData();
					poid.setId(obj.getObjectID());
					poid.setType(obj.getObjectType());
					list.add(poid);
				}

				if (input.getObjects().size() > 0) {
					Connection connection = null;
					Session session = null;
					MessageProducer producer = null;
					try {
						connection = QueueConnectionManager.createConnection();
						session = QueueConnectionManager.createSession(connection);
						producer = session.createProducer(QueueConnectionManager.getQueue("/FCI.PUBLISH.REQUEST"));
						TextMessage message = session.createTextMessage(toString(input));
						producer.send(message);
						QueueConnectionManager.commitSession(session);
					} catch (Exception e) {
						QueueConnectionManager.rollbackSession(session);
						throw e;
					} finally {
						JmsUtils.close(producer);
						JmsUtils.close(session);
						JmsUtils.close(connection);
					}
				}
			} catch (CFException e) {
				logger.throwing(CLS, methodName, e);
				throw e;
			} catch (Exception e) {
				CFException cfe = new CFException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() }, e);
				cfe.log(logger, CLS, methodName);
				logger.throwing(CLS, methodName, e);
				throw cfe;
			}
		}
		logger.exiting(CLS, methodName);
	}

}
