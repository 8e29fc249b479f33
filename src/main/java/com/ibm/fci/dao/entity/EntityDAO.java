package com.ibm.fci.dao.entity;

import com.ibm.fci.CFConstants;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.entity.pojo.ResolvedEntity;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOHandler;
import com.ibm.fci.dao.utils.DBManager;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Static data access for CFFACT.RESOLVED_ENTITY_REF, the table linking an entity reference to
 * typed objects with a system type and a score. Each lookup has one form that takes a Connection
 * and one that leaves connection handling to DAOHandler.
 */
public class EntityDAO {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n"
			+ "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
			+ "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
			+ "(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with\n"
			+ "IBM Corp.\n\n";
	
	private static final String CLS = EntityDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(EntityDAO.class.getPackage()
			.getName());
	
	private static final String ENTITY_SELECT = "SELECT A.* ";
	private static final String ENTITY_FROM = "FROM CFFACT.RESOLVED_ENTITY_REF A ";
	private static final String ENTITY_WHERE_ID = "WHERE ENTITY_REF_ID = ?";
	private static final String ENTITY_WHERE_REF = "WHERE ENTITY_REFERENCE = ?";
	/**
	 * The scalar subquery turns a stereotype into its OBJECT_TYPE_ID. An unknown stereotype gives
	 * no id and so no rows, and more than one OBJECT_TYPE row with the same stereotype makes the
	 * statement fail.
	 */
	private static final String ENTITY_WHERE_OBJ = "WHERE OBJECT_ID = ? AND OBJECT_TYPE_ID = ( SELECT OBJECT_TYPE_ID FROM CFFACT.OBJECT_TYPE WHERE STEREOTYPE = ? )";
	/**
	 * Markers are bound in this order: the object id to exclude, the object type stereotype, then
	 * the entity reference. This matches rows of the same type that share the reference but belong
	 * to a different object.
	 */
	private static final String ENTITY_WHERE_NOT_OBJ = "WHERE OBJECT_ID <> ? AND OBJECT_TYPE_ID = ( SELECT OBJECT_TYPE_ID FROM CFFACT.OBJECT_TYPE WHERE STEREOTYPE = ? ) AND ENTITY_REFERENCE = ?";
	

	private static final String ENTITY_MERGE = "MERGE INTO CFFACT.RESOLVED_ENTITY_REF AS DEST_TBL " +
												"USING TABLE ( VALUES ";
	/**
	 * Each CAST gives its parameter marker a type, which a bare marker inside VALUES lacks. The
	 * five markers are bound in the listed column order. The ON clause is the uniqueness key, so
	 * SYSTEM_TYPE_ID and SCORE are the only columns an existing row can have changed.
	 */
	private static final String ENTITY_MERGE_ON = "( CAST ( ? AS VARCHAR(50) ), CAST ( ? AS BIGINT ), CAST ( ? AS BIGINT ), CAST ( ? AS BIGINT ), CAST ( ? AS INTEGER ) ) ) SRC_TBL( ENTITY_REFERENCE, OBJECT_TYPE_ID, OBJECT_ID, SYSTEM_TYPE_ID, SCORE ) " +
												"ON DEST_TBL.ENTITY_REFERENCE = SRC_TBL.ENTITY_REFERENCE AND " +
												"DEST_TBL.OBJECT_TYPE_ID = SRC_TBL.OBJECT_TYPE_ID AND " +
												"DEST_TBL.OBJECT_ID = SRC_TBL.OBJECT_ID ";
	private static final String ENTITY_MATCHED = "WHEN MATCHED THEN UPDATE SET " +
												  "SYSTEM_TYPE_ID = SRC_TBL.SYSTEM_TYPE_ID, " +
												  "SCORE = SRC_TBL.SCORE ";
	private static final String ENTITY_NOT_MATCHED = "WHEN NOT MATCHED THEN INSERT " +
													 "( ENTITY_REFERENCE, OBJECT_TYPE_ID, OBJECT_ID, SYSTEM_TYPE_ID, SCORE ) VALUES " +
													 "(SRC_TBL.ENTITY_REFERENCE, SRC_TBL.OBJECT_TYPE_ID, SRC_TBL.OBJECT_ID, SRC_TBL.SYSTEM_TYPE_ID, SRC_TBL.SCORE)";

