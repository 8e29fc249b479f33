/*
 * Reads, inserts, updates and changes the status of deployment metadata rows in
 * cfconfig.deployment_metadata, keyed by their numeric version, with the status stored as an id
 * that joins to cfconfig.deployment_status by stereotype. Each write comes in two forms. One takes
 * the caller's Connection, which must already have auto-commit disabled and is never committed
 * here. The other opens a pooled connection, disables auto-commit, delegates to the first, then
 * commits or rolls back. The Connection forms load the current row through getByVersion and check
 * rules through other DAOs before running SQL. Rule violations surface as DAOInputException and
 * SQL failures as DAOException with DATABASE_ERROR.
 */
package com.ibm.fci.dao.config;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.ContextAssessmentValueDAO;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.ContextAssessmentValue;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.config.pojo.AnalysisElementPOJO;
import com.ibm.fci.dao.config.pojo.DeploymentMetadataPOJO;
import com.ibm.fci.dao.data_import.SystemRefDAO;
import com.ibm.fci.dao.data_import.pojo.SystemRefPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class DeploymentMetadataDAO
{
  public static final String COPYRIGHT = "\n\n" + "Licensed Materials - Property of Examplesoft\n\n" + 
    "Examplesoft Financial Crimes Insight with Watson PID 5900-A0H\n\n" + 
    "Examplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" + 
    "(C) Copyright Examplesoft Corp. 2017, 2018  All Rights Reserved\n\n" + 
    "US Government Users Restricted Rights - Use, duplication or\n" + 
    "disclosure restricted by GSA ADP Schedule Contract with\n" + 
    "Examplesoft Corp.\n\n";
  

  /**
   * Class name passed to every entering, exiting and error-log call, while the logger itself is
   * named after the package.
   */
  private static final String CLS = DeploymentMetadataDAO.class.getName();
  private static final CFMLogger _logger = com.ibm.fci.CFMLogger.getLogger(DeploymentMetadataDAO.class.getPackage().getName());
  
  private static final String OBJECT_TYPE_STRING = "DeploymentMetadata";
  
  /**
   * Moves the row with this version to the named status inside the caller's transaction. Checks
   * run in order: the row exists, the transition is allowed, then the extra approval rules. The
   * returned object is the row as read before the update, so its deployment status still holds the
   * old stereotype.
   */
  public static DeploymentMetadataPOJO setState(Connection conn, long version, String state)
    throws DAOException, DAOInputException
  {
    String methodName = "setState";
    if (_logger.isLoggable(Level.FINER)) {
      _logger.entering(CLS, "setState", new Object[] { conn, Long.valueOf(version), state });
    }
    
    // Checked before any read, so the update below joins a transaction that the caller commits or
    // rolls back.
    DBManager.checkAutoCommitDisabled(conn);
    
    DeploymentMetadataPOJO dmDB = getByVersion(conn, version);
    
    if (dmDB != null) {
      // A refused transition skips the whole block and reaches the STATE_CHANGE_DISALLOWED throw
      // after it.
      if (DeploymentStatusTransitionsDAO.stateChangeAllowed(conn, dmDB.getDeploymentStatus(), state)) {
        // Approval is refused if any row of the same analysis element already has the approved
        // status, so an element has at most one approved version through this path.
        if ("approved".equals(state) && hasState(conn, dmDB.getAnalysisElementId(), state)) {
          CFReason.DEPLOYMENT_STATUS_ALREADY_APPROVED.log(_logger, CLS, "setState");
          throw new DAOInputException(CFReason.DEPLOYMENT_STATUS_ALREADY_APPROVED);
        }
        if ("approved".equals(state)) {
          // The element is loaded so its system stereotype can pick which approval rule applies,
          // and its context is used for the assessment check below.
          AnalysisElementPOJO ae = AnalysisElementDAO.get(conn, null, dmDB.getAnalysisElementId().longValue());
          if (!"external".equals(ae.getElementSystemStereotype())) {
            // non-external elements need at least one lookup on this version
            List<DeploymentMetadataPOJO> dmList = ae.getDepMetadata();
            for (Iterator<DeploymentMetadataPOJO> dmIter = dmList.iterator(); dmIter.hasNext();) {
              DeploymentMetadataPOJO dm = dmIter.next();
              // Only the list entry whose version matches the row being approved is tested, so
              // other versions of the element may still have empty lookup lists.
              if ((dm.getVersion() == dmDB.getVersion()) && (dm.getDeploymentLookup().size() == 0)) {
                CFReason.NO_LOOKUP_DEFINED.log(_logger, CLS, "setState");
                throw new DAOInputException(CFReason.NO_LOOKUP_DEFINED);
              }
            }
          } else if (!checkUniqueReferenceId(conn, dmDB.getElementSystemReference())) {
            CFReason.UNIQUE_APPROVED_REF_ID.log(new Object[] { dmDB.getElementSystemReference() }, _logger, CLS, "setState");
            
            throw new DAOInputException(CFReason.UNIQUE_APPROVED_REF_ID, new Object[] {dmDB.getElementSystemReference()});
          }
          // Both branches then require assessment ranges for the element's context, and a null
          // value, null ranges or an empty range list all reject approval.
          ContextAssessmentValue cav = ContextAssessmentValueDAO.get(conn, null, ae.getContext());
          if ((cav == null) || (cav.getRanges() == null) || (cav.getRanges().size() == 0)) {
            CFReason.NO_CTX_ASSESSMENT_VALUES_DEFINED.log(_logger, CLS, "setState");
            throw new DAOInputException(CFReason.NO_CTX_ASSESSMENT_VALUES_DEFINED);
          }
        }
        
        PreparedStatement st = null;
        int updateCount = 0;
        String query = null;
        try {
          // The status id is resolved from the stereotype text in a subquery, so callers pass the
          // stereotype such as "approved", not the id.
          query = "UPDATE cfconfig.deployment_metadata dm SET dm.deployment_status_id=(SELECT deployment_status_id FROM cfconfig.deployment_status ds where ds.stereotype=?) WHERE dm.version=?";
          _logger.fine(query);
          st = conn.prepareStatement(query);
          st.setString(1, state);
          st.setLong(2, version);
          updateCount = st.executeUpdate();
        } catch (SQLException e) {
          Utils.logException(_logger, CLS, "setState", query, e);
          throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
          DBManager.close(st);
        }
        
        // A zero update count is treated as a refused change rather than a silent success.
        if (updateCount == 0) {
          CFReason.STATE_CHANGE_DISALLOWED.log(new Object[] { Long.valueOf(version) }, _logger, CLS, "setState");
          throw new DAOException(CFReason.STATE_CHANGE_DISALLOWED);
        }
        _logger.exiting(CLS, "setState", dmDB);
        
        return dmDB;
      }
      CFReason.STATE_CHANGE_DISALLOWED.log(new Object[] { Long.valueOf(version) }, _logger, CLS, "setState");
      throw new DAOException(CFReason.STATE_CHANGE_DISALLOWED);
    }
    // Reached only when getByVersion found no row for this version.
    CFReason.NO_DEPLOYMENT_METADATA.log(new Object[] { Long.valueOf(version) }, _logger, CLS, "setState");
    throw new DAOException(CFReason.NO_DEPLOYMENT_METADATA);
  }
  


  /**
   * Runs setState in its own transaction on a pooled connection.
   */
  public static DeploymentMetadataPOJO setState(long version, String state)
    throws DAOInputException, DAOException
  {
    String methodName = "setState";
    
    DeploymentMetadataPOJO result = null;
    Connection conn = null;
    boolean success = false;
    try
    {
      conn = DBManager.getConnection();
      conn.setAutoCommit(false);
      
      result = setState(conn, version, state);
      

      // Set only after the delegate returns, so any exception leaves it false and the finally
      // block rolls back.
      success = true;
    } catch (DAOInputException e) {
      // DAO exceptions pass through unchanged to keep their reason codes. An SQLException from
      // getting the connection or setting auto-commit becomes DATABASE_ERROR, and anything else
      // becomes UNKNOWN_ERROR carrying the message.
      throw e;
    } catch (DAOException e) {
      throw e;
    } catch (SQLException e) {
      Utils.logException(_logger, CLS, "setState", null, e);
      throw new DAOException(CFReason.DATABASE_ERROR);
    } catch (Exception e) {
      CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, "setState");
      throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() });
    } finally {
      // Commits only when success is true, and the connection goes back to the pool in every case.
      DBManager.commitOrRollback(conn, success);
      DBManager.returnConnection(conn);
    }
    
    return result;
  }
  

  /**
   * Returns the row for this version joined to its status stereotype, or null when nothing
   * matches. The inner join also yields null for a row whose status id has no match. Text columns
   * are trimmed in SQL. If several rows matched, the loop would keep the last one read.
   */
  public static DeploymentMetadataPOJO getByVersion(Connection conn, long version)
    throws DAOException
  {
    String methodName = "getByVersion";
    
    DeploymentMetadataPOJO dmDB = null;
    if (_logger.isLoggable(Level.FINER)) {
      _logger.entering(CLS, "getByVersion", new Object[] { conn, Long.valueOf(version) });
    }
    
    PreparedStatement st = null;
    ResultSet rs = null;
    
    String query = null;
    try {
      query = "SELECT dm.deployed_timestamp, trim(dm.version_string), trim(dm.userid), trim(dm.element_system_reference), trim(ds.stereotype), analysis_element_id, data_handler, endpoint FROM cfconfig.deployment_metadata dm, cfconfig.deployment_status ds WHERE ds.deployment_status_id=dm.deployment_status_id AND version=?";
      _logger.fine(query);
      st = conn.prepareStatement(query);
      st.setLong(1, version);
      rs = st.executeQuery();
      
      while (rs.next()) {
        dmDB = new DeploymentMetadataPOJO();
        
        // Column positions follow the SELECT list order, so a new column must be added to the
        // query and to these reads at the same position.
        int pos = 1;
        
        // The generated timestamp is stored as an ISO-format string, not as a timestamp object.
        dmDB.setDeployed(StringUtils.convertToISOFormat(DBManager.getGeneratedTimestamp(rs, pos++)));
        
        dmDB.setVersionString(DBManager.getString(rs, pos++));
        dmDB.setUser(DBManager.getString(rs, pos++));
        
        dmDB.setElementSystemReference(DBManager.getString(rs, pos++));
        
        dmDB.setDeploymentStatus(DBManager.getString(rs, pos++));
        
        dmDB.setAnalysisElementId(DBManager.getLong(rs, pos++));
        
        dmDB.setDataHandler(DBManager.getString(rs, pos++));
        dmDB.setEndpoint(DBManager.getString(rs, pos++));
        
        // The version is not selected, so it is copied from the argument.
        dmDB.setVersion(version);
      } } catch (SQLException e) { Utils.logException(_logger, CLS, "getByVersion", query, e);
      throw new DAOException(CFReason.DATABASE_ERROR);
    } finally {
      DBManager.close(rs);
      DBManager.close(st);
    }
    
    _logger.exiting(CLS, "getByVersion", dmDB);
    
    return dmDB;
  }
  
  /**
   * Read-only convenience form that uses a pooled connection without transaction handling. Its
   * errors are logged under the name "getById".
   */
  public static DeploymentMetadataPOJO getByVersion(long version) throws DAOException
  {
    String methodName = "getById";
    
    Connection conn = null;
    try {
      conn = DBManager.getConnection();
      return getByVersion(conn, version);
    } catch (DAOException e) {
      throw e;
    } catch (SQLException e) {
      Utils.logException(_logger, CLS, "getById", null, e);
      throw new DAOException(CFReason.DATABASE_ERROR);
    } catch (Exception e) {
      CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, "getById");
      throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() });
    } finally {
      DBManager.returnConnection(conn);
    }
  }
  
  /**
   * Validates dm, inserts it, then fills dm's generated version and deployed timestamp in place. A
   * new row must carry the "submitted" status, so every inserted row starts there.
   */
  public static void insert(Connection conn, DeploymentMetadataPOJO dm) throws DAOException, DAOInputException
  {
    String methodName = "insert";
    if (_logger.isLoggable(Level.FINER)) {
      _logger.entering(CLS, "insert", new Object[] { conn, dm });
    }
    
    DBManager.checkAutoCommitDisabled(conn);
    

    // Resolves the status stereotype text to its id, and null means the stereotype is unknown.
    GenericTypePOJO depStat = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.DEPLOYMENT_STATUS, dm.getDeploymentStatus());
    if (depStat == null)
    {

      throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, new Object[] {dm.getDeploymentStatus(), StereotypeLookupType.DEPLOYMENT_STATUS.getTable()});
    }
    
    if (!"submitted".equals(depStat.getStereotype()))
    {
      throw new DAOInputException(CFReason.DEPLOYMENT_STATUS_MUST_BE_SUBMITTED, new Object[] {depStat.getStereotype()});
    }
    


    if (!AnalysisElementDAO.exists(conn, dm.getAnalysisElementId().longValue()))
    {
      throw new DAOInputException(CFReason.ANALYSIS_ELEMENT_ID_NOT_VALID);
    }
    

    // The 100-character limits on user, version string and system reference are checked before any
    // write. An overlong value then reports COLUMN_VALUES_TOO_LONG naming that value instead of a
    // database error. Null values pass.
    if ((dm.getUser() != null) && (dm.getUser().length() > 100))
    {
      throw new DAOInputException(CFReason.COLUMN_VALUES_TOO_LONG, new Object[] {dm.getUser()});
    }
    
    if ((dm.getVersionString() != null) && (dm.getVersionString().length() > 100))
    {
      throw new DAOInputException(CFReason.COLUMN_VALUES_TOO_LONG, new Object[] {dm.getVersionString()});
    }
    
    if ((dm.getElementSystemReference() != null) && (dm.getElementSystemReference().length() > 100))
    {
      throw new DAOInputException(CFReason.COLUMN_VALUES_TOO_LONG, new Object[] {dm.getElementSystemReference()});
    }
    

    String query = null;
    PreparedStatement stmt = null;
    ResultSet rsKeys = null;
    ResultSet rs = null;
    
    long returnVersion = 0L;
    try
    {
      // The version column is absent from the list because the database generates it.
      query = "INSERT INTO cfconfig.deployment_metadata (deployment_status_id, version_string, userid, analysis_element_id, element_system_reference, data_handler, endpoint) VALUES (?,?,?,?,?,?,?)";
      _logger.fine(query);
      // RETURN_GENERATED_KEYS makes the new row's version readable through getGeneratedKeys.
      stmt = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
      
      int pos = 1;
      DBManager.setLong(stmt, pos++, depStat.getId());
      DBManager.setString(stmt, pos++, dm.getVersionString());
      DBManager.setString(stmt, pos++, dm.getUser());
      DBManager.setLong(stmt, pos++, dm.getAnalysisElementId());
      DBManager.setString(stmt, pos++, dm.getElementSystemReference());
      DBManager.setString(stmt, pos++, dm.getDataHandler());
      DBManager.setString(stmt, pos++, dm.getEndpoint());
      

      stmt.execute();
      
      // The first generated key is the new version. It is kept both for the follow-up query and on
      // dm.
      rsKeys = stmt.getGeneratedKeys();
      rsKeys.next();
      returnVersion = rsKeys.getLong(1);
      dm.setVersion(rsKeys.getLong(1));
      
      // Closed before the variable is reused for the timestamp query, and the finally block closes
      // the second statement.
      DBManager.close(stmt);
      

      // read back the timestamp set by the database
      query = "SELECT deployed_timestamp from cfconfig.deployment_metadata where version= ?";
      
      stmt = conn.prepareStatement(query);
      stmt.setLong(1, returnVersion);
      rs = stmt.executeQuery();
      
      // If the read-back finds no row, dm keeps whatever deployed value it was given.
      if (rs.next()) {
        dm.setDeployed(StringUtils.convertToISOFormat(DBManager.getGeneratedTimestamp(rs, 1)));
      }
    } catch (SQLIntegrityConstraintViolationException e) {
      // Constraint violations become an input error naming the object type, while other SQL errors
      // become DATABASE_ERROR.
      Utils.logException(_logger, CLS, "insert", query, e);
      throw new DAOInputException(CFReason.DATABASE_CONSTRAINT_VIOLATION, new Object[] { "DeploymentMetadata" });
    }
    
    catch (SQLException e)
    {
      Utils.logException(_logger, CLS, "insert", query, e);
      throw new DAOException(CFReason.DATABASE_ERROR);
    } finally {
      DBManager.close(rsKeys);
      DBManager.close(rs);
      DBManager.close(stmt);
    }
    _logger.exiting(CLS, "insert", dm);
  }
  


  /**
   * Runs insert in its own transaction. Unlike the other wrappers, its UNKNOWN_ERROR is thrown
   * without the message argument.
   */
  public static void insert(DeploymentMetadataPOJO dmp)
    throws DAOException, DAOInputException
  {
    String methodName = "insert";
    
    Connection conn = null;
    boolean success = false;
    try
    {
      conn = DBManager.getConnection();
      conn.setAutoCommit(false);
      
      insert(conn, dmp);
      

      success = true;
    } catch (DAOInputException e) {
      throw e;
    } catch (DAOException e) {
      throw e;
    } catch (SQLException e) {
      Utils.logException(_logger, CLS, "insert", null, e);
      throw new DAOException(CFReason.DATABASE_ERROR);
    } catch (Exception e) {
      CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, "insert");
      throw new DAOException(CFReason.UNKNOWN_ERROR);
    } finally {
      DBManager.commitOrRollback(conn, success);
      DBManager.returnConnection(conn);
    }
  }
  
  /**
   * Rewrites the editable columns of an existing submitted row found by dm's version. The status
   * is left unchanged here, since setState owns status changes. The analysis element id is written
   * from the stored row rather than from dm, so a row cannot be moved to another element.
   */
  public static void update(Connection conn, DeploymentMetadataPOJO dm) throws DAOException, DAOInputException
  {
    String methodName = "update";
    if (_logger.isLoggable(Level.FINER)) {
      _logger.entering(CLS, "update", new Object[] { conn, dm });
    }
    DBManager.checkAutoCommitDisabled(conn);
    

    DeploymentMetadataPOJO dmp = getByVersion(conn, dm.getVersion());
    if (dmp == null) {
      throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, new Object[] { String.valueOf(dm.getVersion()) });
    }
    
    // Only rows still in the submitted status can be edited. Other statuses are rejected before
    // any validation or write.
    if (!"submitted".equals(dmp.getDeploymentStatus())) {
      throw new DAOInputException(CFReason.NO_EXISTING_SUBMITTED_DEP_METADATA);
    }
    
    if ((dm.getUser() != null) && (dm.getUser().length() > 100))
    {
      throw new DAOInputException(CFReason.COLUMN_VALUES_TOO_LONG, new Object[] {dm.getUser()});
    }
    
    if ((dm.getVersionString() != null) && (dm.getVersionString().length() > 100))
    {
      throw new DAOInputException(CFReason.COLUMN_VALUES_TOO_LONG, new Object[] {dm.getVersionString()});
    }
    
    if ((dm.getElementSystemReference() != null) && (dm.getElementSystemReference().length() > 100))
    {
      throw new DAOInputException(CFReason.COLUMN_VALUES_TOO_LONG, new Object[] {dm.getElementSystemReference()});
    }
    

    String query = null;
    PreparedStatement stmt = null;
    try
    {
      query = "UPDATE cfconfig.deployment_metadata SET version_string=?, userid=?, analysis_element_id=?, element_system_reference=?, data_handler=?, endpoint=? WHERE version=?";
      
      _logger.fine(query);
      stmt = conn.prepareStatement(query);
      
      int pos = 1;

      DBManager.setString(stmt, pos++, dm.getVersionString());
      DBManager.setString(stmt, pos++, dm.getUser());
      // Uses the stored row's element id, which ignores any id set on dm.
      DBManager.setLong(stmt, pos++, dmp.getAnalysisElementId());
      DBManager.setString(stmt, pos++, dm.getElementSystemReference());
      DBManager.setString(stmt, pos++, dm.getDataHandler());
      DBManager.setString(stmt, pos++, dm.getEndpoint());
      DBManager.setLong(stmt, pos++, dm.getVersion());
      

      stmt.execute();
      // The element is read after the update in the same transaction, to decide whether a system
      // reference is needed.
      AnalysisElementPOJO ae = AnalysisElementDAO.get(conn, null, dmp.getAnalysisElementId().longValue());
      
      // external elements get a remote system reference if none exists yet
      if (("external".equals(ae.getElementSystemStereotype())) && 
        (dm.getElementSystemReference() != null)) {
        // When no system reference has this stereotype, a new one is saved with its stereotype and
        // name both set to the reference string and its type set to "remote".
        List<SystemRefPOJO> systemRefs = (SystemRefDAO.getSystemRefByStereotype(conn, dm.getElementSystemReference()));
        
        if ((systemRefs == null) || (systemRefs.isEmpty())) {
          SystemRefPOJO systemRef = new SystemRefPOJO();
          systemRef.setStereotype(dm.getElementSystemReference());
          systemRef.setName(dm.getElementSystemReference());
          systemRef.setType("remote");
          SystemRefDAO.saveSystemRef(conn, systemRef);
        }
      }
      
    }
    catch (SQLIntegrityConstraintViolationException e) {
      // Same mapping as insert: a constraint violation becomes an input error, and other SQL
      // errors become DATABASE_ERROR.
      Utils.logException(_logger, CLS, "update", query, e);
      throw new DAOInputException(CFReason.DATABASE_CONSTRAINT_VIOLATION, new Object[] { "DeploymentMetadata" });
    }
    catch (SQLException e)
    {
      Utils.logException(_logger, CLS, "update", query, e);
      throw new DAOException(CFReason.DATABASE_ERROR);
    } finally {
      DBManager.close(stmt);
    }
    _logger.exiting(CLS, "update", dm);
  }
  

  /**
   * Runs update in its own transaction, committing only when it returns normally.
   */
  public static void update(DeploymentMetadataPOJO dmp)
    throws DAOException, DAOInputException
  {
    String methodName = "update";
    
    Connection conn = null;
    boolean success = false;
    try
    {
      conn = DBManager.getConnection();
      conn.setAutoCommit(false);
      
      update(conn, dmp);
      

      success = true;
    } catch (DAOInputException e) {
      throw e;
    } catch (DAOException e) {
      throw e;
    } catch (SQLException e) {
      Utils.logException(_logger, CLS, "update", null, e);
      throw new DAOException(CFReason.DATABASE_ERROR);
    } catch (Exception e) {
      CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, "update");
      throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() });
    } finally {
      DBManager.commitOrRollback(conn, success);
      DBManager.returnConnection(conn);
    }
  }
  
  /**
   * Counts the rows of the element whose status stereotype equals state. For example, a count of 0
   * returns false and a count of 2 returns true. The result starts as true, so it stays true only
   * if the count query returned no row.
   */
  public static boolean hasState(Connection conn, long analysisElementId, String state)
    throws DAOException
  {
    String methodName = "hasState";
    boolean result = true;
    
    if (_logger.isLoggable(Level.FINER)) {
      _logger.entering(CLS, "hasState", new Object[] { conn, Long.valueOf(analysisElementId), state });
    }
    
    PreparedStatement st = null;
    ResultSet rs = null;
    
    String query = "SELECT COUNT(*) FROM CFCONFIG.DEPLOYMENT_METADATA DM, CFCONFIG.DEPLOYMENT_STATUS DS WHERE DM.ANALYSIS_ELEMENT_ID = ? AND DM.DEPLOYMENT_STATUS_ID = DS.DEPLOYMENT_STATUS_ID AND DS.STEREOTYPE = ?";
    try
    {
      _logger.fine(query);
      st = conn.prepareStatement(query);
      
      st.setLong(1, analysisElementId);
      st.setString(2, state);
      
      rs = st.executeQuery();
      if (rs.next()) {
        result = rs.getLong(1) > 0L;
      }
    } catch (SQLException e) {
      Utils.logException(_logger, CLS, "hasState", query, e);
      throw new DAOException(CFReason.DATABASE_ERROR);
    } finally {
      DBManager.close(rs);
      DBManager.close(st);
    }
    
    _logger.exiting(CLS, "hasState", Boolean.valueOf(result));
    
    return result;
  }
  
  /**
   * Returns true when no approved row carries this element system reference. For example, one
   * approved row with the same reference gives a count of 1, so false, and setState rejects the
   * approval.
   */
  private static boolean checkUniqueReferenceId(Connection conn, String referenceId) throws DAOException
  {
    String methodName = "checkUniqueReferenceId";
    
    boolean result = true;
    
    if (_logger.isLoggable(Level.FINER)) {
      _logger.entering(CLS, "checkUniqueReferenceId", new Object[] { conn, referenceId });
    }
    
    PreparedStatement st = null;
    ResultSet rs = null;
    
    // The 'approved' filter in WHERE discards rows the left join left unmatched, so it acts as an
    // inner join. A null referenceId matches no rows under SQL equality, giving a count of 0 and
    // true.
    String query = "SELECT COUNT(*) FROM CFCONFIG.DEPLOYMENT_METADATA DM LEFT JOIN CFCONFIG.DEPLOYMENT_STATUS DS ON DM.DEPLOYMENT_STATUS_ID = DS.DEPLOYMENT_STATUS_ID WHERE DM.ELEMENT_SYSTEM_REFERENCE = ? AND DS.STEREOTYPE = 'approved'";
    try
    {
      _logger.fine(query);
      st = conn.prepareStatement(query);
      
      st.setString(1, referenceId);
      
      rs = st.executeQuery();
      if (rs.next())
        result = rs.getLong(1) == 0L;
    } catch (SQLException e) {
      Utils.logException(_logger, CLS, "checkUniqueReferenceId", query, e);
      throw new DAOException(CFReason.DATABASE_ERROR);
    } finally {
      DBManager.close(rs);
      DBManager.close(st);
    }
    

    _logger.exiting(CLS, "checkUniqueReferenceId", Boolean.valueOf(result));
    
    return result;
  }
}
