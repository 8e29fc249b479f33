/*
 * Runs as a worker that performs a search for one logical object type and appends the engine's
 * JSON result to an array supplied by the caller. The run method first validates the search
 * criteria against the metadata cache. It then resolves the base type from the context references
 * it was given and, when folios are to be excluded, collects their related object ids. These ids
 * go to the engine with a " NOT " negation. Each returned instance is given an empty CF_INTERNAL
 * object, augmented when a base type is known, and has its owned flag updated. Errors are stored
 * for checkException instead of being thrown.
 */
package com.ibm.fci.dao.logical_object;

import com.ibm.fci.CFException;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.config.pojo.LogicalTypeContextReferencePOJO;
import com.ibm.fci.dao.logical_object.LogicalObjectController.RelatedObjectData;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectEngine;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectSearchCriteria;
import com.ibm.fci.dao.metadatacache.MetadataCache;
import com.ibm.fci.dao.metadatacache.MetadataCacheException;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogicalObjectSearchWorker implements Runnable{

    public static final String COPYRIGHT = 
    		"\n\nLicensed Materials - Property of Acme\n\n" + 
    		"Acme Compliance Suite PID 5900-A0H\n\n" +
            "Acme Compliance Suite, Private PID 5737-E41\n\n" +
            "(C) Copyright Acme Inc. 2017  All Rights Reserved\n\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with\n" +
            "Acme Inc.\n\n";
	private static final String CLS = LogicalObjectController.class.getName();
	private static final Logger _logger = Logger.getLogger(LogicalObjectSearchWorker.CLS);
	

	private MetadataCache metadataCache ;
	/**
	 * Context references loaded by the caller; used only to resolve the base type for lobType.
	 */
	private List<LogicalTypeContextReferencePOJO> ltcrs;
	private LogicalObjectSearchCriteria[] searchCriteriaArray;

	/**
	 * Comma-separated folio ids whose objects are excluded from the search; an empty string means
	 * no exclusion.
	 */
	private String    excludeFoliosCsvList;
	private Long      prominence;
	private Long      startIdx;
	private Long      recCount;
	private Long      contextId;
	private Long      lobType; //logical object type requested
	private JSONArray jRet;
		
	/**
	 * Set only by the catch in run and rethrown by checkException.
	 */
	private Exception exception;
	
	//constructor begins
	public  LogicalObjectSearchWorker(
		    MetadataCache metadataCache,
		 	List<LogicalTypeContextReferencePOJO> ltcrs,
		 	 LogicalObjectSearchCriteria[] searchCriteriaArray,
		    String excludeFoliosCsvList,
		    Long   prominence,
		    Long   startIdx,
		    Long   recCount,
		    Long   contextId,
		    Long   lobType,
		    JSONArray jRet) {

		this.metadataCache = metadataCache;
		this.ltcrs = ltcrs;
		this.searchCriteriaArray = searchCriteriaArray;
		this.excludeFoliosCsvList = excludeFoliosCsvList;
		this.prominence = prominence;
		this.startIdx = startIdx;
		this.recCount = recCount;
		this.contextId = contextId;
		this.lobType = lobType;
		this.jRet = jRet;
	}
	
	//run begins
	@Override
	public void run() {
		String methodName = "run";
		Connection conn = null;
		
		try	{
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);

			// Validation happens before any query, so bad criteria fail without touching data; the
			// type's cached name is used only in error messages.
			validateSearchFields(metadataCache, metadataCache.getByID(lobType).getName(), searchCriteriaArray);
			
			
			List<Long> log_id_list = new ArrayList<Long>(); //object ids of the excluded folios
			// This stays empty unless folios are excluded, and it is passed to the engine
			// alongside log_id_list.
			String negateStr = "";
			
			//Initialize cfBaseType
		  	Long cfBaseType = null;
			// When no reference matches, cfBaseType stays null, which is allowed only if no folios
			// are excluded.
			for(LogicalTypeContextReferencePOJO ltcr :ltcrs) {
				if(ltcr.getMetadata_element_id().equals(lobType)) {
					cfBaseType = ltcr.getObject_type_id();
					break;
				}
			}
			
			//Do folio filtering
			if(excludeFoliosCsvList.length() > 0 ) {
				
				negateStr = " NOT ";
				if(null == cfBaseType) {
					throw new DAOInputException(
						CFReason.LOGOBJ_INVALID_PARAM,
						new Object[] {"lob_type_csv_list"});
					
				}
				
				
				String[] folioExcludeStrArray = excludeFoliosCsvList.split(",");
				List<Long> folioExcludeIdArray = new ArrayList<Long>();
				for(int i = 0; i < folioExcludeStrArray.length; i++) {
					folioExcludeIdArray.add(Long.valueOf(folioExcludeStrArray[i]));
				} // end for i loop
				
				for(Long fid : folioExcludeIdArray) {
					// The objects of every excluded folio are appended in order, so an object
					// shared by two folios appears twice in the list.
					List<RelatedObjectData> rodList = LogicalObjectController.getObjectIds(conn, fid, cfBaseType);
					for(RelatedObjectData rod: rodList) {
						log_id_list.add(rod.getObjectId());
					}
				} //end for
			} //end if

			LogicalObjectEngine lob = new LogicalObjectEngine();
			JSONObject jObj = lob.getObjects(conn, metadataCache,
											 cfBaseType, lobType, 
											 prominence, startIdx, recCount, 
											 log_id_list, null, null, 
											 searchCriteriaArray, false, negateStr, true, null, false);
			
			if(jObj != null) { 
				JSONArray instanceArray = (JSONArray)jObj.get("instancedata");
				if(instanceArray != null && instanceArray.size() > 0) {
					int n = instanceArray.size();
					for(int idx = 0; idx < n; idx++) {
							// Each instance gets an empty CF_INTERNAL object, which
							// updateCfOwnedFlag below operates on.
							JSONObject jinst = (JSONObject)instanceArray.get(idx);
							jinst.put("CF_INTERNAL", new JSONObject());
					} //end for
				}
				
				// Without exclusion cfBaseType may still be null here, and in that case
				// augmentation is skipped.
				if(cfBaseType != null)
					lob.augment(conn, jObj, cfBaseType, contextId );
				
				
				jObj.put("context_id", contextId);
				// Update the CF object owned flag for each cf_internal sub object
				LogicalObjectController.updateCfOwnedFlag(conn, instanceArray, cfBaseType);
			}
			
			// This append is outside the null check, so a null engine result is added to jRet as a
			// null element.
			jRet.add(jObj);

		}
		catch(SQLException | DAOException | DAOInputException | CFException | MetadataCacheException e) {
			_logger.logp(Level.SEVERE, CLS, methodName, e.getClass() + ":" + e.getMessage(), e);
			exception = e;
			return;
		}
		finally {
		    DBManager.returnConnection(conn);
		}
		
	}

	/**
	 * This method checks if search fields are properly formatted, have valid operands and value (should not be null)
	 * @param loName - Name of the LogicalObject
	* @param sca  - Array of LogicalObjectSearchCriteria objects
	 * @throws CFException 
	 */
	private void validateSearchFields(MetadataCache metadataCache, String loName, LogicalObjectSearchCriteria[] sca) throws CFException {
		// A null or empty criteria array passes with no checks.
		if((null == sca) || (0 == sca.length)) {
			return;
		}
	
		for(int idx = 0; idx < sca.length; idx++) {
			LogicalObjectSearchCriteria losc = sca[idx];
			try {
				// Each search field must resolve in the metadata cache; a cache miss is rethrown
				// as a CFException naming the field and the logical object.
				metadataCache.getByQI(losc.getSearchField());
			} catch (MetadataCacheException e) {
				throw new CFException(CFReason.LOGOBJ_INV_SEARCH_FIELD, new Object[] {losc.getSearchField(), loName});
			}
			
			// The operator is uppercased before the lookup, so it matches the entries in
			// validOpsSet regardless of its case.
			if(!LogicalObjectController.validOpsSet.contains(losc.getSearchOp().toUpperCase())) {
				throw new CFException(CFReason.LOGOBJ_INV_SEARCH_OPER, new Object[] {losc.getSearchOp(), LogicalObjectController.validOpsSet});
			}
			
			// Only a null value is rejected, so an empty string passes.
			if(losc.getSearchValue() == null) {
				throw new CFException(CFReason.LOGOBJ_INV_SEARCH_VALUE);
			}
	
		}
	}
	

	/**
	 * Call after the worker's thread has completed; it rethrows the stored failure, if any.
	 */
	public void checkException() throws Exception{
		if(exception != null){
			throw exception;
		}
	}
}
