package com.ibm.fci.analysisdirector.flows;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.action.ActionHandler;
import com.ibm.fci.action.ActionHandlerWithinTransaction;
import com.ibm.fci.analysis.message.AnalysisResponse;
import com.ibm.fci.analysis.message.AnalysisRunDetails;
import com.ibm.fci.analysis.message.AssessmentResult;
import com.ibm.fci.analysisdirector.AnalysisResponseContext;
import com.ibm.fci.analysisdirector.FlowContext;
import com.ibm.fci.common.util.CFXmlObject;
import com.ibm.fci.common.util.JmsUtils;
import com.ibm.fci.common.util.QueueConnectionManager;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.audit.controller.AssessmentResultsController;
import com.ibm.fci.dao.config.AssessmentActionHandlerDAO;
import com.ibm.fci.dao.config.pojo.AssessmentActionHandler;
import com.ibm.fci.dao.config.pojo.AssessmentActionPOJO;
import com.ibm.fci.dao.config.pojo.AssessmentResultEntity;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * The flow of one analysis response: store the run's results (PostAssessmentResults), run the
 * assessment actions of the results that have some (the handlers of CFCONFIG.ASSESSMENT_ACTION_HANDLER)
 * and mark those results processed, end the run, and for a run started by an interactive request
 * send the response to the requester. A failure sets FAILURE and its reason on the context and
 * throws; when only some actions fail the state is PARTIAL_SUCCESS.
 */
public class AnalysisResponseFlow {
	private static final String CLS = AnalysisResponseFlow.class.getName();
	private static final CFMLogger logger = CFMLogger.getLogger(AnalysisResponseFlow.class.getPackage().getName());

