package com.ibm.fci.dao.generic;

import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.util.UUID;

import javax.ws.rs.core.MultivaluedMap;

/**
 * The operations of a folio DAO over objects of type S. Each runs on the connection of the given
 * transaction (see TransactionManager); queryParms narrow the operation (for example a parent id).
 */
public interface GenericDAO<S> {

	Long create(S pojo, UUID transactionId) throws DAOException, DAOInputException;

	S get(Long id, MultivaluedMap<String, String> queryParms, boolean isSummary, UUID transactionId) throws DAOException, DAOInputException;

	void update(Long id, S pojo, MultivaluedMap<String, String> queryParms, UUID transactionId) throws DAOException, DAOInputException;

	void delete(Long id, MultivaluedMap<String, String> queryParms, UUID transactionId) throws DAOException, DAOInputException;

	SearchResponse<S> search(MultivaluedMap<String, String> queryParms, SearchRequest request, boolean isSummary, UUID transactionId) throws DAOException, DAOInputException;
}
