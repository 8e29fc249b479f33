/*
 * Creates, changes and deletes rows of the assignment table. Each public method runs its SQL
 * through FolioBaseDAO.execute with a Work callback that receives the connection. The type and
 * priority names are turned into lookup ids on that same connection before they are bound. After a
 * create or an update, the row is read back with AssignmentDAO.get, so the caller gets what was
 * stored rather than its own input. Only create accepts a caller's transaction id;
 * updateAssignment and deleteAssignment pass null.
 */
package com.ibm.fci.dao.assignments;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.assignment.pojo.Assignment;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folios.FolioBaseDAO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/**
 * Creates, changes and deletes assignments (CFFOLIO.ASSIGNMENT), each in a transaction of its own.
 * Assignments created automatically for a folio cannot be deleted, and only the requester may delete
 * an assignment.
 */
public class AssignmentsController {

	private static final String CLS = AssignmentsController.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(AssignmentsController.class.getPackage().getName());

	/**
	 * Creates an ad hoc assignment requested by the given user and returns it as stored.
	 */
	public static Assignment createAssignment(ULocale locale, Assignment assignment, String requester) throws DAOException, DAOInputException {
		final String methodName = "createAssignment";
		_logger.entering(CLS, methodName, new Object[] { assignment, requester });
		// The assignee is checked before the requester and automatic flag are set, so a rejected
		// call leaves the caller's object untouched.
		if (assignment.getAssignee() == null || assignment.getAssignee().isEmpty()) {
			throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE, "assignee", "undefined");
		}
		// Any requester already in the object is overwritten, and automatic is forced to false.
		// Together these are what let deleteAssignment later accept a delete from this same user.
		assignment.setRequester(requester);
		assignment.setAutomatic(Boolean.FALSE);
		Long id = create(assignment, null);
		// The row is read again in the caller's locale instead of returning the input object.
		Assignment created = AssignmentDAO.get(locale, id);
		_logger.exiting(CLS, methodName, created);
		return created;
	}

	/**
	 * Inserts the assignment in the given transaction (its own when null) and returns the new id.
	 */
	public static Long create(final Assignment assignment, UUID transactionId) throws DAOException, DAOInputException {
		final String methodName = "create";
		final String sql = "INSERT INTO CFFOLIO.ASSIGNMENT (FOLIO_ID, ASSIGNEE, REQUESTER, DESCRIPTION, ASSIGNMENT_TYPE_ID, ASSIGNMENT_PRIORITY_TYPE_ID,"
				+ " DUE_TIMESTAMP, IS_COMPLETE, IS_READ, IS_AUTOMATIC) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		return FolioBaseDAO.execute(methodName, transactionId, new FolioBaseDAO.Work<Long>() {
			public Long run(Connection conn) throws SQLException, DAOException, DAOInputException {
				PreparedStatement ps = null;
				ResultSet keys = null;
				try {
					// RETURN_GENERATED_KEYS is needed because the new id is read from the
					// generated-keys result set below.
					ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
					ps.setObject(1, assignment.getFolioId());
					ps.setObject(2, assignment.getAssignee());
					ps.setObject(3, assignment.getRequester());
					ps.setObject(4, assignment.getDescription());
					ps.setObject(5, FolioBaseDAO.resolveId(conn, StereotypeLookupType.ASSIGNMENT_TYPE, assignment.getType()));
					ps.setObject(6, FolioBaseDAO.resolveId(conn, StereotypeLookupType.ASSIGNMENT_PRIORITY_TYPE, assignment.getPriority()));
					ps.setObject(7, assignment.getDueTimestamp());
					// Boolean.TRUE.equals turns a null flag into false, so an assignment built
					// without complete, read or automatic is stored with all three false.
					ps.setBoolean(8, Boolean.TRUE.equals(assignment.getComplete()));
					ps.setBoolean(9, Boolean.TRUE.equals(assignment.getRead()));
					ps.setBoolean(10, Boolean.TRUE.equals(assignment.getAutomatic()));
					ps.executeUpdate();
					keys = ps.getGeneratedKeys();
					keys.next();
					return keys.getLong(1);
				} finally {
					// The keys result set is closed before the statement that produced it.
					DBManager.close(keys);
					DBManager.close(ps);
				}
			}
		});
	}

	/**
	 * Changes the assignee, description, type, priority and due time the given assignment holds, and
	 * the read and complete flags that are given. The folio of an assignment cannot be changed.
	 * Returns the changed assignment, or null when there is none with this id.
	 */
	public static Assignment updateAssignment(ULocale locale, final Long id, final Assignment assignment, final Boolean read, final Boolean complete)
			throws DAOException, DAOInputException {
		final String methodName = "updateAssignment";
		_logger.entering(CLS, methodName, new Object[] { id, assignment, read, complete });
		// A missing id gives null to the caller rather than an exception. deleteAssignment treats
		// the same case as an error.
		Assignment existing = AssignmentDAO.get(locale, id);
		if (existing == null) {
			_logger.exiting(CLS, methodName);
			return null;
		}
		// The folio is refused only when a non-null folio id differs from the stored one. For
		// example, stored folio 5 with given 5 or null passes, while given 7 throws
		// NO_CHANGE_FOLIO.
		if (assignment != null && assignment.getFolioId() != null && !assignment.getFolioId().equals(existing.getFolioId())) {
			throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_ASSIGNMENT_NO_CHANGE_FOLIO, id);
		}
		// A null assignment becomes an empty one, so a call can change just the read or complete
		// flags without building an object.
		final Assignment changes = assignment == null ? new Assignment() : assignment;
		FolioBaseDAO.execute(methodName, null, new FolioBaseDAO.Work<Integer>() {
			public Integer run(Connection conn) throws SQLException, DAOException, DAOInputException {
				PreparedStatement ps = null;
				try {
					// Each COALESCE keeps the stored column when its parameter is null, so a null
					// field means "leave as is" and no column can be cleared to null here.
					// TIMESTAMP is refreshed on every call.
					ps = conn.prepareStatement("UPDATE CFFOLIO.ASSIGNMENT SET ASSIGNEE = COALESCE(?, ASSIGNEE), DESCRIPTION = COALESCE(?, DESCRIPTION),"
							+ " ASSIGNMENT_TYPE_ID = COALESCE(?, ASSIGNMENT_TYPE_ID), ASSIGNMENT_PRIORITY_TYPE_ID = COALESCE(?, ASSIGNMENT_PRIORITY_TYPE_ID),"
							+ " DUE_TIMESTAMP = COALESCE(?, DUE_TIMESTAMP), IS_READ = COALESCE(?, IS_READ), IS_COMPLETE = COALESCE(?, IS_COMPLETE),"
							+ " TIMESTAMP = CURRENT_TIMESTAMP WHERE ASSIGNMENT_ID = ?");
					ps.setObject(1, changes.getAssignee());
					ps.setObject(2, changes.getDescription());
					ps.setObject(3, FolioBaseDAO.resolveId(conn, StereotypeLookupType.ASSIGNMENT_TYPE, changes.getType()));
					ps.setObject(4, FolioBaseDAO.resolveId(conn, StereotypeLookupType.ASSIGNMENT_PRIORITY_TYPE, changes.getPriority()));
					ps.setObject(5, changes.getDueTimestamp());
					// The flags are bound as objects, not with setBoolean, so a null read or
					// complete keeps the stored value through COALESCE.
					ps.setObject(6, read);
					ps.setObject(7, complete);
					ps.setObject(8, id);
					return ps.executeUpdate();
				} finally {
					DBManager.close(ps);
				}
			}
		});
		// The changed row is read again, so the result holds the resolved type and priority and
		// the new TIMESTAMP.
		Assignment updated = AssignmentDAO.get(locale, id);
		_logger.exiting(CLS, methodName, updated);
		return updated;
	}

	/**
	 * Deletes an ad hoc assignment at the request of the user who asked for it.
	 */
	public static void deleteAssignment(ULocale locale, final Long id, String user) throws DAOException, DAOInputException {
		final String methodName = "deleteAssignment";
		_logger.entering(CLS, methodName, new Object[] { id, user });
		// Checks run in this order: the row exists, it is not automatic, and the user is its
		// requester. A row with a null requester can never be deleted here.
		Assignment existing = AssignmentDAO.get(locale, id);
		if (existing == null) {
			throw new DAOInputException(CFReason.BASE_INVALID_OBJECT, String.valueOf(id));
		}
		if (Boolean.TRUE.equals(existing.getAutomatic())) {
			throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_ASSIGNMENT_DELETE_AUTO_ASSIGN_FAILURE, id);
		}
		// The requester is compared with String.equals, so the match is exact and case-sensitive.
		if (existing.getRequester() == null || !existing.getRequester().equals(user)) {
			throw new DAOInputException(CFReason.FOLIO_MANAGEMENT_ASSIGNMENT_DELETE_AUTH_FAILURE, id, user);
		}
		FolioBaseDAO.execute(methodName, null, new FolioBaseDAO.Work<Integer>() {
			public Integer run(Connection conn) throws SQLException {
				PreparedStatement ps = null;
				try {
					ps = conn.prepareStatement("DELETE FROM CFFOLIO.ASSIGNMENT WHERE ASSIGNMENT_ID = ?");
					ps.setObject(1, id);
					return ps.executeUpdate();
				} finally {
					DBManager.close(ps);
				}
			}
		});
		_logger.exiting(CLS, methodName);
	}
}
