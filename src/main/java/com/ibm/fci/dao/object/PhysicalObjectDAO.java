/*
 * Reads and writes physical objects together with the rows hanging off them. On reads, the public
 * get overloads open a connection or take the caller's and go through get(conn, ...). That method
 * selects the object row with BASE_SELECT and then loads child data through other DAOs, adding the
 * heavier links only for a full object. On writes, insertOrUpdate(locale, obj) retries remote-key
 * races inside one transaction. It calls insertOrUpdate(conn, ...), which chooses between insert
 * and update, writes child rows and reads the stored object back, and which uses the private row
 * writer. The methods here that take a connection neither commit it nor return it.
 */
package com.ibm.fci.dao.object;

import com.ibm.fci.CFConstants;
import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.G11NUtils;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.AnnotationDAO;
import com.ibm.fci.dao.common.BaseDAO;
import com.ibm.fci.dao.common.FraudAssessmentDAO;
import com.ibm.fci.dao.common.GenericRelationshipDAO;
import com.ibm.fci.dao.common.PropertyDAO;
import com.ibm.fci.dao.common.RemoteKeyReferenceDAO;
import com.ibm.fci.dao.common.SpatialLocationDAO;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.common.pojo.ObjectReferenceType;
import com.ibm.fci.dao.common.pojo.PropertyType;
import com.ibm.fci.dao.common.pojo.RemoteKeyReference;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.data_import.SystemRefDAO;
import com.ibm.fci.dao.data_import.pojo.SystemRefPOJO;
import com.ibm.fci.dao.object.pojo.PhysicalObject;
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
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * DAO for physical objects (CFFACT.PHYSICAL_OBJECT). The core object carries the object row, its
 * properties, remote key, latest fraud assessments and locations; the full object adds the
 * objects, parties, accounts, events and transactions linked to it, annotations and folio
 * references.
 */
public class PhysicalObjectDAO extends BaseDAO {

	private static final String CLS = PhysicalObjectDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(PhysicalObjectDAO.class.getPackage().getName());
	/**
	 * Message key that G11NUtils resolves to the localized object-type name shown in
	 * constraint-violation and input-too-large errors.
	 */
	private static final String OBJECT_TYPE_STRING = "OBJECT_TYPE_PHYSICAL_OBJECT";

	/**
	 * Left outer joins keep an object without a type, make, model or color, and those columns come
	 * back null. The column order is id, name, description, type, make, model, color, timestamp,
	 * and the pos++ reads in get(conn, ...) depend on it.
	 */
	private static final String BASE_SELECT = "SELECT A.OBJECT_ID, A.NAME, A.DESCRIPTION, T.STEREOTYPE, MK.STEREOTYPE, MD.STEREOTYPE, C.STEREOTYPE, "
			+ "A.TIMESTAMP FROM CFFACT.PHYSICAL_OBJECT A "
			+ "LEFT OUTER JOIN CFFACT.PHYSICAL_OBJECT_TYPE T ON A.PHYSICAL_OBJECT_TYPE_ID = T.PHYSICAL_OBJECT_TYPE_ID "
			+ "LEFT OUTER JOIN CFFACT.PHYSICAL_OBJECT_MAKE MK ON A.PHYSICAL_OBJECT_MAKE_ID = MK.PHYSICAL_OBJECT_MAKE_ID "
			+ "LEFT OUTER JOIN CFFACT.PHYSICAL_OBJECT_MODEL MD ON A.PHYSICAL_OBJECT_MODEL_ID = MD.PHYSICAL_OBJECT_MODEL_ID "
			+ "LEFT OUTER JOIN CFFACT.PHYSICAL_OBJECT_COLOR C ON A.PHYSICAL_OBJECT_COLOR_ID = C.PHYSICAL_OBJECT_COLOR_ID WHERE A.OBJECT_ID = ?";

