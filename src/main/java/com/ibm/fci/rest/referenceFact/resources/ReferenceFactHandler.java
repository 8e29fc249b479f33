/*
 * Gives every reference-fact endpoint the same failure handling. A subclass supplies execute, and
 * callers invoke run with their class name, method name, a failure reason and optional argument
 * names, which run uses to log and map errors.
 */
package com.ibm.fci.rest.referenceFact.resources;

import com.ibm.fci.CFReason;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.rest.AbstractResource;
import com.ibm.fci.rest.RestException;

import java.net.HttpURLConnection;

import javax.xml.bind.JAXBException;
import javax.xml.bind.MarshalException;

public abstract class ReferenceFactHandler<T> extends AbstractResource {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of ExampleCo\n\n" + "ExampleCo Financial Crimes Insight with Watson PID 5900-A0H\n\n"
			+ "ExampleCo Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright ExampleCo Corp. 2017  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExampleCo Corp."
			+ "\n\n";

	/**
	 * A DAOException is logged with cfr and becomes 400 when args is non-null, or 500 when args is
	 * null. For example, INVALID_REQUEST with {"referenceFactId"} yields 400. Any other exception
	 * except a RestException is logged as UNKNOWN_ERROR and becomes 500.
	 */
	public T run(String CLS, final String METHOD_NAME, final CFReason cfr, final Object[] args) throws MarshalException, JAXBException,
			DAOException {
		try {
			return execute();
		} catch (DAOException ex) {
			cfr.log(new Object[] { ex.getLocalizedMessage() }, ex, _logger, CLS, METHOD_NAME);
			if (args != null) {
				throwException(CLS, METHOD_NAME, HttpURLConnection.HTTP_BAD_REQUEST, cfr, args);
			} else {
				throwException(CLS, METHOD_NAME, HttpURLConnection.HTTP_INTERNAL_ERROR, cfr);
			}

		} catch (RestException ex) {
			// A RestException, including one raised inside execute, is caught before the generic
			// branch. It is therefore rethrown unchanged instead of being relogged and remapped to
			// 500.
			throw ex;
		} catch (Exception ex) {
			CFReason reason = CFReason.UNKNOWN_ERROR;
			reason.log(new Object[] { ex.getLocalizedMessage() }, ex, _logger, CLS, METHOD_NAME);
			throwException(CLS, METHOD_NAME, HttpURLConnection.HTTP_INTERNAL_ERROR, reason);
		}

		// Reached only if throwException returns without throwing, in which case the caller gets
		// null.
		return null;
	}

	protected abstract T execute() throws MarshalException, JAXBException, DAOException;
}
