package com.ibm.fci.ambari;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpParams;
import org.apache.http.ssl.SSLContextBuilder;

public class AmbariClient {

	public static final String COPYRIGHT = "\n\n"
			+ "Licensed Materials - Property of Example Corp\n\n"
			+ "Example Compliance Suite PID 5900-A0H\n\n"
			+ "Example Compliance Suite, Private PID 5737-E41\n\n"
			+ "(C) Copyright Example Corp. 2018, 2019  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with\n"
			+ "Example Corp." + "\n\n";

	/*
	 * Instance Variables
	 */
	private boolean sslValidationEnabled;
	private String requestType;
	private String data;
	private String url;
	private String credentials;
	private String adminPassword;

	private static void help() {
		System.err.print("Usage: " + AmbariClient.class.getName()
				+ "{action} [host] [port] [URI] [body]\n"
				+ "  action: GET | POST | PUT |GET_ADMIN_USER | GET_PASSWORD\n"
				+ "  host: the Ambari server host. Required for GET | POST | PUT\n"
				+ "  port: Ambari API port. Required for GET | POST | PUT\n"
				+ "  URI: Ambari API end-point. Required for GET | POST | PUT \n"
				+ "  body: data to POST or PUT \n");
	}

	public static void main(String[] args) {

		/* Validate number of params */
		if (args.length == 0) {
			help();
			System.exit(1);
		}

		// default variables
		String requestType = "";
		String host = "";
		String port = "";
		String endPoint = "";
		String data = "";

		for (int i = 0; i < args.length; i++) {
			switch (i) {
			case 0:
				requestType = args[i];
				break;
			case 1:
				host = args[i];
				break;
			case 2:
				port = args[i];
				break;
			case 3:
				endPoint = args[i];
				break;
			case 4:
				data = args[i];
				break;
			}
		}

		// Perform SSL validation unless the user turns it off
		boolean sslValidationEnabled;

		/* override the default if caller does not want SSL validation (a sixth argument other than ENABLE) */
		if (args.length == 6)
			if (args[5].equals("ENABLE"))
				sslValidationEnabled = true;
			else
				sslValidationEnabled = false;
		else
			sslValidationEnabled = true;

		/* create the AmbariClient object and call executeRequest to perform the requested action */
		String result = "";
		try {
			AmbariClient client = new AmbariClient(host, port, requestType, data, endPoint, sslValidationEnabled);
			result = client.executeRequest();
		} catch (Exception e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
		System.out.println(result);
	}

	/**
	 * Constructor
	 * 
	 * Uses the fci admin credentials from the stash file.
	 * 
	 * @param host            - Ambari server hostname
	 * @param port            - Ambari API port
	 * @param requestType     - GET, POST, PUT, GET_PASSWORD or GET_ADMIN_USER
	 * @param data
	 * @param endPoint        - Ambari API end-point
	 * @param sslValidationEnabled
	 * @throws AmbariClientException
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws URISyntaxException
	 */
	protected AmbariClient(String host, String port, String requestType, String data, String endPoint,
			boolean sslValidationEnabled) throws AmbariClientException, KeyManagementException,
			NoSuchAlgorithmException, KeyStoreException, URISyntaxException {
		this.requestType = requestType;
		this.data = data;
		this.sslValidationEnabled = sslValidationEnabled;
		url = "https://" + host + ":" + port + endPoint;


		AmbariStashReader stash = new AmbariStashReader();
		adminPassword = stash.read();
		credentials = AmbariConstants.ADMIN_USER + ":" + adminPassword;

	}

	/**
	 * Constructor
	 * 
	 * This constructor allows you to specify the username and password as
	 * arguments
	 * 
	 * @param user
	 * @param pass
	 * @param host
	 * @param port
	 * @param requestType
	 * @param data
	 * @param endPoint
	 * @param sslValidationEnabled
	 * @throws AmbariClientException
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws URISyntaxException
	 */
	protected AmbariClient(String user, String pass, String host, String port, String requestType, String data,
			String endPoint, boolean sslValidationEnabled) throws AmbariClientException, KeyManagementException,
			NoSuchAlgorithmException, KeyStoreException, URISyntaxException {
		this.requestType = requestType;
		this.data = data;
		this.sslValidationEnabled = sslValidationEnabled;
		url = "https://" + host + ":" + port + endPoint;

		credentials = user + ":" + pass;
	}

	
	
	/**
	 * Performs the action given by the request type using the data
	 * assigned in the constructor.
	 * 
	 * @return json response or error string
	 * @throws AmbariClientException 
	 * @throws URISyntaxException 
	 * @throws KeyStoreException 
	 * @throws NoSuchAlgorithmException 
	 * @throws KeyManagementException 
	 */
	protected String executeRequest() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException,
			AmbariClientException, URISyntaxException {
		String result = "";

		if (requestType.toUpperCase().equals("GET")) {
			result = doGet(url);
		} else if (requestType.toUpperCase().equals("POST")) {
			result = doPost(url);
		} else if (requestType.toUpperCase().equals("PUT")) {
			result = doPut(url);
		} else if (requestType.toUpperCase().equals("GET_PASSWORD")) {
			result = getAdminPassword();
		} else if (requestType.toUpperCase().equals("GET_ADMIN_USER")) {
			result = getAdminUsername(); 
		}

		return result;
	}


	/**
	 * Perform an HTTP PUT
	 * 
	 * @return
	 * @throws AmbariClientException 
	 * @throws URISyntaxException 
	 * @throws KeyStoreException 
	 * @throws NoSuchAlgorithmException 
	 * @throws KeyManagementException 
	 */
	private String doPut(String url) throws AmbariClientException, URISyntaxException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		HttpPut fciCurl = new HttpPut(new URI(url).toASCIIString());

		addHeaders(fciCurl);

		fciCurl.setEntity(new StringEntity(data, "UTF-8"));

		HttpClient httpClient = getHttpClient();
		HttpParams params = fciCurl.getParams();
		params.setParameter("http.protocol.handle-redirects", Boolean.TRUE);
		fciCurl.setParams(params);

		return executeCurl(httpClient, fciCurl);
	}

	
	/**
	 * Perform an HTTP POST
	 * 
	 * @return
	 * @throws AmbariClientException 
	 * @throws URISyntaxException 
	 * @throws KeyStoreException 
	 * @throws NoSuchAlgorithmException 
	 * @throws KeyManagementException 
	 */
	private String doPost(String url) throws AmbariClientException, URISyntaxException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		
		HttpPost fciCurl = new HttpPost(new URI(url).toASCIIString());
		