	/**
	 * Reads the physical object on a connection of its own; null when there is none with this id.
	 */
	public static PhysicalObject get(ULocale locale, Long objectId, boolean fullObject) throws DAOException {
		String methodName = "get";
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			// Auto-commit is off so that the row read and all child reads share one transaction,
			// which the finally block commits.
			conn.setAutoCommit(false);
			return get(conn, locale, objectId, fullObject);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Reads the referenced physical objects in one transaction; references to no object are left out.
	 */
	public static List<PhysicalObject> get(ULocale locale, List<ObjectRef> refs, boolean fullObject) throws DAOException {
		String methodName = "get";
		Connection conn = null;
		try {
			// refs must not be null. The list is sized for every ref even though null refs, and
			// refs to missing objects, are dropped.
			List<PhysicalObject> results = new ArrayList<PhysicalObject>(refs.size());
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			int count = 0;
			for (ObjectRef ref : refs) {
				if (ref != null) {
					PhysicalObject physicalObject = get(conn, locale, ref.getObjectID(), fullObject);
					if (physicalObject != null) {
						results.add(physicalObject);
					}
				}
				// Null refs count toward the batch too. With a limit of 100 and 250 refs, commits
				// fall after the 100th and 200th refs, and the finally block commits the last 50,
				// so no single read transaction spans the whole list.
				if (++count >= CFConstants.BULK_RETRIEVAL_COMMIT_COUNT) {
					conn.commit();
					count = 0;
				}
			}
			return results;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Reads only name and description of the physical object; null when there is none with this id.
	 */
	public static PhysicalObject getSummary(Connection conn, ULocale locale, Long objectId) throws DAOException {
		String methodName = "getSummary";
		PhysicalObject physicalObject = null;
		// Only the object's own columns are read, with none of the lookup joins or child reads
		// that get(conn, ...) does.
		String query = "SELECT NAME, DESCRIPTION FROM CFFACT.PHYSICAL_OBJECT WHERE OBJECT_ID = ?";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, objectId);
			rs = st.executeQuery();
			if (rs.next()) {
				physicalObject = new PhysicalObject();
				physicalObject.setName(DBManager.getString(rs, 1));
				physicalObject.setDescription(DBManager.getString(rs, 2));
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		_logger.exiting(CLS, methodName, physicalObject);
		return physicalObject;
	}

	/**
	 * Reads the physical object; null when there is none with this id.
	 */
	public static PhysicalObject get(Connection conn, ULocale locale, Long objectId, boolean fullObject) throws DAOException {
		String methodName = "get";
		// The guard avoids building the argument array and boxing the flag when FINER logging is
		// off.
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, objectId, Boolean.valueOf(fullObject) });
		}

		PhysicalObject physicalObject = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(BASE_SELECT);
			st = conn.prepareStatement(BASE_SELECT);
			DBManager.setLong(st, 1, objectId);
			rs = st.executeQuery();
			if (rs.next()) {
				// pos walks the BASE_SELECT columns in order, from 1 for OBJECT_ID to 8 for the
				// timestamp.
				int pos = 1;
				physicalObject = new PhysicalObject();
				physicalObject.setId(DBManager.getLong(rs, pos++));
				physicalObject.setName(DBManager.getString(rs, pos++));
				physicalObject.setDescription(DBManager.getString(rs, pos++));
				physicalObject.setType(DBManager.getString(rs, pos++));
				physicalObject.setMake(DBManager.getString(rs, pos++));
				physicalObject.setModel(DBManager.getString(rs, pos++));
				physicalObject.setColor(DBManager.getString(rs, pos++));
				physicalObject.setTimestamp(StringUtils.convertToISOFormat(DBManager.getGeneratedTimestamp(rs, pos++)));
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, BASE_SELECT, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}

		// Child reads run only when the row exists, so an unknown id returns null without further
		// queries.
		if (physicalObject != null) {
			Long id = physicalObject.getId();
			physicalObject.setProperties(PropertyDAO.getAll(conn, PropertyType.PHYSICAL_OBJECT_PROPERTY, id));
			RemoteKeyReference rk = RemoteKeyReferenceDAO.getRemoteKey(conn, id, ObjectType.PHYSICAL_OBJECT.value());
			// Remote key, system id and system name are set only when a mapping exists, and
			// otherwise stay unset.
			if (rk != null) {
				physicalObject.setRemoteKey(rk.getRemoteKey());
				physicalObject.setRemoteSystemId(rk.getSystemId());
				SystemRefPOJO ref = SystemRefDAO.getSystemRefByID(conn, rk.getSystemId());
				physicalObject.setRemoteSystemName(ref.getStereotype());
			}
			physicalObject.setFraudAssessments(FraudAssessmentDAO.getLatestByContext(conn, FraudAssessmentDAO.FraudAssessmentType.PHYS_OBJ, id, null));
			Map<String, Boolean> objectMarkers = FraudAssessmentDAO.getObjectMarkers(conn, FraudAssessmentDAO.FraudAssessmentType.PHYS_OBJ, id);
			// The two flags come from the "confirmed" and "positive" entries of the marker map. An
			// absent entry leaves the flag null rather than false.
			physicalObject.setPastConfirmedFraud(objectMarkers.get("confirmed"));
			physicalObject.setPastSuspectedFraud(objectMarkers.get("positive"));
			physicalObject.setLocations(SpatialLocationDAO.getAll(conn, locale, ObjectType.PHYSICAL_OBJECT, id));

			// A core object stops here. The links to other objects, parties, accounts, events and
			// transactions, the annotations and the folio references are read only for a full
			// object.
			if (fullObject) {
				physicalObject.setRelationships(GenericRelationshipDAO.getAll(conn, ObjectReferenceType.OBJECT_TO_OBJECT, id));
				physicalObject.setPartyReferences(GenericRelationshipDAO.getAll(conn, ObjectReferenceType.PHYSOBJ_TO_PARTY, id));
				physicalObject.setAccountReferences(GenericRelationshipDAO.getAll(conn, ObjectReferenceType.PHYSOBJ_TO_ACCOUNT, id));
				physicalObject.setEventReferences(GenericRelationshipDAO.getAll(conn, ObjectReferenceType.PHYSOBJ_TO_EVENT, id));
				physicalObject.setTransactionRoles(GenericRelationshipDAO.getAll(conn, ObjectReferenceType.PHYSOBJ_TO_TXN, id));
				physicalObject.setAnnotations(AnnotationDAO.getAll(conn, ObjectType.PHYSICAL_OBJECT, id));
				physicalObject.setFolioReferences(getFolioReferences(conn, ObjectType.PHYSICAL_OBJECT, id));
			}
		}

		_logger.exiting(CLS, methodName, physicalObject);
		return physicalObject;
	}

