package com.ibm.fci.folio.handler;

import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.Property;

import java.util.Iterator;

/**
 * A step of folio processing (FolioProcessor) run for each property of each folio. The iterator is
 * the one walking the folio's properties; a handler that consumes a property removes it through it.
 */
public interface IFolioPropertyHandler {

	void initialise() throws Exception;

	void run(Folio folio, Property property, Iterator<Property> iterator) throws Exception;

	void cleanUp() throws Exception;
}
