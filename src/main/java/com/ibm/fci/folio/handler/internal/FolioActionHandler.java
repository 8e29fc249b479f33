/*
 * Scans a folio's properties for one typed with the "caseSearchFlag" stereotype and turns its
 * value into the folio's action in mapFolioAction, which CreateHandler and UpdateHandler read.
 * Matching properties are removed through the caller's iterator, so the flag does not stay among
 * the folio's properties.
 */
package com.ibm.fci.folio.handler.internal;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.folio.handler.IFolioPropertyHandler;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

public class FolioActionHandler implements IFolioPropertyHandler {
    public static final String COPYRIGHT
        = "\n\nLicensed Materials - Property of Examplesoft\n\n"
          + "Examplesoft Financial Crimes Insight with Watson PID 5900-A0H\n\n"
          + "Examplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
          + "(C) Copyright Examplesoft Ltd. 2017 "
          + " All Rights Reserved\n\n"
          + "US Government Users Restricted Rights - Use, duplication or\n"
          + "disclosure restricted by GSA ADP Schedule Contract with\n"
          + "Examplesoft Ltd.\n\n";

    // trace/Log variables
    private static final String CLS = FolioActionHandler.class.getName();
    private static CFMLogger _logger = CFMLogger.getLogger(FolioActionHandler.class.getPackage().getName());
    /**
     * Package-visible, and puts go into the very map the caller passed to the constructor.
     */
    Map<Folio, String> mapFolioAction;

    public FolioActionHandler(Map<Folio, String> mapFolioAction) {
        this.mapFolioAction = mapFolioAction;
    }

    public void run(Folio folio, Property property, Iterator<Property> iterator) throws CFException {
        final String METHOD_NAME = "run";
        _logger.entering(CLS,  METHOD_NAME, new Object[] {folio, property});
               
        if (property.getValue() != null && 
            property.getType() != null && 
            property.getType().getStereotype() != null && 
            property.getType().getStereotype().equalsIgnoreCase("caseSearchFlag")) {
            
            // Whitespace is trimmed, so " relate " passes, while "Relate" or "delete" throws
            // FOLIO_MANAGEMENT_CREATE_INVALID_FLAG.
            String value = property.getValue().trim();
            
            if (!("relate".equals(value)) && !("search".equals(value))) {
                throw new CFException(CFReason.FOLIO_MANAGEMENT_CREATE_INVALID_FLAG, new Object[] { value });
                
            }
            // A second flag property on the same folio overwrites the first entry.
            this.mapFolioAction.put(folio, property.getValue().trim());
            _logger.logp(Level.FINER, CLS, METHOD_NAME, "Action of {0} found for folio {1}", new Object[]{property.getValue(),folio.toString()} );
            // A null iterator still records the action but leaves the property in place.
            if (iterator != null) {
                iterator.remove();
            }
        }
        _logger.exiting(CLS, METHOD_NAME);
    }

    public void initialise() throws Exception {
        // No initialisation needs to happen
    }

    public void cleanUp() throws Exception {
        // Nothing to do
    }
}
