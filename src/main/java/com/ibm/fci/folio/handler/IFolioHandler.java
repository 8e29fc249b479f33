package com.ibm.fci.folio.handler;

import com.ibm.fci.dao.folio.pojo.Folio;

/**
 * A step of folio processing (FolioProcessor) run once per folio, after the property handlers have
 * seen the folio's properties.
 */
public interface IFolioHandler {

	void initialise() throws Exception;

	void run(Folio folio) throws Exception;

	void cleanUp() throws Exception;
}
