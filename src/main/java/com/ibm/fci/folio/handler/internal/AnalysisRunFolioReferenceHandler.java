/*
 * Records, for one folio at a time, a link row tying the current analysis run to the folio and to
 * its assessment result, typed by whether the folio was created or updated. run looks up the
 * assessment result id in mapFolioAssessmentResult and the action string in resultActions by folio
 * id. It writes nothing unless the result id, folio id, run id and action are all present.
 * setAnalysisRunFolioReference then resolves the link type by stereotype on the transaction's
 * connection and hands the filled reference to the DAO under the same transaction id.
 */
package com.ibm.fci.folio.handler.internal;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.AnalysisRunFolioReference;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folios.AnalysisRunFolioReferenceDAO;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.folio.handler.IFolioHandler;

import java.util.Map;
import java.util.UUID;

public class AnalysisRunFolioReferenceHandler implements IFolioHandler {
    public static final String COPYRIGHT
        = "\n\nLicensed Materials - Property of Examplesoft\n\n"
          + "Examplesoft Financial Crimes Insight with Watson PID 5900-A0H\n\n"
          + "Examplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
          + "(C) Copyright Examplesoft Ltd. 2017 "
          + " All Rights Reserved\n\n"
          + "US Government Users Restricted Rights - Use, duplication or\n"
          + "disclosure restricted by GSA ADP Schedule Contract with\n"
          + "Examplesoft Ltd.\n\n";

    // trace/Log variables
    private static final String CLS = AnalysisRunFolioReferenceHandler.class.getName();
    private static CFMLogger _logger = CFMLogger.getLogger(AnalysisRunFolioReferenceHandler.class.getPackage().getName());
    
    /**
     * Static, so one DAO instance serves every handler object, and setAnalysisRunFolioReferenceDAO
     * swaps it for all of them at once.
     */
    private static AnalysisRunFolioReferenceDAO analysisRunFolioRefDao = new AnalysisRunFolioReferenceDAO();
    private Map<Folio, Long> mapFolioAssessmentResult;
    private Map<Long, String> resultActions;
    private Long analysisRunId;
    private UUID transactionId;

    public AnalysisRunFolioReferenceHandler(Map<Long, String> resultActions, Map<Folio, Long> mapFolioAssessmentResult,
            Long analysisRunId, UUID transactionId) {
        this.resultActions = resultActions;
        this.mapFolioAssessmentResult = mapFolioAssessmentResult;
        this.analysisRunId = analysisRunId;
        this.transactionId = transactionId;
    }

    public void run(Folio folio) throws Exception {
        final String METHOD_NAME = "run";
        _logger.entering(CLS, METHOD_NAME, new Object[] {folio});

        // Null when the map has no entry for this folio; the check below then skips the folio
        // without error.
        Long assessmentResultId = mapFolioAssessmentResult.get(folio);

        Long folioId = folio.getId();
        if ((assessmentResultId != null) && (folioId != null) && 
            (this.analysisRunId != null)) {
            // The action comes from resultActions, keyed by folio id, where CreateHandler and
            // UpdateHandler put "created" or "updated". A folio with no entry gets no row.
            String action = resultActions.get(folio.getId());
            if (action != null) {
            	// Only the exact string "updated" counts as an update; "created" or any other
            	// non-null value is recorded with the created type.
            	boolean folioUpdated = "updated".equals(action);
                setAnalysisRunFolioReference(this.analysisRunId, assessmentResultId, folioId, folioUpdated, this.transactionId);
            }
        }

        _logger.exiting(CLS, METHOD_NAME);

    }

    public void initialise() throws Exception {
        // No initialisation needs to happen
    }

    public void cleanUp() throws Exception {
        // Nothing to do
    }

 /**
  * Creates an analysis_run_folio_reference entry
  * 
  * @param analysisRunId - analysis run ID
  * @param assessmentResultId - assessment result ID
  * @param folioId - folio ID
  * @param folioUpdated - folio was an update
  * @param transactionId - transaction ID
  * 
  * @throws DAOException
  * @throws DAOInputException
  */
    private void setAnalysisRunFolioReference(
        Long analysisRunId,
        Long assessmentResultId,
        Long folioId,
        boolean folioUpdated,
        UUID transactionId) throws DAOException, DAOInputException {
        
        final String METHOD_NAME = "updateAnalysisRunFolioReference";
        _logger.entering(CLS, METHOD_NAME, new Object []{analysisRunId, assessmentResultId, folioId, folioUpdated, transactionId});
        
        // The type is resolved before the reference is built, so a failed lookup throws
        // DAOException and nothing is written.
        GenericTypePOJO type = getAnalysisRunFolioReferenceType(folioUpdated, transactionId);
        
        AnalysisRunFolioReference ref = new AnalysisRunFolioReference();
        ref.setAnalysisRun(analysisRunId);
        ref.setAssessmentResult(assessmentResultId);
        ref.setFolioId(folioId);
        // Only the id of the looked-up type is stored on the row.
        ref.setAnalysisRunFolioReferenceType(type.getId());
        analysisRunFolioRefDao.create(ref, transactionId);
        
        _logger.exiting(CLS, METHOD_NAME);
    }
    
    /**
     * Returns the type of an analysis_run_folio_reference entry
     * 
     * @param folioUpdated - folio was an update
     * @param transactionId - transaction ID
     * 
     * @throws DAOException
     */
    public GenericTypePOJO getAnalysisRunFolioReferenceType(boolean folioUpdated, UUID transactionId)
        throws DAOException {
        // The stereotype value is picked from the flag: true gives "updated" and false gives
        // "created". The lookup runs on the connection TransactionManager holds for transactionId.
        return GenericTypeDAO.getByStereotype(TransactionManager.getInstance().getConnection(transactionId), StereotypeLookupType.ANALYSIS_RUN_FOLIO_REFERENCE_TYPE,
                folioUpdated ? "updated" : "created");
    }

    public static void setAnalysisRunFolioReferenceDAO(AnalysisRunFolioReferenceDAO newDAO) {
        analysisRunFolioRefDao = newDAO;
    }
}
