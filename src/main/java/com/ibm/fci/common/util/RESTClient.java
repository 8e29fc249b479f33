/*
 * Sends HTTP GET, POST, PUT and DELETE requests to paths resolved against one base URL through
 * Apache HttpClient, and turns each accepted response into a Jackson-mapped object, a UTF-8 string
 * or, for downloads, a file. Every request method builds a fresh client in getHttpClient, then
 * attaches credentials, custom headers and an optional token, which goes out both as an
 * x-access-token header and as a cookie. It then executes the request, checks the status and shuts
 * the client's connection manager down in finally, so only instance fields carry over between
 * calls. The overloads without a token argument fetch one through issueGetForCookie when
 * autoFetchCsfrToken is on, and cache it in csfrAutoToken. Failures reach callers as CFException,
 * and unexpected exceptions are wrapped as UNKNOWN_ERROR.
 */
package com.ibm.fci.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.websphere.security.NotImplementedException;
import com.ibm.websphere.ssl.JSSEHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.login.LoginException;
import javax.ws.rs.core.MediaType;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class RESTClient {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\n" +
		"Acme Compliance Suite PID 5900-A0H\n\n" +
		"Acme Compliance Suite, Private PID 5737-E41\n\n" +
		"(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n\n" +
		"US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n";
	
	private static final String CLS = RESTClient.class.getName();
	private static CFMLogger logger = CFMLogger.getLogger(RESTClient.class.getName());
	
	private static final String REALM = "defaultRealm";
	
	public static final String APP_TEXT = "text/plain";
	public static final String APP_JSON = "application/json";
	public static final String APP_OCTETSTREAM = "application/octet-stream"; 
	
	private URL baseServerURL;
	/**
	 * Built from the base URL's host and port plus the realm. A URL without an explicit port gives
	 * port -1, which AuthScope treats as any port. Credentials are stored under this scope and
	 * read back under it for the preemptive header.
	 */
	private AuthScope authScope;
	private String alias = null;
	private J2CAuthAlias authAlias = null;
	/**
	 * Status codes other than 200 that handleErrorResponse lets through. The default is an
	 * immutable empty set, so replace it with setAllowedErrors instead of adding to it. Only the
	 * stream, upload and download methods parse a body for these codes; the others return null.
	 */
	private Set<Integer> allowedErrors = Collections.emptySet();
	
	/**
	 * Filled by the auto-fetch overloads and reused by every later call on this instance. If the
	 * fetch returns null, the field stays null and the next call fetches again. Nothing in this
	 * class clears it.
	 */
	private String csfrAutoToken = null;
	/**
	 * A boxed Boolean that is unboxed in every auto-fetch check, so setting it to null makes those
	 * overloads throw NullPointerException.
	 */
	private Boolean autoFetchCsfrToken = false;
	
	public Boolean getAutoFetchCsfrToken() {
		return autoFetchCsfrToken;
	}

	public void setAutoFetchCsfrToken(Boolean autoFetchCsfrToken) {
		this.autoFetchCsfrToken = autoFetchCsfrToken;
	}

	/**
	 * Selects the branch taken in getHttpClient. Each request builds a new client, so a change
	 * takes effect from the next request on.
	 */
	private boolean acceptAllCertificates = false;

	// Check if we are executing in a WebSphere environment
	private boolean isInWebSphere = System.getProperty("wlp.install.dir", null) != null;
	
	/**
	 * When both username and pw are non-null, these take precedence over the alias in
	 * setupCredentials.
	 */
	private String username;
	private String pw;
	public void setCredentials(String username,String pw) {
		this.username=username;
		this.pw=pw;
	}
	
	/**
	 * Only usePreemptiveAuthentication sets this, and nothing resets it. setCredentialsProvider
	 * reads it on every request.
	 */
	private boolean isPreemptiveAuthEnabled=false;
	/**
	 * Sends the authentication header with any subsequent request even if the server has not requested it. In any
	 *         case, relies upon the server accepting such headers when it did not request them. 
	 */
	public void usePreemptiveAuthentication() {
		isPreemptiveAuthEnabled=true;
	}
	
	/**
	 * Delegates with the default realm, which becomes part of authScope.
	 */
	public RESTClient(String baseUrl, String alias) {
		this(baseUrl, alias, REALM);
	}
	
	/**
	 * If baseUrl cannot be parsed, the error is logged at WARNING and not rethrown. setup then
	 * never runs, so baseServerURL, alias, authAlias and authScope all stay null.
	 */
	public RESTClient(String baseUrl, String alias, String realm) {
		String methodName = "<constructor>";
		logger.entering(CLS, methodName, new Object[]{ baseUrl, alias, realm });
		try {
			baseServerURL = new URL(baseUrl);
			setup(new URL(baseUrl), alias, realm);
		} catch (MalformedURLException e) {
			CFException cfe = new CFException(CFReason.UNKNOWN_ERROR, new Object[]{ e.getLocalizedMessage() }, e);
			cfe.log(logger, Level.WARNING, CLS, methodName);
		}
		logger.exiting(CLS, methodName);
	}
	
	public RESTClient(URL baseUrl, String alias) {
		this(baseUrl, alias, REALM);
	}
	
	/**
	 * Takes an already parsed URL, so this constructor has no parse failure path.
	 */
	public RESTClient(URL baseUrl, String alias, String realm) {
		String methodName = "<constructor>";
		logger.entering(CLS, methodName, new Object[]{ baseUrl, alias, realm });
		setup(baseUrl, alias, realm);
		logger.exiting(CLS, methodName);
	}
	
	/**
	 * Allow users of this class to set/add HTTP headers to be included in any requests sent by this FCI REST Client.
	 * Multiple calls to this method may be used to set multiple headers.  Headers may be overwritten by using the same
	 * name value. 
	 * @param name - Name of the HTTP header.
	 * @param value - Value for the HTTP header.
	 */
	Map<String, String> headers = null;
	public void setHeader(String name, String value) {
		// The map is created lazily. A repeated name replaces the earlier value, but names are
		// case-sensitive keys, so Accept and accept would both be sent.
		if (headers == null) headers = new HashMap<String, String>();
		headers.put(name, value);
	}

	/**
	 * Uses addHeader, so a custom header is appended next to any header of the same name already
	 * on the request, such as the preemptive Authorization header. Callers run this before
	 * setupCSRF.
	 */
	private void setHttpHeaderForRequest(HttpRequest req) {
		if (headers != null) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				req.addHeader(e.getKey(), e.getValue());
			}
		}
	}
	
	/**
	 * authAlias is created here from the alias even if setCredentials later supplies a username
	 * and password.
	 */
	private void setup(URL baseUrl, String alias, String realm) {
		baseServerURL = baseUrl;
		this.alias = alias;
		this.authAlias = new J2CAuthAlias(alias);
		authScope = new AuthScope(baseServerURL.getHost(), baseServerURL.getPort(), realm);
	}
	
	/**
	 * A null stream yields null without parsing. Any mapping error is logged at WARNING and thrown
	 * as CFException, which the request methods rethrow unchanged, so it is not logged again at
	 * SEVERE.
	 */
	protected static Object toJavaObject(InputStream inStr, Class<?> objType) throws CFException {
		String methodName = "toJavaObject";
		Object obj = null;
		if (inStr != null) {
			try {
				obj = new ObjectMapper().readValue(inStr, objType);
			} catch (Exception e) {
				CFException cfe = new CFException(CFReason.UNKNOWN_ERROR, new Object[]{ e.getLocalizedMessage() }, e);
				cfe.log(logger, Level.WARNING, CLS, methodName);
				throw cfe;
			}
		}
		return obj;
	}
	
	public boolean isCertificateAndHostCheckingDisabledBecauseWeAreExecutingInANonProductionEnvironment() {
		return acceptAllCertificates;
	}
	
	/**
	 * Only affects clients built after the call, and each request builds its own client.
	 */
	public void disableCertificateAndHostCheckingInANonProductionEnvironment(boolean newValue) {
		acceptAllCertificates = newValue;
	}
	

	// Create a trust manager that does not validate certificate chains
	private static X509TrustManager trustEverything = new X509TrustManager() {
	 	@Override
	 	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	 		// Do nothing to allow all X509 certificate chains.
	 	}

	 	@Override
	 	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	 		// Do nothing to allow all X509 certificate chains.
	 	}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	};
	
	/**
	 * Returns a new client for one request. Checking on: inside WebSphere it uses the server's SSL
	 * context, elsewhere a plain client. Checking off: https URLs get a client that accepts any
	 * certificate and host name. Every failure path falls back to a plain client.
	 */
	private DefaultHttpClient getHttpClient(URL requestURL) {
		String sourceMethod = "getHttpClient";
		DefaultHttpClient result = null;
		if (!acceptAllCertificates) {
			try {
				if (isInWebSphere) {
					HttpParams params = new BasicHttpParams();
					HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
					HttpProtocolParams.setContentCharset(params, "UTF-8");
					// Asks WebSphere's JSSEHelper for an SSL context with no alias, connection
					// info or listener arguments.
					SSLSocketFactory ssf = new SSLSocketFactory(JSSEHelper.getInstance().getSSLContext(null, null, null));
					DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
					SchemeRegistry registry = new SchemeRegistry();
					// Ports 80 and 443 are only the defaults for URLs that omit a port; an
					// explicit port in the URL is still used.
					registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					registry.register(new Scheme("https", ssf, 443));
					// A single-connection manager is enough, since the client serves one request
					// and is shut down afterwards.
					ClientConnectionManager clientConnectionManager = new SingleClientConnManager(params, registry);
					result = new DefaultHttpClient(clientConnectionManager, defaultHttpClient.getParams()); 
				}
			} catch (Throwable e) {
				// Catches Throwable, so missing WebSphere classes are also logged here instead of
				// failing the request. The finally block then supplies a plain client.
				logger.logp(Level.SEVERE, CLS, sourceMethod, "Exception caught trying to get WAS default SSL Cert settings", e);
			} finally {
				// Also covers the case of running outside WebSphere, where nothing above assigns
				// result.
				if (result == null) result = new DefaultHttpClient();
			}
		} else {
			try {
				// Only https URLs get the relaxed client. An http URL leaves result null, and the
				// finally block supplies a plain client.
				if ("https".equalsIgnoreCase(requestURL.getProtocol())) {
					// Configure a trust manager that does not validate certificate chains
					SSLContext ctx = SSLContext.getInstance("TLS");
					// Null key managers mean no client certificate is offered, and a null
					// SecureRandom selects the default source.
					ctx.init(null, new TrustManager[]{ trustEverything }, null);
					SSLSocketFactory sslSocketFactory = new SSLSocketFactory(ctx);
					DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
					sslSocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
					ClientConnectionManager clientConnectionManager = defaultHttpClient.getConnectionManager();
					SchemeRegistry schemeRegistry = clientConnectionManager.getSchemeRegistry();
					schemeRegistry.register(new Scheme("https", sslSocketFactory, requestURL.getPort() == -1 ? requestURL.getDefaultPort() : requestURL.getPort()));
					// The new client shares the connection manager, and so the registry changed
					// above, along with the parameters of the throwaway client.
					result = new DefaultHttpClient(clientConnectionManager, defaultHttpClient.getParams());
				}
			} catch (Throwable t) {
				// The fallback client keeps normal certificate checking, so the request may then
				// fail the TLS handshake against a self-signed server.
				logger.logp(Level.WARNING, CLS, sourceMethod, "Exception caught trying to disable self-signed certificate checking.  Using a standard connection with checking enabled.", t);
			} finally {
				if (result == null) result = new DefaultHttpClient();
			}
		}
		return result;
	}
	
	/** Issue POST with details as StringEntity */
	public Object issueRESTPost(String request, String details, String contentType, Class<?> objType, String csrfToken) throws CFException {
		// The body is sent with the caller's contentType as given. A status let through by
		// allowedErrors passes handleErrorResponse, but only an exact 200 is parsed, so such a
		// status returns null.
		String methodName = "issueRESTPost";
		Object obj = null;
		DefaultHttpClient httpClient = null;
		try {
			URL requestURL = new URL(baseServerURL, request);
			httpClient = getHttpClient(requestURL);
			String requestUrl = requestURL.toExternalForm();
			HttpPost postRequest = new HttpPost(requestUrl);
			// Credentials go on first, so a preemptive Authorization header comes before any
			// custom headers.
			setCredentialsProvider(httpClient, postRequest);
			if (details != null) {
				StringEntity input = new StringEntity(details, "UTF-8");
				input.setContentType(contentType);
				postRequest.setEntity(input);
			}
			setHttpHeaderForRequest(postRequest);
			// The token is applied after the custom headers, and it also replaces the client's
			// cookie store.
			setupCSRF(httpClient, postRequest, csrfToken);
			HttpResponse response = httpClient.execute(postRequest);
			handleErrorResponse(requestUrl, response);
			if (200 == response.getStatusLine().getStatusCode()) {
				if (objType != null)
					obj = toJavaObject(response.getEntity().getContent(),objType);
				else
					obj = readResponse(response.getEntity().getContent());
			}
		} catch (CFException cfe) {
			// CFException from handleErrorResponse or toJavaObject has already been logged, so it
			// is rethrown without wrapping.
			throw cfe;
		} catch (Exception ioe) {
			// This also catches the RuntimeException that readResponse throws on an I/O error and
			// turns it into UNKNOWN_ERROR.
			CFException cfe = new CFException(CFReason.UNKNOWN_ERROR, new Object[]{ ioe.getLocalizedMessage() }, ioe);
			cfe.log(logger, Level.SEVERE, CLS, methodName);
			throw cfe;
		} finally {
			// Shutting down closes the connection and discards the client's cookie store, so
			// nothing is reused by the next call.
			if (httpClient != null) httpClient.getConnectionManager().shutdown();
		}
		return obj;
	}
	
	/**
	 * Fetches a token once through the fixed token-service path if auto-fetch is on and nothing is
	 * cached, then delegates. A null token means setupCSRF adds nothing.
	 */
	public Object issueRESTPost(String request, String details, Class<?> objType) throws CFException {
		if (autoFetchCsfrToken && csfrAutoToken == null) {
			csfrAutoToken = issueGetForCookie("/ibm/fci/platform/token_service/token", "x-access-token");
		}
		return issueRESTPost(request, details, objType, csfrAutoToken);
	}	
	
	public Object issueRESTPost(String request, String details, Class<?> objType, String csrfToken) throws CFException {
		String methodName = "issueRESTPost";
		Object obj = null;
		DefaultHttpClient httpClient = null;
		try {
			URL requestURL = new URL(baseServerURL, request);
			httpClient = getHttpClient(requestURL);
			String requestUrl = requestURL.toExternalForm();
			HttpPost postRequest = new HttpPost(requestUrl);
			setCredentialsProvider(httpClient, postRequest);
			if (details != null) {
				StringEntity input = new StringEntity(details, "UTF-8");
				// The content type is fixed to JSON here, unlike the overload that takes
				// contentType.
				input.setContentType(MediaType.APPLICATION_JSON);
				postRequest.setEntity(input);
			}
			setHttpHeaderForRequest(postRequest);
			setupCSRF(httpClient, postRequest, csrfToken);
			HttpResponse response = httpClient.execute(postRequest);
			handleErrorResponse(requestUrl, response);
			if (200 == response.getStatusLine().getStatusCode()) {
				if (objType != null) 
					obj = toJavaObject(response.getEntity().getContent(),objType);
				else 
					obj = readResponse(response.getEntity().getContent());
			}
		} catch (CFException cfe) {
			throw cfe;
		} catch (Exception ioe) {
			CFException cfe = new CFException(CFReason.UNKNOWN_ERROR, new Object[]{ ioe.getLocalizedMessage() }, ioe);
			cfe.log(logger, Level.SEVERE, CLS, methodName);
			throw cfe;
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return obj;
	}
	
	public Object issueRESTPost(String request, InputStream details, Class<?> objType) throws CFException {
		if (autoFetchCsfrToken && csfrAutoToken == null) {
			csfrAutoToken = issueGetForCookie("/ibm/fci/platform/token_service/token", "x-access-token");
		}
		return issueRESTPost(request, details, objType, csfrAutoToken);
	}

	public Object issueRESTPost(String request, InputStream details, Class<?> objType, String csrfToken) throws CFException {
		String methodName = "issueRESTPost";
		Object obj = null;
		DefaultHttpClient httpClient = null;
		try {
			URL requestURL = new URL(baseServerURL, request);
			httpClient = getHttpClient(requestURL);
			String requestUrl = requestURL.toExternalForm();
			HttpPost postRequest = new HttpPost(requestUrl);
			setCredentialsProvider(httpClient, postRequest);
			if (details != null) {
				// Length -1 marks the stream length as unknown. BufferedHttpEntity reads the whole
				// stream into memory, giving the body a known length and letting it be sent more
				// than once.
				InputStreamEntity entity = new InputStreamEntity(details, -1);
				entity.setContentType(APP_OCTETSTREAM);
				BufferedHttpEntity input = new BufferedHttpEntity(entity);
				postRequest.setEntity(input);
			}
			setHttpHeaderForRequest(postRequest);
			setupCSRF(httpClient, postRequest, csrfToken);
			HttpResponse response = httpClient.execute(postRequest);
			handleErrorResponse(requestUrl, response);
			int statusCode = response.getStatusLine().getStatusCode();
			// Unlike the String overloads, this also parses the body of an allowed status. With
			// allowedErrors {409}, a 409 body is returned mapped or as a string instead of null.
			if (statusCode == 200 || getAllowedErrors().contains(statusCode)) {
				if (objType != null) 
					obj = toJavaObject(response.getEntity().getContent(),objType);
				else 
					obj = readResponse(response.getEntity().getContent());
			}
		} catch (CFException cfe) {
			throw cfe;
		} catch (Exception ioe) {
			CFException cfe = new CFException(CFReason.UNKNOWN_ERROR, new Object[]{ ioe.getLocalizedMessage() }, ioe);
			cfe.log(logger, Level.SEVERE, CLS, methodName);
			throw cfe;
		} finally {
			if (httpClient != null) { 
				httpClient.getConnectionManager().shutdown(); 
			}
		}
		return obj;
	}
	
	public Object issueRESTPut(String request, InputStream details, Class<?> objType) throws CFException {
		if (autoFetchCsfrToken && csfrAutoToken == null) {
			csfrAutoToken = issueGetForCookie("/ibm/fci/platform/token_service/token", "x-access-token");
		}
		return issueRESTPut(request, details, objType, csfrAutoToken);
	}	
	
	/**
	 * Sends the stream as an octet-stream PUT, buffered in memory like the POST stream overload.
	 * Allowed statuses are parsed too.
	 */
	public Object issueRESTPut(String request, InputStream details, Class<?> objType, String csrfToken) throws CFException {
		String methodName = "issueRESTPut";
		Object obj = null;
		DefaultHttpClient httpClient = null;
		try {
			URL requestURL = new URL(baseServerURL, request);
			httpClient = getHttpClient(requestURL);
			String requestUrl = requestURL.toExternalForm();
			HttpPut putRequest = new HttpPut(requestUrl);
			setCredentialsProvider(httpClient, putRequest);
			if (details != null) {
				InputStreamEntity entity = new InputStreamEntity(details, -1);
				entity.setContentType(APP_OCTETSTREAM);
				BufferedHttpEntity input = new BufferedHttpEntity(entity);
				putRequest.setEntity(input);
			}
			setHttpHeaderForRequest(putRequest);
			setupCSRF(httpClient, putRequest, csrfToken);
			HttpResponse response = httpClient.execute(putRequest);
			handleErrorResponse(requestUrl, response);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200 || getAllowedErrors().contains(statusCode)) {
				if (objType != null) 
					obj = toJavaObject(response.getEntity().getContent(),objType);
				else 
					obj = readResponse(response.getEntity().getContent());			
			} 
		} catch (CFException cfe) {
			throw cfe;
		} catch (Exception ioe) {
			CFException cfe = new CFException(CFReason.UNKNOWN_ERROR, new Object[]{ ioe.getLocalizedMessage() }, ioe);
			cfe.log(logger, Level.SEVERE, CLS, methodName);
			throw cfe;
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return obj;
	}
	
	public Object issueRESTPostForFileUpload(String request, File file, String fileName, Class<?> objType) throws CFException {
		if (autoFetchCsfrToken && csfrAutoToken == null) {
			csfrAutoToken = issueGetForCookie("/ibm/fci/platform/token_service/token", "x-access-token");
		}
		return issueRESTPostForFileUpload(request, file, fileName, objType, csfrAutoToken);
	}	
	
	public Object issueRESTPostForFileUpload(String request, File file, String fileName, Class<?> objType, String csrfToken) throws CFException {
		String methodName = "issueRESTPostForFileUpload";
		Object obj = null;
		DefaultHttpClient httpClient = null;
		try {
			URL requestURL = new URL(baseServerURL, request);
			httpClient = getHttpClient(requestURL);
			String requestUrl = requestURL.toExternalForm();
			HttpPost postRequest = new HttpPost(requestUrl);
			setCredentialsProvider(httpClient, postRequest);
			setHttpHeaderForRequest(postRequest);
			// Set after setHttpHeaderForRequest, so these replace any custom Content-Type or
			// Accept. The boundary here must match the one given to MultipartEntity below.
			postRequest.setHeader("Content-Type", "multipart/form-data;boundary=BoundarY");
			postRequest.setHeader("Accept", "application/json");
			MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
					"BoundarY", Charset.forName("UTF-8"));
			// The part name carries both the field name and the file name.
			// guessContentTypeFromName works from the extension and can return null for an unknown
			// one.
			FormBodyPart formBodyPart = new FormBodyPart("\"uploadedfile0\";filename=\"" + fileName + "\"",
					new FileBody(file, URLConnection.guessContentTypeFromName(fileName)));
			multipartEntity.addPart(formBodyPart);
			postRequest.setEntity(multipartEntity);
			setupCSRF(httpClient, postRequest, csrfToken);
			HttpResponse response = httpClient.execute(postRequest);
			handleErrorResponse(requestUrl, response);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200 || getAllowedErrors().contains(statusCode)) {				
				if (objType != null)
					obj = toJavaObject(response.getEntity().getContent(), objType);
				else
					obj = readResponse(response.getEntity().getContent());
			}
		} catch (CFException cfe) {
			throw cfe;
		} catch (Exception ioe) {
			CFException cfe = new CFException(CFReason.UNKNOWN_ERROR, new Object[]{ ioe.getLocalizedMessage() }, ioe);
			cfe.log(logger, Level.SEVERE, CLS, methodName);
			throw cfe;
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return obj;
	}

	public File issueRESTPostForFileDownload(String request, String toDir, String details) throws CFException {
		if (autoFetchCsfrToken && csfrAutoToken == null) {
			csfrAutoToken = issueGetForCookie("/ibm/fci/platform/token_service/token", "x-access-token");
		}
		return issueRESTPostForFileDownload(request, toDir, details, csfrAutoToken);
	}
	
	/**
	 * Posts the JSON details and writes the response body into toDir. The body of an allowed
	 * status is also written out as a file.
	 */
	public File issueRESTPostForFileDownload(String request, String toDir, String details, String csrfToken) throws CFException {
		String methodName = "issueRESTPostForFileDownload";
		File file = null;
		DefaultHttpClient httpClient = null;
		try {
			URL requestURL = new URL(baseServerURL, request);
			httpClient = getHttpClient(requestURL);
			String requestUrl = requestURL.toExternalForm();
			HttpPost postRequest = new HttpPost(requestUrl);
			setCredentialsProvider(httpClient, postRequest);
			if (details != null) {
				StringEntity input = new StringEntity(details, "UTF-8");
				input.setContentType(MediaType.APPLICATION_JSON);
				postRequest.setEntity(input);
			}
			setHttpHeaderForRequest(postRequest);
			// Replaces any custom Accept header set just before.
			postRequest.setHeader("Accept", "application/octet-stream");
			setupCSRF(httpClient, postRequest, csrfToken);
			HttpResponse response = httpClient.execute(postRequest);
			handleErrorResponse(requestUrl, response);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200 || getAllowedErrors().contains(statusCode)) {
				InputStream is = response.getEntity().getContent();
				FileOutputStream fos = null;
				Header[] headers = response.getHeaders("Content-Disposition");
				// The header value is split on attachment=, and quotes are dropped from the rest.
				// attachment="report.csv" gives report.csv. A missing header or marker causes an
				// index error, which is reported as UNKNOWN_ERROR.
				String filename = headers[0].getValue().split("attachment=")[1].replace("\"", "");
				// keep only the last path element so the server cannot write outside toDir
				file = new File(toDir, new File(filename).getName());
				try {
					byte[] buf = new byte[1024];
					// FileOutputStream truncates an existing file of the same name.
					fos = new FileOutputStream(file);
					int nRead = 0;
					while ((nRead = is.read(buf)) > 0) fos.write(buf, 0, nRead);
				} finally {
					// Both streams are closed here, and close errors are ignored so they cannot
					// hide the result or an earlier exception.
					if (is != null) {
						try { is.close(); } catch (Exception ignore2) { }
					}
					if (fos != null) {
						try { fos.close(); } catch (Exception ignore3) { }
					}
				}
			}
		} catch (CFException cfe) {
			throw cfe;
		} catch (Exception ioe) {
			CFException cfe = new CFException(CFReason.UNKNOWN_ERROR, new Object[]{ ioe.getLocalizedMessage() }, ioe);
			cfe.log(logger, Level.SEVERE, CLS, methodName);
			throw cfe;
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return file;
	}
	
	public Object issueRESTGet(String request, Map<String, Object> params, Class<?> objType) throws CFException {
		if (autoFetchCsfrToken && csfrAutoToken == null) {
			csfrAutoToken = issueGetForCookie("/ibm/fci/platform/token_service/token", "x-access-token");
		}
		return issueRESTGet(request, params, objType, csfrAutoToken);
	}	
	
	/**
	 * Parameters are URL-encoded into a query string. Only an exact 200 is parsed; allowed
	 * statuses return null.
	 */
	public Object issueRESTGet(String request, Map<String, Object> params, Class<?> objType, String csrfToken) throws CFException {
		String methodName = "issueRESTGet";
		Object obj = null;
		DefaultHttpClient httpClient = null; 
		try {
			URL requestURL = new URL(baseServerURL, request);
			httpClient = getHttpClient(requestURL);
			String requestUrl = requestURL.toExternalForm();
			HttpGet getRequest = new HttpGet(requestUrl);	
			setCredentialsProvider(httpClient, getRequest);
			if (params != null) {
				StringBuilder query = new StringBuilder();
				Iterator<String> iter = params.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					// The first pair gets ? unless the URL already has one. Example: params {a=1,
					// b="x y"} on /items gives ?a=1&b=x+y, and on /items?c=2 gives &a=1&b=x+y. A
					// null value is sent as the text null.
					query.append(query.length() == 0 ? (requestUrl.indexOf('?') < 0 ? "?" : "&") : "&");
					query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
				}
				// handleErrorResponse below still reports requestUrl without the query.
				getRequest.setURI(new URI(requestUrl + query));
			}
			setHttpHeaderForRequest(getRequest);
			setupCSRF(httpClient, getRequest, csrfToken);
			HttpResponse response = httpClient.execute(getRequest);
			handleErrorResponse(requestUrl, response);
			if (200 == response.getStatusLine().getStatusCode()) {
				if (objType != null)
					obj = toJavaObject(response.getEntity().getContent(),objType);
				else 
					obj = readResponse(response.getEntity().getContent());
			}
		} catch (CFException cfe) {
			throw cfe;
		} catch (Exception ioe) {
				CFException cfe = new CFException(CFReason.UNKNOWN_ERROR, new Object[]{ ioe.getLocalizedMessage() }, ioe);
			cfe.log(logger, Level.SEVERE, CLS, methodName);
			throw cfe;
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return obj;
	}
	
	public Object issueRESTPut(String request, String details, Class<?> objType) throws CFException {
		if (autoFetchCsfrToken && csfrAutoToken == null) {
			csfrAutoToken = issueGetForCookie("/ibm/fci/platform/token_service/token", "x-access-token");
		}
        // A String body defaults to JSON here.
        return issueRESTPut(request, MediaType.APPLICATION_JSON_TYPE, details, objType, csfrAutoToken);		
	}
	
	public Object issueRESTPut(String request, String details, Class<?> objType, String csrfToken) throws CFException {
		return issueRESTPut(request, MediaType.APPLICATION_JSON_TYPE, details, objType, csrfToken);		
	}	
	
    /**
     * The response is parsed into objType only when contentType equals APPLICATION_JSON_TYPE. A
     * text/plain PUT with objType Foo still returns the raw string.
     */
    public Object issueRESTPut(String request, MediaType contentType, String details, Class<?> objType, String csrfToken) throws CFException {
		String methodName = "issueRESTPut";
		Object obj = null;
		DefaultHttpClient httpClient = null;
		try {
			URL requestURL = new URL(baseServerURL, request);
			httpClient = getHttpClient(requestURL);
			String requestUrl = requestURL.toExternalForm();
			HttpPut putRequest = new HttpPut(requestUrl);
			setCredentialsProvider(httpClient, putRequest);
			if (details != null) {
				StringEntity input = new StringEntity(details, "UTF-8");
				// MediaType.toString gives the header form, for example application/json.
				input.setContentType(contentType.toString());
				putRequest.setEntity(input);
			}
			setHttpHeaderForRequest(putRequest);
			setupCSRF(httpClient, putRequest, csrfToken);
			HttpResponse response = httpClient.execute(putRequest);
			handleErrorResponse(requestUrl, response);
			if (200 == response.getStatusLine().getStatusCode()) {
				if (objType != null && MediaType.APPLICATION_JSON_TYPE.equals(contentType))
					obj = toJavaObject(response.getEntity().getContent(),objType);
				else 
					obj = readResponse(response.getEntity().getContent());
			}
		} catch (CFException cfe) {
			throw cfe;
		} catch (Exception ioe) {
			CFException cfe = new CFException(CFReason.UNKNOWN_ERROR, new Object[]{ ioe.getLocalizedMessage() }, ioe);
			cfe.log(logger, Level.SEVERE, CLS, methodName);
			throw cfe;
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return obj;
	}
	
	public Object issueRESTDelete(String request, Class<?> objType) throws CFException {
		if (autoFetchCsfrToken && csfrAutoToken == null) {
			csfrAutoToken = issueGetForCookie("/ibm/fci/platform/token_service/token", "x-access-token");
		}
		return issueRESTDelete(request, objType, csfrAutoToken);		
	}	
	
	/**
	 * Does its own status check instead of calling handleErrorResponse, so allowedErrors is
	 * ignored here. 200 and 204 succeed, and 204 returns null.
	 */
	public Object issueRESTDelete(String request, Class<?> objType, String csrfToken) throws CFException {
		String methodName = "issueRESTDelete";
		Object obj = null;
		DefaultHttpClient httpClient = null;
		try {
			URL requestURL = new URL(baseServerURL, request);
			httpClient = getHttpClient(requestURL);
			String requestUrl = requestURL.toExternalForm();
			HttpDelete deleteRequest = new HttpDelete(requestUrl);	
			setCredentialsProvider(httpClient, deleteRequest);
			setHttpHeaderForRequest(deleteRequest);
			setupCSRF(httpClient, deleteRequest, csrfToken);
			HttpResponse response = httpClient.execute(deleteRequest);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200 || statusCode == 204) {				
				if (statusCode != 204) {
					if (objType != null)
						obj = toJavaObject(response.getEntity().getContent(),objType);
					else 
						obj = readResponse(response.getEntity().getContent());	
				}				
			} else {
				CFException cfe;
				if (statusCode == 401)
					cfe = new CFException(CFReason.REST_REQUEST_FAILED_AUTHORIZATION, new Object[]{ requestUrl, alias });				     
				else if (statusCode == 403)
					cfe = new CFException(CFReason.REST_REQUEST_FAILED_FORBIDDEN, new Object[]{ requestUrl });
				else
					cfe = new CFException(CFReason.REST_REQUEST_FAILED, new Object[]{ requestUrl, statusCode, ""});
				cfe.log(logger, Level.SEVERE, CLS, methodName);
				throw cfe;
			}
		} catch (CFException cfe) {
			throw cfe;
		} catch (Exception ioe) {
			CFException cfe = new CFException(CFReason.UNKNOWN_ERROR, new Object[]{ ioe.getLocalizedMessage() }, ioe);
			cfe.log(logger, Level.SEVERE, CLS, methodName);
			throw cfe;
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return obj;
	}
	
	/**
	 * Returns for 200 or an allowed status and throws a logged CFException for anything else. Log
	 * entries appear under the name checkForErrorResponse.
	 */
	protected void handleErrorResponse(String url, HttpResponse response) throws CFException {
		String methodName = "checkForErrorResponse";
		CFException cfe;
		int statusCode = response.getStatusLine().getStatusCode();
		// With allowedErrors {204}, both 200 and 204 return here, and 500 falls through to throw.
		if (statusCode == 200 || getAllowedErrors().contains(statusCode)) return;
		else {										
			if (statusCode == 401) {
				cfe = new CFException(CFReason.REST_REQUEST_FAILED_AUTHORIZATION, new Object[]{ url, alias });
			} else if (statusCode == 403) {
				cfe = new CFException(CFReason.REST_REQUEST_FAILED_FORBIDDEN, new Object[]{ url });
			} else if (statusCode == 404) {
				// For 404 the body is not read, so the error text is empty.
				cfe = new CFException(CFReason.REST_REQUEST_FAILED, new Object[]{ url, statusCode, "" });
			} else {
				try {
					// Other statuses include the body text. If reading it fails, the catch below
					// still reports the status code.
					String error = readResponse(response.getEntity().getContent());
					cfe = new CFException(CFReason.REST_REQUEST_FAILED, new Object[]{ url, statusCode, error });
				} catch (Exception e) {
					// if there's a problem trying to read the error message, just report status code
					cfe = new CFException(CFReason.REST_REQUEST_FAILED, new Object[]{ url, statusCode, "" });
				}
			}
			cfe.log(logger, Level.SEVERE, CLS, methodName);			
			throw cfe;
		}						
	}
	
	public Set<Integer> getAllowedErrors() {
		return allowedErrors;
	}

	/**
	 * Stores the given set itself and returns this for chaining, for example
	 * client.setAllowedErrors(Set.of(409)).
	 */
	public RESTClient setAllowedErrors(Set<Integer> ae) {
		allowedErrors = ae;
		return this;
	}
	
	/**
	 * A null stream yields an empty string. The body is always decoded as UTF-8, whatever charset
	 * the response declares.
	 */
	protected static String readResponse(InputStream inStr) {
		String methodName = "readResponse";
		StringBuilder buf = new StringBuilder(1024);
		if (inStr != null) {
			try {
				BufferedReader rdr = new BufferedReader(new InputStreamReader(inStr, "UTF-8"));
				char[] cbuf = new char[1024];
				int nRead;
				while ((nRead = rdr.read(cbuf)) != -1)
					buf.append(cbuf, 0, nRead);
			} catch (IOException e) {
				CFException cfe = new CFException(CFReason.UNKNOWN_ERROR, new Object[]{ e.getLocalizedMessage() }, e);
				cfe.log(logger, Level.WARNING, CLS, methodName);
				// Wrapped as unchecked so callers need no throws clause. The request methods catch
				// it as Exception and wrap it again.
				throw new RuntimeException(cfe);
			}
		}
		return buf.toString();
	}

	/**
	 * Returns null when neither source gives credentials, and the request then goes out without
	 * any. A LoginException from the alias is logged at WARNING and also ends in null.
	 */
	private CredentialsProvider setupCredentials() throws LoginException, NotImplementedException {
		String methodName = "setupCredentials";
		if (username!=null && pw!=null) {
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(authScope, new UsernamePasswordCredentials(username, pw));
			return credsProvider;
		} else if (authAlias != null) {
			try {
				PasswordCredential pc = authAlias.getCredentials();
				// A null credential means the alias gave nothing, so no provider is set.
				if (pc == null) return null;
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(authScope, new UsernamePasswordCredentials(pc.getUserName(), new String(pc.getPassword())));
				return credsProvider;
			} catch (LoginException le) {
				CFException cfe = new CFException(CFReason.J2C_LOGIN_FAILED, new Object[]{ alias },	le);
				cfe.log(logger, Level.WARNING, CLS, methodName);
			}
		}
		return null;
	}
	
    private void setCredentialsProvider(DefaultHttpClient httpClient, HttpRequest request) throws CFException {
		String methodName = "setCredentialsProvider";
		try {
			CredentialsProvider provider=setupCredentials();
			if (provider!=null) {
				httpClient.setCredentialsProvider(provider);
				if (isPreemptiveAuthEnabled) {
					BasicScheme scheme=new BasicScheme();
					// BasicScheme builds an Authorization Basic header from the credentials stored
					// under the same authScope, so it goes out before any 401 challenge.
					request.addHeader(scheme.authenticate(provider.getCredentials(authScope), request));
				}
			}
		} catch (Exception ioe) {
			// Wraps any failure, including the checked exceptions of setupCredentials, so every
			// request method stops before executing.
			CFException cfe = new CFException(CFReason.UNKNOWN_ERROR, new Object[]{ ioe.getLocalizedMessage() }, ioe);
			cfe.log(logger, Level.SEVERE, CLS, methodName);
			throw cfe;
		}
    }
    
    @Override
    public String toString() {
    	return (baseServerURL == null ? "null" : baseServerURL.toString());
    }
    
    /**
     * Sends a GET and returns the named cookie's value only when the response is 204. Returns null
     * if the status is allowed but not 204, or if the cookie is absent.
     */
    public String issueGetForCookie(String request, String cookieName) throws CFException {
		String methodName = "issueGetForCookie";
		DefaultHttpClient httpClient = null;
		
		// Temporarily allow HTTP NO CONTENT so we can succeed with a 204
		Set<Integer> baseErrors = getAllowedErrors();
		Set<Integer> noContent = new HashSet<>();
		noContent.add(204);
		setAllowedErrors(noContent);
		
		try {
			URL requestURL = new URL(baseServerURL, request);
			httpClient = getHttpClient(requestURL);
			String requestUrl = requestURL.toExternalForm();
			HttpGet getRequest = new HttpGet(requestUrl);	
			setCredentialsProvider(httpClient, getRequest);
			setHttpHeaderForRequest(getRequest);
			// No token is attached here, so fetching a token never depends on an existing one.
			HttpResponse response = httpClient.execute(getRequest);
			handleErrorResponse(requestUrl, response);
			if (204 == response.getStatusLine().getStatusCode()) {
				// The client's cookie store holds the cookies set by this response, because the
				// store is never replaced in this method.
				CookieStore cs = httpClient.getCookieStore();
				List<Cookie> cookies = cs.getCookies();
				for (Cookie c : cookies) {
					if (cookieName.equals(c.getName())) return c.getValue();
				}				
			}
		} catch (CFException cfe) {
			throw cfe;
		} catch (Exception ioe) {
			CFException cfe = new CFException(CFReason.UNKNOWN_ERROR, new Object[]{ ioe.getLocalizedMessage() }, ioe);
			cfe.log(logger, Level.SEVERE, CLS, methodName);
			throw cfe;
		} finally {
			// Restored in finally, so the original set comes back even when the request throws.
			setAllowedErrors(baseErrors);
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return null;
	}

	/**
	 * A null token leaves the request and client unchanged. Otherwise the token goes out both as a
	 * header and as a cookie.
	 */
	private void setupCSRF(DefaultHttpClient client, HttpRequest request, String tokenValue) throws Exception {
		if (tokenValue != null) {
			request.addHeader("x-access-token", tokenValue);
			
			// A new store replaces the client's store, so the token cookie is the only cookie
			// sent.
			CookieStore cs = new BasicCookieStore();
			BasicClientCookie c = new BasicClientCookie("x-access-token", tokenValue);
			// Path / makes the cookie match every path on the host.
			c.setPath("/");
			// The request was built from an absolute URL, so its request-line URI carries the host
			// that the cookie domain needs.
			c.setDomain(new URI(request.getRequestLine().getUri()).getHost());
			cs.addCookie(c);
			client.setCookieStore(cs);
		}
	}
}
