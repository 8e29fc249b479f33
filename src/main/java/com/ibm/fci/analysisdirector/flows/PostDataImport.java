/*
 * Inserts the context's data import record after tagging it with the conversation id, then stores
 * the record's id on the context through setImportid. PostStartAnalysis reads that id for its
 * analysis run, so this action must run before it. Database errors are rethrown as a general
 * database error and anything else as a logged unknown error.
 */
package com.ibm.fci.analysisdirector.flows;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.analysisdirector.AnalysisRequestContext;
import com.ibm.fci.dao.audit.DataImportDAO;
import com.ibm.fci.dao.audit.pojo.DataImportPOJO;
import com.ibm.fci.dao.utils.DAOException;

public class PostDataImport extends FlowAction<AnalysisRequestContext> {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\n(C) Copyright Example Corp.  All Rights Reserved\n\n";
	private static final String CLS = PostDataImport.class.getName();
	private static final CFMLogger logger = CFMLogger.getLogger(PostDataImport.class.getPackage().getName());

	@Override
	public void run(AnalysisRequestContext ctx) throws CFException {
		final String methodName = "run";
		logger.entering(CLS, methodName, ctx);
		try {
			// create the data import record in the database
			DataImportPOJO dataImport = ctx.getDataImport();
			// The conversation id is set before the insert so that it is stored with the record.
			dataImport.setConversationId(ctx.getConversationId());
			DataImportDAO.insert(dataImport);

			// post the data import id back to the request object so that it can be used by the next action
			ctx.setImportid(dataImport.getId());
		} catch (DAOException e) {
			CFException cfe = new CFException(CFReason.GENERAL_DATABASE_ERROR, e);
			logger.throwing(CLS, methodName, cfe);
			throw cfe;
		} catch (Exception e) {
			CFException cfe = new CFException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() }, e);
			cfe.log(logger, CLS, methodName);
			logger.throwing(CLS, methodName, e);
			throw cfe;
		}
		logger.exiting(CLS, methodName);
	}

}
