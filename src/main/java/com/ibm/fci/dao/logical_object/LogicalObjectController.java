package com.ibm.fci.dao.logical_object;

import com.ibm.fci.CFConstants;
import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.PropertyTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.PropertyType;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.config.LogicalTypeContextReferenceDAO;
import com.ibm.fci.dao.config.pojo.LogicalTypeContextReferencePOJO;
import com.ibm.fci.dao.data_import.MetadataElementDAO;
import com.ibm.fci.dao.data_import.NotifyDAO;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.entity.EntityDAO;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.logical_object_engine.LogicalObject;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectDefColumn;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectDefTable;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectEngine;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectSearchCriteria;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectUtils;
import com.ibm.fci.dao.logical_object_engine.RedactedFieldHelper;
import com.ibm.fci.dao.metadatacache.MetadataCache;
import com.ibm.fci.dao.metadatacache.MetadataCacheException;
import com.ibm.fci.dao.relevantobject.pojo.RelevantObjectSearchResult;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;

import javax.enterprise.concurrent.ManagedExecutorService;

/**
 * Public methods without a Connection parameter open their own connection with autocommit off and
 * take a metadata read lock. In finally they release the lock, then commit or roll back and return
 * the connection. Methods taking a Connection leave the transaction to the caller.
 */
public class LogicalObjectController {
	
	public static final String COPYRIGHT = "(C) Copyright Example Corp.";
	
	private static final String CLS = LogicalObjectController.class.getName();
	
