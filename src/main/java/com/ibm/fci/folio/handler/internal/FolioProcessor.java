package com.ibm.fci.folio.handler.internal;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.folio.handler.IFolioHandler;
import com.ibm.fci.folio.handler.IFolioPropertyHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs the registered handlers over a list of folios. For each folio in turn, every property is
 * handed to the property handlers (in the order they were registered; once a handler removed the
 * property, the later ones do not see it), then the folio to the folio handlers. All handlers are
 * initialised before the first folio and cleaned up after the last, also when a handler fails.
 */
public class FolioProcessor {

	private static final String CLS = FolioProcessor.class.getName();
	private static CFMLogger _logger = CFMLogger.getLogger(FolioProcessor.class.getPackage().getName());

	private List<IFolioPropertyHandler> propertyHandlers = new ArrayList<IFolioPropertyHandler>();
	private List<IFolioHandler> folioHandlers = new ArrayList<IFolioHandler>();

	public void registerFolioPropertyHandler(IFolioPropertyHandler handler) {
		propertyHandlers.add(handler);
	}

	public void registerFolioHandler(IFolioHandler handler) {
		folioHandlers.add(handler);
	}

	public void processFolios(List<Folio> folios) throws Exception {
		final String METHOD_NAME = "processFolios";
		_logger.entering(CLS, METHOD_NAME, new Object[] { folios });

		try {
			for (IFolioPropertyHandler handler : propertyHandlers) {
				handler.initialise();
			}
			for (IFolioHandler handler : folioHandlers) {
				handler.initialise();
			}
			for (Folio folio : folios) {
				if (folio.getProperties() != null) {
					Iterator<Property> iterator = folio.getProperties().iterator();
					while (iterator.hasNext()) {
						Property property = iterator.next();
						int size = folio.getProperties().size();
						for (IFolioPropertyHandler handler : propertyHandlers) {
							handler.run(folio, property, iterator);
							if (folio.getProperties().size() < size) {
								break;
							}
						}
					}
				}
				for (IFolioHandler handler : folioHandlers) {
					handler.run(folio);
				}
			}
		} finally {
			for (IFolioPropertyHandler handler : propertyHandlers) {
				handler.cleanUp();
			}
			for (IFolioHandler handler : folioHandlers) {
				handler.cleanUp();
			}
		}
		_logger.exiting(CLS, METHOD_NAME);
	}
}
