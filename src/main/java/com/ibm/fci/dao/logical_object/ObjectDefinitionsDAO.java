package com.ibm.fci.dao.logical_object;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.logicalobject.ObjectDefinitionsPOJO;
import com.ibm.fci.dao.metadatacache.MetadataCacheException;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

/**
 * Accessor class for database ObjectDefinitions objects. 
 *
 */
public class ObjectDefinitionsDAO {

	public static final String COPYRIGHT =
	        "\n\nLicensed Materials - Property of IBM\n\n" +
	        "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
	        "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
	        "(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\n" +
	        "US Government Users Restricted Rights - Use, duplication or\n" +
	        "disclosure restricted by GSA ADP Schedule Contract with\n" +
	        "IBM Corp.\n\n";

	
	private static final String CLS = ObjectDefinitionsDAO.class.getName();
	private static final String PKG = ObjectDefinitionsDAO.class.getPackage().getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

	/**
	 * Returns the JSON definition of an object, using its own transaction.
	 * @param objId Metadata element id of the object.
	 * @param objVer Version of the object definition.
	 * @return object definition, represented as JSON and as a String.
	 * @throws DAOException - Thrown if any error occurs.
	 */
	public static String getJsonObject(Long objId, Integer objVer)
	      throws DAOException  
	{
	  final String method = "getJsonObject";
	  String sRet = null;
	  
	  Connection conn = null;
	  boolean success = false;
	  boolean commitStatus = true;
	  try {
	    conn = DBManager.getConnection();
	    // The caller's auto-commit state is saved before it is switched off, so the finally block
	    // can restore it. The default of true is only read when a connection was obtained.
	    commitStatus = conn.getAutoCommit();
	    conn.setAutoCommit(false);

	    sRet = getJsonObject(conn, objId, objVer);
	    // success is set only after the call returns. A DAOException from the inner method passes
	    // through the finally block, which then rolls back. The inner method may write (copying
	    // old JSON into CLOB), and that write is committed here.
	    success = true;
	  } catch ( SQLException e ) {
	    Utils.logException(_logger, CLS, method, null /*no params*/, e);
	    throw new DAOException(CFReason.DATABASE_ERROR);
	  } finally {
	    DBManager.commitOrRollback(conn, success);
	    
	    // restore the original auto-commit state before returning the connection
	    if ( conn != null ) {
	      // A failure to restore auto-commit is logged only, so the connection is still returned
	      // to the pool.
	      try{conn.setAutoCommit(commitStatus);}
	      catch(SQLException e){
	        _logger.logp(Level.SEVERE,CLS,method,"SQL Exception when setting AutoCommit state to "+commitStatus+", e.msg="+e.getLocalizedMessage());
	      }
	    }
	    DBManager.returnConnection(conn);
	  }
	  return sRet;
	}
	
	
	
  /**
   * Returns the JSON definition of an object. If only the old JSON column is filled,
   * it is copied into the CLOB column and returned.
   * @param conn - DB Connection.
   * @param objId Metadata element id of the object.
   * @param objVer Version of the object definition.
   * @return object definition, represented as JSON and as a String.
   * @throws DAOException - Thrown if any error occurs.
   */
  public static String getJsonObject(Connection conn, Long objId, Integer objVer)
         throws DAOException 
  {
    final String _method = "getJsonObject";
    
    if ( _logger.isLoggable(Level.FINER) ) {
      _logger.entering(CLS, _method, new Object[]{conn, objId, objVer});
    }
    
    String jsonclob = null;
    String oldJSON = null;

    ResultSet rs = null;
    PreparedStatement selectStmt = null;

    String selectSql = "SELECT JSON,CLOB FROM CFCONFIG.OBJECT_DEFINITIONS WHERE METADATA_ELEMENT_ID=? AND VERSION=?";
    try {

      selectStmt = conn.prepareStatement(selectSql);
      // objId and objVer are unboxed here, so a null argument raises NullPointerException rather
      // than DAOException.
      selectStmt.setLong(1, objId);
      selectStmt.setInt(2, objVer);

      // Only the first row is read. With no matching row, both values stay null and null is
      // returned.
      rs = selectStmt.executeQuery();
      //returns a single value
      if (rs.isClosed() == false && rs.next()) {
    	  oldJSON = rs.getString(1);
    	  jsonclob = rs.getString(2);
      }
    } catch ( SQLException e ) {
      Utils.logException(_logger, CLS, _method, null /*no params*/, e);
      throw new DAOException(CFReason.DATABASE_ERROR);
    } finally {
      DBManager.close(selectStmt);
      DBManager.close(rs);
    }

    // Test to see if entry exist in the database at all. if an entry exist,
    // is there any old json stored in database that needed to be stored in new clob?
    if(oldJSON != null && (jsonclob == null || jsonclob.equalsIgnoreCase(""))) {
    	// The row exists but only the old JSON column holds data, so it is copied into CLOB on the
    	// caller's connection. The copy becomes permanent only when the caller's transaction
    	// commits. The copy also blanks the JSON column, so later reads take the CLOB path.
    	try {
    		copyToClob(conn, objId, objVer, oldJSON);
		} catch (Exception e) {
			_logger.logp(Level.SEVERE, "getJsonObject", "Error inserting old json to new clob", e.toString());
			throw new DAOException(CFReason.DATABASE_ERROR);
		}
    	// The CLOB now holds the same text, so the old JSON value is returned as is.
    	_logger.exiting(CLS, "getJsonObject", oldJSON);
    	return oldJSON;
    }

    _logger.exiting(CLS, "getJsonObject", jsonclob);
    return jsonclob;
  }