	/**
	 * 
	 * Retrieve an {@link ResolvedEntity} by its database identifier.
	 * 
	 * @param entityId The {@link ResolvedEntity#getId() primary identifier} of the {@link ResolvedEntity}.
	 * 
	 * @return The {@link ResolvedEntity} associated with the identifier or <code>null</code> if the identifier does not represent a {@link ResolvedEntity}.
	 * 
	 * @throws DAOException
	 */
	public static ResolvedEntity get( final long entityId ) throws DAOException {
		final String METHOD_NAME = "get";		
		return new DAOHandler<EntityDAO, ResolvedEntity>() {
			protected ResolvedEntity execute( Connection conn ) throws DAOException {
				return get( conn, entityId );
			}
		}.run( METHOD_NAME );
	}

	/**
	 * 
	 * Retrieve an {@link ResolvedEntity} by its database identifier.
	 * 
	 * @param conn The database {@link Connection connection} to use.
	 * @param entityId The {@link ResolvedEntity#getId() primary identifier} of the {@link ResolvedEntity}.
	 * 
	 * @return The {@link ResolvedEntity} associated with the identifier or <code>null</code> if the identifier does not represent a {@link ResolvedEntity}.
	 * 
	 * @throws DAOException
	 */
	public static ResolvedEntity get( Connection conn, final long entityId ) throws DAOException {
		final String METHOD_NAME = "get";
		
		// ENTITY_REF_ID is matched exactly, so at most one entity is expected.
		String query = ENTITY_SELECT + ENTITY_FROM + ENTITY_WHERE_ID;	
		
		_logger.entering( CLS, METHOD_NAME, new Object[] { conn, entityId } );		
		ResolvedEntity entity = new DAOHandler<EntityDAO, ResolvedEntity>() {
			protected ResultSet execute( PreparedStatement prepStmt ) throws DAOException, SQLException {
				int index = 1;
				prepStmt.setLong( index++, entityId );
				return prepStmt.executeQuery();
			}
			
			protected ResolvedEntity execute( Connection conn, ResultSet rs ) throws DAOException, SQLException {
				return processSingleResultSet( conn, rs );
			}
		}.run( METHOD_NAME, conn, query );

		_logger.exiting( CLS, METHOD_NAME, entity );
		return entity;
	}
	
	/**
	 * 
	 * Get an {@link ResolvedEntity} by its entity reference.
	 * 
	 * @param entityReference The case-sensitive entity reference to match.
	 * 
	 * @return A list of {@link ResolvedEntity}s associated with the reference
	 * @throws DAOException
	 */
	public static List<ResolvedEntity> getByEntityReference( final String entityReference ) throws DAOException {
		final String METHOD_NAME = "getByEntityReference";

		return new DAOHandler<EntityDAO, List<ResolvedEntity>>() {
			protected List<ResolvedEntity> execute( Connection conn ) throws DAOException {
				return getByEntityReference( conn, entityReference );
			}
		}.run( METHOD_NAME );
	}
	
	/**
	 * 
	 * Get an {@link ResolvedEntity} by its entity reference.
	 * 
	 * @param conn The database {@link Connection connection} to use.
	 * @param entityReference The case-sensitive entity reference to match.
	 * 
	 * @return A list of {@link ResolvedEntity}s associated with the reference
	 * @throws DAOException
	 */
	public static List<ResolvedEntity> getByEntityReference( Connection conn, final String entityReference ) throws DAOException {
		final String METHOD_NAME = "getByEntityReference";
		
		// This is an exact match on ENTITY_REFERENCE, and no match gives an empty list.
		String query = ENTITY_SELECT + ENTITY_FROM + ENTITY_WHERE_REF;
		
		_logger.entering( CLS, METHOD_NAME, new Object[] { conn, entityReference } );
		List<ResolvedEntity> entities = new DAOHandler<EntityDAO, List<ResolvedEntity>>() {

			protected ResultSet execute( PreparedStatement prepStmt ) throws DAOException, SQLException {
				prepStmt.setString( 1, entityReference );
				return prepStmt.executeQuery();
			}
			
			protected List<ResolvedEntity> execute( Connection conn, ResultSet rs ) throws DAOException, SQLException {
				return processMultipleResultSet( conn, rs );
			}
			
		}.run( METHOD_NAME, conn, query );
		_logger.exiting( CLS, METHOD_NAME, entities );

		return entities;
	}
	
