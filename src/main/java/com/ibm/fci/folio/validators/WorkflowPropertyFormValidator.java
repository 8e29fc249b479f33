/*
 * Adapts the generic workflow validator to PropertyForm records. The constructors set the
 * inherited dao, pojoType "PropertyForm" and pojoClassName, along with a translator that resolves
 * stereotypes under the PROPERTY_FORM lookup. A new form must carry a stereotype and a name when
 * validation throws, and only a name when it does not. compareDeep does nothing, so no
 * duplicate-stereotype check comes from this class.
 */
package com.ibm.fci.folio.validators;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.PropertyForm;
import com.ibm.fci.dao.folios.PropertyFormDAO;
import com.ibm.fci.dao.generic.CreateStereotypeTranslator;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.util.UUID;

public class WorkflowPropertyFormValidator extends
		WorkflowBaseValidator<PropertyForm, PropertyFormDAO> {

	// Class Name
	private static final String CLS = WorkflowPropertyFormValidator.class.getName();
	// Package Name
	private static final String PKG = WorkflowPropertyFormValidator.class
			.getPackage().getName();
	// Logger
	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

	// CreateStereotypeTranslator
	CreateStereotypeTranslator stereotypeTranslator;

	/**
	 * Default constructor
	 */
	public WorkflowPropertyFormValidator() {
		// The default constructor creates its own PropertyFormDAO and translator. The other
		// constructors use the DAO passed in, and the last one also uses the passed translator.
		dao = new PropertyFormDAO();
		pojoType = "PropertyForm";
		pojoClassName = PropertyForm.class.getName();
		stereotypeTranslator = new CreateStereotypeTranslator();
	}

	public WorkflowPropertyFormValidator(PropertyFormDAO dao) {
		this.dao = dao;
		pojoType = "PropertyForm";
		pojoClassName = PropertyForm.class.getName();
		stereotypeTranslator = new CreateStereotypeTranslator();
	}

	public WorkflowPropertyFormValidator(PropertyFormDAO dao,
			CreateStereotypeTranslator translator) {
		this.dao = dao;
		pojoType = "PropertyForm";
		pojoClassName = PropertyForm.class.getName();
		stereotypeTranslator = translator;
	}

	/**
	 * These accessors delegate straight to the PropertyForm getters and setter, without the entry
	 * and exit logging that the other methods use.
	 */
	@Override
	protected Long getItemId(PropertyForm pojo) {
		return pojo.getId();
	}

	@Override
	protected void setItemId(PropertyForm pojo, Long id) {
		pojo.setId(id);
	}

	@Override
	protected String getItemStereotype(PropertyForm pojo) {
		return pojo.getStereotype();
	}

	@Override
	public Long getIdFromStereotype(String stereotype, UUID transactionID)
			throws DAOException, DAOInputException {
		final String METHOD_NAME = "getIdFromStereotype";
		_logger.entering(CLS, METHOD_NAME, new Object[] { stereotype,
				transactionID });
		// PROPERTY_FORM selects the stereotype namespace that the translator looks the text up in;
		// the resulting id is returned as is.
		Long id = stereotypeTranslator.getIdFromStereotype(
				StereotypeLookupType.PROPERTY_FORM, stereotype, transactionID);
		_logger.exiting(CLS, METHOD_NAME, id);
		return id;
	}

	@Override
	protected boolean requiredNewItemAttributesSpecified(PropertyForm pojo,
			boolean throwException, boolean all, UUID transactionID)
			throws DAOInputException, DAOException {
		final String METHOD_NAME = "requiredNewItemAttributesSpecified";
		_logger.entering(CLS, METHOD_NAME, new Object[] { pojo, throwException,
				all, transactionID });
		// Checks run in order, stereotype first and then name. A form lacking both fails with
		// {"stereotype","undefined","PropertyForm"}.
		if (throwException) {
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

			_logger.exiting(CLS, METHOD_NAME, true);
			return true;
		} else {
			// When not throwing, the result is just whether a name is present; all and the
			// stereotype are ignored.
			boolean retval = false;
			// name not null?
			retval = (pojo.getName() != null) ? true : false;
			// return if attributes are valid
			_logger.exiting(CLS, METHOD_NAME, retval);
			return retval;
		}
	}

	/**
	 * Empty, so forms sharing a stereotype are not rejected at this step.
	 */
	@Override
	public void compareDeep(PropertyForm pojo, PropertyForm compObject)
			throws DAOInputException {
		// Nothing to do
		return;
	}

}
