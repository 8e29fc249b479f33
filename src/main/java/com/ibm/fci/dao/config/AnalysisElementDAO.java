/*
 * Reads, creates, renames and deletes analysis element rows in cfconfig.analysis_element, together
 * with the deployment metadata rows that hang off them. Most public operations come in two forms:
 * one takes the caller's Connection, requires auto-commit to be off and leaves commit or rollback
 * to the caller; the other borrows a connection from DBManager, delegates to the first, and hands
 * the connection back in its finally block. The readers build POJOs row by row, resolve each
 * context id to a stereotype and display name through GenericTypeDAO, and attach deployment
 * lookups per version through DeploymentLookupDAO. Writes check their preconditions on the same
 * connection first: name uniqueness and known stereotypes for insert, the existing row for update,
 * and the count of live deployments for delete.
 */
package com.ibm.fci.dao.config;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.config.pojo.AnalysisElementPOJO;
import com.ibm.fci.dao.config.pojo.DeploymentMetadataPOJO;
import com.ibm.fci.dao.data_import.SystemRefDAO;
import com.ibm.fci.dao.data_import.pojo.SystemRefPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * 
 * DAO implementation for returning the analysis elements that Customer has created, as well as analysis element CRUD
 * operations
 *
 */
public class AnalysisElementDAO {
	
	public static final String COPYRIGHT =
			"\n\nLicensed Materials - Property of Acme\n\n" +
					"Acme Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
					"Acme Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
					"(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n\n" +
					"US Government Users Restricted Rights - Use, duplication or\n" +
					"disclosure restricted by GSA ADP Schedule Contract with\n" +
					"Acme Corp.\n\n";

	/**
	 * Source-class name passed to the logger's entering, exiting and error calls throughout this
	 * class.
	 */
	private static final String CLS = AnalysisElementDAO.class.getName();

	/**
	 * Object-type label placed into the DATABASE_CONSTRAINT_VIOLATION input error that insert
	 * raises when the INSERT breaks a database constraint.
	 */
	private static final String OBJECT_TYPE_STRING = "AnalysisElement";

	/**
	 * The logger is named after the package, not this class. The isLoggable(FINER) guards below
	 * skip building the argument arrays when entry tracing is off.
	 */
	private static final CFMLogger _logger = CFMLogger.getLogger(AnalysisElementDAO.class
			.getPackage().getName());

