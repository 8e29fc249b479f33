/*
 * Collects the property key strings and fallback values for settings across the system as
 * constants on an interface, so any class can read them by name or by implementing it. Most
 * entries pair a key with a default of the same topic, which a reader of that key can fall back on
 * when no value is set. Keys ending in FORMATTER are templates: each must pass through
 * String.format with one argument before it becomes a usable key. Defaults are strings even when
 * they hold numbers, apart from the spatial reference code, so readers must parse them.
 */
package com.ibm.fci;

import java.io.File;

/**
 * Property keys and default values for system settings.
 */
public interface SystemPropertyConstants {

    /**
     * Built only from string literals, so it is a compile-time constant and its text is copied
     * into each class that reads it; it starts and ends with two line breaks.
     */
    String COPYRIGHT = "\n\n" +
            "Licensed Materials - Property of Example\n\n" +
            "Example Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
            "Example Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
            "(C) Copyright Example Corp. 2017  All Rights Reserved\n\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with\n" +
            "Example Corp.\n\n";

    String APPSERVER_URL = "CF.REST.APPSERVER.URL";
    String APPSERVER_J2CALIAS = "CF.REST.APPSERVER.J2CAlias";
    String DEFAULT_APPSERVER_J2CALIAS = "FCIRESTUser";
    /**
     * Despite its name, the value is a property key rather than a folder path, and no default
     * value for that key is declared here.
     */
    String DEFAULT_WORK_FOLDER = "CF.WORK.FOLDER";

    // SPSS Collaboration and Deployment Services (CADS)
    String SPSS_CADS_URL = "CF.SPSS.CONN.CADSBaseURL";
    String DEFAULT_SPSS_CADS_URL = "https://localhost:9443/";
    String SPSS_CADS_J2CALIAS = "CF.SPSS.CONN.J2CAlias";
    String DEFAULT_SPSS_CADS_J2CALIAS = "CFSPSSUser";
    String SPSS_CADS_JOB_POLL_INTERVAL = "CF.SPSS.ADAPTER.JobPollInterval";
    /**
     * Held as text, so callers must parse it to a number before use.
     */
    String DEFAULT_SPSS_CADS_JOB_POLL_INTERVAL = "1000";
    String SPSS_CADS_REPOPATH = "CF.DM.SPSS.REPOSITORY.TARGET.FOLDER";
    String DEFAULT_SPSS_CADS_REPOPATH = "/";
    String SPSS_JOB_WORK_FOLDER = "CF.SPSS.JOB.WORK.FOLDER";
    String DEFAULT_SPSS_JOB_WORK_FOLDER = "workFolder";

    // Identity Insights / Adapter
    String QUEUE_NAME = "CF.II.SYS.IdentityInsightsQueueName";
    String IDENTITY_INSIGHT_DATASOURCE = "CF.II.SYS.DataSource";
    String IDENTITY_INSIGHT_TRANSFORM = "CF.II.SYS.Transform";
    String IDENTITY_INSIGHT_URL = "CF.ISII.CONN.BaseURL";

    // Spatial Reference System Identifier code for GIS Location
    String DB_SRS = "CF.DB.SRS";
    /**
     * Declared as an int, unlike the other defaults, so it can be used directly where a numeric
     * spatial reference code is needed.
     */
    int DEFAULT_DB_SRS = 1003;

 // Data Import overrides to validate or transform a field based on the field type.
    String DATAIMPORT_TYPE_OVERRIDES = "CF.DI.TypeOverrides";

    // Deployment Model retry timeout in minutes
    String DM_RETRY_TIMEOUT = "CF.DM.RetryTimeoutInMinutes";
    String DM_RETRY_TIMEOUT_DEFAULT = "5";
    // List of deployment agent types
    String DM_AGENT_TYPES = "CF.DM.AGENT_TYPES";
    /**
     * Seven agent type tokens joined by commas with no spaces, so splitting on "," yields "IIB",
     * "SQL" and the rest without trimming. Each token can fill the %s of the agent key templates
     * below.
     */
    String DM_AGENT_TYPES_DEFAULT = "IIB,SQL,ODM,SPSS,LO,WAS,MDB";

    // Working directory for deployment agents
    String DM_AGENT_WORK_DIRECTORY = "CF.DM.AGENT.WORK.DIRECTORY";
    String DM_AGENT_WORK_DIRECTORY_NOCLEANUP = "CF.DM.AGENT.WORK.DIRECTORY.NOCLEANUP";
    String DM_AGENT_WORK_DIRECTORY_DEFAULT = "/opt/ibm/fci/dmgr";

