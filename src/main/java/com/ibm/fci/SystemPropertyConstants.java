/*
 * Collects configuration names as constants: property-key strings, mostly prefixed "CF.", fallback
 * values for many of them, a notice text and a set of allowed file-name characters. Keys and
 * fallbacks are tied only by naming, usually KEY and KEY_DEFAULT, so code reading a property must
 * pick the matching fallback itself. A few keys are patterns with one %s that String.format fills
 * with an agent type or name to build the real key. Every value is a compile-time constant except
 * one fallback built from the platform file separator.
 */
package com.ibm.fci;

import java.io.File;

/**
 * Every field is implicitly public, static and final because it is declared in an interface, so
 * the written modifiers add nothing, and an implementing class can use the names unqualified.
 */
public interface SystemPropertyConstants {
	/**
	 * Concatenated from literals at compile time; the text starts and ends with blank lines.
	 */
	static final String COPYRIGHT = 
		"\n" +
		"\n" +
		"Licensed Materials - Property of Example Corp.\n" +
		"\n" +
		"Example Corp. Financial Crimes Insight with Watson PID 5900-A0H\n" +
		"\n" +
		"Example Corp. Financial Crimes Insight with Watson, Private PID 5737-E41\n" +
		"\n" +
		"(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n" +
		"\n" +
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with\n" +
		"Example Corp.\n" +
		"\n";
	
	/**
	 * Constants without a DEFAULT suffix are property keys; a matching _DEFAULT constant, where
	 * one exists, gives the fallback as text.
	 */
	final static String APPSERVER_URL = "CF.REST.APPSERVER.URL";
	final static String APPSERVER_J2CALIAS = "CF.REST.APPSERVER.J2CAlias";
	final static String DEFAULT_APPSERVER_J2CALIAS = "FCIRESTUser";
	/**
	 * Holds a key-style string rather than a folder path, and no fallback constant pairs with it.
	 */
	final static String DEFAULT_WORK_FOLDER = "CF.WORK.FOLDER";
	
	final static String SPSS_CADS_URL = "CF.SPSS.CONN.CADSBaseURL";
	final static String DEFAULT_SPSS_CADS_URL = "https://localhost:9443/";
	final static String SPSS_CADS_J2CALIAS = "CF.SPSS.CONN.J2CAlias";
	final static String DEFAULT_SPSS_CADS_J2CALIAS = "CFSPSSUser";
	final static String SPSS_CADS_JOB_POLL_INTERVAL="CF.SPSS.ADAPTER.JobPollInterval";
	/**
	 * The fallback is the text "1000", so it must be parsed before it can be used as a number.
	 */
	final static String DEFAULT_SPSS_CADS_JOB_POLL_INTERVAL="1000";
	final static String SPSS_CADS_REPOPATH="CF.DM.SPSS.REPOSITORY.TARGET.FOLDER";
	final static String DEFAULT_SPSS_CADS_REPOPATH="/";
	final static String SPSS_JOB_WORK_FOLDER="CF.SPSS.JOB.WORK.FOLDER";
	final static String DEFAULT_SPSS_JOB_WORK_FOLDER="workFolder";
	
	final static String QUEUE_NAME = "CF.II.SYS.IdentityInsightsQueueName";
	final static String IDENTITY_INSIGHT_DATASOURCE = "CF.II.SYS.DataSource";
	final static String IDENTITY_INSIGHT_TRANSFORM = "CF.II.SYS.Transform";
	
	final static String IDENTITY_INSIGHT_URL = "CF.ISII.CONN.BaseURL";
	
	final static String DB_SRS = "CF.DB.SRS";
	/**
	 * The only numeric fallback here: an int, so unlike the text fallbacks it needs no parsing.
	 */
	final static int DEFAULT_DB_SRS = 1003;
	
	final static String DATAIMPORT_TYPE_OVERRIDES = "CF.DI.TypeOverrides";
	
	final static String DM_RETRY_TIMEOUT = "CF.DM.RetryTimeoutInMinutes";
	/**
	 * Text "5", used against a key whose name says minutes.
	 */
	final static String DM_RETRY_TIMEOUT_DEFAULT = "5";
	
	final static String DM_AGENT_TYPES = "CF.DM.AGENT_TYPES";
	/**
	 * Comma-separated with no spaces, so splitting on "," yields seven agent type codes.
	 */
	final static String DM_AGENT_TYPES_DEFAULT = "IIB,SQL,ODM,SPSS,LO,WAS,MDB";
	final static String DM_AGENT_WORK_DIRECTORY = "CF.DM.AGENT.WORK.DIRECTORY";
	/**
	 * A separate key formed by adding ".NOCLEANUP" to the work-directory key; it has no fallback
	 * constant.
	 */
	final static String DM_AGENT_WORK_DIRECTORY_NOCLEANUP = "CF.DM.AGENT.WORK.DIRECTORY.NOCLEANUP";
	final static String DM_AGENT_WORK_DIRECTORY_DEFAULT = "/opt/ibm/fci/dmgr";
	final static String DM_SWIDTAG_DIRECTORY = "CF.DM.SWIDTAG.DIRECTORY";
	final static String DM_SWIDTAG_DIRECTORY_DEFAULT = "/opt/ibm/fci/swidtag";
	
