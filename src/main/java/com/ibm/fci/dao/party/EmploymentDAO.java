/*
 * Reads and replaces the employments of one individual through JDBC on a connection the caller
 * supplies. getAll joins three lookup tables to return occupation, status and industry as
 * stereotype strings and converts the stored dates to ISO strings. replace first deletes every
 * employment of the party and then inserts the given ones. Each stereotype goes back to an id
 * through the inherited lookup, and each ISO string goes back to a timestamp. Nothing is committed
 * here, so the caller decides whether a failed insert also undoes the delete.
 */
package com.ibm.fci.dao.party;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.BaseDAO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.party.pojo.Employment;
import com.ibm.fci.dao.party.pojo.Employments;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

/**
 * The employments of an individual, CFFACT.EMPLOYMENT: occupation, status and industry
 * (stereotypes), period and employer (a party id).
 */
public class EmploymentDAO extends BaseDAO {

	private static final String CLS = EmploymentDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(EmploymentDAO.class.getPackage().getName());

	/**
	 * The employments of the individual; null when there are none.
	 */
	public static Employments getAll(Connection conn, long partyId) throws DAOException {
		String methodName = "getAll";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, partyId });
		}
		Employments result = new Employments();
		// Each lookup is an outer join, so an employment with no occupation, status or industry is
		// still returned, with that stereotype as null.
		String query = "SELECT E.EMPLOYMENT_ID, O.STEREOTYPE, S.STEREOTYPE, I.STEREOTYPE, E.START_DATE, E.END_DATE, E.EMPLOYER_ID "
				+ "FROM CFFACT.EMPLOYMENT E LEFT OUTER JOIN CFFACT.OCCUPATION O ON E.OCCUPATION_ID = O.OCCUPATION_ID "
				+ "LEFT OUTER JOIN CFFACT.EMPLOYMENT_STATUS S ON E.EMPLOYMENT_STATUS_ID = S.EMPLOYMENT_STATUS_ID "
				+ "LEFT OUTER JOIN CFFACT.INDUSTRY_TYPE I ON E.INDUSTRY_TYPE_ID = I.INDUSTRY_TYPE_ID WHERE E.PARTY_ID = ? ORDER BY E.EMPLOYMENT_ID";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, partyId);
			rs = st.executeQuery();
			while (rs.next()) {
				// pos follows the SELECT list: 1 id, 2 occupation, 3 status, 4 industry, 5 start,
				// 6 end, 7 employer id.
				int pos = 1;
				Employment employment = new Employment();
				employment.setEmploymentId(DBManager.getLong(rs, pos++));
				employment.setOccupation(DBManager.getString(rs, pos++));
				employment.setEmploymentStatus(DBManager.getString(rs, pos++));
				employment.setIndustryType(DBManager.getString(rs, pos++));
				// Stored timestamps are handed to StringUtils.convertToISOFormat, so callers
				// receive start and end as strings.
				employment.setStartTimestamp(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
				employment.setEndTimestamp(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
				employment.setEmployerId(DBManager.getLong(rs, pos++));
				result.addEmployment(employment);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		// Callers get null instead of an empty container when getEmployments() is still null after
		// the loop.
		if (result.getEmployments() == null) {
			result = null;
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Replaces the individual's employments with the given ones (none when null).
	 */
	public static void replace(Connection conn, ULocale locale, Long partyId, Employments employments) throws DAOException, DAOInputException {
		String methodName = "replace";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, partyId, employments });
		}
		// The delete runs before the null check, so passing null, or a container whose list is
		// null, removes every employment of the party. For example, replace(conn, locale, 5L,
		// null) leaves party 5 with none.
		deleteAll(conn, "CFFACT.EMPLOYMENT", "PARTY_ID", partyId);
		if (employments == null || employments.getEmployments() == null) {
			_logger.exiting(CLS, methodName);
			return;
		}
		String query = "INSERT INTO CFFACT.EMPLOYMENT (PARTY_ID, OCCUPATION_ID, EMPLOYMENT_STATUS_ID, INDUSTRY_TYPE_ID, START_DATE, END_DATE, EMPLOYER_ID) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			// One statement with RETURN_GENERATED_KEYS is reused for all employments, and null
			// entries are skipped.
			st = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			for (Employment employment : employments.getEmployments()) {
				if (employment == null) {
					continue;
				}
				// Parameters follow the INSERT column list: party, occupation, status, industry,
				// start, end, employer.
				int pos = 1;
				DBManager.setLong(st, pos++, partyId);
				// The inherited lookup runs once per stereotype for every employment, and its Long
				// result is bound as the lookup id column.
				DBManager.setLong(st, pos++, lookup(conn, StereotypeLookupType.OCCUPATION, employment.getOccupation()));
				DBManager.setLong(st, pos++, lookup(conn, StereotypeLookupType.EMPLOYMENT_STATUS, employment.getEmploymentStatus()));
				DBManager.setLong(st, pos++, lookup(conn, StereotypeLookupType.INDUSTRY_TYPE, employment.getIndustryType()));
				// The first argument names the property being converted, startTimestamp or
				// endTimestamp.
				DBManager.setTimestamp(st, pos++, StringUtils.convertFromISOFormat("startTimestamp", employment.getStartTimestamp()));
				DBManager.setTimestamp(st, pos++, StringUtils.convertFromISOFormat("endTimestamp", employment.getEndTimestamp()));
				DBManager.setLong(st, pos++, employment.getEmployerId());
				st.executeUpdate();
				rs = st.getGeneratedKeys();
				// The generated key overwrites the employment's id, so the caller's objects carry
				// the new ids after the call.
				if (rs != null && rs.next()) {
					employment.setEmploymentId(DBManager.getLong(rs, 1));
				}
				DBManager.close(rs);
				rs = null;
			}
		} catch (CFException e) {
			throw new DAOInputException(e.getReasonCode(), e.getArgs());
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		_logger.exiting(CLS, methodName);
	}
}