	private static final String PKG = LogicalObjectController.class.getPackage().getName();

	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);
	
	/**
	 * Operators accepted by validateSearchFields, which upper-cases the given operator first, so
	 * "like" and "in" also pass.
	 */
	public static HashSet<String> validOpsSet = new HashSet<String>(Arrays.asList("<","<=","=","!=",">=",
			">","LIKE", "IN" ));
	
	
	public static JSONArray getLogicalObjectCounts(String[] lobTypes, Long folioId, Long contextId)
			throws DAOException, DAOInputException, MetadataCacheException, CFException {

		String methodName = "getLogicalObjectCounts";

		JSONArray ret = null;

		Connection conn = null;
		MetadataCache metadataCache = null;
		try {

			conn = DBManager.getConnection();
			conn.setAutoCommit(false);

			metadataCache = MetadataCache.getReadInstance();

			ret = getLogicalObjectCounts(conn, metadataCache, lobTypes, folioId, contextId);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			// metadataCache is still null when getConnection or getReadInstance failed, so there
			// is no lock to release.
			if (metadataCache != null) {
				metadataCache.releaseRead();
			}

			// The flag is always true on this read path. The create, edit and clone wrappers pass
			// it only when an id came back.
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}

		return ret;

	}

	private static JSONArray getLogicalObjectCounts(Connection conn, MetadataCache metadataCache, String[] lobTypes,
			Long folioId, Long contextId) throws DAOInputException, MetadataCacheException, DAOException, CFException,
			SQLException {

		String methodName = "getLogicalObjectCounts";
		// The Logical Object Engine handles the generic aspects of
		// logical objects
		LogicalObjectEngine lob = new LogicalObjectEngine();

		JSONArray jRet = new JSONArray();

		// Each entry must be a number; Long.valueOf throws NumberFormatException otherwise, and it
		// is not caught here.
		for (String logicalObjectType : lobTypes) {
			Long logicalObjectTypeId = Long.valueOf(logicalObjectType);

			Long cfBaseType = null;
			/*
			 * Get the logical context reference for this logical type
			 */
			LogicalTypeContextReferencePOJO ltcr = LogicalTypeContextReferenceDAO.getById(conn, logicalObjectTypeId,
					contextId);

			if (ltcr != null) {
				cfBaseType = ltcr.getObject_type_id();
			}

			if (null == cfBaseType) {
				// The error carries the whole type list, not the entry that failed.
				throw new DAOInputException(CFReason.LOGOBJ_INVALID_PARAM, Arrays.toString(lobTypes));
			}
			/*
			 * Searching on the folio id and the base type id will give us the object ids
			 * we need to count the different logical object types at level 1
			 * 
			 * Given all those object ids, we can ask the LOB engine to return these
			 * objects; the lob engine will return us the total number of matching rows. 
			 */
			List<RelatedObjectData> relatedObjectData = getObjectIds(conn, folioId, cfBaseType);

			if (_logger.isLoggable(Level.FINEST)) {
				_logger.logp(Level.FINEST, CLS, methodName, "obj_id_list=" + relatedObjectData);
			}

			/*
			 * If objects list is empty, construct just the (lob_name,count) elements
			 * onto jRet output array.
			 */
			List<Long> objectIdList = new ArrayList<Long>();
			
			JSONObject jobj = new JSONObject();
			
			if (relatedObjectData == null || relatedObjectData.size() == 0) {
				// nothing to do at this point			
			} else {
				
				// Suppressed objects are left out of the count.
				List<RelatedObjectData> filteredlist = new ArrayList<RelatedObjectData>();
				for (RelatedObjectData rod : relatedObjectData) {
					if (rod.getSuppressed() == false) {
						filteredlist.add(rod);
					}	
					
				}
				for (RelatedObjectData rod : filteredlist) {
					objectIdList.add(rod.getObjectId());					
				}
			} 
			
			if (!objectIdList.isEmpty()) {
				// A start of 0 with an effectively unbounded row count makes the engine count
				// every remaining id.
				jobj = lob.getObjects(conn, metadataCache, cfBaseType, logicalObjectTypeId, 1L, 0L, Long.MAX_VALUE-1, objectIdList, null, null, null, true, "", false, null, false);
			}
			else {
				// With no unsuppressed objects the same keys are built by hand with a count of 0,
				// so every requested type still has an entry.
				LogicalObject lo = LogicalObjectDAO.get(conn, logicalObjectTypeId);
				jobj.put("logical_name", lo.getLogicalObjectName());
				jobj.put("lo_name", lo.getLogicalObjectName());
				if (cfBaseType != null) {
					jobj.put("lo_cf_base_id", cfBaseType);
				}
				jobj.put("base_type", metadataCache.getByQI(lo.getTableName()).getMetadata_element_id());
				jobj.put("lo_type_id", metadataCache.getByQI(lo.getLogicalObjectName()).getMetadata_element_id());
				jobj.put("count", 0L);
			}

			jRet.add(jobj);
		}
		
		return jRet;
	}

	/*
	 * Reads the related objects of the given object type from the folio, with
	 * their permanent, suppressed and detected flags.
	 */
	public static List<RelatedObjectData> getObjectIds(Connection conn, Long folio_id, Long cf_obj_type)
			throws DAOException {

		String _method = "getObjectIds";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, _method, new Object[] { conn, folio_id, cf_obj_type });
		}

		ArrayList<RelatedObjectData> dataList = new ArrayList<RelatedObjectData>();
		RelatedObjectData dataElement = null;
		PreparedStatement obj_id_stmt = null;
		ResultSet rs = null;
		String query = "SELECT OBJECT_ID, PERMANENT, SUPPRESSED, DETECTED FROM CFFOLIO.FOLIO_RELATED_OBJECT WHERE FOLIO_ID = ? AND OBJECT_TYPE_ID = ?";
		try {
			_logger.fine(query);
			obj_id_stmt = conn.prepareStatement(query);
			obj_id_stmt.setLong(1, folio_id);
			obj_id_stmt.setLong(2, cf_obj_type);
			rs = obj_id_stmt.executeQuery();
			while (rs.next()) {
				dataElement = new RelatedObjectData();
				dataElement.setObjectId(rs.getLong("OBJECT_ID"));
				dataElement.setPermanent(rs.getBoolean("PERMANENT"));
				dataElement.setSuppressed(rs.getBoolean("SUPPRESSED"));
				dataElement.setDetected(rs.getBoolean("DETECTED"));
				dataList.add(dataElement);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, _method, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(obj_id_stmt);
		}

		_logger.exiting(CLS, _method, dataList);
		return dataList;
	}

	/*
	 **********************************************************************************************************************************************
	 ************************************** getRelevantObjects ********************************************************************************
	 **********************************************************************************************************************************************
	 */

	public static JSONArray getRelevantObjects(Long objType, Long folioId, Long contextId, Long prominence)
			throws DAOException, DAOInputException, MetadataCacheException, CFException {

		String methodName = "getRelevantObjects";

		JSONArray jRet = null;

		Connection conn = null;
		MetadataCache metadataCache = null;
		try {

			conn = DBManager.getConnection();
			conn.setAutoCommit(false);

			metadataCache = MetadataCache.getReadInstance();

			jRet = getRelevantObjects(conn, metadataCache, objType, folioId, contextId, prominence);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			if (metadataCache != null) {
				metadataCache.releaseRead();
			}

			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}

		return jRet;
	}

	/**
	 * For each object of the base type on the folio, a relevant-object search runs. Hits are
	 * grouped by generic type, and the hits of the base type are returned as a single entry.
	 */
	private static JSONArray getRelevantObjects(Connection conn, MetadataCache metadataCache, Long objType,
			Long folioId, Long contextId, Long prominence)
					throws DAOInputException, DAOException, MetadataCacheException, SQLException, CFException {

		String methodName = "getRelevantObjects";

		JSONArray jRet = new JSONArray();

		LogicalTypeContextReferencePOJO ltcr = LogicalTypeContextReferenceDAO.getById(conn, objType, contextId);

		Long cfBaseType = null;
		if (ltcr != null) {
			cfBaseType = ltcr.getObject_type_id();
		}

		// The Logical Object Engine handles the generic aspects of logical
		// objects
		LogicalObjectEngine lob = new LogicalObjectEngine();

		if (null == cfBaseType) {
			throw new DAOInputException(CFReason.LOGOBJ_INVALID_PARAM, "lob_type");
		}
		/*
		 * With the input folio id AND the input logical object type,
		 * we can go after original instant data
		 */
		List<RelatedObjectData> relatedObjectData = getObjectIds(conn, folioId, cfBaseType);
		
		if (_logger.isLoggable(Level.FINEST)) {
			_logger.logp(Level.FINEST, CLS, methodName, "obj_id_list=" + relatedObjectData);
		}
		
		// Record Ids already on the folio so that we don't end up
		// creating a related object back to itself.
		List<Long> related_id_list = new ArrayList<Long>();
		
		// This structure will contain:
		//   {object_type_a -> {id1,id2...}, object_type_b -> {id3}, etc }
		HashMap<Long, List<Long>> baseObjectIdList = new HashMap<Long, List<Long>>();
		
		// Every object id on the folio is recorded, suppressed ones included, so none of them can
		// come back as a relevant object of the same type.
		for (RelatedObjectData data : relatedObjectData) {
			related_id_list.add(data.getObjectId());
		}
		
		// Prebuild a list that maps object_types(ie, Accounts) to their generic 
		// object type (ie, entity)
		Map<String, GenericTypePOJO> typeMap = LogicalObjectUtils.getNetworkSearchObjectTypeNameMap();
		
		// At this point, we have a list of Object types and IDs from
		// the folio_related_object table for this folio and a given
		// logical object type.
		//
		// So now we search for related objects of each of them.
 		for (RelatedObjectData data : relatedObjectData) {
	
			Long relatedId = data.getObjectId();
			
			SearchResponse<RelevantObjectSearchResult> searchResponse = LogicalObjectDAO.relevantObjectSearch(contextId,objType, cfBaseType, relatedId);
			
			/*
			 * The search response object will contain 0 or more RelevantObjectSearchResult records.
			 * 
			 *   each record has two important members:
			 *    a. objectType = insight base type name (ie, entity)
			 *    b. id = object id taken out of the result
			 *    
			 *    
			 *  In order to process these as fast as we can we loop through and
			 *  map unique ids by base type 
			 */
			if ((searchResponse != null) && (searchResponse.getData().size() > 0)) {
				
				for (RelevantObjectSearchResult rosr : searchResponse.getData()) {
					// The result id is parsed from a string, and a non-numeric id throws
					// NumberFormatException here.
					Long resultObjId = Long.valueOf(rosr.getObjectId());
					
					/*
					 * Map the name of the object type (entity, organization)  to a numeric
					 * id so that can build a map on it
					 */
					Long objtype = null;
					String targetTypeStr = rosr.getObjectType();
					if (typeMap.containsKey(targetTypeStr)) {
						objtype = typeMap.get(targetTypeStr).getId();
					}
					else {
						_logger.logp(Level.FINEST, CLS, methodName,"Ignoring unknown targetType={0}", targetTypeStr);
					};
					
					if (objtype == null) {
						// we didn't understand this type...move on.
						continue;
					}
					// If the type of the id matches the requested logical type AND the
					// id is found in the related ids, no point in adding it back in, so skip it.
					if (objtype.equals(cfBaseType)) {
						if (related_id_list.contains(resultObjId)) {
							continue;
						}
					}
					
					/**
					 * treat each type as an individual element
					 */
					List<Long> idlist = baseObjectIdList.get(objtype);
					if (idlist == null) {
						idlist = new ArrayList<Long>();
						idlist.add(Long.valueOf(resultObjId));
					} else {
						if (! idlist.contains(resultObjId)) {
							idlist.add(Long.valueOf(resultObjId));
						}
					}
					
					baseObjectIdList.put(objtype, idlist);
				}
			}
		}
		
		// Only ids mapped to the requested base type are fetched. idList is null when no search
		// result resolved to that type.
		List<Long> idList = baseObjectIdList.get(cfBaseType);
		
		/*
		 * If the number of types we are about to process is zero OR the idlist map
		 * is empty for the type that we care about, 
		 * build up an empty jRet and bail
		 */
		if ((baseObjectIdList.size() == 0) || (idList == null) || (idList.size() == 0)) {
			/*
			 * Start with the instance data information.
			 */
			JSONObject jRetObj = new JSONObject();
			
			/*
			 * Obtain the logical object as well 
			 */
			LogicalObject lo = LogicalObjectDAO.get(conn, objType);
			jRetObj.put("logical_name", lo.getLogicalObjectName());
			jRetObj.put("lo_name", lo.getLogicalObjectName());	
			if (cfBaseType != null) {
				jRetObj.put("lo_cf_base_id", cfBaseType);
			}			
			jRetObj.put("base_type", metadataCache.getByQI(lo.getTableName()).getMetadata_element_id());
			jRetObj.put("lo_type_id", metadataCache.getByQI(lo.getLogicalObjectName()).getMetadata_element_id());			
			
			/* The count of records found is 0*/
			jRetObj.put("count", 0);	
			jRetObj.put("instancedata", new JSONArray());
			jRet.add(jRetObj);
			return jRet;			
		}
		
		if (idList != null)
		{
			// The page is fixed at start 0 and 100 rows. The count put below is the size of the
			// returned array, so it follows the page rather than the number of ids found. For
			// example, 250 matching ids give a count no larger than what fits in the page.
			JSONObject jobj = lob.getObjects(conn, metadataCache, cfBaseType, objType, prominence, 0L, 100L, idList, null, null, null, false, "", true, null, false);
			
			JSONArray instanceArray = (JSONArray) jobj.get("instancedata");
			
			/*
			 * Add/overwrite CF_INTERNAL JSon to have a new empty Json object
			 */
			if (instanceArray != null && instanceArray.size() > 0) {
				for (Object instance : instanceArray) {
					JSONObject jinst = (JSONObject) instance;
					// The engine was called without an annotation key, so an empty CF_INTERNAL is
					// put on each instance. Without it, updateCfOwnedFlag below would find nothing
					// to write cfOwned and cfClone into.
					jinst.put("CF_INTERNAL", new JSONObject());
				
				}
			}
			
			
			Object baseTypeJson = jobj.get("lo_cf_base_id");
			// The engine must store lo_cf_base_id as a Long, otherwise this cast fails.
			Long baseTypeId = baseTypeJson == null? null: (Long)baseTypeJson;
			
			// Augment with details
			if (baseTypeId != null) {
				lob.augment(conn, jobj, baseTypeId, null);
			}
			
			// Update the cf_owned flags
			updateCfOwnedFlag(conn, instanceArray, baseTypeId);
				
			
			// instanceArray is assumed non-null from here on; updateCfOwnedFlag reads its size as
			// well.
			jobj.put("count", (long) instanceArray.size());
			if (jobj != null) {
				jRet.add(jobj);
			}			
		}		
		return jRet;
	}

	/*
	 **********************************************************************************************************************************************
	 ************************************** searchInstanceData ********************************************************************************
	 **********************************************************************************************************************************************
	 */

	
	/**
	 * The search of searchInstanceData below, with the types searched in parallel on the executor
	 * (a LogicalObjectSearchWorker each). The results follow the order of the types.
	 */
	public static JSONObject searchInstanceData(ManagedExecutorService executor, String lobTypeList,
			LogicalObjectSearchCriteria[] searchCriteriaArray, String excludeFoliosCsvList, Long prominence,
			Long startIdx, Long recCount, Long contextId) throws DAOException, DAOInputException,
			MetadataCacheException, CFException {

		String[] obj_type_id_array = lobTypeList.split(",");
		List<Long> obj_type_id_list = new ArrayList<Long>();
		for (int i = 0; i < obj_type_id_array.length; i++) {
			obj_type_id_list.add(Long.valueOf(obj_type_id_array[i]));
		}
		List<LogicalTypeContextReferencePOJO> ltcrs = (contextId != null) ? LogicalTypeContextReferenceDAO.getByContextId(contextId)
				: LogicalTypeContextReferenceDAO.getAllLogicalTypeContextReferences();

		MetadataCache metadataCache = MetadataCache.getReadInstance();
		try {
			List<Runnable> workers = new ArrayList<Runnable>();
			List<JSONArray> parts = new ArrayList<JSONArray>();
			for (Long lobType : obj_type_id_list) {
				JSONArray part = new JSONArray();
				parts.add(part);
				workers.add(new LogicalObjectSearchWorker(metadataCache, ltcrs, searchCriteriaArray, excludeFoliosCsvList,
						prominence, startIdx, recCount, contextId, lobType, part));
			}
			JSONObject jInstanceData = new JSONObject();
			jInstanceData.put("instance", runWorkers(executor, workers, parts));
			return jInstanceData;
		} finally {
			metadataCache.releaseRead();
		}
	}

	/**
	 * Runs the workers on the executor and joins their results in order. The first failure a worker
	 * kept is thrown.
	 */
	private static JSONArray runWorkers(ManagedExecutorService executor, List<Runnable> workers, List<JSONArray> parts)
			throws DAOException, DAOInputException, MetadataCacheException, CFException {
		List<Future<?>> futures = new ArrayList<Future<?>>();
		for (Runnable worker : workers) {
			futures.add(executor.submit(worker));
		}
		awaitAll(futures);
		JSONArray jRet = new JSONArray();
		for (int i = 0; i < workers.size(); i++) {
			try {
				futures.get(i).get();
				if (workers.get(i) instanceof LogicalObjectSearchWorker) {
					((LogicalObjectSearchWorker) workers.get(i)).checkException();
				} else {
					((LogcialObjectFolioDataWorker) workers.get(i)).checkException();
				}
			} catch (DAOException | DAOInputException | MetadataCacheException | CFException e) {
				throw e;
			} catch (SQLException e) {
				throw new DAOException(CFReason.DATABASE_ERROR);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new CFException(CFReason.UNKNOWN_ERROR, e);
			} catch (ExecutionException e) {
				throw new CFException(CFReason.UNKNOWN_ERROR, e.getCause());
			} catch (Exception e) {
				throw new CFException(CFReason.UNKNOWN_ERROR, e);
			}
			jRet.addAll(parts.get(i));
		}
		return jRet;
	}

	/**
	 * Waits until every future has completed, whatever its outcome.
	 */
	private static void awaitAll(List<Future<?>> futures) {
		boolean interrupted = false;
		for (Future<?> future : futures) {
			while (true) {
				try {
					future.get();
					break;
				} catch (InterruptedException e) {
					interrupted = true;
				} catch (ExecutionException | RuntimeException e) {
					break;
				}
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	public static JSONObject searchInstanceData(String lobTypeList,
			LogicalObjectSearchCriteria[] searchCriteriaArray, String excludeFoliosCsvList, Long prominence,
			Long startIdx, Long recCount, Long contextId) throws DAOException, DAOInputException,
			MetadataCacheException, CFException {
		
		String methodName = "searchInstanceData";

		JSONObject jRet = null;

		Connection conn = null;
		MetadataCache metadataCache = null;
		try {

			conn = DBManager.getConnection();
			conn.setAutoCommit(false);

			metadataCache = MetadataCache.getReadInstance();

			jRet = searchInstanceData(conn, metadataCache, lobTypeList, searchCriteriaArray, 
					excludeFoliosCsvList, prominence, startIdx, recCount, contextId);
			
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			if (metadataCache != null) {
				metadataCache.releaseRead();
			}

			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}

		return jRet;
	}
	
	

	private static JSONObject searchInstanceData(Connection conn, MetadataCache metadataCache, String lobTypeList,
			LogicalObjectSearchCriteria[] searchCriteriaArray, String excludeFoliosCsvList, Long prominence,
			Long startIdx, Long recCount, Long contextId) throws DAOInputException, DAOException, MetadataCacheException, SQLException, CFException
	{
		
		String obj_type_id = null;		
		
		// The list is split on commas without trimming. A non-numeric entry makes Long.valueOf
		// throw NumberFormatException, which is not caught here.
		String[] obj_type_id_array = lobTypeList.split(",");		
		List<Long> obj_type_id_list = new ArrayList<Long>();
		for (int i = 0; i < obj_type_id_array.length; i++)
		{
			obj_type_id = obj_type_id_array[i];
			obj_type_id_list.add(Long.valueOf(obj_type_id));
		}
		
		if (_logger.isLoggable(Level.FINEST)) {
			_logger.logp(Level.FINEST, CLS, PKG, "obj_type_list=" + obj_type_id_list);
		}
		
		JSONObject jInstanceData = new JSONObject();
		JSONArray jRet = new JSONArray();
		
		jInstanceData.put("instance", jRet);
		
		for (Long lobType : obj_type_id_list) {
			/*
			 * validate the search parameters, notably field and search field
			 */
			
			MetadataElementPOJO me = metadataCache.getByID(lobType);
			String logicalObjectName = me.getName();
			
			Long cfBaseType = null;
			// Search criteria are checked before any database query for this type.
			validateSearchFields(metadataCache, logicalObjectName, searchCriteriaArray);
			
			List<Long> log_id_list = new ArrayList<Long>();
			
			// With a context, only that context's references are searched. Without one, the first
			// reference for the type across all contexts is used, in the order the DAO returns
			// them.
			if (contextId != null) {
				List<LogicalTypeContextReferencePOJO> ltcrs = LogicalTypeContextReferenceDAO
						.getByContextId(contextId);
				for (LogicalTypeContextReferencePOJO ltcr : ltcrs) {
					if (ltcr.getMetadata_element_id().equals(lobType)) {
						cfBaseType = ltcr.getObject_type_id();
						break;
					}
				}
			}
			else {
				List<LogicalTypeContextReferencePOJO> ltcrs = LogicalTypeContextReferenceDAO
						.getAllLogicalTypeContextReferences();
				for (LogicalTypeContextReferencePOJO ltcr : ltcrs) {
					if (ltcr.getMetadata_element_id().equals(lobType)) {
						cfBaseType = ltcr.getObject_type_id();
						break;
					}
				}				
			}
					
			// excludeFoliosCsvList must not be null, and an empty string means nothing is
			// excluded. Otherwise the base type is required. The ids of that type related to any
			// listed folio are collected and passed with " NOT " to the engine. An object on two
			// listed folios is added twice.
			String negateStr = "";
			if (excludeFoliosCsvList.length() > 0) {
				negateStr = " NOT ";
				if (null == cfBaseType) {
					throw new DAOInputException(CFReason.LOGOBJ_INVALID_PARAM, "lob_type_csv_list");
				}
				String[] folioExcludeStrArray = excludeFoliosCsvList.split(",");
				List<Long> folioExcludeIdArray = new ArrayList<Long>();
				for (int i = 0; i < folioExcludeStrArray.length; i++) {
					folioExcludeIdArray.add(Long.valueOf(folioExcludeStrArray[i]));
				}

				for (Long fid : folioExcludeIdArray) {
					List<RelatedObjectData> rodList = getObjectIds(conn, fid, cfBaseType);
					for (RelatedObjectData rod : rodList) {
						log_id_list.add(rod.getObjectId());
					}
				}
			}

			LogicalObjectEngine lob = new LogicalObjectEngine();
			JSONObject jObj = lob.getObjects(conn, metadataCache, cfBaseType, lobType, prominence,
					startIdx, recCount, log_id_list, null, null, searchCriteriaArray, false, negateStr, true, null, false);
			
			if (jObj != null) {
	            JSONArray instanceArray = (JSONArray) jObj.get("instancedata");
	            
	            if (instanceArray != null && instanceArray.size() > 0) {
	            	int n = instanceArray.size();
	            	for (int idx = 0; idx < n; idx++) {
	            		JSONObject jinst = (JSONObject)instanceArray.get(idx);
	            		jinst.put("CF_INTERNAL", new JSONObject());
	            	}
	            }
	            
	            if (cfBaseType != null) {
	                lob.augment(conn, jObj, cfBaseType, contextId);
	            }
	            jObj.put("context_id", contextId);
	            updateCfOwnedFlag(conn, instanceArray, cfBaseType);
			}			
			// Results stay aligned with the requested types in input order, including a null entry
			// when the engine returns none.
			jRet.add(jObj);
		}

		return jInstanceData;
	}
	
	
	/**
	 * A null or empty criteria array passes. Otherwise each criterion needs a search field that
	 * resolves in the metadata cache, an operator in validOpsSet compared in upper case, and a
	 * non-null value. The first failing criterion throws.
	 */
	private static void validateSearchFields(MetadataCache metadataCache, String loName, LogicalObjectSearchCriteria[] sca) 
			throws CFException {
		if(sca == null || sca.length == 0) {
			return;
		}
		
		for(int idx=0; idx < sca.length; idx++) {
			LogicalObjectSearchCriteria losc = sca[idx];
			
			try {
				metadataCache.getByQI(losc.getSearchField());
			}
			catch(MetadataCacheException ex) {
				throw new CFException(CFReason.LOGOBJ_INV_SEARCH_FIELD, losc.getSearchField(), loName);				
			}
			
			if(!validOpsSet.contains(losc.getSearchOp().toUpperCase())) {
				throw new CFException(CFReason.LOGOBJ_INV_SEARCH_OPER, losc.getSearchOp(), validOpsSet);				
			}
			
			if(losc.getSearchValue() == null) {				
				throw new CFException(CFReason.LOGOBJ_INV_SEARCH_VALUE);				
			}					
		}		
	}	
	
	
	/*
	 **********************************************************************************************************************************************
	 ************************************** clone Instance ********************************************************************************
	 **********************************************************************************************************************************************
	 */
	public static Long cloneInstance(Long lobType, Long objectId) throws DAOException,
			DAOInputException, MetadataCacheException, CFException {

		String methodName = "cloneInstance";

		Long returnId = null;

		Connection conn = null;
		MetadataCache metadataCache = null;
		try {

			conn = DBManager.getConnection();
			conn.setAutoCommit(false);

			metadataCache = MetadataCache.getReadInstance();

			returnId = cloneInstance(conn, metadataCache, lobType, objectId);

		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			if (metadataCache != null) {
				metadataCache.releaseRead();
			}

			// Commits only when a clone id came back. A failure leaves returnId null and rolls
			// back the clone together with its ownership row.
			DBManager.commitOrRollback(conn, returnId != null? true: false);
			DBManager.returnConnection(conn);
		}

		return returnId;
	}

	/**
	 * The clone is always recorded as CF owned under the logical object's stereotype.
	 */
	private static Long cloneInstance(Connection conn,
			MetadataCache metadataCache, Long loType, Long objectId) throws DAOInputException, DAOException, MetadataCacheException, SQLException, CFException{
		
		
		LogicalObjectEngine lob = new LogicalObjectEngine();
		
		Long returnId = lob.cloneInstanceData(conn, loType, objectId, metadataCache);
		LogicalObject lo = LogicalObjectDAO.get(loType);		
		
		CfOwnedDAO.insert(conn, returnId,lo.getCfObjectStereoType());
		
		return returnId;
	}
	
	
	/*
	 **********************************************************************************************************************************************
	 ************************************** edit Instance ********************************************************************************
	 **********************************************************************************************************************************************
	 */
	
	public static Long editInstance(Long lobType, JSONObject data)
			throws DAOException, DAOInputException, MetadataCacheException, CFException {

		String methodName = "editInstance";
		Connection conn = null;
		MetadataCache metadataCache = null;
		Long returnId = null;
		try {
			
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			
			metadataCache = MetadataCache.getReadInstance();

			returnId = editInstance(conn, metadataCache, lobType, data);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			if (metadataCache != null) {
				metadataCache.releaseRead();
			}

			// Commits only when an id came back, so a rejected edit rolls back.
			DBManager.commitOrRollback(conn, returnId != null? true: false);
			DBManager.returnConnection(conn);
		}

		return returnId;
	}
	
	
	
	/**
	 * The caller owns the connection and its transaction. Only the metadata read lock is taken and
	 * released here.
	 */
	public static Long editInstance(Connection conn, String lobName, JSONObject data, boolean overrideCfowned, boolean doNotify)
			throws DAOException, DAOInputException, MetadataCacheException, CFException {

		String methodName = "editInstance";
		MetadataCache metadataCache = null;
		Long returnId = null;
		try {

			metadataCache = MetadataCache.getReadInstance();
			MetadataElementPOJO me = metadataCache.getByQI(lobName);
			Long typeId = me.getMetadata_element_id();
			returnId = editInstance(conn, metadataCache, typeId, data, overrideCfowned, doNotify);

		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			if (metadataCache != null) {
				metadataCache.releaseRead();
			}
		}

		return returnId;
	}
	
	


	private static Long editInstance(Connection conn,
			MetadataCache metadataCache, Long loType, JSONObject data) throws DAOInputException, DAOException, MetadataCacheException, SQLException, CFException {
		return editInstance(conn, metadataCache, loType, data, false, true);
	}

	/**
	 * Checks run in this order: logical system id, logical_analytic or logical_ui element type,
	 * OBJECT_ID present, at least one non-null field at precedence above zero, then CF ownership.
	 * Any failure throws before processInstanceData changes data.
	 */
	private static Long editInstance(Connection conn,
			MetadataCache metadataCache, Long loType, JSONObject data, boolean overrideCfowned, boolean doNotify) throws DAOInputException, DAOException, MetadataCacheException, SQLException, CFException {
		
		MetadataElementPOJO mep = metadataCache.getByID(loType);		

		if (mep.getSystem_id() != CFConstants.LOGICAL_TYPE_SYS_ID)
		{
			throw new DAOInputException(CFReason.LOGOBJ_INVALID_ID,loType);
		}
		
		GenericTypePOJO cfAnalyticType = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.METADATA_ELEMENT_TYPE, "logical_analytic");
		GenericTypePOJO cfUiType = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.METADATA_ELEMENT_TYPE, "logical_ui");
		
		if (cfAnalyticType == null || cfUiType == null) {
			throw new DAOException(CFReason.UNKNOWN_ERROR, "unable to lookup logical_analytic or logical_ui");
		}		
		
		if (mep.getMetadata_element_type().getId().equals(cfAnalyticType.getId()) == false
					&&
				mep.getMetadata_element_type().getId().equals(cfUiType.getId()) == false) {
				throw new DAOInputException(CFReason.LOGOBJ_INVALID_ID,loType);
		}
		
		// OBJECT_ID must convert to a Long. A missing or unconvertible value is reported as an
		// invalid field.
		Long objectId = LogicalObjectUtils.convertToLong(data.get("OBJECT_ID"));
		
		if (objectId == null) {
			throw new CFException(CFReason.LOGOBJ_CREATE_INV_FIELD, "OBJECT_ID");
		}
		
		/*
		 * Now, with a logical object position, we can check the data
		 * 
		 * Editing is allowed if and only if  we have at least ONE NON-NULL VALUE in the dataset 
		 * for a field which is at CF-accepted precedence greater than zero.
		 * 
		 * A couple scenarios:
		 * 	A. we have only one table; then the input data _must_ be non-null
		 *  B. we have more than one table; at least one of the tables that is _NOT_ at zero 
		 *     precedence, must have one non-null value.
		 */
		
		LogicalObject lo = LogicalObjectDAO.get(loType);
		if (! LogicalObjectUtils.hasAtLeastOneFieldAtPrecedenceGT0(data, lo)) {
			throw new CFException(CFReason.LOGOBJ_EMPTY_INPUT_DATA, new Object[0]);
		}
		
		// The Logical Object Engine handles the generic aspects of
		// logical objects
		LogicalObjectEngine lob = new LogicalObjectEngine();
		
		/*
		 *  Get the existing data, which is handed to the engine along with the new data
		 */
		JSONObject existingData = lob.getSingleObjectInstanceDataOptionallyIncludeChildren(conn, metadataCache, loType, Long.valueOf(99L), objectId, null, true, null, true);
		
		/*
		 * Additional check to make sure the object is CF' owned 
		 */
		if (! overrideCfowned && ! CfOwnedDAO.isCfOwned(conn, BigInteger.valueOf(objectId) , lo.getCfObjectStereoType())) {
			throw new CFException(CFReason.LOGOBJ_EDIT_NOT_CF_OWNED, String.valueOf(loType), String.valueOf(objectId));
		}

		/*
		 * Okay...the instance data passes muster in terms of the fields submitted, 
		 * call the LOB engine to edit the record on the logicalobject type 
		 */
		Long returnId = lob.processInstanceData(conn, metadataCache, lo, data, existingData);
		
		/*
		 * Put stuff on the input queue
		 */
		if (doNotify) {
			// The queue entry is written on the same connection, so it is committed or rolled back
			// with the edit.
			NotifyDAO.putLevelOneObjectToAnalysisReqQueue(conn, returnId, lo.getCfObjectStereoType());
		}
		return returnId;			
	}

	/*
	 **********************************************************************************************************************************************
	 ************************************** create Instance ********************************************************************************
	 **********************************************************************************************************************************************
	 */
	
	public static Long createInstance(Connection conn, String lobName, JSONObject data, boolean cfOwned, boolean doNotify) throws DAOException, DAOInputException, MetadataCacheException, CFException {

		String methodName = "createInstance";
		MetadataCache metadataCache = null;
		Long returnId = null;
		try {
			metadataCache = MetadataCache.getReadInstance();
			
			MetadataElementPOJO me = metadataCache.getByQI(lobName);
			Long typeId = me.getMetadata_element_id();
			returnId = createInstance(conn, metadataCache, typeId, data, cfOwned, doNotify);

		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			if (metadataCache != null) {
				metadataCache.releaseRead();
			}
		}

		return returnId;
	}
	
	
	
			
	public static Long createInstance(Long lobType, JSONObject data)
			throws DAOException, DAOInputException, MetadataCacheException, CFException {

		String methodName = "createInstance";
		Connection conn = null;
		MetadataCache metadataCache = null;
		Long returnId = null;
		try {

			
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);

			metadataCache = MetadataCache.getReadInstance();

			returnId = createInstance(conn, metadataCache, lobType, data);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			if (metadataCache != null) {
				metadataCache.releaseRead();
			}

			// Commits only when an id came back. Any exception leaves returnId null and rolls
			// back.
			DBManager.commitOrRollback(conn, returnId != null? true: false);
			DBManager.returnConnection(conn);
		}

		return returnId;
	}



	private static Long createInstance(Connection conn,
			MetadataCache metadataCache, Long loType, JSONObject data) throws DAOInputException, DAOException, MetadataCacheException, SQLException, CFException {
		return createInstance(conn, metadataCache, loType, data, true, true);
	}
	
	/**
	 * Creation needs the same logical system id and element type as editing, plus a creatable type
	 * and at least one non-null value anywhere in the data. Edit instead demands a non-null value
	 * at precedence above zero.
	 */
	private static Long createInstance(Connection conn,
			MetadataCache metadataCache, Long loType, JSONObject data, boolean cfOwned, boolean doNotify) throws DAOInputException, DAOException, MetadataCacheException, SQLException, CFException {
		
		MetadataElementPOJO mep = metadataCache.getByID(loType);		

		if (mep.getSystem_id() != CFConstants.LOGICAL_TYPE_SYS_ID)
		{
			throw new DAOInputException(CFReason.LOGOBJ_INVALID_ID,loType);
		}
		
		GenericTypePOJO cfAnalyticType = GenericTypeDAO.getByStereotype(StereotypeLookupType.METADATA_ELEMENT_TYPE, "logical_analytic");
		GenericTypePOJO cfUiType = GenericTypeDAO.getByStereotype(StereotypeLookupType.METADATA_ELEMENT_TYPE, "logical_ui");
		
		if (cfAnalyticType == null || cfUiType == null) {
			throw new DAOException(CFReason.UNKNOWN_ERROR, "unable to lookup logical_analytic or logical_ui");
		}
		
		
		if (mep.getMetadata_element_type().getId().equals(cfAnalyticType.getId()) == false
				&&
			mep.getMetadata_element_type().getId().equals(cfUiType.getId()) == false) {
			throw new DAOInputException(CFReason.LOGOBJ_INVALID_ID,loType);
		}
		
		LogicalObject lo = LogicalObjectDAO.get(loType);
		
		/*
		 * Check if this LO type is marked as creatable
		 */
		if (lo.getIsCreatable() == false) {
			throw new CFException(CFReason.LOGOBJ_NOT_CREATABLE, lo.getLogicalObjectName());
		}
		
		
		/*
		 * Check to make sure that we HAVE at least ONE non-NULL value in the JSonData;
		 * 
		 * If EVERY value is NULL, fail out.
		 */
		if (LogicalObjectUtils.jsonOnlyHasNullValues(data)) {
			throw new CFException(CFReason.LOGOBJ_EMPTY_INPUT_DATA, lo.getLogicalObjectName());
		}
						
		/* 
		 * The Logical Object Engine handles the generic aspects of logical
		 * objects
		 */
		LogicalObjectEngine lob = new LogicalObjectEngine();

		/*
		 * Okay...the instance data passes muster in terms of the fields submitted, call the LOB engine to add a
		 * new record on the logicalobject type 
		 */
		Long returnId = lob.processInstanceData(conn, metadataCache, lo, data, null);
		
		/*
		 * lob.processInstanceData HAS to return a record id, so signal an internal error 
		 * if we get a null value
		 */
		if ((returnId == null) ) {
			// Ownership and notification need a record id, so a null id stops here before either
			// is written.
			throw new CFException(CFReason.LOGOBJ_DEF_NO_OUTPUT, lo.getLogicalObjectName());
		}
		
		/*
		 * Add CF' Ownership information
		 */
		if (cfOwned) {
			// Ownership is recorded on the caller's connection, in the same transaction as the
			// insert.
			CfOwnedDAO.insert(conn, returnId,lo.getCfObjectStereoType());
		}
		
		/*
		 * Put stuff on the input queue
		 */
		if (doNotify) {
			NotifyDAO.putLevelOneObjectToAnalysisReqQueue(conn, returnId, lo.getCfObjectStereoType());
		}
		
		return returnId;
			
		
	}

	
	/*
	 **********************************************************************************************************************************************
	 ************************************** get Instance Data from logical type And Folio id ********************************************************************************
	 **********************************************************************************************************************************************
	 */
	
	/**
	 * The folio instance data of getFolioInstanceData below, with the types read in parallel on the
	 * executor (a LogcialObjectFolioDataWorker each). The results follow the order of the types.
	 */
	public static JSONObject getFolioInstanceData(ManagedExecutorService executor, String objTypeList, Long folioId, Long contextId,
			String suppressedParam, Long prominence, Long startIdx, Long recCount) throws DAOException,
			DAOInputException, MetadataCacheException, CFException {

		String[] obj_type_id_array = objTypeList.split(",");
		List<Long> obj_type_id_list = new ArrayList<Long>();
		try {
			for (int i = 0; i < obj_type_id_array.length; i++) {
				obj_type_id_list.add(Long.valueOf(obj_type_id_array[i]));
			}
		} catch (NumberFormatException nfe) {
			throw new CFException(CFReason.LOGOBJ_INVALID_PARAM, "lob_type_csv_list");
		}

		MetadataCache metadataCache = MetadataCache.getReadInstance();
		try {
			List<Runnable> workers = new ArrayList<Runnable>();
			List<JSONArray> parts = new ArrayList<JSONArray>();
			for (Long objType : obj_type_id_list) {
				JSONArray part = new JSONArray();
				parts.add(part);
				workers.add(new LogcialObjectFolioDataWorker(metadataCache, folioId, contextId, suppressedParam, prominence,
						startIdx, recCount, part, objType));
			}
			JSONObject jInstanceData = new JSONObject();
			jInstanceData.put("instance", runWorkers(executor, workers, parts));
			return jInstanceData;
		} finally {
			metadataCache.releaseRead();
		}
	}

	public static JSONObject getFolioInstanceData(String objTypeList, Long folioId, Long contextId, 
			String suppressedParam,	Long prominence, Long startIdx, Long recCount, boolean showRedacted) throws DAOException,
			DAOInputException, MetadataCacheException, CFException {

		String methodName = "getFolioInstanceData";

		JSONObject jRet = null;

		Connection conn = null;
		MetadataCache metadataCache = null;
		try {

			conn = DBManager.getConnection();
			conn.setAutoCommit(false);

			metadataCache = MetadataCache.getReadInstance();

			jRet = getFolioInstanceData(conn, metadataCache, objTypeList, folioId, contextId, suppressedParam, 
					prominence, startIdx, recCount, showRedacted);
			
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			if (metadataCache != null) {
				metadataCache.releaseRead();
			}

			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}

		return jRet;
	}



	private static JSONObject getFolioInstanceData(Connection conn,
			MetadataCache metadataCache, String objTypeList, Long folioId, Long contextId, 
			String suppressedParam, Long prominence, Long startIdx, Long recCount, boolean showRedacted)
			throws DAOException, DAOInputException, MetadataCacheException, CFException, SQLException {
		
		String methodName = "getFolioInstanceData";
		Long cfBaseType = null;
		// The list is split on commas without trimming, so " 12" fails to parse and is reported as
		// an invalid lob_type_csv_list.
		String[] obj_type_id_array = objTypeList.split(",");		
		List<Long> obj_type_id_list = new ArrayList<Long>();
		
		try
		{
			for (int i = 0; i < obj_type_id_array.length; i++)
		    {
		    	obj_type_id_list.add(Long.valueOf(obj_type_id_array[i]));
		    }
			
			if (_logger.isLoggable(Level.FINEST)) {
				_logger.logp(Level.FINEST, CLS, PKG, "obj_type_list=" + obj_type_id_list);
			}
		}
		catch(NumberFormatException nfe)
		{
			throw new CFException(CFReason.LOGOBJ_INVALID_PARAM, "lob_type_csv_list");		
		}
					
		
		JSONObject jInstanceData = new JSONObject();
		JSONArray jRet = new JSONArray();
		
		jInstanceData.put("instance", jRet);
	
		for (Long objType: obj_type_id_list) {
			cfBaseType = null;
			
			/*
			 * From the context references, find the CF base type
			 * for this logical type
			 */
			List<LogicalTypeContextReferencePOJO> ltcrs =  LogicalTypeContextReferenceDAO.getByContextId(conn, contextId);	
			for (LogicalTypeContextReferencePOJO ltcr : ltcrs) {
				if (ltcr.getMetadata_element_id().equals(objType)) {
					cfBaseType = ltcr.getObject_type_id();
					break;
				}
			}

			if (null == cfBaseType) {
				throw new DAOInputException(CFReason.LOGOBJ_UNABLE_TO_LOCATE_BASETYPE,
						String.valueOf(contextId), String.valueOf(objType));
			}	

			List<RelatedObjectData> relatedObjectData = getObjectIds(conn, folioId, cfBaseType);			
			
			if (_logger.isLoggable(Level.FINEST)) {
				_logger.logp(Level.FINEST, CLS, methodName, "obj_id_list=" + relatedObjectData);
			}
			
			/* filter by param values either"na" or "true" or "false" */
			if (! "na".equals(suppressedParam)) {
				// The lowered value is written back, so later loop iterations compare the lowered
				// form.
				suppressedParam = suppressedParam.toLowerCase();
				if ("true".equals(suppressedParam) || "false".equals(suppressedParam)) {
					List<RelatedObjectData> unfilteredList = relatedObjectData;
					relatedObjectData = new ArrayList<RelatedObjectData>();
					for (RelatedObjectData r : unfilteredList){
						if (r.getSuppressed() == null || r.getDetected() == null) {
							if (_logger.isLoggable(Level.FINER)){
								_logger.logp(Level.FINER, CLS, methodName, "ignoring object id=" + r.getObjectId() + ", suppress=" +
										r.getSuppressed() + ", detected=" + r.getDetected());
							}
							continue;
						}
						boolean suppressed = new Boolean(suppressedParam);
						if (r.getSuppressed().booleanValue() == suppressed ) {
								relatedObjectData.add(r);
						}
					}
				}
				else {
					_logger.logp(Level.SEVERE, CLS, methodName, "Ignoring Invalid parameter values suppressed="
							+ suppressedParam);
				}
			}
			else if (! "na".equals(suppressedParam)) {
				_logger.logp(Level.SEVERE, CLS, methodName, "Must set both detected/suppressed parameters if set either. "
						+ "Ignoring them.  Param with value (na) is missing - Values were:" + "suppressed="
						+ suppressedParam);
			}
			
			/*
			 * Get the list of the just the object Ids from list
			 */ 
			List<Long> obj_id_list = new ArrayList<Long>();
			for (RelatedObjectData rod : relatedObjectData) {
				obj_id_list.add(rod.getObjectId());
			}
				 			
			
			/*
			 * Turn the list into a hashmap which maps the object Id to the suppress, permanent
			 * and detected flags
			 */
			HashMap<Long, JSONObject> annotationMap = new HashMap<Long, JSONObject>();
			for (RelatedObjectData rod : relatedObjectData) {
				JSONObject j = new JSONObject();
				j.put("suppressed", rod.getSuppressed());
				j.put("permanent",  rod.getPermanent());
				j.put ("detected", rod.getDetected());
				annotationMap.put(rod.getObjectId(), j);
			}
				
			// With no related objects of this type, a stub entry is returned with an empty
			// instancedata array. Only this branch adds lo_cf_level.
			if (obj_id_list.size() == 0) {
				if (_logger.isLoggable(Level.FINE)) {
					_logger.logp(Level.FINE, CLS, methodName,"No related objects of type ({0}) found for folio {1}", 
												new Object[] {String.valueOf(objType), String.valueOf(folioId)});
				}
				LogicalObject lo = LogicalObjectDAO.get(conn, objType);
				JSONObject results = new JSONObject();
			
				results.put("logical_name", lo.getLogicalObjectName());
				results.put("lo_name", lo.getLogicalObjectName());	
				results.put("lo_cf_base_id", cfBaseType);
				results.put("base_type", metadataCache.getByQI(lo.getTableName()).getMetadata_element_id());
				results.put("lo_type_id", metadataCache.getByQI(lo.getLogicalObjectName()).getMetadata_element_id());
				/*
				 * Add an empty array member so that UI code doesn't break.
				 */
				results.put("instancedata", new JSONArray());
				results.put("context_id", contextId);
				results.put("lo_cf_level", LogicalObjectDAO.getObjectTypeLevelByStereotype(conn, lo.getCfObjectStereoType()));
				jRet.add(results);			
			}
			else {
				
				if (_logger.isLoggable(Level.FINEST)) {
					_logger.logp(Level.FINEST, CLS, PKG, "obj_id_list=" + obj_id_list);
				}

				LogicalObjectEngine lob = new LogicalObjectEngine();
				JSONObject results = new JSONObject();
				results = lob.getObjects(conn, metadataCache, cfBaseType, objType, prominence, startIdx, recCount, obj_id_list, "CF_INTERNAL", annotationMap, null, false, "", true, null, showRedacted);

				if (results!= null) {
		            lob.augment(conn, results, cfBaseType, contextId);
		            JSONArray arrayData = (JSONArray)results.get("instancedata");
		            updateCfOwnedFlag(conn, arrayData, cfBaseType);
		            results.put("context_id", contextId);
		            jRet.add(results);
	            }					
			}
		}
		return jInstanceData;

	}
	
	
	
	/*
	 **********************************************************************************************************************************************
	 ************************************** get Metadata Information ********************************************************************************
	 **********************************************************************************************************************************************
	 */
	
	
	public static Collection<MetadataElementPOJO> getMetadata(Long contextId)
			throws DAOException, DAOInputException, MetadataCacheException, CFException {

		String methodName = "getMetadata";

		Collection<MetadataElementPOJO> ret = null;

		Connection conn = null;
		MetadataCache metadataCache = null;
		try {

			conn = DBManager.getConnection();
			conn.setAutoCommit(false);

			metadataCache = MetadataCache.getReadInstance();

			ret = getMetadata(conn, metadataCache, contextId);

		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			if (metadataCache != null) {
				metadataCache.releaseRead();
			}

			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}

		return ret;
	}
	
	

	/**
	 * Children are visited first, then the focal element's children, then the element itself. A
	 * logical-type element with the enum datatype and a focal element gets the focal element's
	 * qualified identifier as its enum table.
	 */
	private static void recurseThruSettingStereotypeTable(
			Collection<MetadataElementPOJO> mepList,
			
			Long enumDataType,
			MetadataCache metadataCache) throws MetadataCacheException {
		for(MetadataElementPOJO mep : mepList) {
			if(mep.hasChildren()) {
				recurseThruSettingStereotypeTable(mep.getChildren(), enumDataType, metadataCache);
			}
			
			if(mep.getFocal_element()!=null && mep.getFocal_element().getChildren() != null) {
				recurseThruSettingStereotypeTable(mep.getFocal_element().getChildren(), enumDataType, metadataCache);
			}
			
			if(
					mep.getSystem_id().equals(CFConstants.LOGICAL_TYPE_SYS_ID) == true && 
					mep.getMetadata_element_datatype() != null  &&
					mep.getMetadata_element_datatype().getId().equals(enumDataType) == true &&
					mep.getFocal_element() != null
			) 
			{
				MetadataElementPOJO focalMep = metadataCache.getByID(mep.getFocal_element().getMetadata_element_id());
				mep.setEnumTable(focalMep.getQualified_identifier());
			}
			
		} // for
	}
	

	/**
	 * Runs the given SQL on its own connection and returns the first column of the first row. It
	 * returns null when there is no row or when a SQL or DAO error was logged. A NULL value in
	 * that column reads as 0 through getLong.
	 */
	private static Long execSelector(String selectorClause) {
		String _method = "execSelector";
		
		Long lret = null;
		PreparedStatement ps = null;
		Connection conn = null;
		ResultSet rs = null;
		try {
			conn = DBManager.getConnection();
			ps = conn.prepareStatement(selectorClause);
			rs = ps.executeQuery();
			if(rs.next())
			{
				lret = rs.getLong(1);
			}
		} catch (SQLException e) {
			_logger.logp(Level.SEVERE, CLS, "execSelector", "SQL failure exec'ing selector=" + selectorClause + ", error=" + e.getLocalizedMessage());
			return lret;
		}
		catch( DAOException e) {
			_logger.logp(Level.SEVERE, CLS, "execSelector", "DAO failure exec'ing selector=" + selectorClause + ", error=" + e.getLocalizedMessage());
			return lret;			
		}

		finally {
			if(ps != null) {
				DBManager.close(ps);
			}
			if (rs != null) {
				DBManager.close(rs);
			}
			if(conn != null){
				DBManager.returnConnection(conn);
			}				
		}
		return lret;
	}
	
	/**
	 * Children are visited before the element itself. Each element whose name equals the column's
	 * logical field gets the type's enum table and the enum datatype.
	 */
	private static void iterateDownThruLoMetadataForMatchOnField(boolean stop, GenericTypePOJO gtp, MetadataElementPOJO loMep, LogicalObjectDefColumn lodc) throws DAOException {
		
		if(stop) {
			return;
		}

		if(loMep.getChildren() != null) {
			for(MetadataElementPOJO mep : loMep.getChildren()) {
				iterateDownThruLoMetadataForMatchOnField(stop, gtp, mep, lodc);
			}
		}
		
		/*
		 * If the element name matches the logical field, we have
		 * found the element to mark as an 'enum'
		 */
		if(loMep.getName().equals(lodc.getLogicalField())) {
			loMep.setEnumTable(gtp.getEnumTableName());
			loMep.setMetadata_element_datatype(GenericTypeDAO.getByStereotype(StereotypeLookupType.METADATA_ELEMENT_DATATYPE, "enum"));		
			stop = true;
		}
	}
	
	/**
	 * Linked tables are processed depth first before this table. Returning at the selector, focal
	 * or VALUE checks ends the whole call, not just the current property type.
	 */
	private static void recurseAcrossTable(LogicalObjectDefTable lodt, MetadataElementPOJO loMep, MetadataCache metadataCache) throws MetadataCacheException {
		String _method = "recurseAcrossTable";
		
		for(LogicalObjectDefTable innerLodt : lodt.getLinkedTable()) {
			recurseAcrossTable(innerLodt, loMep, metadataCache);
		}
		
		/*
		 * Look for the selector column  in the logical object.
		 * If it is there,
		 * 	1. find the focal element...
		 */
		
		
		for(PropertyType pt : PropertyType.values()) {
			/*
			 * PHASE I:  Find the dbcolumn element & its parent, the dbtable element.
			 * 
			 * If the column is  null, no go.
			 * If the column does NOT have a focal element, no go.
			 * 
			 */
			if(pt.getTableName().equalsIgnoreCase(lodt.getTableName()) == false) {
				continue;
			}
			
			if(lodt.getSelectorColumnId() == null) {
				// nothing to do
				return;
			}
			MetadataElementPOJO mepSelector = metadataCache.getByQI(lodt.getTableName() + "." + lodt.getSelectorColumnId()); 
			if(mepSelector.getFocal_element() == null) {
				return;
			}
			
			MetadataElementPOJO mepTypeTable = mepSelector.getFocal_element();
			/*
			 * PHASE II; exec the selector SQL; the goal here is to find the 
			 * ID the property  is set to
			 * 
			 * If query returns a null result set,  bail right now
			 * 
			 * if result set is not null, then for iterate thru all GenericTypes, sniff out
			 * property type whose id corresponds to this successful result
			 * 
			 */
			Long typeId = execSelector(lodt.getSelectorClause());
			if(typeId == null) {
				if (_logger.isLoggable(Level.FINER))
					_logger.logp(Level.FINER, CLS, _method, "Unable to locate match for selectorClause={0}", lodt.getSelectorClause());
				continue;
			}
			
			// this is the name of the table for this selector column
			String typeTable = mepTypeTable.getParent_element().getQualified_identifier();			
			
			/*
			 * PHASE III: For each StereotypeLookupType on this table, look up the
			 * property type with the selected id
			 */
			for(StereotypeLookupType slt : StereotypeLookupType.values()) {
				// if this is not the table we are looking for
				if(slt.getTable().equalsIgnoreCase(typeTable) == false) {
					continue;
				}
				// A connection is taken per matching lookup table and returned in finally, which
				// also runs on the continue below. DAO and SQL errors are logged and the loop goes
				// on.
				Connection conn = null;
				try {
					conn = DBManager.getConnection();
					GenericTypePOJO gtp = PropertyTypeDAO.get(conn, null, slt, typeId);
					if(gtp != null) {
						// if this GenericTypePOJO does Not have an enum or an enum table name, bail
						if(		
								("enum".equals(gtp.getForm()) == false) ||
								(gtp.getEnumTableName() == null)
						) { continue; }
						
						/*
						 * We're good to go; at this point we want to hone in on the value column in the
						 * logical object  definition table
						 */
						for(LogicalObjectDefColumn lodc : lodt.getColumns()) {
							// Only the first column whose physical field is VALUE is used.
							if("VALUE".equalsIgnoreCase(lodc.getPhysicalField())) {
								/*
								 * With the found gtp and lodt, we can iterate downward thru the
								 * Logical Object structure looking for a field name match
								 */
								iterateDownThruLoMetadataForMatchOnField(false, gtp, loMep, lodc);
								return;
							}
						}
					};
				}
				catch(DAOException e) {
					_logger.logp(Level.SEVERE,CLS, _method, "DAO exception on StereoTypeLookup("+typeTable +"), msg=" + e.getLocalizedMessage());
				}
				catch(SQLException e) {
					_logger.logp(Level.SEVERE,CLS, _method, "SQL exception on StereoTypeLookup("+typeTable +"), msg=" + e.getLocalizedMessage());					
				}
				finally {
					DBManager.returnConnection(conn);
				}				
			}			
		}
	}
	
	/*
	 * Arguments: mep is Logical Object element; metadatacache
	 */
	private static void iterateOverLO(MetadataElementPOJO loMep, MetadataCache metadataCache) throws MetadataCacheException {
	
		LogicalObject lo = metadataCache.getLoByID(loMep.getMetadata_element_id());
		
		for(LogicalObjectDefTable lodt : lo.getDefinition().getJoinedTables()) {
		
			recurseAcrossTable(lodt, loMep, metadataCache);
		}
	}
	
	private static void updateForCustomProperties(ArrayList<MetadataElementPOJO> mepList, Long tableType, MetadataCache metadataCache) throws MetadataCacheException {
		
		for(MetadataElementPOJO mep : mepList) {
			iterateOverLO(mep, metadataCache);
		}
	}

	
	/**
	 * Root elements for the context are loaded first. Enum tables are then filled in from focal
	 * elements, and then from custom property types.
	 */
	private static Collection<MetadataElementPOJO> getMetadata(Connection conn, MetadataCache metadataCache, Long contextId) throws DAOException, DAOInputException, MetadataCacheException, CFException {

		String methodName = "getMetadata";
		
		/*
		 * Get all root elements of the tree given the context id.
		 * 
		 * This will retrieve basically the objects/attributes
		 */
		ArrayList<MetadataElementPOJO>retList = new ArrayList<MetadataElementPOJO>();
		Collection<Long> me = MetadataElementDAO.getRootMetadataElementIdsByContext(conn, contextId);
		
		for(Long mid : me) {
			retList.add(metadataCache.getByID(mid));
		}
		// now recurse thru retList structure setting properties on the leaf elements which have a  a codeset	
		GenericTypePOJO enumType = GenericTypeDAO.getByStereotype(StereotypeLookupType.METADATA_ELEMENT_DATATYPE, "enum");
		if (enumType != null) {
			recurseThruSettingStereotypeTable(retList, enumType.getId(), metadataCache);	
		}
		
		GenericTypePOJO tableType = GenericTypeDAO.getByStereotype(StereotypeLookupType.METADATA_ELEMENT_TYPE, "dbtable");
		if (tableType != null) {
			updateForCustomProperties(retList,tableType.getId(), metadataCache);
		}
		
		if (_logger.isLoggable(Level.FINEST)) {
			_logger.exiting(CLS, methodName, retList);
		}
		
		return retList;		
	}
	
	
	/*
	 **********************************************************************************************************************************************
	 ************************************** Get Instance Data ********************************************************************************
	 **********************************************************************************************************************************************
	 */
	
	/*
	 * This is a slightly different form of getInstanceData (below),in that it has a specific
	 * field list of columnids to get back.  This is used under circumstances like the one
	 * for redaction, or for response where an I/O operation is being used to edit back a 
	 * json instance.
	 */
	public static JSONObject getInstanceField(Long objType, Long objId, List<Long> fieldList) throws DAOException, DAOInputException, MetadataCacheException, CFException {
		String methodName = "getInstanceData";
		Connection conn = null;
		MetadataCache metadataCache = null;
		try {
			
			metadataCache = MetadataCache.getReadInstance(CFConstants.LOGICAL_TYPE_SYS_ID);
			metadataCache.getByID(objType);
			
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			
			// Create a new empty annotation map so that getObjects will sniff out CF's internal annotations
			HashMap<Long, JSONObject> annotationMap = new HashMap<Long, JSONObject>();
			
			// The Logical Object Engine handles the generic aspects of logical
			// objects
			LogicalObjectEngine lob = new LogicalObjectEngine();
			
			ArrayList<Long> log_id_list = new ArrayList<Long>();
			log_id_list.add(objId);
			
			RedactedFieldHelper redactedFieldHelper = new RedactedFieldHelper();
			redactedFieldHelper.addMetadataId(fieldList);
			
			return lob.getObjects(null, objType, Long.MAX_VALUE, 0L, 1L, log_id_list, "CF_INTERNAL", annotationMap, null, false, "", true, redactedFieldHelper, true);
			
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			if (metadataCache != null) {
				metadataCache.releaseRead();
			}
			DBManager.commitOrRollback(conn, true );
			DBManager.returnConnection(conn);
		}

	}
	
	
	/**
	 * getInstanceData with redacted fields masked.
	 */
	public static JSONObject getInstanceData(Long base_cf_type, Long objType, Long contextId, Long prominence, Long startIdx, Long recCount, List<Long> log_id_list, boolean wantObjectReferenceData) throws DAOException, DAOInputException, MetadataCacheException, CFException {
		return getInstanceData(base_cf_type, objType, contextId, prominence, startIdx, recCount, log_id_list, wantObjectReferenceData, false);
	}

	public static JSONObject getInstanceData(Long base_cf_type, Long objType, Long contextId, Long prominence, Long startIdx, Long recCount, List<Long> log_id_list, boolean wantObjectReferenceData, boolean showRedactedData) throws DAOException, DAOInputException, MetadataCacheException, CFException {
		String methodName = "getInstanceData";
		Connection conn = null;
		try {
			
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			
			// Create a new empty annotation map so that getObjects will sniff out CF's internal annotations
			HashMap<Long, JSONObject> annotationMap = new HashMap<Long, JSONObject>();
			
			// The Logical Object Engine handles the generic aspects of logical
			// objects
			LogicalObjectEngine lob = new LogicalObjectEngine();
			
			
			/*
			 * We need to pass the obj_id_type, but this table is dynamically
			 * created from metadata at runtime AND the steward does _not_
			 * pass this value as a parameter from the UI.
			 * 
			 * So we can go to the logical object;
			 */
			
			JSONObject jObj = lob.getObjects(base_cf_type, objType, prominence, startIdx, recCount, log_id_list, "CF_INTERNAL", annotationMap, null, false, "", wantObjectReferenceData, null, showRedactedData);
			
			if (jObj != null) {
				JSONArray instanceArray = (JSONArray) jObj.get("instancedata");
				
				/*
				 * Add/overwrite CF_INTERNAL JSon to have a new empty Json object
				 */
				if (instanceArray != null && instanceArray.size() > 0) {
					int n = instanceArray.size();
					for (int idx = 0; idx < n;idx++) {
						JSONObject jinst = (JSONObject)instanceArray.get(idx);
						// Anything the engine wrote into CF_INTERNAL is replaced, so only cfOwned
						// and cfClone remain there.
						jinst.put("CF_INTERNAL", new JSONObject());
					}
				}
				if (base_cf_type != null) {
					lob.augment(conn, jObj, base_cf_type, contextId);
				}	
				jObj.put("context_id", contextId);
				updateCfOwnedFlag(conn, instanceArray, base_cf_type);
			}
			
			return jObj;
			
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.commitOrRollback(conn, true );
			DBManager.returnConnection(conn);
		}

	}
	
	/**
	 * Instances are flagged only where they already carry a CF_INTERNAL object and an OBJECT_ID;
	 * callers that want flags must put an empty CF_INTERNAL in place first. jInstanceDataArray
	 * must not be null, since every path reads its size. Duplicate ids collapse into one set
	 * entry, and each duplicate instance still gets its own flags.
	 */
	public static void updateCfOwnedFlag(Connection conn, JSONArray jInstanceDataArray, Long baseCfType)
			throws SQLException, DAOException, DAOInputException 
	{

		String _method = "UpdateCfOwnedFlag";
		_logger.entering(CLS, _method, baseCfType);
		
		// Without a base type nothing is looked up. OBJECT_ID is cast to String here, whereas the
		// typed path below converts it to BigInteger.
		if (baseCfType == null) {
			/*
			 * Without a base type, mark every instance with an OBJECT_ID as cf' owned
			 * without looking anything up.
			 */
			for (int i = 0; i < jInstanceDataArray.size(); i++) {
				JSONObject jo = (JSONObject) jInstanceDataArray.get(i);
				if (jo != null) {
					String strObjectId = (String) jo.get("OBJECT_ID");					
					JSONObject cfInternal = (JSONObject) jo.get("CF_INTERNAL");
					if (cfInternal != null && strObjectId != null) {						
						cfInternal.put("cfOwned", true);	
					}
				}
			}
			return;
		}
		

		GenericTypePOJO gtp = GenericTypeDAO.getByID(StereotypeLookupType.OBJECT_TYPE, baseCfType);
		// An unknown base type leaves every instance without cfOwned or cfClone flags.
		if (gtp == null) {
			// silently ignore the empty...
			return;
		}
		String cfType = gtp.getStereotype();

		/*
		 * Create a set of ids so that we can lookup cf' ownership
		 */
		Set<BigInteger> objIdSet = new HashSet<BigInteger>();
		for (int i = 0; i < jInstanceDataArray.size(); i++) {
			
			JSONObject jo = (JSONObject) jInstanceDataArray.get(i);
			if (jo != null) {
				BigInteger bigInt = LogicalObjectUtils.convertToBigInteger(jo.get("OBJECT_ID"));				
				if (bigInt != null) {
					objIdSet.add(bigInt);
				} else {
					_logger.logp(Level.SEVERE, CLS, _method, "ObjectType=" + cfType + 
							" did not have an OBJECT_ID field!?");				
				}
			}
			else {
				_logger.logp(Level.SEVERE, CLS,_method, "Missing Instance Data?");
			}
		}
		
		// Returning here avoids both lookups when no instance had a usable OBJECT_ID.
		if (objIdSet.size() < 1 ) {
			_logger.exiting(CLS, _method);
			// no ids, nothing to look up
			return;
		}		
	
		/*
		 * Look up which of these ids are cf' owned for the base_cf_type
		 */
		Map<BigInteger, Boolean> cfOwnedMap = CfOwnedDAO.getCfOwnedFlags(conn, objIdSet, baseCfType);		
		
		
		
		/*
		 * Look up the clone ids for these objects
		 */
		Map<BigInteger,BigInteger> cfCloneMap = EntityDAO.getClonedIds(conn, baseCfType, objIdSet);
		
		for (int i = 0; i < jInstanceDataArray.size(); i++) {
			JSONObject jo = (JSONObject) jInstanceDataArray.get(i);
			if (jo != null) {
				BigInteger bigInt = LogicalObjectUtils.convertToBigInteger(jo.get("OBJECT_ID"));				
				JSONObject cfInternal = (JSONObject) jo.get("CF_INTERNAL");
				if (cfInternal != null && bigInt != null) {
					Boolean bOwned = cfOwnedMap.get(bigInt);
					// cfOwned is true when the id has an entry in the ownership map, and false
					// when it has none. cfClone is null when no clone id was found for the object.
					cfInternal.put("cfOwned", bOwned == null? false: true);
					cfInternal.put("cfClone", cfCloneMap.get(bigInt));
				}							
			}
		}
	}

	
	/*
	 * A related object of a folio with its permanent, suppressed and detected flags.
	 */
	static class RelatedObjectData {
		public static final String COPYRIGHT = "(C) Copyright Example Corp.";		
		private Long objectId;
		private Boolean permanent;
		private Boolean suppressed;
		private Boolean detected;

		public Long getObjectId() {
			return objectId;
		}

		public void setObjectId(Long objectId) {
			this.objectId = objectId;
		}

		public Boolean getPermanent() {
			return permanent;
		}

		public void setPermanent(Boolean permanent) {
			this.permanent = permanent;
		}

		public Boolean getSuppressed() {
			return suppressed;
		}

		public void setSuppressed(Boolean suppressed) {
			this.suppressed = suppressed;
		}

		public Boolean getDetected() {
			return detected;
		}

		public void setDetected(Boolean detected) {
			this.detected = detected;
		}

	}
}
