/*
 * Loads watchlists from CSV files and matches parties against them. The upload path first resets
 * the watchlist and its party group. It then registers the file as a system reference, saves the
 * file's column metadata and builds a mapping from the mapping file. Next it submits an import to
 * the container's managed executor, polls the import record until it leaves the running status,
 * and tags each party id reported in the import's time window with a watchlist item. The match
 * path flattens one object's instance data into name/value lists, runs an equal-to network search,
 * and for each hit party's watchlist items records the watchlist and adds the queried object to
 * that watchlist's group. All database work runs inside anonymous DAOHandler.execute bodies
 * started through run(METHOD_NAME).
 */
package com.ibm.fci.dao.watchlist;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.GroupType;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.TimeUtils;
import com.ibm.fci.dao.audit.DataImportDAO;
import com.ibm.fci.dao.audit.pojo.DataImportPOJO;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.GroupReference;
import com.ibm.fci.dao.common.pojo.GroupReferences;
import com.ibm.fci.dao.common.pojo.Locations;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.config.LogicalTypeContextReferenceDAO;
import com.ibm.fci.dao.config.pojo.LogicalTypeContextReferencePOJO;
import com.ibm.fci.dao.data_import.CSVMetadataExtractor;
import com.ibm.fci.dao.data_import.CreateMappingFromString;
import com.ibm.fci.dao.data_import.DataImportWorker;
import com.ibm.fci.dao.data_import.MetadataElementDAO;
import com.ibm.fci.dao.data_import.NotifyDAO;
import com.ibm.fci.dao.data_import.SystemRefDAO;
import com.ibm.fci.dao.data_import.pojo.DataImportConstants;
import com.ibm.fci.dao.data_import.pojo.DataImportInvoke;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.data_import.pojo.SystemRefPOJO;
import com.ibm.fci.dao.entitysearch.pojo.EntitySearchRequest;
import com.ibm.fci.dao.entitysearch.pojo.SearchNode;
import com.ibm.fci.dao.group.GroupDAO;
import com.ibm.fci.dao.group.pojo.Group;
import com.ibm.fci.dao.logical_object.LogicalObjectController;
import com.ibm.fci.dao.logical_object.ObjectDefinitionsDAO;
import com.ibm.fci.dao.metadatacache.MetadataCache;
import com.ibm.fci.dao.metadatacache.MetadataCacheException;
import com.ibm.fci.dao.networksearch.NetworkSearchResultsDAO;
import com.ibm.fci.dao.networksearch.SearchStyle;
import com.ibm.fci.dao.networksearch.pojo.NetworkSearchRequestPOJO;
import com.ibm.fci.dao.networksearch.pojo.NetworkSearchResultPOJO;
import com.ibm.fci.dao.networksearch.pojo.NetworkSearchResultsPOJO;
import com.ibm.fci.dao.networksearch.pojo.PropertySearchPOJO;
import com.ibm.fci.dao.networksearch.pojo.SearchNodePOJO;
import com.ibm.fci.dao.party.PartyDAO;
import com.ibm.fci.dao.party.pojo.Party;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOHandler;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.watchlist.pojo.Watchlist;
import com.ibm.fci.dao.watchlist.pojo.WatchlistItem;
import com.ibm.icu.util.ULocale;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import javax.enterprise.concurrent.ManagedExecutorService;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Holds only static methods and constants; the class literal serves only as the first type
 * argument of each DAOHandler.
 */
public class WatchlistController {
	
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n"
			+ "\nAcme Financial Crimes Insight with Watson PID 5900-A0H\n"
			+ "\nAcme Financial Crimes Insight with Watson, Private PID 5737-E41\n"
			+ "\n(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n"
			+ "\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n";
	
	/**
	 * Passed as the source class to every entering, exiting and log call, since the logger is
	 * obtained under the package name.
	 */
	private static final String CLS = WatchlistController.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(WatchlistController.class.getPackage().getName());

