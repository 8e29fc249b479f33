/*
 * Reads and writes a party's individual record in CFFACT.INDIVIDUAL along with its citizenship,
 * nationality and employment child rows. GenericTypeDAO translates between the lookup ids stored
 * in the tables and the stereotype strings held on Individual. A read runs the main SELECT first
 * and queries the child tables only when a row was found. A write resolves the stereotypes, checks
 * whether a row exists to choose INSERT or UPDATE, writes the parent row, and then replaces each
 * child set. Errors are logged and raised as DAOException for database failures or
 * DAOInputException for bad input.
 */
package com.ibm.fci.dao.party;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.G11NUtils;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.TimeUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.BaseDAO;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.party.pojo.Citizenships;
import com.ibm.fci.dao.party.pojo.Individual;
import com.ibm.fci.dao.party.pojo.Nationalities;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

/**
 * Handles CRUD for individual (i.e. natural persons). Note that not all attributes of an individual are stored here - need to look at other layers like employment. Note that this is NOT a typical
 * DAO object - can't change things like a citizenships or employment's individually. To make changes the entire set is deleted and re-inserted.
 */
public class IndividualDAO extends BaseDAO{
	
	/**
	 * Class name passed to the logger's entering, exiting and logp calls and to
	 * Utils.logException.
	 */
	private static final String CLS = IndividualDAO.class.getName();
	private static final String PKG = IndividualDAO.class.getPackage().getName();

