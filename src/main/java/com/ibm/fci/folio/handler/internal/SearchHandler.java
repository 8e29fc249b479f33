/*
 * Looks up existing folios by key and caches the results in keyFoliosMap, a map keyed by key
 * string that is shared with the relationship handlers. For each folio, run resolves up to three
 * kinds of key taken from caller-supplied maps. The folio's own search key uses a full search with
 * related objects, keeping only candidates whose permanent related objects include all of the
 * incoming folio's permanent ones. Its parent key and related keys use summary searches. A key
 * already in the map is not searched again, except a search key whose first cached folio has no
 * related objects, and empty results are never stored.
 */
package com.ibm.fci.folio.handler.internal;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.RelatedObject;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.generic.CFMultivaluedMap;
import com.ibm.fci.folio.controller.FolioController;
import com.ibm.fci.folio.handler.IFolioHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class SearchHandler implements IFolioHandler {

	public static final String COPYRIGHT = 
			"\n\nLicensed Materials - Property of Example Co.\n\nExample Analytics Suite PID 5900-A0H\n\n"
			+ "Example Analytics Suite, Private PID 5737-E41\n\n(C) Copyright Example Co. 2017, "
			+ "2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure "
			+ "restricted by GSA ADP Schedule Contract with\nExample Co.\n\n";
	
	// Class name  
	private static final String CLS = SearchHandler.class.getName();

	// Get a handle on the logger
	private static CFMLogger _logger = CFMLogger.getLogger(
			SearchHandler.class.getPackage().getName());
	
	/**
	 * Static, so every handler instance searches through the same controller.
	 */
	private static FolioController folioController = new FolioController();	
	
	private Map<String, List<Folio>> keyFoliosMap;	
	private Map<Folio,String> parentKeyMap;
	private Map<Folio,List<String>> relatedKeysMap;
	private Map<Folio,String> searchKeyMap;

	public SearchHandler(Map<String, List<Folio>> keyFoliosMap, Map<Folio, List<String>> relatedKeysMap, Map<Folio, String> searchKeyMap, Map<Folio, String> parentKeyMap) {
		this.relatedKeysMap = relatedKeysMap;
		this.searchKeyMap = searchKeyMap;
		this.keyFoliosMap = keyFoliosMap;
		this.parentKeyMap = parentKeyMap;
	}

	@Override
	public void run(Folio folio) throws Exception {
		final String METHOD_NAME = "run";
		
		_logger.entering(CLS, METHOD_NAME, new Object[] { folio });
		
		String searchKey = searchKeyMap.get(folio);
		String parentKey = parentKeyMap.get(folio);
		List<String> relateKeys = relatedKeysMap.get(folio);

		// Searches when the key is not cached yet, or when the first cached folio has null related
		// objects; otherwise the cached list is reused. Only non-empty lists are ever stored, so
		// get(0) always finds an element.
		if (searchKey != null && ((keyFoliosMap.containsKey(searchKey) 
				&& keyFoliosMap.get(searchKey).get(0).getRelatedObjects() == null) 
				|| !keyFoliosMap.containsKey(searchKey))){
			_logger.logp(Level.FINER, CLS, METHOD_NAME, "Searching for folio with key {0} for update", searchKey);
			List<Folio> folios = searchOnKey(searchKey, true);
			if (folios != null){
				// Only permanent related objects are compared. If the incoming folio's list is
				// null, no filtering happens and every search hit is kept.
				List<RelatedObject> incoming = getPermanent(folio.getRelatedObjects());
				if (incoming != null){
					Iterator<Folio> iter = folios.iterator();
					while (iter.hasNext()){
						Folio f = iter.next();
						// A candidate whose related objects list is null skips the check and is
						// kept.
						List<RelatedObject> existing = getPermanent(f.getRelatedObjects());
						if (existing == null)
							continue;
						boolean matching = true;
						// Subset check using RelatedObject.equals: a candidate with permanent {P1,
						// P2} survives an incoming {P1} but is removed for an incoming {P3}. An
						// empty incoming list keeps every candidate.
						for (RelatedObject r:incoming){
							if (!existing.contains(r)){
								//does not contain;
								matching = false;
								break;
							}
						}
						if (!matching){
							iter.remove();
						}
					}
				}
				// If filtering removes every candidate, the key stays uncached, so a later folio
				// with the same key searches again.
				if (!folios.isEmpty()){
					keyFoliosMap.put(searchKey, folios);
				}
			}
		}
		
		// Parent and related keys are searched only when not cached, so a key already stored by
		// the search-key branch is reused here as it stands.
		if (parentKey != null && !keyFoliosMap.containsKey(parentKey)){
			_logger.logp(Level.FINER, CLS, METHOD_NAME, "Searching for parent folios with key {0}", parentKey);
			List<Folio> folios = searchOnKey(parentKey,false);
			if (folios != null && !folios.isEmpty()){
				keyFoliosMap.put(parentKey, folios);
			}
		}
		
		if (relateKeys != null){
			for (String key:relateKeys){
				if (!keyFoliosMap.containsKey(key)){
					_logger.logp(Level.FINER, CLS, METHOD_NAME, "Searching for related folios with key {0}", key);
					List<Folio> folios = searchOnKey(key,false);
					if (folios != null && !folios.isEmpty()){
						keyFoliosMap.put(key, folios);
					}
				}
			}
		}

		_logger.exiting(CLS, METHOD_NAME);

	}
	
	private List<Folio> searchOnKey(String key, boolean full) throws Exception {		
		final String METHOD_NAME = "searchOnKey";
		
		_logger.entering(CLS, METHOD_NAME, new Object[] { key });
		
		CFMultivaluedMap<String, String> queryParms = new CFMultivaluedMap<String, String>();		
		queryParms.add("key", key);
		
		SearchRequest request = new SearchRequest();
		
		// A full search asks for related objects so they can be compared above; otherwise
		// augmentation is turned off and only a summary is requested.
		if(full){
			queryParms.add("relatedObjects", new Boolean(true).toString());
		}else{
			queryParms.add("augment", "NONE");
			request.setSummary(true);
		}
		List<Folio> folios = folioController.search(queryParms, request).getData();
		
		_logger.exiting(CLS, METHOD_NAME, folios);
		
		return folios;
	}

	@Override
	public void initialise() throws Exception {
		//Intentionally left blank
	}

	@Override
	public void cleanUp() throws Exception {
		//Intentionally left blank
	}
	
	/**
	 * Returns a new list of only the entries whose permanent flag is Boolean.TRUE, so a null flag
	 * counts as not permanent. A null input returns null, which run treats as no filtering or as a
	 * candidate to keep.
	 */
	private List<RelatedObject> getPermanent(List<RelatedObject> list){
		if (list == null) return null;
		
		List<RelatedObject> result = new ArrayList<RelatedObject>();
		for (RelatedObject r:list){
			if (Boolean.TRUE.equals(r.getPermanent())){
				result.add(r);
			}
		}
		return result;
	}

}
