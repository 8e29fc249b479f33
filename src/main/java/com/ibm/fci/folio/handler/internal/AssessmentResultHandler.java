package com.ibm.fci.folio.handler.internal;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.folio.handler.IFolioHandler;

import java.util.Map;
import java.util.logging.Level;

/**
 * A folio built from an assessment result carries the id of that result in its id. This handler
 * records the result id against the folio, for the analysis-run references and the relationships
 * written later, and clears the id, which is not a folio id.
 */
public class AssessmentResultHandler implements IFolioHandler {

	private static final String CLS = AssessmentResultHandler.class.getName();
	private static CFMLogger _logger = CFMLogger.getLogger(AssessmentResultHandler.class.getPackage().getName());

	private Map<Folio, Long> mapFolioAssessmentResult;

	public AssessmentResultHandler(Map<Folio, Long> mapFolioAssessmentResult) {
		this.mapFolioAssessmentResult = mapFolioAssessmentResult;
	}

	@Override
	public void run(Folio folio) throws Exception {
		final String METHOD_NAME = "run";
		_logger.entering(CLS, METHOD_NAME, new Object[] { folio });
		if (folio.getId() != null) {
			mapFolioAssessmentResult.put(folio, folio.getId());
			_logger.logp(Level.FINER, CLS, METHOD_NAME, "Assessment result {0} recorded for folio {1}", new Object[] { folio.getId(), folio });
			folio.setId(null);
		}
		_logger.exiting(CLS, METHOD_NAME);
	}

	@Override
	public void initialise() throws Exception {
		// Nothing to do
	}

	@Override
	public void cleanUp() throws Exception {
		// Nothing to do
	}
}