  private static void copyToClob(Connection conn, Long objId, Integer objVer, String json)
         throws SQLException
  {
    PreparedStatement ps = null;
    try {
      ps = conn.prepareStatement("UPDATE CFCONFIG.OBJECT_DEFINITIONS SET (JSON, CLOB) = (?, ?) "
          + "WHERE METADATA_ELEMENT_ID = ? AND VERSION = ?");
      ps.setString(1, "");
      ps.setString(2, json);
      ps.setLong(3, objId);
      ps.setInt(4, objVer);
      ps.executeUpdate();
    } finally {
      DBManager.close(ps);
    }
  }

	/**
	   * Returns all json objects defined, using its own transaction.
	   * @return Set of all object definitions in the system
	   * @throws DAOException - Thrown if any error occurs.
	   */
	public static Set <ObjectDefinitionsPOJO> getAllJsonObjects()
		      throws DAOException  
		{
		  final String method = "getAllJsonObjects";
		  Set<ObjectDefinitionsPOJO> sRet = null;
		  
		  Connection conn = null;
		  boolean success = false;
		  boolean commitStatus = true;
		  try {
		    conn = DBManager.getConnection();
		    // Saved before auto-commit is switched off, so the finally block can put it back.
		    commitStatus = conn.getAutoCommit();
		    conn.setAutoCommit(false);
		
		    sRet = getAllJsonObjects(conn);
		    // Set only after the inner call returns. Any exception leaves it false, so the finally
		    // block rolls back.
		    success = true;
		  } catch ( SQLException e ) {
		    Utils.logException(_logger, CLS, method, null /*no params*/, e);
		    throw new DAOException(CFReason.DATABASE_ERROR);
		  } finally {
		    DBManager.commitOrRollback(conn, success);
		    
		    // restore the original auto-commit state before returning the connection
		    if ( conn != null ) {
		      try{conn.setAutoCommit(commitStatus);}
		      catch(SQLException e){
		        _logger.logp(Level.SEVERE,CLS,method,"SQL Exception when setting AutoCommit state to "+commitStatus+", e.msg="+e.getLocalizedMessage());
		      }
		    }
		    DBManager.returnConnection(conn);
		  }
		  return sRet;
		}
		
		
		