    // location of the software identification tags
    String DM_SWIDTAG_DIRECTORY = "CF.DM.SWIDTAG.DIRECTORY";
    String DM_SWIDTAG_DIRECTORY_DEFAULT = "/opt/ibm/fci/swidtag";

    // SPSS connection parameters
    String DM_SPSS_REST_URL = "CF.DM.SPSS.REST.URL";
    String DM_SPSS_REST_URL_DEFAULT = "https://host:port/";
    String DM_SPSS_REST_J2CALIAS = "CF.DM.SPSS.REST.J2CALIAS";
    String DM_SPSS_REST_J2CALIAS_DEFAULT = "FCIRESTUser";
    String DM_SPSS_REPOSITORY_SERVER_URL = "CF.DM.SPSS.REPOSITORY.SERVER.URL";
    String DM_SPSS_REPOSITORY_SERVER_URL_DEFAULT = "http://host:9081";
    String DM_SPSS_MODELER_SERVER_URL = "CF.DM.SPSS.MODELER.SERVER.URL";
    String DM_SPSS_MODELER_SERVER_URL_DEFAULT = "http://modeler.28056";

    // MQ and WAS connection parameters
    String DM_MQ_AUTH_ALIAS = "CF.DM.MQ.AUTH.ALIAS";
    String DM_MQ_AUTH_ALIAS_DEFAULT = "CFMQUser";
    String DM_WAS_CELL = "CF.DM.WAS.CELL";
    String DM_WAS_CELL_DEFAULT = "CoreCell";
    String DM_WAS_CLUSTER = "CF.DM.WAS.CLUSTER";
    String DM_WAS_CLUSTER_DEFAULT = "ICFMCluster";
    String DM_WAS_HOME = "CF.DM.WAS.HOME";
    String DM_WAS_HOME_DEFAULT = "/opt/IBM/WebSphere/AppServer/bin";
    String DM_WAS_NODE = "CF.DM.WAS.NODE";
    String DM_WAS_NODE_DEFAULT = "ICFMNode";
    String DM_WAS_REST_J2CALIAS = "CF.DM.WAS.REST.J2CALIAS";
    String DM_WAS_REST_J2CALIAS_DEFAULT = "CFWASAdmin";
    String DM_WAS_REST_URL = "CF.DM.WAS.REST.URL";
    String DM_WAS_REST_URL_DEFAULT = "https://host:port/";
    String DM_WAS_SERVER = "CF.DM.WAS.SERVER";
    String DM_WAS_SERVER_DEFAULT = "ICFMServer";
    String DM_WAS_SOAP_HOST = "CF.DM.WAS.SOAP.HOST";
    String DM_WAS_SOAP_PORT = "CF.DM.WAS.SOAP.PORT";
    String DM_WAS_SOAP_PORT_DEFAULT = "8879";
    String DM_WAS_WSADMIN_CMD = "CF.DM.WSADMIN.CMD";
    String DM_WAS_WSADMIN_CMD_DEFAULT = "wsadmin.sh";

    // WAS Batch Connection parameters
    String DM_BATCH_REST_J2CALIAS = "CF.DM.BATCH.REST.J2CALIAS";
    String DM_BATCH_REST_J2CALIAS_DEFAULT = "CFWASAdmin";
    String DM_BATCH_REST_URL = "CF.DM.BATCH.REST.URL";
    String DM_BATCH_REST_URL_DEFAULT = "https://host:port/";
    String DM_BATCH_IIOP_PORT = "CF.DM.BATCH.IIOP.PORT";
    String DM_BATCH_IIOP_PORT_DEFAULT = "2809";
    String DM_BATCH_WAS_NODE = "CF.DM.BATCH.WAS.NODE";
    String DM_BATCH_WAS_NODE_DEFAULT = "ICFMNode";
    String DM_BATCH_WAS_SERVERNAME = "CF.DM.BATCH.WAS.SERVERNAME";
    String DM_BATCH_WAS_SERVERNAME_DEFAULT = "ICFMServer";

    // ODM
    String DM_ODM_RES_URL = "CF.DM.ODM.RES.URL";
    String DM_ODM_RES_J2CALIAS = "CF.DM.ODM.RES.J2CALIAS";

