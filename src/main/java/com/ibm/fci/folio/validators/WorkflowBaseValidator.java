package com.ibm.fci.folio.validators;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.generic.CFMultivaluedMap;
import com.ibm.fci.dao.generic.GenericDAO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Validates the items of one kind in a workflow definition. An item either refers to an existing
 * item (by id, or by a stereotype that is already defined) or defines a new one, which must carry
 * the attributes a new item needs and no id. Items of one kind in a definition must differ
 * (compareDeep).
 */
public abstract class WorkflowBaseValidator<T, D extends GenericDAO<T>> {

	private static final String CLS = WorkflowBaseValidator.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(WorkflowBaseValidator.class.getPackage().getName());

	protected D dao;
	protected String pojoType;
	protected String pojoClassName;

	protected abstract Long getItemId(T pojo);

	protected abstract void setItemId(T pojo, Long id);

	protected abstract String getItemStereotype(T pojo);

	public abstract Long getIdFromStereotype(String stereotype, UUID transactionId) throws DAOException, DAOInputException;

	/**
	 * Whether the attributes a new item needs are given. With validate, a missing attribute throws;
	 * otherwise all asks for every attribute, else any one is enough.
	 */
	protected abstract boolean requiredNewItemAttributesSpecified(T pojo, boolean validate, boolean all, UUID transactionId)
			throws DAOInputException, DAOException;

	/**
	 * Throws when the two items of a definition are the same item.
	 */
	public abstract void compareDeep(T pojo, T comparePojo) throws DAOInputException;

	/**
	 * A new item must carry the attributes a new item needs and no id.
	 */
	public boolean isValidNew(T pojo, UUID transactionId) throws DAOInputException, DAOException {
		requiredNewItemAttributesSpecified(pojo, true, true, transactionId);
		if (getItemId(pojo) != null) {
			throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_OVERDEFINED_OBJECT_DEFINITION, pojoType, "id", getItemId(pojo).toString());
		}
		return true;
	}

	/**
	 * Every two items of the list must differ; with checkIds, also no two may carry the same id.
	 */
	public void validateUnique(List<T> items, boolean checkIds) throws DAOInputException {
		if (items == null) {
			return;
		}
		for (int i = 0; i < items.size(); i++) {
			for (int j = i + 1; j < items.size(); j++) {
				if (checkIds && getItemId(items.get(i)) != null && getItemId(items.get(i)).equals(getItemId(items.get(j)))) {
					throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_DUPLICATE_KEY, pojoType, getItemId(items.get(i)));
				}
				compareDeep(items.get(i), items.get(j));
			}
		}
	}

	/**
	 * Checks an item of a definition and tells whether it refers to an existing item (true) or is a
	 * valid new one (false). An id must name an existing item with the same stereotype; a stereotype
	 * without id refers to the item of that stereotype when there is one; otherwise the item must be
	 * valid as a new item.
	 */
	public boolean validate(T pojo, UUID transactionId) throws DAOInputException, DAOException {
		final String METHOD_NAME = "validate";
		_logger.entering(CLS, METHOD_NAME, new Object[] { pojo, transactionId });
		Long id = getItemId(pojo);
		String stereotype = getItemStereotype(pojo);
		boolean existing;
		if (id != null) {
			T stored;
			try {
				stored = dao.get(id, null, true, transactionId);
			} catch (DAOInputException e) {
				if (e.getReason() != CFReason.BASE_INVALID_OBJECT) {
					throw e;
				}
				stored = null;
			}
			if (stored == null || (stereotype != null && !stereotype.equals(getItemStereotype(stored)))) {
				throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_INCONSISTENT_IDENTIFIER, pojoType, id, stereotype);
			}
			existing = true;
		} else if (stereotype != null && isDefined(stereotype, transactionId)) {
			existing = true;
		} else {
			existing = !isValidNew(pojo, transactionId);
		}
		_logger.exiting(CLS, METHOD_NAME, existing);
		return existing;
	}

	private boolean isDefined(String stereotype, UUID transactionId) throws DAOInputException, DAOException {
		MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
		queryParms.add("stereotype", stereotype);
		return !dao.search(queryParms, new SearchRequest(), true, transactionId).getData().isEmpty();
	}
}
