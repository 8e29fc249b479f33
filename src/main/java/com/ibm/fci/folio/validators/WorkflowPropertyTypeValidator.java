/*
 * Adapts the generic workflow validator to property types of either the folio state kind or the
 * folio action kind, fixed by the StereotypeLookupType given at construction. That lookup type
 * chooses the default DAO, is passed to the translator on every stereotype lookup, and is exposed
 * by getType. When validation throws, a new property type needs a stereotype, a name and a
 * PropertyForm; the non-throwing check honours the all flag. compareDeep rejects equal
 * stereotypes, and retrievePropertyType reads a stored property type by id through the DAO.
 */
package com.ibm.fci.folio.validators;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.PropertyForm;
import com.ibm.fci.dao.folio.pojo.PropertyType;
import com.ibm.fci.dao.folios.PropertyTypeDAO;
import com.ibm.fci.dao.folios.PropertyTypeDAOFactory;
import com.ibm.fci.dao.generic.CreateStereotypeTranslator;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.util.UUID;

public class WorkflowPropertyTypeValidator extends WorkflowBaseValidator<PropertyType,PropertyTypeDAO> {

	// Class Name
	private static final String CLS = WorkflowPropertyTypeValidator.class
			.getName();
	// Package Name
	private static final String PKG = WorkflowPropertyTypeValidator.class
			.getPackage().getName();
	// Logger
	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

	// CreateStereotypeTranslator
	CreateStereotypeTranslator stereotypeTranslator;

	// State or Action PropertyType
	StereotypeLookupType lookupType;
	
	/**
	 * @param lookupType
	 */
	public WorkflowPropertyTypeValidator(StereotypeLookupType lookupType) {
		// Only the two folio property type kinds pick a DAO from PropertyTypeDAOFactory; any other
		// lookup type leaves dao unassigned by this constructor. A null lookupType makes the
		// switch throw NullPointerException before any field is set.
		switch (lookupType) {
		case FOLIO_STATE_PROPERTY_TYPE:
			dao = PropertyTypeDAOFactory.getStatePropertyTypeDAO();
			break;
		case FOLIO_ACTION_PROPERTY_TYPE:
			dao = PropertyTypeDAOFactory.getActionPropertyTypeDAO();
			break;
		default:
			break;
		}
		stereotypeTranslator = new CreateStereotypeTranslator();
		// lookupType is kept because getIdFromStereotype and getType read it after construction.
		this.lookupType = lookupType;
		pojoType = "PropertyType";
		pojoClassName = PropertyType.class.getName();
	}

	/**
	 * 
	 * @param dao
	 * @param lookupType
	 */
	public WorkflowPropertyTypeValidator(PropertyTypeDAO dao,
			StereotypeLookupType lookupType) {
		// These constructors take the DAO as given, without the switch, so the DAO and the lookup
		// type are whatever pair the caller supplies.
		this.dao = dao;
		stereotypeTranslator = new CreateStereotypeTranslator();
		this.lookupType = lookupType;
		pojoType = "PropertyType";
		pojoClassName = PropertyType.class.getName();
	}

	/**
	 * 
	 * @param dao
	 * @param lookupType
	 * @param translator
	 */
	public WorkflowPropertyTypeValidator(PropertyTypeDAO dao,
			StereotypeLookupType lookupType, CreateStereotypeTranslator translator) {
		this.dao = dao;
		stereotypeTranslator = translator;
		this.lookupType = lookupType;
		pojoType = "PropertyType";
		pojoClassName = PropertyType.class.getName();
	}

	@Override
	protected Long getItemId(PropertyType pojo) {
		final String METHOD_NAME = "getItemId";
		_logger.entering(CLS, METHOD_NAME, new Object[] { pojo });
		Long id = pojo.getId();
		_logger.exiting(CLS, METHOD_NAME, id);
		return id;
	}

	@Override
	protected void setItemId(PropertyType pojo, Long id) {
		final String METHOD_NAME = "setItemId";
		_logger.entering(CLS, METHOD_NAME, new Object[] { pojo });
		pojo.setId(id);
		_logger.exiting(CLS, METHOD_NAME);
	}

	@Override
	protected String getItemStereotype(PropertyType pojo) {
		final String METHOD_NAME = "getItemStereotype";
		_logger.entering(CLS, METHOD_NAME, new Object[] { pojo });
		String stereotype = pojo.getStereotype();
		_logger.exiting(CLS, METHOD_NAME, stereotype);
		return stereotype;
	}