	/**
	 * 
	 * Get {@link ResolvedEntity ResolvedEntities} for an object.
	 * 
	 * @param objectId The object identifier.
	 * @param objectType The {@link ObjectType} associated with the identifier.
	 * 
	 * @return A list of {@link ResolvedEntity}s associated with the reference
	 * @throws DAOException
	 */
	public static List<ResolvedEntity> getByObjectRef( final long objectId, final ObjectType objectType ) throws DAOException {
		final String METHOD_NAME = "getByObjectRef";

		return new DAOHandler<EntityDAO, List<ResolvedEntity>>() {
			protected List<ResolvedEntity> execute( Connection conn ) throws DAOException {
				return getByObjectRef( conn, objectId, objectType );
			}
		}.run( METHOD_NAME );
	}
	
	/**
	 * 
	 * Get {@link ResolvedEntity ResolvedEntities} for an object.
	 * 
	 * @param conn The database {@link Connection connection} to use.
	 * @param objectId The object identifier.
	 * @param objectType The {@link ObjectType} associated with the identifier.
	 * 
	 * @return A list of {@link ResolvedEntity}s associated with the reference
	 * @throws DAOException
	 */
	public static List<ResolvedEntity> getByObjectRef( Connection conn, final long objectId, final ObjectType objectType ) throws DAOException {
		final String METHOD_NAME = "getByObjectRef";
		
		String query = ENTITY_SELECT + ENTITY_FROM + ENTITY_WHERE_OBJ;
		
		_logger.entering( CLS, METHOD_NAME, new Object[] { conn, objectId, objectType } );
		List<ResolvedEntity> entities = new DAOHandler<EntityDAO, List<ResolvedEntity>>() {

			protected ResultSet execute( PreparedStatement prepStmt ) throws DAOException, SQLException {
				prepStmt.setLong( 1, objectId );
				prepStmt.setString( 2, objectType.value() );
				return prepStmt.executeQuery();
			}
			
			protected List<ResolvedEntity> execute( Connection conn, ResultSet rs ) throws DAOException, SQLException {
				return processMultipleResultSet( conn, rs );
			}
			
		}.run( METHOD_NAME, conn, query );
		_logger.exiting( CLS, METHOD_NAME, entities );

		return entities;
	}
	
	
	public static ResolvedEntity getByEntityRefAndNotObj( final String entityReference, final long objectId, final ObjectType objectType ) throws DAOException {
		final String METHOD_NAME = "getByEntityReference";

		return new DAOHandler<EntityDAO, ResolvedEntity>() {
			protected ResolvedEntity execute( Connection conn ) throws DAOException {
				return getByEntityRefAndNotObj( conn, entityReference, objectId, objectType  );
			}
		}.run( METHOD_NAME );
	}
	
	/**
	 * Only the first matching row is returned. There is no ORDER BY, so when several objects share
	 * the reference the database decides which one comes back.
	 */
	public static ResolvedEntity getByEntityRefAndNotObj( Connection conn, final String entityReference, final long objectId, final ObjectType objectType ) throws DAOException {
		final String METHOD_NAME = "getByEntityReference";
		
		String query = ENTITY_SELECT + ENTITY_FROM + ENTITY_WHERE_NOT_OBJ;
		
		_logger.entering( CLS, METHOD_NAME, new Object[] { conn, entityReference, objectId, objectType } );
		ResolvedEntity entity = new DAOHandler<EntityDAO, ResolvedEntity>() {

			protected ResultSet execute( PreparedStatement prepStmt ) throws DAOException, SQLException {
				prepStmt.setLong( 1, objectId );
				prepStmt.setString( 2, objectType.value() );
				prepStmt.setString( 3, entityReference);
				return prepStmt.executeQuery();
			}
			
			protected ResolvedEntity execute( Connection conn, ResultSet rs ) throws DAOException, SQLException {
				return processSingleResultSet( conn, rs );
			}
			
		}.run( METHOD_NAME, conn, query );
		_logger.exiting( CLS, METHOD_NAME, entity );

		return entity;
	}
	
	
	
	
	
