/*
 * Maps a type stereotype to its row id by looking it up in the type table on the caller's
 * connection. When no row exists, the protected notFound hook decides the result, and here that
 * result is a DAOInputException naming the stereotype and the table. Both public methods go
 * through getId, so a subclass changes how a miss is handled by overriding notFound alone.
 */
package com.ibm.fci.dao.generic;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.folio.pojo.PropertyType;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.sql.Connection;

/**
 * Translates stereotypes of types that must already exist: an unknown stereotype is an input error.
 */
public class UpdateStereotypeTranslator implements IStereotypeTranslator {

	private static final String CLS = UpdateStereotypeTranslator.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(UpdateStereotypeTranslator.class.getPackage().getName());

	@Override
	public Long getIdFromStereotype(StereotypeLookupType type, String stereotype, Connection conn) throws DAOException, DAOInputException {
		// The stereotype doubles as the name, and no description or form is passed; these values
		// matter only to a notFound that creates rows.
		return getId(type, stereotype, stereotype, null, null, conn);
	}

	@Override
	public Property translateProperty(Property property, StereotypeLookupType type, Connection conn) throws DAOException, DAOInputException {
		final String methodName = "translateProperty";
		_logger.entering(CLS, methodName, new Object[] { property, type });

		PropertyType propertyType = property.getType();
		// A property without a type is returned unchanged. Otherwise the type's id is set in place
		// on the same object that is returned.
		if (propertyType != null) {
			propertyType.setId(getId(type, propertyType.getStereotype(), propertyType.getName(), propertyType.getDescription(),
					propertyType.getForm(), conn));
		}

		_logger.exiting(CLS, methodName, property);
		return property;
	}

	private Long getId(StereotypeLookupType type, String stereotype, String name, String description, String form, Connection conn)
			throws DAOException, DAOInputException {
		GenericTypePOJO gtp = GenericTypeDAO.getByStereotype(conn, type, stereotype);
		// A found row is used as it is, so the name, description or form passed in never change an
		// existing type.
		return gtp != null ? gtp.getId() : notFound(type, stereotype, name, description, form, conn);
	}

	/**
	 * Called for a stereotype that has no row in the type table.
	 */
	protected Long notFound(StereotypeLookupType type, String stereotype, String name, String description, String form, Connection conn)
			throws DAOException, DAOInputException {
		throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, stereotype, type.getTable());
	}
}