	final static String DM_SPSS_REST_URL = "CF.DM.SPSS.REST.URL";
	final static String DM_SPSS_REST_URL_DEFAULT = "https://host:port/";
	final static String DM_SPSS_REST_J2CALIAS = "CF.DM.SPSS.REST.J2CALIAS";
	final static String DM_SPSS_REST_J2CALIAS_DEFAULT = "FCIRESTUser";
	final static String DM_SPSS_REPOSITORY_SERVER_URL = "CF.DM.SPSS.REPOSITORY.SERVER.URL";
	final static String DM_SPSS_REPOSITORY_SERVER_URL_DEFAULT = "http://host:9081";
	final static String DM_SPSS_MODELER_SERVER_URL = "CF.DM.SPSS.MODELER.SERVER.URL";
	final static String DM_SPSS_MODELER_SERVER_URL_DEFAULT = "http://modeler:28056";
	
	final static String DM_MQ_AUTH_ALIAS = "CF.DM.MQ.AUTH.ALIAS";
	final static String DM_MQ_AUTH_ALIAS_DEFAULT = "CFMQUser";

	final static String DM_WAS_CELL = "CF.DM.WAS.CELL";
	final static String DM_WAS_CELL_DEFAULT = "CoreCell";
	final static String DM_WAS_CLUSTER = "CF.DM.WAS.CLUSTER";
	final static String DM_WAS_CLUSTER_DEFAULT = "ICFMCluster";
	final static String DM_WAS_HOME = "CF.DM.WAS.HOME";
	final static String DM_WAS_HOME_DEFAULT = "/opt/IBM/WebSphere/AppServer/bin";
	final static String DM_WAS_NODE = "CF.DM.WAS.NODE";
	final static String DM_WAS_NODE_DEFAULT = "ICFMNode";
	final static String DM_WAS_REST_J2CALIAS = "CF.DM.WAS.REST.J2CALIAS";
	final static String DM_WAS_REST_J2CALIAS_DEFAULT = "CFWASAdmin";
	final static String DM_WAS_REST_URL = "CF.DM.WAS.REST.URL";
	final static String DM_WAS_REST_URL_DEFAULT = "https://host:port/";
	final static String DM_WAS_SERVER = "CF.DM.WAS.SERVER";
	final static String DM_WAS_SERVER_DEFAULT = "ICFMServer";
	final static String DM_WAS_SOAP_HOST = "CF.DM.WAS.SOAP.HOST";
	final static String DM_WAS_SOAP_PORT = "CF.DM.WAS.SOAP.PORT";
	final static String DM_WAS_SOAP_PORT_DEFAULT = "8879";
	final static String DM_WAS_WSADMIN_CMD = "CF.DM.WSADMIN.CMD";
	final static String DM_WAS_WSADMIN_CMD_DEFAULT = "wsadmin.sh";
	
	final static String DM_BATCH_REST_J2CALIAS = "CF.DM.BATCH.REST.J2CALIAS";
	final static String DM_BATCH_REST_J2CALIAS_DEFAULT = "CFWASAdmin";
	final static String DM_BATCH_REST_URL = "CF.DM.BATCH.REST.URL";
	final static String DM_BATCH_REST_URL_DEFAULT = "https://host:port/";
	final static String DM_BATCH_IIOP_PORT = "CF.DM.BATCH.IIOP.PORT";
	final static String DM_BATCH_IIOP_PORT_DEFAULT = "2809";
	final static String DM_BATCH_WAS_NODE = "CF.DM.BATCH.WAS.NODE";
	final static String DM_BATCH_WAS_NODE_DEFAULT = "ICFMNode";
	final static String DM_BATCH_WAS_SERVERNAME = "CF.DM.BATCH.WAS.SERVERNAME";
	final static String DM_BATCH_WAS_SERVERNAME_DEFAULT = "ICFMServer";
	
	final static String DM_ODM_RES_URL = "CF.DM.ODM.RES.URL";
	final static String DM_ODM_RES_J2CALIAS = "CF.DM.ODM.RES.J2CALIAS";

