/*
 * Validates workflow properties, which are value-and-type pairs, using the shared
 * WorkflowBaseValidator flow. The constructor chooses a state or action property DAO from the
 * lookup type, or accepts an injected DAO, and stores the type for getType. isValidNew first runs
 * the required-attribute check in throwing mode, so value and type are known to be non-null. It
 * then rejects any property that already has a propertyId. compareDeep raises a duplicate error
 * when two properties match on value, type id and property id, while the id and stereotype hooks
 * return null.
 */
package com.ibm.fci.folio.validators;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.folios.PropertyDAO;
import com.ibm.fci.dao.folios.PropertyDAOFactory;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.util.UUID;

public class WorkflowPropertyValidator extends WorkflowBaseValidator<Property, PropertyDAO>
{
	
	public static final String COPYRIGHT         = "\n\nLicensed Materials - Property of Example Corp\n\nExample Product PID 5900-A0H\n\nExample Product, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";
	
	/**
	 * CLS and the per-method name constants label every entering and exiting trace, and the logger
	 * itself is looked up by package name.
	 */
	private static final String CLS = WorkflowPropertyValidator.class.getName();
	private static final String PKG = WorkflowPropertyValidator.class.getPackage().getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);
	
	/**
	 * Holds the lookup type passed at construction, which getType returns unchanged.
	 */
	StereotypeLookupType lookupType;
	
	public WorkflowPropertyValidator (StereotypeLookupType type)
	{
		// Only the two property lookup types choose a DAO here; for any other type this
		// constructor leaves the dao field unassigned, though lookupType is still stored.
		switch (type)
		{
			case FOLIO_STATE_PROPERTY_TYPE:
			{
				this.dao = PropertyDAOFactory.getStatePropertyDAO();
				break;
			}
			case FOLIO_ACTION_PROPERTY_TYPE:
			{
				this.dao = PropertyDAOFactory.getActionPropertyDAO();
				break;
			}
		}
		this.lookupType = type;
		this.pojoType = Property.class.getSimpleName();
		this.pojoClassName = Property.class.getName();
	}

	public WorkflowPropertyValidator (PropertyDAO dao, StereotypeLookupType type)
	{
		this.dao = dao;
		this.lookupType = type;
		this.pojoType = Property.class.getSimpleName();
		this.pojoClassName = Property.class.getName();
	}
	
	/* ******************************************** BASE ABSTRACT METHODS ************************************** */
	@Override
	protected Long getItemId(Property pojo)
	{
		// This hook returns no id for a property, and the setter, stereotype and stereotype-lookup
		// hooks below likewise do nothing or return null.
		return null;
	}

	@Override
	protected void setItemId(Property pojo, Long id)
	{
	}

	@Override
	public Long getIdFromStereotype(String stereotype, UUID transactionId)
			throws DAOException, DAOInputException
	{
		return null;
	}

	@Override
	protected String getItemStereotype(Property pojo)
	{
		return null;
	}

	@Override
	public boolean isValidNew(Property pojo, UUID transactionId)
			throws DAOInputException, DAOException
	{
		final String METHOD_NAME = "isValidNew";
		_logger.entering(CLS,METHOD_NAME, new Object[] {pojo, transactionId});
		
		// Runs in throwing mode (validate true), so a missing value or type surfaces as an
		// invalid-definition error before the id check, and the boolean result can be ignored.
		requiredNewItemAttributesSpecified(pojo, true, true, transactionId);
		
		// A new property must not carry an id yet
		if (pojo.getPropertyId() != null)
			throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_OVERDEFINED_OBJECT_DEFINITION, new Object[] {pojoType, "propertyId", pojo.getPropertyId().toString()});
		
		_logger.exiting(CLS, METHOD_NAME, true);
		return true;
	}

	@Override
	protected boolean requiredNewItemAttributesSpecified(Property pojo,
			boolean validate, boolean allAttributes, UUID transactionId)
			throws DAOInputException
	{
		final String METHOD_NAME = "requiredNewItemAttributesSpecified";
		_logger.entering(CLS,METHOD_NAME, new Object[] {pojo, validate, allAttributes, transactionId});
		
		// With validate set, each missing attribute throws, value first and then type, so a
		// property missing both reports only value. Without validate the method only reports:
		// allAttributes asks whether both are set, otherwise whether at least one is.
		if (validate)
		{
			if (pojo.getValue() == null)
				throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_INVALID_OBJECT_DEFINITION_DETAIL, new Object[] {"value", "undefined", pojoType});
			if (pojo.getType() == null)
				throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_INVALID_OBJECT_DEFINITION_DETAIL, new Object[] {"typeId", "undefined", pojoType});
			_logger.exiting(CLS, METHOD_NAME, true);
			return true;
		}
		if (allAttributes)
		{
			boolean all = pojo.getValue() != null && pojo.getType() != null;
			_logger.exiting(CLS, METHOD_NAME, all);
			return all;
		}
		else
		{
			boolean some = pojo.getValue() != null || pojo.getType() != null;
			_logger.exiting(CLS, METHOD_NAME, some);
			return some;
		}
	}

	@Override
	public void compareDeep(Property pojo, Property comparePojo)
			throws DAOInputException
	{
		final String METHOD_NAME = "compareDeep";
		_logger.entering(CLS,METHOD_NAME, new Object[] {pojo, comparePojo});
		
		// Both properties need a value and a type here, which isValidNew ensures for new
		// properties.
		Boolean sameValues = pojo.getValue().equals(comparePojo.getValue());
	    // Type ids count as equal only when both are present and hold the same number; a missing
	    // id on either side makes the types differ.
	    Boolean sameType = pojo.getType().getId() != null && comparePojo.getType().getId() != null ? pojo.getType().getId().longValue() == comparePojo.getType().getId().longValue() : false; 
	    // If either propertyId is null the references are compared, so two nulls match and one
	    // null against a number does not; otherwise the numeric values are compared. Example:
	    // equal values, both type ids 5 and both property ids null give a duplicate error, but
	    // giving one side property id 7 makes sameAction false and no error is raised.
	    Boolean sameAction = pojo.getPropertyId() == null || comparePojo.getPropertyId() == null ? pojo.getPropertyId() == comparePojo.getPropertyId() : pojo.getPropertyId().longValue() == comparePojo.getPropertyId().longValue();
	    
	    if (sameValues && sameType && sameAction)
                throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_DUPLICATE_OBJECT, new Object[] { pojoType });
	    
	    _logger.exiting(CLS, METHOD_NAME);
	}
	
	public StereotypeLookupType getType()
	{
		return lookupType;
	}
}