	public void run(AnalysisResponseContext ctx) throws CFException {
		final String methodName = "run";
		logger.entering(CLS, methodName, ctx);
		try {
			new PostAssessmentResults().run(ctx);
			runActions(ctx);
			endRun(ctx);
		} catch (CFException e) {
			fail(ctx, e);
			throw e;
		} catch (Exception e) {
			CFException cfe = new CFException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() }, e);
			cfe.log(logger, CLS, methodName);
			fail(ctx, cfe);
			throw cfe;
		}
		if (ctx.getActionFailures() > 0) {
			ctx.setErrorState(ctx.getProcessed().isEmpty() ? FlowContext.State.FAILURE : FlowContext.State.PARTIAL_SUCCESS);
		}
		logger.exiting(CLS, methodName);
	}

	/**
	 * Runs every handler of every action of each result (the handlers take the result's children
	 * with it). A result whose handlers all ran goes to the processed list and is marked processed
	 * with its children; a failing one is counted as an action failure and left for another try.
	 */
	private void runActions(AnalysisResponseContext ctx) throws Exception {
		final String methodName = "runActions";
		List<AssessmentResultEntity> entities = ctx.getEntities();
		if (entities == null || entities.isEmpty()) {
			return;
		}
		List<AssessmentActionHandler> handlers = AssessmentActionHandlerDAO.getAll();
		long runId = ctx.getAnalysisRunDetails().getAnalysisRunID();
		List<AssessmentResult> done = new ArrayList<AssessmentResult>();
		for (AssessmentResultEntity entity : entities) {
			try {
				for (AssessmentActionPOJO action : entity.getActions()) {
					boolean found = false;
					for (AssessmentActionHandler handler : handlers) {
						if (action.getType() != null && action.getType().equals(handler.getStereotype())) {
							found = true;
							runHandler(handler.getHandler(), runId, entity, action);
						}
					}
					if (!found) {
						throw new CFException(CFReason.UNKNOWN_ACTION_STEREOTYPE, new Object[] { action.getType() });
					}
				}
				ctx.getProcessed().add(entity);
				addProcessed(entity, done);
			} catch (Throwable t) {
				ctx.incActionFailures();
				ctx.setErrorReason(t.getLocalizedMessage());
				CFReason.UNKNOWN_ERROR.log(new Object[] { t.getLocalizedMessage() }, t, logger, CLS, methodName);
			}
		}
		AssessmentResultsController.updateAssessmentResultState(done);
	}

	/**
	 * Runs one handler: an ActionHandler as it is, one that only works within a transaction in a
	 * transaction of its own.
	 */
	private void runHandler(String className, long runId, AssessmentResultEntity entity, AssessmentActionPOJO action) throws Exception {
		Class<?> handlerClass;
		try {
			handlerClass = Class.forName(className);
		} catch (Throwable t) {
			throw new CFException(CFReason.AD_ACTION_HANDLER_CREATION_FAILED, new Object[] { action.getType(), className }, t);
		}
		if (ActionHandler.class.isAssignableFrom(handlerClass)) {
			((ActionHandler) handlerClass.newInstance()).run(runId, entity, action);
		} else if (ActionHandlerWithinTransaction.class.isAssignableFrom(handlerClass)) {
			TransactionManager tm = TransactionManager.getInstance();
			UUID tid = tm.startTransaction();
			boolean success = false;
			try {
				((ActionHandlerWithinTransaction) handlerClass.newInstance()).run(tid, runId, entity, action);
				success = true;
			} finally {
				tm.updateTransactionState(tid, success);
				tm.endTransaction(tid);
			}
		} else {
			throw new CFException(CFReason.ANALYTIC_BAD_HANDLER, new Object[] { className });
		}
	}

	private void addProcessed(AssessmentResultEntity entity, List<AssessmentResult> done) {
		AssessmentResult result = new AssessmentResult();
		result.setId(entity.getAssessmentResultId());
		result.setProcessedStatus(AssessmentResult.ProcessStatus.PROCESSED);
		done.add(result);
		if (entity.getChildren() != null) {
			for (AssessmentResultEntity child : entity.getChildren()) {
				addProcessed(child, done);
			}
		}
	}

	/**
	 * Records the end and the outcome of the run, and sends the response to the requester's
	 * endpoint when the run has one, correlated by the conversation id of its import.
	 */
	private void endRun(AnalysisResponseContext ctx) throws Exception {
		final String methodName = "endRun";
		AnalysisRunDetails details = ctx.getAnalysisRunDetails();
		String endpoint = null;
		String conversationId = null;
		java.sql.Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String query = "UPDATE CFAUDIT.ANALYSIS_RUN SET RUN_END = ?, RUN_SUCCEEDED = ? WHERE ANALYSIS_RUN_ID = ?";
		try {
			conn = DBManager.getConnection();
			ps = conn.prepareStatement(query);
			DBManager.setTimestamp(ps, 1, Calendar.getInstance());
			DBManager.setInt(ps, 2, details.isSuccess() ? 1 : 0);
			DBManager.setLong(ps, 3, details.getAnalysisRunID());
			ps.executeUpdate();
			DBManager.close(ps);

			query = "SELECT R.RESPONSE_ENDPOINT, D.CONVERSATION_ID FROM CFAUDIT.ANALYSIS_RUN R "
					+ "LEFT OUTER JOIN CFAUDIT.DATA_IMPORT D ON D.DATA_IMPORT_ID = R.DATA_IMPORT_ID WHERE R.ANALYSIS_RUN_ID = ?";
			ps = conn.prepareStatement(query);
			DBManager.setLong(ps, 1, details.getAnalysisRunID());
			rs = ps.executeQuery();
			if (rs.next()) {
				endpoint = DBManager.getString(rs, 1);
				conversationId = DBManager.getString(rs, 2);
			}
		} catch (SQLException e) {
			Utils.logException(logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
			DBManager.returnConnection(conn);
		}
		if (StringUtils.isBlank(endpoint)) {
			return;
		}

		AnalysisResponse response = new AnalysisResponse();
		response.setAnalysisRunID(details.getAnalysisRunID());
		response.setSuccess(details.isSuccess());
		response.getResultData().addAll(details.getResultData());
		Connection connection = null;
		Session session = null;
		MessageProducer producer = null;
		try {
			connection = QueueConnectionManager.createConnection();
			session = QueueConnectionManager.createSession(connection);
			producer = session.createProducer(QueueConnectionManager.getQueue(endpoint));
			TextMessage message = session.createTextMessage(CFXmlObject.marshal(response));
			message.setStringProperty("cf_type", "result");
			message.setLongProperty("cf_run_id", details.getAnalysisRunID());
			message.setJMSCorrelationID(conversationId);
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

	private void fail(AnalysisResponseContext ctx, CFException e) {
		ctx.setErrorState(FlowContext.State.FAILURE);
		ctx.setErrorReason(e.getLocalizedMessage());
	}
}
