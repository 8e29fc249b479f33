package com.ibm.fci.folio.extensions;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.dao.assignment.pojo.Assignment;
import com.ibm.fci.dao.assignments.AssignmentDAO;
import com.ibm.fci.dao.assignments.AssignmentsController;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.GenericType;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.folios.FolioDAO;
import com.ibm.fci.dao.generic.CFMultivaluedMap;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Assignments the workflow creates: a folio state with the property "assignmentType" gives every
 * folio that enters it an automatic assignment of that type for its assignee. A folio may take a
 * workflow action only when all its assignments are complete.
 */
public class AssignmentsExtension {

	private static final String CLS = AssignmentsExtension.class.getName();
	protected static final CFMLogger _logger = CFMLogger.getLogger(AssignmentsExtension.class.getPackage().getName());

	private static final FolioDAO folioDao = new FolioDAO();

	/**
	 * Creates the automatic assignments of the folio's current state that the folio does not have
	 * open yet.
	 */
	public void createAutomaticAssignments(Folio folio, UUID transactionId) throws DAOException, DAOInputException {
		final String METHOD_NAME = "createAutomaticAssignments";
		_logger.entering(CLS, METHOD_NAME, new Object[] { folio, transactionId });
		MultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();
		queryParms.add("augment", "State.Full");
		Folio stored = folioDao.get(folio.getId(), queryParms, true, transactionId);
		if (stored.getState() != null && stored.getState().getProperties() != null) {
			List<Assignment> existing = AssignmentDAO.getByFolio(TransactionManager.getInstance().getConnection(transactionId), folio.getId());
			for (Property property : stored.getState().getProperties()) {
				if ("assignmentType".equals(property.getType().getStereotype()) && !isOpen(existing, property.getValue())) {
					Assignment assignment = new Assignment();
					assignment.setFolioId(folio.getId());
					assignment.setAssignee(stored.getAssignee());
					GenericType type = new GenericType();
					type.setStereotype(property.getValue());
					assignment.setType(type);
					assignment.setAutomatic(Boolean.TRUE);
					AssignmentsController.create(assignment, transactionId);
				}
			}
		}
		_logger.exiting(CLS, METHOD_NAME);
	}

	private static boolean isOpen(List<Assignment> assignments, String type) {
		for (Assignment assignment : assignments) {
			if (Boolean.TRUE.equals(assignment.getAutomatic()) && !Boolean.TRUE.equals(assignment.getComplete()) && assignment.getType() != null
					&& type.equals(assignment.getType().getStereotype())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether no assignment of the folio is still open.
	 */
	public boolean areAssignmentsComplete(Long folioId, UUID transactionId) throws DAOException {
		if (folioId == null) {
			return true;
		}
		for (Assignment assignment : AssignmentDAO.getByFolio(TransactionManager.getInstance().getConnection(transactionId), folioId)) {
			if (!Boolean.TRUE.equals(assignment.getComplete())) {
				return false;
			}
		}
		return true;
	}
}