    // Agent Commands
    String DM_AGENT_REST_URL_FORMATTER = "CF.DM.%s.REST.URL";
    String DM_AGENT_REST_J2CALIAS_FORMATTER = "CF.DM.%s.REST.J2CALIAS";
    /**
     * A relative path with no leading slash and a trailing slash, so it can be appended to a base
     * URL ending in a slash, such as the REST URL defaults above.
     */
    String DM_AGENT_REST_CONTEXT_DEFAULT = "CounterFraud_DeployAgentSVC/jaxrs/deploy_agent/";
    /**
     * Formatting with an agent type token, for example "SQL", gives "CF.DM.SQL.EXECUTOR.CLASS".
     */
    String DM_AGENT_EXECUTOR_CLASS_FORMATTER = "CF.DM.%s.EXECUTOR.CLASS";

    // IIB
    String DM_IIB_URI_FORMATTER = "CF.DM.IIB.%s";

    // SQL
    String DM_SQL_DBDATASOURCE_FORMATTER = "CF.DM.SQL.%s";

    String CF_MQ_CHANNEL = "CF.MQ.CHANNEL";
    String CF_MQ_CHANNEL_DEFAULT = "FCIQM.NONSSL.SVRCONN";
    String CF_MQ_HOME = "CF.MQ.HOME";
    String CF_MQ_HOST = "CF.MQ.HOST";
    String CF_MQ_HOST_DEFAULT = "localhost";
    String CF_MQ_PORT = "CF.MQ.PORT";
    String CF_MQ_PORT_DEFAULT = "1414";
    String CF_MQ_QMGR = "CF.MQ.QMGR";
    String CF_MQ_QMGR_DEFAULT = "FCIQM";
    String CF_MQSI_BROKER_FILE = "CF.MQSI.BROKER.FILE";
    String CF_MQSI_EXECUTION_GROUP = "CF.MQSI.EXECUTION.GROUP";
    String CF_MQSI_EXECUTION_GROUP_DEFAULT = "FCIQM.BR.EG";
    String CF_MQSI_HOME = "CF.MQSI.HOME";
    String CF_MQSI_HOME_DEFAULT = "/opt/mqm";
    String CF_MQSI_JRE_HOME = "CF.MQSI.JRE.HOME";
    /**
     * File.separator is not a constant expression, so this value is set when the interface is
     * initialised rather than copied into callers; it is "/jre17" where the separator is "/" and
     * "\jre17" where it is "\".
     */
    String CF_MQSI_JRE_HOME_DEFAULT = File.separator + "jre17";
    String CF_MQSI_PORT = "CF.MQSI.PORT";
    String CF_MQSQ_PORT_DEFAULT = "4414";

    // used by CFAR adapters
    String CFAR_STORAGE_LOCATION = "CF.CFAR.StorageLocation";
    String CFAR_ARCHIVE_LOCATION = "CF.CFAR.ArchiveLocation";

    // used by ODM
    String CF_ODM_ALERT_ROUTING = "CF.ODM.AlertRouting";

    // used by FileServices
    String FOLIO_DOCUMENTS_LOCATION = "CF.FILESERVICES.StorageLocation";
    String FOLIO_DOCUMENTS_LOCATION_DEFAULT = "/fci-shared/foliodoc";
    String EXPORT_TEMPFILES_LOCATION = "CF.EXPORT.StorageLocation";
    String EXPORT_TEMPFILES_LOCATION_DEFAULT = "/fci-shared/export";
    String FILE_SERVICES_CLASS_NAME = "CF.FILESERVICES.ClassName";
    String FILE_SERVICES_CLASS_NAME_DEFAULT = "com.ibm.fci.fileservices.filesystem.FileServicesFileSystem";
    String FILE_SERVICES_INIT_PROPERTIES = "CF.FILESERVICES.InitProperties";
    /**
     * Points to a file inside the default folio document folder, so changing
     * FOLIO_DOCUMENTS_LOCATION alone does not move this default.
     */
    String FILE_SERVICES_INIT_PROPERTIES_DEFAULT = "/fci-shared/foliodoc/FileServices.properties";

    // used by WatchListService
    String WATCHLIST_FILES_LOCATION = "CF.WATCHLIST.StorageLocation";
    String WATCHLIST_FILES_LOCATION_DEFAULT = "/fci-shared/watchlist";
}
