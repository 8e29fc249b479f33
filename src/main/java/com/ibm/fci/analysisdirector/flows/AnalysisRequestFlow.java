package com.ibm.fci.analysisdirector.flows;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.analysis.message.AnalysisRunParameters;
import com.ibm.fci.analysis.message.InteractiveAcknowledgement;
import com.ibm.fci.analysis.message.MessageObject;
import com.ibm.fci.analysisdirector.AnalysisRequestContext;
import com.ibm.fci.analysisdirector.FlowContext;
import com.ibm.fci.common.message.SubmittedObject;
import com.ibm.fci.common.util.CFXmlObject;
import com.ibm.fci.common.util.JmsUtils;
import com.ibm.fci.common.util.QueueConnectionManager;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.dao.audit.pojo.DataImportPOJO;
import com.ibm.fci.dao.common.RemoteKeyReferenceDAO;
import com.ibm.fci.dao.common.pojo.RemoteKeyReference;
import com.ibm.fci.dao.config.AnalysisElementSearchDAO;
import com.ibm.fci.dao.config.pojo.AnalysisElementPOJO;
import com.ibm.fci.dao.config.pojo.AnalysisElementSearchCriteriaPOJO;
import com.ibm.fci.dao.config.pojo.DeploymentMetadataPOJO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * The flow of one analysis request: store the submitted objects (PersistObjects) and resolve those
 * sent by remote key, record the import (PostDataImport), start a run of every approved analysis
 * (PostStartAnalysis) and send it its run parameters on the analysis' endpoint queue, publish the
 * objects (PostPublishObjects) and, for an interactive request, send the acknowledgement to its
 * response endpoint. A failure sets FAILURE and its reason on the context and throws.
 */
public class AnalysisRequestFlow {
	private static final String CLS = AnalysisRequestFlow.class.getName();
	private static final CFMLogger logger = CFMLogger.getLogger(AnalysisRequestFlow.class.getPackage().getName());

	/** The deployment status of the analysis versions that run. */
	private static final String APPROVED = "approved";

