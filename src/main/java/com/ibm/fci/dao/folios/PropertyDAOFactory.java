/*
 * Holds one PropertyDAO for each kind of folio property owner, each built once at class load and
 * bound to its PropertyType, and returns that same instance on every call, so all callers share it
 * rather than build their own. The relationship getter is package-private and is reached by
 * RelationshipDAO in this package.
 */
package com.ibm.fci.dao.folios;

import com.ibm.fci.dao.common.pojo.PropertyType;

/**
 * The property DAOs of the folio tables, one shared instance per kind of owner.
 */
public class PropertyDAOFactory {

	private static final PropertyDAO folioPropertyDAO = new PropertyDAO(PropertyType.FOLIO_PROPERTY);
	private static final PropertyDAO statePropertyDAO = new PropertyDAO(PropertyType.FOLIO_STATE_PROPERTY);
	private static final PropertyDAO actionPropertyDAO = new PropertyDAO(PropertyType.FOLIO_ACTION_PROPERTY);
	private static final PropertyDAO actionHistoryPropertyDAO = new PropertyDAO(PropertyType.FOLIO_ACTION_HISTORY_PROPERTY);
	private static final PropertyDAO relationshipPropertyDAO = new PropertyDAO(PropertyType.FOLIO_RELATIONSHIP_PROPERTY);

	public static PropertyDAO getFolioPropertyDAO() {
		return folioPropertyDAO;
	}

	public static PropertyDAO getStatePropertyDAO() {
		return statePropertyDAO;
	}

	public static PropertyDAO getActionPropertyDAO() {
		return actionPropertyDAO;
	}

	public static PropertyDAO getActionHistoryPropertyDAO() {
		return actionHistoryPropertyDAO;
	}

	static PropertyDAO getRelationshipPropertyDAO() {
		return relationshipPropertyDAO;
	}
}
