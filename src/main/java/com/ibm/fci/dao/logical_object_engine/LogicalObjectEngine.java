package com.ibm.fci.dao.logical_object_engine;

import com.ibm.fci.CFConstants;
import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.account.AccountDAO;
import com.ibm.fci.dao.account.CardDAO;
import com.ibm.fci.dao.account.pojo.Account;
import com.ibm.fci.dao.account.pojo.Card;
import com.ibm.fci.dao.account.pojo.Cards;
import com.ibm.fci.dao.common.FraudAssessmentDAO;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.FraudAssessment;
import com.ibm.fci.dao.common.pojo.FraudAssessments;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.config.LogicalTypeContextReferenceDAO;
import com.ibm.fci.dao.config.pojo.LogicalTypeContextReferencePOJO;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.entity.EntityDAO;
import com.ibm.fci.dao.entity.pojo.ResolvedEntity;
import com.ibm.fci.dao.event.EventDAO;
import com.ibm.fci.dao.event.pojo.Event;
import com.ibm.fci.dao.group.GroupDAO;
import com.ibm.fci.dao.group.pojo.Group;
import com.ibm.fci.dao.logical_object.CfOwnedDAO;
import com.ibm.fci.dao.logical_object.LogicalObjectDAO;
import com.ibm.fci.dao.logical_object_engine.base.ILogicalColumnParser;
import com.ibm.fci.dao.logical_object_engine.base.LogicalObjectBaseHelper;
import com.ibm.fci.dao.logical_object_engine.base.LogicalObjectParser;
import com.ibm.fci.dao.logical_object_engine.base.exceptions.LogicalObjectExecuteException;
import com.ibm.fci.dao.logical_object_engine.base.exceptions.LogicalObjectParseException;
import com.ibm.fci.dao.logical_object_engine.base.exceptions.LogicalObjectPrepareException;
import com.ibm.fci.dao.logical_object_engine.base.parsers.LogicalObjectEqualsSelectorParser;
import com.ibm.fci.dao.logical_object_engine.base.parsers.LogicalObjectMetadataTableParser;
import com.ibm.fci.dao.logical_object_engine.base.parsers.LogicalObjectReferenceParser;
import com.ibm.fci.dao.logical_object_engine.base.parsers.LogicalObjectStereotypeParser;
import com.ibm.fci.dao.logical_object_engine.base.parsers.LogicalObjectValueParser;
import com.ibm.fci.dao.logical_object_engine.base.sql.IMetaTablePreparedStatement;
import com.ibm.fci.dao.logical_object_engine.base.sql.handler.MetadataRowHandler;
import com.ibm.fci.dao.logical_object_engine.base.sql.handler.MetadataTypeHandler;
import com.ibm.fci.dao.logical_object_engine.base.sql.handler.SetMetaPreparedStatementParameters;
import com.ibm.fci.dao.logical_object_engine.base.sql.statement.DeleteMetaTablePreparedStatement;
import com.ibm.fci.dao.logical_object_engine.base.sql.statement.InsertMetaTablePreparedStatement;
import com.ibm.fci.dao.logical_object_engine.base.sql.statement.UpdateMetaTablePreparedStatement;
import com.ibm.fci.dao.metadatacache.MetadataCache;
import com.ibm.fci.dao.metadatacache.MetadataCacheException;
import com.ibm.fci.dao.object.PhysicalObjectDAO;
import com.ibm.fci.dao.object.pojo.PhysicalObject;
import com.ibm.fci.dao.party.PartyDAO;
import com.ibm.fci.dao.party.pojo.Party;
import com.ibm.fci.dao.transaction.TransactionDAO;
import com.ibm.fci.dao.transaction.pojo.Transaction;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Has no instance fields, only static constants and two private holder classes, so every call
 * depends only on its arguments plus the shared static maps and strings.
 */
public class LogicalObjectEngine {
		
