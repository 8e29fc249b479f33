/*
 * Reads and rewrites the endorsement rows of one identification in
 * CFFACT.IDENTIFICATION_ENDORSEMENT, using a connection that the caller supplies and keeps open.
 * getAll joins each row to its type table and turns it into an Endorsement with ISO-format
 * timestamps. replace first deletes every row of the identification, then inserts the given
 * endorsements, resolving each type stereotype to its id. Both methods close their own statements
 * but leave commit, rollback and closing the connection to the caller, so whether a failure after
 * the delete undoes it depends on the caller's transaction.
 */
package com.ibm.fci.dao.party;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.BaseDAO;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.party.pojo.Endorsement;
import com.ibm.fci.dao.party.pojo.Endorsements;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;

/**
 * The endorsements on an identification document (for example on a driving licence),
 * CFFACT.IDENTIFICATION_ENDORSEMENT.
 */
public class EndorsementDAO extends BaseDAO {

	private static final String CLS = EndorsementDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(EndorsementDAO.class.getPackage().getName());

	/**
	 * The endorsements of the identification, as an empty list when it has none.
	 */
	public static Endorsements getAll(Connection conn, Long identificationId) throws DAOException {
		String methodName = "getAll";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, identificationId });
		}
		Endorsements result = new Endorsements();
		// The outer join keeps endorsements that have no type, or whose type row is missing.
		// T.STEREOTYPE is then null, so the endorsement type stays null. Ordering by
		// ENDORSEMENT_ID gives a stable order between calls.
		String query = "SELECT T.STEREOTYPE, E.START_DATE, E.END_DATE, E.DETAILS, E.POINTS FROM CFFACT.IDENTIFICATION_ENDORSEMENT E "
				+ "LEFT OUTER JOIN CFFACT.IDENTIFICATION_ENDORSEMENT_TYPE T ON E.IDENTIFICATION_ENDORSEMENT_TYPE_ID = T.IDENTIFICATION_ENDORSEMENT_TYPE_ID "
				+ "WHERE E.IDENTIFICATION_ID = ? ORDER BY E.ENDORSEMENT_ID";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, identificationId);
			rs = st.executeQuery();
			while (rs.next()) {
				// pos walks the five selected columns in SELECT order, so a new column must be
				// added at the same place in both the query and this mapping.
				int pos = 1;
				Endorsement endorsement = new Endorsement();
				endorsement.setEndorsementType(DBManager.getString(rs, pos++));
				// Database timestamps are turned into ISO-format strings, the form replace expects
				// back when it parses them.
				endorsement.setStartTimestamp(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
				endorsement.setEndTimestamp(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
				endorsement.setDetails(DBManager.getString(rs, pos++));
				endorsement.setPoints(DBManager.getLong(rs, pos++));
				result.addEndorsment(endorsement);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			// DBManager gets the SQLException first, before the generic DATABASE_ERROR is thrown.
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Replaces the identification's endorsements with the given ones (none when null).
	 */
	public static void replace(Connection conn, ULocale locale, Endorsements endorsements, Long identificationId)
			throws DAOException, DAOInputException {
		String methodName = "replace";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, endorsements, identificationId });
		}
		// The delete runs before the null check, so a null list clears all of the identification's
		// endorsements.
		deleteAll(conn, "CFFACT.IDENTIFICATION_ENDORSEMENT", "IDENTIFICATION_ID", identificationId);
		if (endorsements == null || endorsements.getEndorsements() == null) {
			_logger.exiting(CLS, methodName);
			return;
		}
		String query = "INSERT INTO CFFACT.IDENTIFICATION_ENDORSEMENT (IDENTIFICATION_ID, IDENTIFICATION_ENDORSEMENT_TYPE_ID, START_DATE, END_DATE, DETAILS, POINTS) "
				+ "VALUES (?, ?, ?, ?, ?, ?)";
		PreparedStatement st = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			// One prepared statement serves every row; its six parameters are rebound on each pass
			// before executeUpdate.
			for (Endorsement endorsement : endorsements.getEndorsements()) {
				if (endorsement == null) {
					continue;
				}
				// An endorsement without a type is stored with a null type id. A named type that
				// the lookup table lacks stops the loop with UNKNOWN_STEREOTYPE, after any earlier
				// rows of this call were already inserted.
				Long typeId = null;
				if (endorsement.getEndorsementType() != null) {
					GenericTypePOJO type = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.IDENTIFICATION_ENDORSEMENT_TYPE, endorsement.getEndorsementType());
					if (type == null) {
						throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, endorsement.getEndorsementType(),
								StereotypeLookupType.IDENTIFICATION_ENDORSEMENT_TYPE.getTable());
					}
					typeId = type.getId();
				}
				int pos = 1;
				DBManager.setLong(st, pos++, identificationId);
				DBManager.setLong(st, pos++, typeId);
				// A malformed start or end timestamp raises a CFException, which is caught below.
				DBManager.setTimestamp(st, pos++, StringUtils.convertFromISOFormat("startTimestamp", endorsement.getStartTimestamp()));
				DBManager.setTimestamp(st, pos++, StringUtils.convertFromISOFormat("endTimestamp", endorsement.getEndTimestamp()));
				DBManager.setString(st, pos++, endorsement.getDetails());
				DBManager.setLong(st, pos++, endorsement.getPoints());
				st.executeUpdate();
			}
		} catch (CFException e) {
			// Any CFException from the loop is rethrown as a DAOInputException with the same
			// reason code and arguments.
			throw new DAOInputException(e.getReasonCode(), e.getArgs());
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(st);
		}
		_logger.exiting(CLS, methodName);
	}
}
