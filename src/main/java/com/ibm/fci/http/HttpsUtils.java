package com.ibm.fci.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Simple HTTPS REST API utility class.
 *
 */
public class HttpsUtils {

	public enum Method { GET, POST, PUT, DELETE };
	private Method method;
	private Credentials credentials;
	private String url;
	/**
	 * Linked maps keep insertion order, so parameters, headers and cookies go out in the order
	 * they were added.
	 */
	private Map<String,List<String>> queryParameters = new LinkedHashMap<String,List<String>>();
	private Map<String,List<String>> headers = new LinkedHashMap<String,List<String>>();
	/**
	 * Keyed by cookie name. Each value is the whole "name=value" string, and that string is what
	 * addCookies sends.
	 */
	private Map<String,String> cookies = new LinkedHashMap<String,String>();

	private static String USER_AGENT_HEADER = "Mozilla/5.0 ( compatible )";

	public boolean followRedirects = true;
	public String payload  = null;

	public class Result {
		public int responseCode;
		public Map<String,List<String>> headers = new LinkedHashMap<String,List<String>>();
		public Map<String,String> cookies = new LinkedHashMap<String,String>();
		public String data;

		@Override
		public String toString() {
			return String.format( "Result [responseCode=%s, headers=%s, cookies=%s, data=%s]", responseCode, headers, cookies, data );
		}
	}

	/**
	 *
	 * HTTP REST API
	 * 
	 * Supports:
	 * GET, POST, PUT, and DELETE
	 * HTTP headers and
	 * cookies
	 * 
	 * HTTPS connection.
	 *
	 * @param method HTTP Method
	 * @param url representing the request URL
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 */
	public HttpsUtils( Method method, String url ) throws KeyManagementException, NoSuchAlgorithmException {
		this( method, true, url );
	}

	/**
	 *
	 * HTTP REST API
	 * 
	 * Supports:
	 * GET, POST, PUT, and DELETE
	 * HTTP headers and
	 * cookies
	 * 
	 * @param method HTTP Method
	 * @param bypassCertificates if true, a new default HTTPS socket factory is installed that validates certificates against the platform trust store
	 * @param url representing the request URL
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 */
	public HttpsUtils(Method method, boolean bypassCertificates, String url) throws KeyManagementException, NoSuchAlgorithmException {
		this(method, null, bypassCertificates, url);
	}

	/**
	 * 
	 * HTTP REST API
	 * 
	 * Supports:
	 * GET, POST, PUT, and DELETE
	 * HTTP headers and
	 * cookies
	 * 
	 * HTTPS connection.
	 *
	 * @param method HTTP Method
	 * @param credentials required for the request. Will add Authorization header if not null
	 * @param url representing the request URL
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 */
	public HttpsUtils( Method method, Credentials credentials, String url) throws KeyManagementException, NoSuchAlgorithmException {
		this( method, credentials, true, url );
	}

	/**
	 * 
	 * HTTP REST API
	 * 
	 * Supports:
	 * GET, POST, PUT, and DELETE
	 * HTTP headers and
	 * cookies
	 * 
	 * @param method HTTP Method
	 * @param credentials required for the request. Will add Authorization header if not null
	 * @param bypassCertificates if true, a new default HTTPS socket factory is installed that validates certificates against the platform trust store
	 * @param url representing the request URL
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 */
	public HttpsUtils( Method method, Credentials credentials, boolean bypassCertificates, String url) throws KeyManagementException, NoSuchAlgorithmException {
		// Authorization and User-Agent both go in through setHeader, so a later setHeader with
		// either name replaces the value instead of adding a second one.
		this.method = method;
		this.credentials = credentials;
		this.url = url;
		if ( credentials != null ) {
			setHeader( "Authorization", "Basic " + this.credentials.getBase64Credentials());
		}
		// Replaces the JVM-wide default HTTPS socket factory, so it affects every
		// HttpsURLConnection opened afterwards, not only this instance's.
		if ( bypassCertificates ) {
			bypassCertificates();
		}
		setHeader( "User-Agent", USER_AGENT_HEADER );
	}

