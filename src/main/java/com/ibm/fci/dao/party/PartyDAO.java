package com.ibm.fci.dao.party;

import com.ibm.fci.CFConstants;
import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.G11NUtils;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.AddressDAO;
import com.ibm.fci.dao.common.AnnotationDAO;
import com.ibm.fci.dao.common.BaseDAO;
import com.ibm.fci.dao.common.FraudAssessmentDAO;
import com.ibm.fci.dao.common.GenericRelationshipDAO;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.PropertyDAO;
import com.ibm.fci.dao.common.RemoteKeyReferenceDAO;
import com.ibm.fci.dao.common.SpatialLocationDAO;
import com.ibm.fci.dao.common.ValueAssessmentDAO;
import com.ibm.fci.dao.common.pojo.AddressReference;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.common.pojo.ObjectReferenceType;
import com.ibm.fci.dao.common.pojo.PropertyType;
import com.ibm.fci.dao.common.pojo.RemoteKeyReference;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.data_import.SystemRefDAO;
import com.ibm.fci.dao.data_import.pojo.SystemRefPOJO;
import com.ibm.fci.dao.entity.EntityDAO;
import com.ibm.fci.dao.entity.pojo.ResolvedEntity;
import com.ibm.fci.dao.group.GroupDAO;
import com.ibm.fci.dao.group.pojo.Group;
import com.ibm.fci.dao.match.MatchDAO;
import com.ibm.fci.dao.match.pojo.MatchResultsPOJO;
import com.ibm.fci.dao.party.pojo.Name;
import com.ibm.fci.dao.party.pojo.Names;
import com.ibm.fci.dao.party.pojo.Organization;
import com.ibm.fci.dao.party.pojo.Party;
import com.ibm.fci.dao.party.pojo.PartySummary;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

/**
 * DAO object to do look up, validation and CRUD operations on a Party.
 */
public class PartyDAO extends BaseDAO 
{
	public static final String COPYRIGHT = "\n" +
		    "\nLicensed Materials - Property of Example Corp" +
		    "\n" +
		    "\nExample Analytics Suite PID 5900-A0H" +
		    "\n" +
		    "\nExample Analytics Suite, Private PID 5737-E41" +
		    "\n" +
		    "\n(C) Copyright Example Corp. 2017  All Rights Reserved" +
		    "\n" +
		    "\nUS Government Users Restricted Rights - Use, duplication or" +
		    "\ndisclosure restricted by GSA ADP Schedule Contract with" +
		    "\nExample Corp." +
		    "\n" +
		    "\n";
	
    /**
     * Full class name
     */
    private static final String CLS = PartyDAO.class.getName();

    /**
     *Logger
     */
    private static final CFMLogger _logger = CFMLogger.getLogger(PartyDAO.class.getPackage().getName()); 

	/**
	 * Message key for the localized object name used in the input-too-large error.
	 */
	private static final String OBJECT_TYPE_STRING = "OBJECT_TYPE_PARTY";
	
    /**
     * Base select statement. The column order must match the order read in processMultipleResultSet.
     */
    private static final String BASE_SELECT=
        "SELECT p.party_id, p.is_individual, p.registered_number, p.timestamp, " +
        "p.reviewed_date, p.next_review_date, p.financial_stmts_recvd, p.prior_declines_count, "+
        "p.previous_sar_count, p.prior_txn_alert_count, p.bank_reference_recvd, p.law_enforcement_alert_count, p.party_type_id, p.geography_id ";
    /**
     * Base from clause. Callers append a WHERE clause to filter results.
     */
    private static final String BASE_FROM="FROM cffact.party p ";
	
