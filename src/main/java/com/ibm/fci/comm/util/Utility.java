/*
 * Static helpers for converting date text, hashing, Base64 decoding, a weekday time-window test, a
 * two-baseline score and HTTP calls. invokeRESTService is the REST entry point: it defaults the
 * method to POST and sends GET to invokeGETService. Every other method goes to callREST, which
 * hands https URLs to callHTTPSREST, and that adds an x-access-token header from FciJwt.
 * invokeService is a separate GET client that registers digest authentication for the target host.
 * Each HTTP helper returns the response body as one string and null for an empty body, with error
 * handling that differs by helper.
 */
package com.ibm.fci.comm.util;

import com.ibm.fci.jwt.FciJwt;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONArray;

@SuppressWarnings("restriction")
public class Utility {

	static transient Logger sifsLogger = LogManager.getLogger(Utility.class);

	/**
	 * Rewrites yyyy-MM-ddTHH:mm:ss text as yyyy-MM-dd HH:mm:ss. Parsing stops at the end of the
	 * pattern, so trailing text such as fractional seconds is ignored. Text that does not match
	 * throws ParseException.
	 */
	public static String formatDate(String date) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date parsedDate = sdf.parse(date);
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(parsedDate);
	}

	/**
	 * Keeps only the yyyy-MM-dd part of yyyy-MM-dd HH:mm:ss text. Both steps use the JVM default
	 * time zone, so the calendar day does not shift.
	 */
	public static String formatDBDate(String date) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date parsedDate = sdf.parse(date);
		sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(parsedDate);
	}

	/**
	 * Counts bytes in the platform default charset, so a non-ASCII character may count as several
	 * bytes; null counts as zero.
	 */
	public static long computeSize(String content) {
		if (content == null) {
			return 0;
		} else {
			return content.getBytes().length;
		}
	}

	public static boolean isNotEmpty(String content) {
		if (content != null && content.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true when the time falls on a weekend or outside the given daily window.
	 */
	public static boolean checkTimeWindow(String currentTime, String windowStartTime, String windowEndTime) {
		String xmlTimeFormat = null;
		try {
			// A dot in the text selects the millisecond pattern, so times ending in .250 parse
			// with milliseconds and plain seconds parse without.
			if (currentTime.contains(".")) {
				xmlTimeFormat = "yyyy-MM-dd HH:mm:ss.SSS";
			} else {
				xmlTimeFormat = "yyyy-MM-dd HH:mm:ss";
			}
			SimpleDateFormat sdf = new SimpleDateFormat(xmlTimeFormat);
			Date currDate = sdf.parse(currentTime);

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(currDate);
			int day = calendar.get(Calendar.DAY_OF_WEEK);
			// The weekday is taken in the JVM default time zone. Any Saturday or Sunday counts as
			// outside the window, whatever the time.
			if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
				return true;
			}

			// Formatting and re-parsing strip the date, putting the time on the same base day as
			// the parsed bounds, so only times of day are compared.
			sdf = new SimpleDateFormat("HH:mm:ss");
			Date emailDate = sdf.parse(sdf.format(currDate));
			Date windowStartDate = sdf.parse(windowStartTime);
			Date windowEndDate = sdf.parse(windowEndTime);
			// Both comparisons are strict. With bounds 09:00:00 and 17:00:00, 09:00:00 returns
			// true and 12:00:00 returns false. A start later than the end, as in an overnight
			// window, puts every weekday time outside.
			boolean result = (emailDate.after(windowStartDate) && emailDate.before(windowEndDate));
			if (!result) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			// Unparseable input, including a null currentTime, is logged and reported as inside
			// the window by the false below.
			sifsLogger.error("Exception in checkTimeWindow ", e);
		}
		return false;

	}

	/**
	 * Grades score against a personal baseline and a population baseline, each into 0, 0.2, 0.4,
	 * 0.6 or 0.85 by how far it exceeds the mean, and returns the root mean square of the two
	 * grades. A baseline whose mean is not positive contributes 0. With selfAvg 10, selfStd 2 and
	 * selfThreshold 3 the cut-offs are 22, 16, 12 and 10, so a score of 17 grades 0.6.
	 */
	public static double computeKPIScore(double score, double selfAvg, double popAvg, double selfStd, double popStd,
			double selfThreshold, double popThreshold) {

		double selfScore = 0;
		double popScore = 0;
		if (selfAvg > 0) {
			if (score > (2 * (selfThreshold * selfStd) + selfAvg)) {
				selfScore = 0.85;
			} else if (score > ((selfThreshold * selfStd) + selfAvg)) {
				selfScore = 0.6;
			} else if (score > selfStd + selfAvg) {
				selfScore = 0.4;
			} else if (score > selfAvg) {
				selfScore = 0.2;
			}
		}
		if (popAvg > 0) {
			if (score > (2 * (popThreshold * popStd) + popAvg)) {
				popScore = 0.85;
			} else if (score > ((popThreshold * popStd) + popAvg)) {
				popScore = 0.6;
			} else if (score > popStd + popAvg) {
				popScore = 0.4;
			} else if (score > popAvg) {
				popScore = 0.2;
			}

		}

		// With selfScore 0.6 and popScore 0 the result is sqrt(0.36/2), about 0.424. Both grades
		// at 0.85 give the maximum of 0.85.
		return Math.sqrt((selfScore * selfScore + popScore * popScore) / 2);

	}

	/**
	 * Replaces every literal $party_name; text without the placeholder is returned unchanged. A
	 * null genDescription throws NullPointerException, and so does a null partyName when the
	 * placeholder is present.
	 */
	public static String generatePartyDescription(String genDescription, String partyName) {
		String description = null;
		if (genDescription.indexOf("$party_name") != -1) {
			description = genDescription.replace("$party_name", partyName);
		} else {
			description = genDescription;

		}

		return description;
	}

	/**
	 * The match ignores case. Phone, ipaddress and loginname all map to Voice, and any other
	 * value, including null, maps to an empty string.
	 */
	public static String getEvidenceType(String commType) {
		if ("e-mail".equalsIgnoreCase(commType)) {
			return "E-mail";
		} else if ("chat".equalsIgnoreCase(commType)) {
			return "Chat";
		} else if ("phone".equalsIgnoreCase(commType)) {
			return "Voice";
		} else if ("ipaddress".equalsIgnoreCase(commType)) {
			return "Voice";
		} else if ("loginname".equalsIgnoreCase(commType)) {
			return "Voice";
		}
		return "";
	}

	/**
	 * Hashes the content's default-charset bytes with SHA-1. BigInteger drops leading zeros, so a
	 * digest whose first byte is 0x0a gives 39 hex characters instead of 40.
	 */
	public static String getUniqueHash(String content) throws Exception {
		MessageDigest objSHA = MessageDigest.getInstance("SHA-1");

		byte[] bytSHA = objSHA.digest(content.getBytes());
		// digest() method is called
		// to calculate message digest
		// of the input string
		// returned as array of byte

		BigInteger intNumber = new BigInteger(1, bytSHA);
		// Convert the Byte value
		// into signum representation
		// bytSHA contains integer
		// byte array format

		String strHashCode = intNumber.toString(16);
		// Convert message digest into hex value

		return strHashCode;
	}

	/**
	 * Performs an authenticated GET and returns the body. The result is null when the call throws,
	 * the status is not 200 or the body is empty. Every exception, including one from closing the
	 * client, is logged rather than thrown.
	 */
	public static String invokeService(String url, String user, String password) {

		CloseableHttpClient httpClient = null;
		try {
			URIBuilder uriBuilder = new URIBuilder(url);

			HttpClientBuilder clientBuilder = HttpClientBuilder.create();
			// The builder has no trust or key material added, so the context uses the JVM default
			// trust managers, and the socket factory keeps the default hostname verifier.
			SSLContext sslContext = new SSLContextBuilder().build();

			clientBuilder.setSSLContext(sslContext);

			SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext,
					SSLConnectionSocketFactory.getDefaultHostnameVerifier());
			clientBuilder.setSSLSocketFactory(sslSocketFactory);

			httpClient = clientBuilder.build();

			HttpClientContext context = HttpClientContext.create();

			// The auth-cache key is built from the same URL as the request, so the digest scheme
			// is tied to the host actually called.
			HttpHost targetHost = new HttpHost(uriBuilder.getHost(), uriBuilder.getPort(), uriBuilder.getScheme());

			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(AuthScope.ANY,
					new UsernamePasswordCredentials(user, password));

			// Create AuthCache instance
			AuthCache authCache = new BasicAuthCache();
			// Generate DIGEST scheme object and add it to the local
			// auth cache
			DigestScheme digestScheme = new DigestScheme();

			// Caching a DigestScheme for the host selects digest authentication, and the
			// credentials registered for any scope answer the server's challenge.
			authCache.put(targetHost, digestScheme);

			context.setCredentialsProvider(credsProvider);
			context.setAuthCache(authCache);

			// executes HttpGet
			HttpGet httpget = new HttpGet(uriBuilder.build());

			HttpResponse httpResponse = httpClient.execute(httpget, context);
			/*
			 * Prepare response
			 */

			if (httpResponse == null) {
				sifsLogger.error("No response code received from REST service!!");
				return null;
			}

			int responseCode = httpResponse.getStatusLine().getStatusCode();
			if (responseCode != 200)// only good codes would be success
			{
				sifsLogger.error(responseCode + " response code received from REST service!!");
				return null;
			}

			// Reads the body one character at a time, decoded with the platform default charset.
			BufferedReader in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
			StringBuffer response = new StringBuffer();
			int r;
			while ((r = in.read()) != -1) {
				response.append((char) r);
			}
			// An empty body is reported like a failure and yields null.
			if (response == null || response.length() == 0) {
				sifsLogger.error("Invalid response received from REST service!!");
				return null;
			}
			return response.toString();
		} catch (Exception e) {
			sifsLogger.error("Error while invoking service ", e);
			return null;
		} finally {
			if (httpClient != null) {
				try {
					httpClient.close();
				} catch (Exception e) {
					sifsLogger.error("Error while closing client ", e);
				}
			}
		}

	}

	/**
	 * Dispatches by HTTP method, ignoring case, with null meaning POST. Exceptions from the
	 * helpers are logged with the URL and become a null result, so null covers both failure and an
	 * empty response.
	 */
	public static String invokeRESTService(String url, String content, String method) {
		String result = null;
		try {
			if (method == null) {
				method = "POST";
			}
			if (method.equalsIgnoreCase("GET")) {
				result = invokeGETService(url);
			} else {
				result = callREST(url, content, method);
			}
		} catch (Exception e) {
			sifsLogger.error("Error while invoking REST service " + url + " ", e);
		}
		return result;
	}

	/**
	 * Sends content as the body of a non-GET request and returns the response lines joined without
	 * line breaks, or null for an empty body. URLs starting with lowercase https go to
	 * callHTTPSREST. content must be non-null, because its bytes are always written.
	 */
	public static String callREST(String restURL, String content, String method) throws Exception {

		String result = null;

		if (restURL.startsWith("https")) {
			result = callHTTPSREST(restURL, content, method);
		} else {

			URL url = new URL(restURL);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod(method);

			conn.setRequestProperty("content-type", "application/json");
			conn.setDoOutput(true);

			// getInputStream throws IOException for status codes of 400 and above, and that
			// exception propagates to the caller.
			conn.connect();

			try {
				OutputStream outStr = conn.getOutputStream();

				outStr.write(content.getBytes());
				outStr.close();

				InputStream responseStream = null;
				InputStreamReader responseStreamReader = null;

				responseStream = conn.getInputStream();

				responseStreamReader = new InputStreamReader(responseStream);

				BufferedReader br = new BufferedReader(responseStreamReader);

				StringBuffer stringBuffer = new StringBuffer();

				String currentStr = null;

				while ((currentStr = br.readLine()) != null) {
					stringBuffer.append(currentStr);
				}
				br.close();

				if (stringBuffer.length() > 0) {
					result = stringBuffer.toString();

				}
			} finally {
				conn.disconnect();
			}
		}
		return result;
	}

	/**
	 * Follows the same flow as the plain branch of callREST, but adds an x-access-token header
	 * whose value comes from getToken on an FciJwt built from two fixed strings. The catch only
	 * rethrows, so disconnect in the finally runs on every path.
	 */
	private static String callHTTPSREST(String restURL, String jsonContent, String method) throws Exception {

		URL url = new URL(restURL);
		String token = null;

		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

		conn.setRequestMethod(method);

		conn.setRequestProperty("content-type", "application/json");
		conn.setDoOutput(true);
		token = new FciJwt("fciadmin", "admin").getToken();
		conn.setRequestProperty("x-access-token", token);

		// No trust material is added, so the socket factory uses the JVM default trust managers,
		// and hostname checking keeps the default verifier.
		SSLContext sslContext = new SSLContextBuilder().build();

		conn.setSSLSocketFactory(sslContext.getSocketFactory());
		conn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

		conn.connect();

		InputStream responseStream = null;
		InputStreamReader responseStreamReader = null;
		try {
			OutputStream outStr = conn.getOutputStream();
			outStr.write(jsonContent.getBytes());
			outStr.close();

			responseStream = conn.getInputStream();

			responseStreamReader = new InputStreamReader(responseStream);

			BufferedReader br = new BufferedReader(responseStreamReader);

			StringBuffer stringBuffer = new StringBuffer();

			String result = null;
			String currentStr = null;

			while ((currentStr = br.readLine()) != null) {
				stringBuffer.append(currentStr);
			}

			if (stringBuffer.length() > 0) {
				result = stringBuffer.toString();

			}

			br.close();
			return result;
		} catch (Exception e) {
			throw e;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Sends a GET that asks for application/json and has no body. The SSL settings apply only when
	 * the URL opens an HttpsURLConnection, so plain http skips them. Returns the response lines
	 * joined without line breaks, null for an empty body, and lets IOException from an error
	 * status reach the caller.
	 */
	public static String invokeGETService(String restURL) throws Exception {

		String result = null;

		URL url = new URL(restURL);

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		conn.setRequestMethod("GET");

		conn.setRequestProperty("Accept", "application/json");

		SSLContext sslContext = new SSLContextBuilder().build();

		if (conn instanceof HttpsURLConnection) {
			((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
			((HttpsURLConnection) conn).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		}

		conn.connect();

		try {

			InputStream responseStream = conn.getInputStream();

			InputStreamReader responseStreamReader = new InputStreamReader(responseStream);

			BufferedReader br = new BufferedReader(responseStreamReader);

			StringBuffer stringBuffer = new StringBuffer();

			String currentStr = null;

			while ((currentStr = br.readLine()) != null) {
				stringBuffer.append(currentStr);
			}

			if (stringBuffer.length() > 0) {
				result = stringBuffer.toString();

			}

			br.close();
			return result;
		} catch (Exception e) {
			throw e;
		} finally {
			conn.disconnect();
		}
	}
    
	/**
	 * Removes duplicate strings, with the result in HashSet order rather than input order. A
	 * non-string element makes getString throw JSONException.
	 */
	public static JSONArray getDistinctArray(JSONArray targetArray){
		    Set<String> set = new HashSet<String>();
		    for (int i = 0; i < targetArray.length(); i++) {
		        set.add(targetArray.getString(i));
		    }
		    return new JSONArray(set);
	
	}
	
	/**
	 * Returns seconds since the Unix epoch for yyyy-MM-dd HH:mm:ss text read in the JVM default
	 * time zone; the integer division drops milliseconds.
	 */
	public static long getUnixTime(String date) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date parsedDate = sdf.parse(date);
		return parsedDate.getTime() / 1000;
	}
	
	/**
	 * Decodes with the basic Base64 alphabet and reads the bytes as UTF-8. Input that is not valid
	 * Base64 throws IllegalArgumentException, and null throws NullPointerException.
	 */
	public static String decode(String encodedString ) {
		byte[] base64decodedBytes = Base64.getDecoder().decode(encodedString);
	    return new String(base64decodedBytes, StandardCharsets.UTF_8);
	}
}
