/*
 * Runs as a worker that loads, for one folio, the logical objects of one requested type and
 * appends a single JSON result to an array supplied by the caller. The run method opens a
 * connection and resolves the base type from the context's type references. It then fetches the
 * folio's related object ids, optionally filters them by their suppressed flag and passes them to
 * the logical object engine together with per-object annotation flags. When no ids remain, it
 * appends a result built from metadata with empty instance data instead. Failures are stored
 * rather than thrown, so the caller must invoke checkException after the run has finished.
 */
package com.ibm.fci.dao.logical_object;

import com.ibm.fci.CFException;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.config.LogicalTypeContextReferenceDAO;
import com.ibm.fci.dao.config.pojo.LogicalTypeContextReferencePOJO;
import com.ibm.fci.dao.logical_object.LogicalObjectController.RelatedObjectData;
import com.ibm.fci.dao.logical_object_engine.LogicalObject;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectEngine;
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
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogcialObjectFolioDataWorker implements Runnable{

	
    public static final String COPYRIGHT = 
    		"\n\nLicensed Materials - Property of Acme\n\n" + 
    		"Acme Compliance Suite PID 5900-A0H\n\n" +
            "Acme Compliance Suite, Private PID 5737-E41\n\n" +
            "(C) Copyright Acme Inc. 2017  All Rights Reserved\n\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with\n" +
            "Acme Inc.\n\n";
	/**
	 * The logger is named after LogicalObjectController, so this worker's records appear under
	 * that class's name.
	 */
	private static final String CLS = LogicalObjectController.class.getName();
	private static final Logger _logger = Logger.getLogger(LogcialObjectFolioDataWorker.CLS);
	
	

	
	private Long folioId;
	private Long contextId;
	private String suppressedParam;
	private Long prominence;
	private Long startIdx;
	private Long recCount;
	/**
	 * Output array owned by the caller; a successful run appends at most one result object to it,
	 * and a failed run appends nothing.
	 */
	private JSONArray jRet;
	private Long objType;
	private MetadataCache metadataCache;

	/**
	 * Set only by the catch in run; checkException rethrows it.
	 */
	private Exception exception = null;
	
	
	
	
	//constructor begins
	public LogcialObjectFolioDataWorker(
		MetadataCache metadataCache,
		Long folioId,
		Long contextId,	
		String suppressedParam,
		Long prominence,
		Long startIdx,
		Long recCount,
		JSONArray jRet,
		Long objType) {

		this.metadataCache = metadataCache;
		this.folioId = folioId;
		this.contextId = contextId;
		this.suppressedParam = suppressedParam;
		this.prominence = prominence;
		this.startIdx = startIdx;
		this.recCount = recCount;
		this.jRet = jRet;
		this.objType = objType;
	}
	
	//run begins
	@Override
	public void run() {
		String methodName = "run";
		Connection conn = null;
		
		try	{
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			
		  	Long cfBaseType = null;
			// The base type is the object type id of the first context reference whose metadata
			// element id equals objType; it stays null when none matches.
			for(LogicalTypeContextReferencePOJO ltcr :LogicalTypeContextReferenceDAO.getByContextId(conn,contextId)) {
				if(ltcr.getMetadata_element_id().equals(objType)) {
					cfBaseType = ltcr.getObject_type_id();
					break;
				}
			}
			
			if(null == cfBaseType) {
				throw new DAOInputException(
					CFReason.LOGOBJ_UNABLE_TO_LOCATE_BASETYPE,
					new Object[] {String.valueOf(contextId), String.valueOf(objType)});
				
			}  //end if
			
			
			
			
		
			List<RelatedObjectData> relatedObjectData =
				LogicalObjectController.getObjectIds(
					conn,
					folioId,
					cfBaseType);

			if(_logger.isLoggable(Level.FINEST)){
					_logger.logp(Level.FINEST, 
								CLS, methodName, "obj_id_list="+relatedObjectData);
			}
			
			//Discard certain object ids if suppressed flag != na
			if(!"na".equals(suppressedParam)){
				
				suppressedParam = suppressedParam.toLowerCase();
				
				if(!("true".equals(suppressedParam)) && !("false".equals(suppressedParam))){
					
					_logger.logp(Level.SEVERE, 
								CLS, methodName, "Ignoring Invalid parameter values suppressed="+suppressedParam);					 
				 }else{
					 
					 // Rebuilds the list: entries with a null suppressed or detected flag are
					 // dropped. With a parameter of "true", only entries whose suppressed flag is
					 // true are kept.
					 List<RelatedObjectData> unfilteredList = relatedObjectData;
					 relatedObjectData= new ArrayList<RelatedObjectData>();
					
					 for(RelatedObjectData r: unfilteredList){
						 if(r.getSuppressed() == null || r.getDetected() == null ){
							 if(_logger.isLoggable(Level.FINER)){
								 _logger.logp(Level.FINER, 
										 CLS, methodName, 
											 "ignoring object id="+r.getObjectId()+", suppress="+r.getSuppressed()+", detected="+r.getDetected());
							 }
						}else{
						
							boolean suppressed = (new Boolean(suppressedParam)).booleanValue();
						
							 if(r.getSuppressed().booleanValue() == suppressed){
								 relatedObjectData.add(r);
							 }
						}
					  }//end for
				}//end else suppress is true or false
			}else{
				if(!"na".equals(suppressedParam)){
					 _logger.logp(Level.SEVERE, 
								CLS, methodName, 
								 "Must set both detected/suppressed parameters if set either. Ignoring them.  Param with value (na) is missing - " +
								 "Values were:suppressed="+suppressedParam);
						 
				}
			 		  
			}//end outer if
			
			
			List<Long> obj_id_list = new ArrayList<Long>();
			
			for(RelatedObjectData rod : relatedObjectData) {
				obj_id_list.add(rod.getObjectId());
			}
			
			

			
			// Keyed by object id, so a duplicate id keeps the flags of its last entry; the engine
			// receives this map along with the "CF_INTERNAL" name.
			HashMap<Long, JSONObject> annotationMap = new HashMap<Long, JSONObject>();
			for(RelatedObjectData rod : relatedObjectData) {
				JSONObject j = new JSONObject();
				j.put("suppressed", rod.getSuppressed());
				j.put("permanent", rod.getPermanent());
				j.put("detected",rod.getDetected());
				annotationMap.put(rod.getObjectId(), j);
			}
				
				
			// No ids survived the lookup or the filtering, so a result with an empty instancedata
			// array is still appended, letting the caller receive an entry for this type.
			if(0==obj_id_list.size()) {
				if(_logger.isLoggable(Level.FINE))
					_logger.logp(
						Level.FINE,
						CLS,
						methodName,
						"No related objects of type ({0}) found for folio {1}",
						new Object[] {String.valueOf(objType), String.valueOf(folioId)}); 
				LogicalObject lo = LogicalObjectDAO.get(conn, objType);
				
				//If we don't find any objects, construct results
				JSONObject results = new JSONObject();
				results.put("logical_name", lo.getLogicalObjectName());
				results.put("lo_name"     , lo.getLogicalObjectName());
				results.put("lo_cf_base_id", cfBaseType);
				// The table name and the logical name must both resolve in the metadata cache; a
				// miss raises MetadataCacheException, which the catch below stores.
				results.put("base_type"   , metadataCache.getByQI(lo.getTableName()).getMetadata_element_id());
				results.put("lo_type_id"  , metadataCache.getByQI(lo.getLogicalObjectName()).getMetadata_element_id());
				results.put("instancedata", new JSONArray());
				results.put("context_id", contextId);
				results.put("lo_cf_level", LogicalObjectDAO.getObjectTypeLevelByStereotype(conn, lo.getCfObjectStereoType()));
				
				jRet.add(results);
				return;				
			}//end if
			
			
			if(_logger.isLoggable(Level.FINEST)){
				_logger.logp(
					Level.FINEST,
					CLS,
				 methodName,
				 "obj_id_list="+obj_id_list);
			}//end if
				
			
			LogicalObjectEngine lob = new LogicalObjectEngine();
			JSONObject results = new JSONObject();

			// Only the filtered id list is queried, and paging follows startIdx and recCount.
			results = lob.getObjects(conn, metadataCache,
									 cfBaseType, objType,
									 prominence, startIdx, recCount,
									 obj_id_list,"CF_INTERNAL",annotationMap,null, false, "", true, null, false);
		
			
			// A null result from the engine leaves jRet unchanged.
			if(results != null){
				
				// Augmentation runs before the owned flag is updated on the instancedata array,
				// and context_id is set last, just before the append.
				lob.augment(conn, results, cfBaseType, contextId );
				
				JSONArray arrayData = (JSONArray)results.get("instancedata");
				
				LogicalObjectController.updateCfOwnedFlag(conn, arrayData, cfBaseType);
				results.put("context_id", contextId);
				jRet.add(results);
			}
			
			
		}
		catch(SQLException | DAOException | DAOInputException | CFException | MetadataCacheException e) {
		// Only the listed checked exceptions are captured; any runtime exception escapes run
		// without being recorded in exception.
		_logger.logp(Level.SEVERE, CLS, methodName, e.getClass() + ":" + e.getMessage(), e);
			exception = e;
			return;
		}
		finally {
		    // Runs on every exit, including the early return after the empty result, so the
		    // connection always goes back to DBManager.
		    DBManager.returnConnection(conn);
		}
		
	}
	

	/**
	 * Intended to be called after the thread running this worker has completed; it rethrows the
	 * stored failure or returns normally.
	 */
	public void checkException() throws Exception{
		if(exception != null){
			throw exception;
		}
	}
}
