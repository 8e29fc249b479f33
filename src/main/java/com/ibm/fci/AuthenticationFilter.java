package com.ibm.fci;

import com.ibm.fci.audit.CaseManagerAuditEnumProvider;
import com.ibm.fci.sec.auditsystem.AuditSystem;
import com.ibm.websphere.security.jwt.Claims;
import com.ibm.websphere.security.jwt.InvalidConsumerException;
import com.ibm.websphere.security.jwt.InvalidTokenException;
import com.ibm.websphere.security.jwt.JwtConsumer;
import com.ibm.websphere.security.jwt.JwtToken;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class AuthenticationFilter implements Filter {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n\n(C) Copyright Example Vendor. All Rights Reserved\n\n";

	private static final String HEADER_X_ACCESS_TOKEN = "x-access-token";
	private static final String JWT_CONSUMER_ID = "defaultJWTConsumer";
	private static final String JWT_ROLES = "roles";
	private static final String JWT_ID = "id";
	private static final String KEY_ORIGINAL_JWT_TOKEN = "token";

	private static final String CLASS_NAME = AuthenticationFilter.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	
	private static final String AUDIT_ACTIVE = "AUDIT_ACTIVE";

	private void logAuditRecord(CaseManagerAuditEnumProvider.CaseMgrAuditEnum auditEnum, JwtRequestWrapper req)
	{
		if(!checkedAuditActive)
		{
			String auditActiveStr = System.getenv(AUDIT_ACTIVE);
			if (auditActiveStr != null && auditActiveStr.contentEquals("0"))
			{
				auditActive = false;
			}
			checkedAuditActive = true;
		}
				
		// log the audit message. 
		if (auditActive) {
			HttpServletRequest request = (HttpServletRequest) req;
			String body = req.getRequestBody();
			AuditSystem.sendMsgKafka(auditEnum, request, body);
		}
	}
	
	private static volatile boolean auditActive = true;
	private static volatile boolean checkedAuditActive = false;
	
	/**
	 * @see Filter#destroy()
	 */
	@Override
	public void destroy() {
		// nothing to destroy.
	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		logger.entering(CLASS_NAME, "doFilter");
		logger.fine("Entering Authentication Filter");
		
		
		boolean authenticated = false;
		
		// Get the JWT token from the header or cookie
		String jwtTokenEncoded = getJwtToken(req);
		
		// Assume no valid User or Roles to start
		List<String> roles = new ArrayList<String>();
		String user = null;
		
		try {
			// Get the default JWT consumer, which must be setup in WebSphere.
			JwtConsumer jwtConsumer = JwtConsumer.create(JWT_CONSUMER_ID);
			
			// Parse the encoded token
			JwtToken jwtToken = jwtConsumer.createJwt(jwtTokenEncoded);

			// Get the Claims information from the JWT token
			Claims claims = jwtToken.getClaims();

			// Extract the roles & user
			Object rolesClaim = claims.getAllClaims().get(JWT_ROLES);
			if (rolesClaim != null) {
				roles.addAll((List<String>) rolesClaim);
			}
			Object idClaim = claims.getAllClaims().get(JWT_ID);
			user = idClaim == null ? null : idClaim.toString();
			
			// Check if the token is expired. If not expired, trust the roles in the token.
			// The expiration claim is in seconds since the epoch.
			long expiredTime = claims.getExpiration();
			long currentTime = System.currentTimeMillis();
			if (user != null && expiredTime * 1000L > currentTime) {
				authenticated = true;
			}
			logger.fine(new StringBuilder("User: ").append(user).toString());
			logger.fine(new StringBuilder("Roles: ").append(roles).toString());
		} catch (InvalidTokenException | InvalidConsumerException e) {
			logger.severe(e.toString());
			
			if( jwtTokenEncoded == null)
			{
				// No token present: let the caller through without a user
				// so the REST APIs can still be read.
				authenticated = true;
			}
		}
		
		
		
		if (authenticated) {
			// Add the user, roles, and data to the request and proceed
			JwtRequestWrapper jrw = new JwtRequestWrapper(user, roles, (HttpServletRequest) req);
			logAuditRecord(CaseManagerAuditEnumProvider.CaseMgrAuditEnum.CASE_REST_CALL, jrw);
			jrw.resetInputStream();
			chain.doFilter(jrw, resp);
			
		} else {
			// No user or roles were set, so jwt wasn't really valid or
			// is expired. Forward to logout.jsp.
			JwtRequestWrapper jrw = new JwtRequestWrapper(user, roles, (HttpServletRequest) req);
			logAuditRecord(CaseManagerAuditEnumProvider.CaseMgrAuditEnum.CASE_REST_AUTH_FAIL, jrw);
			HttpServletResponse response = (HttpServletResponse) resp;
			HttpServletRequest request = (HttpServletRequest) req;
			RequestDispatcher rd = request.getRequestDispatcher("logout.jsp");
			rd.forward(request, response);
		}
		logger.fine("Exiting Authentication Filter");
	}

	/**
	 * @see Filter#init(FilterConfig)
	 */
	@Override
	public void init(FilterConfig fConfig) throws ServletException {
		// nothing to initialize.
	}

	/*
	 * Checks the header and cookies and returns the JWT token if it is present.
	 * Otherwise returns null.
	 */
	private String getJwtToken(ServletRequest req) {
		final String method = "getJwtToken";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, method, req);
		}

		String result = null;

		// Try to find the JWT token in the x-access-token header
		HttpServletRequest httpRequest = (HttpServletRequest) req;
		result = httpRequest.getHeader(HEADER_X_ACCESS_TOKEN);

		// If not present in the header, attempt to find it in the token cookie
		if (result == null || result.isEmpty()) {
			Cookie[] cookies = httpRequest.getCookies();
			if (cookies != null) {
				for (Cookie cookie : cookies) {
					if (cookie.getName().equals(KEY_ORIGINAL_JWT_TOKEN)) {
						result = cookie.getValue();
						break;
					}
				}
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, method, new Object[] { result });
		}
		return result;
	}

	/*
	 * The JwtRequestWrapper extends the HttpServletRequestWrapper and overrides
	 * the getUserPrincipal and isUserInRole methods to return the same values
	 * based on the JWT roles and id that were determined by the
	 * AuthenticationFilter.
	 * 
	 * Also adds the getRequestBody method and allows the request input stream
	 * to be read multiple times, so the request body can be read before
	 * sending the request to the specific servlet.
	 * 
	 * See javax.servlet.http.HttpServletRequestWrapper for additional details.
	 */
	private class JwtRequestWrapper extends HttpServletRequestWrapper {
		String user;
		List<String> roles = null;
		HttpServletRequest realRequest;
		private final String body;
		private ResettableServletInputStream servletStream;
		private byte[] rawData;
		
		public JwtRequestWrapper(String us, List<String> rls, HttpServletRequest request) throws IOException 
		{
			super(request);
			user = us;
			roles = rls;
			realRequest = request;
			if (roles == null) {
				roles = new ArrayList<String>();
			}

			// Initialize the stream in order to read the body multiple times
			servletStream = new ResettableServletInputStream();
			
			// Read the body of the request
			StringBuilder stringBuilder = new StringBuilder();
			InputStream inputStream = request.getInputStream();
			if (inputStream != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				IOUtils.copy(inputStream, baos);
				rawData = baos.toByteArray();
				InputStreamReader inputStreamReader = null;
				InputStream bais = new ByteArrayInputStream(rawData);
				String encoding = request.getCharacterEncoding();
				
				if (encoding == null) {
					inputStreamReader = new InputStreamReader(bais);
				} else {
					inputStreamReader = new InputStreamReader(bais, request.getCharacterEncoding());
				}

				
				try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
					char[] charBuffer = new char[1024];
					int bytesRead = -1;
					while ((bytesRead = bufferedReader.read(charBuffer)) > 0) {
						stringBuilder.append(charBuffer, 0, bytesRead);
					}
				} 
			}
			body = stringBuilder.toString();
		}
		
		/*
		 * Resets the stream so that the body can be read multiple times.
		 */
		public void resetInputStream() {
			servletStream.stream = new ByteArrayInputStream(rawData);
		}

		/**
		 * @see javax.servlet.ServletRequestWrapper#getInputStream()
		 */
		@Override
		public ServletInputStream getInputStream() throws IOException 
		{
			if(rawData == null)
			{
				rawData = IOUtils.toByteArray(realRequest.getReader());
				servletStream.stream = new ByteArrayInputStream(rawData);
			}
			return servletStream;
		}
		
		/**
		 * @see javax.servlet.ServletRequestWrapper#getReader()
		 */
		@Override
	    public BufferedReader getReader() throws IOException 
		{
			if(rawData == null)
			{
				rawData = IOUtils.toByteArray(realRequest.getReader());
				servletStream.stream = new ByteArrayInputStream(rawData);
			}
			String encoding = getCharacterEncoding();
	        return new BufferedReader(encoding == null ? new InputStreamReader(servletStream) : new InputStreamReader(servletStream, encoding));
	    }	  
		
		
		
		private class ResettableServletInputStream extends ServletInputStream
	    {

			private InputStream stream;

	    	@Override
	        public int read() throws IOException
	        {
	            return stream.read();
	        }

			@Override
			public boolean isFinished() {
				return false;
			}

			@Override
			public boolean isReady() {
				return false;
			}

			@Override
			public void setReadListener(ReadListener readListener) {
			}
	    }
		
		
		/*
		 * Returns the body of the request. 
		 */
		public String getRequestBody() {
			return body;
		}

		/**
		 * @see javax.servlet.http.HttpServletRequestWrapper#isUserInRole(String)
		 */
		@Override
		public boolean isUserInRole(String role) {
			if (roles == null) {
				return realRequest.isUserInRole(role);
			} else {
				return roles.contains(role);
			}
		}

		/**
		 * @see javax.servlet.http.HttpServletRequestWrapper#getUserPrincipal()
		 */
		@Override
		public Principal getUserPrincipal() {
			if (user == null) {
				return realRequest.getUserPrincipal();
			} else {
				return new Principal() {
					@Override
					public String getName() {
						return user;
					}
				};
			}
		}
	}
}
