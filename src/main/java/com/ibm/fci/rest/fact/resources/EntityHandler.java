/*
 * Runs a subclass's execute call inside run so entity operations map failures to HTTP errors the
 * same way. A DAOException is logged with the caller's reason and reported as 400 when arguments
 * are supplied, or 500 when they are not. IllegalArgumentException and the nested
 * FciIllegalArgumentException of EntityResource become INVALID_PARAMETER errors with status 400.
 * Anything else is an UNKNOWN_ERROR with status 500. Callers pass their class and method names for
 * logging.
 */
package com.ibm.fci.rest.fact.resources;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;

import javax.ws.rs.core.MediaType;

/**
 * Utility class for taking care of exception handling when dealing with
 * (simple) entity objects
 * 
 */
abstract class EntityHandler<T> extends AbstractResource {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
    
    public T run(String CLS, String METHOD_NAME, CFReason cfr, Object[] args) throws DAOException {
        try {
            return execute();
        } catch (DAOException ex) {
            cfr.log(new Object[] { ex.getLocalizedMessage() }, ex, _logger, CLS, METHOD_NAME);
            if (args != null) {
                throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 400, cfr, args);
            } else {
                throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 500, cfr);
            }
        } catch (RestException ex) {
            throw ex;
        } catch (Exception ex) {
            // Compares exact class names, so subclasses of IllegalArgumentException fall to the
            // generic branch. Here args must be non-null with at least one element, because
            // args[0] names the bad parameter in the message.
            if (ex.getClass().getName().equalsIgnoreCase("java.lang.IllegalArgumentException")) {
                CFReason reason = CFReason.INVALID_PARAMETER;
                String[] eargs = new String[] { args[0].toString(), ex.getLocalizedMessage() };
                reason.log(new Object[] { ex.getLocalizedMessage() }, ex, _logger, CLS, METHOD_NAME);
                throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 400, reason, eargs);
            } else if (ex.getClass().getName().equalsIgnoreCase("com.ibm.fci.rest.fact.resources.EntityResource$FciIllegalArgumentException")) {
                CFReason reason = CFReason.INVALID_PARAMETER;
                // Each comma-separated piece of the exception's toString becomes a message
                // argument; for example, a string "a,b" gives the two arguments a and b.
                String[] eargs = ex.toString().split(",");
                reason.log(new Object[] { ex.getLocalizedMessage() }, ex, _logger, CLS, METHOD_NAME);
                throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 400, reason, eargs);
            } else {
                CFReason reason = CFReason.UNKNOWN_ERROR;
                reason.log(new Object[] { ex.getLocalizedMessage() }, ex, _logger, CLS, METHOD_NAME);
                throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 500, reason);
            }
        }
        return null;
    }

    protected abstract T execute() throws DAOException;
}