	  /**
	   * Returns all object definitions together with their context references.
	   * @param conn - DB Connection.
	   * @return Set of all object definitions in the system.
	   * @throws DAOException - Thrown if any error occurs.
	   */
	  public static Set <ObjectDefinitionsPOJO> getAllJsonObjects(Connection conn)
	         throws DAOException 
	  {
	    final String _method = "getAllJsonObjects";

	    ResultSet rs = null;
	    ResultSet rs2 = null;
	    PreparedStatement selectStmt = null;
	    PreparedStatement contextStmt = null;
	    
	    String selectSQL = "SELECT A.METADATA_ELEMENT_ID,B.METADATA_ELEMENT_TYPE_ID,A.VERSION,A.JSON,A.CLOB "
	    				   + "FROM CFCONFIG.OBJECT_DEFINITIONS A, CFCONFIG.METADATA_ELEMENT B "
	    				   + "WHERE A.METADATA_ELEMENT_ID = B.METADATA_ELEMENT_ID";
	    
	    String contextSQL = "select A.METADATA_ELEMENT_ID,A.CONTEXT_ID,B.STEREOTYPE "
	    		+ "from CFCONFIG.LOGICAL_TYPE_CONTEXT_REFERENCE A, CFFACT.FRAUD_ASSESSMENT_CONTEXT B "
	    		+ "where A.CONTEXT_ID = B.CONTEXT_ID "
	    		+ "and A.METADATA_ELEMENT_ID in "
	    		+ "(select METADATA_ELEMENT_ID from CFCONFIG.OBJECT_DEFINITIONS)";

	    HashMap<Long, ObjectDefinitionsPOJO> objectDefMap = new HashMap<Long, ObjectDefinitionsPOJO>();
	    
	    try {
	      selectStmt = conn.prepareStatement(selectSQL);
	      rs = selectStmt.executeQuery();
	      while (rs.isClosed() == false && rs.next()) {
	        ObjectDefinitionsPOJO odp = new ObjectDefinitionsPOJO();
	        odp.setId(rs.getLong(1));
	        odp.setType(rs.getLong(2));
	        odp.setVersion(rs.getInt(3));
	        odp.setJson(rs.getString(4));
	        // Columns are read in the opposite order from getJsonObject(conn, ...): the JSON
	        // column is used first, and CLOB only when JSON is null or empty. insert() and
	        // update() always write "" to JSON, so rows they wrote come back from CLOB.
	        if(odp.getJson() == null || odp.getJson().equalsIgnoreCase("")) {
	        	odp.setJson(rs.getString(5));
	        }
	        // The map is keyed by metadata element id alone. If several versions share an id, the
	        // row read last replaces the others. The query has no ORDER BY, so which version
	        // survives is not fixed.
	        objectDefMap.put(odp.getId(), odp);
	      }
	      
	      HashMap<Long /*metadataId*/, Set<GenericTypePOJO>> midToContextMap = new HashMap<Long, Set<GenericTypePOJO>>();
	      contextStmt = conn.prepareStatement(contextSQL);
	      rs2 = contextStmt.executeQuery();
	      while (!rs2.isClosed() && rs2.next()) {
	        GenericTypePOJO gtp = new GenericTypePOJO();
	        Long mid = rs2.getLong(1);
	        
	        gtp.setId(rs2.getLong(2));
	        gtp.setStereotype(rs2.getString(3));
	        
	        Set<GenericTypePOJO> contextSet = midToContextMap.get(mid);
	        if (contextSet == null) {
	        	 contextSet = new HashSet<GenericTypePOJO>();
	        	 midToContextMap.put(mid, contextSet);
	        }
	        contextSet.add(gtp);
	      }
	      
	      // Context references whose id is not among the loaded definitions are logged and
	      // skipped. Definitions with no reference are left unchanged.
	      for(Long mid : midToContextMap.keySet()){
	        ObjectDefinitionsPOJO odp = objectDefMap.get(mid);
	        if(odp == null){
	          _logger.logp(Level.SEVERE,CLS,_method,"LOGICAL_CONTEXT_REFERENCE has reference to unknown LO type "+mid);
	          continue;
	        }
	        odp.setContextList(midToContextMap.get(mid));
	      }
	    } catch ( SQLException e ) {
	      Utils.logException(_logger, CLS, _method, null /*no params*/, e);
	      throw new DAOException(CFReason.DATABASE_ERROR);
	    } finally {
	      DBManager.close(selectStmt);
	      DBManager.close(contextStmt);
	      DBManager.close(rs);
	      DBManager.close(rs2);
	    }
	    // Unlike the other methods, the exit trace here is guarded, which avoids building the
	    // values view when FINER is off.
	    if(_logger.isLoggable(Level.FINER)){
	      _logger.exiting(CLS, _method, objectDefMap.values());
	    }
	    // The map values are copied into a new set, so callers get a collection independent of the
	    // local map.
	    HashSet<ObjectDefinitionsPOJO> sRet = new HashSet<ObjectDefinitionsPOJO>();
	    sRet.addAll(objectDefMap.values());
	    return sRet;
	  }
  
