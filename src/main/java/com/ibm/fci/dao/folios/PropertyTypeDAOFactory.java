/*
 * Builds one PropertyTypeDAO each for the folio, state and action property type tables at class
 * load, and returns that same instance on every call, so all callers share one DAO per table.
 */
package com.ibm.fci.dao.folios;

import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

/**
 * The property type DAOs of the folio property type tables, one shared instance per table.
 */
public class PropertyTypeDAOFactory {

	private static final PropertyTypeDAO propertyTypeDAO = new PropertyTypeDAO(StereotypeLookupType.FOLIO_PROPERTY_TYPE);
	private static final PropertyTypeDAO statePropertyTypeDAO = new PropertyTypeDAO(StereotypeLookupType.FOLIO_STATE_PROPERTY_TYPE);
	private static final PropertyTypeDAO actionPropertyTypeDAO = new PropertyTypeDAO(StereotypeLookupType.FOLIO_ACTION_PROPERTY_TYPE);

	public static PropertyTypeDAO getPropertyTypeDAO() {
		return propertyTypeDAO;
	}

	public static PropertyTypeDAO getStatePropertyTypeDAO() {
		return statePropertyTypeDAO;
	}

	public static PropertyTypeDAO getActionPropertyTypeDAO() {
		return actionPropertyTypeDAO;
	}
}