	/**
	 * 
	 * Merges a new {@link ResolvedEntity} in to the database. The unique constraints for a {@link ResolvedEntity} are
	 * the entityReference, objectTypeId and objectId.
	 * 
	 * @param resolvedEntity The {@link ResolvedEntity} to upsert into the table.
	 * 
	 * @throws DAOException
	 */
	public static List<ResolvedEntity> put( final ResolvedEntity resolvedEntity) throws DAOException {
		final String METHOD_NAME = "put";
		
		return new DAOHandler<EntityDAO, List<ResolvedEntity>>() {
			protected List<ResolvedEntity> execute( Connection conn ) throws DAOException {
				return put( conn, resolvedEntity );
			}
		}.run( METHOD_NAME );
	}

	/**
	 * 
	 * Merges a new {@link ResolvedEntity} in to the database. The unique constraints for a {@link ResolvedEntity} are
	 * the entityReference, objectTypeId and objectId.
	 * 
	 * @param conn The database {@link Connection connection} to use.
	 * @param resolvedEntity The {@link ResolvedEntity} to upsert into the table.
	 * 
	 * @throws DAOException
	 */
	public static List<ResolvedEntity> put( Connection conn, final ResolvedEntity resolvedEntity) throws DAOException {
		final String METHOD_NAME = "put";
		
		String insert = ENTITY_MERGE + ENTITY_MERGE_ON + ENTITY_MATCHED + ENTITY_NOT_MATCHED;					
		
		_logger.entering( CLS, METHOD_NAME, new Object[] { conn, resolvedEntity } );		
		List<ResolvedEntity> entities = new DAOHandler<EntityDAO, List<ResolvedEntity>>() {

			protected List<ResolvedEntity> executeUpdate( PreparedStatement pstmt) throws DAOException, SQLException {
				List<ResolvedEntity> results = new ArrayList<ResolvedEntity>();
				
				// Both stereotypes are resolved to ids before anything is bound. If either is
				// unknown, nothing is written and an empty list is returned.
				GenericTypePOJO objectPOJO = GenericTypeDAO.getByStereotype( conn, StereotypeLookupType.OBJECT_TYPE, resolvedEntity.getEntityObject().getObjectType().value() );
				GenericTypePOJO systemPOJO = GenericTypeDAO.getByStereotype( conn, StereotypeLookupType.SYSTEM_TYPE, resolvedEntity.getSystemType().getValue() );			
				
				if ( ( objectPOJO != null ) && ( systemPOJO != null ) ) {
					int index = 1;
										      
					pstmt.setString( index++, resolvedEntity.getEntityReference() );
					pstmt.setLong( index++, objectPOJO.getId() );
					pstmt.setLong( index++, resolvedEntity.getEntityObject().getObjectID() );
					pstmt.setLong( index++, systemPOJO.getId() );
					pstmt.setInt( index++, resolvedEntity.getScore() );
					
					pstmt.executeUpdate();					 
					// This returns every entity for the object after the merge, not only the
					// merged row.
					results = getByObjectRef( conn, resolvedEntity.getEntityObject().getObjectID(), resolvedEntity.getEntityObject().getObjectType() );
				}
					
				
				return results;
			}
		}.runUpdate( METHOD_NAME, conn, insert );
		_logger.exiting( CLS, METHOD_NAME, entities );
		
		return entities;
	}

	/**
	 *
	 * Locates the clone relationships for the given object ids of the base type.
	 * 
	 * <pre>
	 * For every entity_reference that has a clone score row for one of the given objects:
	 * 	1. Rows with the logical systemType are mapped to the object id of the row
	 * 	   with the default systemType.
	 * 	2. The object id of the default systemType row is mapped to each logical object id.
	 * </pre>
	 *     This method also assumes the following:
	 *         <ul>
	 * 		       <li>logical stereotype exists in the SYSTEM_TYPE table    <br>
	 * 		       <li>default stereotype exists in the SYSTEM_TYPE table    <br>
	 *         </ul>
	 *     The method may throw DAOException or SQLException.
	 */
	
