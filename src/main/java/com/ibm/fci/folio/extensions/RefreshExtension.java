/*
 * Rereads each folio of a search response, with its related objects, inside one transaction that
 * this method starts and always ends. It keeps only the folios that list objectId among their
 * related objects. It then replaces the response's data and counts with those folios.
 */
package com.ibm.fci.folio.extensions;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.RelatedObject;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.folios.FolioDAO;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Builds the result of a folio search made for an object: only the folios the object is related to
 * remain, read again in the form the search asked for (summary or full, for the role in the query
 * parameters).
 */
public class RefreshExtension {

	private static final String CLS = RefreshExtension.class.getName();
	protected static final CFMLogger _logger = CFMLogger.getLogger(RefreshExtension.class.getPackage().getName());

	private static final FolioDAO folioDao = new FolioDAO();

	public void createRefreshResultSet(long objectId, SearchResponse<Folio> response, boolean isSummary, MultivaluedMap<String, String> queryParms)
			throws DAOException, DAOInputException {
		final String METHOD_NAME = "createRefreshResultSet";
		_logger.entering(CLS, METHOD_NAME, new Object[] { objectId, isSummary, queryParms });
		List<Folio> refreshed = new ArrayList<Folio>();
		UUID transactionId = TransactionManager.getInstance().startTransaction();
		try {
			if (response.getData() != null) {
				// The flag is added to the caller's map, so each get below returns related
				// objects.
				queryParms.add("relatedObjects", "true");
				for (Folio folio : response.getData()) {
					Folio full = folioDao.get(folio.getId(), queryParms, isSummary, transactionId);
					if (full.getRelatedObjects() != null) {
						for (RelatedObject relatedObject : full.getRelatedObjects()) {
							// A null related-object id is skipped, and break adds a folio once
							// even if several of its related objects match.
							if (relatedObject.getObjectId() != null && relatedObject.getObjectId().longValue() == objectId) {
								refreshed.add(full);
								break;
							}
						}
					}
				}
			}
		} finally {
			// If a get throws, the transaction still ends and the response is left unchanged.
			TransactionManager.getInstance().endTransaction(transactionId);
		}
		// A null data list becomes an empty one, with totalResults 0; for example, 10 folios with
		// 3 related gives totalResults 3.
		response.setData(refreshed);
		response.setTotalResults(refreshed.size());
		response.setMoreDataAvailable(false);
		_logger.exiting(CLS, METHOD_NAME, refreshed.size());
	}
}
