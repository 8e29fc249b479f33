/*
 * Reads and adds annotations of fact objects and checks that a business object exists. An object
 * is named by its ObjectType stereotype value and its id. The overloads without a Connection get
 * their own connection, turn autocommit off, and commit or roll back and return it in finally.
 * getAll(Connection, ...) runs on the caller's connection. insert calls it before committing, so
 * it reads back the rows it just wrote in the same transaction.
 */
package com.ibm.fci.dao.common;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.pojo.Annotation;
import com.ibm.fci.dao.common.pojo.Annotations;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

/**
 * Reads and adds the annotations of fact objects (CFFACT.ANNOTATION, keyed by object type and
 * object id).
 */
public class AnnotationDAO extends BaseDAO {

	private static final String CLS = AnnotationDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(AnnotationDAO.class.getPackage().getName());

	/**
	 * Reads the annotations of an object on a connection of its own.
	 */
	public static Annotations getAll(ObjectType type, Long id) throws DAOException {
		String methodName = "getAll";
		Connection conn = null;
		try {
			// If getConnection throws, conn is still null when finally runs.
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			return getAll(conn, type, id);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			// Commit is true even after a failure. This path only reads.
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Reads the annotations of an object, oldest first; null when it has none.
	 */
	public static Annotations getAll(Connection conn, ObjectType type, Long id) throws DAOException {
		String methodName = "getAll";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, type, id });
		}

		Annotations annotations = new Annotations();
		PreparedStatement st = null;
		ResultSet rs = null;
		// The object type is matched by its stereotype text through an inner join, so an unknown
		// type just yields no rows. The outer join keeps annotations that have no type. Equal
		// timestamps fall back to id order.
		String query = "SELECT A.ANNOTATION_ID, T.STEREOTYPE, A.TEXT, A.TIMESTAMP FROM CFFACT.ANNOTATION A "
				+ "INNER JOIN CFFACT.OBJECT_TYPE O ON A.OBJECT_TYPE_ID = O.OBJECT_TYPE_ID "
				+ "LEFT OUTER JOIN CFFACT.ANNOTATION_TYPE T ON A.ANNOTATION_TYPE_ID = T.ANNOTATION_TYPE_ID "
				+ "WHERE O.STEREOTYPE = ? AND A.OBJECT_ID = ? ORDER BY A.TIMESTAMP, A.ANNOTATION_ID";
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setString(st, 1, type.value());
			DBManager.setLong(st, 2, id);
			rs = st.executeQuery();
			while (rs.next()) {
				int pos = 1;
				Annotation annotation = new Annotation();
				annotation.setId(DBManager.getLong(rs, pos++));
				annotation.setType(DBManager.getString(rs, pos++));
				annotation.setText(DBManager.getString(rs, pos++));
				annotation.setTimestamp(StringUtils.convertToISOFormat(DBManager.getGeneratedTimestamp(rs, pos++)));
				annotations.addAnnotation(annotation);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}

		// An object without annotations gives null, not an empty container.
		Annotations result = annotations.getAnnotation() != null ? annotations : null;
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Adds the annotations to an object in one transaction. Each annotation gets its generated id
	 * and time of entry.
	 */
	public static void insert(Annotations annotations, ObjectType type, Long id) throws DAOException, DAOInputException {
		String methodName = "insert";
		_logger.entering(CLS, methodName, new Object[] { annotations, type, id });

		// Nothing to add: returns before a connection is taken.
		if (annotations == null || annotations.getAnnotation() == null) {
			_logger.exiting(CLS, methodName);
			return;
		}

		Connection conn = null;
		boolean commit = false;
		PreparedStatement st = null;
		ResultSet rs = null;
		String query = "INSERT INTO CFFACT.ANNOTATION (OBJECT_TYPE_ID, OBJECT_ID, ANNOTATION_TYPE_ID, TEXT) VALUES (?, ?, ?, ?)";
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);