	/**
	 * Uploads a watchlist
	 * 
	 * @param stereotype
	 *            - the unique key of the watchlist
	 * @param disposition
	 *            - the disposition status
	 * @param watchlistFile
	 *            - name of the file containing the watchlist data
	 * @param mappingFile
	 *            - name of the mapping file
	 * @param clearData
	 *            - this flag drives whether old data is removed: true removes
	 *            old entries, false appends to old entries.
	 * @throws DAOException
	 */
	public static void uploadWatchlist(final String stereotype, final String disposition, final String watchlistFile,
			final String mappingFile, final Boolean clearData) throws DAOException {
		final String METHOD_NAME = "uploadWatchlist";
		_logger.entering(CLS, METHOD_NAME, new Object[] { stereotype, disposition, watchlistFile, mappingFile, clearData });

		new DAOHandler<WatchlistController, Void>() {
			@Override
			protected Void execute(Connection conn) throws DAOException {
				try {
					// first - update the watchlist
					String sysRefName = "wl_" + stereotype;
					String sysRefDesc = "wl_" + stereotype;
					// A new watchlist has nothing to clear; for an existing one, clearData true
					// deletes its associated parties first, while false keeps them so the new
					// import appends.
					Watchlist wl = WatchlistDAO.getByStereotype(stereotype);
					if (wl == null) {
						wl = new Watchlist();
					} else if (clearData){
						WatchlistDAO.deleteAssociatedParties(stereotype);
					}
					wl.setStereotype(stereotype);
					wl.setName(sysRefName);
					// Reassigned so that the watchlist items created at the end reference the
					// instance returned by put.
					wl = WatchlistDAO.put(wl, clearData);

					// The group matching the stereotype loses its party references whatever
					// clearData is; the in-memory object list is cleared to match before the group
					// is written back.
					Group group = GroupDAO.get(null, stereotype, false);
					if (group != null) {
						// delete the parties already in the group
						GroupDAO.deleteAll(group.getId(), Group.ObjectGroupReference.PARTY_GROUP_REFERENCE);
						group.setObjects(null);
					} else
						group = new Group();
					
					group.setStereotype(stereotype);
					// Later lookups find this group by stereotype, not by this name, e.g.
					// "group_sanctions".
					group.setName("group_"+stereotype);
					group.setGroupType(GroupType.PARTY);
					group = GroupDAO.insertOrUpdate(null, group);
					
					// second - create a system reference
					SystemRefPOJO sysRef = new SystemRefPOJO();
					sysRef.setName(sysRefName);
					sysRef.setDescription(sysRefDesc);
					// The watchlist file path is stored here and read back below as the file for
					// metadata extraction.
					sysRef.setResource_location(watchlistFile);
					sysRef.setType("default");
					// The id is read from sysRef right after saving, so the save must fill it in
					// on the object passed.
					SystemRefDAO.saveSystemRef(sysRef);
					
					Long sysRefId = sysRef.getId();
					
					MetadataCache metadataCache = MetadataCache.getWriteInstance(sysRefId);
					// The write lock is given back once the metadata of the new system is saved.
					try {
					// Reads the CSV with a comma delimiter; the root element is saved first,
					// followed by all its children, as one list.
					MetadataElementPOJO metadataElement = CSVMetadataExtractor.extractMetadata(sysRefId,
							new File(sysRef.getResource_location()), ",");
					
					ArrayList<MetadataElementPOJO> metadata_list = new ArrayList<>();
					metadata_list.add(metadataElement);
					metadata_list.addAll(metadataElement.getChildren());
					
					MetadataElementDAO.saveMetadataElements(metadataCache, metadata_list);
					} finally {
						// Releasing in finally returns the write lock even when extraction or
						// saving throws.
						metadataCache.releaseWrite();
					}
					
					
					// third - run data import on file with mapping
					// third side a - read the mapping file
					String fileContent = readFile(mappingFile);
					// third side b - create and save the data mapping
					CreateMappingFromString cms = new CreateMappingFromString();
					// Uses the same comma delimiter as the metadata extraction, so the mapping
					// columns line up with the saved metadata.
					Long mapId = cms.createAndSaveDataMappingNewFormat(sysRefName, sysRefDesc, sysRef, fileContent, ",");

					GenericTypePOJO mapping = new GenericTypePOJO();

					mapping.setName(sysRefName);
					mapping.setId(mapId);
					// The stereotype embeds the system reference id, e.g. id 42 gives
					// "srcSystemRef=42".
					mapping.setStereotype("srcSystemRef=" + sysRef.getId());
					
					DataImportPOJO dataImportPojo = new DataImportPOJO();
					// This start time is replaced in invokeDataImportStub before the record is
					// inserted; the stored value is the one later read back.
					dataImportPojo.setImportStart(StringUtils.convertToISOFormat(new Date().getTime()));
					dataImportPojo.setDataImportPattern("batch");
					dataImportPojo.setMappingId(mapping.getId());
					dataImportPojo.setStatus(DataImportConstants.DATA_IMPORT_STATUS_RUNNING);

					DataImportInvoke dataImportInvoke = new DataImportInvoke();
					dataImportInvoke.setDataImportPojo(dataImportPojo);
					dataImportInvoke.setBatchSize(DataImportConstants.DEFAULT_DATA_IMPORT_BATCH_SIZE);
					dataImportInvoke.setSrcSystemRef(sysRef);
					dataImportInvoke.setMappingId(mapping.getId());
					dataImportInvoke.setBatchCommit(false);

					// Invoke the import.
					long jobId = invokeDataImportStub(dataImportInvoke);
					// invokeDataImportStub returns -1 when the executor lookup or the record
					// insert fails, having already logged the cause there.
					if (jobId <0){
						CFReason.DATAIMPORT_UNKNOWN_ERROR.log(new Object[] { mapping.getId() }, _logger, CLS, METHOD_NAME);
						throw new DAOException(CFReason.DATAIMPORT_UNKNOWN_ERROR, new Object[] { mapping.getId() });
					}
					
					// Wait for the data import to complete
					DataImportPOJO dataImport = null;
					// Re-reads the import record by id until it is gone, has no status, or its
					// status is anything other than running; the worker updates that record on
					// another thread.
					do {
						dataImport = DataImportDAO.getByID(jobId);
					} while ((dataImport != null) 
							&& ((dataImport.getStatus() != null) && dataImport.getStatus().equals(DataImportConstants.DATA_IMPORT_STATUS_RUNNING)));
					// Get the result of the data import
					if (dataImport != null && dataImport.getStatus() != null && (dataImport.getStatus().equals(DataImportConstants.DATA_IMPORT_STATUS_FAILED) 
							|| dataImport.getStatus().equals(DataImportConstants.DATA_IMPORT_STATUS_COMPLETED_WITH_ERRORS))) {
						String statusMessage = CFReason.getMsgFmtStr(CFReason.DATAIMPORT_ENDED_STATUS, null);
						// Substitutes the readable status for the "{0}" placeholder in the message
						// template; the braces are escaped because replaceAll takes a regular
						// expression.
						statusMessage = statusMessage.replaceAll("\\{0\\}", DataImportConstants.statusToString(dataImport.getStatus()));
						CFReason cfr = CFReason.DATAIMPORT_INTERNAL_ERROR;
						cfr.log(new Object[] { statusMessage }, _logger, CLS, METHOD_NAME);
						throw new DAOException(cfr, new Object[] { statusMessage });
					}

					// fourth - get the list of party ids
					List<Long> ids = NotifyDAO.getObjectIds(dataImport.getImportStart(), dataImport.getImportEnd(),
							"party");

					// fifth - tag the parties with the watchlist
					for (Long id : ids) {
						WatchlistItem item = new WatchlistItem();
						item.setWatchlist(wl);
						ObjectRef focalObject = new ObjectRef();
						focalObject.setObjectID(id);
						focalObject.setObjectType(ObjectType.PARTY);
						item.setFocalObject(focalObject);
						// The disposition is resolved to its stored stereotype for each party; the
						// item keeps the looked-up stereotype, not the raw parameter.
						GenericTypePOJO dispositionPOJO = GenericTypeDAO
								.getByStereotype(StereotypeLookupType.WATCHLIST_DISPOSITION, disposition);
						item.setDisposition(new Stereotype(StereotypeLookupType.WATCHLIST_DISPOSITION));
						item.getDisposition().setValue(dispositionPOJO.getStereotype());
						WatchlistItemDAO.put(null, item);
					}
				} catch (DAOException e) {
					throw e;
				} catch (Exception e) {
					CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, METHOD_NAME);
					throw new DAOException(CFReason.DATABASE_ERROR);
				}
				return null;
			}
		}.run(METHOD_NAME);

