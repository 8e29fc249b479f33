/*
 * Runs a DAO-backed operation that subclasses supply through execute and turns its failures into
 * JSON error responses through throwException. Callers pass their class and method names, the
 * reason to report, and optional args whose presence selects 400 instead of 500.
 */
package com.ibm.fci.rest.fact.resources;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;

import java.io.IOException;

import javax.ws.rs.core.MediaType;

abstract class WatchlistHandler<T> extends AbstractResource {

	public static final String COPYRIGHT =
			"\n\nLicensed Materials - Property of Example Corp"
					+"\n\nExample Corp Financial Crimes Insight with Watson PID 5900-A0H"
					+"\n\nExample Corp Financial Crimes Insight with Watson, Private PID 5737-E41"
					+"\n\n(C) Copyright Example Corp 2017  All Rights Reserved"
					+"\n\nUS Government Users Restricted Rights - Use, duplication or"
					+"\ndisclosure restricted by GSA ADP Schedule Contract with"
					+"\nExample Corp\n\n";
	
	public T run(String CLS, String METHOD_NAME, CFReason cfr, Object... args) throws DAOException {
		try {
			return execute();
		} catch (DAOException ex) {
			// A data-import internal error keeps the DAO's own reason and args with status 500
			// instead of being reported under cfr.
			if (ex.getReason() == CFReason.DATAIMPORT_INTERNAL_ERROR) {
				throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 500, ex.getReason(), ex.getArgs());
			}
			cfr.log(new Object[] { ex.getLocalizedMessage() }, ex, _logger, CLS, METHOD_NAME);
			// Non-empty args mark the failure as a client fault, giving 400 with cfr and those
			// args; no args give 500 with cfr alone.
			if (args != null && args.length > 0) {
				throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 400, cfr, args);
			} else {
				throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 500, cfr);
			}
		} catch (RestException ex) {
			throw ex;
		} catch (Exception ex) {
			CFReason reason = CFReason.UNKNOWN_ERROR;
			reason.log(new Object[] { ex.getLocalizedMessage() }, ex, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, MediaType.APPLICATION_JSON_TYPE, 500, reason);
		}
		return null;
	}

	/**
	 * A DAOException goes through the cfr branch of run, while an IOException or DAOInputException
	 * falls to the generic branch and gives 500 UNKNOWN_ERROR.
	 */
	protected abstract T execute() throws DAOException, IOException, DAOInputException;

}