	@Override
	public Long getIdFromStereotype(String stereotype, UUID transactionId)
			throws DAOException, DAOInputException {
		final String METHOD_NAME = "getIdFromStereotype";
		_logger.entering(CLS, METHOD_NAME, new Object[] { stereotype,
				transactionId });
		// The stored lookupType is passed through, so a state validator and an action validator
		// resolve the same stereotype text under different lookup types.
		Long id = stereotypeTranslator.getIdFromStereotype(lookupType,
				stereotype, transactionId);
		_logger.exiting(CLS, METHOD_NAME, id);
		return id;
	}

	@Override
	protected boolean requiredNewItemAttributesSpecified(PropertyType pojo,
			boolean throwException, boolean all, UUID transactionId)
			throws DAOInputException {
		final String METHOD_NAME = "requiredNewItemAttributesSpecified";
		_logger.entering(CLS, METHOD_NAME, new Object[] { pojo, throwException,
				all, transactionId });

		/*
		 * If throwException is true, the stereotype, the name and the property
		 * form must all be specified
		 */
		if (throwException) {

			// The checks run in order: stereotype, then name, then form. Only the first missing
			// one is reported.
			if (pojo.getStereotype() == null) {
				Object strs[] = { "stereotype", "undefined", pojoType };
				throw new DAOInputException(
						CFReason.WORKFLOW_MANAGEMENT_INVALID_OBJECT_DEFINITION_DETAIL,
						strs);
			}

			if (pojo.getName() == null) {
				Object strs[] = { "name", "undefined", pojoType };
				throw new DAOInputException(
						CFReason.WORKFLOW_MANAGEMENT_INVALID_OBJECT_DEFINITION_DETAIL,
						strs);
			}

			// Form cannot be null
			if (pojo.getForm() == null) {
				// The form error names the class by its simple name, giving the message arguments
				// {"PropertyForm","undefined","PropertyType"}.
				Object strs[] = { PropertyForm.class.getSimpleName(),
						"undefined", pojoType };
				throw new DAOInputException(
						CFReason.WORKFLOW_MANAGEMENT_INVALID_OBJECT_DEFINITION_DETAIL,
						strs);
			}

			_logger.exiting(CLS, METHOD_NAME, true);
			return true;

		} else {

			// check if required new attributes are specified
			if (all) {

				// With all set, both name and form are needed: a property type with a name and no
				// form gives false here.
				boolean retval = false;

				// name and form not null?
				retval = (pojo.getName() != null && pojo.getForm() != null) ? true
						: false;

				// return if attributes are valid
				_logger.exiting(CLS, METHOD_NAME, retval);
				return retval;

			} else { // all is false

				// is at least one required attribute not null?
				boolean retval = false;

				// With all cleared, either one is enough, so the same name-only property type
				// gives true. The stereotype is not considered in either non-throwing branch.
				retval = (pojo.getName() != null || pojo.getForm() != null) ? true
						: false;

				// return if attributes are valid
				_logger.exiting(CLS, METHOD_NAME, retval);
				return retval;
			}
		}
	}

	@Override
	public void compareDeep(PropertyType pojo, PropertyType compObject)
			throws DAOInputException {
		final String METHOD_NAME = "compareDeep";
		_logger.entering(CLS, METHOD_NAME, new Object[] { pojo, compObject });
		// check if stereotypes match; if they do
		if (pojo.getStereotype() != null) {
			// This runs only when this property type has a stereotype. Equal stereotype text, such
			// as "X" against "X", throws WORKFLOW_MANAGEMENT_DUPLICATE_STEREOTYPE with
			// {"PropertyType","X"}; a null stereotype on this side never throws.
			if (pojo.getStereotype().equals(compObject.getStereotype())) {
				// throw exception
				Object strs[] = { pojoType, pojo.getStereotype() };
				throw new DAOInputException(
						CFReason.WORKFLOW_MANAGEMENT_DUPLICATE_STEREOTYPE, strs);
			}
		}
		_logger.exiting(CLS, METHOD_NAME);
		return;
	}
	
	/**********************************************
	 * 
	 * Retrieve a property type by ID.  In essence, a pass through accessor to the PropertyTypeDAO
	 * get method.
	 * 
	 * @param prop
	 * @param transactionId
	 */
	public PropertyType retrievePropertyType(PropertyType prop, UUID transactionId) throws DAOException, DAOInputException {
		
		final String METHOD_NAME = "retrievePropertyType";
		_logger.entering(CLS, METHOD_NAME, new Object[] { prop, transactionId });
		// Only the id of prop is read, and the same null and false arguments are passed to dao.get
		// on every call. The DAO's result is returned unchanged.
		PropertyType returnPropertyType = dao.get(prop.getId(), null, false, transactionId);
		_logger.exiting(CLS, METHOD_NAME, returnPropertyType);
		return returnPropertyType;		
	}

	/**
	 * @return the lookupType
	 */
	public StereotypeLookupType getType() {
		return lookupType;
	}
	
	
}
