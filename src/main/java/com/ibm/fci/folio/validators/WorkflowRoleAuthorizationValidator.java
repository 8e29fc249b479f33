/*
 * Validates role authorizations, each granting or denying a role on a workflow action, using the
 * shared WorkflowBaseValidator flow. It holds a WorkflowActionValidator, built by default or
 * injected, which isValidNew uses to confirm that the authorization's action appears in a list of
 * actions supplied by the caller. The id hooks read and write the pojo's own id, while the
 * stereotype hooks return null. compareDeep flags duplicates by role, allowed flag and action, and
 * retrieveRoleAuthorization reloads a record by id through the DAO.
 */
package com.ibm.fci.folio.validators;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.folio.pojo.Action;
import com.ibm.fci.dao.folio.pojo.RoleAuthorization;
import com.ibm.fci.dao.folios.RoleAuthorizationDAO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.util.List;
import java.util.UUID;

public class WorkflowRoleAuthorizationValidator extends WorkflowBaseValidator<RoleAuthorization, RoleAuthorizationDAO>
{
	
	public static final String COPYRIGHT         = "\n\nLicensed Materials - Property of Example Corp\n\nExample Product PID 5900-A0H\n\nExample Product, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";
	
	private static final String CLS = WorkflowRoleAuthorizationValidator.class.getName();
	private static final String PKG = WorkflowRoleAuthorizationValidator.class.getPackage().getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);
	
	/**
	 * Used only for the action membership checks in isValidNew; the first two constructors create
	 * a fresh one and the third accepts one from the caller.
	 */
	protected WorkflowActionValidator actionValidator;
	
	
	public WorkflowRoleAuthorizationValidator ()
	{
		// The default constructor builds its own DAO, whereas the other constructors let callers
		// supply one.
		this.dao = new RoleAuthorizationDAO();
		this.actionValidator = new WorkflowActionValidator();
		this.pojoType = RoleAuthorization.class.getSimpleName();
		this.pojoClassName = RoleAuthorization.class.getName();
	}

	public WorkflowRoleAuthorizationValidator (RoleAuthorizationDAO dao)
	{
		this.dao = dao;
		this.actionValidator = new WorkflowActionValidator();
		this.pojoType = RoleAuthorization.class.getSimpleName();
		this.pojoClassName = RoleAuthorization.class.getName();
	}
	
	public WorkflowRoleAuthorizationValidator (RoleAuthorizationDAO dao, WorkflowActionValidator actionValidator)
	{
		this.dao = dao;
		this.actionValidator = actionValidator;
		this.pojoType = RoleAuthorization.class.getSimpleName();
		this.pojoClassName = RoleAuthorization.class.getName();
	}
	
	/* ******************************************** BASE ABSTRACT METHODS ************************************** */
	
	@Override
	protected Long getItemId(RoleAuthorization pojo)
	{
		final String METHOD_NAME = "getItemId";
		_logger.entering(CLS,METHOD_NAME, new Object[] {pojo});		
		
		// Reads the id directly from the pojo; setItemId below writes it back through the matching
		// setter.
		Long id = pojo.getId();
		
		_logger.exiting(CLS, METHOD_NAME, id);
		return id;
	}

	@Override
	protected void setItemId(RoleAuthorization pojo, Long id)
	{
		final String METHOD_NAME = "setItemId";
		_logger.entering(CLS,METHOD_NAME, new Object[] {pojo});	
		
		pojo.setId(id);
		
		_logger.exiting(CLS, METHOD_NAME);
	}

	@Override
	protected String getItemStereotype(RoleAuthorization pojo)
	{
		// Role authorizations expose no stereotype here, and getIdFromStereotype below likewise
		// returns null.
		return null;
	}

	@Override
	public Long getIdFromStereotype(String stereotype, UUID transactionId)
			throws DAOException, DAOInputException
	{
		return null;
	}

	@Override
	protected boolean requiredNewItemAttributesSpecified(
			RoleAuthorization pojo, boolean validate, boolean allAttributes, UUID transactionId)
			throws DAOInputException
	{
		final String METHOD_NAME = "requiredNewItemAttributesSpecified";
		_logger.entering(CLS,METHOD_NAME, new Object[] {pojo, validate, allAttributes, transactionId});
		
		// In throwing mode the checks run allowed, then action, then role, so only the first
		// missing attribute is reported. Without validate, allAttributes chooses between requiring
		// all three to be set and requiring at least one.
		if (validate)
		{
			if (pojo.getAllowed() == null)
				throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_INVALID_OBJECT_DEFINITION_DETAIL, new Object[] {"allowed", "undefined", pojoType});

			if (pojo.getAction() == null)
				throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_INVALID_OBJECT_DEFINITION_DETAIL, new Object[] {"actionId", "undefined", pojoType});

			if (pojo.getRole() == null)
				throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_INVALID_OBJECT_DEFINITION_DETAIL, new Object[] {"role", "undefined", pojoType});

			_logger.exiting(CLS, METHOD_NAME, true);
			return true;
		}
		if (allAttributes)
		{
			boolean all = pojo.getAllowed() != null && pojo.getAction() != null && pojo.getRole() != null;
			_logger.exiting(CLS, METHOD_NAME, all);
			return all;
		}
		else
		{
			boolean some = pojo.getAllowed() != null || pojo.getAction() != null || pojo.getRole() != null;
			_logger.exiting(CLS, METHOD_NAME, some);
			return some;
		}
	}

	@Override
	public void compareDeep(RoleAuthorization pojo,
			RoleAuthorization comparePojo) throws DAOInputException
	{
		final String METHOD_NAME = "compareDeep";
		_logger.entering(CLS,METHOD_NAME, new Object[] {pojo, comparePojo});
		
		// Both authorizations need a role and an action, as the throwing required-attribute check
		// ensures for new ones.
		String compareRole = comparePojo.getRole();
		Boolean compareAllowed = comparePojo.getAllowed();
		// Actions match by id when both ids are present and numerically equal, or by stereotype
		// when both stereotypes are present and equal; a missing value on either side makes that
		// test false.
		Boolean identicalActionsById = pojo.getAction().getId() != null  &&  comparePojo.getAction().getId() != null ? pojo.getAction().getId().longValue() == comparePojo.getAction().getId().longValue() : false;
		Boolean identicalActionsBySt = pojo.getAction().getStereotype() != null && comparePojo.getAction().getStereotype() != null ? pojo.getAction().getStereotype().equals(comparePojo.getAction().getStereotype()) : false;
		
		// Example: two authorizations for role reviewer, both with allowed true, whose actions
		// share id 12 are duplicates even if their stereotypes differ; setting allowed to false on
		// one side avoids the error.
		if (compareRole.equals(pojo.getRole()) && compareAllowed == pojo.getAllowed() && (identicalActionsById || identicalActionsBySt))
			throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_DUPLICATE_OBJECT, new Object[] {pojoType});
	    
	    _logger.exiting(CLS, METHOD_NAME);
	}
	
	/* *************************************** ROLE AUTHORIZATION-SPECIFIC METHODS ******************************************* */
	
	public boolean isValidNew (RoleAuthorization roleAuthorization, List<Action> actions, UUID transactionId)
			throws DAOInputException, DAOException
	{
		final String METHOD_NAME = "isValidNew";
		_logger.entering(CLS,METHOD_NAME, new Object[] {roleAuthorization, actions, transactionId});
		
		// First ensure required object attributes are specified
		requiredNewItemAttributesSpecified(roleAuthorization, true, true, transactionId);
		
		// Now ensure the action is among the given actions
		if (roleAuthorization.getAction().getId() != null)
		{
			// An action id takes precedence, and the stereotype is consulted only when the id is
			// null; if both are null no membership check runs and the authorization is accepted.
			// getAction() cannot be null here because the throwing required-attribute check above
			// rejects that case first.
			if (!actionValidator.containsById(actions, roleAuthorization.getAction().getId()))
				throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_INCONSISTENT_OBJECT, new Object[] {pojoType, Action.class.getSimpleName(), roleAuthorization.getAction().getId()});
		}
		else if (roleAuthorization.getAction().getStereotype() != null)
		{
			// Reached only when the action has no id; an unknown stereotype raises an
			// inconsistent-object error that names the stereotype.
			if (!actionValidator.containsByStereotype(actions, roleAuthorization.getAction().getStereotype()))
				throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_INCONSISTENT_OBJECT, new Object[] {pojoType, Action.class.getSimpleName(), roleAuthorization.getAction().getStereotype()});
		}
		_logger.exiting(CLS, METHOD_NAME, true);
		return true;
	}
	
	public RoleAuthorization retrieveRoleAuthorization (RoleAuthorization roleAuthorization, UUID transactionId)
			throws DAOException, DAOInputException
	{
		final String METHOD_NAME = "retrieveRoleAuthorization";
		_logger.entering(CLS,METHOD_NAME, new Object[] {roleAuthorization, transactionId});
		
        // Only the argument's id is used for the lookup; the returned object is whatever the DAO
        // yields for that id, not the argument itself.
        RoleAuthorization returnRoleAuthorization = dao.get(roleAuthorization.getId(), null, false, transactionId);
        
        _logger.exiting(CLS, METHOD_NAME, returnRoleAuthorization);
        return returnRoleAuthorization;
	}
}