		_logger.exiting(CLS, METHOD_NAME);
	}
	
	/**
	 * Confirms that the party with the specified id is in the specified watchlist.
	 * If watchlistId is null, tests to see if the specified party id exists in any watchlist.
	 *
	 * @param partyId
	 *            - party id of party to check if in the watch list
	 * @param watchlistId
	 *            - identifier of the watchlist that is being matched
	 * @return true if the party is in the watchlist
	 * @throws DAOException
	 */
	public static boolean confirmPartyWatchlistMatch(final Long partyId, final Long watchlistId) throws DAOException {
		final String METHOD_NAME = "confirmWatchlistMatch";

		_logger.entering(CLS, METHOD_NAME, new Object[] { partyId });
		Boolean matchConfirmed = new DAOHandler<WatchlistController, Boolean>() {

			@Override
			protected Boolean execute(Connection conn) throws DAOException {
				Boolean matchConfirmed = false;
				// A missing party is reported as an invalid partyId rather than as a false result.
				Party party = PartyDAO.get (partyId, true);
				if (party == null)
					throw new DAOException(CFReason.INVALID_PARAMETER, new Object[] { "partyId", partyId });
				
				GroupReferences groups = party.getGroupReferences();
				if (groups != null){
					// A group counts as a watchlist match when its stereotype equals a watchlist's
					// stereotype; e.g. a party in group "sanctions" matches the watchlist whose
					// stereotype is "sanctions". The loop stops at the first match.
					for 	(GroupReference groupRef :	groups.getGroupReference()){
						Long groupId = groupRef.getId();
						Group group = GroupDAO.get (null, groupId, false);
						
						String stereotype = group.getStereotype();
						// With no watchlistId, any watchlist found for the group's stereotype
						// confirms the match; otherwise only the given watchlist's stereotype is
						// compared.
						if (watchlistId == null){
							Watchlist list = WatchlistDAO.getByStereotype(stereotype);
							if (list != null){
								matchConfirmed = true;
								break;							
							} 
						} else {
							Watchlist list = WatchlistDAO.getById(watchlistId);
							if (list.getStereotype().equals(stereotype)){
								matchConfirmed = true;
								break;
							}
						}
					}
				}
					
				// False when the party has no group references or none of them matches.
				return matchConfirmed;
			}
		}
				.run(METHOD_NAME);

		_logger.exiting(CLS, METHOD_NAME, new Object[] { matchConfirmed });
		return matchConfirmed;
	}	
	
	/**
	 * Performs watchlist match and adds the party to a group
	 * 
	 * @param objectId
	 *            - object id of object to check if in the watch list
	 * @param isIndividual
	 *            - true to match as an individual, false to match as an organization
	 * @return list of matched watchlists
	 * @throws DAOException
	 */
	public static List<Watchlist> performWatchlistMatch(final ULocale locale, final Long objectId, boolean isIndividual) throws DAOException {
		// Maps the flag onto the object type names "Individual" and "Organization" used by the
		// string overload.
		if (isIndividual)
			return performWatchlistMatch(locale, objectId, "Individual");
		
		return performWatchlistMatch(locale, objectId, "Organization");
	}
	
	/**
	 * Performs watchlist match and adds the party to a group
	 *
	 * @param objectId
	 *            - object id of object to check if in the watch list
	 * @param objectName
	 *            - name of the object type being used for watch list matching
	 * @return list of matched watchlists
	 * @throws DAOException
	 */
	public static List<Watchlist> performWatchlistMatch(final ULocale locale, final Long objectId, final String objectName) throws DAOException {
		final String METHOD_NAME = "performWatchlistMatch";

		_logger.entering(CLS, METHOD_NAME, new Object[] { objectId, objectName });
		List<Watchlist> lists = new DAOHandler<WatchlistController, List<Watchlist>>() {

			@Override
			protected List<Watchlist> execute(Connection conn) throws DAOException {
				// Each matched watchlist appears once, in the order it is first seen; duplicates
				// are filtered with contains, which relies on Watchlist.equals.
				List<Watchlist> results = new ArrayList<Watchlist>();
				
				try {
					// The search is built from the object's own stored data, so parties with equal
					// property values come back as hits.
					EntitySearchRequest matchRequest = buildMatchRequest(objectId, objectName);
					NetworkSearchRequestPOJO networkSearchRequest = new NetworkSearchRequestPOJO();
					// buildMatchRequest sets "all_contexts", so this copy applies whenever a
					// request is returned.
					if (matchRequest.getContext() != null && !matchRequest.getContext().isEmpty())
						networkSearchRequest.setContext(matchRequest.getContext());
					if (matchRequest.getSearchNode() != null){
					    SearchNodePOJO searchNode = new SearchNodePOJO();
					    searchNode.setGlobalSearch(matchRequest.getSearchNode().getGlobalSearch());
					    // The single search node gets a fresh random id on each call.
					    searchNode.setId(UUID.randomUUID().toString());
					    searchNode.setType(matchRequest.getSearchNode().getType());
					    searchNode.setPropertySearch(matchRequest.getSearchNode().getPropertySearch());

					    List<SearchNodePOJO> searchNodes = new ArrayList<SearchNodePOJO>();
					    searchNodes.add(searchNode);
					    networkSearchRequest.setNetworkSearch(searchNodes);
					}
				    NetworkSearchResultsPOJO sr = new NetworkSearchResultsPOJO();
				    // getData fills the results object passed in; it is not returned.
				    NetworkSearchResultsDAO.getData(networkSearchRequest, sr);					
					
					List<Party> parties = getResultData(sr, matchRequest);
					
					for (Party party : parties){
						Long id = party.getId();
						List<WatchlistItem> items = WatchlistItemDAO.getByObjectRef(conn, null, id, ObjectType.PARTY.value(),false);
						if (items != null){
							for (WatchlistItem item : items){
								Watchlist list = item.getWatchlist();
								// On first sight of a watchlist, the queried objectId, not the hit
								// party, is added to that watchlist's group as a party reference
								// stamped with the current time.
								if (!results.contains(list)){
									results.add(list);
									Group group = GroupDAO.get(locale, list.getStereotype(), false);
									GroupReference objectRef = new GroupReference();
									objectRef.setId(objectId);
									objectRef.setType(ObjectType.PARTY);
									objectRef.setFromTimestamp(TimeUtils.getISO8601Now());
									GroupDAO.putGroupReference(locale, group.getId(), Group.ObjectGroupReference.PARTY_GROUP_REFERENCE, objectRef);
								}
							}
						}
					}
				}	catch (DAOInputException | NumberFormatException | MetadataCacheException | CFException e) {
					throw new DAOException(CFReason.DATABASE_ERROR);
				}
				
				return results;
			}
		}
				.run(METHOD_NAME);

		_logger.exiting(CLS, METHOD_NAME, lists);
		return lists;
	}
	
	/**
	 * Resolves objectName to its metadata element id, then finds the matching logical type context
	 * reference to get the object type id; base_cf_type stays null if none matches. It fetches the
	 * instance data for objectId alone and turns the first instance into one search node. It
	 * throws INVALID_PARAMETER for an unknown name and WATCHLIST_BATCH_BAD_TYPE when no instance
	 * comes back.
	 */
	private static EntitySearchRequest buildMatchRequest(Long objectId, String objectName) throws DAOException, DAOInputException, NumberFormatException, MetadataCacheException, CFException {
		// get the object ID for the specified object name
		String metadataElementId = ObjectDefinitionsDAO.getObjectId(objectName, Integer.valueOf(1));
		if (metadataElementId == null)
			throw new DAOException(CFReason.INVALID_PARAMETER, new Object[] { "objectName", objectName });
		Long base_cf_type = null;
		//then get the cf id for that object
		List<LogicalTypeContextReferencePOJO> types = LogicalTypeContextReferenceDAO.getAllLogicalTypeContextReferences();
		for (LogicalTypeContextReferencePOJO ltcr : types){
			// The metadata element id arrives as a string, so it is parsed before comparing; a
			// non-numeric value throws NumberFormatException.
			if (ltcr.getMetadata_element_id().equals(Long.valueOf(metadataElementId))){
				base_cf_type = ltcr.getObject_type_id();
				break;
			}
		}	
		
		JSONObject lobjData = LogicalObjectController.getInstanceData(base_cf_type, Long.valueOf(metadataElementId), null, 99L, 0L, 1L, Arrays.asList(objectId), true, false);
		
		if (lobjData.get("instancedata")!=null && ((JSONArray)lobjData.get("instancedata")).size() > 0){
			// Only the first returned instance is used to build the search.
			JSONObject first = (JSONObject)((JSONArray)lobjData.get("instancedata")).get(0);
			EntitySearchRequest searchRequest = new EntitySearchRequest();
			searchRequest.setContext("all_contexts");
			SearchNode sNode = new SearchNode();
			// The node type is the metadata element id string, not the object name.
			sNode.setType(metadataElementId);
			List <PropertySearchPOJO> propertySearchList = new ArrayList<PropertySearchPOJO>();
			HashMap<String, ArrayList<String>> propertyMap = new HashMap<>();
			
			// Flattening starts from an empty key, so top-level fields keep their plain names.
			buildPropertyMap("", first, propertyMap);

			// create property search POJOs for each property map content
			for (Map.Entry<String, ArrayList<String>> entry : propertyMap.entrySet()) {
			    String key = entry.getKey();
			    ArrayList<String> values = entry.getValue();
				PropertySearchPOJO propSearch = new PropertySearchPOJO();
				propSearch.setStyle(SearchStyle.EQUAL_TO.toString());
				propSearch.setName(key);
				propSearch.setValues(values);
				propertySearchList.add(propSearch);
			}

			sNode.setPropertySearch(propertySearchList);
			searchRequest.setSearchNode(sNode);
			return searchRequest;
		} else
			throw new DAOException (CFReason.WATCHLIST_BATCH_BAD_TYPE, new Object[] { objectId, objectName });

	}

	/**
	 * Recursively flattens JSON into dotted keys with value lists, e.g.
	 * {"name":{"first":"Ann"},"aliases":["A","B"],"partyId":5} gives name.first=[Ann] and
	 * aliases=[A,B], while partyId is dropped. The exclusion test runs on the full dotted key
	 * before descending, so a key such as "OBJECT_ID" or "name.id" prunes its whole subtree, while
	 * "paid" is kept. Keys equal to "time stamp" or "CF_INTERNAL" in any case, and keys containing
	 * "locations", are also skipped. Array elements share their parent's key, and repeated values
	 * are kept.
	 */
	private static void buildPropertyMap(String sourceKey, Object value, HashMap<String, ArrayList<String>> properties) {
		// extract properties from json and create the table map
		if (value == null)
			return;
		// exclude columns for search: ids are keys ending in the word id ("id", "OBJECT_ID", "partyId")
		if (sourceKey.matches("(.*[^A-Za-z])?[iI][dD]|.*[a-z]I[dD]") 
		|| sourceKey.equalsIgnoreCase("time stamp")
		|| sourceKey.equalsIgnoreCase("CF_INTERNAL") 
		|| sourceKey.toLowerCase().contains(Locations.class.getSimpleName().toLowerCase()))
			return;

		if (value instanceof JSONObject) {
			JSONObject objValue = (JSONObject) value;
			for (Object subKey : objValue.keySet()) {
				Object subValue = objValue.get(subKey);
				String concatKey = sourceKey.isEmpty() ? String.valueOf(subKey)
						: sourceKey.concat(".").concat(String.valueOf(subKey));
				buildPropertyMap(concatKey, subValue, properties);
			}

		} else if (value instanceof JSONArray) {
			JSONArray arrValue = (JSONArray) value;
			for (Object obj : arrValue) {
				buildPropertyMap(sourceKey, obj, properties);
			}
		} else {
			// Any leaf that is not an object or array, such as a number or boolean, is stored as
			// its string form.
			String strValue = String.valueOf(value);
			if (properties.containsKey(sourceKey)){
				ArrayList<String> arr = properties.get(sourceKey);
				arr.add(strValue);
				properties.put(sourceKey, arr);
			} else 
				properties.put(sourceKey, new ArrayList<String>(Arrays.asList(strValue)));
		}
	}
	
	/**
	 * Loads each hit's party by its source id; a non-numeric id throws NumberFormatException,
	 * which the caller turns into DATABASE_ERROR.
	 */
	private static List<Party> getResultData(NetworkSearchResultsPOJO sr, EntitySearchRequest request) throws NumberFormatException, DAOException{

		List<Party> entities = new ArrayList<Party>();

		for (NetworkSearchResultPOJO searchResult : sr.getResults()) {
			String id = searchResult.getSourceId();
			Party party = PartyDAO.get(Long.valueOf(Long.parseLong(id)), false);
			entities.add (party);
		}

		return entities;
	}
	
	/**
	 * Reads the whole file into memory and decodes it as UTF-8; entry and exit are logged only at
	 * FINER.
	 */
	private static String readFile(String filePath) throws IOException {
		final String METHOD_NAME = "readFile";
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, METHOD_NAME);
		
		byte[] encoded = Files.readAllBytes(Paths.get(filePath));
		
		if (_logger.isLoggable(Level.FINER))
			{_logger.exiting(CLS, METHOD_NAME);}
	  return new String(encoded, StandardCharsets.UTF_8);
	}
	
	/**
	 * Records the data import and starts a DataImportWorker for it.
	 * 
	 * @param dataImportInvoke
	 * @return the id of the started import, or -1 if it could not be started
	 */
	private static long invokeDataImportStub(DataImportInvoke dataImportInvoke) {
		final String METHOD_NAME = "invokeDataImportStub";

		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, METHOD_NAME, dataImportInvoke);

		// Standard JNDI name of the container's default managed executor service.
		String jndiName = "java:comp/DefaultManagedExecutorService";

		Long mappingId = dataImportInvoke.getDataImportPojo().getMappingId();
		long importId = -1;

		try {
			ManagedExecutorService executor = null;
			// The naming context is closed in finally, even when the lookup throws.
			InitialContext ic = new InitialContext();
			try {
				executor = (ManagedExecutorService) ic.lookup(jndiName);
			} finally {
				ic.close();
			}

			/*
			 * populate DataImportPOJO
			 */
			DataImportPOJO dataImportPojo = dataImportInvoke.getDataImportPojo();

			// Update the data
			dataImportPojo.setImportStart(TimeUtils.getISO8601Now());
			dataImportPojo.setDataImportPattern("batch");
			dataImportPojo.setStatus(DataImportConstants.DATA_IMPORT_STATUS_RUNNING);
			//Save the object.
			DataImportDAO.insert(dataImportPojo);
			dataImportInvoke.setDataImportPojo(dataImportPojo);

			importId = dataImportPojo.getId();

			DataImportWorker worker = new DataImportWorker(dataImportInvoke);

			if (_logger.isLoggable(Level.FINEST))
				_logger.logp(Level.FINEST, CLS, METHOD_NAME, "about to start mapping=" + mappingId);

			// The worker runs asynchronously, so this method returns once the task is submitted,
			// and the caller polls the record for completion.
			executor.execute(worker);

		} catch (NamingException e) {
			CFReason.DATAIMPORT_NAMING_EX.log(new Object[] { jndiName }, e, _logger, CLS, METHOD_NAME);
		} catch (DAOException e) {
			e.getReason().log(e.getArgs(), e, _logger, CLS, METHOD_NAME);
		} catch (DAOInputException e) {
			e.getReason().log(e.getArgs(), e, _logger, CLS, METHOD_NAME);
		}

		if (_logger.isLoggable(Level.FINER))
			_logger.exiting(CLS, METHOD_NAME, importId);
		return importId;
	}
}
