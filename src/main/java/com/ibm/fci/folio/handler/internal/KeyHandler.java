package com.ibm.fci.folio.handler.internal;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.folio.handler.IFolioHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Collects the keys a batch of folios uses (the folio keys and their related keys), which the batch
 * holds while it runs. A folio flagged "search" or "relate" is looked up by its key: its key becomes
 * its search key. A folio flagged "relate" is also related to the folios found under its key, so the
 * key is added to its related keys.
 */
public class KeyHandler implements IFolioHandler {

	private static final String CLS = KeyHandler.class.getName();
	private static CFMLogger _logger = CFMLogger.getLogger(KeyHandler.class.getPackage().getName());

	private Set<String> keys;
	private Map<Folio, String> mapFolioAction;
	private Map<Folio, List<String>> mapRelatedKeys;
	private Map<Folio, String> mapSearchKey;

	public KeyHandler(Set<String> keys, Map<Folio, String> mapFolioAction, Map<Folio, List<String>> mapRelatedKeys, Map<Folio, String> mapSearchKey) {
		this.keys = keys;
		this.mapFolioAction = mapFolioAction;
		this.mapRelatedKeys = mapRelatedKeys;
		this.mapSearchKey = mapSearchKey;
	}

	@Override
	public void run(Folio folio) throws Exception {
		final String METHOD_NAME = "run";
		_logger.entering(CLS, METHOD_NAME, new Object[] { folio });
		String key = folio.getKey();
		String action = mapFolioAction.get(folio);
		if (key != null && !key.isEmpty()) {
			keys.add(key);
			if ("search".equals(action) || "relate".equals(action)) {
				mapSearchKey.put(folio, key);
			}
			if ("relate".equals(action)) {
				if (!mapRelatedKeys.containsKey(folio)) {
					mapRelatedKeys.put(folio, new ArrayList<String>());
				}
				if (!mapRelatedKeys.get(folio).contains(key)) {
					mapRelatedKeys.get(folio).add(key);
				}
			}
		}
		if (mapRelatedKeys.containsKey(folio)) {
			keys.addAll(mapRelatedKeys.get(folio));
		}
		_logger.logp(Level.FINER, CLS, METHOD_NAME, "Keys in use {0}", keys);
		_logger.exiting(CLS, METHOD_NAME);
	}

	@Override
	public void initialise() throws Exception {
		// Nothing to do
	}

	@Override
	public void cleanUp() throws Exception {
		// Nothing to do
	}
}
