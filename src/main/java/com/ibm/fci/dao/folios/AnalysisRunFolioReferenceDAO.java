/*
 * Inserts one row linking an analysis run, an assessment result and a folio under a reference
 * type. The insert runs through FolioBaseDAO.execute, so it joins the caller's transaction or, for
 * a null transaction id, runs in a transaction of its own.
 */
package com.ibm.fci.dao.folios;

import com.ibm.fci.dao.folio.pojo.AnalysisRunFolioReference;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;

/**
 * Records which folio an analysis run created or updated for which assessment result
 * (CFAUDIT.ANALYSIS_RUN_FOLIO_REFERENCE).
 */
public class AnalysisRunFolioReferenceDAO {

	public void create(final AnalysisRunFolioReference pojo, UUID transactionId) throws DAOException, DAOInputException {
		FolioBaseDAO.execute("create", transactionId, new FolioBaseDAO.Work<Void>() {
			public Void run(Connection conn) throws SQLException {
				// Values are bound in column order: analysis run, assessment result, folio id,
				// reference type. A SQLException here becomes a DAOException and marks the
				// transaction failed.
				FolioBaseDAO.update(conn, "INSERT INTO CFAUDIT.ANALYSIS_RUN_FOLIO_REFERENCE (ANALYSIS_RUN_ID, ASSESSMENT_RESULT_ID, FOLIO_ID,"
						+ " ANALYSIS_RUN_FOLIO_REF_TYPE_ID) VALUES (?, ?, ?, ?)", FolioBaseDAO.params(pojo.getAnalysisRun(), pojo.getAssessmentResult(),
								pojo.getFolioId(), pojo.getAnalysisRunFolioReferenceType()));
				// Work must return a value, so null stands for no result.
				return null;
			}
		});
	}
}