	/**
	 *
	 * HTTP REST API
	 * 
	 * Supports:
	 * GET, POST, PUT, and DELETE
	 * HTTP headers and
	 * cookies
	 * 
	 * No URL
	 * 
	 * @param method HTTP Method
	 * @param credentials required for the request. Will add Authorization header if not null
	 * @param bypassCertificates if true, a new default HTTPS socket factory is installed that validates certificates against the platform trust store
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 */
	public HttpsUtils( Method method, Credentials credentials, boolean bypassCertificates) throws KeyManagementException, NoSuchAlgorithmException {
		// No URL is kept here. call(String) or getConnection(String) must supply one; call() alone
		// returns an empty Result with responseCode 0.
		this.method = method;
		this.credentials = credentials;
		if ( credentials != null ) {
			setHeader( "Authorization", "Basic " + this.credentials.getBase64Credentials());
		}
		if ( bypassCertificates ) {
			bypassCertificates();
		}
		setHeader( "User-Agent", USER_AGENT_HEADER );
	}

	public static String encode( String s ) throws UnsupportedEncodingException {
		return URLEncoder.encode( s, "UTF-8" );
	}

	/**
	 * Adds a single query parameter value as a <key=value> pair
	 * 
	 * @param name parameter name
	 * @param value parameter value
	 */
	public void addQueryParameter( String name, String value) {
		addToMapMultiValues( queryParameters, name, value );
	}

	/**
	 * Add a header field name
	 * 
	 * @param name of the header field
	 * @param value of the header field
	 */
	public void addHeader( String name, String value ) {
		addToMapMultiValues( headers, name, value );
	}

	/**
	 * Set a header field name. Any previous value is overriden 
	 * 
	 * @param name of the header field
	 * @param value of the header field
	 */
	public void setHeader( String name, String value ) {
		List<String> values = new ArrayList<String> (1);
		values.add(value);
		headers.put( name, values );
	}

	/**
	 * Add a cookie. An existing cookie with the same name is replaced
	 * 
	 * @param cookie String formatted as <cookieName>=<cookieValue>
	 */
	public void addCookie( String cookie ) {
		// "a=" splits into a single token and is ignored. "sid=abc" is stored under "sid" as
		// "sid=abc" and replaces any earlier "sid".
		String[] tokens = cookie.split("=");
		if ( tokens.length > 1 ) {
			cookies.put(tokens[0].trim(), cookie.trim() );
		}
	}

	/**
	 * Set cookies. Null or empty removes all cookies, otherwise the given cookies
	 * are added, replacing those with the same name
	 * 
	 * @param cookies in format <cookieName>=<cookieValue>  
	 */
	public void setCookies( Collection<String> cookies ) {
		if ( cookies == null || cookies.isEmpty()) {
			this.cookies.clear();
		} else {
			for ( String s : cookies) {
				String[] tokens = s.split("=");
				if ( tokens.length > 1 ) {
					this.cookies.put(tokens[0].trim(), s.trim() );
				}
			}
		}
	}

	/**
	 * Sets cookies.
	 * 
	 * @param cookies 
	 */
	public void setCookies( Map<String,String> cookies ) {
		// A non-empty map is merged without clearing first. Its values must be full "name=value"
		// strings, as addCookie stores them.
		if ( cookies == null || cookies.isEmpty()) {
			this.cookies.clear();
		} else {
			this.cookies.putAll(cookies);
		}
	}