	/**
	 * One logger per package, shared by every method here.
	 */
	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);
	
	/**
	 * Message keys that G11NUtils.getMessage resolves with the caller's locale, so a constraint
	 * violation on the nationality or citizenship table names the object type in the user's
	 * language.
	 */
	private static final String NATIONALITY_OBJECT_TYPE_STRING = "OBJECT_TYPE_INDIVIDUAL_NATIONALITY";
	private static final String CITIZENSHIP_OBJECT_TYPE_STRING = "OBJECT_TYPE_INDIVIDUAL_CITIZENSHIP";


	/**
	 * Gets the Individual object given the entity id, using a new connection
	 *
	 * @param id - party id
	 * @return the individual data
	 * @throws DAOException 
	 */
	public static Individual get(long id) throws DAOException {
		String methodName = "get";
		Connection conn = null;
		// Opens its own connection and transaction for a stand-alone read. The finally block runs
		// DBManager.commitOrRollback and returns the connection on every path, including when the
		// delegated read throws.
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			return get(conn, id);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} catch (DAOException e) {
			// Passed on unchanged so its reason code is not replaced by UNKNOWN_ERROR in the
			// generic handler below.
			throw e;
		} catch (Exception e) {
			// Any other failure is logged with its localized message and reported only as
			// UNKNOWN_ERROR.
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new DAOException(CFReason.UNKNOWN_ERROR);
		} finally {
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}
	}

	
	
	
	/**
	 * Gets the Individual object given the entity id
	 *
	 * @param conn - DB Connection
	 * @param id - party id
	 * @return the individual data
	 * @throws DAOException 
	 */
	public static Individual get(Connection conn, long id) throws DAOException {
		String methodName = "get";
		if( _logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] {conn, id});
		}
		// These start empty and are attached to the result only if at least one row is read, so an
		// individual with no nationalities or citizenships keeps those properties unset.
		Nationalities nationalities = new Nationalities();
		Citizenships citizenships = new Citizenships();
		Individual piDB = new Individual();

		// Guards the child-table queries. When no INDIVIDUAL row exists for the id, the method
		// still returns a new, empty Individual rather than null.
		boolean hasIndividual = false;
		PreparedStatement st = null;
		ResultSet rs = null;
		// The pos counter below depends on this column order. It differs from the write order in
		// getInsertOrUpdateQuery, where the politically exposed flags come before marital status
		// and gender, so each list must change together with its own binding code.
		String query =  "SELECT birth_date, death_date, is_smoker, marital_status_id, gender_id, IS_POLITICALLY_EXPOSED, pep_family_member, birthplace_country_id, SIP, RCA " + 
									"FROM cffact.individual WHERE party_id=?" ;
		_logger.fine(query);
		try {
			st = conn.prepareStatement(query);
			st.setLong(1, id);
			rs = st.executeQuery();
			if (rs.next()) {
				// pos advances once per column: birth_date is 1, marital_status_id 4, gender_id 5
				// and RCA 10.
				int pos=1;
				// Birth is read as a DATE and death as a TIMESTAMP, matching setDate and
				// setTimestamp in the write path.
				piDB.setBirthTimestamp(TimeUtils.toISO8601(DBManager.getDate(rs, pos++)));
				piDB.setDeathTimestamp(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
				piDB.setIsSmoker(DBManager.getBoolean(rs, pos++));

				// Lookup columns may be null, which leaves the property unset; otherwise
				// GenericTypeDAO.getByID turns the id back into its stereotype.
				Long marStatusId = DBManager.getLong(rs, pos++);
				if (marStatusId != null) {
					GenericTypePOJO maritalTypepojo = GenericTypeDAO.getByID(conn, StereotypeLookupType.MARITAL_STATUS, marStatusId);
					piDB.setMaritalStatus(maritalTypepojo.getStereotype());
				}
				Long genderId = DBManager.getLong(rs, pos++);
				if (genderId != null) {
					GenericTypePOJO genderpojo = GenericTypeDAO.getByID(conn, StereotypeLookupType.GENDER, genderId);
					piDB.setGender(genderpojo.getStereotype());
				}
				piDB.setIsPolExposed(DBManager.getBoolean(rs, pos++));
				piDB.setPepFamilyMember(DBManager.getBoolean(rs, pos++));
				Long countryId = DBManager.getLong(rs, pos++);
				if (countryId != null) {
					GenericTypePOJO countryPojo = GenericTypeDAO.getByID(conn, StereotypeLookupType.COUNTRY_REGION, countryId);
					piDB.setBirthplace(countryPojo.getStereotype());
				}

				piDB.setSpecialInterestPerson(DBManager.getBoolean(rs, pos++));
				piDB.setRelativeAndCloseAssociate(DBManager.getBoolean(rs, pos++));

				hasIndividual = true;
			}
			// Closed and nulled so the same variables can hold the next query, and so the finally
			// block does not close them a second time.
			DBManager.close(st);
			st = null;
			DBManager.close(rs);
			rs = null;

			// Nationalities, citizenships and employments are read only for an existing
			// individual.
			if (hasIndividual) {
				// Joins the mapping table to the nationality lookup so each mapped row yields its
				// stereotype string.
				query =  "select c1.stereotype from cffact.nationality c1, cffact.individual_nationality c2 "
								+ "where c1.nationality_id = c2.nationality_id and c2.party_id = ?";
				_logger.fine(query);
				st = conn.prepareStatement(query);
				st.setLong(1, id);
				rs = st.executeQuery();
				while (rs.next()) {
					int pos=1;
					nationalities.addNationality(DBManager.getString(rs, pos++));
				}
				DBManager.close(rs);
				rs = null;
				DBManager.close(st);
				st = null;
				if( nationalities.getNationalities() != null && nationalities.getNationalities().size() > 0) {
					piDB.setNationalities(nationalities);
				}

				// Citizenships reference the country lookup table, the same one used for
				// birthplace.
				query =  "select c1.stereotype from cffact.country_region c1, cffact.citizenship c2 "
								+ "where c1.country_id = c2.country_id and c2.party_id = ?";
				_logger.fine(query);
				st = conn.prepareStatement(query);
				st.setLong(1, id);
				rs = st.executeQuery();
				while (rs.next()) {
					int pos=1;
					citizenships.addCitizenship(DBManager.getString(rs, pos++));
				}
				// The statement and result set of this last query stay open until the finally
				// block.
				if( citizenships.getCitizenships() != null && citizenships.getCitizenships().size() > 0) {
					piDB.setCitizenships(citizenships);
				}


				// Employments are loaded on the same connection through EmploymentDAO.
				piDB.setEmployments(EmploymentDAO.getAll(conn, id));
							
			}
		} catch (SQLException e) {
			// query holds whichever SQL was assigned last, so the log shows the statement that was
			// running when the error occurred.
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		
		_logger.exiting(CLS, methodName, piDB);
		return piDB;
	}

	/*******************************************************************************************************************
	 * All of the following methods insert or update the individual table and its child tables
	 ******************************************************************************************************************/
	/**
	 * Inserts the individual row if none exists for the party id, otherwise updates it; then replaces
	 * citizenships, nationalities and employments.
	 * 
	 * @param conn - DB Connection
	 * @param locale - locale for error messages
	 * @param individualData - the individual data
	 * @param id - party id
	 * @throws DAOException
	 * @throws DAOInputException
	 */
	public static void insertOrUpdateIndividualData(Connection conn, ULocale locale, Individual individualData, Long id ) throws DAOException, DAOInputException {
		String methodName = "insertOrUpdateIndividualData";
		if( _logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] {conn, locale, id, individualData});
		}
		ResultSet rs = null;
		PreparedStatement selectStatement = null;
		PreparedStatement insertOrUpdateStmnt = null;
		String selectQuery = "SELECT PARTY_ID FROM CFFACT.INDIVIDUAL WHERE PARTY_ID = ?" ;
		try {
			// The birth date becomes a Date bound with setDate and the death date a Calendar bound
			// with setTimestamp. Both conversions happen before any statement runs.
			Date birthDate = TimeUtils.toDate("birthDate", individualData.getBirthTimestamp());
			Calendar deathDate = StringUtils.convertFromISOFormat("deathDate", individualData.getDeathTimestamp());

			Long birthplaceId = null;
			Long genderId = null;
			Long maritalStatusId = null;
			
			// Birthplace and marital status are optional. A value that matches no known stereotype
			// is rejected with UNKNOWN_STEREOTYPE, naming the value and the lookup table.
			if (individualData.getBirthplace() != null) {
				GenericTypePOJO typePojo = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.COUNTRY_REGION, individualData.getBirthplace());
				if (typePojo == null) {
					throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, new Object[] { individualData.getBirthplace(), StereotypeLookupType.COUNTRY_REGION.getTable() });
				}
				birthplaceId = typePojo.getId();
			}

			if (individualData.getMaritalStatus() != null) {
				GenericTypePOJO typePojo = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.MARITAL_STATUS, individualData.getMaritalStatus());
				if (typePojo == null) {
					throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, new Object[] { individualData.getMaritalStatus(), StereotypeLookupType.MARITAL_STATUS.getTable() });
				}
				maritalStatusId = typePojo.getId();
			}
			
			// Unlike the other lookups, gender is required: a null value fails with MISSING_ARG
			// before any row is read or written.
			if(individualData.getGender() == null) {
				throw new DAOInputException(CFReason.MISSING_ARG, new Object[] { "GENDER" });
			}
			GenericTypePOJO typePojo = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.GENDER, individualData.getGender());
			if (typePojo == null) {
				throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, new Object[] { individualData.getGender(), StereotypeLookupType.GENDER.getTable() });
			}
			genderId = typePojo.getId();

			// insert stays true unless a row already exists for the party id. That decides both
			// the SQL shape and the flag passed to the child replacements.
			boolean insert=true;
			selectStatement =  conn.prepareStatement(selectQuery);
			DBManager.setLong(selectStatement, 1, id);
			selectStatement.execute();
			rs = selectStatement.getResultSet();
			if(rs.next()) {
				insert = false;
			}

			// Binding order must match the column list in getInsertOrUpdateQuery. The party id is
			// bound last, as the 11th parameter, because it is the final inserted column for
			// INSERT and the WHERE parameter for UPDATE.
			int pos = 1;
			String query = getInsertOrUpdateQuery(insert);
			_logger.logp(Level.FINE, CLS, methodName, query);

			insertOrUpdateStmnt = conn.prepareStatement(query);
			DBManager.setDate(insertOrUpdateStmnt, pos++, birthDate);
			DBManager.setTimestamp(insertOrUpdateStmnt, pos++, deathDate);
			DBManager.setBoolean(insertOrUpdateStmnt, pos++, individualData.getIsSmoker());
			DBManager.setBoolean(insertOrUpdateStmnt, pos++, individualData.getIsPolExposed());
			DBManager.setBoolean(insertOrUpdateStmnt, pos++, individualData.getPepFamilyMember());
			DBManager.setLong(insertOrUpdateStmnt, pos++, maritalStatusId);
			DBManager.setLong(insertOrUpdateStmnt, pos++, genderId );
			DBManager.setLong(insertOrUpdateStmnt, pos++, birthplaceId );
			DBManager.setBoolean(insertOrUpdateStmnt, pos++, individualData.getSpecialInterestPerson());
			DBManager.setBoolean(insertOrUpdateStmnt, pos++, individualData.getRelativeAndCloseAssociate());
			DBManager.setLong(insertOrUpdateStmnt, pos++, id);
			insertOrUpdateStmnt.execute();
			
			// Citizenships and nationalities are replaced only after the parent row is written.
			// Each replace deletes all of the party's existing rows first, so a null set leaves
			// the party with none.
			replace(conn, locale, id, individualData.getCitizenships(), insert);
			replace(conn, locale, id, individualData.getNationalities(), insert);
			
			//add employments.
			EmploymentDAO.replace(conn, locale, id, individualData.getEmployments());


		} catch (CFException e) {
			// Any CFException from the try block is raised again as DAOInputException with the
			// same reason code and arguments.
			throw new DAOInputException(e.getReasonCode(), e.getArgs());
		} catch (SQLException e) {
			// SQL failures are logged without the statement text and reported only as
			// DATABASE_ERROR.
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		}
		finally {
			DBManager.close(rs);
			DBManager.close(selectStatement);
			DBManager.close(insertOrUpdateStmnt);
		}
		_logger.exiting(CLS, methodName);
	}


	
	/**
	 * Deletes all citizenships of the party and inserts the given ones
	 * 
	 * @param conn - DB Connection
	 * @param locale - locale for error messages
	 * @param id - party id
	 * @param citizenships - the new citizenships, may be null
	 * @throws DAOException
	 * @throws DAOInputException
	 */
	private static void replace(Connection conn, ULocale locale, Long id, Citizenships citizenships, boolean newObject	) throws DAOException, DAOInputException {
		String methodName = "replace";
		if( _logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] {conn, locale, id, citizenships, newObject});
		}

		// Deletes whatever newObject says, then inserts the given set, so the stored citizenships
		// become exactly the ones passed in; null clears them all.
		deleteAll(conn, "CFFACT.CITIZENSHIP", "PARTY_ID", id);
		if (citizenships != null) {
			// Each citizenship string is resolved against the country lookup and stored as
			// CITIZENSHIP.COUNTRY_ID.
			insertStereotypes(conn, locale, id, citizenships.getCitizenships(), StereotypeLookupType.COUNTRY_REGION, "CFFACT.CITIZENSHIP", "COUNTRY_ID", CITIZENSHIP_OBJECT_TYPE_STRING );
		}
	
		_logger.exiting(CLS, methodName);
	}


	/**
	 * Deletes all nationalities of the party and inserts the given ones
	 * 
	 * @param conn - DB Connection
	 * @param locale - locale for error messages
	 * @param id - party id
	 * @param nationalities - the new nationalities, may be null
	 * @throws DAOException
	 * @throws DAOInputException
	 */
	private static void replace(Connection conn, ULocale locale, Long id, Nationalities nationalities, boolean newObject ) throws DAOException, DAOInputException {
		String methodName = "replace";
		if( _logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] {conn, locale, id, nationalities, newObject});
		}
		// Same delete-then-insert pattern as for citizenships, applied to INDIVIDUAL_NATIONALITY.
		deleteAll(conn, "CFFACT.INDIVIDUAL_NATIONALITY", "PARTY_ID", id);
		if (nationalities != null) {
			// Each value is resolved against the nationality lookup and stored as NATIONALITY_ID.
			insertStereotypes(conn, locale, id, nationalities.getNationalities(), StereotypeLookupType.NATIONALITY, "CFFACT.INDIVIDUAL_NATIONALITY", "NATIONALITY_ID", NATIONALITY_OBJECT_TYPE_STRING );
		}
		_logger.exiting(CLS, methodName);
	}

	/**
	 * Generic method for inserting into the child tables of a many to many mapping from the parent table to the stereotype tables
	 * 
	 * @param conn - DB Connection
	 * @param id - id of the parent
	 * @param stereotypes - the stereotypes
	 * @param lookupType - the stereotype type - see {@link StereotypeLookupType}
	 * @param tableName
	 * @param keyColumn
	 * @param objectType
	 * @throws DAOException
	 * @throws DAOInputException
	 */
	private static void insertStereotypes(Connection conn, ULocale locale, Long id, List<Stereotype> stereotypes, StereotypeLookupType lookupType, String tableName, String keyColumn,
			String objectType) throws DAOException, DAOInputException {	
		String methodName = "insertStereotypes";
		if( _logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] {conn, locale, id, stereotypes, lookupType, tableName, keyColumn});
		}
		
		// A null list means there is nothing to insert; the callers have already deleted the old
		// rows.
		if (stereotypes == null) {
			_logger.exiting(CLS, methodName);
			return;
		}
		PreparedStatement st = null;
		StringBuilder sb = new StringBuilder(200);
		// Only the two values are parameters, while the table and column are concatenated in. For
		// citizenships this gives "INSERT INTO CFFACT.CITIZENSHIP(PARTY_ID, COUNTRY_ID) values (?,
		// ?)".
		sb.append("INSERT INTO ").append(tableName).append("(PARTY_ID, ").append(keyColumn).append(") values (?, ?)");
		String query = sb.toString();
		try {
			// One statement is prepared once and executed again for each item with fresh
			// parameters.
			st = conn.prepareStatement(query);

			GenericTypePOJO typePojo = null;
			for (Stereotype item : stereotypes) {
				// Null entries are skipped. The lookup uses the item's value, while the error
				// message receives the item itself.
				if (item != null ) {
					typePojo = GenericTypeDAO.getByStereotype(conn, lookupType, item.getValue());
					if (typePojo == null) {
						// An unknown value stops the loop; rows already inserted for earlier items
						// are not removed here.
						throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, new Object[] { item, lookupType.getTable() });
					}
					int pos = 1;
					DBManager.setLong(st, pos++, id);
					DBManager.setLong(st, pos++, typePojo.getId());
					st.executeUpdate();
				}
			}
		} catch (SQLIntegrityConstraintViolationException e) {
			// This handler must stay ahead of the SQLException one because it catches a subclass.
			// Integrity violations become input errors naming the localized object type instead of
			// generic database errors.
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOInputException(CFReason.DATABASE_CONSTRAINT_VIOLATION, new Object[] {G11NUtils.getMessage(locale, objectType) });
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(st);
		}
		_logger.exiting(CLS, methodName);
	}

	/*******************************************************************************************************************
	 * Util methods 
	 ******************************************************************************************************************/

	private static String getInsertOrUpdateQuery(boolean insert) throws DAOException, DAOInputException {
		// Both forms use the same ten columns and eleven placeholders, with the party id last.
		// Insert builds "INSERT INTO CFFACT.INDIVIDUAL ( BIRTH_DATE, …, RCA, PARTY_ID) values ( ?,
		// …, ? ,?)". Update uses the row-value form "UPDATE CFFACT.INDIVIDUAL SET ( BIRTH_DATE, …,
		// RCA) = ( ?, …, ? ) WHERE PARTY_ID = ?".
		StringBuilder sb = new StringBuilder(400);
		if(insert) {
			sb.append("INSERT INTO CFFACT.INDIVIDUAL  ( ");
		}
		else {
			sb.append("UPDATE CFFACT.INDIVIDUAL SET ( ");
		}

		// A new column here needs an extra placeholder in the list below and a matching bind, in
		// the same position, in insertOrUpdateIndividualData.
		sb.append("BIRTH_DATE, "
				+ "DEATH_DATE, "
				+ "IS_SMOKER, "
				+ "IS_POLITICALLY_EXPOSED, "
				+ "PEP_FAMILY_MEMBER, "
				+ "MARITAL_STATUS_ID, "
				+ "GENDER_ID, "
				+ "BIRTHPLACE_COUNTRY_ID, "
				+ "SIP, "
				+ "RCA"
				);
		
		if(insert) {
			sb.append(", PARTY_ID) values  ");
		}
		else {
			sb.append(") = ");
		}
		sb.append(" ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ");

		if(insert) {
			sb.append(" ,?)");
		}
		else {
			sb.append(" ) WHERE PARTY_ID = ?");
		}
		return sb.toString();
	}

	
}