	public static Map<BigInteger, BigInteger> getClonedIds(Connection conn,
			                                               Long baseCfType,
			                                               Set<BigInteger> objIdSet) throws DAOException, SQLException {

		String _method = "getClonedIds";		
		
		if(_logger.isLoggable(Level.FINER)){
			_logger.entering(CLS, _method, new Object[] {baseCfType, objIdSet});
		}

		// object id -> clone counterpart object id
		HashMap<BigInteger, BigInteger> cloneMap = new HashMap<BigInteger, BigInteger>();

		StringBuilder sb = new StringBuilder();
		// The outer query returns every row that shares an entity reference with a clone-scored
		// row of the base type, whatever that row's own score or object type. The rows are
		// therefore filtered again below.
		sb.append("SELECT ENTITY_REFERENCE,OBJECT_ID,SYSTEM_TYPE_ID,SCORE FROM CFFACT.RESOLVED_ENTITY_REF WHERE ENTITY_REFERENCE IN");
		sb.append(" (SELECT ENTITY_REFERENCE FROM CFFACT.RESOLVED_ENTITY_REF WHERE SCORE = ? AND OBJECT_TYPE_ID = ?");
		// Object ids are written into the SQL text rather than bound. objIdSet must hold at least
		// one id, because an empty set leaves "in ()".
		sb.append(" AND OBJECT_ID in (");

		PreparedStatement pStmt = null;
		ResultSet rs = null;
		
		try {
			//get system type ids for logical & default
			StereotypeLookupType slt = StereotypeLookupType.SYSTEM_TYPE;

			// Both system types are looked up before the query runs. A missing one aborts with
			// DAOException and nothing is queried.
			GenericTypePOJO gtp = GenericTypeDAO.getByStereotype(conn, slt, "logical");
			if (gtp == null) {
				throw new DAOException(CFReason.LOGOBJ_STEREOTYPE_NOT_FOUND, new Object[] {"logical", slt.getTable()});
			}
			Long logicalSysId = gtp.getId();

			//CF rows
			gtp = GenericTypeDAO.getByStereotype(conn, slt, "default");
			if (gtp == null) {
				throw new DAOException(CFReason.LOGOBJ_STEREOTYPE_NOT_FOUND, new Object[] {"default", slt.getTable()});
			}

			Long cfSysId = gtp.getId();
			
			//append object ids to the IN list
			String comma = "";
			for(BigInteger id : objIdSet)
			{
				sb.append(comma);
				sb.append(id);
				comma = ",";
			}

			//Put closing clauses
			sb.append("))");

			if(_logger.isLoggable(Level.FINEST)){
				_logger.logp(Level.FINEST,CLS, _method, sb.toString());
			}

		    pStmt = conn.prepareStatement(sb.toString());

			//set parameters
		    pStmt.setLong(1, CFConstants.LOGOBJ_RESOLVED_ENTITY_CLONE_SCORE);
		    // A null baseCfType throws NullPointerException when it is unboxed here.
		    pStmt.setLong(2, baseCfType);

		    HashMap<String, List<Long>> mapLogicalObjectIds = new HashMap<String, List<Long>>();
		    HashMap<String, Long> mapCfObjectIds = new HashMap<String, Long>();

	        rs = pStmt.executeQuery();
		    while (rs.next()) {

		    	/*
		    	ENTITY_REFERENCE
		    	OBJECT_ID
		    	SYSTEM_TYPE_ID
		    	SCORE 
		    	 */
		    	Integer score = rs.getInt("SCORE");
		    	if(rs.wasNull()){
		    		_logger.logp(Level.WARNING, CLS, _method, "Null SCORE value?");
		    		continue;
		    	}
		    	// This drops the non-clone rows that the outer query brings back for the same
		    	// references.
		    	if(!score.equals(CFConstants.LOGOBJ_RESOLVED_ENTITY_CLONE_SCORE)) {
		    		continue;
		    	}
		    	
		    	String entityReference = rs.getString("ENTITY_REFERENCE");
		    	if(entityReference == null) {
		    		_logger.logp(Level.WARNING, CLS, _method, "Null ENTITY_REFERENCE value?");
		    		continue;
		    	}

		    	Long sysId = rs.getLong("SYSTEM_TYPE_ID");
		    	if(rs.wasNull()){
		    		_logger.logp(Level.WARNING, CLS, _method, "Null SYSTEM_TYPE_ID value?");
		    		continue;
		    	}
		    	
		    	Long objectId = rs.getLong("OBJECT_ID");
		    	if(rs.wasNull()){
		    		_logger.logp(Level.WARNING, CLS, _method, "Null OBJECT_ID value?");
		    		continue;
		    	}

		    	//A. Group CF and logical object ids by entity reference
		        if(cfSysId.equals(sysId)) {
			        mapCfObjectIds.put(entityReference, objectId);
			    	continue; 
		        }

		    	//logical rows
		    	if(logicalSysId.equals(sysId)) { 
		    		if(!mapLogicalObjectIds.containsKey(entityReference)){
		    			mapLogicalObjectIds.put(entityReference, new ArrayList<Long>());
		    		}
		    		mapLogicalObjectIds.get(entityReference).add(objectId);
		    	}
		    }

		    //B. Set up cloned map
		    for(String key : mapLogicalObjectIds.keySet()){
		    	Long cfObjectId = mapCfObjectIds.get(key);
		    	if(cfObjectId!=null){
		    		for(Long id : mapLogicalObjectIds.get(key)){
		    			cloneMap.put(BigInteger.valueOf(id), BigInteger.valueOf(cfObjectId));
		    		}
		    	}
		    }

		    //C. Cloned CF->to-logical
		    for(String key : mapCfObjectIds.keySet()){
		    	List<Long>  logicalObjectIds = mapLogicalObjectIds.get(key);
		    	if(logicalObjectIds!=null){
		    		for(Long id : logicalObjectIds){
		    			cloneMap.put(BigInteger.valueOf(mapCfObjectIds.get(key)), BigInteger.valueOf(id));
		    		}	
		    	}
		    }
		    		
		} finally {
			DBManager.close(pStmt);
			DBManager.close(rs);
		}
		
		if(_logger.isLoggable(Level.FINER))
		{
			_logger.exiting(CLS, _method, new Object[] {cloneMap});			
		}
		return cloneMap;
	}