	/**
	 * Make the HTTP call
	 * 
	 * @return Result detailing the response
	 * @throws IOException
	 */
	public Result call() throws IOException {
		Result result = new Result();
		String redirectCookies = "";
		boolean redirected = false;
		String originalHost = null;
		int responseCode;
		do {
			responseCode = 0;
			// A null url ends the loop at once, leaving responseCode 0 and data null.
			if ( url != null ) {

				// Set encoded query parameters (only on the first request, not on redirects)
				String requestUrl = redirected ? url : addQueryParameters( url, queryParameters );

				// Create connection
				URL aUrl = new URL( requestUrl );
				// The cast throws ClassCastException for a URL that is not https.
				HttpsURLConnection con = (HttpsURLConnection) aUrl.openConnection();

				if ( !redirected ) {
					originalHost = aUrl.getHost();
				}
				boolean foreignHost = redirected && !aUrl.getHost().equalsIgnoreCase( originalHost );
				Map<String,List<String>> requestHeaders = headers;
				if ( foreignHost ) {
					requestHeaders = new LinkedHashMap<String,List<String>>( headers );
					requestHeaders.remove( "Authorization" );
				}
				addHeaders( con, requestHeaders );
				if ( !foreignHost ) {
					addCookies( con, cookies, redirectCookies );
				}

				// Setup the connection
				con.setUseCaches( false );
				con.setRequestMethod( String.valueOf(this.method));
				con.setDoInput( true );
				// This loop handles redirects itself instead of the connection, so Set-Cookie
				// headers from each 302 hop are collected and sent on the next request.
				con.setInstanceFollowRedirects( false );

				// If posting or putting, add the payload
				if ( ( this.method == Method.POST || this.method == Method.PUT ) && payload != null ) {
					con.setDoOutput(true);
					writeContent( con, payload );
				}

				// Now the request
				con.connect();

				// Grab the response
				responseCode = con.getResponseCode();

				// Get any cookies returned
				List<String> cookieHeader = null;
				Map<String, List<String>> headers = con.getHeaderFields();
				if ( headers != null ) {
					cookieHeader = headers.get("Set-Cookie");
				}
				// Returned cookies accumulate across every hop and go out with each later request
				// to the original host, on top of the configured cookies.
				if ( cookieHeader != null ) {  // Got some
					for ( String s : cookieHeader ) {
						if ( redirectCookies.length() > 0 ) {
							redirectCookies += "; ";  // Add some separation for multiple
						}
						redirectCookies += s.split(";")[0].trim();
					}
				}

				// Only 302 is followed. The url field now holds the Location value resolved against
				// the current URL, so a later call() on this instance goes there. If followRedirects
				// is false or Location is absent, the loop ends with the Result still empty (responseCode 0).
				if ( responseCode == HttpURLConnection.HTTP_MOVED_TEMP ) {
					String location = con.getHeaderField("Location");
					url = location != null ? new URL( aUrl, location ).toString() : null;
					redirected = true;
				} else {
					// Build the result
					result.responseCode = responseCode;
					result.headers.putAll( con.getHeaderFields() );
					// Result cookies come from all hops. A later cookie with the same name
					// replaces an earlier one.
					String[] tokens = redirectCookies.split(";");
					for ( String s : tokens ) {
						String[] cTokens = s.split("=");
						if ( cTokens.length > 1 ) {
							result.cookies.put(cTokens[0].trim(), s.trim() );
						}
					}

					// Some times this is an error, so we do not want this to cause the whole thing to fail
					// as we still want the response
					try {
						byte[] dataBytes = readContentAsByteArray( con );
						result.data = new String( dataBytes, "UTF-8" );
					} catch ( Exception e) {
						result.data = null;
					}

				}

				// Release the connection
				con.disconnect();

			} 
		} while ( this.followRedirects && url != null && responseCode == HttpURLConnection.HTTP_MOVED_TEMP );
		return result;
	}


	/**
	 * 
	 * Get an HTTPS connection set up without connecting or reading in the response;
	 * the caller does the reading.
	 * 
	 * @param url 
	 * @return HttpsURLConnection 
	 * @throws IOException 
	 */
	public HttpsURLConnection getConnection(String url) throws IOException {
		String lastSegment = url.substring( url.lastIndexOf("/") + 1, url.length());
		url = url.substring(0, url.lastIndexOf("/") + 1 ) + URLEncoder.encode( lastSegment, "UTF-8" );

		// The url field is overwritten. setInstanceFollowRedirects is not called here, and no
		// redirect cookies are sent.
		this.url = url;
		if ( this.url != null ) {

			// Set encoded query parameters
			String requestUrl = addQueryParameters( this.url, queryParameters );

			// Create connection
			URL aUrl = new URL( requestUrl );
			HttpsURLConnection con = (HttpsURLConnection) aUrl.openConnection();

			addHeaders( con, this.headers );
			addCookies( con, this.cookies, null );

			// Setup the connection
			con.setUseCaches( false );
			con.setRequestMethod( String.valueOf(this.method));
			con.setDoInput( true );

			return con;
		}
		return null;
	}


	/**
	 *
	 * Call this API with the given URL (for repeated calls with the same HttpsUtils instance)
	 * 
	 * @param url full URL for the call
	 * @return Result of the call
	 * @throws IOException 
	 */
	public Result call(String url) throws IOException {
		// Uses the same last-segment encoding as getConnection. The encoded url stays in the url
		// field for later calls.
		String lastSegment = url.substring( url.lastIndexOf("/") + 1, url.length());
		url = url.substring(0, url.lastIndexOf("/") + 1 ) + URLEncoder.encode( lastSegment, "UTF-8" );

		this.url = url;
		return call();
	}

	// ------------------------------------------------------------------------------------------------
	// Private helpers
	// ------------------------------------------------------------------------------------------------

