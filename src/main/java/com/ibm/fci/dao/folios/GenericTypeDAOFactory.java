package com.ibm.fci.dao.folios;

import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

/**
 * The lookup DAOs the folio workflow uses.
 */
public class GenericTypeDAOFactory {

	private static final GenericTypeDAO contextDAO = new GenericTypeDAO(StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT);

	/**
	 * The folio contexts (CFFACT.FRAUD_ASSESSMENT_CONTEXT).
	 */
	public static GenericTypeDAO getContextDAO() {
		return contextDAO;
	}
}