			// The object type id is looked up once and reused for every row. An unknown type is
			// refused before any insert.
			GenericTypePOJO objectType = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.OBJECT_TYPE, type.value());
			if (objectType == null) {
				throw new DAOInputException(CFReason.INVALID_OBJECT_TYPE, type.value());
			}

			_logger.fine(query);
			// TIMESTAMP is not in the column list. The statement asks for generated keys so each
			// new ANNOTATION_ID can be read after its insert.
			st = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			for (Annotation annotation : annotations.getAnnotation()) {
				// Null entries are skipped and keep no id.
				if (annotation != null) {
					Long typeId = null;
					if (annotation.getType() != null) {
						GenericTypePOJO annotationType = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.ANNOTATION_TYPE, annotation.getType());
						if (annotationType == null) {
							throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, annotation.getType(), StereotypeLookupType.ANNOTATION_TYPE.getTable());
						}
						typeId = annotationType.getId();
					}
					int pos = 1;
					DBManager.setLong(st, pos++, objectType.getId());
					DBManager.setLong(st, pos++, id);
					DBManager.setLong(st, pos++, typeId);
					DBManager.setString(st, pos++, annotation.getText());
					st.executeUpdate();
					rs = st.getGeneratedKeys();
					// If no key comes back, the annotation keeps its given id. The read-back below
					// then can match it only by that id.
					if (rs != null && rs.next()) {
						annotation.setId(DBManager.getLong(rs, 1));
					}
					// The result set is closed and set to null after each row, so finally closes
					// only one still open after a failure.
					DBManager.close(rs);
					rs = null;
				}
			}

			// Read back the times of entry the database gave the new rows.
			Annotations stored = getAll(conn, type, id);
			// Each given annotation is matched by id against every stored one. For example, 2 new
			// annotations on an object that already had 3 are each looked up among the 5 stored
			// rows. An entry with a null id never matches.
			if (stored != null) {
				for (Annotation annotation : annotations.getAnnotation()) {
					for (Annotation s : stored.getAnnotation()) {
						if (annotation != null && s.getId().equals(annotation.getId())) {
							annotation.setTimestamp(s.getTimestamp());
						}
					}
				}
			}
			// Set only after the read-back. Any exception before this, including an unknown
			// annotation type on a later entry, rolls back every row inserted by this call.
			commit = true;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
			// The result set and statement are closed before the commit or rollback, and the
			// connection is returned last.
			DBManager.commitOrRollback(conn, commit);
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName);
	}

	/**
	 * Whether the business object of this type and id exists. Types that are not business objects
	 * are refused.
	 */
	public static boolean validateBusinessObject(ObjectType type, Long id) throws DAOException, DAOInputException {
		String methodName = "validateBusinessObject";
		_logger.entering(CLS, methodName, new Object[] { type, id });

		String table = null;
		String column = null;
		// Only these seven object types map to a table and key column. Any other type is refused
		// before a connection is taken.
		switch (type) {
		case PARTY:
			table = "CFFACT.PARTY";
			column = "PARTY_ID";
			break;
		case ACCOUNT:
			table = "CFFACT.ACCOUNT";
			column = "ACCOUNT_ID";
			break;
		case EVENT:
			table = "CFFACT.EVENT";
			column = "EVENT_ID";
			break;
		case TRANSACTION:
			table = "CFFACT.TRANSACTION_RECORDS";
			column = "TRANSACTION_ID";
			break;
		case PHYSICAL_OBJECT:
			table = "CFFACT.PHYSICAL_OBJECT";
			column = "OBJECT_ID";
			break;
		case GROUP:
			table = "CFFACT.GEN_GROUP";
			column = "GROUP_ID";
			break;
		case DOCUMENTREF:
			table = "CFDOC.DOCUMENT_REF";
			column = "DOCUMENT_REF_ID";
			break;
		default:
			throw new DAOInputException(CFReason.INVALID_OBJECT_TYPE, type.value());
		}

		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			// A null id gives false without querying.
			boolean result = id != null && isExist(conn, table, column, id.longValue(), false);
			_logger.exiting(CLS, methodName, result);
			return result;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			// Commits even on failure, since only a lookup ran.
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}
	}
}