	private static final String UDF_STATEMENT = "CFFACT.CF_MATCH_PARTY ";

	
	/**
	 * Get the asked summary of an party.
	 * @param id
	 * 		identifier
	 * @returns 
	 * 		Party summary
	 * @throws DAOException
	 */
	public static PartySummary getSummary(Connection conn, ULocale locale, long id) throws DAOException {
		String methodName = "getSummary";
		
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[]{conn, Long.valueOf(id)});
		}
		
		// Precondition: the caller's connection must have autocommit disabled.
		DBManager.checkAutoCommitDisabled(conn);
		
		PartySummary result = new PartySummary();
		
		//For all party types we need the names.
		Names names = NameDAO.getAll(conn, id);
		
		if (names != null && names.getNames() != null) {
	    		
			// Stops at the first legal or trading name. Given and family names are kept only while
			// no such name has been seen, so when a legal name follows them, all three fields are
			// set. Null entries are skipped, and with no names an empty summary is returned.
			for(Name n : names.getNames()) {
				if(n != null){
					if("legal".equals(n.getPartyNameType())) {
	    				result.setFullName(n.getPartyNameText());
	    				break; //Name found. Break out
	    			} else if("tradingname".equals(n.getPartyNameType())) {
	    				result.setFullName(n.getPartyNameText());
	    				break;
	    			} else if("givenname".equals(n.getPartyNameType())) {
	    				result.setGivenName(n.getPartyNameText());
	    			} else if("family".equals(n.getPartyNameType())) {
	    				result.setFamilyName(n.getPartyNameText());
	    			}
				}
    		}
		}

		_logger.exiting(CLS, methodName, result);

		return result;
	}

	/**
	 * Gets a party.
	 * @param id
	 * 		identifier
	 * @param fullObject
	 * 		boolean flag to indicate full or core object
	 * @returns 
	 * 		Party
	 * 		A javabean to represent and hold the request party. Only contains a subset of what is returned.
	 * @throws DAOException
	 */
	public static Party get(Connection conn, ULocale locale, long id, boolean fullObject) throws DAOException
	{
	    String methodName="get";

	    if(_logger.isLoggable(Level.FINER)) {
	        _logger.entering(CLS, methodName, new Object[]{conn, Long.valueOf(id), Boolean.valueOf(fullObject)});
	    }
	    
	    DBManager.checkAutoCommitDisabled(conn);

	    Party p=null;
        PreparedStatement st=null;   
        ResultSet rs=null;
        String query=null;
	    
	    try{

            query= BASE_SELECT + BASE_FROM +   //base select/from found in this DAO
            		"WHERE party_id=?";
            _logger.fine(query);
            st=conn.prepareStatement(query); 
            st.setLong(1,id);
            rs=st.executeQuery();
            
            // Returns null when no row matched the id.
            p=processSingleResultSet(conn, locale, rs, fullObject);


	    }catch(SQLException e){
            Utils.logException(_logger, CLS, methodName, query, e);
            DBManager.checkAccessFailure(e);
            throw new DAOException(CFReason.DATABASE_ERROR);
	    }finally{
            DBManager.close(rs);
	        DBManager.close(st);
	    }

        _logger.exiting(CLS, methodName, p);
        
	    return(p);
	}

	private static List<Party> processMultipleResultSet(Connection conn, ULocale locale,ResultSet rs, boolean isFullObject) throws DAOException, SQLException
    {
		List<Party> parties = new ArrayList<Party>();

        while (rs.next()){

            Party party = new Party();
            
            int pos=1;
            // Read order must match the BASE_SELECT column order, since values are taken by
            // position.
            party.setId(Long.valueOf(rs.getLong(pos++)));
            party.setIndividual(rs.getBoolean(pos++));
            party.setRegisteredNumber(rs.getString(pos++));
            party.setTimestamp(StringUtils.convertToISOFormat(DBManager.getGeneratedTimestamp(rs, pos++)));
            party.setRevTimestamp(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
            party.setNextRevTimestamp(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
            party.setFinStmt(DBManager.getInt(rs, pos++));
            party.setDeclCount(DBManager.getInt(rs, pos++));
            party.setSARCount(DBManager.getInt(rs, pos++));
            party.setTxAlertCount(DBManager.getInt(rs, pos++));
            party.setBankReferenceRecvd(DBManager.getInt(rs, pos++));
            party.setLawEnfCount(DBManager.getInt(rs, pos++));
            
            
            Long partyTypeId = DBManager.getLong(rs, pos++);
            if (partyTypeId != null) {
            	GenericTypePOJO p = GenericTypeDAO.getByID(StereotypeLookupType.PARTY_TYPE, partyTypeId);
            	if (p != null) {
	            	party.setType(p.getStereotype());
            	}
            }
            
            Long geographyId = DBManager.getLong(rs,pos++);
            if (geographyId != null){
               GenericTypePOJO gtp = GenericTypeDAO.getByID(conn, StereotypeLookupType.GEOGRAPHY, geographyId);
               if (null != gtp) {
                  party.setGeography(gtp.getStereotype());
               }
            }

            // Each row triggers further lookups on the same connection, so the cost grows with the
            // number of parties and more with full objects.
            party.setNames(NameDAO.getAll(conn,party.getId()));
            party.setAddresses(AddressDAO.getAll(conn, locale, party.getId(), AddressReference.AddressType.PARTY_ADDRESS));
            party.setProperties(PropertyDAO.getAll(conn, PropertyType.PARTY_PROPERTY, party.getId()));
            
            if (party.isIndividual()){
                party.setIndividualData(IndividualDAO.get(conn, party.getId()));
            } else {
                party.setOrganization(OrganizationDAO.get(conn, party.getId()));
            }
            
            RemoteKeyReference rk = RemoteKeyReferenceDAO.getRemoteKey(conn, party.getId(), ObjectType.PARTY.value());
            if (rk != null) {
            	
            	party.setRemoteKey( rk.getRemoteKey());
            	party.setRemoteSystemId(rk.getSystemId());
            	
            	SystemRefPOJO ref = SystemRefDAO.getSystemRefByID(conn, rk.getSystemId());
            	party.setRemoteSystemName(ref.getStereotype());
            }
            
            // get latest fraud assessments
            party.setFraudAssessments(FraudAssessmentDAO.getLatestByContext(conn, 
            		FraudAssessmentDAO.FraudAssessmentType.PARTY, party.getId(), null));
            
            Map<String, Boolean> objectMarkers = FraudAssessmentDAO.getObjectMarkers(conn, 
            		FraudAssessmentDAO.FraudAssessmentType.PARTY, party.getId());
			
            // Map.get yields null for a marker key that is absent from the map.
            party.setPastConfirmedFraud( objectMarkers.get("confirmed"));
            party.setPastSuspectedFraud( objectMarkers.get("positive"));
            
            party.setLocations(SpatialLocationDAO.getAll(conn, locale, ObjectType.PARTY, party.getId()));

            //fill in additional fields if specifically requested
            if (isFullObject){
            	//get contacts
            	party.setContacts(ContactPointDAO.getById(conn, party.getId()));

            	//get relationships
            	party.setRelationships(GenericRelationshipDAO.getAll(conn, ObjectReferenceType.PARTY_TO_PARTY,party.getId()));
            	
            	//get identifications
            	party.setIdentifications(IdentificationDAO.getAll(conn, party.getId()));

            	//get object references
            	party.setObjectReferences(GenericRelationshipDAO.getAll(conn, ObjectReferenceType.PARTY_TO_PHYSOBJ,party.getId()));

            	// get txn roles associated with party
            	party.setTxnRoles(GenericRelationshipDAO.getAll(conn, ObjectReferenceType.PARTY_TO_TXN, party.getId()));
            	
            	// get event roles associated with party
            	party.setEventRoles(GenericRelationshipDAO.getAll(conn, ObjectReferenceType.PARTY_TO_EVENT, party.getId()));
            	
            	// get account roles associated with party
            	party.setAccountRoles(AccountRoleDAO.getByPartyId(conn,party.getId()));
            	
            	party.setValueAssessments(ValueAssessmentDAO.getAll(conn, locale, ValueAssessmentDAO.ValueAssessmentType.PARTY, party.getId()));
                
                //retrieve annotations
                party.setAnnotations(AnnotationDAO.getAll(conn, ObjectType.PARTY, party.getId()));
                
                party.setGroupReferences(GroupDAO.getGroupReferences(conn, false, party.getId(), Group.ObjectGroupReference.PARTY_GROUP_REFERENCE));
            }

            
            parties.add(party);
        }

        return(parties);
    }

	private static Party processSingleResultSet(Connection conn, ULocale locale,ResultSet rs, boolean isCore) throws DAOException, SQLException
    {
        List<Party> parties = processMultipleResultSet(conn, locale,rs, isCore);
        
        // Only the first party is returned, and null when the result set was empty.
        if (parties.size() == 0){
        	return null;
        } else {
            return parties.get(0);
        }
    }
	
    /**
     * Gets a party.
     * @param partyId
     *      identifier
     * @param fullObject
     *      boolean flag to indicate full or core object
     * @returns 
     *      Party
     *      A javabean to represent and hold the request party. Only contains a subset of what is returned.
     * @throws DAOException
     */
    public static Party get(Long partyId, boolean fullObject) throws DAOException {

        // A null partyId fails on unboxing to long before a connection is taken. The locale passed
        // on is null.
        return get(null, partyId, fullObject);
    }
	
	 /**
     * Gets a party.
     * @param id
     *      identifier
     * @param fullObject
     *      boolean flag to indicate full or core object
     * @returns 
     *      Party
     *      A javabean to represent and hold the request party. Only contains a subset of what is returned.
     * @throws DAOException
     */
    public static Party get(ULocale locale, long id, boolean fullObject) throws DAOException {

        String methodName = "get";

        Connection conn = null;

        try{ 
        	conn = DBManager.getConnection();
        	// The connection-taking get requires autocommit to be off, so it is switched off
        	// before delegating.
        	conn.setAutoCommit(false);
        	return get(conn, locale, id, fullObject);
        } catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, null, e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } catch (DAOException e) {
        	throw e;
        } catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, _logger, CLS, methodName);
			throw new DAOException(CFReason.UNKNOWN_ERROR);
        } finally {
        	// Runs on every path, including after an exception, and always passes true.
        	DBManager.commitOrRollback(conn, true);        		
        	DBManager.returnConnection(conn);
        }
    }
    
    /**
	 * Gets a list of parties.
	 * @param locale . locale
	 * @param refs . object refs
	 * @param fullObject . full or core object
	 * @returns . List <Party>
	 * 
	 * @throws DAOException
	 */
	public static List<Party> get(ULocale locale, List<ObjectRef> refs, boolean fullObject) throws DAOException {

		String methodName = "get";

		Connection conn = null;

		List<Party> list = null;

		try {
			// refs must not be null: its size is read before any connection is taken.
			list = new ArrayList<Party>(refs.size());

			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			
			long count = 0;
			
			for (ObjectRef ref : refs) {
				// Null entries are skipped and not counted toward the commit batch.
				if (ref != null) {
					Party party = PartyDAO.get(conn, locale, ref.getObjectID(), fullObject);
					// Parties that no longer exist are left out, so the list can be shorter than
					// refs and positions need not line up.
					if (party != null) {
						list.add(party);
					}
					
					count++;
					
					//commit every 500 records
					if ( count >= 500L){
						// Ends the read transaction every 500 looked-up refs. For example, 1200
						// refs commit after 500 and 1000, and the remaining 200 are committed in
						// finally.
						conn.commit();
						count = 0L;
					}
				}
			}

		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} catch (DAOException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] {e.getLocalizedMessage()});
		} finally {
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}

		return list;

	}
	
	/**
	 * Insert or update a Party.
	 * If a remote key is specified, both system ID and remote key have to be specified.
	 * @param locale
	 * 			locale
	 * @param party
     * 			javabean for Party
	 * @throws DAOException
	 * @throws DAOInputException
	 */
	public static Party insertOrUpdate(ULocale locale, Party party)
    throws DAOException, DAOInputException{
		String methodName = "insertOrUpdate";

		Connection conn = null;
		
		boolean commit = false;
		
		//retry up to 10 times while the remote key reports the object as already existing
		int counter = 0;
		boolean completed = false;

		DAOInputException migratedException = null;

		try {
			conn = DBManager.getConnection();

			conn.setAutoCommit(false);
			
			Long id =party.getId();

			// Retries the whole write up to 10 times, but only when the remote key turns out to be
			// taken already. On the next attempt the id is still null, so the remote key lookup
			// finds the existing row and the write becomes an update instead of a second insert.
			while (counter++ < 10 & !completed) {
				try {
					// Restores the caller's id before each attempt, because a failed attempt may
					// have set the party's id through the remote key lookup or the generated key.
					party.setId(id);
					insertOrUpdate(conn, locale, party);

					completed = true;

				} catch (DAOInputException e) {
					if (!CFReason.REMOTEKEY_OBJECT_ALREADY_EXISTS.equals(e.getReason())) {
						throw e;
					} else {
						migratedException = e;
						completed = false;
						// Rolls back the failed attempt so the next one starts without its partly
						// written child rows.
						DBManager.commitOrRollback(conn, false);
					}
				}

			}
			
			// After 10 failed attempts the last remote key exception is rethrown. Any other
			// DAOInputException has already been rethrown on the first failure.
			if (!completed) {
				throw migratedException; 
			}

			// Re-reads the full object on the same connection before commit, so the returned party
			// includes generated ids and child rows as stored.
			party=get(conn, locale,party.getId(), true);
			
			commit = true;	

		}catch(DAOInputException e){
			throw e;
		}catch(DAOException e){
			throw e;
		}catch(SQLException e){
            Utils.logException(_logger, CLS, methodName, null, e);
            throw new DAOException(CFReason.DATABASE_ERROR);
		}catch(Exception e){
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, _logger, CLS, methodName);
			throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[]{e.getLocalizedMessage()});
		}finally{
			DBManager.commitOrRollback(conn, commit);
			DBManager.returnConnection(conn);
		}

		return party;
	}	
	
	  /**
    * Insert or update a Party.
    * @param conn
    *           database connection.
    * @param party
    *      Javabean for Party
    * @throws DAOException throws DAOException when unexpected condition or problem occurs.
    * @throws DAOInputException throws DAOInputException when user input for DAO is wrong.
    */
	public static void insertOrUpdate(Connection conn, ULocale locale, Party party)
	throws DAOInputException, DAOException
	{
	    String methodName="insertOrUpdate";

	    if(_logger.isLoggable(Level.FINER)){
	        _logger.entering(CLS, methodName, new Object[]{conn, locale, party});
	    }

	    if(party==null){
	        throw new DAOInputException(CFReason.MISSING_ARG, 
	        new String[]{"party"});
	    }
	    
	    Long id = party.getId();
	    boolean insert = false;
	    
	    Long remoteSystemId = resolveRemoteIdentification(conn, party.getRemoteSystemId(), party.getRemoteSystemName());
	    party.setRemoteSystemId(remoteSystemId);
	    
	    String remoteKey = party.getRemoteKey();

	    // Decides insert or update. No id and no complete remote reference means insert. An id
	    // with no remote system, or the local federation id, means update and requires the row to
	    // exist. No id with system and non-blank key resolves the id through the remote key. An id
	    // together with a non-local remote system matches no branch, so it is handled as an update
	    // without the existence check.
	    if (id == null && (remoteSystemId == null || remoteKey == null || remoteKey.trim().length() == 0))
	    {
	    	//id null, remote reference not set: insert
	    	insert = true;
	    } else if (id != null && (remoteSystemId == null || CFConstants.LOCAL_FEDERATION_ID.equals(remoteSystemId))){
	    	//object id given without a remote system: update of an existing party
	       if (!isExist(conn, id)){
	    	   CFReason.OBJECT_NOT_FOUND.log(new String []{String.valueOf(id)}, _logger, CLS, methodName);
	    	   throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, new String []{String.valueOf(id)});
	        }
	    }
	    else if(id == null && remoteSystemId != null && remoteKey != null && remoteKey.trim().length() != 0)
	    {
	    	// both remote system and remote key are there
	        RemoteKeyReference localObjectId = RemoteKeyReferenceDAO.getLocalObjectId(conn, ObjectType.PARTY.value(), 
	        		remoteSystemId, remoteKey);
	        	
	        if(localObjectId != null){
	        	
	        	// A remote key already mapped to another object type is rejected rather than
	        	// reused for this party.
	        	if(!localObjectId.getObjectType().equals(ObjectType.PARTY.value())){
	        		CFReason.RK_MISMATCHING_TYPE.log(new String []{remoteKey}, _logger, CLS, methodName);
	                throw new DAOInputException(CFReason.RK_MISMATCHING_TYPE, 
	                		new Object[]{ remoteKey, ObjectType.PARTY.value(), 
	                		localObjectId.getObjectType()});
	        	}
	        	
	        	//matching remote key found	        	
	        	id = localObjectId.getObjectId();

	        	//update the party found through the remote key
	        	party.setId(id);
	        	party.setRemoteSystemId(remoteSystemId);
	            
		       	if (!isExist(conn, id)){
		       		CFReason.OBJECT_NOT_FOUND.log(new String []{String.valueOf(id)}, _logger, CLS, methodName);
		            throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, new String []{String.valueOf(id)});
		       	}	        	
	        } else {
	        	//remote key, keysys specified but no match. insert.
	        	insert = true;
	        }
	    }

	    // Runs after the id is resolved, so the stored type check also applies to parties found
	    // through their remote key.
	    validateParty(conn, party);
	    
	    
        //stage 1: top level insert. needed so subsequent manipulation of parties works
        if (insert){
            // The party row has to exist first, because every child write below needs its
            // generated id.
            id=insertOrUpdateParty(conn, locale, party, insert);
        }
        
	    //upsert properties
        PropertyDAO.upsert(conn, locale, PropertyType.PARTY_PROPERTY, party.getProperties(), id);

       //replace names
        NameDAO.replace(conn, locale, party.getNames(), id, insert);

        if (party.isIndividual()){
            //update party - individual data
            IndividualDAO.insertOrUpdateIndividualData(conn, locale, party.getIndividualData(), id);
        }else{
            //update party - organization data
        	Organization organization = party.getOrganization();
            if(organization!=null){
            	OrganizationDAO.insertOrUpdate(conn, organization, id);
            }
        }
        
        //replace address
        AddressDAO.replace(conn, locale, party.getAddresses(), id,AddressReference.AddressType.PARTY_ADDRESS, insert);
        
        
        //replace or add contact info
        ContactPointDAO.deleteAllAssociatedContactPoints(conn, id);
        // Deleting first and then inserting makes the caller's list the complete set: stored
        // contact points not in the list are removed.
        ContactPointDAO.insert(conn, locale, party.getContacts(), id);
        
        GenericRelationshipDAO.replace(conn, locale, ObjectReferenceType.PARTY_TO_PARTY, id, party.getRelationships());
        
        //add or update identification info
        IdentificationDAO.replace(conn, locale, party.getIdentifications(), id);
        
        // replace or add physical object info
        GenericRelationshipDAO.replace(conn, locale,ObjectReferenceType.PARTY_TO_PHYSOBJ, id, party.getObjectReferences());
        
        // replace or add acct roles
        AccountRoleDAO.deleteAllAssociatedAcctRoles(conn, id);
        // Same full replacement as contact points: stored account roles not in the list are
        // removed.
        AccountRoleDAO.insert(conn, locale, party.getAccountRoles(), id);

        // will replace if any value assessments are passed in
        party.setValueAssessments(ValueAssessmentDAO.replace(conn, locale, party.getValueAssessments(), 
        		ValueAssessmentDAO.ValueAssessmentType.PARTY, id, insert));
        
        //replace or add spatial location info
        SpatialLocationDAO.upsert(conn, locale, party.getLocations(), ObjectType.PARTY, id, insert);
        
        //other stage 2 updates.
        if (!insert){
            // On update the party row itself is written last. A zero update count there reports a
            // missing id and the outer caller rolls back the child writes made above.
            insertOrUpdateParty(conn, locale, party, insert);
        }

	    _logger.exiting(CLS,methodName);
	}

	/**
	 * Validate the parties fields. Also check the parties
	 * id against the database. If any important parties details
	 * have changed throw an exception. E.g. trying to change the 
	 * party type. 
	 *
	 * @param conn database connection
	 * @param party data from the caller 
	 */
	private static void validateParty(Connection conn, Party party)
	throws DAOInputException, DAOException
	{
	    String methodName="validateParty";
	
	    //Trace in /entry parameters
	    _logger.entering(CLS, methodName, new Object[]{conn, party});
	   
	    // An individual must carry individual data and an organization must carry organization
	    // data, whichever flag is set.
	    if((party.isIndividual() && party.getIndividualData()==null)
	    ||(!party.isIndividual() && party.getOrganization()==null)){
	        throw new DAOInputException(CFReason.PARTY_IND_ORG_NOT_SET);
	    }
	
	    // At least one name is required. A Names object with a null or empty list is rejected the
	    // same as a missing one.
	    if( party.getNames()==null||
	        party.getNames().getNames()==null||
	        party.getNames().getNames().size()==0){

	        throw new DAOInputException(CFReason.PARTY_MISSING_NAME);
	    }
	     
	    // Only for an existing id: the individual flag may not change. If no row matches, nothing
	    // is thrown here.
	    if(party.getId()!=null){//updating
	        // check the stored party type hasn't changed
	        PreparedStatement ps = null;
	        ResultSet rs = null;
	        
			String query = "SELECT IS_INDIVIDUAL FROM CFFACT.PARTY WHERE PARTY_ID = ?";
			
			try {
				ps = conn.prepareStatement(query);
				ps.setLong(1, party.getId());

				ps.execute();
				
				rs = ps.getResultSet();
				
				if (rs != null && rs.next()) {
					boolean isIndividual = rs.getBoolean(1);
					
					if (isIndividual != party.isIndividual()) {
						throw new DAOInputException(CFReason.PARTY_CHANGE_TYPE_FAILURE,
								new Object[] { String.valueOf(party.getId()) });
					}
				}
			} catch (SQLException e) {
				Utils.logException(_logger, CLS, "validateParty", query, e);
				throw new DAOException(CFReason.DATABASE_ERROR);
			} finally {
				DBManager.close(ps);
				DBManager.close(rs);
			}
	    }
	        
	    //Trace out /exit
	    _logger.exiting(CLS, methodName);
	}  	

	/**
	 * Insert or update the top level party row and, on insert, its remote key mapping.
	 *
	 * @param conn database connection
	 * @param party the party to write
	 * @param insert true to insert, false to update
	 * @return the id of the party that was altered/inserted
	 * 
	 * @throws DAOException when unexpected condition or problem occurs.
	 * @throws DAOInputException when user input for DAO is wrong.
	 */	
	private static Long insertOrUpdateParty(Connection conn, ULocale locale, Party party, boolean insert)
	throws DAOException, DAOInputException{

		String methodName="insertOrUpdateParty";
	
		if(_logger.isLoggable(Level.FINER)){
			_logger.entering(CLS, methodName, new Object[]{conn, locale, party, Boolean.valueOf(insert)});
		}
		
        PreparedStatement st=null;   
        String query=null;
        ResultSet rs=null;

        Long remoteSystemId = party.getRemoteSystemId();

        Long partyTypeId = null;
        if (party.getType() != null){
        	// Stereotypes are turned into ids before any SQL runs. An unknown value fails as input
        	// with the lookup table name.
        	GenericTypePOJO partyType = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.PARTY_TYPE, party.getType());
            if (partyType == null){
            	throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, 
            			new Object[]{party.getType(), StereotypeLookupType.PARTY_TYPE.getTable()});
            }
            partyTypeId = partyType.getId();
        }

        Long geographyId = null;
        if ( party.getGeography() != null){
            GenericTypePOJO type = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.GEOGRAPHY, party.getGeography());
            if (null == type) {
               throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, 
                     new Object[] {party.getGeography(), StereotypeLookupType.GEOGRAPHY.getTable()});
            }
            geographyId = type.getId();
     }

		try {

	        //Parse date found in POJO
	        Calendar parseDateRevTimeStamp = StringUtils.convertFromISOFormat("revTimestamp", party.getRevTimestamp());
	        Calendar parseDateNextRevTimestamp = StringUtils.convertFromISOFormat("nextRevTimestamp",party.getNextRevTimestamp());
	        
	        StringBuilder sb = null ;
	        
			if (insert) {
				sb = new StringBuilder("INSERT INTO CFFACT.PARTY ");
				sb.append("( is_individual, registered_number, reviewed_date, next_review_date, financial_stmts_recvd,");
				sb.append(" prior_declines_count, previous_sar_count, prior_txn_alert_count, bank_reference_recvd, law_enforcement_alert_count, party_type_id, geography_id) values ");
				sb.append(" (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			} else {
				sb = new StringBuilder("UPDATE CFFACT.PARTY  SET ");
				sb.append("( is_individual, registered_number, reviewed_date, next_review_date, financial_stmts_recvd,");
				sb.append(" prior_declines_count, previous_sar_count, prior_txn_alert_count, bank_reference_recvd, law_enforcement_alert_count, party_type_id, geography_id) = ");
				sb.append(" (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) WHERE PARTY_ID = ?");
			}
	
			query = sb.toString();
			_logger.fine(query);
	        st = conn.prepareStatement(query, insert ? 
					Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS );
	
	        int pos=1;
            // Binding order must match the column list above. There are 12 values for insert, and
            // update adds the party id as parameter 13 for the WHERE clause.
            st.setBoolean(pos++, party.isIndividual());
            DBManager.setString(st, pos++, party.getRegisteredNumber());
            DBManager.setTimestamp(st, pos++, parseDateRevTimeStamp);
	        DBManager.setTimestamp(st, pos++, parseDateNextRevTimestamp);
            DBManager.setInt(st, pos++, party.getFinStmt());
            DBManager.setInt(st, pos++, party.getDeclCount());
            DBManager.setInt(st, pos++, party.getSARCount());
            DBManager.setInt(st, pos++, party.getTxAlertCount());
            DBManager.setInt(st, pos++, party.getBankReferenceRecvd());
            DBManager.setInt(st, pos++, party.getLawEnfCount());
            DBManager.setLong(st, pos++, partyTypeId);
            DBManager.setLong(st, pos++, geographyId);
	        
	        if (!insert) { 
	        	DBManager.setLong(st, pos++, party.getId());
	        }
	        
	        if (insert) {
				st.executeUpdate();
				// The new id comes from the generated key. If the driver returns no row, the party
				// id stays unchanged.
				rs = st.getGeneratedKeys();
				if (rs != null && rs.next()) {
					party.setId(DBManager.getLong(rs, 1));
				}
			} else {
				if (st.executeUpdate() == 0) {
					CFReason.OBJECT_NOT_FOUND.log(new String[] { String
							.valueOf(party.getId()) }, _logger, CLS,
							methodName);
					throw new DAOInputException(CFReason.OBJECT_NOT_FOUND,
							new String[] { String.valueOf(party
									.getId()) });
				}

	    	}
	        
	        if (insert) {
	        	// A freshly inserted party cannot have fraud assessments yet, so both markers
	        	// start false.
	        	party.setPastConfirmedFraud(false);
	        	party.setPastSuspectedFraud(false);
	        }
	        
            //insert remote key mapping on insert only.
            if (insert && party.getRemoteKey() != null && party.getRemoteKey().trim().length() != 0 && remoteSystemId != null){
                	RemoteKeyReferenceDAO.insert(conn, locale,party.getId(), 
                			remoteSystemId, ObjectType.PARTY.value(), party.getRemoteKey());
	            	party.setRemoteSystemId(remoteSystemId);
            }
	        
		} catch (CFException e) {
        	// Any CFException raised inside this block is reported as caller input with the same
        	// reason and arguments.
        	throw new DAOInputException(e.getReasonCode(), e.getArgs());
        } catch (SQLDataException e) {
            // SQLDataException is a subclass of SQLException, so this handler must stay before the
            // general one. checkAuthorizationException is called before the error is reported as
            // input too large.
            Utils.logException(_logger, CLS, methodName, query, e);
            DBManager.checkAuthorizationException(e);
        	
            throw new DAOInputException(CFReason.DATABASE_INPUT_TOO_LARGE_ERROR,
        			new Object[] {G11NUtils.getMessage(locale, OBJECT_TYPE_STRING)});
        }  catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
            DBManager.close(rs);
            DBManager.close(st);
        }

	
		//Trace out /exit
		_logger.exiting(CLS, methodName);
		
		return party.getId();
	}

	
	/**
	 * Determine whether a party  exists.
	 * @param id
	 * @return exists.
	 * @throws DAOException
	 */
	public static boolean isExist(long id) throws DAOException
	{
		String methodName="isExist";
		Connection conn=null;
		
		try {
			conn=DBManager.getConnection();
			
			conn.setAutoCommit(false);

            //reuse static exists so we don't have to repeat exists here
            return isExist(conn, id);
        } catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, null, e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } catch (DAOException e){
        	throw e;
        } catch (Exception e){
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, _logger, CLS, methodName);
			throw new DAOException(CFReason.UNKNOWN_ERROR);
        } finally {
        	DBManager.commitOrRollback(conn, true);
    		DBManager.returnConnection(conn);	
        }

	}

    /**
     * Does a custom select to determine whether a party exists.
     * @param conn
     *          Database connection
     * @param id
     *          unique id of party whose existence we are checking
     * @return
     *          true if party object exists, false otherwise.
     * @throws DAOException
     */
    private static boolean isExist(Connection conn, long id)
    throws DAOException
    {

    	return isExist(conn,"CFFACT.PARTY","PARTY_ID",id, true);
    }
	
    /**
     * A method to find duplicate parties
     * @param party1 - id of first party to compare
     * @param party2 - id of second party to compare
     * @param updateResolvedEntities - true if a found match should be stored as resolved entities.
     * @return the result of the match of the 2 parties.
     * @throws DAOException
     */
	public static MatchResultsPOJO isMatch(Long party1, Long party2, boolean updateResolvedEntities) throws DAOException
	{
		String methodName = "isMatch";
		
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName);
		}
		MatchResultsPOJO mresult = new MatchResultsPOJO();
		int score = 0;
		
		Connection conn = null;
		
		
		// Both ids are required, and a party cannot be matched with itself.
		if(party1 == null ||party2 == null){
			throw new DAOException(CFReason.OBJECT_NOT_FOUND, new Object[]{String.valueOf(party1 == null ? party1 : party2)});
		}
		
		if(party1.equals(party2)){
        	throw new DAOException(CFReason.MATCH_DUPLICATE_ID, new Object[]{party1.toString()});
		}
		
		Party party1Object = PartyDAO.get(party1, false);
		Party party2Object = PartyDAO.get(party2, false);
		
		if (party1Object == null){
			throw new DAOException(CFReason.OBJECT_NOT_FOUND, new Object[]{party1.toString()});
		}
		if (party2Object == null){
			throw new DAOException(CFReason.OBJECT_NOT_FOUND, new Object[]{party2.toString()});
		}
		
		//only warn when an individual is compared with an organization
		if (_logger.isLoggable(Level.WARNING)) {
			if(party1Object.isIndividual() != party2Object.isIndividual())
			{
				_logger.log(Level.WARNING, "A comparison between Indivudal and an Organiztion is being attempted");
			}
		
		}
		StringBuilder udf = new StringBuilder("select ");
		PreparedStatement statement = null;
		udf.append (UDF_STATEMENT);
		// SYSIBM.SYSDUMMY1 is the DB2 one-row table, so the select evaluates the matching function
		// exactly once.
		udf.append("(?,?,?,?,?) from sysibm.sysdummy1");
		ResultSet rs=null;
		
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			statement = conn.prepareStatement(udf.toString());
			
			MatchDAO.loadMatchProps();
			MatchDAO.validateConfiguration();
		
			// The soundex similarity stays 5 unless SOUNDEX is among the match methods and a
			// similarity is configured.
			Integer soundexSimilarity = new Integer(5); //default
			if(MatchDAO.getMatchMethods().contains("SOUNDEX"))
			{
				if(MatchDAO.getSoundexSimilarity() != null) {
					soundexSimilarity = Integer.valueOf(MatchDAO.getSoundexSimilarity());
				}
			}

    		// Party ids are passed to the function as strings, followed by threshold, soundex
    		// similarity and method list.
    		statement.setString(1, party1.toString());
    		statement.setString(2, party2.toString());
    		statement.setInt(3, Integer.valueOf(MatchDAO.getMatchStringThreshold()));
    		statement.setInt(4, soundexSimilarity);
    		statement.setString(5, MatchDAO.getMatchMethods());
    		
    		_logger.fine(udf.toString());
    		
			if (statement.execute())
		    {
		        rs = statement.getResultSet();
		        while (rs.next()) {
		           int pos = 1;
		           // The last row read sets the score. With no rows the score stays 0.
		           score = rs.getInt(pos++);
		        }
		    }
		

		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, udf.toString(), e);
			throw new DAOException(CFReason.DATABASE_ERROR);
        } catch (NumberFormatException nfe) {
    		// A non-numeric configured threshold or similarity is reported as missing match
    		// configuration.
    		CFReason.MATCH_MISSING_CONFIG.log(new Object[]{nfe.getLocalizedMessage()}, nfe, _logger, CLS, methodName);
    		throw new DAOException(CFReason.MATCH_MISSING_CONFIG, new Object[]{"CF.MATCH.SoundexThreshold"});
		}finally {
			DBManager.close(rs);
			DBManager.close(statement);
        	DBManager.commitOrRollback(conn, true);
        	DBManager.returnConnection(conn);
		}
		
		mresult.setScore(score);
		/* the score must reach the configured threshold to be considered a match. */
		if (score >= MatchDAO.getMatchScoreThresholdDouble()){
			mresult.setResult(true);
		}
		else
			mresult.setResult(false);
		
		//store the resolved entity pair when a match was found and requested
		if (mresult != null && mresult.isMatch() && updateResolvedEntities){
			// Resolved entities are written only for a match and only when the caller asks for it.
			persistResolvedEntities(party1Object,party2Object,mresult);
		}

        return mresult;
	}

    /**
     * A method for getting all parties updated since the given time.
     * 
     * @param locale current user locale
     * @param fullObject if true returns the complete object.
     * @param time the timestamp
     * 
     * @return the List of Parties
     * @throws DAOException
     */
    public static List<Party> getLatestParties(ULocale locale, boolean fullObject, Timestamp time) throws DAOException {
    	String methodName="getLatestParties";

		if(_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, methodName, new Object[]{Boolean.valueOf(fullObject)});
		
		Connection conn=null;
		List<Party> parties = null;
		PreparedStatement st = null;
		ResultSet rs = null;
        String query = null;

		try{
			conn=DBManager.getConnection();
			conn.setAutoCommit(false);
			
			query= BASE_SELECT + BASE_FROM +   //base select/from found in this DAO
            		"WHERE TIMESTAMP(P.TIMESTAMP) >= ?";
            _logger.fine(query);
            st=conn.prepareStatement(query); 
            // The bound time is inclusive. A null time compares as unknown in SQL and so returns
            // no parties.
            st.setTimestamp(1,time);
            rs=st.executeQuery();

            parties = processMultipleResultSet(conn, locale, rs, fullObject);
			
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}

		_logger.exiting(CLS, methodName, parties);

		return parties;
	}
    
    /**
	 * Stores the resolved entity pair for two matching parties:
	 * if both parties already share an entity reference, the score and objects are updated;
	 * otherwise a new entity reference is created for both parties.
	 * 
	 * @param party1
	 * @param party2
	 * @param mresult the match result
	 * @throws DAOException 
	 */
	protected static void persistResolvedEntities(Party party1,Party party2, MatchResultsPOJO mresult) 
	throws DAOException {
		

		List<ResolvedEntity> resolvedEntities1 =  new ArrayList<ResolvedEntity>();
		List<ResolvedEntity> resolvedEntities2 =  new ArrayList<ResolvedEntity>();

		ResolvedEntity re1 = null;
		ResolvedEntity re2 = null;
		ObjectRef objref1 = new ObjectRef(party1.getId(),ObjectType.PARTY);
		ObjectRef objref2 = new ObjectRef(party2.getId(),ObjectType.PARTY);
		
		//resolved entity call - does it already exist?
		resolvedEntities1= EntityDAO.getByObjectRef(party1.getId(),ObjectType.PARTY);
		resolvedEntities2= EntityDAO.getByObjectRef(party2.getId(),ObjectType.PARTY);
		
		String uuid ="";

		//Is the Entity reference the same for any of the entity pairs?
		boolean existingRelationship = false;	
		
		StereotypeLookupType slt = StereotypeLookupType.SYSTEM_TYPE;
		GenericTypePOJO gtp = GenericTypeDAO.getByStereotype(slt, "default");
		// The system type named default must exist even when both parties have remote systems,
		// because it is looked up first.
		if (gtp == null) {
			throw new DAOException(CFReason.SYSTEM_ID_DOES_NOT_EXIST, new Object[]{"default", slt.getTable()});
		}
		
		 
		 
		Long sysId1 = party1.getRemoteSystemId();
		Long sysId2 = party2.getRemoteSystemId();
		 
		Stereotype partyType1 = new Stereotype();
		Stereotype partyType2 = new Stereotype();
		
		// A party with a remote system takes that system's type. Otherwise it takes the default
		// system type.
		if (sysId1 != null){
			partyType1.setValue(SystemRefDAO.getSystemRefByID(sysId1).getType());
		}
		else {
			partyType1.setValue(gtp.getStereotype());
		}
		partyType1.setTypeTable(StereotypeLookupType.SYSTEM_TYPE.getTable());
		

		if (sysId2 != null){
			partyType2.setValue(SystemRefDAO.getSystemRefByID(sysId2).getType());
		}
		else {
			partyType2.setValue(gtp.getStereotype());
		}
		partyType2.setTypeTable(StereotypeLookupType.SYSTEM_TYPE.getTable());
	
			// Compares every pair of entity references ignoring case, and keeps the last pair that
			// shares a reference.
			for(ResolvedEntity entity1 : resolvedEntities1){
		    	for(ResolvedEntity entity2 : resolvedEntities2){
		    		if (entity1.getEntityReference().equalsIgnoreCase(entity2.getEntityReference())){
		    			existingRelationship = true;
		    			re1 = entity1; // the last pair sharing an entity reference is kept
		    			re2 = entity2;
		    		}
		    	}
			}

			// No shared reference: both parties get one new random reference, even if each already
			// has other references.
			if(re1 == null && re2 == null){  //NEITHER EXIST
				//generate UUID for entity reference
	    		uuid = UUID.randomUUID().toString();
				re1 = new ResolvedEntity();
				re2 = new ResolvedEntity();
				
				//set match_score
				re1.setScore(mresult.getScore());
				re2.setScore(mresult.getScore());
				
				//set entity reference
				re1.setEntityReference(uuid);
				re1.setEntityObject(objref1);
				re2.setEntityReference(uuid);
				re2.setEntityObject(objref2);
				
				re1.setSystemType(partyType1);
				re2.setSystemType(partyType2);
				
				EntityDAO.put(re1);
				EntityDAO.put(re2);
				
				
			}
			else if(re1 != null && re2 != null && existingRelationship){
				//relationship pair for these entities already exists
				if(re1.getEntityReference().equalsIgnoreCase(re2.getEntityReference())){
					// UPDATE match_score
					re1.setScore(mresult.getScore());
					re2.setScore(mresult.getScore());
					
					re1.setEntityObject(objref1);
					re2.setEntityObject(objref2);
					
					re1.setSystemType(partyType1);
					re2.setSystemType(partyType2);
					
					// A shared reference is kept, and only score, objects and system types are
					// rewritten.
					EntityDAO.put(re1);
					EntityDAO.put(re2);
				}
			}
			
			else if(re1 == null && re2 != null || re1 != null && re2 == null){
				// ADD NEW BIDIRECTION RELATIONSHIP
				//generate UUID for entity reference
	    		uuid = UUID.randomUUID().toString();
				
				re1 = new ResolvedEntity();
				re2 = new ResolvedEntity();
				
				//set match_Score
				re1.setScore(mresult.getScore());
				re2.setScore(mresult.getScore());
				
				//set entity reference
				re1.setEntityReference(uuid);
				re1.setEntityObject(objref1);
				re2.setEntityReference(uuid);
				re2.setEntityObject(objref2);
				
				re1.setSystemType(partyType1);
				re2.setSystemType(partyType2);
				
				EntityDAO.put(re1);
				EntityDAO.put(re2);
			}
	}
}
