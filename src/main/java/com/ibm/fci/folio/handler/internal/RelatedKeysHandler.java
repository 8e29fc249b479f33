/*
 * Takes properties whose type stereotype is "relatedKeys" out of a folio's property list and
 * records the comma-separated keys they hold, per folio, in a map the caller supplies. The map is
 * filled in place, so the caller reads the collected keys after the properties have been
 * processed. A property with a null value, type or stereotype is left alone. initialise and
 * cleanUp do nothing.
 */
package com.ibm.fci.folio.handler.internal;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.folio.handler.IFolioPropertyHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * 
 * Looks for a property of stereotype relatedKeys. If found it is removed from the property list
 * and its keys are recorded for later processing.
 * 
 */
public class RelatedKeysHandler implements IFolioPropertyHandler {

	public static final String COPYRIGHT = 
			"\n\nLicensed Materials - Property of Example Co.\n\nExample Analytics Suite PID 5900-A0H\n\n"
			+ "Example Analytics Suite, Private PID 5737-E41\n\n(C) Copyright Example Co. 2017, "
			+ "2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure "
			+ "restricted by GSA ADP Schedule Contract with\nExample Co.\n\n";
	
	// Class name  
	private static final String CLS = RelatedKeysHandler.class.getName();

	// Get a handle on the logger
	private static CFMLogger _logger = CFMLogger.getLogger(
			RelatedKeysHandler.class.getPackage().getName());
	

	/**
	 * Owned by the caller; keys for the same folio accumulate across calls, and duplicate keys are
	 * kept.
	 */
	private Map<Folio, List<String>> folioKeys;
	
	public RelatedKeysHandler(Map<Folio, List<String>> fKeys){
		folioKeys = fKeys;
	}
	
	@Override
	public void run(Folio folio, Property property, Iterator<Property> iterator) {
		final String METHOD_NAME = "run";
		
		_logger.entering(CLS, METHOD_NAME, new Object[] { folio, property });
		if (property.getValue() != null && property.getType() != null && property.getType().getStereotype() != null){
			// The stereotype match is case-sensitive.
			if (property.getType().getStereotype().equals("relatedKeys")){
				_logger.logp(Level.FINER, CLS, METHOD_NAME, "Related Keys {0} found for folio {1}", 
						new Object[] { property.getValue(),folio.toString() });
				// Splitting on commas keeps surrounding spaces and inner empty entries, so "A, B"
				// gives "A" and " B". The ArrayList copy is growable, which the later addAll for
				// the same folio needs, because Arrays.asList alone is fixed-size.
				List<String> keys = new ArrayList<>(Arrays.asList(property.getValue().split(",")));
				if (!folioKeys.containsKey(folio)){
					folioKeys.put(folio, keys);
				}else{
					folioKeys.get(folio).addAll(keys);
				}
				// Removing through the iterator drops the property from the folio's list without a
				// concurrent modification error. With a null iterator the keys are still recorded
				// but the property stays in the list.
				if (iterator != null) {
					iterator.remove();
				}
			}
		}
		_logger.exiting(CLS, METHOD_NAME);
	}

	@Override
	public void initialise() throws Exception {
		//Intentionally left blank
	}

	@Override
	public void cleanUp() throws Exception {
		//Intentionally left blank
	}

}
