/*
 * The constructor supplies the generic validator with the action DAO and the type names. The class
 * then adds the action-specific hooks: id and stereotype access, id lookup by stereotype through
 * CreateStereotypeTranslator, the attributes a new action needs, and duplicate detection by
 * stereotype. The two contains methods let callers match actions from another list by id or by
 * stereotype.
 */
package com.ibm.fci.folio.validators;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.Action;
import com.ibm.fci.dao.folios.ActionDAO;
import com.ibm.fci.dao.generic.CreateStereotypeTranslator;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.util.List;
import java.util.UUID;

/**
 * Validates the actions of a workflow definition. A new action needs a stereotype and a name.
 */
public class WorkflowActionValidator extends WorkflowBaseValidator<Action, ActionDAO> {

	CreateStereotypeTranslator stereotypeTranslator;

	public WorkflowActionValidator() {
		dao = new ActionDAO();
		pojoType = Action.class.getSimpleName();
		pojoClassName = Action.class.getName();
		stereotypeTranslator = new CreateStereotypeTranslator();
	}

	@Override
	protected Long getItemId(Action pojo) {
		return pojo.getId();
	}

	@Override
	protected void setItemId(Action pojo, Long id) {
		pojo.setId(id);
	}

	@Override
	protected String getItemStereotype(Action pojo) {
		return pojo.getStereotype();
	}

	@Override
	public Long getIdFromStereotype(String stereotype, UUID transactionId) throws DAOException, DAOInputException {
		return stereotypeTranslator.getIdFromStereotype(StereotypeLookupType.FOLIO_ACTION, stereotype, transactionId);
	}

	@Override
	protected boolean requiredNewItemAttributesSpecified(Action pojo, boolean validate, boolean all, UUID transactionId) throws DAOInputException {
		// In validate mode the stereotype is checked before the name, and a missing one throws.
		// Otherwise only the name decides the result, and the all flag plays no part.
		if (validate) {
			if (pojo.getStereotype() == null) {
				throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_INVALID_OBJECT_DEFINITION_DETAIL, "stereotype", "undefined", pojoType);
			}
			if (pojo.getName() == null) {
				throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_INVALID_OBJECT_DEFINITION_DETAIL, "name", "undefined", pojoType);
			}
			return true;
		}
		return pojo.getName() != null;
	}

	@Override
	public void compareDeep(Action pojo, Action compObject) throws DAOInputException {
		// Two actions clash only when the first has a stereotype equal to the second's; actions
		// without a stereotype never clash here.
		if (pojo.getStereotype() != null && pojo.getStereotype().equals(compObject.getStereotype())) {
			throw new DAOInputException(CFReason.WORKFLOW_MANAGEMENT_DUPLICATE_STEREOTYPE, pojoType, pojo.getStereotype());
		}
	}

	public boolean containsById(List<Action> actions, Long id) {
		if (actions != null) {
			for (Action action : actions) {
				// Compared with id.equals, so a listed action with a null id never matches.
				if (id.equals(action.getId())) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean containsByStereotype(List<Action> actions, String stereotype) {
		if (actions != null) {
			for (Action action : actions) {
				// A listed action with a null stereotype never matches.
				if (stereotype.equals(action.getStereotype())) {
					return true;
				}
			}
		}
		return false;
	}
}