	/**
	 * Merges a partial element over the stored one and writes back only name and description. A
	 * null name or description keeps the stored value, so a caller can change just one of them.
	 * The result is re-read through get with a null locale, so it comes back with its deployment
	 * metadata attached. Throws NO_ANALYSIS_ELEMENT when the id cannot be read back, and
	 * ANALYSIS_ELEMENT_NAME_NOT_UNIQUE when the name changes to one already in use.
	 */
	public static AnalysisElementPOJO update(Connection conn, AnalysisElementPOJO ae)
			throws DAOException, DAOInputException {
		final String methodName = "update";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, ae });
		}

		// Fails fast if the connection would auto-commit, because this method relies on the caller
		// to commit or roll back.
		DBManager.checkAutoCommitDisabled(conn);
		// we need to ensure that the underlying analysis element has
		// the pre-existing non null value of all the values
		// if it was a call to modify the analysis element
		AnalysisElementPOJO aeDB = get(conn, null, ae.getId());
		// get uses inner joins to deployment_metadata and deployment_status, so it returns null
		// both for an unknown id and for an element with no deployment rows. Both cases take the
		// else branch.
		if (aeDB != null) {
			if (ae.getName() == null) {
				ae.setName(aeDB.getName());
			}
			if (ae.getDescription() == null) {
				ae.setDescription(aeDB.getDescription());
			}
			
			// The duplicate check runs only when the name really changes, because
			// checkDuplicateName would otherwise count the element's own row. For example, stored
			// "Alpha" with a request name of null is filled to "Alpha", the equals test matches,
			// and no query is issued.
			if (!aeDB.getName().equals(ae.getName())
					&& AnalysisElementDAO.checkDuplicateName(conn, ae.getName())) {
				throw new DAOInputException(CFReason.ANALYSIS_ELEMENT_NAME_NOT_UNIQUE, ae.getName());
			}

			PreparedStatement stmt = null;
			// Stereotype, context and deployment data are not touched by this statement; only name
			// and description are written.
			final String query = "UPDATE cfconfig.analysis_element SET name=?,description=? "
					+ " WHERE analysis_element_id=?";
			try {
				_logger.fine(query);
				stmt = conn.prepareStatement(query);
				// The pos counter binds the placeholders in the order they appear in the SQL:
				// name, description, then id.
				int pos = 1;
				DBManager.setString(stmt, pos++, ae.getName());
				DBManager.setString(stmt, pos++, ae.getDescription());
				DBManager.setLong(stmt, pos++, ae.getId());
				stmt.executeUpdate();
				// Re-reading after the write makes the returned object show the database's own
				// values, such as the trimmed name and description that get selects, rather than
				// the caller's input.
				aeDB = AnalysisElementDAO.get(conn, null, ae.getId());
			} catch (SQLException e) {
				Utils.logException(_logger, CLS, methodName, query, e);
				// SQL failures are logged with the query text and replaced by the generic
				// DATABASE_ERROR, so the SQLException itself never reaches callers.
				throw new DAOException(CFReason.DATABASE_ERROR);
			} finally {
				DBManager.close(stmt);
			}

		} else {
			// Logs the missing id before throwing, so the log records which element was asked for.
			CFReason.NO_ANALYSIS_ELEMENT.log(new Object[] { ae.getId() }, _logger, CLS,
					methodName);
			throw new DAOException(CFReason.NO_ANALYSIS_ELEMENT);
		}

		_logger.exiting(CLS, methodName, aeDB);
		return aeDB;
	}

	/**
	 * Transactional wrapper for update. It borrows a connection, turns auto-commit off and
	 * delegates. The finally block runs before the result reaches the caller, so the commit
	 * happens first. DAO exceptions pass through unchanged. A SQLException from getConnection or
	 * setAutoCommit becomes DATABASE_ERROR, and anything else becomes UNKNOWN_ERROR carrying the
	 * exception's message.
	 */
	public static AnalysisElementPOJO update(AnalysisElementPOJO ae)
			throws DAOException, DAOInputException {
		final String methodName = "update";
		boolean success = false;
		Connection conn = null;
        
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			AnalysisElementPOJO result = update(conn, ae);
			// success turns true only after update returns. Any exception leaves it false, so
			// commitOrRollback is told to roll back.
			success = true;
			return result;
		} catch (DAOException|DAOInputException  e) {
			// Rethrown as-is so the catch-all Exception branch below does not rewrap these as
			// UNKNOWN_ERROR.
			throw e;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} catch (Exception e){
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new DAOException(CFReason.UNKNOWN_ERROR, e.getLocalizedMessage());
		}
		finally {
			DBManager.commitOrRollback(conn, success);
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Validates the new element, inserts its row and copies the generated id into ae. It then
	 * inserts every deployment metadata entry with status "submitted". For elements whose system
	 * stereotype is "external", it also registers any system reference not yet known, as type
	 * "remote". All validation happens before the first write. Later writes are not undone here on
	 * failure; the caller's transaction must roll back.
	 */
	public static void insert(Connection conn, AnalysisElementPOJO ae)
			throws DAOException, DAOInputException {
		final String methodName = "insert";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, ae });
		}

		// The several writes below must commit together, so a connection that auto-commits is
		// refused.
		DBManager.checkAutoCommitDisabled(conn);
		String query = null;
		PreparedStatement stmt = null;
		ResultSet rsKeys = null;
		List <DeploymentMetadataPOJO> deployData = ae.getDepMetadata();
		
		// At least one deployment metadata entry is required. An element without one would not be
		// returned by this class's readers, which all inner-join to deployment_metadata.
		if (deployData == null || deployData.isEmpty() ) {
			if (_logger.isLoggable(Level.FINE)) {
				_logger.fine("AnalysisElementDAO.insert(), no user provided deployment metadata for this new analysis element. An error will be thrown...");
			}
			throw new DAOInputException(CFReason.NO_INPUT_DEPLOYMENT_METADATA);
		}
		
		// Only null and the empty string are rejected here; a name made only of spaces has a
		// non-zero length and passes.
		if (ae.getName() == null || ae.getName().length() == 0) {
			throw new DAOInputException(CFReason.ANALYSIS_ELEMENT_NAME_NOT_VALID,
					ae.getName());
        }

		// Any existing row with exactly this name blocks the insert, and the error carries the
		// rejected name.
		if ( AnalysisElementDAO.checkDuplicateName(conn, ae.getName())) {
			throw new DAOInputException(CFReason.ANALYSIS_ELEMENT_NAME_NOT_UNIQUE, ae.getName());
		}
        
		// Fetch the element system type valid values as per DB
        GenericTypePOJO elementSystemType = GenericTypeDAO.getByStereotype(conn,
                                                                           StereotypeLookupType.ELEMENT_SYSTEM_TYPE,
                                                                           ae.getElementSystemStereotype());
        // An unknown element system stereotype is a caller input error. The message names both the
        // value and the lookup table it was searched in.
        if (elementSystemType == null) {
            throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, ae.getElementSystemStereotype(),
                                        StereotypeLookupType.ELEMENT_SYSTEM_TYPE.getTable());
        }

        // The context stereotype is resolved the same way. Its numeric id, not the stereotype
        // text, is what goes into context_id.
        GenericTypePOJO context = GenericTypeDAO.getByStereotype(conn,
                                                                 StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT,
                                                                 ae.getContext());

        if (context == null) {
            throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, ae.getContext(),
                                        StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT.getTable());
        }

		try {			
			_logger.fine(query);
			
			// element_system_stereotype is written from the looked-up type row rather than from
			// ae, alongside that row's id.
			query = "INSERT INTO cfconfig.analysis_element (name, description, element_system_type_id, element_system_stereotype, context_id) VALUES (?, ?, ?, ?, ?)";
			// RETURN_GENERATED_KEYS lets the database-assigned id be read back. The deployment
			// metadata inserts below need it as their analysis_element_id.
			stmt = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			int pos = 1;
			stmt.setString(pos++, ae.getName());
			stmt.setString(pos++, ae.getDescription());
            stmt.setLong(pos++, elementSystemType.getId());
            stmt.setString(pos++, elementSystemType.getStereotype());
            stmt.setLong(pos++, context.getId());

			stmt.execute();
			rsKeys = stmt.getGeneratedKeys();
			// A single-row INSERT yields one generated key, and its first column becomes ae's id.
			// The caller can see that id on ae after this method returns.
			rsKeys.next();
			ae.setId(rsKeys.getLong(1));
			DBManager.close(rsKeys);
			DBManager.close(stmt);
				
			// Each entry is stamped with the new id and set to "submitted", replacing any status
			// the caller gave. It is then inserted on the same connection, so it belongs to the
			// same transaction.
			for (DeploymentMetadataPOJO dm : ae.getDepMetadata()) {
				dm.setAnalysisElementId(ae.getId());
				dm.setDeploymentStatus("submitted");
				DeploymentMetadataDAO.insert(conn, dm);		
			}

            // If the new analysis element's type is EXTERNAL then if the system reference from the deployment meta-data
		    // row doesn't exist to the system reference table add it
            if ("external".equals(elementSystemType.getStereotype())) {
                // The "remote" system type must exist in the lookup table. Without it the element
                // cannot be completed, and an UNKNOWN_ERROR DAOException is raised instead of an
                // input error.
                GenericTypePOJO remoteType = GenericTypeDAO.getByStereotype(conn,
                                                                            StereotypeLookupType.SYSTEM_TYPE,
                                                                            "remote");

                if (remoteType == null) {
                    throw new DAOException(CFReason.UNKNOWN_ERROR);
                }
                
                // A system reference is saved only when no row with that stereotype exists, and
                // the reference string serves as both its stereotype and its name. The lookup runs
                // on the same connection, so a reference repeated in the list finds the row saved
                // on the first pass and is saved once.
                for (DeploymentMetadataPOJO dm : ae.getDepMetadata()) {
                    
					if (dm != null && dm.getElementSystemReference() != null) {
                        List<SystemRefPOJO> systemRefs =
                            SystemRefDAO.getSystemRefByStereotype(conn, dm.getElementSystemReference());

                        if (systemRefs == null || systemRefs.isEmpty()) {
                            SystemRefPOJO systemRef = new SystemRefPOJO();
                            systemRef.setStereotype(dm.getElementSystemReference());
                            systemRef.setName(dm.getElementSystemReference());
                            systemRef.setType("remote");
                            SystemRefDAO.saveSystemRef(conn, systemRef);
                        }
                    }
                }
            }
            
            
		} catch (SQLIntegrityConstraintViolationException e) {
			// Caught before the general SQLException, so a constraint violation from the INSERT is
			// reported as an input error naming the object type rather than as DATABASE_ERROR.
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOInputException(CFReason.DATABASE_CONSTRAINT_VIOLATION,
					OBJECT_TYPE_STRING);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			// stmt was already closed after the key was read; the finally block still covers the
			// paths that fail before that point.
			DBManager.close(stmt);
		}

		_logger.exiting(CLS, methodName, ae);
	}

	/**
	 * Transactional wrapper for insert. On success ae carries the generated id, and the commit
	 * happens in the finally block after the delegate returns.
	 */
	public static void insert(AnalysisElementPOJO ae) throws DAOException, DAOInputException {
		final String methodName = "insert";
		boolean success = false;
        Connection conn = null;
		
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			insert(conn, ae);
			success = true;
		} catch (DAOException e) {
			// Both DAO exception types are rethrown unchanged so only unexpected failures are
			// wrapped as UNKNOWN_ERROR.
			throw e;
		} catch (DAOInputException e) {
			throw e;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new DAOException(CFReason.UNKNOWN_ERROR, e.getLocalizedMessage());
		} finally {
			DBManager.commitOrRollback(conn, success);
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Wrapper for the filtered list query. It borrows a connection, turns auto-commit off and
	 * returns whatever the connection-taking overload builds.
	 */
	public static List<AnalysisElementPOJO> get(ULocale locale,String stateStereoType,
			String systemStereoType,Long actionType,Long actionValue)
			throws DAOException {

		final String methodName = "getElements";
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			return get(conn, locale, stateStereoType, systemStereoType, actionType,actionValue);
		} catch (DAOException e) {
			throw e;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new DAOException(CFReason.UNKNOWN_ERROR, e.getLocalizedMessage());
		}
		finally {
			// This read path passes true unconditionally, so commitOrRollback is asked to commit
			// even after an exception. The delegate issues only SELECT statements of its own.
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}
		
	}


	/**
	 * Returns one element per row of the query built by constructQuery. Each element carries the
	 * single deployment metadata entry of the highest version that passed the filters. A null or
	 * blank stateStereotype, a null systemStereotype, and null action values each drop that
	 * filter. Context names are resolved in the given locale. An unknown context id aborts the
	 * whole call with EXPECTED_TYPECODE_NOT_FOUND. No matching rows gives an empty list, never
	 * null.
	 */
	public static List<AnalysisElementPOJO> get(Connection conn, ULocale locale, String stateStereotype,
            String systemStereotype, Long actionType, Long actionValue)
			throws DAOException {

		final String methodName = "getElements";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale,stateStereotype,systemStereotype,actionType,actionValue });
		}

		DBManager.checkAutoCommitDisabled(conn);
		ArrayList<AnalysisElementPOJO> flows = new ArrayList<AnalysisElementPOJO>();
		List<DeploymentMetadataPOJO> dps = new ArrayList<DeploymentMetadataPOJO>();
		PreparedStatement st = null;
		ResultSet rs = null;
		String query = null;
		
		try 
		{
		    String[] systemStereotypes = null;
		    
		    // The comma-separated list is trimmed, then split on commas with any surrounding
		    // spaces. For example, " external , internal " becomes ["external", "internal"]. An
		    // empty or all-space string still yields one empty value, so it filters on an empty
		    // stereotype rather than dropping the filter.
		    if (systemStereotype != null) {
		        systemStereotype = systemStereotype.trim();	
                systemStereotypes = systemStereotype.split("\\s*,\\s*");
		    }
			// constructQuery and the binding below decide each placeholder by the same tests, in
			// the same order: state, each system stereotype, action type, then action value.
			// Changing one side without the other would bind values to the wrong placeholders.
			query = constructQuery(stateStereotype,systemStereotypes, actionType, actionValue);
			_logger.fine(query);
			st = conn.prepareStatement(query);

			int pos = 1;
			if(!StringUtils.isBlank(stateStereotype))
				DBManager.setString(st, pos++, stateStereotype);
			if (systemStereotypes != null && systemStereotypes.length > 0) {
			    for (String s : systemStereotypes) {
	                DBManager.setString(st, pos++, s);			        
			    }
			}

			if(actionType != null)
				DBManager.setLong(st, pos++, actionType);
			if(actionValue != null)
				DBManager.setLong(st, pos++, actionValue);
			rs = st.executeQuery();
			while (rs.next())
			{
				// Column positions follow constructQuery's SELECT list: id, reference, name,
				// description, context_id, version string, version, deployed timestamp, status
				// stereotype, element system stereotype, data handler, endpoint.
				pos = 1;
				AnalysisElementPOJO ae = new AnalysisElementPOJO();
				DeploymentMetadataPOJO dm = new DeploymentMetadataPOJO();
				ae.setId(DBManager.getLong(rs,pos++));
				dm.setElementSystemReference(DBManager.getString(rs,pos++));
				ae.setName(DBManager.getString(rs,pos++));
				ae.setDescription(DBManager.getString(rs,pos++));
				// The context id is resolved through the lookup table in the caller's locale. A
				// missing lookup row is treated as inconsistent data, so it is logged and thrown
				// rather than skipped.
				Long contextId = DBManager.getLong(rs, pos++);
				GenericTypePOJO context = GenericTypeDAO.getByID(conn,
						StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, locale, contextId);
				if (context == null) {
					CFReason.EXPECTED_TYPECODE_NOT_FOUND.log(new Object[] { String.valueOf(contextId),
										StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT.getTable() }, _logger, CLS,
							methodName);
					throw new DAOException(CFReason.EXPECTED_TYPECODE_NOT_FOUND, String.valueOf(contextId),
										   StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT.getTable());
				}
				ae.setContext(context.getStereotype());
				ae.setContextName(context.getName());
				// introduced version or a version alias
				dm.setVersionString(DBManager.getString(rs,pos++));
				dm.setVersion(DBManager.getLong(rs,pos++));
				// The deployment timestamp is converted to an ISO-format string before it is
				// stored on the metadata object.
				dm.setDeployed(StringUtils.convertToISOFormat(DBManager.getGeneratedTimestamp(rs,pos++)));
				dm.setAnalysisElementId(ae.getId());
				dm.setDeploymentStatus(DBManager.getString(rs,pos++));

				// Get the element system stereotype from DB
				ae.setElementSystemStereotype(DBManager.getString(rs, pos++));

				dm.setDataHandler(DBManager.getString(rs,pos++));
				dm.setEndpoint(DBManager.getString(rs,pos++));
				// The entry is attached through the single-version setter, unlike get by id, which
				// adds one entry per stored version.
				ae.setVersionDepMetadata(dm);
				
				flows.add(ae);
				dps.add(dm);
				// Deployment lookups are fetched per row on the same connection while rs is still
				// open. N result rows therefore cost N extra lookup queries.
				dm.getDeploymentLookup().addAll(DeploymentLookupDAO.getAllByVersion(conn, dm.getVersion()));
				
 			} // end of while loop for AEs
								
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		}  finally {
			DBManager.close(rs);
			DBManager.close(st);
		}

		_logger.exiting(CLS, methodName, flows);
		return flows;
	}

	/**
     * Construct a valid SQL statement to retrieve analysis elements defined for this tenant allowing for
     * optional filters for element system stereotypes, deployment state and/or Transaction action type or
     * value.
     *
	 * @param stateStereotype An optional value for deployment stereotype
     * @param systemStereotypes An optional value for element system stereotypes
     * @param actionType An optional value for Transaction Action type
     * @param actionValue An optional value for Transaction Action value
     * @return valid SQL statement
     */
		private static String constructQuery(String stateStereotype, String[] systemStereotypes, Long actionType, Long actionValue)
	{	
		// filterWeight records which tables the MAXVER subquery must join. A state filter adds 1
		// and needs DEPLOYMENT_STATUS; a system stereotype filter adds 2 and needs
		// ANALYSIS_ELEMENT. For example, state "approved" with stereotypes ["external"] gives 3,
		// and both tables are joined.
		int filterWeight=0;
		StringBuilder whereClause = new StringBuilder(200);

		if (!StringUtils.isBlank(stateStereotype)) {
			// Each filter starts with AND because it is appended after the join condition already
			// in the subquery's WHERE.
			whereClause.append(" AND ids.stereotype=?");
			filterWeight++;
		}

		if (systemStereotypes != null && systemStereotypes.length > 0) {
		    // Several stereotypes become one ORed group with a placeholder per value. Two values
		    // give AND (( ... = ? ) OR ( ... = ? ) ), and a single value gives a plain equality.
		    if (systemStereotypes.length > 1) {
		        whereClause.append("AND (");

		        String connector = "";
		        for (String s : systemStereotypes) {
		            whereClause.append(connector);
		            whereClause.append("( iae.ELEMENT_SYSTEM_STEREOTYPE = ? ) ");
		            connector = " OR ";
		        }
		        whereClause.append(')');
            }
		    else {
		        whereClause.append(" AND iae.ELEMENT_SYSTEM_STEREOTYPE=?");
		    }
		    filterWeight = filterWeight + 2;
		}

		StringBuilder query = new StringBuilder(400);

		// MAXVER picks the highest version per element among the rows that pass the filters. With
		// weight 0 it takes every deployment_metadata row unfiltered.
		if (filterWeight==0) 
		{
			query.append("WITH MAXVER AS (SELECT idm.analysis_element_id as ANALYSIS_ELEMENT_ID, "
								+ " max(idm.version) as version FROM cfconfig.DEPLOYMENT_METADATA idm "
								+ " group by idm.analysis_element_id ) " );
		}
		else if (filterWeight==1)
		{
			query.append("WITH MAXVER AS (SELECT idm.analysis_element_id, max( idm.version) as version "
								+ "FROM cfconfig.DEPLOYMENT_METADATA idm, cfconfig.DEPLOYMENT_STATUS ids "
								+ "where idm.DEPLOYMENT_STATUS_ID = ids.DEPLOYMENT_STATUS_ID " )
					 .append(whereClause)
					 .append(" group by idm.analysis_element_id ) ");
		}
		else if (filterWeight==2)
		{
			query.append("WITH MAXVER AS (SELECT idm.analysis_element_id, max( idm.version) as version "
								+ "FROM cfconfig.DEPLOYMENT_METADATA idm, cfconfig.ANALYSIS_ELEMENT iae "
								+ "where idm.ANALYSIS_ELEMENT_ID = iae.ANALYSIS_ELEMENT_ID " )
				     .append(whereClause)
					 .append(" group by idm.analysis_element_id) ");
		}
		else if (filterWeight==3)
		{
			query.append("WITH MAXVER AS (SELECT idm.analysis_element_id, max( idm.version) as version "
								+ "FROM cfconfig.DEPLOYMENT_METADATA idm, cfconfig.ANALYSIS_ELEMENT iae, "
								+ "cfconfig.DEPLOYMENT_STATUS ids where idm.ANALYSIS_ELEMENT_ID = iae.ANALYSIS_ELEMENT_ID and "
								+ "idm.DEPLOYMENT_STATUS_ID = ids.DEPLOYMENT_STATUS_ID " )
					 .append(whereClause.toString())
					 .append(" group by idm.analysis_element_id)  ");
		}

		// Without action filters, the outer query joins only the element, status and metadata
		// tables. With them, assessment_action is joined on context_id, and DISTINCT collapses the
		// several action rows one context can match into one row per element.
		if (actionType==null&&actionValue==null)	
			query.append(" SELECT ae.analysis_element_id, trim( dm.element_system_reference), trim(ae.name), ae.description , "
						+"ae.context_id, trim(dm.version_string), trim(dm.version), "
						+"dm.deployed_timestamp,  trim(ds.stereotype), trim(ae.element_system_stereotype), dm.data_handler, dm.endpoint "
						+"FROM MAXVER, CFCONFIG.ANALYSIS_ELEMENT ae , "
						+"CFCONFIG.DEPLOYMENT_STATUS ds,  "
						+"CFCONFIG.DEPLOYMENT_METADATA dm   "
						+"WHERE MAXVER.VERSION=dm.VERSION "
						+" AND dm.ANALYSIS_ELEMENT_ID=ae.ANALYSIS_ELEMENT_ID and DS.DEPLOYMENT_STATUS_ID=DM.DEPLOYMENT_STATUS_ID " );
		else
			query.append(" SELECT distinct ae.analysis_element_id, trim( dm.element_system_reference), trim(ae.name), ae.description , "
						+"ae.context_id, trim(dm.version_string), trim(dm.version), "
						+"dm.deployed_timestamp,  trim(ds.stereotype), trim(ae.element_system_stereotype), dm.data_handler, dm.endpoint "
						+"FROM MAXVER, CFCONFIG.ANALYSIS_ELEMENT ae , "
						+"CFCONFIG.DEPLOYMENT_STATUS ds,  "
						+"CFCONFIG.DEPLOYMENT_METADATA dm, "
						+"cfconfig.assessment_action aa "
						+"WHERE MAXVER.VERSION=dm.VERSION "
						+" AND dm.ANALYSIS_ELEMENT_ID=ae.ANALYSIS_ELEMENT_ID and DS.DEPLOYMENT_STATUS_ID=DM.DEPLOYMENT_STATUS_ID "
						+"AND ae.context_id = aa.context_id");
			// The action placeholders come after every MAXVER placeholder in the text, matching
			// the binding order in the caller.
			if (actionType!=null)
				query.append(" AND aa.assessment_action_type_id=?");
			if (actionValue!=null)
				query.append(" AND aa.fraud_assessment_value_id=?");
		return query.toString();		
	}


	/**
	 * Returns the element with one deployment metadata entry per stored version, or null when the
	 * join yields no rows. Element-level fields are rewritten from every row, since each row
	 * repeats them. Each row's context is resolved in the given locale, and its deployment lookups
	 * are added for that version. Requires a connection with auto-commit off.
	 */
	public static AnalysisElementPOJO get(Connection conn, ULocale locale,  long id) throws DAOException {
		final String methodName = "get";

		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale,id });
		}

		DBManager.checkAutoCommitDisabled(conn);
		AnalysisElementPOJO result = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		String query = null;

		try {
			query = "SELECT trim(element_system_reference), trim(ae.name), trim(ae.description), "
                    + "trim(ae.element_system_stereotype), version, trim(version_string), dm.deployed_timestamp, ds.stereotype, "
                    + "dm.userid, trim(dm.element_system_reference), dm.data_handler, dm.endpoint, ae.context_id "
					+ "FROM cfconfig.deployment_status ds,"
					+ "cfconfig.analysis_element ae, "
					+ "cfconfig.deployment_metadata dm "
					+ "WHERE ds.deployment_status_id=dm.deployment_status_id "
					+ "AND dm.analysis_element_id=ae.analysis_element_id "
					+ "AND ae.analysis_element_id=?";
			_logger.fine(query);
			st = conn.prepareStatement(query);
			st.setLong(1, id);
			rs = st.executeQuery();
			while (rs.next()) 
			{
	    		// Column positions restart at 1 for every row and must follow the SELECT list
	    		// above.
	    		int pos = 1;
				// The element object is created on the first row only; later rows just add their
				// own deployment metadata.
				if (result == null) {
					result = new AnalysisElementPOJO();
				}
				DeploymentMetadataPOJO dm = new DeploymentMetadataPOJO(); 
				result.setId(id);

				dm.setElementSystemReference(DBManager.getString(rs,pos++));
				result.setName(DBManager.getString(rs, pos++));
				result.setDescription(DBManager.getString(rs, pos++));
				result.setElementSystemStereotype(DBManager.getString(rs, pos++));
				dm.setVersion(DBManager.getLong(rs, pos++));
				dm.setVersionString(DBManager.getString(rs, pos++));
				dm.setDeployed(StringUtils.convertToISOFormat(DBManager.getGeneratedTimestamp(rs,pos++)));
				dm.setDeploymentStatus(DBManager.getString(rs, pos++));
				dm.setUser(DBManager.getString(rs, pos++));
				dm.setElementSystemReference(DBManager.getString(rs,pos++));
				dm.setDataHandler(DBManager.getString(rs,pos++));
				dm.setEndpoint(DBManager.getString(rs,pos++));
				Long contextId = DBManager.getLong(rs, pos++);
				GenericTypePOJO context =
					GenericTypeDAO.getByID(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, locale, contextId);
				// A context id with no lookup row aborts the read with EXPECTED_TYPECODE_NOT_FOUND
				// instead of returning a partial element.
				if (context == null) {
					CFReason.EXPECTED_TYPECODE_NOT_FOUND.log(new Object[] { String.valueOf(contextId),
							StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT.getTable() }, _logger, CLS, methodName);
					throw new DAOException(CFReason.EXPECTED_TYPECODE_NOT_FOUND,
							String.valueOf(contextId), StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT.getTable());
				}

				result.setContext(context.getStereotype());
				result.setContextName(context.getName());
 
				dm.setAnalysisElementId(result.getId());
				// Lookups are loaded per version, so an element with three stored versions issues
				// three lookup queries.
				dm.getDeploymentLookup().addAll(DeploymentLookupDAO.getAllByVersion(conn, dm.getVersion()));
				result.addDepMetadata(dm);
			}

		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}

		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Finds approved deployments whose element_system_reference equals the argument and whose
	 * element has the "external" system stereotype. One element is built per matching deployment
	 * row, so an element with several approved versions for that reference appears once per
	 * version. No match gives an empty list.
	 */
	public static List<AnalysisElementPOJO> get(Connection conn, String stereotype) throws DAOException {
		final String methodName = "get";

		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, stereotype });
		}

		DBManager.checkAutoCommitDisabled(conn);
		List<AnalysisElementPOJO> result = new ArrayList<>();
		PreparedStatement st = null;
		ResultSet rs = null;
		String query = null;

		try {
			query = "SELECT ae.analysis_element_id, trim(element_system_reference), trim(ae.name), "
                    + "trim(ae.description), trim(ae.element_system_stereotype), version, trim(version_string), dm.deployed_timestamp, ds.stereotype, "
					+ "dm.userid, dm.data_handler, dm.endpoint, trim(dm.element_system_reference), ae.context_id "
                    + "FROM cfconfig.deployment_metadata dm "
                    + "inner join cfconfig.deployment_status ds on dm.deployment_status_id = ds.deployment_status_id "
                    + "left join cfconfig.analysis_element ae on dm.analysis_element_id = ae.analysis_element_id "
					+ "WHERE ds.stereotype = 'approved' "
					+ "AND dm.element_system_reference = ? "
					+ "and ae.element_system_stereotype = 'external'";
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setString(st, 1, stereotype);
			rs = st.executeQuery();
			while (rs.next()) {
				// Column positions here follow this method's own SELECT list, which orders its
				// columns differently from the other readers.
				int pos = 1;
				AnalysisElementPOJO element = new AnalysisElementPOJO();
				DeploymentMetadataPOJO dm = new DeploymentMetadataPOJO();

				element.setId(DBManager.getLong(rs,pos++));
				dm.setElementSystemReference(DBManager.getString(rs,pos++));
				element.setName(rs.getString(pos++));
                element.setDescription(DBManager.getString(rs, pos++));
                element.setElementSystemStereotype(rs.getString(pos++));
				dm.setVersion(DBManager.getLong(rs, pos++));
				dm.setVersionString(DBManager.getString(rs, pos++));
				dm.setDeployed(StringUtils.convertToISOFormat(DBManager.getGeneratedTimestamp(rs,pos++)));
                dm.setDeploymentStatus(DBManager.getString(rs, pos++));
				dm.setUser(DBManager.getString(rs, pos++));
				dm.setDataHandler(DBManager.getString(rs,pos++));
				dm.setEndpoint(DBManager.getString(rs,pos++));
				dm.setElementSystemReference(rs.getString(pos++));
				Long contextId = DBManager.getLong(rs, pos++);
				GenericTypePOJO context =
						GenericTypeDAO.getByID(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, null, contextId);
				if (context == null) {
					CFReason.EXPECTED_TYPECODE_NOT_FOUND.log(new Object[] { String.valueOf(contextId),
							StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT.getTable() }, _logger, CLS, methodName);
					throw new DAOException(CFReason.EXPECTED_TYPECODE_NOT_FOUND,
							String.valueOf(contextId), StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT.getTable());
				}
				
				element.setContext(context.getStereotype());
				element.setContextName(context.getName());

				// include ae id and deployment metadata
				dm.setAnalysisElementId(element.getId());
				dm.getDeploymentLookup().addAll(DeploymentLookupDAO.getAllByVersion(conn, dm.getVersion()));
				element.addDepMetadata(dm);

				result.add(element);
			}

		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}

        _logger.exiting(CLS, methodName, result);
        return result;
    }

	/**
	 * Wrapper for get by id. It borrows a connection with auto-commit off and returns the
	 * delegate's result, which is null when the element has no deployment rows.
	 */
	public static AnalysisElementPOJO get(ULocale locale,long id)
			throws DAOException {
		final String methodName = "get";
		boolean success = false;
		Connection conn = null;
        
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			return get(conn, locale, id);
			
		} catch (DAOException e) {
			throw e;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} catch (Exception e){
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new DAOException(CFReason.UNKNOWN_ERROR, e.getLocalizedMessage());
		} finally {
			DBManager.commitOrRollback(conn, success);
			DBManager.returnConnection(conn);
		}
	}

	/**
     * Checks if an analysis element exists in the database given the element ID.
     *
	 * @param conn A valid database connection
     * @param id An analysis element ID
     * @return true if the ID was found in the database, false otherwise
     * @throws DAOException
     */
	public static boolean exists(Connection conn, long id) throws DAOException {
		final String methodName = "exists";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, id });
		}

		// This method does not require auto-commit to be off, so the connection-less overload can
		// call it without opening a transaction.
		String query = "SELECT ANALYSIS_ELEMENT_ID FROM CFCONFIG.ANALYSIS_ELEMENT WHERE ANALYSIS_ELEMENT_ID = ?";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(query);
			stmt.setLong(1, id);
			_logger.fine(query);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// The method returns as soon as a first row is found; the finally block still
				// closes the result set and statement.
				_logger.exiting(CLS, methodName, true);
				return true;
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(stmt);
		}

		_logger.exiting(CLS, methodName, false);
		return false;
	}

	/**
	 * Unlike the other wrappers, this one neither changes auto-commit nor commits; it only borrows
	 * and returns the connection.
	 */
	public static boolean exists(long id) throws DAOException {
		final String methodName = "exists";
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			return exists(conn, id);
		} catch (DAOException e) {
			throw e;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new DAOException(CFReason.UNKNOWN_ERROR, e.getLocalizedMessage());
		}
		finally {
			DBManager.returnConnection(conn);
		}
	}
	
	/**
     * Checks whether an analysis element can be deleted, that is whether none of its deployment
     * metadata is in a state other than rejected or deprecated.
     * 
	 * @param conn A valid database connection
     * @param analysisElementID The analysis element ID
     * @return true if no deployment metadata of the element is outside the rejected and deprecated states,
     *         false otherwise
     * @throws DAOException
     */
	private static boolean canDeleteElement(final Connection conn, final Long analysisElementID)
			throws DAOException {

		final String methodName = "canDeleteElement";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, analysisElementID });
		}

		// Counts this element's deployment rows in any state other than rejected or deprecated.
		final String query = 
				"SELECT COUNT(*)"
				+ " FROM cfconfig.deployment_metadata dm, "
				+ "cfconfig.analysis_element ae, "
				+ "CFCONFIG.DEPLOYMENT_STATUS ds "
				+ "WHERE ae.analysis_element_id=dm.analysis_element_id and ae.analysis_element_id=? "
				+ "and dm.deployment_status_id = ds.deployment_status_id "
				+ "and (ds.stereotype <> 'rejected' AND ds.stereotype <> 'deprecated')";

		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {
			_logger.fine(query);
			stmt = conn.prepareStatement(query);
			stmt.setLong(1, analysisElementID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Zero live deployments allows deletion. For example, versions in states rejected
				// and approved count 1, giving false. An element with no deployment rows, or an id
				// that does not exist, counts 0 and gives true.
				result = rs.getLong(1)==0;
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(stmt);
		}

		_logger.exiting(CLS, methodName, result);
		return result;
	}
	
	/**
	 * Transactional wrapper for delete. A false result means the element still has live
	 * deployments; that is not an error, and the transaction is committed. A null id fails on
	 * unboxing in canDeleteElement before any query runs, and surfaces as UNKNOWN_ERROR.
	 */
	public static boolean delete(Long analysisElementID) throws DAOException {
		final String methodName = "delete";
		boolean success = false;
		Connection conn = null;
		boolean isDeleted = false;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			isDeleted=AnalysisElementDAO.delete(conn, analysisElementID);
			success = true;
			return isDeleted;
		} catch (DAOException e) {
			throw e;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} catch (Exception e) {
            CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
            throw new DAOException(CFReason.UNKNOWN_ERROR, e.getLocalizedMessage());
		} finally {
			DBManager.commitOrRollback(conn, success);
			DBManager.returnConnection(conn);
		}
	}

    /**
     * Deletes the element row only when canDeleteElement allows it, and returns false otherwise.
     * It returns true whenever the DELETE runs, even if no row matched, because a nonexistent id
     * passes the live-deployment count with 0. Writes on the caller's connection and leaves the
     * commit to the caller.
     */
    public static boolean delete(Connection conn, Long analysisElementID) throws DAOException {
		final String methodName = "delete";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, analysisElementID });
		}

        // Before deleting any rows from the database, first confirm that if it's possible to delete
        // this analysis element
		if (!canDeleteElement(conn, analysisElementID)) {
			return false;
		}
		
		final String query = "DELETE FROM cfconfig.analysis_element ae WHERE ae.analysis_element_id=?";

		PreparedStatement stmt = null;
		boolean result = true;
		
		try {
			stmt = conn.prepareStatement(query);
			stmt.setLong(1, analysisElementID);
			_logger.fine(query);
			stmt.execute();
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(stmt);
		}

		_logger.exiting(CLS, methodName, result);
		return true;
    }

    private static boolean checkDuplicateName(Connection conn, String name) throws DAOException {

      final String methodName = "checkDuplicateName";
      // Counts rows whose NAME equals the argument exactly.
      final String query = "SELECT COUNT(*) FROM CFCONFIG.ANALYSIS_ELEMENT WHERE NAME = ?";

      PreparedStatement stmt = null;
      ResultSet rs = null;

      boolean result = false;

      try {
          _logger.fine(query);
          stmt = conn.prepareStatement(query);
          DBManager.setString(stmt, 1, name);
          rs = stmt.executeQuery();
          if (rs.next()) {
              // Any count above zero means the name is taken. The element being updated is not
              // excluded, which is why update calls this only when the name changes.
              result = DBManager.getInt(rs, 1) > 0;
          }
      } catch (SQLException e) {
          Utils.logException(_logger, CLS, methodName, query, e);
          throw new DAOException(CFReason.DATABASE_ERROR);
      } finally {
          DBManager.close(rs);
          DBManager.close(stmt);
      }

      return result;
    }
}