  	/**
  	 * Returns the metadata element id of the logical object with the given name,
  	 * using its own transaction.
     * @param objectName Logical object name to look for.
     * @param objVer JSON version of objects.
     * @return objetId, represented as String.
     * @throws DAOException - Thrown if any error occurs.
     */
  	public static String getObjectId(String objectName, Integer objVer)
  	      throws DAOException  
  	{
  	  final String method = "getJsonObject";
  	  String sRet = null;
  	  
  	  Connection conn = null;
  	  boolean success = false;
  	  boolean commitStatus = true;
  	  try {
  	    conn = DBManager.getConnection();
  	    // Saved before auto-commit is switched off, so the finally block can put it back.
  	    commitStatus = conn.getAutoCommit();
  	    conn.setAutoCommit(false);

  	    // Read-only lookup; the surrounding transaction only scopes the select.
  	    sRet = getObjectId(conn, objectName, objVer);
  	    success = true;
  	  } catch ( SQLException e ) {
  	    Utils.logException(_logger, CLS, method, null /*no params*/, e);
  	    throw new DAOException(CFReason.DATABASE_ERROR);
  	  } finally {
  	    DBManager.commitOrRollback(conn, success);
  	    
  	    // restore the original auto-commit state before returning the connection
  	    if ( conn != null ) {
  	      try{conn.setAutoCommit(commitStatus);}
  	      catch(SQLException e){
  	        _logger.logp(Level.SEVERE,CLS,method,"SQL Exception when setting AutoCommit state to "+commitStatus+", e.msg="+e.getLocalizedMessage());
  	      }
  	    }
  	    DBManager.returnConnection(conn);
  	  }
  	  return sRet;
  	}
	
	
	
