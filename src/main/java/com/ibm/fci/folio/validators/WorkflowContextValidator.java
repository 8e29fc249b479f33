/*
 * Adapts the generic workflow validator to context records held as GenericType objects. The
 * constructors set the inherited dao, pojoType "Context" and pojoClassName, plus a stereotype
 * translator. The overrides read and set the id, read the stereotype, resolve stereotypes under
 * the FRAUD_ASSESSMENT_CONTEXT lookup and check the required fields of a new context. Unlike the
 * basket and property type validators, its compareDeep does nothing, so this class never raises a
 * duplicate-stereotype error.
 */
package com.ibm.fci.folio.validators;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.GenericType;
import com.ibm.fci.dao.folios.GenericTypeDAO;
import com.ibm.fci.dao.folios.GenericTypeDAOFactory;
import com.ibm.fci.dao.generic.CreateStereotypeTranslator;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.util.UUID;

public class WorkflowContextValidator extends WorkflowBaseValidator<GenericType,GenericTypeDAO>{
	
	// Class Name
	private static final String CLS = WorkflowContextValidator.class.getName();
	// Package Name
	private static final String PKG = WorkflowContextValidator.class.getPackage().getName();
	// Logger
	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

    // CreateStereotypeTranslator
    CreateStereotypeTranslator stereotypeTranslator;

	/**
	 * Default constructor
	 */
	public WorkflowContextValidator () {
		// The default DAO is the context DAO from GenericTypeDAOFactory. The other two
		// constructors use the DAO they are given instead, and the three-argument one also uses
		// the given translator.
		dao = GenericTypeDAOFactory.getContextDAO();
		pojoType = "Context";
		pojoClassName = GenericType.class.getName();
		stereotypeTranslator = new CreateStereotypeTranslator();
	}
	
	

	public WorkflowContextValidator(GenericTypeDAO dao) {
		this.dao = dao;
		pojoType = "Context";
		pojoClassName = GenericType.class.getName();
		stereotypeTranslator = new CreateStereotypeTranslator();
	}
	
	public WorkflowContextValidator(GenericTypeDAO dao, CreateStereotypeTranslator translator) {
		this.dao = dao;
		pojoType = "Context";
		pojoClassName = GenericType.class.getName();
		stereotypeTranslator = translator;
	}

	@Override
	protected Long getItemId(GenericType pojo) {
		final String METHOD_NAME = "getItemId";
		_logger.entering(CLS, METHOD_NAME, new Object[] { pojo });
		Long id = pojo.getId();
		_logger.exiting(CLS, METHOD_NAME, id);
		return id;
	}

	@Override
	protected void setItemId(GenericType pojo, Long id) {
		final String METHOD_NAME = "setItemId";
		_logger.entering(CLS, METHOD_NAME, new Object[] { pojo });
		pojo.setId(id);
		_logger.exiting(CLS, METHOD_NAME);
	}

	@Override
	protected String getItemStereotype(GenericType pojo) {
		final String METHOD_NAME = "getItemStereotype";
		_logger.entering(CLS, METHOD_NAME, new Object[] { pojo });
		String stereotype = pojo.getStereotype();
		_logger.exiting(CLS, METHOD_NAME, stereotype);
		return stereotype;
	}

	@Override
	public Long getIdFromStereotype(String stereotype, UUID transactionID) throws DAOException, DAOInputException {
		final String METHOD_NAME = "getIdFromStereotype";
		_logger.entering(CLS, METHOD_NAME, new Object[] { stereotype, transactionID });
		// Stereotypes are resolved under the FRAUD_ASSESSMENT_CONTEXT lookup type, which is how
		// the shared translator class is pointed at contexts rather than baskets or forms.
		Long id = stereotypeTranslator.getIdFromStereotype(StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, stereotype, transactionID);
		_logger.exiting(CLS, METHOD_NAME, id);
		return id;
	}

	@Override
	protected boolean requiredNewItemAttributesSpecified(GenericType pojo, boolean throwException, boolean all,
			UUID transactionID) throws DAOInputException {
		final String METHOD_NAME = "requiredNewItemAttributesSpecified";
		_logger.entering(CLS, METHOD_NAME, new Object[] { pojo, throwException, all, transactionID });
		// With throwException set, the stereotype is checked before the name, so a context missing
		// both reports {"stereotype","undefined","Context"}. Once both checks pass, the method
		// returns true.
		if (throwException) {
		    if (pojo.getStereotype() == null) {
		        Object strs[] = {"stereotype","undefined",pojoType};
		        throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_INVALID_OBJECT_DEFINITION_DETAIL, strs);
		    }	            
		    if (pojo.getName() == null) {
		        Object strs[] = {"name","undefined",pojoType};
		        throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_INVALID_OBJECT_DEFINITION_DETAIL, strs);
		    }
			_logger.exiting(CLS, METHOD_NAME, true);
			return true;
		} else {
			// In the non-throwing branch, only a non-null name decides the answer; all and the
			// stereotype play no part.
			boolean retval = false;
			// name not null?
			retval = (pojo.getName() != null) ? true : false;
			// return if attributes are valid
			_logger.exiting(CLS, METHOD_NAME, retval);
			return retval;
		}
	}

	/**
	 * Left empty, so two contexts with the same stereotype pass this step. Neither argument is
	 * read, so null arguments cause no failure here.
	 */
	@Override
	public void compareDeep(GenericType pojo, GenericType compObject) throws DAOInputException {
		// Nothing to do
		return;
	}

}