	// Logging
	private static final String CLS = LogicalObjectEngine.class.getName();
	private static final String PKG = LogicalObjectEngine.class.getPackage().getName();
	/**
	 * One logger per package, so FINER entry and exit traces and FINEST value dumps from every
	 * method here are switched on or off together.
	 */
	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);
	
	/**
	 * Upper bound of child rows fetched for a single parent row.
	 */
	public static final Long MAX_RESULT_CHILD_COUNT = 100L;
	
	/**
	 * Key under which augment stores the folio reference count inside each instance's CF_INTERNAL
	 * annotation object.
	 */
	public static final String P_REF_CNT = "ref_count";	
	/**
	 * Key added to every child row built by getChildObjects, holding that row's zero-based
	 * position within its child array as a string.
	 */
	private final static String INTERNAL_HASH_TOKEN = "CF_INTERNAL_HASH";	   
		    	
	/**
	 * Holds one grouped field while a row is read: tag is the unqualified field name and value the
	 * already rendered value. Entries are collected per group name and emitted as one nested JSON
	 * object once the whole row has been read.
	 */
	private class GroupHelper {
		public String tag;
		public Object value;
	}
	
	  /*
	   * Maps the object type stereotype to its FraudAssessmentDAO.FraudAssessmentType.
	   */
    private  static final HashMap<String, FraudAssessmentDAO.FraudAssessmentType> sqlMap = new HashMap<String, FraudAssessmentDAO.FraudAssessmentType>();
    /**
     * Filled once when the class loads and only read afterwards; augment looks up an object type's
     * stereotype here, and a stereotype missing from the map means no disposition is added.
     */
    static
    {
        sqlMap.put("party", FraudAssessmentDAO.FraudAssessmentType.PARTY);
        sqlMap.put("account", FraudAssessmentDAO.FraudAssessmentType.ACCOUNT);
        sqlMap.put("transaction", FraudAssessmentDAO.FraudAssessmentType.TRANSACTION);
        sqlMap.put("physical_object", FraudAssessmentDAO.FraudAssessmentType.PHYS_OBJ);
        sqlMap.put("event", FraudAssessmentDAO.FraudAssessmentType.EVENT);
        sqlMap.put("group", FraudAssessmentDAO.FraudAssessmentType.GROUP);
    };
    
	/**
	 * Replacement used by applyRegex when the field's metadata gives a blank replacement; each
	 * regex match is replaced by this one character.
	 */
	private static final String REDACT_DEF_REPL = "\u25CF";
	
	// System types and scores used for the resolved entities of cloned objects
	private static String FIXME_REFACTOR_DEFAULT_SYSTEM_REF;
	/**
	 * Used as the system type of the clone's resolved entity record, while the default reference
	 * is used for an original object that had no resolved entity yet.
	 */
	private static String FIXME_REFACTOR_LOGICAL_SYSTEM_REF;
	
	/**
	 * All three scores hold the same configured constant, set in the static block below, so
	 * original and clone records currently carry equal scores.
	 */
	private static Integer FIXME_REFACTOR_SCORE;
	private static Integer FIXME_REFACTOR_OBJ_ORIG_SCORE;
	private static Integer FIXME_REFACTOR_OBJ_CLONE_SCORE;
	
	static {
			
	    FIXME_REFACTOR_DEFAULT_SYSTEM_REF = "default";
	    FIXME_REFACTOR_LOGICAL_SYSTEM_REF = "logical";
		FIXME_REFACTOR_SCORE = CFConstants.LOGOBJ_RESOLVED_ENTITY_CLONE_SCORE;
		FIXME_REFACTOR_OBJ_ORIG_SCORE = FIXME_REFACTOR_SCORE;			
		FIXME_REFACTOR_OBJ_CLONE_SCORE = FIXME_REFACTOR_SCORE;
	}
	
	// masks the matches of regex in inputData unless redacted data is to be shown
	private final String applyRegex(final String inputData, final String regex, final String replacement, 
			final boolean showRedacted) {				
		// Masks only when redacted data is not to be shown, the input is non-null and a non-blank
		// regex is given; otherwise the input is returned unchanged, which keeps a null value
		// null. The pattern is compiled on every call, and the replacement goes through
		// Matcher.replaceAll, so a "$1" in it inserts group 1 of the match. Example: regex "[0-9]"
		// on "12-34" with a blank replacement gives four replacement characters around the dash.
		if (!showRedacted && inputData != null && !StringUtils.isBlank(regex)) {					
		     Pattern pattern = Pattern.compile(regex);		       				 		 
			 return pattern.matcher(inputData).replaceAll( (StringUtils.isBlank(replacement) ? REDACT_DEF_REPL : replacement ) );
		}
		   
		return inputData;	
	}    	
	
	/**
	 * Checks that loType is a logical analytic or UI type whose base object type allows cloning
	 * and that objectId is neither CF owned nor already cloned. It then copies the row through the
	 * DAO of that base type and links original and copy in the resolved entity tables. Returns the
	 * id of the new object. Every check failure is thrown as DAOInputException or CFException
	 * before anything is written.
	 */
	public Long cloneInstanceData(Connection conn, Long loType, Long objectId, MetadataCache metadataCache)
    throws DAOException, MetadataCacheException, SQLException, CFException, DAOInputException {
		String method =  "cloneInstanceData";
				
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, method, new Object[] {loType, objectId});
		}
		
		// 1. Verify type is a logicalType
		
		MetadataElementPOJO mep = metadataCache.getByID(loType);
		
		// Only metadata elements that belong to the logical type system can be cloned; any other
		// type id is reported as an invalid id for loType.
		if (mep.getSystem_id() != CFConstants.LOGICAL_TYPE_SYS_ID) {			
			throw new DAOInputException(CFReason.LOGOBJ_INVALID_ID,new Object[] {loType});		
		}
		
		// 2. Get interior stereotype for object type and then get type object
		
		GenericTypePOJO cfAnalyticType = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.METADATA_ELEMENT_TYPE, "logical_analytic");
		// Both element type stereotypes must resolve, because the next check accepts exactly these
		// two element types.
		GenericTypePOJO cfUiType = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.METADATA_ELEMENT_TYPE, "logical_ui");  	
		     	
		if ((cfAnalyticType == null) || (cfUiType == null)) { 
			throw new DAOException(CFReason.UNKNOWN_ERROR,new Object[] {"unable to lookup logical_analytic or logical_ui"});
		}
		
		// The logical type must be of element type logical_analytic or logical_ui; any other
		// element type, even within the logical type system, is rejected.
		if (!mep.getMetadata_element_type().getId().equals(cfAnalyticType.getId()) && 
		    !mep.getMetadata_element_type().getId().equals(cfUiType.getId())) {
			        throw new DAOInputException(CFReason.LOGOBJ_INVALID_ID, new Object[] {loType});	        
		}
		
		LogicalObject lo = LogicalObjectDAO.get(conn, loType);
		
		if (lo == null) {
			throw new CFException(CFReason.LOGOBJ_INV_CLONE_INV_BASE_TYPE, new Object[] { "","null"  });
		}		
		
		// A null or empty base stereotype means the logical object is not built on a base CF
		// object type, so there is nothing to copy.
		if (lo.getCfObjectStereoType() == null || lo.getCfObjectStereoType().length() < 1 ) {		
			throw new CFException(CFReason.LOGOBJ_INV_CLONE_INV_BASE_TYPE, new Object[] { lo.getLogicalObjectName()  ,lo.getCfObjectStereoType()  });		
		}
				
		// Resolves the base stereotype to an object type record; its id is used for the
		// already-cloned lookup and its stereotype picks the DAO in the switch below.
		GenericTypePOJO objGenType = GenericTypeDAO.getByStereotype (conn, StereotypeLookupType.OBJECT_TYPE, lo.getCfObjectStereoType());
				
		if (objGenType == null) {			
			throw new CFException(CFReason.LOGOBJ_INV_CLONE_INV_BASE_TYPE, new Object[] { lo.getLogicalObjectName() ,lo.getCfObjectStereoType()  });
		}
				
		// CF owned objects cannot be cloned
		
		if (CfOwnedDAO.isCfOwned(conn, BigInteger.valueOf(objectId), lo.getCfObjectStereoType())) {
		
			// Objects reported as CF owned for this stereotype are refused before any lookup of
			// clone history.
			throw new CFException(CFReason.LOGOBJ_CLONE_CF_OWNED, new Object[] { loType, objectId });
			
		}
		
		// Only object types whose additional data is exactly the string "1" may be cloned; null or
		// any other value is refused.
		if (!"1".equals(objGenType.getAdditionalData())) {	
			throw new CFException(CFReason.LOGOBJ_INV_CLONE_INV_BASE_TYPE, new Object[] { lo.getLogicalObjectName()  ,lo.getCfObjectStereoType()  });
		}
		
		// getClonedIds takes a set of ids, so the single object id is wrapped in a one-element set
		// and looked up again as a key in the returned map.
		Set <BigInteger> ids = new HashSet <BigInteger> ();
		BigInteger bigId = BigInteger.valueOf(objectId);
		
		ids.add(bigId);
				
		// Verify object has not already been cloned
		Map<BigInteger, BigInteger> cfCloneMap = EntityDAO.getClonedIds(conn, objGenType.getId(), ids);

		// A map key equal to the source id means a clone already exists, so a second clone is
		// refused; a null map counts as no clone.
		if (cfCloneMap != null && cfCloneMap.containsKey(bigId)) {			
			throw new CFException(CFReason.LOGOBJ_OBJECT_ALREADY_CLONED);			
		}
		
		Long returnId = null;
	    
		// The stereotype of the object type record chooses the branch; each branch loads the full
		// object, clears its identity and saves it as a new record.
		ObjectType objectType = ObjectType.fromValue(objGenType.getStereotype()); 
			
		switch (objectType) {
				case PARTY:
				{
							// Clearing id, remote key and remote system id makes insertOrUpdate
							// write a new party instead of overwriting the source; the new id is
							// then read back from the same object.
							Party source = PartyDAO.get(conn, null, objectId, true);
							source.setId(null);
							source.setRemoteKey(null);
							source.setRemoteSystemId(null);
							PartyDAO.insertOrUpdate(conn,null, source);					
							returnId = source.getId();
							break;
				}

				// the account is cloned without its cards, then the cards
				// are cloned and bound to the new account

				case ACCOUNT:
								// Cards are detached before the account is saved so that the new
								// account row exists first; each card is then saved with its id
								// cleared and bound to returnId, the new account's id.
								Account source = AccountDAO.get(conn, null, objectId, true);
								source.setId(null);
								source.setRemoteKey(null);
								source.setRemoteSystemId(null);
								// save cards to copy over
								Cards sourceCards = source.getCards();
								source.setCards(null);                      
								// The result of insertOrUpdate replaces source, so returnId is
								// taken from the object the DAO returns.
								source = AccountDAO.insertOrUpdate(conn, null, source);
								returnId = source.getId();
								
								// pump the cards through and update
								if ((sourceCards != null) && (sourceCards.getCard() !=  null)) {									
									for(Card card:  sourceCards.getCard() ) {
										// Null entries in the card list are skipped rather than
										// failing the clone.
										if (card != null) {
											card.setId(null);																					
											CardDAO.updateOrInsertCard(conn, null, card, returnId);										
										}
									}
								}									
					
								break;
								
				case EVENT:
								// Same pattern as party: load with the boolean flag set, clear id
								// and remote identity, save, and read the new id back.
								Event source2 = EventDAO.get(conn, null, objectId, true);
								source2.setId(null);
								source2.setRemoteKey(null);
								source2.setRemoteSystemId(null);
								EventDAO.insertOrUpdate(conn, null, source2);
								returnId = source2.getId();							
					            break;
				
				case GROUP:
				{
					// Suffix placed between the source stereotype and a counter to make the
					// clone's stereotype unique among groups.
					final String cloneSuffix = "-clone_";

					Group group =  GroupDAO.get(conn, null, objectId, true);						

					// A missing group is logged and reported as an invalid object id.
					if (group == null){
						_logger.logp(Level.SEVERE, CLS, PKG, "unable to clone Group. Not able to create locate group with Id=" + objectId);						
						throw new DAOInputException(CFReason.LOGOBJ_INVALID_ID, new Object[] {objectId});
					}
					
					String stereotype = group.getStereotype();
					// Keeps the base to 48 minus 7 = 41 characters, so base, suffix and a one or
					// two digit counter fit within 50 characters. Example: a 60-character
					// stereotype is cut to its first 41 characters, and the first candidate is
					// those 41 characters followed by "-clone_0".
					if(stereotype.length() > (48 - cloneSuffix.length()))
						stereotype = stereotype.substring(0, 48 - cloneSuffix.length());
					// try stereotype-clone_0 .. stereotype-clone_98 and take the
					// first one that is not used by an existing group
					boolean found = false;
					String newStereotype = null;
					
					// Each candidate is looked up by stereotype; the first one that finds no group
					// is used, so at most 99 lookups are made.
					for (int i = 0; i < 99; ++i)
					{
						newStereotype = String.format("%s%s%d", stereotype, cloneSuffix, i);
						if(null != GroupDAO.get(conn, null, newStereotype, false))
							continue;
						else
						{
							// The loaded group object itself is reused: clearing its id and giving
							// it the free stereotype makes insertOrUpdate store it as a new group.
							group.setId(null);
							group.setStereotype(newStereotype);
							
							GroupDAO.insertOrUpdate(conn, null, group);
							returnId = group.getId();
							found = true;
							break;
						}
					}
					
					// All 99 candidates were taken, so the failure is logged and thrown and no
					// group is written.
					if(!found)
					{
						CFReason.LOGOBJ_CLONE_GROUP_FAIL.log(new Object[] {lo.getCfObjectStereoType()}, _logger, Level.SEVERE, CLS, "cloneInstanceData");
						throw new CFException(CFReason.LOGOBJ_CLONE_GROUP_FAIL, new Object[] {lo.getCfObjectStereoType()});
					}
					
					break;
				}
				
				case PHYSICAL_OBJECT:
								// Same pattern for physical objects: clear id and remote identity
								// so the save creates a new row, then take its id.
								PhysicalObject source3 = PhysicalObjectDAO.get(conn, null, objectId, true);
								source3.setId(null);
								source3.setRemoteKey(null);
								source3.setRemoteSystemId(null);
								PhysicalObjectDAO.insertOrUpdate(conn, null, source3);
								returnId = source3.getId();	
					            break;
					            
				case TRANSACTION: 
								// Same pattern for transactions.
								Transaction source4 = TransactionDAO.get(conn, null, objectId, true);
								source4.setId(null);
								source4.setRemoteKey(null);
								source4.setRemoteSystemId(null);
								TransactionDAO.insertOrUpdate(conn,null,source4);
								returnId = source4.getId();
								break;
								
				
				default:
					// Any other object type, including one that allows cloning but has no branch
					// here, is refused as an invalid base type.
					throw new CFException(CFReason.LOGOBJ_INV_CLONE_INV_BASE_TYPE, new Object[] { lo.getLogicalObjectName() ,lo.getCfObjectStereoType()  });
					
		}
		// Runs after the copy has its id, since both the old and the new object id go into the
		// resolved entity records.
		updateResolvedEntityReferenceTable(conn, returnId, objectId, lo.getCfObjectStereoType() );
				
		_logger.exiting(CLS, method, returnId);
		
		return returnId;		
	}		

	/**
	 * Builds an unsaved resolved entity that puts object reference or under entity reference er,
	 * with a system type stereotype resolved against the system type lookup table and the given
	 * score.
	 */
	private static ResolvedEntity makeResolvedEntity(ObjectRef or, String er, String systemType, Integer score) {
		
		Stereotype st = new Stereotype();
		st.setValue(systemType);
		st.setTypeTable(StereotypeLookupType.SYSTEM_TYPE.getTable());	
		
		ResolvedEntity resolvedEntity = new ResolvedEntity();
		resolvedEntity = new ResolvedEntity();
		resolvedEntity.setEntityReference(er);
		resolvedEntity.setScore(score);
		resolvedEntity.setEntityObject(or);		
	
		resolvedEntity.setSystemType(st);
		
		return resolvedEntity;		
	}
	
	/**
	 * ObjectType.fromValue converts the stereotype string; the caller maps any
	 * IllegalArgumentException raised in its block to an invalid field error.
	 */
	private static ObjectRef makeObjectRef(Long objId, String objType) {
		
		ObjectRef objectRef = new ObjectRef();
		objectRef.setObjectID(objId);
		objectRef.setObjectType(ObjectType.fromValue(objType));	
		
		return objectRef;
	}
	
	/**
	 * Ties a new clone to its original through a shared entity reference. If the original has no
	 * resolved entity, both objects are put under a fresh random reference. Otherwise the objects
	 * under each of the original's references are searched for the new object: if it is there,
	 * both records are rewritten with the logical system type, and if not, both are put under a
	 * fresh reference.
	 */
	private static void updateResolvedEntityReferenceTable(Connection conn, Long newObjId, Long oldObjId, String cfObjTypeStr )
			throws CFException {
		final String _method = "UpdateResolvedEntityReferenceTable";
		 		
		if (_logger.isLoggable(Level.FINER)) {
						
			_logger.entering(CLS, _method, new Object[] {newObjId, oldObjId, cfObjTypeStr});
		}
		
		try {	
			ObjectRef currentObjectRef = makeObjectRef(oldObjId, cfObjTypeStr);
	
			List<ResolvedEntity> resolvedEntities = EntityDAO.getByObjectRef(conn, oldObjId, ObjectType.fromValue(cfObjTypeStr));
			
 	        // No resolved entity for the original: the original is stored with the default system
 	        // type and the clone with the logical one, both under the same new UUID.
 	        if (resolvedEntities.isEmpty() ) {
 	        	
 	        	// create the resolved entity of original objId with default system type, and another
 	        	// clone to point back to original entity reference
 	        	
 	        	String uuid = UUID.randomUUID().toString();

 	        	ResolvedEntity currentResolvedEntityRef = makeResolvedEntity(currentObjectRef, uuid, 
 	        			             FIXME_REFACTOR_DEFAULT_SYSTEM_REF, 
 	        				          FIXME_REFACTOR_OBJ_ORIG_SCORE );
 	        	
 	        	List<ResolvedEntity> oldObjEntityRefs = EntityDAO.put(conn, currentResolvedEntityRef);
 	        		        	
 			    ObjectRef newObjectRef = makeObjectRef(newObjId, cfObjTypeStr);
 			    
 			    ResolvedEntity newResolvedEntityRef = makeResolvedEntity(newObjectRef, uuid,
 			    		FIXME_REFACTOR_LOGICAL_SYSTEM_REF,
 			    		FIXME_REFACTOR_OBJ_CLONE_SCORE); 			         
 			    
 			    List<ResolvedEntity> newObjectEntityRefs = EntityDAO.put(conn, newResolvedEntityRef);

 			    // The lookups below only serve the FINEST log line, pairing each object id with
 			    // the record id stored for the shared reference.
 			    if (_logger.isLoggable(Level.FINEST)) {
 			    	
 			    	String oldObjEntityRefId = "";
 			    	String newObjectEntityRefId = "";
 			    	 			    	
 			    	for (ResolvedEntity re: newObjectEntityRefs ) {
 			    		
 			    		if (re.getEntityReference() == uuid) {
 			    			
 			    			newObjectEntityRefId = re.getId().toString();
 			    			
 			    		}
 			    		
 			    	}
 			    	
 			    	for (ResolvedEntity re: oldObjEntityRefs ) {
 			    		
 			    		if (re.getEntityReference() == uuid) {
 			    			
 			    			oldObjEntityRefId = re.getId().toString();		
 			    			
 			    		}
 			    		
 			    	}
 			    	
 			    	_logger.logp(Level.FINEST, CLS, _method, "New (ObjectId=" + newObjId + ", ER=" + newObjectEntityRefId
 			    			+ "), and Old (ObjectId=" + oldObjId + ", ER=" + oldObjEntityRefId + ") bound to entityRef=" + uuid );
 			    	
 			    }
 			    
 	        } else {
 	        					
 			    // Since the search for resolved entity might yield multiple ER.
 			    // We walk through the ERs and any ER that matches the newObjId
 			    // will be treated as existing
 			    ResolvedEntity oldResolvedEntity = new ResolvedEntity();
 			    // Start as empty placeholders and are replaced below either by matched records or
 			    // by freshly built ones, so the FINEST log can read their references in both
 			    // cases.
 			    ResolvedEntity newResolvedEntity = new ResolvedEntity();
 			    
 			    boolean existingRelationship = false; // does the newObjId and oldObjId share the same resolved entity.
 			    
 			    List<ResolvedEntity> oldObjEntityRefs = new ArrayList<ResolvedEntity>();
 			    List<ResolvedEntity> newObjectEntityRefs = new ArrayList<ResolvedEntity>();
 			    
 			    ObjectRef newObjectRef = makeObjectRef(newObjId, cfObjTypeStr);    
 			    String uuid = UUID.randomUUID().toString(); // only needed if no existing ER shows a relationship 
 			    
 			    // For every reference of the original, all objects sharing that reference are
 			    // listed; when the new object id appears among them the relationship exists, and
 			    // if it appears under several references the last one found wins.
 			    for (ResolvedEntity re : resolvedEntities)
 				{
 					List<ResolvedEntity> entitiesWithSameReference = EntityDAO.getByEntityReference(re.getEntityReference());
 					
 					for (ResolvedEntity entity : entitiesWithSameReference)
 					{
 						if (entity.getEntityObject().getObjectID() == newObjId) 
 						{
	 						 existingRelationship = true; 
	 						 oldResolvedEntity = re;
	 						 newResolvedEntity = entity;	 						 	 						 
 						}
 					}
 				}
 				
 			    // If there is an existing resolved entity for the newObjId and oldObjId 
 			    // then we update their system type to indicate that they are logical
 			    // otherwise we create a new ER and put the both original and new objects
 			    // into this ER 
 			    				
 				if (existingRelationship) {
 					
 					 // The rebuilt records keep their existing entity references and objects and
 					 // only change to the logical system type and the clone score before being put
 					 // again.
 					 ResolvedEntity updatedOldEntity = makeResolvedEntity(oldResolvedEntity.getEntityObject(), 
 							   oldResolvedEntity.getEntityReference(),
 							   FIXME_REFACTOR_LOGICAL_SYSTEM_REF, 
 				        	   FIXME_REFACTOR_OBJ_CLONE_SCORE);

 			    	 ResolvedEntity updatedNewEntity = makeResolvedEntity(newResolvedEntity.getEntityObject(), 
 			    			 newResolvedEntity.getEntityReference(),
 			    			 FIXME_REFACTOR_LOGICAL_SYSTEM_REF, 
 			    			 FIXME_REFACTOR_OBJ_CLONE_SCORE);

 			    	oldObjEntityRefs = EntityDAO.put(conn, updatedOldEntity);
 			        newObjectEntityRefs = EntityDAO.put(conn, updatedNewEntity);				    

 				} else {
 					
 					//create the resolved entity of original objId with default system type, and another
 		        	// clone to point back to original entity reference	
 			        oldResolvedEntity = makeResolvedEntity(currentObjectRef, uuid, 
 			        		FIXME_REFACTOR_DEFAULT_SYSTEM_REF, 
 			        		FIXME_REFACTOR_OBJ_ORIG_SCORE);

 			        // Both records use the uuid made before the loop, so original and clone end up
 			        // in one new shared reference even though the original already had others.
 			        newResolvedEntity = makeResolvedEntity(newObjectRef, uuid, 
 			        		FIXME_REFACTOR_LOGICAL_SYSTEM_REF,
 				    	    FIXME_REFACTOR_OBJ_CLONE_SCORE); 				         
 			    
 			        oldObjEntityRefs = EntityDAO.put(conn, oldResolvedEntity);
 			        newObjectEntityRefs = EntityDAO.put(conn, newResolvedEntity);
 				}
 			    
 			   if (_logger.isLoggable(Level.FINEST)) {
 				      
 			    	String oldObjEntityRefId = "";
 			    	String newObjectEntityRefId = "";
 			    	 	
 			    	for (ResolvedEntity re: newObjectEntityRefs ) {
 			    		
 			    		if (re.getEntityReference() == newResolvedEntity.getEntityReference()) {
 			    			
 			    			newObjectEntityRefId = re.getId().toString();
 			    			
 			    		}
 			    		
 			    	}
 			    	
 			    	for (ResolvedEntity re: oldObjEntityRefs ) {
 			    		
 			    		if (re.getEntityReference() == oldResolvedEntity.getEntityReference()) {
 			    			
 			    			oldObjEntityRefId = re.getId().toString();
 			    			
 			    		}
 			    		
 			    	}
 			    	
 			    	_logger.logp(Level.FINEST, CLS, _method, "New (ObjectId=" + newObjId + ", ER=" + newObjectEntityRefId
 			    			+ ") bound to" + " existing entityRef=" + oldObjEntityRefId);
 				     
 			    }
 	        }
	    	
		} catch (IllegalArgumentException e) {
			
			throw new CFException(CFReason.LOGOBJ_CREATE_INV_FIELD, new Object[]{cfObjTypeStr});
			
		} catch (DAOException e) {
			
			_logger.logp(Level.SEVERE, CLS, _method, e.getLocalizedMessage(), e);
			throw new CFException(CFReason.INTERNAL_SERVER_ERROR);
			
		}
	}
	
	/**
	 * One child array to fetch per parent row: the child logical object with its parent key set,
	 * the JSON key its rows go under, and an optional prominence that hides the whole array when
	 * it exceeds the requested prominence; a null prominence never hides it.
	 */
	private class ChildLoAndArrayNameWrapper {
		public LogicalObject lo;
		public String arrayName;
		public Long prominence;
	}
	
	// Useful to ensure that we could not mistake a String data value for 
	// an Integer one for logging purposes
	
	private String makeObjectString(Object obj) {
		
		// Tags the value with its Java type so that a string "5" and a number 5 log differently;
		// for example "String:5" versus "Long:5". Any other type, Double included, logs as
		// unknownType without its value.
		String sRet = "unknownType";
		
		if (obj instanceof String) {
			
			sRet= "String:" + (String) obj;
			
		} else if (obj instanceof Integer) { 
			
			sRet= "Integer:" + (Integer) obj;
			
		} else if (obj instanceof Long) { 
			
			sRet= "Long:" + (Long) obj;
			
		} else if (obj instanceof BigInteger) { 
			
			sRet= "BigInteteger:" + (BigInteger) obj;
			
		} 
		
		return sRet;
	}
	
	// Fetches the rows of childLo that belong to the current row of the parent query
	private JSONArray getChildObjects(LogicalObject parentLo, Connection conn, LogicalObject childLo, ResultSet rsMainLoQuery, 
			LogicalObjectSearchCriteria[] searchCriteriaArray, Long prominence, MetadataCache metadataCache, 
			RedactedFieldHelper redactedFieldHelper, boolean showRedactedData) throws DAOException, MetadataCacheException, CFException, SQLException {

		 // Reads the parent key column named by childLo from the current row of the parent result
		 // set, so rsMainLoQuery must be positioned on a row when this is called. It runs one
		 // query for up to MAX_RESULT_CHILD_COUNT child rows, renders each as JSON, and recurses
		 // for arrays nested in the child. Returns an empty array when the parent key is SQL NULL.
		 String _method = "getChildObjects";
		    
		 if (_logger.isLoggable(Level.FINER)) {		 
			 _logger.entering(CLS, _method, new Object[] {parentLo, conn, childLo, rsMainLoQuery, searchCriteriaArray, prominence, 
					                                     metadataCache});
		   }
		 
		JSONArray jChildValues = new JSONArray();
		ResultSet rs = null;
		PreparedStatement pStmt = null;
		// localCount counts rows read so far; count caps the rows turned into JSON, since the
		// query asks for at most MAX_RESULT_CHILD_COUNT rows starting at index 0.
		Long localCount = 0l;
		Long count = MAX_RESULT_CHILD_COUNT;
		boolean moreDataAvail = false;
		
		if (_logger.isLoggable(Level.FINEST)) {				
	    	 
	    	 _logger.logp(Level.FINEST, CLS, _method, "parent.colSet=" + parentLo.getColumnNamesFQ());
	    	 _logger.logp(Level.FINEST, CLS, _method, "parent.arraySet=" + parentLo.getArrayNamesFQ());
	    	 _logger.logp(Level.FINEST, CLS, _method, "child.colSet=" + childLo.getColumnNamesFQ());	    
	    	 _logger.logp(Level.FINEST, CLS, _method, "child.arraySet=" + childLo.getArrayNamesFQ());
	    	
	    	 ResultSetMetaData rsmd = rsMainLoQuery.getMetaData();
	    	 StringBuilder sb = new StringBuilder(100);
	    	 String comma = "";
	    	 for (int i=1; i <= rsmd.getColumnCount(); i++) {
	    		 sb.append(comma);
	    		 comma = ",";
	    		 sb.append(rsmd.getColumnName(i));
	    	 }	    	 
	    	 _logger.logp(Level.FINEST, CLS, _method, "rsmd.colNames=" + sb.toString());
		 }
		
		 try {
			 // The column named by getParentKeyId is read from the parent row; for an array table
			 // it is the focal key recurseChildLoHelper set, and for a reference it is the
			 // referencing table key.
			 Long keyVal = rsMainLoQuery.getLong(childLo.getParentKeyId());
			 if (rsMainLoQuery.wasNull()) {
				 if (_logger.isLoggable(Level.FINER)) {
					 _logger.logp(Level.FINER, CLS,  _method, "No Parent KeyId, returning empty set...");
				 }
				 return jChildValues;
			 }
			 
			 // Find all joined child childArrays and store them in childLoList
			 ArrayList<ChildLoAndArrayNameWrapper> childLoWrapperList = new ArrayList<ChildLoAndArrayNameWrapper>();
			 // Every joined table of the child is walked, so arrays and references nested in the
			 // child are fetched per child row in the loop further down.
			 for (LogicalObjectDefTable lodt : childLo.getDefinition().getJoinedTables()) {				 
				 recurseChildLoHelper (false, childLo, childLoWrapperList, lodt, conn, metadataCache); // loop through and add any LO references

			 }
			 
			 ArrayList<Long> objIdList = new ArrayList<Long>();
			 objIdList.add(keyVal);			
			 
			 // Asks for rows 0 to MAX_RESULT_CHILD_COUNT restricted to the single parent key
			 // value, with the same search criteria as the caller, so a filtered call returns only
			 // matching child rows.
			 ExecuteHelper eh = childLo.genExecuteHelper( 0l, MAX_RESULT_CHILD_COUNT, objIdList, searchCriteriaArray,
				false, "", false, true); 
			 String sqlChild = eh.getSql();
			 
			 if (_logger.isLoggable(Level.FINEST)) {				
		     	 
		     	 _logger.logp(Level.FINEST, CLS, _method, "childSQL={0}", sqlChild);
			 }
		     	 
			 pStmt = conn.prepareStatement(sqlChild);
					 
			 LogicalObjectSearchCriteria losc = null;
			 MetadataElementPOJO smep = null;
			 int actualIdx = 0;	 
			 
			 // Criteria whose field has no mapped column in this child are skipped without using a
			 // parameter slot, so parameter positions stay contiguous. Example: criteria [a, b, c]
			 // where only b and c map to columns bind b to parameter 1 and c to parameter 2.
			 for(int idxx = 0; (searchCriteriaArray != null) && (idxx < searchCriteriaArray.length); idxx++ ) {	    		
				 losc = searchCriteriaArray[idxx];  		    		
				 smep = eh.getLoFieldToCfdbColMap().get(losc.getSearchField());	    		
				 if (smep == null) {
					 continue;	    			
				 }	    		
				 actualIdx++;	    			    		
				 long dest_type = smep.getMetadata_element_datatype().getId();	    		
				 if (_logger.isLoggable(Level.FINEST)) {	    	    		
					 _logger.logp(Level.FINEST, CLS, _method, "loField:" + losc.getSearchField() + ", value:" + makeObjectString(losc.getSearchValue()));
				 }
				 try {
					 // Integer columns need a BigInteger search value inside the int range; for
					 // example 3000000000 is refused with a message naming the field, while 5 is
					 // bound with setInt.
					 if (metadataCache.getDataTypeSetHelper().getSetIntIds().contains(dest_type)) {	    				 
						 BigInteger bi = (BigInteger)losc.getSearchValue();
						 if (bi.longValue() > Integer.MAX_VALUE || bi.longValue() < Integer.MIN_VALUE) {
							 CFException cfe = new CFException (CFReason.LOGOBJ_INVALID_PARAM, new String[] {"Parameter \"" + losc.getSearchField() + "\" with value " + bi.longValue() + " is outside the range for an Integer field. Provide a number in the appropriate range." });
							 cfe.log(CLS, _method);
							 throw cfe;
						 }
						 pStmt.setInt(actualIdx, bi.intValue());
					 } else if (metadataCache.getDataTypeSetHelper().getSetLongIds().contains(dest_type)) {	        			
						 BigInteger bi = (BigInteger)losc.getSearchValue();
						 pStmt.setLong(actualIdx, bi.longValue());	    			    			
					 } else if (metadataCache.getDataTypeSetHelper().getSetCharIds().contains(dest_type)) {	    				 
						 pStmt.setString(actualIdx, (String)losc.getSearchValue());
					 } else if (metadataCache.getDataTypeSetHelper().getSetDecimalIds().contains(dest_type)) {	    				 
						 // Decimal search values may come as BigInteger or Double; a BigInteger is
						 // converted to a double before binding.
						 Double pDouble = null;
						 if (losc.getSearchValue() instanceof BigInteger) {
							 pDouble = ((BigInteger)losc.getSearchValue()).doubleValue();
						 } else {
							 pDouble = (Double)losc.getSearchValue();
						 }
						 pStmt.setDouble(actualIdx, pDouble);
					 } else if (metadataCache.getDataTypeSetHelper().getSetTimeIds().contains(dest_type)) {	        			
						 // Time values must be ISO text; they are parsed to a Calendar and bound
						 // as a Timestamp of the same instant.
						 String sTime = (String)losc.getSearchValue();
						 Calendar c = StringUtils.convertFromISOFormat(losc.getSearchField(), sTime);
						 pStmt.setTimestamp(actualIdx, new Timestamp(c.getTime().getTime()));
					 } else if (metadataCache.getDataTypeSetHelper().getSetExtendedIds().contains(dest_type)) {	        			
						 throw new DAOException(CFReason.NOT_IMPLEMENTED, new Object[] { "(support for DataType=" + dest_type + ")" });
					 } else if (metadataCache.getDataTypeSetHelper().getSetNotSupportedIds().contains(dest_type)) {
						 throw new DAOException(CFReason.NOT_IMPLEMENTED, new Object[] { "(support for DataType=" + dest_type + ")" });
					 } else {	        			
						 throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { "(unknown MetadataType=" + dest_type });
					 }	    		 
				 } catch(ClassCastException c) {
					 CFException cfe = new CFException (CFReason.LOGOBJ_INVALID_PARAM, new String[] {"Parameter \"" + losc.getSearchField() + "\" is not correct type"});
					 cfe.log(CLS, _method);
					 throw cfe;	    			
				 }
			 }	    			   
	    			        		
			 rs = pStmt.executeQuery();   
			 
			 // At most count rows become JSON. Example with count 100: rows 1 to 100 are built
			 // while localCount goes from 0 to 100, and on a 101st row localCount equals count, so
			 // the loop stops there.
			 while(rs.next() && (localCount <= count)) {
				 if (localCount++ == count) { moreDataAvail=true; break;} // 'Last' record, which puts us into paging mode.
				 JSONObject jobj = new JSONObject();
				 StringBuffer logValueBuffer = new StringBuffer();		         	
		         // Entry i of the metadata list describes result column i+1, so skipped or null
		         // entries never shift the column index.
		         for (int i=0; i < eh.getMetadataList().size(); i++) {
		        	 MetadataElementPOJO mep = eh.getMetadataList().get(i);
		        	 if (mep == null) {
		        		 continue;
		        	 }	        	
		        	 
		        	 String jsonName = mep.getName();
		        	 String jsonQI = mep.getQualified_identifier();
		        	 jsonQI = jsonName; // field names are returned without qualification
		        	 long dest_type = mep.getMetadata_element_datatype().getId();
		        	 Long itemProminence = mep.getProminence();
					 
					 // Fields above the requested prominence are left out; unlike getObjects, a
					 // field with no prominence is kept here.
					 if (itemProminence != null && itemProminence > prominence) {
						 continue;
					 
					 // only data elements accepted by the redacted field helper are returned
					 } else if ((redactedFieldHelper == null) || redactedFieldHelper.isRedacted(mep.getMetadata_element_id())) { 
			        	 
						// get a regex for this field.
						 String redactRegex = mep.getRedactRegex(); // a data set can come with a typical regex like: "^(...)(-)(...)(-)(....)$"
					     // A blank replacement makes applyRegex fall back to the default mask
					     // character.
					     String redactRepl = mep.getRedactReplacement();	
					          	 
			        	 // Integer and long columns fall through this chain empty and are read
			        	 // once after it, so they share one null-aware conversion to a string.
			        	 if (metadataCache.getDataTypeSetHelper().getSetIntIds().contains(dest_type)) {	        		
			        		 // handled below
			        	 } else if (metadataCache.getDataTypeSetHelper().getSetLongIds().contains(dest_type)) {
			        		 // handled below
			        	 } else if (metadataCache.getDataTypeSetHelper().getSetCharIds().contains(dest_type)) {
			        		 String sVal = rs.getString(i+1);
			                 logValueBuffer.append("(char="+sVal+"),");			                 
		                     jobj.put(jsonQI, applyRegex(sVal, redactRegex, redactRepl, showRedactedData));			        		 			        		 
			        	 } else if (metadataCache.getDataTypeSetHelper().getSetDecimalIds().contains(dest_type)) {
			        		 // getDouble returns 0 for SQL NULL, so wasNull is checked to store
			        		 // null instead of "0.0".
			        		 double dVal = rs.getDouble(i+1);
			        		 if (!rs.wasNull()) {
			        			 logValueBuffer.append("(decimal="+dVal+"),");
			        			 jobj.put(jsonQI, applyRegex(Double.toString(dVal), redactRegex, redactRepl, showRedactedData));
			        		 } else {			        			 
			        			 jobj.put(jsonQI, applyRegex(null, redactRegex, redactRepl, showRedactedData));			        			 
			        		 }		        		 		        		 
			        	 } else if (metadataCache.getDataTypeSetHelper().getSetTimeIds().contains(dest_type)) {	        		 
			        		 // Timestamps are returned as ISO text, so the regex, if any, is
			        		 // applied to that text.
			        		 Timestamp ts = rs.getTimestamp(i+1); 
			        		 String s8601 = StringUtils.convertToISOFormat(ts);	        		         	
			        	     jobj.put(jsonQI, applyRegex(s8601, redactRegex, redactRepl, showRedactedData));
			        		 
			        	 } else if (metadataCache.getDataTypeSetHelper().getSetExtendedIds().contains(dest_type)) {	        		
			        		 String s = rs.getString(i+1);
			        		 logValueBuffer.append("(extended("+dest_type+")="+s+"),");		        		 		        		 
		                     jobj.put(jsonQI, applyRegex(s, redactRegex, redactRepl, showRedactedData));		        		 
			        	 } else if (metadataCache.getDataTypeSetHelper().getSetNotSupportedIds().contains(dest_type)) {
			        		 throw new DAOException(CFReason.NOT_IMPLEMENTED, new Object[] { "(support for DataType=" + dest_type + ")" });
			        	 } else {	        			
			        		 throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { "(unknown MetadataType=" + dest_type });
			        	 }
			        	 // integer and long values are returned as strings
			        	 if ((metadataCache.getDataTypeSetHelper().getSetIntIds().contains(dest_type)) ||
			        	     (metadataCache.getDataTypeSetHelper().getSetLongIds().contains(dest_type))) {
			        		
			        		// getLong also returns 0 for NULL, so wasNull restores null; non-null
			        		// values are returned as decimal strings, for example 42 becomes "42".
			        		Long lVal = rs.getLong(i+1);
			                if (rs.wasNull()) { lVal = null;}
			        		logValueBuffer.append("(bigInt="+lVal+"),");			        		 
		                    jobj.put(jsonQI, applyRegex((lVal == null ? null : lVal.toString()), redactRegex, redactRepl, showRedactedData));		                    
			        	 }
		        	}	
				 }	        			        		
		      	 
				for (ChildLoAndArrayNameWrapper childLoWrapped : childLoWrapperList) {
					
					 // Nested arrays hidden by prominence are skipped entirely; others are fetched
					 // with this child's result set positioned on the current row, and this
					 // recursion is what builds deeper levels.
					 if ((childLoWrapped.prominence != null) && childLoWrapped.prominence > prominence) {						 	
						 					 
					 } else {

					    JSONArray jChildObjects = getChildObjects(childLo, conn, childLoWrapped.lo, rs, searchCriteriaArray, prominence, metadataCache, redactedFieldHelper, showRedactedData);
					    jobj.put(childLoWrapped.arrayName, jChildObjects);
					 }
				 }
				 
				 // localCount was already incremented for this row, so localCount - 1 is its
				 // zero-based index; the first row gets "0".
				 StringBuilder sbHash = new StringBuilder(100);
				 sbHash.append(localCount-1);
	        	 jobj.put(INTERNAL_HASH_TOKEN, sbHash.toString());
				 
				 if (!jobj.isEmpty()) {
					 jChildValues.add(jobj);	
				 }					 
			 }			
				 	 				
		 } catch(SQLException e) {
			 
			 // SQL failures are logged with their detail and rethrown as a generic database error;
			 // the other exception types are logged and rethrown unchanged.
			 Utils.logException(_logger, CLS, _method, null, e);			
			 throw new DAOException(CFReason.DATABASE_ERROR);	    			
		 } catch (MetadataCacheException e) {
			 
			 CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, _method);
			 throw e;	    			
		 } catch (DAOException e) {
			 
			 CFReason.DATABASE_ERROR.log(new Object[] { }, e, _logger, CLS, _method);
			 throw e;	    			
		 } catch (CFException e) {
			 
			 CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, _method);
			 throw e;	    			
		 } finally {	        	 
			 // The statement and result set are closed on every path, including the early empty
			 // return and thrown exceptions.
			 DBManager.close(pStmt);	        	
			 DBManager.close(rs);	        	
		 }    		    			    		    
		 
		_logger.exiting(CLS, _method, jChildValues);
		return jChildValues;	
	}	
		 
	// Collects the array and referenced child LOs below lodt into childLoList
	
	private void recurseChildLoHelper (boolean inArray, LogicalObject parentLo, ArrayList<ChildLoAndArrayNameWrapper> childLoList,
			LogicalObjectDefTable lodt, Connection conn, MetadataCache metadataCache ) throws DAOException, CFException, MetadataCacheException {		
		// Adds one entry to childLoList for every array table and for every object reference
		// outside an array at or below lodt, then recurses into each linked table. Array tables
		// become synthetic logical objects named parent.array; references become the cached
		// logical object for that name.
		String _method = "recurseChildLoHelper";
		
		if (lodt.getArrayName() != null) {
			
			if (_logger.isLoggable(Level.FINER)) {
				 				
				_logger.logp(Level.FINER, CLS, _method, "Adding Array child LO name=" + lodt.getArrayName());	
			}
			
			ChildLoAndArrayNameWrapper claanw = new ChildLoAndArrayNameWrapper();
			// The flag is passed down to all linked tables below, so an object reference beneath
			// an array is not added as its own child. A nested array below an array is still added
			// to this list as well.
			inArray = true;  // once in an array always in an array
			LogicalObject eObj = new LogicalObject();
			
			eObj.setLogicalObjectName(parentLo.getLogicalObjectName() + "." + lodt.getArrayName());	  
			
			eObj.setTableName(lodt.getTableName());
			eObj.setTableKeyId( lodt.getTableKeyId() );
			// The focal key is the parent-row column that getChildObjects later reads to select
			// this array's rows.
			eObj.setParentKeyId(lodt.getFocalKeyId());
			
			eObj.setDefinition( new LogicalObjectDef() );
			eObj.getDefinition().setColumns(lodt.getColumns());
			// The array's own linked tables become the joined tables of the synthetic object, so
			// getChildObjects can find nested arrays when it walks childLo's joined tables.
			eObj.getDefinition().setJoinedTables( lodt.getLinkedTable());
			
			eObj.setSelectorClause(lodt.getSelectorClause());
			eObj.setSelectorColumnId(lodt.getSelectorColumnId());
			eObj.setSelectorOperator(lodt.getSelectorOperator());
			
			 claanw.lo = eObj;	
			 claanw.arrayName = lodt.getArrayName();			
			 childLoList.add(claanw);
			 
		} else if ((inArray != true) && (lodt.getObjectReference() != null)) {
			
			// Object references are fetched as whole logical objects; the table key of the
			// referencing table is set as their parent key.
			if (_logger.isLoggable(Level.FINER)) {
				 				
				_logger.logp(Level.FINER, CLS, _method, "Adding child LO name=" + lodt.getObjectReference() + ", tableKeyId=" + parentLo.getTableKeyId());	
			}
	    		    				
			ChildLoAndArrayNameWrapper claanw = new ChildLoAndArrayNameWrapper();
			
			// setParentKeyId is applied to the object that getLoByName returns.
			claanw.lo = metadataCache.getLoByName( lodt.getObjectReference()); 
			claanw.lo.setParentKeyId( lodt.getTableKeyId());
			claanw.arrayName = lodt.getObjectReference();
			
			// A non-empty prominence string must be numeric, since Long.valueOf throws
			// NumberFormatException otherwise; empty or null leaves the wrapper's prominence null,
			// which never hides the array.
			if (lodt.getProminence() != null && !lodt.getProminence().isEmpty()) {
				claanw.prominence = Long.valueOf(lodt.getProminence());
			}
			childLoList.add(claanw);
		}				
			
		// Linked tables are visited after lodt itself, so parents appear in childLoList before
		// their descendants.
		for (LogicalObjectDefTable childLodt : lodt.getLinkedTable()) {					
			recurseChildLoHelper(inArray, parentLo, childLoList, childLodt, conn, metadataCache);					
		}			
	}	
	
	/**
	// jRetObj format: 	
	//---logical_name--	  : name					<- jRetObj
	//---lo_cf_base_id--  : id                      <- jRetObj
	//---base_type--      : id   					<- jRetObj
	//---lo_type_id--     : id
	//---lo_cf_level--    : level
	//---instancedata--	: [								<- jRetObj.set(instData, jInstanceDataArray)
	//                     	{	                     	<-jInstanceDataArray.add(), method returns jRetObj,
	//                        	---data elements-----
	//                     	}
	// 			 ] 
	*/
   public JSONObject getObjects(Long base_cf_type, Long logical_type_id, Long prominence, Long start_idx, 
		   Long count, List<Long> obj_id_list, String annotationTag, HashMap <Long, JSONObject> annotationMap,
		   LogicalObjectSearchCriteria[] searchCriteriaArray, boolean isCountQuery, String negateStr,
		   boolean includeObjectReferenceData, RedactedFieldHelper redactedFieldHelper, boolean showAllRedactedData) throws CFException, MetadataCacheException, DAOException, DAOInputException 
	{
		String _method = "getObjects";
		
		if (_logger.isLoggable(Level.FINER)) { 
			_logger.entering(CLS, _method, new Object[] {logical_type_id, prominence, obj_id_list});
			
		}

		
		Connection conn  = null;
		MetadataCache metadataCache = null;
  		
		// Opens a pooled connection with auto-commit off and takes a read lock on the metadata
		// cache, then delegates to the overload below. The finally block releases the read lock
		// only if it was taken, then commits or rolls back and returns the connection, whichever
		// way the call ends.
		try {
			conn = DBManager.getConnection();			
			conn.setAutoCommit(false);			
			metadataCache = MetadataCache.getReadInstance();
					
			return getObjects(conn, metadataCache, base_cf_type, logical_type_id, prominence, start_idx, count, obj_id_list, 
					annotationTag, annotationMap, searchCriteriaArray, isCountQuery, negateStr, 
					includeObjectReferenceData, redactedFieldHelper, showAllRedactedData);

		} catch(SQLException e) {
			
			 Utils.logException(_logger, CLS, _method, null, e);			
			 throw new DAOException(CFReason.DATABASE_ERROR);		
			 
		} catch (DAOInputException e) { 
			throw e;
			
		} catch (DAOException e) { 
			throw e;
			
		} catch(Exception e) { 
			
			 CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()}, e, _logger, CLS, _method);			 
			 throw new CFException(CFReason.UNKNOWN_ERROR,e);
			 
		} finally {
		    if (metadataCache != null) {
		  	    metadataCache.releaseRead();
		    }
			DBManager.commitOrRollback(conn, true);		
			DBManager.returnConnection(conn);
		}
	}
    
   /**
    * Builds the result object for one logical type: header keys, then either a count or an
    * instancedata array with a more_data flag. A search on root fields, on child fields, or on
    * both takes different paths. The caller owns the connection and the cache read lock, and must
    * pass a non-null obj_id_list, which may be empty.
    */
   public JSONObject getObjects (Connection conn, MetadataCache metadataCache, Long base_cf_type, Long logical_type_id, Long prominence, Long start_idx, 
		   Long count, List<Long> obj_id_list, String annotationTag, HashMap <Long, JSONObject> annotationMap,
		   LogicalObjectSearchCriteria[] searchCriteriaArray, boolean isCountQuery, String negateStr, 
		   boolean includeObjectReferenceData, RedactedFieldHelper redactedFieldHelper, boolean showRedactedData) throws CFException, MetadataCacheException, DAOException, SQLException, DAOInputException {
	          String _method = "getObjects";
      
		  
		  if (_logger.isLoggable(Level.FINER)) { 
			  _logger.entering(CLS, _method, new Object[] {logical_type_id, prominence, obj_id_list});
			
		  }

			JSONObject jRetObj = new JSONObject();
			JSONArray jInstanceDataArray = new JSONArray();
			ResultSet rs = null;
			PreparedStatement stmt = null;
			StringBuffer logValueBuffer = new StringBuffer();
		
			// Missing arguments are not thrown as errors; the method logs at SEVERE and returns an
			// empty JSON object.
			if (logical_type_id == null || prominence == null || start_idx == null || count == null
					|| obj_id_list == null || metadataCache == null) {
				
				_logger.severe("============= BAD PARAMS. CLEAN UP...");
		    
			} else { // everything ready to rock and roll
				
			    // Counts objects accepted so far; compared against start_idx so that searched
			    // results skip the first start_idx matches.
			    int numLOsFound=0; // the allows for count to skip a certain number of LOs
			    // get LO and use data element type set lookup to drop in the correct values
		    	
		    	try {

		    		// Without an explicit base type, the object type of the first context
		    		// reference whose element id equals logical_type_id is used; if none matches,
		    		// lo_cf_base_id is left out of the result.
		    		if (base_cf_type == null) { // the first context reference of the LO gives the CF type

            			Iterator<LogicalTypeContextReferencePOJO> iter = LogicalTypeContextReferenceDAO.getAllLogicalTypeContextReferences().iterator();
                
            			while (iter.hasNext()) {
            				LogicalTypeContextReferencePOJO ltcr = iter.next();
            				
            				if (ltcr.getMetadata_element_id().equals(logical_type_id)){
            					base_cf_type = ltcr.getObject_type_id();            				
            					break;
            				}
            			}
			     }		    	

		    		try {
		    			
		    			// Only validates the id; an unknown id is reported to the caller as
		    			// invalid input rather than a cache error.
		    			metadataCache.getByID(logical_type_id);
		    			
		    		} catch(MetadataCacheException e) {
		    			 throw new DAOInputException(CFReason.LOGOBJ_INVALID_ID, new Object[] {String.valueOf(logical_type_id)});
		    		}

		    		LogicalObject lo = LogicalObjectDAO.get(conn, logical_type_id);
		    		// The last argument is true only when there are no search criteria, and the
		    		// same criteria are bound below in the order the helper mapped them.
		    		ExecuteHelper eh = lo.genExecuteHelper(start_idx, count, obj_id_list, searchCriteriaArray,
		    				isCountQuery, negateStr, true, (searchCriteriaArray == null));
		    		String sqlStr = eh.getSql();

		    		_logger.logp(Level.FINER, CLS, _method, sqlStr);
		    		
		    		jRetObj.put("logical_name", lo.getLogicalObjectName());
		    		jRetObj.put("lo_name", lo.getLogicalObjectName());
		    		
		    		if (base_cf_type != null) {
		    			jRetObj.put("lo_cf_base_id", base_cf_type);
		    		}

		    		// Both lookups go through the metadata cache by qualified identifier: the
		    		// table name gives base_type and the logical object name gives lo_type_id.
		    		jRetObj.put("base_type", metadataCache.getByQI(lo.getTableName()).getMetadata_element_id());
					jRetObj.put("lo_type_id",  metadataCache.getByQI(lo.getLogicalObjectName()).getMetadata_element_id());
					
					jRetObj.put("lo_cf_level", LogicalObjectDAO.getObjectTypeLevelByStereotype(conn,lo.getCfObjectStereoType()));
		    			    	
					boolean moreDataAvail = false;
					    		    	
					// Set of requested object ids, used below to decide which OBJECT_ID values get
					// an annotation from annotationMap.
					HashSet<Long> objIdSet = new HashSet<Long>();
		    		for (int i=0; i < obj_id_list.size(); i++) {
		    			objIdSet.add(obj_id_list.get(i));
		    		}	
		    		
		    		stmt = conn.prepareStatement(sqlStr);	    		
		    		
		    		// Find all joined child childArrays and store them in childLoList
		    		ArrayList<ChildLoAndArrayNameWrapper> childLoWrapperList = new ArrayList<ChildLoAndArrayNameWrapper>();
		    		// Reference tables are left out unless includeObjectReferenceData is set, so
		    		// their columns also do not count as child columns in the search
		    		// classification below.
		    		for (LogicalObjectDefTable lodt : lo.getDefinition().getJoinedTables()) {		    			
		    			if (!includeObjectReferenceData && lodt.isObjectReferenceTable()) {
		    				continue;
		    			}
		    			recurseChildLoHelper(false, lo, childLoWrapperList, lodt, conn, metadataCache);
		    		}	    		
		    					    					
		    		// truth table to determine which parts of the object get returned.
		    		// rootCols = true and childLOCols = true	    		
		    		// rootCols = true and childLOCols = false
		    		// rootCols = false and childLOCols = true
		    		// rootCols = false and childLOCols = false
		    		
		    		// If search criteria details both root columns and child columns, 
		    		// make a quasi linear scan of the database for data by fetching the main
		    		// object list. A Called method will then iterate over that list and 
		    		// returns on any single row (for an object) that matches both root and child, then
		    		// retrieves all of the child object data and builds out the relationship tree
		    		
		    		// Here, this is a special case where the where clause details both root and child columns.
		    		// We add up the list of columns to see which ones belong to the root LO and which ones
		    		// belong to child LOs.
		    		boolean searchIncludesChildLOs = false;
		    		// Root columns are this object's columns minus every child's columns. Example:
		    		// columns {P.x, P.arr.y} with child arr owning {P.arr.y} leave root {P.x};
		    		// criteria on P.x and P.arr.y set both flags, which selects the special case
		    		// below.
		    		boolean searchIncludesRootFields = false;
		    		
		    		// Criteria on fields that are not columns of this object are ignored here, and
		    		// the loop ends early once both flags are true.
		    		if (searchCriteriaArray != null) {

		    			HashSet<String> rootColumns = new HashSet<String>();
		    			rootColumns.addAll(lo.getColumnNamesFQ());
		    			
		    			for (ChildLoAndArrayNameWrapper cw : childLoWrapperList) {
		    				rootColumns.removeAll(cw.lo.getColumnNamesFQ());	    				
		    			}
		    			
		    			if (_logger.isLoggable(Level.FINEST)) {
		    			
		    				_logger.logp(Level.FINEST, CLS, _method, "parent.colSet=" + lo.getColumnNamesFQ());
		    				_logger.logp(Level.FINEST, CLS, _method, "parent.arraySet=" + lo.getArrayNamesFQ());		    				
		    			}
		    			
		    			for (LogicalObjectSearchCriteria losc : searchCriteriaArray) {
		    				
		    				if (!lo.getColumnNamesFQ().contains(losc.getSearchField())) {
		    					
		    					if (_logger.isLoggable(Level.FINEST)) {
		   		    				_logger.logp(Level.FINEST, CLS, _method, "Search criteria " + losc.getSearchField() + " not in object=" + logical_type_id);
		    					
		    					}
		    					continue;
		    				}
		    				
		    				if (!searchIncludesRootFields) { // not already found
		    					
		    					if (rootColumns.contains(losc.getSearchField())) {
		    						searchIncludesRootFields = true;
		    					}
		    				}
		    					
		    				for (int i=0;i < childLoWrapperList.size() && !searchIncludesChildLOs; i++) {
		    					ChildLoAndArrayNameWrapper claanw = childLoWrapperList.get(i);
		    					
		    					if (claanw.lo.getColumnNamesFQ().contains(losc.getSearchField())) {	   		    						
		    						searchIncludesChildLOs = true;
		    					}
		    				}

		    				if (searchIncludesChildLOs && searchIncludesRootFields) {
		    					break;
		    				}
		    			}    					    			
		    		}
		    		
		    		if (_logger.isLoggable(Level.FINEST)) {

		    			_logger.logp(Level.FINEST, CLS, _method, "searchIncludesChildLOs=" + searchIncludesChildLOs + ", searchIncludesRootFields=" + searchIncludesRootFields);		    				
		    		}
		    		
		    		// A search covering both root and child fields cannot be answered by the
		    		// single query, so rows are scanned page by page and tested per object
		    		// instead.
		    		if (searchIncludesChildLOs && searchIncludesRootFields) {
		    			
		    			_logger.logp(Level.FINER, CLS, _method, "Special case root and child search");
		    			
		    			return specialCaseSearchIncludesRootAndChildFields(base_cf_type, prominence, childLoWrapperList, 
		    					lo, conn, metadataCache, start_idx, count, obj_id_list, searchCriteriaArray, jRetObj, 
		    					redactedFieldHelper, showRedactedData);
		    			
		    		}
		    		
		    		// all params supplied to getResultSet use one and only one preparedStatement!
		    		
		    		LogicalObjectSearchCriteria losc = null;
		    		MetadataElementPOJO smep = null;
		    		int actualIdx = 0;
		    		
		    		// Binds the criteria the execute helper mapped to columns, counting only
		    		// mapped ones so positions match the generated placeholders; the type checks
		    		// and errors are the same as in getChildObjects.
		    		for(int idxx = 0; (searchCriteriaArray != null) && (idxx < searchCriteriaArray.length); idxx++ ) {
		    			
		    			losc = searchCriteriaArray[idxx];
		    			smep = eh.getLoFieldToCfdbColMap().get(losc.getSearchField());
		    			
		    			if (smep == null) {
		    				continue;
		    			}
		    			
		    			actualIdx++;
		    			
		    			long dest_type = smep.getMetadata_element_datatype().getId();

		    			if (_logger.isLoggable(Level.FINEST)) {		
		 		               _logger.logp(Level.FINEST, CLS, _method, "loField:" + losc.getSearchField() + ", value:" + makeObjectString(losc.getSearchValue()));
		    			}
		    			try {
			    		
			    			// please leave ordering as int->long->char->decimal->time->extended->error
		    				if (metadataCache.getDataTypeSetHelper().getSetIntIds().contains(dest_type)) {
		    					
		    					BigInteger bi = (BigInteger) losc.getSearchValue();
		    					 
		    					if (bi.longValue() > Integer.MAX_VALUE || bi.longValue() < Integer.MIN_VALUE) {
		    						 
		    						 CFException cfe = new CFException (CFReason.LOGOBJ_INVALID_PARAM, new String[] {"Parameter \"" + losc.getSearchField() + 
		    								 "\" with value " + bi.longValue() + " is outside the range for an Integer field. Provide a number in the appropriate range." });
		    						 cfe.log(CLS, _method);
		    						 
		    						 throw cfe;
		    					 }
		    					 stmt.setInt(actualIdx, bi.intValue());
		    					
		    				} else if (metadataCache.getDataTypeSetHelper().getSetLongIds().contains(dest_type)) {
		        				
		    					BigInteger bi = (BigInteger) losc.getSearchValue();
		    					stmt.setLong(actualIdx, bi.longValue());
		    					
		    				} else if (metadataCache.getDataTypeSetHelper().getSetCharIds().contains(dest_type)) {
		    					
		    					stmt.setString(actualIdx, (String) losc.getSearchValue());
		    					
		    				} else if (metadataCache.getDataTypeSetHelper().getSetDecimalIds().contains(dest_type)) {
		    					
		    					 Double pDouble = null;
		    					 
		    					 if (losc.getSearchValue() instanceof BigInteger) {
		    						  pDouble = ((BigInteger) losc.getSearchValue()).doubleValue();
		    					 } else {
		    						 pDouble =(Double) losc.getSearchValue();
		    					 }
		    					 stmt.setDouble(actualIdx, pDouble);
		    					 
		    				} else if (metadataCache.getDataTypeSetHelper().getSetTimeIds().contains(dest_type)) {
		    					
		    					String sTime = (String) losc.getSearchValue();
		    					
		    					Calendar c = StringUtils.convertFromISOFormat(losc.getSearchField(), sTime);
		    					stmt.setTimestamp(actualIdx, new Timestamp(c.getTime().getTime()));
		    					
		    				} else if (metadataCache.getDataTypeSetHelper().getSetExtendedIds().contains(dest_type)) {	        			
		    					
		    					throw new DAOException(CFReason.NOT_IMPLEMENTED, new Object[] { "(support for DataType=" + dest_type + ")" });
		    					
		    				} else if (metadataCache.getDataTypeSetHelper().getSetNotSupportedIds().contains(dest_type)) {
		    					
		    					throw new DAOException(CFReason.NOT_IMPLEMENTED, new Object[] { "(support for DataType=" + dest_type + ")" });
		    					
		    				} else {	   
		    					throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { "(unknown MetadataType=" + dest_type });
		    				}
		    			} catch(ClassCastException c) {

		    				CFException cfe = new CFException (CFReason.LOGOBJ_INVALID_PARAM, new String[] {"Parameter \"" + losc.getSearchField() + "\" is not correct type"});
		    				 cfe.log(CLS, _method);
		    				 
		    				 throw cfe;
		    			}
		    		}
		    		
		    		// ONLY two values following a query are possible in return
					// 1.) summary count or jRetObj.count = n
					// 2.) 'normal' set of instance data
							    		    
		    		rs = stmt.executeQuery();
		    		
		    		// For a count query the loop below is skipped and only the first column of the
		    		// first row is read.
		    		if (!isCountQuery) {
		    			Long debugRecordsRead=0l;
		    			// With criteria, skipping start_idx happens here through numLOsFound, so
		    			// start_idx + count matches must be read; without criteria exactly count
		    			// rows are read. Example: start 20 and count 10 with criteria give 30,
		    			// returning matches 21 to 30.
		    			long endLoopCount = searchCriteriaArray == null ? count.longValue() : count + start_idx;
		    			while (rs.next() && (numLOsFound <= endLoopCount +1)) { // search paging complexities at work

		    				// Once endLoopCount objects have been accepted, any further row sets
		    				// more_data and ends the loop, whether or not that row would have
		    				// matched.
		    				if ((numLOsFound + 1) > endLoopCount) {
		    					moreDataAvail = true;
		    					break;
		    				}

		    				debugRecordsRead++;
		    				JSONObject jobj = new JSONObject();
		    				HashMap <String, ArrayList<GroupHelper>> groupList = new HashMap <String, ArrayList<GroupHelper>>();
		    				
		    				for (int i=0; i < eh.getMetadataList().size(); i++) {
		    					MetadataElementPOJO mep = eh.getMetadataList().get(i);
		    					
		    					if (mep == null) {
		    						continue;
		    					}
		    					
		    					// skip fields not accepted by the redacted field helper unless redacted data is shown
		    					if (!showRedactedData && (redactedFieldHelper != null) && !redactedFieldHelper.isRedacted(mep.getMetadata_element_id())) { 
		    						// Fields the helper does not accept are dropped entirely
		    						// unless redacted data is to be shown.
		    						continue;	
		    					}
		    					
		    					String jsonName = mep.getName();
		    					String jsonQI = mep.getQualified_identifier();
		    					jsonQI = jsonName; // field names are returned without qualification

		    					 long dest_type = mep.getMetadata_element_datatype().getId(); 
		    					 
		    					 // the data type is taken from the mapped database column
		    					 MetadataElementPOJO columnMep = eh.getLoFieldToCfdbColMap().get(mep.getQualified_identifier());
		    	                 // The value is read according to the data type of the physical
		    	                 // column mapped to this field, which replaces the data type of
		    	                 // the logical field.
		    	                 dest_type = columnMep.getMetadata_element_datatype().getId();		    	                 
		    	                 Object jValue = null;
		        	        	 
		    	                // if this is a LOGICAL_GROUP, then
		    	                // we need to deal with prominence
		    	                // of the group, not of the child element.
		    	                Long itemProminence = mep.getProminence();
		    	                // Strips ".name" from the qualified identifier to get the parent
		    	                // element. Example: "Party.address.city" with name "city" gives
		    	                // "Party.address"; if that parent is a logical_group with a
		    	                // prominence, that prominence replaces the field's own.
		    	                String parentGroup = mep.getQualified_identifier();
		    	                parentGroup = parentGroup.substring(0, parentGroup.length() - (jsonName.length() + 1));
		    	                // note that getByQI comes from cache
		    	                MetadataElementPOJO parentGroupMep = metadataCache.getByQI(parentGroup);
		    	                String parentType = parentGroupMep.getMetadata_element_type().getStereotype();
		    	                // When the parent is not a logical group, or the group has no
		    	                // prominence, the field keeps its own prominence.
		    	                if("logical_group".equals(parentType)
		    	                	&& parentGroupMep.getProminence() != null)
		    	                	itemProminence = parentGroupMep.getProminence();
							 
		    	                // Here a field without any prominence is left out, as is any field
		    	                // whose prominence exceeds the requested one.
		    	                if (itemProminence == null || itemProminence > prominence) {
		    	                	continue;
		    	                }
		    	                
		    	                // get a regex for this field.
		    	                String redactRegex = mep.getRedactRegex(); // a data set can come with a typical regex like: "^(...)(-)(...)(-)(....)$"
		    				    String redactRepl = mep.getRedactReplacement();	
		    	                 
		    					 if (metadataCache.getDataTypeSetHelper().getSetIntIds().contains(dest_type)) {	        		
		    						 // handled below
		    					 } else if (metadataCache.getDataTypeSetHelper().getSetLongIds().contains(dest_type)) {
		    						 // handled below
		    					 } else if (metadataCache.getDataTypeSetHelper().getSetCharIds().contains(dest_type)) {
		    						 // Text columns may be null; applyRegex returns null
		    						 // unchanged, so null stays null in the JSON.
		    						 String sVal = rs.getString(i + 1);
		            		         logValueBuffer.append("(char=" + sVal + "),");			                 
		            		         jValue = applyRegex(sVal, redactRegex, redactRepl, showRedactedData);	        		 			        		 
		    					 } else if (metadataCache.getDataTypeSetHelper().getSetDecimalIds().contains(dest_type)) {
		    						 // wasNull separates SQL NULL from 0.0; non-null decimals are
		    						 // returned as their Double.toString text, for example "12.5".
		    						 double dVal = rs.getDouble(i + 1);
		    						 if (!rs.wasNull()) {
		    							 logValueBuffer.append("(decimal=" + dVal + "),");
		    		            		 jValue = applyRegex(Double.toString(dVal), redactRegex, redactRepl, showRedactedData);	        			
		    						 } else {			        			 
		    							 jValue = applyRegex(null, redactRegex, redactRepl, showRedactedData);			        			 
		    						 }		        		 		        		 
		    					 } else if (metadataCache.getDataTypeSetHelper().getSetTimeIds().contains(dest_type)) {	        		 
		    						 Timestamp ts = rs.getTimestamp(i + 1); 
		    						 String s8601 = StringUtils.convertToISOFormat(ts);	        		         	
		    						 jValue = applyRegex(s8601, redactRegex, redactRepl, showRedactedData);			        			
		    					 } else if (metadataCache.getDataTypeSetHelper().getSetExtendedIds().contains(dest_type)) {	        		
		    						 String s = rs.getString(i + 1);
		    						 logValueBuffer.append("(extended(" + dest_type + ")=" + s + "),");		        		 		        		 		                 	                     
		    						 jValue = applyRegex(s, redactRegex, redactRepl, showRedactedData);			        			
		    					 } else if (metadataCache.getDataTypeSetHelper().getSetNotSupportedIds().contains(dest_type)) {
		    						 throw new DAOException(CFReason.NOT_IMPLEMENTED, new Object[] { "(support for DataType=" + dest_type + ")" });
		    					 } else {	        			
		    						 throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { "(unknown MetadataType=" + dest_type });
		    					 }
		    					 if ((metadataCache.getDataTypeSetHelper().getSetIntIds().contains(dest_type)) ||
			    					     (metadataCache.getDataTypeSetHelper().getSetLongIds().contains(dest_type))) {
		    						
		    						// Integer and long values come back as strings, or null for
		    						// SQL NULL; this is why augment later parses OBJECT_ID from a
		    						// string.
		    						Long lVal = rs.getLong(i + 1);
		    						
		    						if (rs.wasNull()) { 
		    							lVal = null;
		    						}
		    						
		    						logValueBuffer.append("(bigInt=" + lVal + "),");			        		 
		    						
		    						// attach the annotation of a requested object id
		    						if (("OBJECT_ID".equals(jsonName)) && (annotationTag != null) && (lVal != null) &&
		    								(objIdSet.contains(lVal))) {
		    							
		    							// The annotation is attached only for the OBJECT_ID
		    							// column, and only when a tag is given and the row's id
		    							// was among the requested ids.
		    							jobj.put(annotationTag, annotationMap.get(lVal));	    		
		    						}
		    						jValue = applyRegex((lVal == null ? null : lVal.toString()), redactRegex, redactRepl, showRedactedData);
		    					 }
		    					 
		    					 // fields with a group name are collected into a group object
		    					 if(mep.getGroupName() != null)
		    					 {
		    						 // Fields sharing a group name are collected so they end up as
		    						 // one nested object under that name instead of top-level
		    						 // keys.
		    						 if(groupList.get(mep.getGroupName()) == null)
		    						 {
		    							 groupList.put(mep.getGroupName(), new ArrayList <GroupHelper>());
		    						 }
		    						 GroupHelper gh = new GroupHelper();
	    							 gh.tag = jsonQI;
	    							 gh.value = jValue;
		    						 groupList.get(mep.getGroupName()).add(gh);
		    					 }
		    					 else
		    					 {
		    						 jobj.put(jsonQI, jValue);
		    					 }
		    				}		        		
		    				
		    				if (groupList.size() > 0)
		    				{
		    					// Create group objects
		    					for (String groupName : groupList.keySet())
		    					{	    			
		    						// A group whose values are all null is emitted as an empty
		    						// object; otherwise every collected field is included, nulls
		    						// as well.
		    						JSONObject jGroup = new JSONObject();
		    						boolean nonNull = false;
		    						for (GroupHelper gh : groupList.get(groupName))
		    						{
		    							jGroup.put(gh.tag, gh.value);
		    							if(gh.value != null) {nonNull = true;}
		    						}
		    						
		    						if (nonNull) {
                        				jobj.put(groupName, jGroup);
		    						} else {
		    							jobj.put(groupName, new JSONObject());
		    						}
		    					}
		    				}
		    
		    				// no search: return every object with all of its children
		    				if (searchCriteriaArray == null) {								    				  
		    			      // Without criteria every object is kept, and every visible child
		    			      // array is fetched; start_idx is not checked here since only count
		    			      // rows are read.
		    			      for (ChildLoAndArrayNameWrapper childLoWrapped : childLoWrapperList) {

		    					if ((childLoWrapped.prominence != null) && childLoWrapped.prominence > prominence) {							 	
		    										 
		    		            } else {
		    		              JSONArray jChildObjects = getChildObjects(lo, conn, childLoWrapped.lo, rs, searchCriteriaArray, prominence, metadataCache, redactedFieldHelper, showRedactedData);
		    		              jobj.put(childLoWrapped.arrayName, jChildObjects);
		    		            }
		    			      }
		    				
		    				      jInstanceDataArray.add(jobj);
		    			      numLOsFound++;
		    			      continue;								    			  	
		    			    }	

		    				// search on root fields: the row already matches, so add all children unfiltered

		    				if (searchIncludesRootFields) {
                                // The row already matched on root fields, so child arrays are
                                // fetched with no criteria and come back complete; the object is
                                // kept only after start_idx earlier matches.
                                for (ChildLoAndArrayNameWrapper childLoWrapped : childLoWrapperList) {

                            		
		    		            if ((childLoWrapped.prominence != null) && childLoWrapped.prominence > prominence) {							 	
		    								
		    		            	 continue; 
		    		            }
		    		            
		    		            JSONArray jChildObjects = getChildObjects(lo, conn, childLoWrapped.lo, rs, null, prominence, metadataCache, redactedFieldHelper, showRedactedData);
		    		            
		    		            jobj.put(childLoWrapped.arrayName, jChildObjects);

		    				    }
		    			        numLOsFound++;	    			
		    		            if (numLOsFound > start_idx) {	    			
		    		    	      jInstanceDataArray.add(jobj);
		    		            }	    			
		    		            continue;
		    				}		    					
		    					 		 					    				  	
		    				// search on child fields only: the object is included when at least one
		    				// searched child array has a matching row
		    				boolean foundValidChildLO = false; 
		    				// With criteria only on child fields, an object qualifies when one
		    				// searched child array returns at least one matching row; the first
		    				// such array ends the scan.
		    				for (ChildLoAndArrayNameWrapper childLoWrapped : childLoWrapperList) {
								
		    					if (!childLoWrapped.lo.containsSearchCritia(searchCriteriaArray)) {
			    					
			    					 continue;	
			    				}

		    					if ((childLoWrapped.prominence != null) && childLoWrapped.prominence > prominence) {							 	
									 				
						             continue;
						        }
		    					JSONArray jChildArray = getChildObjects(lo, conn, childLoWrapped.lo, rs, searchCriteriaArray, prominence, metadataCache, redactedFieldHelper, showRedactedData);		    					    						    					
						        
								if (jChildArray.size() > 0) {	
									foundValidChildLO = true;
									break;
								}									
							}
										 
							if (foundValidChildLO) {
													
                                // A qualifying object then has every visible child array fetched
                                // again without criteria, so the returned arrays are complete
                                // rather than filtered.
                                for (ChildLoAndArrayNameWrapper childLoWrapped : childLoWrapperList) {
                                    if ((childLoWrapped.prominence != null) && childLoWrapped.prominence > prominence) {							 	
									 				
						                continue;
						            }

									JSONArray jChildArray = getChildObjects(lo, conn, childLoWrapped.lo, rs, null, prominence, metadataCache, redactedFieldHelper, showRedactedData);		    					    						    											
									int childCount = jChildArray.size();
										
									// compare minimum cardinality
									String fqnArray =  childLoWrapped.lo.getLogicalObjectName();											
								    // Minimum cardinality is looked up on the array's own element.
								    // An array with fewer rows than the minimum is left out of the
								    // object, while the object is still kept; for example a
								    // minimum of 2 with 1 row omits that key.
								    MetadataElementPOJO arrayElementMEP = metadataCache.getByQI(fqnArray);
									 										
									if (arrayElementMEP.getMin_cardinality() == null) {		
									    
								    } else if ((arrayElementMEP.getMin_cardinality() != null) && (childCount < arrayElementMEP.getMin_cardinality().shortValue())) {
								    									
										continue;
									}
										
									jobj.put(childLoWrapped.arrayName, jChildArray);
								}

								numLOsFound++;
												    
					    		if (numLOsFound > start_idx) {
					    		  jInstanceDataArray.add(jobj);
					    		}
					    			 
							} 
		    			}
		    			
		    			// more_data and instancedata are set only for non-count queries; a count
		    			// query returns the header keys and count.
		    			jRetObj.put("more_data", moreDataAvail);
		    			jRetObj.put("instancedata", jInstanceDataArray);
		    			if (_logger.isLoggable(Level.FINEST)) {
		    			  _logger.logp(Level.FINEST, CLS, _method, "debugRecordsRead=" + debugRecordsRead);	    		
		    			}
		    			
		    		} 
		    		else { // count query: only the count is added
		    			 		    			
		    			// A count result with no rows leaves count out of the result.
		    			if (rs.next()) {
		    				jRetObj.put("count", rs.getLong(1));
		    			}
		    		}			    		
		    	} catch (DAOException e) {
		    		throw e;
		    	} catch (MetadataCacheException e) {
		    		throw e;
		    	} catch (SQLException e) {
		    		throw e;
		    	} catch (DAOInputException e ) {
		    		throw e;
		    	}
		    	 finally {

		        	 if (stmt != null) stmt.close();
		        	 if (rs != null) rs.close();
		    	}
			}
	    			
		return jRetObj;
	   }
   
   /**
    * Answers a search on both root and child fields by reading the object's rows in pages of count
    * without criteria, then testing each object. It first looks for a child array containing a
    * matching row; failing that, it re-reads the object with the criteria through the
    * single-object query. Objects that match are fetched in full, numbered, and kept when their
    * number falls inside start_idx + 1 to start_idx + count.
    */
   private JSONObject specialCaseSearchIncludesRootAndChildFields(Long base_cf_type, Long prominence, 
		   ArrayList<ChildLoAndArrayNameWrapper> childLoWrapperList, LogicalObject lo, Connection conn, 
		   MetadataCache metadataCache, Long start_idx, Long count, List<Long> obj_id_list, 
		   LogicalObjectSearchCriteria[] searchCriteriaArray, JSONObject jRetObj, RedactedFieldHelper redactedFieldHelper, 
		   boolean showRedactedData) throws MetadataCacheException, DAOException, CFException, DAOInputException, SQLException {
			String _method = "specialCaseSearchIncludesRootAndChildFields";
			int numLOsFound=0; // the allows for count to skip a certain number of LOs
			ResultSet rsx = null;
			PreparedStatement stmtx = null;
			jRetObj.put("logical_name", lo.getLogicalObjectName());
    		jRetObj.put("lo_name", lo.getLogicalObjectName());
			
    		if (base_cf_type != null) {   			
    			jRetObj.put("lo_cf_base_id", base_cf_type);
    		}

			jRetObj.put("base_type", metadataCache.getByQI(lo.getTableName()).getMetadata_element_id());
			jRetObj.put("lo_type_id",  metadataCache.getByQI(lo.getLogicalObjectName()).getMetadata_element_id());
			
			jRetObj.put("lo_cf_level", LogicalObjectDAO.getObjectTypeLevelByStereotype(conn,lo.getCfObjectStereoType()));

			JSONArray jInstanceDataArray = new JSONArray();
			JSONObject jTmp = null;			
			Long startIdx = start_idx;
			Long innerCount = count;
			 					
			Long foundCount = 0l; // number of objects added to the result
			Long newLoopIndex = 0l;
			Long resultCount = 0l;
			
			// foundCount only grows for objects added inside the window, so the loop ends when a
			// page comes back empty.
			while (foundCount < count +1 + start_idx) {
												
				 try {
					 				
					 	// Each page starts at newLoopIndex and holds up to count rows, with no
					 	// criteria, so every candidate object is examined here.
					 	ExecuteHelper eh = lo.genExecuteHelper(newLoopIndex, innerCount, obj_id_list, null, false, "", true, true);
						String sqlStr = eh.getSql();
						
						_logger.logp(Level.FINER, CLS, _method, sqlStr);
						// A scrollable result set is needed because first() is used to test for an
						// empty page and beforeFirst() then rewinds for the full pass.
						stmtx = conn.prepareStatement(sqlStr,ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_READ_ONLY);					
						rsx = stmtx.executeQuery();  

						
						if (rsx.first() != true) {
							if (_logger.isLoggable(Level.FINEST)) {
								_logger.logp(Level.FINEST, CLS, _method, "Empty Resultset.  Query: " + sqlStr);
							}
							break;
							
						} else {
							resultCount = 0l;
							rsx.beforeFirst();
			        	    while (rsx.next()) {
			        	    	resultCount++;
				    	    	// Rows past the window are still read but not tested, which stops
				    	    	// numLOsFound at start + count + 1 so that more_data can be
				    	    	// derived from it.
				    	    	if (numLOsFound < (innerCount + startIdx +1)) {					    	    	 
			        	    	    	    				    	    	   	    			   	    	
				    	    	   	 boolean includeThisObject = false;
				    	    	   	 jTmp = new JSONObject();
	                                 
				    	    	   	 for (ChildLoAndArrayNameWrapper claanw : childLoWrapperList) {

				    	    	   		 if (claanw.lo.containsSearchCritia(searchCriteriaArray)) {
				    	    	   			
				    	    	   			 // Prominence Long.MAX_VALUE makes all child fields
				    	    	   			 // visible for the match test regardless of the
				    	    	   			 // requested prominence.
				    	    	   			 JSONArray childArray = getChildObjects(lo, conn, claanw.lo, rsx, searchCriteriaArray, Long.MAX_VALUE, 
				    	    	   					                                 metadataCache, redactedFieldHelper, showRedactedData);   
		                                      
				    	    	   			 if (childArray.size() > 0) {				    	    	
				    	    	   				 
				    	    	   				includeThisObject = true;
				    	    	   				break;
				    	    	   			 }
				    	    	   		 }	    	    	   			 
		                             }
				    	    	   	 
		                             if (includeThisObject) {	    	    	   	 
		                             
		                              Long pk_id =  rsx.getLong(lo.getTableKeyId());
		                     
		                              MetadataElementPOJO mepLO = metadataCache.getByQI (lo.getLogicalObjectName());
				    	    	      // A matching child only decides inclusion; the returned
				    	    	      // object is re-read with no criteria and all child arrays at
				    	    	      // the requested prominence.
				    	    	      jTmp = getSingleObjectInstanceDataOptionallyIncludeChildren(conn, metadataCache, mepLO.getMetadata_element_id(), prominence, pk_id, 
				    	    	    		  null, true, redactedFieldHelper, showRedactedData); // null search criteria for sub LO table
				    	    	      
				    	    	      numLOsFound++;	    			
				    	    		  
				    	    		  // Example with start 5 and count 10: matches 6 to 15 are
				    	    		  // added, and matches 1 to 5 are counted but skipped.
				    	    		  if ((numLOsFound > startIdx) && (numLOsFound <= (innerCount + startIdx))) {  		    	    		
				    	    			  
				    	    	          // The contains check compares with JSONObject.equals, so
				    	    	          // an identical object seen on another row of the scan is
				    	    	          // added only once.
				    	    	          if (!jInstanceDataArray.contains(jTmp)) {
				 		    				  jInstanceDataArray.add(jTmp);
				 		    				  foundCount++;
				 		    			  }		    	    			
				    	    		  }
			        	    	 } else {
			        	    		 
	                                     Long pk_id = rsx.getLong(lo.getTableKeyId());
	                     
			                             MetadataElementPOJO mepLO = metadataCache.getByQI (lo.getLogicalObjectName());
			                             
	                                     // No child matched, so the row is tested against the root
	                                     // criteria: a non-null result means the object matches,
	                                     // and it is then re-read in full.
	                                     jTmp = getSingleObjectInstanceDataOptionallyIncludeChildren(conn, metadataCache, mepLO.getMetadata_element_id(), prominence, pk_id, 
			                        	 
					                                                                                 searchCriteriaArray, false, redactedFieldHelper, showRedactedData);
	                                     
					                     if (jTmp != null) {					                    	 
					                     
					                        includeThisObject = true;
					                        jTmp = getSingleObjectInstanceDataOptionallyIncludeChildren(conn, metadataCache, mepLO.getMetadata_element_id(), prominence, pk_id, 
	                     	    	  
					                     	  								   	null, true, redactedFieldHelper, showRedactedData); // for the displayed LO, just fetch everything
		    	    	     
					                     	numLOsFound++;	    			    		    	    	   
		    	    	   
					                     	if ((numLOsFound > startIdx) && (numLOsFound <= (innerCount + startIdx))){	    		
					                     
					                     	 if (!jInstanceDataArray.contains(jTmp)) {				    	    	                    	
				    					          jInstanceDataArray.add(jTmp);
				    					          foundCount++;
	    				  	    		     }
		    	    		             }
					                     }
			        	    	 }		        	    	 
				    	    	}		        	    	
			        	    }	
						}						
					} catch(SQLException e) {
						 throw e;
					} catch (MetadataCacheException e) {
						 throw e;	    			
					} catch (DAOException e) {
						throw e;	    			
					} catch (CFException e) {
						 throw e;	    			
					} finally {	        	 
				        DBManager.close(stmtx);	        	
				        DBManager.close(rsx);
					}    		    			    		    			 		
		 
					// resultCount counts the rows of the page just read, so adding it advances
					// newLoopIndex past that page.
					newLoopIndex += resultCount;
			} // end while loop             
			
			// True when at least one more match was seen past the window; example with start 0 and
			// count 10: an 11th match gives true.
			jRetObj.put("more_data", numLOsFound > count + start_idx);
			jRetObj.put("instancedata", jInstanceDataArray);
			
			_logger.exiting(CLS, _method, jRetObj);		
			
		return jRetObj;
	}
   
   /**
    * Returns the instance data of a single object, optionally with its child LO arrays,
    * or null if no row matches.
    */
   
   public JSONObject getSingleObjectInstanceDataOptionallyIncludeChildren(Connection conn, MetadataCache metadataCache, Long logical_type_id, 
		   Long prominence, Long obj_id, LogicalObjectSearchCriteria[] searchCriteriaArray, boolean fetchChildLOs, RedactedFieldHelper redactedFieldHelper, boolean showRedactedData) throws CFException, MetadataCacheException, DAOException, SQLException, DAOInputException {
		// Fetches at most one row, asking the execute helper for index 0 with count 1 and obj_id
		// as the only id, so a supplied search turns the call into a match test.
		// specialCaseSearchIncludesRootAndChildFields relies on the null result meaning no match.
		String _method = "getSingleObjectInstanceDataOptionallyIncludeChildren";
		 
		 if (_logger.isLoggable(Level.FINER)) {
			 _logger.entering(CLS, _method, new Object[] {logical_type_id, prominence, fetchChildLOs}); 
				
		 }
	  					
		JSONObject jobj = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		StringBuffer logValueBuffer = new StringBuffer();
	
		// Returns null without querying when an argument is missing.
		if (logical_type_id == null || prominence == null || metadataCache == null) {
			_logger.severe("============= BAD PARAMS. CLEAN UP...");
			return jobj;
		} else { // everything ready to rock and roll		
		    		    		    		   
		    	try {
		    			    			    			
		    		metadataCache.getByID(logical_type_id); // validate that we have a type
		    		LogicalObject lo = LogicalObjectDAO.get(conn, logical_type_id);
		    		
		    		ArrayList<Long> objIdList = new ArrayList<Long>();
		    		objIdList.add(obj_id);
		    		ExecuteHelper eh = lo.genExecuteHelper(0l, 1l, objIdList, searchCriteriaArray, false, "", true, (searchCriteriaArray == null));
		    		String sqlStr = eh.getSql();
		    		_logger.logp(Level.FINER, CLS, _method, sqlStr);
		    	
		    		stmt = conn.prepareStatement(sqlStr);	    	
		    		
		    		// Find all joined child childArrays and store them in childLoList
		    		ArrayList<ChildLoAndArrayNameWrapper> childLoWrapperList = new ArrayList<ChildLoAndArrayNameWrapper>();
		    		for (LogicalObjectDefTable lodt : lo.getDefinition().getJoinedTables()) {		    			
		    			recurseChildLoHelper(false, lo, childLoWrapperList, lodt, conn, metadataCache);
		    		}		    					    			
		    		
		    		if (searchCriteriaArray != null) {
                        
		    			HashSet<String> rootColumns = new HashSet<String>();
		    			rootColumns.addAll(lo.getColumnNamesFQ());
		    			
		    			for (ChildLoAndArrayNameWrapper cw : childLoWrapperList) {
		    				rootColumns.removeAll(cw.lo.getColumnNamesFQ());	    				
		    			}
		    			
		    			if (_logger.isLoggable(Level.FINEST)) {		    				
		    			    _logger.logp(Level.FINEST, CLS, _method, "parent.colSet=" + lo.getColumnNamesFQ());
		    			    _logger.logp(Level.FINEST, CLS, _method, "parent.arraySet=" + lo.getArrayNamesFQ());		    				
		    			}		    								    						    			
		    		}
		    		
		    		// all params supplied to getResultSet use one and only one preparedStatement!
		    		
		    		LogicalObjectSearchCriteria losc = null;
		    		MetadataElementPOJO smep = null;
		    		int actualIdx = 0;
		    		
		    		// Same binding as getObjects: only criteria mapped to a column use a parameter
		    		// position, and wrong value types or out-of-range integers are reported as
		    		// invalid parameters.
		    		for(int idxx = 0; (searchCriteriaArray != null) && (idxx < searchCriteriaArray.length); idxx++ ) {
		    			
		    			losc = searchCriteriaArray[idxx];
		    			smep = eh.getLoFieldToCfdbColMap().get(losc.getSearchField());
		    			
		    			if (smep == null) {
		    				continue;
		    			}
		    			
		    			actualIdx++;
		    			
		    			long dest_type = smep.getMetadata_element_datatype().getId();

		    			if (_logger.isLoggable(Level.FINEST)) {		    		    	    		
		    			    _logger.logp(Level.FINEST, CLS, _method, "loField:" + losc.getSearchField() + ", value:" + makeObjectString(losc.getSearchValue()));
		    			}
		    			try {
			    		
			               			    		
			    			if (metadataCache.getDataTypeSetHelper().getSetIntIds().contains(dest_type)) {
			    				
			    				 BigInteger bi = (BigInteger) losc.getSearchValue();
			    				 if (bi.longValue() > Integer.MAX_VALUE || bi.longValue() < Integer.MIN_VALUE) {
			    					 
			    					 CFException cfe = new CFException (CFReason.LOGOBJ_INVALID_PARAM, new String[] {"Parameter \"" + losc.getSearchField() + 
			    							 "\" with value " + bi.longValue() + " is outside the range for an Integer field. Provide a number in the appropriate range."});
			    					 cfe.log(CLS, _method);
			    					 
			    					 throw cfe;
			    				 }
			    				 
			    				 stmt.setInt(actualIdx, bi.intValue());
			    					
			    			} else if (metadataCache.getDataTypeSetHelper().getSetLongIds().contains(dest_type)) {
			        				
			    				BigInteger bi = (BigInteger) losc.getSearchValue();
			    				stmt.setLong(actualIdx, bi.longValue());
			    					
			    			} else if (metadataCache.getDataTypeSetHelper().getSetCharIds().contains(dest_type)) {
			    				
			    				stmt.setString(actualIdx, (String) losc.getSearchValue());
			    					
			    			} else if (metadataCache.getDataTypeSetHelper().getSetDecimalIds().contains(dest_type)) {
			    					 
			    				Double pDouble = null;
			    					 
			    				if (losc.getSearchValue() instanceof BigInteger) {
			    						  
			    					pDouble = ((BigInteger) losc.getSearchValue()).doubleValue();
			    				} else {
			    					pDouble = (Double) losc.getSearchValue();
			    				}
			    				
			    				stmt.setDouble(actualIdx, pDouble);
			    				 
			    			} else if (metadataCache.getDataTypeSetHelper().getSetTimeIds().contains(dest_type)) {
			    					
			    				String sTime = (String)losc.getSearchValue();
			    					
			    				Calendar c = StringUtils.convertFromISOFormat(losc.getSearchField(), sTime);
			    				stmt.setTimestamp(actualIdx, new Timestamp(c.getTime().getTime()));
			    					
			    			} else if (metadataCache.getDataTypeSetHelper().getSetExtendedIds().contains(dest_type)) {	        			
			    					
			    				throw new DAOException(CFReason.NOT_IMPLEMENTED, new Object[] { "(support for DataType=" + dest_type + ")" });
			    					
			    			} else if (metadataCache.getDataTypeSetHelper().getSetNotSupportedIds().contains(dest_type)) {
			    					
			    				throw new DAOException(CFReason.NOT_IMPLEMENTED, new Object[] { "(support for DataType=" + dest_type + ")" });
			    					
			    			} else {	        			
			    					
			    				throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { "(unknown MetadataType=" + dest_type });
			    			}		    		
		    			} catch(ClassCastException c) {
		    					
		    				CFException cfe = new CFException (CFReason.LOGOBJ_INVALID_PARAM, new String[] {"Parameter \"" + losc.getSearchField() + "\" is not correct type"});
		    					cfe.log(CLS, _method);
		    					
		    				throw cfe;	    			
		    			}
		    		}	    			   		    		
		    		
		    		rs = stmt.executeQuery(); 
		    		
		    		Long debugRecordsRead=0l;
		    		
		    		// The query is limited to one row, so only the first row is read; no row
		    		// leaves jobj null.
		    		if (rs.next()) { // one record or no record at all
		    			
		    			debugRecordsRead++;
		    				
		    				jobj = new JSONObject();
		    				HashMap <String, ArrayList<GroupHelper>> groupList = new HashMap <String, ArrayList<GroupHelper>>();
		    				
		    				for (int i=0; i < eh.getMetadataList().size(); i++) {
		    					MetadataElementPOJO mep = eh.getMetadataList().get(i);
		    					
		    					if (mep == null) {
		    						continue;
		    					}
		    				
		    					// skip fields not accepted by the redacted field helper unless redacted data is shown
		    					if (!showRedactedData && (redactedFieldHelper != null) && !redactedFieldHelper.isRedacted(mep.getMetadata_element_id())) { 
		    						// Same field filtering as getObjects: helper-rejected fields
		    						// are dropped unless redacted data is to be shown.
		    						continue;	
		    					}
		    					
		    					String jsonName = mep.getName();
		    					String jsonQI = mep.getQualified_identifier();
		    					jsonQI = jsonName; // field names are returned without qualification

		    					 long dest_type = mep.getMetadata_element_datatype().getId(); 
		    					 
		    					 // the data type is taken from the mapped database column
		    					 MetadataElementPOJO columnMep = eh.getLoFieldToCfdbColMap().get(mep.getQualified_identifier());
		    	                 dest_type = columnMep.getMetadata_element_datatype().getId();		    	                 
		    	                 Object jValue = null;
		        	        	 
		    	                // if this is a LOGICAL_GROUP, then
		    	                // we need to deal with prominence
		    	                // of the group, not of the child element.
		    	                Long itemProminence = mep.getProminence();
		    	                String parentGroup = mep.getQualified_identifier();
		    	                // Derives the parent element's identifier by stripping ".name"; a
		    	                // logical_group parent with a prominence overrides the field's
		    	                // prominence, as in getObjects.
		    	                parentGroup = parentGroup.substring(0, parentGroup.length() - (jsonName.length() + 1));
		    	                // note that getByQI comes from cache
		    	                MetadataElementPOJO parentGroupMep = metadataCache.getByQI(parentGroup);
		    	                String parentType = parentGroupMep.getMetadata_element_type().getStereotype();
		    	                if("logical_group".equals(parentType)
		    	                	&& parentGroupMep.getProminence() != null)
		    	                	itemProminence = parentGroupMep.getProminence();
							 
		    	                if (itemProminence == null || itemProminence > prominence) {
		    	                	continue;
		    	                }
		    	                
		    	                // get a regex for this field.
		    	                String redactRegex = mep.getRedactRegex(); // a data set can come with a typical regex like: "^(...)(-)(...)(-)(....)$"
		    				    String redactRepl = mep.getRedactReplacement();	
		    	                 
		    					 if (metadataCache.getDataTypeSetHelper().getSetIntIds().contains(dest_type)) {	        		
		    						 // handled below
		    					 } else if (metadataCache.getDataTypeSetHelper().getSetLongIds().contains(dest_type)) {
		    						 // handled below
		    					 } else if (metadataCache.getDataTypeSetHelper().getSetCharIds().contains(dest_type)) {
		    						 
		    						 String sVal = rs.getString(i + 1);
		            		         logValueBuffer.append("(char=" + sVal + "),");			                 
		            		         jValue = applyRegex(sVal, redactRegex, redactRepl, showRedactedData);	        		 			        		 
		    					 } else if (metadataCache.getDataTypeSetHelper().getSetDecimalIds().contains(dest_type)) {
		    						 
		    						 // Unlike getObjects, SQL NULL here becomes null directly,
		    						 // without going through applyRegex.
		    						 double dVal = rs.getDouble(i + 1);
		    						 if (!rs.wasNull()) {
		    							 logValueBuffer.append("(decimal=" + dVal + "),");
		    		            		 // Unlike getObjects, decimals are returned here as double
		    		            		 // values rather than strings, unless they are masked.
		    		            		 jValue = (showRedactedData || StringUtils.isBlank(redactRegex)) ? (Object) dVal : applyRegex(Double.toString(dVal), redactRegex, redactRepl, showRedactedData);	        			
		    						 } else {			        			 
		    							 jValue = null;			        			 
		    						 }		        		 		        		 
		    					 } else if (metadataCache.getDataTypeSetHelper().getSetTimeIds().contains(dest_type)) {	        		 
		    						 Timestamp ts = rs.getTimestamp(i + 1); 
		    						 jValue = applyRegex(StringUtils.convertToISOFormat(ts), redactRegex, redactRepl, showRedactedData);			        			
		    					 } else if (metadataCache.getDataTypeSetHelper().getSetExtendedIds().contains(dest_type)) {	        		
		    						 String s = rs.getString(i + 1);
		    						 logValueBuffer.append("(extended(" + dest_type + ")=" + s + "),");		        		 		        		 		                 	                     
		    						 jValue = applyRegex(s, redactRegex, redactRepl, showRedactedData);			        			
		    					 } else if (metadataCache.getDataTypeSetHelper().getSetNotSupportedIds().contains(dest_type)) {
		    						 throw new DAOException(CFReason.NOT_IMPLEMENTED, new Object[] { "(support for DataType=" + dest_type + ")" });
		    					 } else {	        			
		    						 throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { "(unknown MetadataType=" + dest_type });
		    					 }
		    					 if ((metadataCache.getDataTypeSetHelper().getSetIntIds().contains(dest_type)) ||
			    					     (metadataCache.getDataTypeSetHelper().getSetLongIds().contains(dest_type))) {
		    						
		    						Long lVal = rs.getLong(i + 1);
		    						
		    						if (rs.wasNull()) { 
		    							lVal = null;
		    						}
		    						
		    						logValueBuffer.append("(bigInt=" + lVal + "),");		    				
		    						jValue = applyRegex((lVal == null ? null : lVal.toString()), redactRegex, redactRepl, showRedactedData);		    						    						 
		    					 }
		    					 
		    					 // fields with a group name are collected into a group object
		    					 if(mep.getGroupName() != null)
		    					 {
		    						 if(groupList.get(mep.getGroupName()) == null)
		    						 {
		    							 groupList.put(mep.getGroupName(), new ArrayList <GroupHelper>());
		    						 }
		    						 GroupHelper gh = new GroupHelper();
	    							 gh.tag = jsonQI;
	    							 gh.value = jValue;
		    						 groupList.get(mep.getGroupName()).add(gh);
		    					 }
		    					 else
		    					 {
		    						 jobj.put(jsonQI, jValue);
		    					 }
		    				}		        		
		    				
		    				if (groupList.size() > 0)
		    				{
		    					// Create group objects
		    					for (String groupName : groupList.keySet())
		    					{	    			
		    						JSONObject jGroup = new JSONObject();
		    						boolean nonNull = false;
		    						for (GroupHelper gh : groupList.get(groupName))
		    						{
		    							jGroup.put(gh.tag, gh.value);
		    							if(gh.value != null) {nonNull = true;}
		    						}
		    						
		    						if (nonNull) {
                        				jobj.put(groupName, jGroup);
		    						} else {
		    							jobj.put(groupName, new JSONObject());
		    						}
		    					}
		    				}
                            
		    				// Child arrays are added only on request;
		    				// specialCaseSearchIncludesRootAndChildFields passes false for its
		    				// match tests to avoid fetching children it does not need.
		    				if (fetchChildLOs) {
		    					
		    			      for (ChildLoAndArrayNameWrapper childLoWrapped : childLoWrapperList) {

		    					if ((childLoWrapped.prominence != null) && childLoWrapped.prominence > prominence) {							 	
		    										 
		    		            } else {
		    		              // Child arrays are fetched with the same criteria as the root.
		    		              JSONArray jChildObjects = getChildObjects(lo, conn, childLoWrapped.lo, rs, searchCriteriaArray, prominence, metadataCache, redactedFieldHelper, showRedactedData);
		    		              jobj.put(childLoWrapped.arrayName, jChildObjects);
		    		            }
		    			      }		    				
		    			} }
		    		} catch (DAOException e) {
		    			throw e;
		    		} catch (MetadataCacheException e) {
		    			throw e;
		    		} catch (SQLException e) {
		    			throw e;
		    		} 
		    	 finally {
		        	 DBManager.close(stmt);	        	
		        	 DBManager.close(rs);
		    	}
			}
	    			
		_logger.exiting(CLS, _method, jobj);
		
		return jobj;	
		}
   
   	/**
	 * Adds the reference count and, when a context is given, the fraud assessment
	 * disposition to the CF_INTERNAL annotation of each instance.
	 */
	public JSONObject augment(Connection conn, JSONObject objects,Long objectTypeId,Long contextId) throws DAOException {
		
		// Expects the result shape getObjects builds: each instance with an OBJECT_ID must already
		// carry a CF_INTERNAL object, because the count and disposition are put into it. Returns
		// the same objects instance it was given.
		String _method = "augment";
		 
		if (_logger.isLoggable(Level.FINER)) {				
		   _logger.entering(CLS, _method, new Object[] {objectTypeId, contextId, objects});
		}
		// add reference count;
		
		 JSONArray instanceArray = (JSONArray) objects.get("instancedata");

		 // An absent or empty instancedata array leaves objects untouched and skips the type
		 // lookup.
		 if ((instanceArray != null) && (instanceArray.size() > 0)) {			 
			 
	            // The object type's stereotype selects the fraud assessment type; stereotypes
	            // missing from sqlMap give null, which turns off dispositions for the whole call.
	            GenericTypePOJO cfType = GenericTypeDAO.getByID(conn, StereotypeLookupType.OBJECT_TYPE, objectTypeId.longValue());	            
	            FraudAssessmentDAO.FraudAssessmentType fraudAssessmentType = sqlMap.get(cfType.getStereotype());	            	            
			 
	            int n = instanceArray.size();
	            
			 for (int idx=0; idx < n; idx++ ) {
				 
				 JSONObject jObj = (JSONObject)instanceArray.get(idx);
				 // getObjects renders integer columns as strings, so OBJECT_ID is read as a String
				 // and parsed; instances without it are skipped.
				 String sObjId = (String)jObj.get("OBJECT_ID");

				 if (sObjId != null) {
					
					 Long objId = Long.parseLong(sObjId);
					 JSONObject jAnnotation = (JSONObject)jObj.get("CF_INTERNAL");					  
					 jAnnotation.put(P_REF_CNT,refCountHelper(conn, objId, objectTypeId));					
					 
					 if (fraudAssessmentType  != null && contextId != null) {
						
						  // A null disposition, meaning no assessment for this context, leaves the
						  // key absent instead of storing null.
						  String disposition = getFraudAssessment(conn,objId, fraudAssessmentType, contextId);						  						  
						  if (disposition != null) {							  
							  jAnnotation.put("disposition", disposition);							  
						  }
					 }	
				 }	
			 }
		 }
		 _logger.exiting(CLS, _method, objects);
		 
		return objects;
	}
	
		
	/* 
	 * Returns the disposition for the context, null if not found.
	 */
	
	public String getFraudAssessment(Connection conn,Long objectId, FraudAssessmentDAO.FraudAssessmentType faType,Long contextId) throws DAOException{
		 
		 String _method = "getFraudAssessments";
		  
		 
		 if (_logger.isLoggable(Level.FINER)) { 			
			 _logger.entering(CLS, _method, new Object[] {conn, objectId,faType,contextId});
		 }
	        
	        String result = null;
	 
	        // Fetches the latest assessments with a null context argument, then filters by
	        // contextId here; the first assessment whose context matches decides the result.
	        FraudAssessments fas = FraudAssessmentDAO.getLatestByContext(conn, faType, objectId,null);
	        
	        if (fas != null  && fas.getFraudAssessment() != null && fas.getFraudAssessment().size() > 0) {
	        	
	            List<FraudAssessment> falist = fas.getFraudAssessment();
	            for (FraudAssessment fa : falist){
	                if (fa.getContextId() != null &&  fa.getContextId().equals(contextId)) {	                    	
	                	result = fa.getDisposition();
	                	break;
	                }
	            }
	        }
	       
	        _logger.exiting(CLS, _method, result);
	       
	        return result;
	}
	   
	// Counts the folio related object rows referencing the object

	public static Long refCountHelper (Connection conn, Long objId, Long cfBaseType ) throws DAOException {	
				
		// Counts rows in CFFOLIO.FOLIO_RELATED_OBJECT where both the object id and the object type
		// id match; returns 0 when the count query yields no row.
		String _method = "refCountHelper";
		 
		if (_logger.isLoggable(Level.FINER)) { 			
			 _logger.entering(CLS, _method, new Object[] {objId, cfBaseType});
		}
	        
	        Long cnt = 0l;
	        ResultSet rs = null;
	        PreparedStatement ps = null;
	        // Both values are bound as parameters rather than concatenated into the SQL text.
	        String query = "select count(*) from CFFOLIO.FOLIO_RELATED_OBJECT where (OBJECT_ID = ? and OBJECT_TYPE_ID = ?)";
	        
	        _logger.fine(query);
	        
	        try {	            
	            ps = conn.prepareStatement(query);
	            ps.setLong(1, objId);
	            ps.setLong(2, cfBaseType);
	            
	            rs =  ps.executeQuery();
                
	            if (rs.next()) {
	                cnt = rs.getLong(1);
	            }	            
 
	        } catch(SQLException e) {
	        	
	            Utils.logException(_logger, CLS, _method, query, e);
	            
	            throw new DAOException(CFReason.DATABASE_ERROR);
	            
	        } finally {
	        	
	            DBManager.close(rs);	            
	            DBManager.close(ps);
	        }

	        _logger.exiting(CLS, _method, cnt);
	        
	        return cnt;
	}
	
	/**
	 * Writes one logical object instance by comparing newInstanceData with previousInstanceData
	 * table by table. Deletes run first, then updates, then inserts, with each insert tried as an
	 * update when its keys are complete. Returns the root table's key from the last update or
	 * insert of the root row, or null if the root table had neither. Deletes of rows still
	 * referenced are held back and run after all tables.
	 */
	public Long processInstanceData(Connection conn, MetadataCache metadataCache, LogicalObject logicalObject, JSONObject newInstanceData, JSONObject previousInstanceData) throws CFException, MetadataCacheException {
       
		final String methodName = "processInstanceData";

		if(_logger.isLoggable(Level.FINER)){
			_logger.entering(CLS, methodName, new Object[] {logicalObject, newInstanceData, previousInstanceData});
		}
		
        // The parser walks the logical object's table tree once and calls every registered table
        // and column parser for each table and column it visits.
        LogicalObjectParser logicalParser = new LogicalObjectParser();
        
        
        // Insertion-ordered, so the tables keep the order in which the metadata table parser
        // recorded them until orderTables is applied.
        LinkedHashMap<LogicalObjectDefTable,MetadataElementPOJO> mapMetaTables = new LinkedHashMap<LogicalObjectDefTable,MetadataElementPOJO>();
        logicalParser.addTableParser(new LogicalObjectMetadataTableParser(metadataCache, mapMetaTables));
       
        // one map of column values for the new instance data, another for the previous instance data
        Map<MetadataElementPOJO,Map<Long,Object>> mapNewMetaColumnValues = new HashMap<MetadataElementPOJO,Map<Long,Object>>();
        // Parsers for both the new and the previous data are registered on the same parser before
        // parseLogicalObject, so one walk fills both value maps.
        setupInstanceParser(conn, ILogicalColumnParser.Type.NEW, metadataCache, logicalParser, mapNewMetaColumnValues, newInstanceData);
        
        Map<MetadataElementPOJO,Map<Long,Object>> mapOldMetaColumnValues = new HashMap<MetadataElementPOJO,Map<Long,Object>>();
        // With no previous data the old map stays empty, so the previous row handler yields no
        // rows and every table's rows are inserted.
        if(previousInstanceData != null) {	       
		      setupInstanceParser(conn, ILogicalColumnParser.Type.PREVIOUS, metadataCache, logicalParser, mapOldMetaColumnValues, previousInstanceData);
        }
        
        // Must run after all parsers are registered; it fills mapMetaTables and both column value
        // maps that the row handlers read.
        logicalParser.parseLogicalObject(logicalObject.getRootAsDefTable());
        
        if (_logger.isLoggable(Level.FINEST)) {        
		    _logger.finest("Old Values = [" + mapOldMetaColumnValues.toString() + "]");
		    _logger.finest("New Values = [" + mapNewMetaColumnValues.toString() + "]");
        }        
        
        //Now join the two together...
        MetadataRowHandler newRowHandler = new MetadataRowHandler(MetadataRowHandler.Type.NEW, mapNewMetaColumnValues, mapMetaTables, metadataCache);
        MetadataRowHandler previousRowHandler;

        // Created even when there is no previous data; an empty value map then simply has no rows
        // to give.
        previousRowHandler = new MetadataRowHandler(MetadataRowHandler.Type.PREVIOUS, mapOldMetaColumnValues, mapMetaTables, metadataCache);

        
        Long returnId = null;
        //Now, Start building meta table statements, this must be done in strict order.
        
        LogicalObjectBaseHelper.orderTables (mapMetaTables);
        
        // Iteration follows mapMetaTables after the orderTables call above, so each table is fully
        // written before the next table is handled.
        Iterator<LogicalObjectDefTable> tableItr = mapMetaTables.keySet().iterator();
        
        // These maps are keyed by the row id the row handlers return and are reused for every
        // table, which is why they are cleared at the start of each pass.
        Map<Long,Map<MetadataElementPOJO,Object>> rowsToInsert = new HashMap<Long,Map<MetadataElementPOJO,Object>>();
        Map<Long,Map<MetadataElementPOJO,Object>> rowsToUpdate = new HashMap<Long,Map<MetadataElementPOJO,Object>>();
        Map<Long,Map<MetadataElementPOJO,Object>> rowsToDelete = new HashMap<Long,Map<MetadataElementPOJO,Object>>();
        Map<Long,Map<MetadataElementPOJO,Object>> newRows = new HashMap<Long,Map<MetadataElementPOJO,Object>>();
        Map<Long,Map<MetadataElementPOJO,Object>> oldRows = new HashMap<Long,Map<MetadataElementPOJO,Object>>();
        
        List<IMetaTablePreparedStatement> pendingDeletes = new ArrayList<IMetaTablePreparedStatement>();

        while(tableItr.hasNext())
        {
        	//Make sure our rows map is clear
        	rowsToInsert.clear();
        	rowsToUpdate.clear();
        	rowsToDelete.clear();
        	newRows.clear();
        	oldRows.clear();
        	
        	//get the table and populate the actual to do actions
        	LogicalObjectDefTable table = tableItr.next();
        	MetadataElementPOJO metaTable = metadataCache.getByQI(table.getTableName());
                   
        	
			//Get the rows in the NEW set
	        while(newRowHandler.hasRow(table)) {
	        	LinkedHashMap<MetadataElementPOJO,Object> values = new LinkedHashMap<MetadataElementPOJO,Object>(); 
        		// Row values arrive as insertion-ordered maps keyed by column metadata; the
        		// returned row id keys the row in newRows.
        		Long rowId = newRowHandler.getRowValues(table, values);        	
	        	newRows.put(rowId, values);
	        }
	        
	        //Get the rows in the PREVIOUS set
	        while(previousRowHandler.hasRow(table)) {
	        	LinkedHashMap<MetadataElementPOJO,Object> values = new LinkedHashMap<MetadataElementPOJO,Object>(); 
        		Long rowId = previousRowHandler.getRowValues(table, values);        	
	        	oldRows.put(rowId, values);
	        }
	        
	        //First, find things in the new map that match things in the old set, or are new to the old set
	        
	        if (oldRows.size() == 0) {
	        	
	        	//Nothing was there before so this must be an insert
	        	rowsToInsert.putAll(newRows);
	        } else if (newRows.size() == 0) {
	        	
	        	//Nothing is left in the new rows so this is a delete
	        	rowsToDelete.putAll(oldRows);
	        } else {
	        	
	        	//Okay, something was passed for both old and new, so we've got some real work to do...

	        	//Create an iterator
		        Iterator<Map.Entry<Long,Map<MetadataElementPOJO,Object>>> iter = newRows.entrySet().iterator();
		        // Example: old rows {1, 2} and new rows {1', 3} with 1' matching 1 give one update
		        // (1'), one insert (3) and one delete (2).
		        while(iter.hasNext())
	        	{
		        	//Shift the values
		        	Map.Entry<Long,Map<MetadataElementPOJO,Object>> entry = iter.next();
		        	//Get the values we need
		        	Map<MetadataElementPOJO,Object> values = entry.getValue();
		        	
		        	//Assume that this is not an update until proven otherwise
		        	boolean matched = false;
		        	//Loop through and try to find this in the old values
		        	Iterator<Map.Entry<Long,Map<MetadataElementPOJO,Object>>> oldIter = oldRows.entrySet().iterator();
		        	while(oldIter.hasNext())
		        	{
		        		//Check for a match
		        		Map.Entry<Long,Map<MetadataElementPOJO,Object>> oldEntry = oldIter.next();
		        		//Get the values we need
		        		Map<MetadataElementPOJO,Object> oldValues = oldEntry.getValue();
		        		
		        		// Each old row that matches is removed so it can match only once; if a new
		        		// row matches several old rows, all of them are removed from the delete
		        		// set and the new row is updated under its own key.
		        		if(LogicalObjectBaseHelper.rowMatches(metaTable,values,oldValues)){
		        			// add to the update set
		        			rowsToUpdate.put(entry.getKey(), values);
		        			//Remove the old entry so it is not deleted later
		        			oldIter.remove();
		        			//And mark this as matched, so we do not insert it
		        			matched = true;
		        		}
		        	}
		        	if (!matched) {

		        		//It never found a match, add it to the insert list
		        		rowsToInsert.put(entry.getKey(), values);
		        	}		        	
	        	}
		        
		        //Now, we've done that, anything left in oldRows must be a delete
		        rowsToDelete.putAll(oldRows);
	        }
	        
	        //Now, go over the maps for this level to build the statements.
	        //First deletes, then updates, then inserts (if the update didn't hit a row); the root table's row dictates the return value.
	        
	        //Process DELETE
	        if(rowsToDelete.size() != 0)
			{
				//Create an iterator
		        Iterator<Map.Entry<Long,Map<MetadataElementPOJO,Object>>> iter = rowsToDelete.entrySet().iterator();
		        // Each old row is either turned into a key-only update, deleted at once, or held
		        // back until every table is done.
		        while(iter.hasNext())
	        	{
		        	//Shift the values
		        	Map.Entry<Long,Map<MetadataElementPOJO,Object>> entry = iter.next();
		        	//Get the values we need
		        	Map<MetadataElementPOJO,Object> values = entry.getValue();
		        	
					IMetaTablePreparedStatement statement = null;
					try {
						//Here, we have to check for a very special case to make sure we don't lose data
						//which may no longer map directly back to the top level object, we have to do some
						//pre-processing, and consider whether an update is truly a better way to go
						if(tableHasOutlyingData(conn, metadataCache, metaTable, table, values))
						{
							//Here, we use the primary keys only
							Map<MetadataElementPOJO,Object> updateValues = new HashMap<MetadataElementPOJO,Object>();
							// The row keeps data this logical object does not map, so it is
							// updated with only its key values instead of being removed.
							for(MetadataElementPOJO pkColumn : metaTable.getPrimaryKeys()){
								updateValues.put(pkColumn, values.get(pkColumn));
							}
							//The row keeps its other data, so it is updated by its keys instead of deleted.
							statement = new UpdateMetaTablePreparedStatement(logicalObject,mapMetaTables.get(table),table,updateValues);
							statement.prepareMetaTable(metadataCache, conn);
							statement.executeStatement();
						} else {
							if (_logger.isLoggable(Level.FINER)) {
								_logger.finer("Performing delete of row for table ["+table.getTableName()+"]");
							}
							// The delete is prepared before the reference check so that, if held
							// back, the ready statement can simply be executed later.
							statement = new DeleteMetaTablePreparedStatement(logicalObject,mapMetaTables.get(table),table,values, mapNewMetaColumnValues, mapMetaTables, entry.getKey());
							statement.prepareMetaTable(metadataCache, conn);
						
							//See if the delete references any other rows
							if(pruneForeignKeyReferences(logicalObject,mapMetaTables.get(table),table,values, mapNewMetaColumnValues, mapMetaTables)){
								//We have to perform the delete later
								pendingDeletes.add(statement);
								// Clearing the reference keeps the finally block from cleaning up
								// a statement that still has to run; the pending loop at the end
								// cleans it up.
								statement = null;
							} else {
								//Nothing else references this record, so go ahead and execute the statement
								statement.executeStatement();
							}
						}
					} catch (LogicalObjectPrepareException e) {
						throw e;
					} catch (LogicalObjectExecuteException e) {
						throw e;
					} catch(Exception e) {
						_logger.logp(Level.SEVERE, CLS, "processInstanceData", e.getLocalizedMessage(), e);
						throw new CFException(CFReason.INTERNAL_SERVER_ERROR);
					} finally {
						if (statement != null) statement.cleanupStatement();
					}					
	        	}
	        }
	        
	        //Process UPDATE
	        if(rowsToUpdate.size() != 0)
			{
				//Create an iterator
	        	Iterator<Map.Entry<Long,Map<MetadataElementPOJO,Object>>> iter = rowsToUpdate.entrySet().iterator();
		        while(iter.hasNext())
	        	{
		        	//Shift the values
		        	Map.Entry<Long,Map<MetadataElementPOJO,Object>> entry = iter.next();
		        	//Get the values we need
		        	Map<MetadataElementPOJO,Object> values = entry.getValue();
		        	
		        	IMetaTablePreparedStatement statement = null;
					try {
						if (_logger.isLoggable(Level.FINER)) {
							_logger.finer("Performing update of row for table ["+table.getTableName()+"]");
						}
						// Only one root row exists per instance, so the root update sets returnId,
						// which a later insert of the root would replace.
						statement = new UpdateMetaTablePreparedStatement(logicalObject,mapMetaTables.get(table),table,values);
						statement.prepareMetaTable(metadataCache, conn);
						statement.executeStatement();
						if(logicalObject.getRootAsDefTable().equals(table)) {
							//We just updated the root table, so there will only ever be one of them
							returnId = statement.getId(logicalObject.getTableKeyId()); 
						}
					} catch (LogicalObjectPrepareException e) {
						throw e;
					} catch (LogicalObjectExecuteException e) {
						throw e;
					} catch(Exception e) {
						_logger.logp(Level.SEVERE, CLS, "processInstanceData", e.getLocalizedMessage(), e);
						throw new CFException(CFReason.INTERNAL_SERVER_ERROR);
					} finally {
						if (statement != null) statement.cleanupStatement();
					}
	        	}
			}
	        
	        //Process INSERT
	        if(rowsToInsert.size() != 0)
			{
	        	//Create an iterator
	        	Iterator<Map.Entry<Long,Map<MetadataElementPOJO,Object>>> iter = rowsToInsert.entrySet().iterator();
		        while(iter.hasNext())
	        	{
		        	//Shift the values
		        	Map.Entry<Long,Map<MetadataElementPOJO,Object>> entry = iter.next();
		        	//Get the values we need
		        	Map<MetadataElementPOJO,Object> values = entry.getValue();
	        	
		        	IMetaTablePreparedStatement statement = null;
					try {
						//Prior to inserting, we need to verify that
						//the row doesn't already exist
						boolean updated = false;
						// With all primary keys present the row may already exist, so an update is
						// tried first and a new row is inserted only if the update touched
						// nothing.
						if (LogicalObjectBaseHelper.hasAllPrimaryKeys(mapMetaTables.get(table),values)){
							statement = new UpdateMetaTablePreparedStatement(logicalObject,mapMetaTables.get(table),table,values);
							statement.prepareMetaTable(metadataCache, conn);
							updated = statement.executeStatement();
						}
						//If, after attempting it, no row was updated, create a new row
						if(!updated)
						{
							// The update statement that hit no row is cleaned up before statement
							// is replaced by the insert; the finally block then cleans up
							// whichever statement is current.
							if (statement != null) statement.cleanupStatement();
							if (_logger.isLoggable(Level.FINER)) {
								_logger.finer("Performing insert of row for table ["+table.getTableName()+"]");
							}
							statement = new InsertMetaTablePreparedStatement(logicalObject,metadataCache,mapMetaTables.get(table),table,values, mapNewMetaColumnValues, mapMetaTables, entry.getKey());
							statement.prepareMetaTable(metadataCache, conn);
							statement.executeStatement();
						}
						// The root key is read from whichever statement ran last, the update or
						// the insert.
						if(logicalObject.getRootAsDefTable().equals(table)) {
							//We just inserted / updated the root table, so there will only ever be one of them
							
							//We need this id regardless of which DML was used
							returnId = statement.getId(logicalObject.getTableKeyId());
						}
					} catch (LogicalObjectPrepareException e) {
						throw e;
					} catch (LogicalObjectExecuteException e) {
						throw e;
					} catch(Exception e) {
						_logger.logp(Level.SEVERE, CLS, "processInstanceData", e.getLocalizedMessage(), e);
						throw new CFException(CFReason.INTERNAL_SERVER_ERROR);
					} finally {
						//Cleanup, on INSERT we: (1) Attempt UPDATE (2) If First Attempt Failed: Cleanup (3) INSERT
						if (statement != null) statement.cleanupStatement();
					}
	        	}
			}
        }
        //Finally get through the pending deletes
        if(pendingDeletes.size() > 0)
        {
        	// Held-back deletes run in the order they were added, after every table's updates and
        	// inserts.
        	for(IMetaTablePreparedStatement statement : pendingDeletes)
        	{
        		try {
					statement.executeStatement();
				} catch (LogicalObjectExecuteException e) {
					throw e;
				} catch(Exception e) {
					_logger.logp(Level.SEVERE, CLS, "processInstanceData", e.getLocalizedMessage(), e);
					throw new CFException(CFReason.INTERNAL_SERVER_ERROR);
				} finally {
					if (statement != null) statement.cleanupStatement();
				}
        	}
        }
        _logger.exiting(CLS, methodName, returnId);
        return returnId;
	}

	/*
	 * Find other foreign key references
	 */
	private boolean pruneForeignKeyReferences(LogicalObject logicalObject, MetadataElementPOJO metaTable, LogicalObjectDefTable logicalTable, Map<MetadataElementPOJO, Object> previousValues, Map<MetadataElementPOJO, Map<Long, Object>> fullValuesMap, Map<LogicalObjectDefTable, MetadataElementPOJO> tableMap)
	{
		// Only single-column primary keys are checked; a table with a composite or no primary key
		// is never treated as referenced, so its deletes run at once.
		List<MetadataElementPOJO> list = metaTable.getPrimaryKeys();
		
		if(list != null && list.size() == 1)
		{
			MetadataElementPOJO column = list.get(0);
			// The search always starts from the root table, so foreign keys anywhere in the
			// logical object's tree are considered.
			return pruneForeignKeyReferences(logicalObject.getRootAsDefTable(), column, previousValues.get(column), fullValuesMap, tableMap);
		}
		return false;
	}
	
	/*
	 * Find other foreign key references
	 */
	private boolean pruneForeignKeyReferences(LogicalObjectDefTable logicalTable, MetadataElementPOJO pkColumn, Object pkValue, Map<MetadataElementPOJO, Map<Long,Object>> fullValuesMap, Map<LogicalObjectDefTable, MetadataElementPOJO> tableMap)
	{
		// Returns true when any foreign key value pointing at pkValue was found and removed from
		// the new column values, in this table or any linked table below it.
		boolean result = false;
		MetadataElementPOJO metaTable = tableMap.get(logicalTable);
		if(metaTable != null && metaTable.getForeignKeys() != null)
		{
			for(MetadataElementPOJO fkColumn : metaTable.getForeignKeys())
			{
				// Only foreign keys whose focal element is the deleted key column count. Example:
				// pkValue 42 with fk values {row1: 42, row2: 7} removes row1's entry and returns
				// true.
				if(pkColumn.equals(fkColumn.getFocal_element())){
					Map<Long,Object> values = fullValuesMap.get(fkColumn);
					if(values != null)
					{
						Iterator<Map.Entry<Long, Object>> iter = values.entrySet().iterator();
						while(iter.hasNext()){
							Map.Entry<Long,Object> item = iter.next();
							if(item.getValue().equals(pkValue)){
								result = true;
								iter.remove();
							}
						}
					}
				}
			}
		}
		//Now, recursively check for linked tables
		if(logicalTable.getLinkedTable() != null)
		{
			for(LogicalObjectDefTable linked : logicalTable.getLinkedTable())
			{
				//This code forces the recursive call to happen
				boolean linkedPruned = pruneForeignKeyReferences(linked, pkColumn, pkValue, fullValuesMap, tableMap);
				// Every linked table is visited even after a match, so matching values are removed
				// from the whole tree, not just the first table that has one.
				result = result || linkedPruned;
			}
		}
		return result;
	}
	
	/*
	 * Checks whether the row holds data in columns that are not mapped by the logical object.
	 */
	private boolean tableHasOutlyingData(Connection conn, MetadataCache metaCache, MetadataElementPOJO metaTable, LogicalObjectDefTable logicalTable, Map<MetadataElementPOJO, Object> oldValues)
	{
		// Returns true when the old row has a non-null value in at least one column that is
		// neither a key nor mapped by logicalTable, or when the row cannot be checked.
		String method = "tableHasOutlyingData";
		
		// Non-key columns that are neither mapped fields nor linked focal keys are collected, and
		// the stored row is then queried for a non-null value in any of them.
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, method, new Object[] {conn, metaCache, metaTable, logicalTable, oldValues});
		}
		
		//First, we need to populate the set of columns of interest
		Set<String> columnsOfInterest = new HashSet<String>();
		// Columns with a minimum cardinality above zero; they decide below whether the outlying
		// columns are worth checking at all.
		Set<String> requiredColumns = new HashSet<String>();
		//Add the normal columns in this table
		if (metaTable.getChildren() != null)
		{
			// Children of the metadata table are its physical columns; every one starts as a
			// candidate.
			for(MetadataElementPOJO metaColumn : metaTable.getChildren())
			{
				//First, add the column
				columnsOfInterest.add(metaColumn.getName());
				//Simple check for whether or not it's required
				if(metaColumn.getMin_cardinality() != null && metaColumn.getMin_cardinality().shortValue() > 0) requiredColumns.add(metaColumn.getName());
			}
		}
		//Remove the generated keys
		if (metaTable.getGeneratedKeys() != null) {
			// Generated and primary key columns never count, since the key-only update writes only
			// them.
			for(MetadataElementPOJO metaColumn : metaTable.getGeneratedKeys())
			{
				columnsOfInterest.remove(metaColumn.getName());
				requiredColumns.remove(metaColumn.getName());
			}
		}
		//Remove the primary keys
		if (metaTable.getPrimaryKeys() != null) {
			for(MetadataElementPOJO metaColumn : metaTable.getPrimaryKeys())
			{
				columnsOfInterest.remove(metaColumn.getName());
				requiredColumns.remove(metaColumn.getName());
			}
		}
		//Remove column names
		if (logicalTable.getColumns() != null) {
			// Columns mapped by the logical table belong to this object, so their values are not
			// outlying.
			for(LogicalObjectDefColumn logColumn : logicalTable.getColumns())
			{
				columnsOfInterest.remove(logColumn.getPhysicalField());
			}
		}
		//Remove linked tables
		if(logicalTable.getLinkedTable() != null)
		{
			// The focal key a linked table joins on is part of the mapping as well.
			for(LogicalObjectDefTable linkedTable : logicalTable.getLinkedTable())
			{
				columnsOfInterest.remove(linkedTable.getFocalKeyId());
			}
		}
		if(logicalTable.getTableKeyId() != null)
		{
			columnsOfInterest.remove(logicalTable.getTableKeyId());
			requiredColumns.remove(logicalTable.getTableKeyId());
		}
		
		// When the table has required columns, the check runs only if one of them is outlying.
		// Example: required {A} with outliers {B} clears the set and returns false. A table
		// without required columns keeps every outlier.
		if(requiredColumns.size() > 0)
		{
			//Only check the outlying columns if at least one of them is required
			boolean requiredOutlier = false;
			for(String s : columnsOfInterest)
			{
				requiredOutlier = requiredOutlier || requiredColumns.contains(s);
			}
			//If no required column is among them, there is nothing to check
			if(!requiredOutlier) columnsOfInterest.clear();
		}
		
		// The query reads the outlying columns of the stored row found by its primary key.
		if(columnsOfInterest.size() > 0)
		{
			//Okay, at this point, we know that the columns of interest are in fact columns that are not
			//part of the mapped logical object schema, so we sanity check to see if they were completely empty
			//and if they weren't, the update prepared statement will have to be used to perform this update
			//as otherwise, the knowledge that their values was considered previously would be lost...
			StringBuilder sb = new StringBuilder(400);
			sb.append("SELECT ");
			String separator = "";
			for(String s : columnsOfInterest)
			{
				sb.append(separator);
				sb.append(s);
				separator = ",";
			}
			// The keys are compared as a row value, for example "WHERE (K1,K2) = (?,?)" for a
			// two-column key.
			sb.append(" FROM  ").append(metaTable.getQualified_identifier()).append(" WHERE (");
			separator = "";
			for(MetadataElementPOJO p : metaTable.getPrimaryKeys())
			{
				sb.append(separator);
				sb.append(p.getName());
				separator = ",";
			}
			sb.append(") = (");
			separator = "";
			for(int i=0; i< metaTable.getPrimaryKeys().size(); i++)
			{
				sb.append(separator);
				sb.append('?');
				separator = ",";
			}
			sb.append(')');
			
			PreparedStatement ps = null;
			ResultSet rs = null;
			String query = sb.toString();
			try {
				_logger.finer(query);
				ps = conn.prepareStatement(query);
				// Each key value is bound by its metadata data type through the type handler, in
				// the same order as the placeholders.
				MetadataTypeHandler typeHandler = new MetadataTypeHandler(metaCache);
				SetMetaPreparedStatementParameters setParameters = new SetMetaPreparedStatementParameters(ps);
				//Populate the primary keys...
				for(MetadataElementPOJO p : metaTable.getPrimaryKeys())
				{
					setParameters.setValue(oldValues.get(p));
					typeHandler.handleType(setParameters, p.getMetadata_element_datatype());
				}
				rs = ps.executeQuery();
				// No stored row means nothing can be lost, so the method falls through to false.
				if(rs.next())
				{
					for(int i=1; i<=columnsOfInterest.size(); i++)
					{
						// getObject is called only so that wasNull reports on that column; the
						// first non-null outlying value returns true.
						rs.getObject(i);
						if(!rs.wasNull()){
							_logger.exiting(CLS, method, true);
							return true;
						}
					}
				}
			}catch (Throwable t) {
				// Any failure, errors included, is logged and answered with true, so the caller
				// updates by keys rather than deleting a row it could not check.
				_logger.logp(Level.SEVERE,CLS,"tableHasOutlyingData","An unexpected exception occurred: " ,t );
				_logger.exiting(CLS, method, true);
				return true;
			} finally {
							
				DBManager.close(rs);
				DBManager.close(ps);
			}
		}
		_logger.exiting(CLS, method, false);
		return false;
	}

   /**
    * Registers the parsers that turn one instance's JSON into column values in mapMetaColumnValues
    * for the given type, new or previous. Four parsers join as table parsers and three of them as
    * column parsers; the reference parser handles tables only. Must be called before
    * parseLogicalObject runs.
    */
   private void setupInstanceParser(Connection conn, ILogicalColumnParser.Type type, MetadataCache metadataCache, LogicalObjectParser parser,
		   Map<MetadataElementPOJO,Map<Long,Object>> mapMetaColumnValues, JSONObject instanceData) throws LogicalObjectParseException
   {
	  final String methodName = "setupInstanceParser";
		
	   if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] {conn, metadataCache, parser,mapMetaColumnValues,instanceData});
		}
	   
		// The value parser reads field values from instanceData; the stereotype, selector and
		// reference parsers add values resolved through the connection and the metadata cache.
		LogicalObjectValueParser valueParser = new LogicalObjectValueParser(type, metadataCache, mapMetaColumnValues, instanceData);
		LogicalObjectStereotypeParser stereotypeParser = new LogicalObjectStereotypeParser(conn, metadataCache, mapMetaColumnValues);
		// Parser for selector values
		LogicalObjectEqualsSelectorParser selectorParser = new LogicalObjectEqualsSelectorParser(conn, metadataCache, mapMetaColumnValues);
		
		LogicalObjectReferenceParser referenceParser = new LogicalObjectReferenceParser(conn, metadataCache, mapMetaColumnValues, instanceData);
		// Table parsers are added in the order value, selector, stereotype, reference, after the
		// metadata table parser processInstanceData added first.
		parser.addTableParser(valueParser);
		parser.addTableParser(selectorParser);
		parser.addTableParser(stereotypeParser);
		parser.addTableParser(referenceParser);
		parser.addColumnParser(valueParser);
		parser.addColumnParser(selectorParser);
		parser.addColumnParser(stereotypeParser);
		_logger.exiting(CLS, methodName);
    }
    


}
