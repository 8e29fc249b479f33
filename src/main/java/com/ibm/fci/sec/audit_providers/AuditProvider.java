package com.ibm.fci.sec.audit_providers;

import com.ibm.fci.sec.audit.AuditException;
import com.ibm.fci.sec.audit.interfaces.AuditProviderInterface;

/**
* Factory object to create audit provider objects.
* The audit provider objects are singletons. The application will get the same object everytime
* they make the request. The application does not need to store it anywhere, a simple call to the getProvider() will get them
* reference to the object.
*/
public class AuditProvider {

	public static final String COPYRIGHT =
     "\n\nLicensed Materials - Property of Examplesoft\n\n"
    +"Examplesoft Financial Crimes Insight with Watson PID 5900-A0H\n\n"
    +"Examplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
    +"(C) Copyright Examplesoft Ltd. 2018  All Rights Reserved\n\n"
    +"US Government Users Restricted Rights - Use, duplication or\n"
    +"disclosure restricted by GSA ADP Schedule Contract with\n"
    +"Examplesoft Ltd.\n\n";

	// static field used to keep track of the single audit provider object
	private static AuditProviderInterface kafkaProvider = null;


	/**
	 * Synchronized so only one thread creates the Kafka provider and runs its first initialize,
	 * with an empty map. Every later call returns that same object.
	 */
	public static synchronized AuditProviderInterface getProvider() throws AuditException
	{
		if (kafkaProvider == null){
			kafkaProvider = AuditProviderKafka.getInstance(); 
			kafkaProvider.initialize( new java.util.HashMap<String, String>() );
		}
		return kafkaProvider;
	}

	/**
	 * Calls initialize again on each call, even when the provider already exists, so initMap is
	 * applied to the shared instance.
	 */
	public static AuditProviderInterface getProvider( java.util.Map<String, String> initMap) throws AuditException
	{
		AuditProviderInterface api = getProvider();
		api.initialize(initMap);
		return api;
	}

}