  	/**
  	 * Returns the metadata element id of the logical object with the given name.
  	 * The last matching definition wins.
     * @param conn - DB Connection.
	 * @param objectName Logical object name to look for.
     * @param objVer JSON version of objects.
     * @return objetId, represented as String.
     * @throws DAOException - Thrown if any error occurs.
     */
  	public static String getObjectId(Connection conn, String objectName, Integer objVer)
  	       throws DAOException 
  	{
  		final String _method = "getJsonObject";
    
  		if ( _logger.isLoggable(Level.FINER) ) {
  			_logger.entering(CLS, _method, new Object[]{conn, objectName, objVer});
  		}

  		String metadataId = null;

  		ResultSet rs = null;
  		PreparedStatement selectStmt = null;

  		String selectSql = "SELECT METADATA_ELEMENT_ID,CLOB FROM CFCONFIG.OBJECT_DEFINITIONS";
		try {

		selectStmt = conn.prepareStatement(selectSql);
		rs = selectStmt.executeQuery();
		// Every row is scanned with no filter on version; objVer is not used in the query.
		// metadataId is overwritten on each match, so the last matching row in result order wins,
		// and null is returned when nothing matches.
		while (rs.isClosed() == false && rs.next()) {
			String mId = rs.getString(1);
			String clob = rs.getString(2);
				
			// This is a plain substring test on exact text. For example, name Account matches
			// "logicalObjectName":"Account" but not "logicalObjectName": "Account" with a space
			// after the colon.
			if(clob != null && clob.contains("\"logicalObjectName\":\"" + objectName + "\""))
				metadataId = mId;
		}
		} catch ( SQLException e ) {
			Utils.logException(_logger, CLS, _method, null /*no params*/, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(selectStmt);
			DBManager.close(rs);
		}

		_logger.exiting(CLS, _method, metadataId);
		return metadataId;
	}

	
	
	/**
	 * Insert a new object definition into the database. 
	 * @param conn DB Connection.
	 * @param objId Metadata element id of the object.
	 * @param objVer Version of the object definition.
	 * @param objJsonData JSON representation of object. 
	 * @return Long  generated key of the new record, or -1 if none.
	 * @throws DAOException If record cannot be created because parameters are null, or thrown by the DB.
	 */
  	public static Long insert(Connection conn,
  			 Long objId,
  			 Integer objVer,
  			 String objJsonData)
  			 throws DAOException 
  			 {
  		final String _method = "insert";

  		// -1 remains when no row was inserted or the driver returned no generated key.
  		Long lRet = -1L;
  		ResultSet rs = null;
  		PreparedStatement insertStmt = null;

  		String insertSql = "INSERT INTO CFCONFIG.OBJECT_DEFINITIONS " 
  				+ "(METADATA_ELEMENT_ID, VERSION, JSON, CLOB) "
  				+ "VALUES (?,?,?,?)";
    	
  		// Inputs are checked before any statement is prepared, so a null argument causes no
  		// database work.
  		if( objId == null 
  		|| objVer == null
  		|| objJsonData == null){

  			throw new DAOException(CFReason.LOGOBJ_CREATE_INV_FIELD, new Object[]{
  					"Invalid Input fields must be non-null. objId=" +
  							(objId == null? "null" : "not-null") +
  							"objVer=" +
  							(objVer == null? "null" : "not-null") +
  							"objJsonData=" +
  							(objJsonData == null? "null" : "not-null")});
  		}  
    	
  		// The 31990-character threshold only triggers a log message; storage is the same either
  		// way.
  		if (objJsonData.length()>31990 && _logger.isLoggable(Level.FINE) ) {
  			_logger.fine("Input json is more than 31,990 characters. Storing JSON into CLOB.");
  		}
    	
  		try {
  			// insert new record
  			insertStmt = conn.prepareStatement(insertSql,
  					Statement.RETURN_GENERATED_KEYS);
  			insertStmt.setLong(1, objId);
  			insertStmt.setInt(2, objVer);
  			// New rows always keep the JSON column empty and carry the definition in CLOB,
  			// whatever its length. Readers treat an empty JSON column as absent.
  			insertStmt.setString(3, "");
  			insertStmt.setString(4, objJsonData);

  			if ( insertStmt.executeUpdate() > 0 ) {
  				rs = insertStmt.getGeneratedKeys();
  				if ( rs.isClosed() == false && rs.next() ) {
  					lRet = rs.getLong(1);
  				}
  			}
  		} catch ( SQLException e ) {
  			Utils.logException(_logger, CLS, _method, null /*no params*/, e);
  			throw new DAOException(CFReason.DATABASE_ERROR);
  		} finally{
  			DBManager.close(insertStmt);
  			DBManager.close(rs);
  		}
  		
  		_logger.exiting(CLS, _method, lRet);
  		return lRet;
  	}
	  
  	/**
	   * Update an existing object definition in the database. 
	   * @param conn DB Connection.
	   * @param objId Metadata element id of the object.
	   * @param objVer Version of the object definition.
	   * @param objJsonData JSON representation of object. 
	   * @throws DAOException If record cannot be updated because parameters are null, or thrown by the DB.
	   */
	  	public static void update(Connection conn,
	  			 Long objId,
	  			 Integer objVer,
	  			 String objJsonData)
	  			 throws DAOException 
	  			 {
	  		final String _method = "update";
	  	    if ( _logger.isLoggable(Level.FINER) ) {
	  	      _logger.entering(CLS, _method, new Object[]{conn,objId,objVer,objJsonData});
	  	    }

	  		PreparedStatement ps = null;
	  		// Rows are matched by METADATA_ELEMENT_ID only, so every row with that id gets VERSION
	  		// set to objVer and its CLOB replaced.
	  		String query = "UPDATE CFCONFIG.OBJECT_DEFINITIONS "
	  				+ "SET (VERSION, JSON, CLOB) = (?, ?, ?) "
	  				+ "WHERE METADATA_ELEMENT_ID = ?";
	    	
	  		if( objId == null 
	  		|| objVer == null
	  		|| objJsonData == null){

	  			throw new DAOException(CFReason.LOGOBJ_CREATE_INV_FIELD, new Object[]{
	  					"Invalid Input fields must be non-null. objId=" +
	  							(objId == null? "null" : "not-null") +
	  							"objVer=" +
	  							(objVer == null? "null" : "not-null") +
	  							"objJsonData=" +
	  							(objJsonData == null? "null" : "not-null")});
	  		}  
	    	
	  		// As in insert(), the length check only logs; the text always goes to CLOB.
	  		if (objJsonData.length()>31990 && _logger.isLoggable(Level.FINE) ) {
	  			_logger.fine("Input json is more than 31,990 characters. Storing JSON into CLOB.");
	  		}
	    	
	  		try {
	  			_logger.finer(query);
	  			
	    		ps = conn.prepareStatement(query);
	    		ps.setInt(1, objVer);
	    		ps.setString(2, "");
	    		ps.setString(3, objJsonData);
	    		ps.setLong(4, objId);
	    		
	    		ps.executeUpdate();
	  		} catch ( SQLException e ) {
	  			Utils.logException(_logger, CLS, _method, null /*no params*/, e);
	  			throw new DAOException(CFReason.DATABASE_ERROR);
	  		} finally{
	  			DBManager.close(ps);
	  		}
	  		
	  		_logger.exiting(CLS, _method);
	  	}
	/**
	 * Delete an object definition identified with parameters
	 * @param objType - type 
	 * @param objId - object id
	 * @param objVer - object version
	 * @throws DAOException - Thrown if any error occurs.
	 */
	public static void delete(Long objType, Long objId, Integer objVer)
		      throws DAOException  
	{
		
		final String _method = "delete";
		Connection conn = null;
		boolean bCommitState = true;
		boolean success = false;
		try {
			conn = DBManager.getConnection();
			// Saved before auto-commit is switched off, so the finally block can restore it.
			bCommitState = conn.getAutoCommit();
			conn.setAutoCommit(false);
			ObjectDefinitionsDAO.delete(conn, objType, objId, objVer);
			success = true;
		} catch (SQLException e) {
			_logger.logp(Level.SEVERE,CLS,_method,"SQLException deleting objType="+objType+",objId="+objId+",objVer="+objVer+", SQL message="+e.getLocalizedMessage());
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.commitOrRollback(conn, success);
			if(conn != null){
				// Any error while restoring auto-commit is ignored, so the connection is still
				// returned.
				try{conn.setAutoCommit(bCommitState);}catch(SQLException e){}
				DBManager.returnConnection(conn);
			}
		}
		
	}
	
	/**
	 * Delete an object definition identified with parameters
	 * @param conn - DB Connection
	 * @param objType - type 
	 * @param objId - object id
	 * @param objVer - object version
	 * @throws DAOException - Thrown if any error occurs.
	 */
	public static void delete(Connection conn, Long objType, Long objId, Integer objVer)
		      throws DAOException  
	{
		final String _method = "delete";
	    if(_logger.isLoggable(Level.FINER)){
	      _logger.entering(CLS,_method,new Object []{conn, objType, objId, objVer});
	    } 
		
		String sqlDelete = "DELETE FROM CFCONFIG.OBJECT_DEFINITIONS WHERE METADATA_ELEMENT_ID=? AND VERSION=?";
		PreparedStatement deleteStmt = null;
		
		try {
			deleteStmt = conn.prepareStatement(sqlDelete);
			deleteStmt.setLong(1, objId);
			deleteStmt.setInt(2, objVer);
			
			deleteStmt.execute();
		} catch (SQLException e) {
			_logger.logp(Level.SEVERE,CLS,_method,"SQLException deleting objType="+objType+",objId="+objId+",objVer="+objVer+", SQL message="+e.getLocalizedMessage());
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			if (deleteStmt != null) 
				DBManager.close(deleteStmt);;
		}
	}

	/**
	 * Transactional insert call.
	 * @param objId Metadata element id of the object.
	 * @param objVer Version of the object definition.
	 * @param objJsonData JSON representation of object.
	 * @return Long generated key of the new record, or -1 if none.
	 * @throws SQLException
	 * @throws DAOException
	 * @throws MetadataCacheException
	 * @throws DAOInputException
	 * @throws CFException
	 */
	public static Long insert(Long objId,
			 Integer objVer,
			 String objJsonData) 
    throws SQLException, DAOException, MetadataCacheException, DAOInputException, CFException
	{
		Long result = null;
		Connection conn = null;
		boolean success = false;
		boolean commitStatus = true;
		// Unlike the other wrappers, SQLExceptions are not converted here. One from getConnection
		// or setAutoCommit reaches the caller raw.
		try{
			conn = DBManager.getConnection();
			commitStatus = conn.getAutoCommit();
			conn.setAutoCommit(false);
			result = insert(conn, objId, objVer, objJsonData);
			// Set only after insert() returns. A DAOException leaves it false, so commitOrRollback
			// rolls back.
			success = true;
		} finally {
			DBManager.commitOrRollback(conn, success);
			if (conn != null) {
				// This call is not guarded. An SQLException here propagates out of finally,
				// replaces any exception already in flight, and skips returning the connection.
				conn.setAutoCommit(commitStatus);
			}
			DBManager.returnConnection(conn);
		}
		return result;

	}

}
