/*
 * Servlet filter that writes two audit records per HTTP exchange through an
 * AuditProviderInterface: one built from the request before the chain runs and one from the
 * response after it. init resolves the audit action once by loading the class named in the
 * enumClassName init parameter as an AuditActionEnumProvider and asking it for enumName. Missing
 * parameters or a failed load substitute the internal BAD_CONFIG action. Audit failures are logged
 * and never stop the request, and non-HTTP requests pass through without auditing.
 */
package com.ibm.fci.sec.audit_filter;

import com.ibm.fci.sec.audit.AuditException;
import com.ibm.fci.sec.audit.AuditRecord;
import com.ibm.fci.sec.audit.interfaces.AuditProviderInterface;
import com.ibm.fci.sec.audit_providers.AuditProvider;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuditFilter implements Filter {

	public static final String COPYRIGHT = 
            "\n\nLicensed Materials - Property of IBM\n\n" +
            "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
            "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
            "(C) Copyright IBM Corp. 2018  All Rights Reserved\n\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with\n" +
            "IBM Corp.\n\n";

	private static final String CLS = AuditFilter.class.getName();
	private static final Logger _logger = Logger.getLogger(AuditFilter.class.getPackage().getName());

	public FilterConfig filterConfig;
	private String enumClassName = null;
	private String enumName = null;
	/**
	 * Set once in init and shared by all requests this filter instance handles.
	 */
	private AuditActionEnumInterface aaei = null;
	private AuditActionEnumProvider aap = null;

	/**
	 * Fallback action recorded under the internal product id when init cannot resolve the
	 * configured one; it asks for both bodies to be logged.
	 */
	private enum BadParamEnum implements AuditActionEnumInterface {
		// Format: <name> (<level>, <type>, <subType>, <desc>);
		BAD_CONFIG(AuditRecord.AuditLevel.WARNING.getLevel(), 2, 4, "An invalid audtiAction was configured");
	
		int level;
		int type;
		int subType;
		private String desc;
	
		/**
		 * Audit action used when the filter's enum parameters are invalid.
		 * 
		 * @param level
		 * @param type
		 * @param subType
		 * @param desc
		 */
		BadParamEnum(int level, int type, int subType, String desc) {
			this.level = level;
			this.type = type;
			this.subType = subType;
			this.desc = desc;
		}
		@Override
		public int getLevel() {
			return level;
		}
		@Override
		public int getType() {
			return type;
		}
		@Override
		public int getSubType() {
			return subType;
		}
		@Override
		public String getDesc() {
			return desc;
		}
		@Override
		public int getProductId() {
			return AuditRecord.PRODUCT_AUDIT_INTERNAL_USE;
		}
		public boolean logRequestBody() {
			return true;
		}
		public boolean logResponseBody() {
			return true;
		}
	} // end private enum

	// Servlet life cycle method to init the servlet filter
	public void init(FilterConfig fConfig) throws ServletException {
		final String method = "init";
		filterConfig = fConfig;
		enumClassName = fConfig.getInitParameter("enumClassName");
		enumName = fConfig.getInitParameter("enumName");
		if (_logger.isLoggable(Level.FINER)) {
			_logger.logp(Level.SEVERE, CLS, method, "enumClassName=\"" + enumClassName + "\", enumClass=\"" + enumClassName + "\"");
		}

		// Built before the checks so both failure paths below log the same text naming the filter
		// and both parameters.
		StringBuilder sb = new StringBuilder();
		sb.append("Failure in ServletFilter named " + fConfig.getFilterName());
		sb.append(". Unable to create enum class per servlet parameters. This is probably a failure in the REST services web.xml,");
		sb.append(" or not providing a .jar that containts the class configured in web.xml.");
		sb.append(" Servlet parameters were: enumClassName=" + enumClassName);
		sb.append(", enumName=" + enumName);

		// An empty enumClassName is not tested here; it reaches Class.forName, fails with
		// ClassNotFoundException and ends in the catch below.
		if ((enumClassName == null) || (enumName == null) || enumName.isEmpty()) {
			_logger.logp(Level.SEVERE, CLS, method, sb.toString());
			aaei = BadParamEnum.BAD_CONFIG;
		}
		else try {
			Class tmpClass = Class.forName(enumClassName);
			// Needs an accessible no-argument constructor; a class that is not an
			// AuditActionEnumProvider throws ClassCastException, which the catch below does not
			// handle, so init fails.
			aap = (AuditActionEnumProvider)tmpClass.newInstance();
			// Whatever the provider returns, including null, becomes the action for every request.
			aaei = aap.getEnum(enumName);
		}
		catch ( ClassNotFoundException| IllegalAccessException | InstantiationException e) { 
			_logger.logp(Level.SEVERE, CLS, method, e.getClass().getName() + " thrown. Msg=" + e.getLocalizedMessage());
			_logger.logp(Level.SEVERE, CLS, method, sb.toString());
			aaei = BadParamEnum.BAD_CONFIG;
		}

		if (_logger.isLoggable(Level.FINER)) { _logger.exiting(CLS, method, new Object[] { enumName, enumClassName } ); }
	}

	// Normal lifecycle method for this filter
	public void destroy() {
	}

	private static AuditProviderInterface provider = null;

	/**
	 * Synchronized so that concurrent first requests make only one call to
	 * AuditProvider.getProvider and all share its result.
	 */
	private static synchronized AuditProviderInterface getProvider() throws AuditException {
		
		if (provider == null) {
			provider = AuditProvider.getProvider();
		}
		return provider;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		final String methodName = "doFilter";
		if (_logger.isLoggable(Level.FINER)) { _logger.entering(CLS, "doFilter", new Object[] { request }); }
		try {

		if ((request instanceof HttpServletRequest) && (response instanceof HttpServletResponse)) {
			
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			HttpServletResponse httpResponse = (HttpServletResponse) response;

			AuditFilterRequestWrapper wrappedRequest = new AuditFilterRequestWrapper(httpRequest);
			AuditFilterResponseWrapper wrappedResponse = new AuditFilterResponseWrapper(httpResponse);
			AuditRecord ar = null;
			try {
				// If makeAuditRecord throws, ar stays null and the log reads "null AuditRecord";
				// if only the write fails, the record's JSON is logged.
				ar = AuditRecord.makeAuditRecord(wrappedRequest, aaei);
				getProvider().writeRecord(ar);
			} catch (AuditException e) {
				StringBuffer sb = new StringBuffer();
				sb.append ("Failure persisting audit record. Message is:");
				sb.append(e.getLocalizedMessage());
				_logger.logp(Level.SEVERE, CLS, methodName, sb.toString());

				_logger.logp(Level.SEVERE, CLS, methodName, ar == null ? "null AuditRecord" :
					ar.toJson() );
			}

			// Downstream code gets the wrappers, so every response byte is copied for the second
			// record.
			chain.doFilter(wrappedRequest, wrappedResponse);
			// Text the resource left in the wrapper's writer reaches the client even when the
			// response body is not audited.
			wrappedResponse.flushBuffer();
			// Cleared so that a failure in makeAuditRecord below logs "null AuditRecord" rather
			// than the request record.
			ar = null;
			try {
				ar = AuditRecord.makeAuditRecord(wrappedResponse, aaei);
				AuditProvider.getProvider().writeRecord(ar);
			} catch (AuditException e) {
				StringBuffer sb = new StringBuffer();
				sb.append ("Failure persisting audit record. Message is:");
				sb.append(e.getLocalizedMessage());
				_logger.logp(Level.SEVERE, CLS, methodName, sb.toString());

				_logger.logp(Level.SEVERE, CLS, methodName, ar == null ? "null AuditRecord" :
					ar.toJson() );
			}
		} else { // ServletRequest/ServletResponse
			// Not wrapped and not audited.
			chain.doFilter(request, response);
		}
		} finally {
			// Runs even when the chain throws, so entry and exit traces stay paired.
			if (_logger.isLoggable(Level.FINER)) _logger.exiting(CLS,methodName);
		}
	}
}
