/*
 * Creates the analysis run record for the selected analysis and stores its id on the context
 * through setAnalysisId for the later actions. The record links the analysis element, the data
 * import id placed on the context by PostDataImport, the start time, a version and the response
 * endpoint. Database errors become a general database error, and other exceptions become a logged
 * unknown error.
 */
package com.ibm.fci.analysisdirector.flows;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.analysisdirector.AnalysisRequestContext;
import com.ibm.fci.common.util.TimeUtils;
import com.ibm.fci.dao.audit.AnalysisRunDAO;
import com.ibm.fci.dao.audit.pojo.AnalysisRunPOJO;
import com.ibm.fci.dao.utils.DAOException;

public class PostStartAnalysis extends FlowAction<AnalysisRequestContext> {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\n(C) Copyright Example Corp.  All Rights Reserved\n\n";
	private static final String CLS = PostStartAnalysis.class.getName();
	private static final CFMLogger logger = CFMLogger.getLogger(PostStartAnalysis.class.getPackage().getName());

	@Override
	public void run(AnalysisRequestContext ctx) throws CFException {
		final String methodName = "run";
		logger.entering(CLS, methodName, ctx);
		try {
			// create the analysis record in the database
			AnalysisRunPOJO start = new AnalysisRunPOJO();
			start.setAnalysisElementId(ctx.getSelectedAnalysis().getId());
			start.setDataImportId(ctx.getImportid());
			start.setRunStart(TimeUtils.getISO8601Now());
			// The version comes only from the first getDepMetadata entry; an empty list throws
			// here and is reported as an unknown error.
			start.setVersion(ctx.getSelectedAnalysis().getDepMetadata().get(0).getVersion());
			start.setResponseEndpoint(ctx.getResponseEndpoint());
			AnalysisRunDAO.insert(start);

			// post the analysis id back to the request object so that it can be used by the remaining actions
			ctx.setAnalysisId(start.getId());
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