		addHeaders(fciCurl);
		
		fciCurl.setEntity(new StringEntity(data, "UTF-8"));
		
		HttpClient httpClient = getHttpClient();
		HttpParams params = fciCurl.getParams();
		params.setParameter("http.protocol.handle-redirects", Boolean.TRUE);
		fciCurl.setParams(params);
		
		return executeCurl(httpClient, fciCurl);
	}

	
	/**
	 * Perform an HTTP GET
	 * 
	 * @return String response
	 * @throws AmbariClientException 
	 * @throws URISyntaxException 
	 * @throws KeyStoreException 
	 * @throws NoSuchAlgorithmException 
	 * @throws KeyManagementException 
	 */
	private String doGet(String url) throws AmbariClientException, URISyntaxException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		
		HttpGet fciCurl = new HttpGet(new URI(url).toASCIIString());
		addHeaders(fciCurl);
		
		HttpClient httpClient = getHttpClient();
		HttpParams params = fciCurl.getParams();
		params.setParameter("http.protocol.handle-redirects", Boolean.TRUE);
		fciCurl.setParams(params);
		
		return executeCurl(httpClient, fciCurl);
		
	}
	
	
	/**
	 * Create an HTTP client that will be used for the API access. When SSL
	 * validation is not enabled the client trusts any certificate and does
	 * not verify the host name.
	 * 
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	private HttpClient getHttpClient() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

		/*
		 * This builds the SSL context, trusting any certificate when SSL
		 * validation is not requested
		 */
		SSLContextBuilder sslContextBuilder = new SSLContextBuilder();

		if (!sslValidationEnabled) {

			TrustStrategy trustAnyCert = new TrustStrategy() {
				@Override
				public boolean isTrusted(X509Certificate[] chain, String authType)
						throws CertificateException {
					return true;
				}
			};

			sslContextBuilder.loadTrustMaterial(null, trustAnyCert);

		}

		/* This build the SSLContext */
		SSLContext sslContext = sslContextBuilder.build();

		/*
		 * Drop the SSLContext in the SSLConnectionSocketFactory
		 */
		SSLConnectionSocketFactory sslConnectionSocketFactory;

		if (sslValidationEnabled)
			sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext, new DefaultHostnameVerifier());
		else
			sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE);

		/* Create an HTTP Client Builder */
		HttpClientBuilder httpClientbuilder = HttpClientBuilder.create();

		/*
		 * Set the SSLConnectionSocketFactory in the HTTP Client builder.
		 */
		httpClientbuilder.setSSLSocketFactory(sslConnectionSocketFactory);

		/* Let's build a registry and register the socket */
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("https", sslConnectionSocketFactory).build();

		/*
		 * Ok now let's create a connection manager that is HTTPS aware to use
		 * in the this client
		 */
		HttpClientConnectionManager ccm = new BasicHttpClientConnectionManager(registry);

		/*
		 * Set the http client to use the new
		 * HTTPClientConnectionManager for
		 * connections
		 */
		httpClientbuilder.setConnectionManager(ccm);

		/* build the client and return it */
		return httpClientbuilder.build();
	}
	
	
	/**
	 * Creates and executes the actual curl request. 
	 * @param httpClient
	 * @param fciCurl
	 * @return
	 * @throws AmbariClientException
	 */
	private String executeCurl(HttpClient httpClient, HttpRequestBase fciCurl) throws AmbariClientException {
		
		/* setup a return string */

		String result = "";
		
		try {
			/* blast off */
			HttpResponse response = httpClient.execute(fciCurl);

			/* get the response code */
			int statusCode = response.getStatusLine().getStatusCode();

			if (response.getStatusLine().getStatusCode() > 399) {

				BufferedReader rd = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent()));

				String line = "";
				while ((line = rd.readLine()) != null) {
					result += line;
				}

				throw new AmbariClientException("HTTP " + statusCode + " was returned by the AmbariClient "
						+ requestType + " request.\nResponse:\n" + result);
			}

			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			String line = "";
			while ((line = rd.readLine()) != null) {
				result += line;
			}

		} catch (IOException e) {
			throw new AmbariClientException("I/O error during the AmbariClient " + requestType + " request: "
					+ e.getMessage());
		} finally {
			if (httpClient instanceof Closeable) {
				try {
					((Closeable) httpClient).close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * Adds the following REST API headers to the request
	 * 
	 * Authorization
	 * X-Requested-by
	 * 
	 * @param httpMessage an instance of httpget, httppost or httpput
	 */
	private void addHeaders(AbstractHttpMessage httpMessage) {
		
		/* encode the credentials */
		String encodedCredentials = Base64.getEncoder().encodeToString(credentials.getBytes());
		
		/* create the header with Basic and the encoded creds */
		BasicHeader fciAuthHeader = new BasicHeader("Authorization", "Basic " + encodedCredentials);
		
		/* add it to http message */
		httpMessage.setHeader(fciAuthHeader);
		
		/* also add this ambari header */
		httpMessage.addHeader("X-Requested-By","ambari");
		
	}

	/**
	 * Return the admin password saved off during class init
	 * @return
	 */
	private String getAdminPassword()  {
		return adminPassword;
	}

	private String getAdminUsername() {
		return AmbariConstants.ADMIN_USER;
	}

}
