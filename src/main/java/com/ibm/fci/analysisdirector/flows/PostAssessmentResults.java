/*
 * Stores the result data of a finished analysis run, distributes those results, then loads the
 * resulting actions into the context's entities. All three controller calls use the same analysis
 * run id, and the actions are read only after the results have been persisted and distributed. A
 * DAOException becomes a general database error; any other exception is logged and rethrown as an
 * unknown error carrying its message.
 */
package com.ibm.fci.analysisdirector.flows;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.analysisdirector.AnalysisResponseContext;
import com.ibm.fci.dao.audit.controller.AssessmentResultsController;
import com.ibm.fci.dao.utils.DAOException;

public class PostAssessmentResults extends FlowAction<AnalysisResponseContext> {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\n(C) Copyright Example Corp.  All Rights Reserved\n\n";
	private static final String CLS = PostAssessmentResults.class.getName();
	private static final CFMLogger logger = CFMLogger.getLogger(PostAssessmentResults.class.getPackage().getName());

	@Override
	public void run(AnalysisResponseContext ctx) throws CFException {
		final String methodName = "run";
		logger.entering(CLS, methodName);

		try {
			// add assessments to the database
			AssessmentResultsController.persistAssessmentResults(ctx.getAnalysisRunDetails().getAnalysisRunID(), ctx.getAnalysisRunDetails().getResultData());

			AssessmentResultsController.distributeAssessmentResults(ctx.getAnalysisRunDetails().getAnalysisRunID());

			// populate next action with the results of all assessment records
			ctx.setEntities(AssessmentResultsController.getActions(ctx.getAnalysisRunDetails().getAnalysisRunID()));
		} catch (DAOException e) {
			CFException cfe = new CFException(CFReason.GENERAL_DATABASE_ERROR, e);
			logger.throwing(CLS, methodName, cfe);
			throw cfe;
		} catch (Exception e) {
			CFException cfe = new CFException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() }, e);
			cfe.log(logger, CLS, methodName);
			logger.throwing(CLS, methodName, cfe);
			throw cfe;
		}
		logger.exiting(CLS, methodName);

	}

}
