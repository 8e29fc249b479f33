package com.ibm.fci.dao.generic;

import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.sql.Connection;

/**
 * Turns the stereotype of a type into the id of its row in the type table, on the caller's
 * connection.
 */
public interface IStereotypeTranslator {

	Long getIdFromStereotype(StereotypeLookupType type, String stereotype, Connection conn) throws DAOException, DAOInputException;

	/**
	 * Sets the id of the property's type from its stereotype and returns the property.
	 */
	Property translateProperty(Property property, StereotypeLookupType type, Connection conn) throws DAOException, DAOInputException;
}