	private static void addHeaders( HttpsURLConnection con, Map<String,List<String>>headers ) {         
		// Add the headers if present
		if ( headers != null ) {
			for ( Map.Entry<String,List<String>> me : headers.entrySet() ) {
				String header = me.getKey();
				List<String> values = me.getValue();
				// Several values for one header are joined with "," (no space). setRequestProperty
				// replaces any earlier value for that name.
				String value = convertListToCommaSeparatedString( values );
				if ( header != null ) { 
					con.setRequestProperty(header, value);
				}
			}
		}
	}

	private static void addCookies( HttpsURLConnection con, Map<String, String> cookies, String additionalCookies) {
		StringBuilder sb = new StringBuilder();

		// Add cookies that were added to this request 
		if ( cookies != null ) {
			// Cookie strings are joined with "; " in insertion order.
			Iterator<String> i = cookies.values().iterator();
			while ( i.hasNext() ) {
				sb.append( i.next() );
				if ( i.hasNext()) {
					sb.append("; ");
				}
			}
		}

		// Add any additional cookies (i.e. cookies returned on redirect)
		if ( additionalCookies != null && additionalCookies.trim().length() > 0 ) {
			if ( sb.length() > 0 ) {
				sb.append("; ");
			}
			sb.append( additionalCookies.trim() );
		}

		// Add cookie header
		if ( sb.length() > 0 ) {
			con.setRequestProperty( "Cookie", sb.toString() );
		}
	}

	private static String addQueryParameters( String url, Map<String,List<String>>parameters) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder(url) ;
		// Set query parameters if any
		if ( parameters != null && !parameters.isEmpty() ) {
			if ( !sb.toString().endsWith("?")) {
				sb.append("?");
			}
			Iterator<Map.Entry<String,List<String>>> i = parameters.entrySet().iterator();
			while ( i.hasNext() ) {
				Map.Entry<String,List<String>> me = i.next();
				String name = me.getKey();
				List<String> values = me.getValue();
				if ( values != null && !values.isEmpty() ) {
					Iterator<String> j = values.iterator();
					while ( j.hasNext() ) {
						String value = j.next();
						sb.append( name + "=" + URLEncoder.encode( value, "UTF-8") );
						if ( j.hasNext() ) {
							sb.append("&");
						}
					}
				} else {
					sb.append( name + "=");
				}
				if ( i.hasNext()) {
					sb.append("&");
				}
			}
		}
		return sb.toString();
	}

	@SuppressWarnings("rawtypes")
	private static String convertListToCommaSeparatedString(List<?> valueElements) {
		StringBuffer prefSb = new StringBuffer();
		// A null list yields "".
		if (valueElements != null) {
			Iterator vi = valueElements.iterator();
			while (vi.hasNext()) {
				Object element = vi.next();
				if (prefSb.length() > 0) {
					prefSb.append(",");
				}
				prefSb.append(element.toString());
			}
		}
		return prefSb.toString();
	}

	private static void addToMapMultiValues( Map<String,List<String>> map, String name, String value ) {
		if ( map == null ) {
			map = new HashMap<String,List<String>>();
		}
		// Null names or values are dropped without notice. A value for an existing name is
		// appended, not replaced.
		if ( name != null && value != null) {
			List<String> values = map.get(name);
			if ( values == null ) {
				values = new ArrayList<String> ();
				map.put(name, values);
			}
			values.add(value);
		}
	}

	private static byte[] readContentAsByteArray(HttpURLConnection con) throws IOException {
		InputStream is = con.getInputStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		// Reads in 1 KB chunks until the stream returns -1.
		for ( count = is.read( buffer, 0, buffer.length); count != -1; count = is.read( buffer, 0, buffer.length )) {
			baos.write( buffer, 0, count );
		}
		baos.flush();
		return baos.toByteArray();
	}

	private static void writeContent( HttpURLConnection con, String content ) throws IOException {
		OutputStream os = con.getOutputStream();
		// The payload is sent as UTF-8. Closing the writer also closes the connection's output
		// stream.
		OutputStreamWriter osr = new OutputStreamWriter( os, "UTF-8" );
		PrintWriter pw = new PrintWriter( osr );
		pw.write(content);
		pw.flush();
		pw.close();
	}

	// Installs a TLS socket factory that validates certificates with the platform's default trust managers
	private void bypassCertificates() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, null, new SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory( sslContext.getSocketFactory() );
	}


}