	/**
	 * Each pattern takes one argument through String.format: "SQL" turns the first into
	 * "CF.DM.SQL.REST.URL" and the second into "CF.DM.SQL.REST.J2CALIAS".
	 */
	final static String DM_AGENT_REST_URL_FORMATTER = "CF.DM.%s.REST.URL";
	final static String DM_AGENT_REST_J2CALIAS_FORMATTER = "CF.DM.%s.REST.J2CALIAS";
	/**
	 * A relative path ending in a slash, so a resource name can be appended directly.
	 */
	final static String DM_AGENT_REST_CONTEXT_DEFAULT = "CounterFraud_DeployAgentSVC/jaxrs/deploy_agent/";
	final static String DM_AGENT_EXECUTOR_CLASS_FORMATTER = "CF.DM.%s.EXECUTOR.CLASS";
	
	/**
	 * The argument becomes the last key segment, so a name N gives "CF.DM.IIB.N".
	 */
	final static String DM_IIB_URI_FORMATTER = "CF.DM.IIB.%s";
	final static String DM_SQL_DBDATASOURCE_FORMATTER = "CF.DM.SQL.%s";
	
	final static String CF_MQ_CHANNEL = "CF.MQ.CHANNEL";
	final static String CF_MQ_CHANNEL_DEFAULT = "FCIQM.NONSSL.SVRCONN";
	final static String CF_MQ_HOME = "CF.MQ.HOME";
	final static String CF_MQ_HOST = "CF.MQ.HOST";
	final static String CF_MQ_HOST_DEFAULT = "localhost";
	final static String CF_MQ_PORT = "CF.MQ.PORT";
	final static String CF_MQ_PORT_DEFAULT = "1414";
	final static String CF_MQ_QMGR = "CF.MQ.QMGR";
	final static String CF_MQ_QMGR_DEFAULT = "FCIQM";
	
	final static String CF_MQSI_BROKER_FILE = "CF.MQSI.BROKER.FILE";
	final static String CF_MQSI_EXECUTION_GROUP = "CF.MQSI.EXECUTION.GROUP";
	final static String CF_MQSI_EXECUTION_GROUP_DEFAULT = "FCIQM.BR.EG";
	final static String CF_MQSI_HOME = "CF.MQSI.HOME";
	final static String CF_MQSI_HOME_DEFAULT = "/opt/mqm";
	final static String CF_MQSI_JRE_HOME = "CF.MQSI.JRE.HOME";
	/**
	 * Not a compile-time constant, since it uses File.separator; it is set at interface
	 * initialization to "/jre17" on Unix-like systems and "\jre17" on Windows.
	 */
	final static String CF_MQSI_JRE_HOME_DEFAULT = File.separator + "jre17";
	final static String CF_MQSI_PORT = "CF.MQSI.PORT";
	final static String CF_MQSQ_PORT_DEFAULT = "4414";
	
	final static String CFAR_STORAGE_LOCATION = "CF.CFAR.StorageLocation";
	final static String CFAR_ARCHIVE_LOCATION = "CF.CFAR.ArchiveLocation";
	final static String CF_ODM_ALERT_ROUTING = "CF.ODM.AlertRouting";
	
   /**
    * The file-service, export and watchlist fallbacks are absolute paths under /fci-shared, and
    * the init-properties fallback is a file inside the document-storage fallback folder.
    */
   final static String FOLIO_DOCUMENTS_LOCATION = "CF.FILESERVICES.StorageLocation"; 
   final static String FOLIO_DOCUMENTS_LOCATION_DEFAULT = "/fci-shared/foliodoc";
   
   final static String EXPORT_TEMPFILES_LOCATION = "CF.EXPORT.StorageLocation";
   final static String EXPORT_TEMPFILES_LOCATION_DEFAULT = "/fci-shared/export";
   
   final static String FILE_SERVICES_CLASS_NAME = "CF.FILESERVICES.ClassName";
   /**
    * The fallback holds a fully qualified class name as text.
    */
   final static String FILE_SERVICES_CLASS_NAME_DEFAULT = "com.ibm.fci.fileservices.filesystem.FileServicesFileSystem";
   
   final static String FILE_SERVICES_INIT_PROPERTIES = "CF.FILESERVICES.InitProperties";
   final static String FILE_SERVICES_INIT_PROPERTIES_DEFAULT = "/fci-shared/foliodoc/FileServices.properties";

   /**
    * Holds ASCII letters, digits, the punctuation !@#^()-=_;,. and a space; every character of
    * "report 1.pdf" appears in it, while "/" and "\" do not.
    */
   public final static String  FOLIO_DOCUMENTS_VALID_FILE_NAME_CHARS_DEFAULT ="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@#^()-=_;,. ";
   public final static String  FOLIO_DOCUMENTS_VALID_FILE_NAME_CHARS = "CF.FILESERVICES.ValidFileNameChars";

   final static String WATCHLIST_FILES_LOCATION = "CF.WATCHLIST.StorageLocation"; 
   final static String WATCHLIST_FILES_LOCATION_DEFAULT = "/fci-shared/watchlist";
}