	/**
	 * Builds one ResolvedEntity per row and resolves OBJECT_TYPE_ID and SYSTEM_TYPE_ID back to
	 * stereotypes through GenericTypeDAO on the same connection, which means two lookups per row.
	 * An empty result set gives an empty list.
	 */
	private static List<ResolvedEntity> processMultipleResultSet( Connection conn, ResultSet rs ) throws DAOException, SQLException {
		DBManager.checkAutoCommitDisabled( conn );
		List<ResolvedEntity> entities = new ArrayList<ResolvedEntity>();
		while ( rs.next() ) {
			ResolvedEntity entity = new ResolvedEntity();
			entity.setId( DBManager.getLong( rs, "ENTITY_REF_ID" ) );
			entity.setEntityReference( DBManager.getString( rs, "ENTITY_REFERENCE" ) );
			entity.setScore( DBManager.getInt( rs, "SCORE" ) );
	
			GenericTypePOJO objectTypePojo = GenericTypeDAO.getByID( conn, StereotypeLookupType.OBJECT_TYPE, DBManager.getLong( rs, "OBJECT_TYPE_ID" ) );
			ObjectRef objectRef = new ObjectRef( DBManager.getLong( rs, "OBJECT_ID" ), ObjectType.fromValue( objectTypePojo.getStereotype() ) );		
			entity.setEntityObject( objectRef );
			
			GenericTypePOJO systemType = GenericTypeDAO.getByID( conn, StereotypeLookupType.SYSTEM_TYPE, DBManager.getLong( rs, "SYSTEM_TYPE_ID" ) );
			entity.setSystemType( new Stereotype( StereotypeLookupType.SYSTEM_TYPE ) );
			entity.getSystemType().setValue( systemType.getStereotype() );
			
			entities.add( entity );
		}
	
		return entities;
	}
	
	/**
	 * Returns the first entity in result-set order, or null when there is none. Any further rows
	 * are still read and resolved first.
	 */
	private static ResolvedEntity processSingleResultSet( Connection conn, ResultSet rs ) throws DAOException, SQLException {
		List<ResolvedEntity> entities = processMultipleResultSet( conn, rs );
		if ( entities.size() > 0 ) {
			return entities.get( 0 );
		}
		
		return null;
	}

}
