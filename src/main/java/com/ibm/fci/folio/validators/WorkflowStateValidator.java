/*
 * Validates workflow states using the shared WorkflowBaseValidator flow, identifying a state by id
 * or by stereotype. A CreateStereotypeTranslator resolves stereotypes to ids for the FOLIO_STATE
 * lookup, and a WorkflowPropertyValidator set up for state properties checks any properties a new
 * state carries. Validating a new state requires a stereotype and a name, then checks the property
 * list for uniqueness and validates each property as new. compareDeep treats states with the same
 * stereotype as duplicates, and retrieveState loads a state by its id, or by the id resolved from
 * its stereotype when no id is set.
 */
package com.ibm.fci.folio.validators;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.folio.pojo.State;
import com.ibm.fci.dao.folios.StateDAO;
import com.ibm.fci.dao.generic.CreateStereotypeTranslator;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.util.UUID;

public class WorkflowStateValidator extends WorkflowBaseValidator<State, StateDAO>
{
	
	public static final String COPYRIGHT         = "\n\nLicensed Materials - Property of Example Corp\n\nExample Product PID 5900-A0H\n\nExample Product, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";
	
	private static final String CLS = WorkflowStateValidator.class.getName();
	private static final String PKG = WorkflowStateValidator.class.getPackage().getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);
	
	/**
	 * The constructors build the translator and the property validator unless they receive them;
	 * the fourth constructor injects both.
	 */
	CreateStereotypeTranslator stereotypeTranslator;
	WorkflowPropertyValidator statePropertyValidator;
	
	public WorkflowStateValidator ()
	{
		this.dao = new StateDAO();
		this.pojoType = State.class.getSimpleName();
		this.pojoClassName = State.class.getName();
		this.stereotypeTranslator = new CreateStereotypeTranslator();
		this.statePropertyValidator = new WorkflowPropertyValidator(StereotypeLookupType.FOLIO_STATE_PROPERTY_TYPE);
	}

	public WorkflowStateValidator (StateDAO dao)
	{
		this.dao = dao;
		this.pojoType = State.class.getSimpleName();
		this.pojoClassName = State.class.getName();
		this.stereotypeTranslator = new CreateStereotypeTranslator();
		this.statePropertyValidator = new WorkflowPropertyValidator(StereotypeLookupType.FOLIO_STATE_PROPERTY_TYPE);
	}
	
	public WorkflowStateValidator (StateDAO dao, CreateStereotypeTranslator translator)
	{
		this.dao = dao;
		this.pojoType = State.class.getSimpleName();
		this.pojoClassName = State.class.getName();
		this.stereotypeTranslator = translator;
		this.statePropertyValidator = new WorkflowPropertyValidator(StereotypeLookupType.FOLIO_STATE_PROPERTY_TYPE);
	}
	
	public WorkflowStateValidator (StateDAO dao, WorkflowPropertyValidator propertyValidator, CreateStereotypeTranslator translator)
	{
		this.dao = dao;
		this.pojoType = State.class.getSimpleName();
		this.pojoClassName = State.class.getName();
		this.stereotypeTranslator = translator;
		this.statePropertyValidator = propertyValidator;
	}
		
	@Override
	protected Long getItemId(State pojo)
	{
		final String METHOD_NAME = "getItemId";
		_logger.entering(CLS,METHOD_NAME, new Object[] {pojo});		
		
		Long id = pojo.getId();
		
		_logger.exiting(CLS, METHOD_NAME, id);
		return id;
	}

	@Override
	protected void setItemId(State pojo, Long id)
	{
		final String METHOD_NAME = "setItemId";
		_logger.entering(CLS,METHOD_NAME, new Object[] {pojo});	
		
		pojo.setId(id);
		
		_logger.exiting(CLS, METHOD_NAME);
	}

	@Override
	protected String getItemStereotype(State pojo)
	{
		final String METHOD_NAME = "getItemStereotype";
		_logger.entering(CLS,METHOD_NAME, new Object[] {pojo});		
		
		String stereotype = pojo.getStereotype();
		
		_logger.exiting(CLS, METHOD_NAME, stereotype);
		return stereotype;
	}

	@Override
	public Long getIdFromStereotype(String stereotype, UUID transactionId)
			throws DAOException, DAOInputException
	{
		final String METHOD_NAME = "getIdFromStereotype";
		_logger.entering(CLS,METHOD_NAME, new Object[] {stereotype, transactionId});
		
        // Always resolves against the FOLIO_STATE lookup type, so a stereotype registered under
        // another lookup type is not found here.
        Long id = stereotypeTranslator.getIdFromStereotype(StereotypeLookupType.FOLIO_STATE, stereotype, transactionId);
        
        _logger.exiting(CLS, METHOD_NAME, id);
		return id;	
	}
	
	@Override
	protected boolean requiredNewItemAttributesSpecified(State pojo,
			boolean validate, boolean allAttributes, UUID transactionId)
			throws DAOInputException, DAOException
	{
		final String METHOD_NAME = "requiredNewItemAttributesSpecified";
		_logger.entering(CLS,METHOD_NAME, new Object[] {pojo, validate, allAttributes, transactionId});
		
		// Throwing mode checks the stereotype, then the name, then the properties. A null property
		// list is accepted. A present list is first checked for uniqueness across its entries, and
		// then each entry must pass the new-property checks, so a property with a propertyId or a
		// missing value fails the whole state.
		if (validate)
		{
			if (pojo.getStereotype() == null)
				throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_INVALID_OBJECT_DEFINITION_DETAIL, new Object[] {"stereotype", "undefined", pojoType});
			
			if (pojo.getName() == null)
				throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_INVALID_OBJECT_DEFINITION_DETAIL, new Object[] {"name", "undefined", pojoType});

			if (pojo.getProperties() != null)
			{
				statePropertyValidator.validateUnique(pojo.getProperties(), false);
				for (Property stateProperty : pojo.getProperties())
					statePropertyValidator.isValidNew(stateProperty, transactionId);
			}
			_logger.exiting(CLS, METHOD_NAME, true);
			return true;
		}
		// Outside throwing mode allAttributes is ignored and only the name decides, so a state
		// that has just a stereotype reports false.
		boolean specified = pojo.getName() != null;
		_logger.exiting(CLS, METHOD_NAME, specified);
		return specified;
	}

	@Override
	public void compareDeep(State pojo, State comparePojo)
			throws DAOInputException
	{
		final String METHOD_NAME = "compareDeep";
		_logger.entering(CLS,METHOD_NAME, new Object[] {pojo, comparePojo});
		
		// Only stereotypes are compared, so names may repeat and a state without a stereotype is
		// never reported as a duplicate. Example: two states with stereotype OPEN raise a
		// duplicate-stereotype error naming OPEN.
		if (pojo.getStereotype() != null && pojo.getStereotype().equals(comparePojo.getStereotype()))
			throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_DUPLICATE_STEREOTYPE, new Object[] {pojoType, pojo.getStereotype()});
		_logger.exiting(CLS, METHOD_NAME);
	}
	
	public State retrieveState(State state, UUID transactionId) throws DAOException, DAOInputException
	{
		final String METHOD_NAME = "retrieveState";
		_logger.entering(CLS,METHOD_NAME, new Object[] {state, transactionId});
		
		// An id takes precedence over a stereotype. When the id is null, the stereotype is first
		// translated to an id through getIdFromStereotype, and that id is then passed to the same
		// DAO read.
		if (state.getId() != null)
		{
			State returnState = dao.get(state.getId(), null, false, transactionId);
			_logger.exiting(CLS, METHOD_NAME, returnState);
        	return returnState;
		}
		else
		{
			State returnState = dao.get(getIdFromStereotype(state.getStereotype(), transactionId), null, false, transactionId);
			_logger.exiting(CLS, METHOD_NAME, returnState);
        	return returnState;
		}
	}
}
