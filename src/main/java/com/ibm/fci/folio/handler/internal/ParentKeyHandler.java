package com.ibm.fci.folio.handler.internal;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.folio.handler.IFolioPropertyHandler;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

/**
 * Takes the "parentKey" property out of the folio's properties and records its value: the folio
 * becomes the child of the folios found under that key.
 */
public class ParentKeyHandler implements IFolioPropertyHandler {

	private static final String CLS = ParentKeyHandler.class.getName();
	private static CFMLogger _logger = CFMLogger.getLogger(ParentKeyHandler.class.getPackage().getName());

	private Map<Folio, String> mapParentKey;

	public ParentKeyHandler(Map<Folio, String> mapParentKey) {
		this.mapParentKey = mapParentKey;
	}

	@Override
	public void run(Folio folio, Property property, Iterator<Property> iterator) {
		final String METHOD_NAME = "run";
		_logger.entering(CLS, METHOD_NAME, new Object[] { folio, property });
		if (property.getValue() != null && property.getType() != null && "parentKey".equals(property.getType().getStereotype())) {
			_logger.logp(Level.FINER, CLS, METHOD_NAME, "Parent key {0} found for folio {1}", new Object[] { property.getValue(), folio });
			mapParentKey.put(folio, property.getValue());
			if (iterator != null) {
				iterator.remove();
			}
		}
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
