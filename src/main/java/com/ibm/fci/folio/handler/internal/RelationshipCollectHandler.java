/*
 * Moves a folio's relationships out of the folio and into a caller-supplied map keyed by folio,
 * leaving the folio's relationships null. Folios with a null or empty list are left untouched and
 * get no map entry. The map has the same shape as the one RelationshipCreateHandler reads its
 * existing relationships from.
 */
package com.ibm.fci.folio.handler.internal;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.Relationship;
import com.ibm.fci.folio.handler.IFolioHandler;

import java.util.List;
import java.util.Map;

public class RelationshipCollectHandler implements IFolioHandler {

	public static final String COPYRIGHT = 
			"\n\nLicensed Materials - Property of Example Co.\n\nExample Analytics Suite PID 5900-A0H\n\n"
			+ "Example Analytics Suite, Private PID 5737-E41\n\n(C) Copyright Example Co. 2017, "
			+ "2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure "
			+ "restricted by GSA ADP Schedule Contract with\nExample Co.\n\n";
	
	// Class name  
	private static final String CLS = RelationshipCollectHandler.class.getName();

	// Get a handle on the logger
	private static CFMLogger _logger = CFMLogger.getLogger(
			RelationshipCollectHandler.class.getPackage().getName());
	
	Map<Folio, List<Relationship>> mapFolioRelationships;
	
	public RelationshipCollectHandler(Map<Folio, List<Relationship>> mapFolioRelationships) {
		this.mapFolioRelationships = mapFolioRelationships;
	}

	@Override
	public void run(Folio folio) throws Exception {
		final String METHOD_NAME = "run";
		
		_logger.entering(CLS, METHOD_NAME, new Object[] { folio });
		List<Relationship> relationships = folio.getRelationships();
		if(relationships != null && !relationships.isEmpty()) {
			// Putting again for the same folio replaces the earlier list rather than merging with
			// it.
			mapFolioRelationships.put(folio, relationships);
			// After this, the relationships can be reached only through the map entry, not through
			// the folio.
			folio.setRelationships(null);
		}
		_logger.exiting(CLS, "run");

	}

	@Override
	public void initialise() throws Exception {}

	@Override
	public void cleanUp() throws Exception {}

}
