package com.ibm.fci.dao.common;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.G11NUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.common.pojo.ObjectReferenceType;
import com.ibm.fci.dao.common.pojo.ObjectReferences;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.TypedObjectReference;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.logging.Level;

/**
 * Reads and replaces the typed links between fact objects held in the link tables that
 * ObjectReferenceType names. The owner's id is in the type's key column and the referenced
 * object's id in its objectKey column. A reflexive link table (party to party, ...) is read from
 * both ends: a reference is marked source when the owner is the link's source (SRC_ column).
 */
public class GenericRelationshipDAO extends BaseDAO {

	private static final String CLS = GenericRelationshipDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(GenericRelationshipDAO.class.getPackage().getName());

	/**
	 * Reads the references of an owner on a connection of its own.
	 */
	public static ObjectReferences getAll(ObjectReferenceType type, Long id) throws DAOException {
		String methodName = "getAll";
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			return getAll(conn, type, id);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Reads the references of the owner with this id; null when it has none.
	 */
	public static ObjectReferences getAll(Connection conn, ObjectReferenceType type, Long id) throws DAOException {
		String methodName = "getAll";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, type, id });
		}

		ObjectReferences result = new ObjectReferences();
		read(conn, type, id, type.getObjectKey(), type.getKey(), type.isReflexive() ? Boolean.FALSE : null, result);
		if (type.isReflexive()) {
			read(conn, type, id, type.getKey(), type.getObjectKey(), Boolean.TRUE, result);
		}
		if (result.getObjectReferences() == null) {
			result = null;
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	private static void read(Connection conn, ObjectReferenceType type, Long id, String refColumn, String ownerColumn, Boolean source,
			ObjectReferences result) throws DAOException {
		String methodName = "read";
		String query = "SELECT R." + refColumn + ", L.STEREOTYPE FROM " + type.getTableName() + " R LEFT OUTER JOIN "
				+ type.getLookupTable() + " L ON R." + type.getTypeKey() + " = L." + type.getLookupType().getIdString()
				+ " WHERE R." + ownerColumn + " = ?";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, id);
			rs = st.executeQuery();
			while (rs.next()) {
				TypedObjectReference ref = new TypedObjectReference();
				ref.setObjectReference(new ObjectRef(DBManager.getLong(rs, 1), type.getObjectType()));
				Stereotype referenceType = new Stereotype(type.getLookupType());
				referenceType.setValue(DBManager.getString(rs, 2));
				ref.setReferenceType(referenceType);
				ref.setSource(source);
				result.add(ref);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
	}

	/**
	 * Replaces all references of the owner with the given ones (none when null). Each reference
	 * names the referenced object's id and a link type stereotype of the type's lookup table.
	 */
	public static void replace(Connection conn, ULocale locale, ObjectReferenceType type, Long id, ObjectReferences references)
			throws DAOException, DAOInputException {
		String methodName = "replace";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, type, id, references });
		}

		deleteAll(conn, type.getTableName(), type.getKey(), id);
		if (type.isReflexive()) {
			deleteAll(conn, type.getTableName(), type.getObjectKey(), id);
		}

		if (references != null && references.getObjectReferences() != null) {
			PreparedStatement st = null;
			String query = "INSERT INTO " + type.getTableName() + " (" + type.getKey() + ", " + type.getObjectKey() + ", "
					+ type.getTypeKey() + ") VALUES (?, ?, ?)";
			try {
				_logger.fine(query);
				st = conn.prepareStatement(query);
				for (TypedObjectReference ref : references.getObjectReferences()) {
					if (ref == null) {
						continue;
					}
					if (ref.getObjectReference() == null || ref.getObjectReference().getObjectID() == null) {
						throw new DAOInputException(CFReason.MISSING_OBJECT_ID, G11NUtils.getMessage(locale, type.getObjectTypeString()));
					}
					Long typeId = null;
					if (ref.getReferenceType() != null && ref.getReferenceType().getValue() != null) {
						GenericTypePOJO pojo = GenericTypeDAO.getByStereotype(conn, type.getLookupType(), ref.getReferenceType().getValue());
						if (pojo == null) {
							throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, ref.getReferenceType().getValue(), type.getLookupTable());
						}
						typeId = pojo.getId();
					}
					// For a reflexive link the owner is the target (key column) unless the reference
					// says the owner is the source.
					boolean ownerIsSource = type.isReflexive() && Boolean.TRUE.equals(ref.getSource());
					int pos = 1;
					DBManager.setLong(st, pos++, ownerIsSource ? ref.getObjectReference().getObjectID() : id);
					DBManager.setLong(st, pos++, ownerIsSource ? id : ref.getObjectReference().getObjectID());
					DBManager.setLong(st, pos++, typeId);
					st.executeUpdate();
				}
			} catch (SQLIntegrityConstraintViolationException e) {
				Utils.logException(_logger, CLS, methodName, query, e);
				throw new DAOInputException(CFReason.DATABASE_CONSTRAINT_VIOLATION, G11NUtils.getMessage(locale, type.getObjectTypeString()));
			} catch (SQLDataException e) {
				Utils.logException(_logger, CLS, methodName, query, e);
				throw new DAOInputException(CFReason.DATABASE_INPUT_TOO_LARGE_ERROR, G11NUtils.getMessage(locale, type.getObjectTypeString()));
			} catch (SQLException e) {
				Utils.logException(_logger, CLS, methodName, query, e);
				DBManager.checkAccessFailure(e);
				throw new DAOException(CFReason.DATABASE_ERROR);
			} finally {
				DBManager.close(st);
			}
		}
		_logger.exiting(CLS, methodName);
	}
}