	public void run(AnalysisRequestContext ctx) throws CFException {
		final String methodName = "run";
		logger.entering(CLS, methodName, ctx);
		try {
			new PersistObjects().run(ctx);
			resolveRemoteKeys(ctx);
			new PostDataImport().run(ctx);

			DataImportPOJO dataImport = ctx.getDataImport();
			if (ctx.getMessageData().isEmpty() && dataImport.getErrorCount() != null && dataImport.getErrorCount() > 0) {
				throw new CFException(CFReason.AD_ALL_PERSIST_FAILED, new Object[] { dataImport.getErrorCount() });
			}
			if (dataImport.getErrorCount() != null && dataImport.getErrorCount() > 0) {
				ctx.setErrorState(FlowContext.State.PARTIAL_SUCCESS);
			}

			int analytics = 0;
			if (!ctx.getMessageData().isEmpty()) {
				AnalysisElementSearchCriteriaPOJO criteria = new AnalysisElementSearchCriteriaPOJO();
				criteria.setDeploymentStatus(Arrays.asList(APPROVED));
				ctx.setAnalysisElements(AnalysisElementSearchDAO.getAnalysisElements(criteria));
				for (AnalysisElementPOJO analysis : ctx.getAnalysisElements()) {
					ctx.setSelectedAnalysis(analysis);
					new PostStartAnalysis().run(ctx);
					if (ctx.getInteractiveAck() != null) {
						ctx.getInteractiveAck().getAnalysisRunIDs().add(ctx.getAnalysisId());
					}
					if (sendRunParameters(ctx, analysis)) {
						analytics++;
					}
				}
			}

			new PostPublishObjects().run(ctx);
			acknowledge(ctx, 0, analytics);
		} catch (CFException e) {
			fail(ctx, e);
			throw e;
		} catch (Exception e) {
			CFException cfe = new CFException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() }, e);
			cfe.log(logger, CLS, methodName);
			fail(ctx, cfe);
			throw cfe;
		}
		logger.exiting(CLS, methodName);
	}

	/**
	 * Looks up the local ids of the objects sent by system id and remote key. A resolved one is
	 * passed on and counted as a record, an unknown one is counted as an error.
	 */
	private void resolveRemoteKeys(AnalysisRequestContext ctx) throws Exception {
		final String methodName = "resolveRemoteKeys";
		List<SubmittedObject> objects = ctx.getRemoteKeys();
		if (objects == null || objects.isEmpty()) {
			return;
		}
		List<RemoteKeyReference> keys = new ArrayList<RemoteKeyReference>();
		for (SubmittedObject object : objects) {
			RemoteKeyReference key = new RemoteKeyReference();
			key.setSystemId(object.getSystemId());
			key.setRemoteKey(object.getRemoteKey());
			key.setObjectType(object.getObjectType().value());
			keys.add(key);
		}
		List<RemoteKeyReference> resolved = RemoteKeyReferenceDAO.resolve(keys);
		DataImportPOJO dataImport = ctx.getDataImport();
		long records = 0;
		long errors = 0;
		for (int i = 0; i < objects.size(); i++) {
			SubmittedObject object = objects.get(i);
			RemoteKeyReference key = resolved.get(i);
			if (key.getObjectId() == null) {
				errors++;
				CFReason.AD_AR_RK_NOT_RESOLVED.log(new Object[] { object.getObjectType(), object.getSystemId(), object.getRemoteKey() }, logger, CLS, methodName);
				continue;
			}
			MessageObject messageObject = new MessageObject();
			messageObject.setObjectID(key.getObjectId());
			messageObject.setObjectType(object.getObjectType());
			ctx.getMessageData().add(messageObject);
			records++;
		}
		dataImport.setRecordCount(dataImport.getRecordCount() + records);
		dataImport.setErrorCount(dataImport.getErrorCount() + errors);
	}

	/**
	 * Sends the run parameters of the run just started to the endpoint queue of the analysis'
	 * version; false when the version names no endpoint.
	 */
	private boolean sendRunParameters(AnalysisRequestContext ctx, AnalysisElementPOJO analysis) throws Exception {
		DeploymentMetadataPOJO version = analysis.getDepMetadata().get(0);
		if (StringUtils.isBlank(version.getEndpoint())) {
			return false;
		}
		AnalysisRunParameters parameters = new AnalysisRunParameters();
		parameters.setAnalysisFlowID(analysis.getId());
		parameters.setAnalysisRunID(ctx.getAnalysisId());
		parameters.setContext(analysis.getContext());
		parameters.setInteractionPattern(ctx.getAnalysisRequest().getImportPattern().value());
		parameters.setResponseEndpoint(ctx.getResponseEndpoint());
		parameters.getMessageData().addAll(ctx.getMessageData());
		send(version.getEndpoint(), CFXmlObject.marshal(parameters), null, null);
		return true;
	}

	/**
	 * Sends the acknowledgement of an interactive request to its response endpoint, correlated by
	 * the conversation id; nothing for other requests.
	 */
	private void acknowledge(AnalysisRequestContext ctx, int errorCode, int analytics) throws Exception {
		InteractiveAcknowledgement ack = ctx.getInteractiveAck();
		if (ack == null) {
			return;
		}
		ack.setErrorCode(errorCode);
		ack.setAnalyticCount(analytics);
		ack.setRecordCount(ctx.getDataImport().getRecordCount());
		ack.setErrorCount(ctx.getDataImport().getErrorCount());
		send(ctx.getResponseEndpoint(), CFXmlObject.marshal(ack), "ack", ctx.getConversationId());
	}

	/**
	 * Marks the flow failed and tells an interactive requester so.
	 */
	private void fail(AnalysisRequestContext ctx, CFException e) {
		ctx.setErrorState(FlowContext.State.FAILURE);
		ctx.setErrorReason(e.getLocalizedMessage());
		try {
			acknowledge(ctx, 1, 0);
		} catch (Exception e1) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e1.getLocalizedMessage() }, e1, logger, CLS, "fail");
		}
	}

	private void send(String queueName, String text, String type, String correlationId) throws Exception {
		Connection connection = null;
		Session session = null;
		MessageProducer producer = null;
		try {
			connection = QueueConnectionManager.createConnection();
			session = QueueConnectionManager.createSession(connection);
			producer = session.createProducer(QueueConnectionManager.getQueue(queueName));
			TextMessage message = session.createTextMessage(text);
			if (type != null) {
				message.setStringProperty("cf_type", type);
			}
			if (correlationId != null) {
				message.setJMSCorrelationID(correlationId);
			}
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
}