	/**
	 * Inserts or updates the physical object in a transaction of its own and returns it as stored. A remote
	 * key that another request inserted at the same moment is retried, up to 10 times.
	 */
	public static PhysicalObject insertOrUpdate(ULocale locale, PhysicalObject physicalObject) throws DAOException, DAOInputException {
		String methodName = "insertOrUpdate";
		_logger.entering(CLS, methodName, new Object[] { physicalObject });

		PhysicalObject result = null;
		Connection conn = null;
		boolean commit = false;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);

			// The caller's id is kept so that each attempt starts from it, because a failed
			// attempt may already have set a generated or looked-up id on the object.
			Long id = physicalObject.getId();
			int count = 0;
			boolean success = false;
			DAOInputException lastFailure = null;
			do {
				++count;
				try {
					physicalObject.setId(id);
					result = insertOrUpdate(conn, locale, physicalObject);
					success = true;
				} catch (DAOInputException e) {
					// Any other input error propagates at once, and the finally block rolls back
					// because commit is still false.
					if (!CFReason.REMOTEKEY_OBJECT_ALREADY_EXISTS.equals(e.getReason())) {
						throw e;
					}
					lastFailure = e;
					// Rolling back drops the failed attempt's partial writes. On the next pass,
					// the remote key lookup can find the mapping the other request stored and
					// update that object instead of inserting.
					DBManager.commitOrRollback(conn, false);
				}
			} while (!success & (count < CFConstants.MAX_ATTEMPTS));
			// After MAX_ATTEMPTS collisions the last remote-key error is rethrown.
			if (!success) {
				throw lastFailure;
			}
			// Commit is set only after success, so a DAOException or DAOInputException from any
			// attempt leaves the transaction rolled back.
			commit = true;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.commitOrRollback(conn, commit);
			DBManager.returnConnection(conn);
		}

		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Inserts or updates the physical object on the caller's connection and returns it as stored. Without
	 * an id, a physical object whose remote system and key are already mapped is updated, any other is
	 * inserted; a physical object with an id must exist.
	 */
	public static PhysicalObject insertOrUpdate(Connection conn, ULocale locale, PhysicalObject physicalObject) throws DAOException, DAOInputException {
		String methodName = "insertOrUpdate";
		_logger.entering(CLS, methodName, new Object[] { conn, locale, physicalObject });
		if (physicalObject == null) {
			throw new DAOInputException(CFReason.MISSING_ARG, new String[] { "physicalObject" });
		}

		Long id = physicalObject.getId();
		boolean insert = false;
		// The resolved remote system id is stored on the object, so the branch checks below, the
		// remote key mapping written on insert and the returned object all use it.
		Long remoteSystemId = resolveRemoteIdentification(conn, physicalObject.getRemoteSystemId(), physicalObject.getRemoteSystemName());
		physicalObject.setRemoteSystemId(remoteSystemId);
		String remoteKey = physicalObject.getRemoteKey();

		// There are four cases. Without an id and without both a system id and a non-blank key,
		// the object is inserted. With an id and no remote system, or the local federation id, the
		// row must already exist. Without an id but with a remote key, the mapping decides between
		// update and insert. With an id and any other remote system, no branch matches, and the
		// object is updated with no existence check here.
		if ((id == null) && ((remoteSystemId == null) || (remoteKey == null) || (remoteKey.trim().length() == 0))) {
			insert = true;
		} else if ((id != null) && ((remoteSystemId == null) || (CFConstants.LOCAL_FEDERATION_ID.equals(remoteSystemId)))) {
			if (!isExist(conn, id)) {
				throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, new String[] { String.valueOf(id) });
			}
		} else if ((id == null) && (remoteKey.trim().length() != 0)) {
			RemoteKeyReference localObjectId = RemoteKeyReferenceDAO.getLocalObjectId(conn, ObjectType.PHYSICAL_OBJECT.value(), remoteSystemId, remoteKey);
			if (localObjectId != null) {
				// A remote key already mapped to an object of another type is refused instead of
				// being reused.
				if (!localObjectId.getObjectType().equals(ObjectType.PHYSICAL_OBJECT.value())) {
					throw new DAOInputException(CFReason.RK_MISMATCHING_TYPE,
							new Object[] { remoteKey, ObjectType.PHYSICAL_OBJECT.value(), localObjectId.getObjectType() });
				}
				// The mapped id is copied onto the object so that the child writes and the UPDATE
				// target the existing row.
				id = localObjectId.getObjectId();
				physicalObject.setId(id);
				if (!isExist(conn, id)) {
					throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, new String[] { String.valueOf(id) });
				}
			} else {
				insert = true;
			}
		}

		// The physicalObject row is written first on insert, so the child rows get its generated id, and
		// last on update, after the child rows.
		if (insert) {
			insertOrUpdate(conn, locale, physicalObject, insert);
		}
		// The id is read again because an insert has just stored the generated OBJECT_ID on the
		// object.
		id = physicalObject.getId();
		PropertyDAO.upsert(conn, locale, PropertyType.PHYSICAL_OBJECT_PROPERTY, physicalObject.getProperties(), id);
		SpatialLocationDAO.upsert(conn, locale, physicalObject.getLocations(), ObjectType.PHYSICAL_OBJECT, id, insert);
		GenericRelationshipDAO.replace(conn, locale, ObjectReferenceType.OBJECT_TO_OBJECT, id, physicalObject.getRelationships());
		GenericRelationshipDAO.replace(conn, locale, ObjectReferenceType.PHYSOBJ_TO_PARTY, id, physicalObject.getPartyReferences());
		GenericRelationshipDAO.replace(conn, locale, ObjectReferenceType.PHYSOBJ_TO_ACCOUNT, id, physicalObject.getAccountReferences());
		GenericRelationshipDAO.replace(conn, locale, ObjectReferenceType.PHYSOBJ_TO_EVENT, id, physicalObject.getEventReferences());
		GenericRelationshipDAO.replace(conn, locale, ObjectReferenceType.PHYSOBJ_TO_TXN, id, physicalObject.getTransactionRoles());
		if (!insert) {
			// In the fall-through update case a missing row surfaces here as OBJECT_NOT_FOUND,
			// after the child writes, and those are then undone by the caller's rollback.
			insertOrUpdate(conn, locale, physicalObject, insert);
		}

		// The stored object is read back as a full object on the same uncommitted transaction, so
		// the result carries the generated id, the timestamp and everything just written.
		PhysicalObject result = get(conn, locale, id, true);
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Writes only the CFFACT.PHYSICAL_OBJECT row, plus the remote key mapping on insert.
	 */
	private static void insertOrUpdate(Connection conn, ULocale locale, PhysicalObject physicalObject, boolean insert) throws DAOException, DAOInputException {
		String methodName = "insertOrUpdate";
		_logger.entering(CLS, methodName, new Object[] { conn, locale, physicalObject, Boolean.valueOf(insert) });

		// The four stereotype names are turned into lookup ids before the statement is built, for
		// the four ID columns.
		Long typeId = lookup(conn, StereotypeLookupType.PHYSICAL_OBJECT_TYPE, physicalObject.getType());
		Long makeId = lookup(conn, StereotypeLookupType.PHYSICAL_OBJECT_MAKE, physicalObject.getMake());
		Long modelId = lookup(conn, StereotypeLookupType.PHYSICAL_OBJECT_MODEL, physicalObject.getModel());
		Long colorId = lookup(conn, StereotypeLookupType.PHYSICAL_OBJECT_COLOR, physicalObject.getColor());

		// Both statements list the same six columns in the same order, so the binding code is
		// shared, and the UPDATE adds OBJECT_ID as a seventh parameter.
		String sql = insert
				? "INSERT INTO CFFACT.PHYSICAL_OBJECT (NAME, DESCRIPTION, PHYSICAL_OBJECT_TYPE_ID, PHYSICAL_OBJECT_MAKE_ID, PHYSICAL_OBJECT_MODEL_ID, "
						+ "PHYSICAL_OBJECT_COLOR_ID) VALUES (?, ?, ?, ?, ?, ?)"
				: "UPDATE CFFACT.PHYSICAL_OBJECT SET (NAME, DESCRIPTION, PHYSICAL_OBJECT_TYPE_ID, PHYSICAL_OBJECT_MAKE_ID, PHYSICAL_OBJECT_MODEL_ID, "
						+ "PHYSICAL_OBJECT_COLOR_ID) = (?, ?, ?, ?, ?, ?) WHERE OBJECT_ID = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// The truncated description is written back to the object, so what the caller holds
			// matches what is stored.
			physicalObject.setDescription(StringUtils.truncate(physicalObject.getDescription(), CFConstants.DESCRIPTION_MAX_LENGTH));

			_logger.fine(sql);
			ps = conn.prepareStatement(sql, insert ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
			int pos = 1;
			DBManager.setString(ps, pos++, physicalObject.getName());
			DBManager.setString(ps, pos++, physicalObject.getDescription());
			DBManager.setLong(ps, pos++, typeId);
			DBManager.setLong(ps, pos++, makeId);
			DBManager.setLong(ps, pos++, modelId);
			DBManager.setLong(ps, pos++, colorId);
			if (!insert) {
				DBManager.setLong(ps, pos++, physicalObject.getId());
			}
			// Zero rows can only come from an UPDATE whose OBJECT_ID matches no row.
			if (ps.executeUpdate() == 0) {
				throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, new String[] { String.valueOf(physicalObject.getId()) });
			}
			if (insert) {
				rs = ps.getGeneratedKeys();
				if ((rs != null) && (rs.next())) {
					// The generated OBJECT_ID is copied onto the object, which the later child
					// writes and the remote key mapping depend on.
					physicalObject.setId(DBManager.getLong(rs, 1));
				}
				// A remote key mapping is stored only on insert, and only with a non-blank key and
				// a system id; an update leaves any existing mapping as it is.
				if ((physicalObject.getRemoteKey() != null) && (physicalObject.getRemoteKey().trim().length() != 0) && (physicalObject.getRemoteSystemId() != null)) {
					RemoteKeyReferenceDAO.insert(conn, locale, physicalObject.getId(), physicalObject.getRemoteSystemId(), ObjectType.PHYSICAL_OBJECT.value(), physicalObject.getRemoteKey());
				}
			}
		} catch (SQLIntegrityConstraintViolationException e) {
			Utils.logException(_logger, CLS, methodName, sql, e);
			throw new DAOInputException(CFReason.DATABASE_CONSTRAINT_VIOLATION, new Object[] { G11NUtils.getMessage(locale, OBJECT_TYPE_STRING) });
		} catch (SQLDataException e) {
			Utils.logException(_logger, CLS, methodName, sql, e);
			DBManager.checkAuthorizationException(e);
			throw new DAOInputException(CFReason.DATABASE_INPUT_TOO_LARGE_ERROR, new Object[] { G11NUtils.getMessage(locale, OBJECT_TYPE_STRING) });
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, sql, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}
		_logger.exiting(CLS, methodName);
	}

	/**
	 * Checks the PHYSICAL_OBJECT table by its OBJECT_ID key through the shared BaseDAO helper.
	 */
	private static boolean isExist(Connection conn, long id) throws DAOException {
		return isExist(conn, "CFFACT.PHYSICAL_OBJECT", "OBJECT_ID", id, true);
	}
}
