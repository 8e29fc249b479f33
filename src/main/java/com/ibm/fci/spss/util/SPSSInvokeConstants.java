/*
 * Holds the string constants for talking to the SPSS process service over SOAP: element names and
 * namespaces for building WS-Security-protected job submission and execution-detail requests, and
 * fault codes, XPath expressions and element names for reading the responses.
 */
package com.ibm.fci.spss.util;

/**
 * This class contains the constants relevant to the SPSS job invocation...
 * - SOAP request XML tags and namespaces
 * - SOAP Response XML paths
 * - other.
 */
public class SPSSInvokeConstants {
    public static final String COPYRIGHT =
        "\n\nLicensed Materials - Property of IBM\n\n" +
        "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
        "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
        "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" +
        "US Government Users Restricted Rights - Use, duplication or\n" +
        "disclosure restricted by GSA ADP Schedule Contract with\n" +
        "IBM Corp.\n\n";

    /**
     * The prefixes rem and prms go with REM_NS and PRMS_NS below when request elements are
     * written.
     */
    public static final String WSSE = "wsse";
    public static final String REM = "rem";
    public static final String PRMS = "prms";

    /**
     * This is the namespace of the OASIS WS-Security extension, under which the Security,
     * UsernameToken, Username and Password elements belong.
     */
    public static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    /**
     * Same URI that NamespaceResolver binds to prefix c, so elements written under rem are found
     * in responses through c-prefixed XPath.
     */
    public static final String REM_NS = "http://xml.spss.com/prms/remote";
    /**
     * Same URI that NamespaceResolver binds to prefix d.
     */
    public static final String PRMS_NS = "http://xml.spss.com/prms";

    /** XML Requets specific constants */
    public final static String SECURITY_TAG = "Security";
    public final static String USERNAME_TOKEN_TAG = "UsernameToken";
    public final static String USERNAME_TAG = "Username";
    public final static String PASSWORD_TAG = "Password";
    public final static String SUBMIT_JOB_WITH_OPTIONS_TAG = "submitJobWithOptions";
    public final static String JOB_LOCATION_URI_TAG = "jobLocationURI";
    public final static String JOB_OPTIONS_TAG = "jobOptions";
    public final static String PARAMETER_VALUES_TAG = "parameterValues";
    public final static String PARAMETER_VALUE_TAG = "parameterValue";
    public final static String NOTIFICATION_ENABLED_TAG = "notificationEnabled";
    public final static String GET_EXECUTION_DETAILS_TAG = "getExecutionDetails";
    public final static String EXECUTION_ID_TAG = "executionID";
    public final static String DELIVERY_TYPE_TAG = "deliveryType";
    public final static String DELIVERY_TYPE = "STRING";
    public final static String NAME_ATTRIBUTE_TAG = "name";
    public final static String VALUE_ATTRIBUTE_TAG = "value";
    public final static String ENABLED = "true";

    /** XML Response specific constants */
    public final static String NOT_AUTHENTICATED = "soapenv:NOT_AUTHENTICATED";
    public final static String SERVER = "soapenv:Server";
    /**
     * This is the class name of the Java NIO exception raised when a host name cannot be resolved.
     */
    public final static String INVALID_HOST_MESSAGE = "java.nio.channels.UnresolvedAddressException";
    /**
     * The a prefix matches the exception namespace prefix in NamespaceResolver.
     */
    public final static String OBJECT_NOT_FOUND_EXCEPTION = "a:objectNotFoundException";
    public final static String SCHEDULING_EXCEPTION = "a:schedulingException";
    public final static String CLUSTER_STARTED = "Cluster started, but execution object not found.";
    /**
     * Selects jobExecutionID under submitJobWithOptionsResponse anywhere in the document;
     * evaluating it needs a NamespaceContext that resolves c, as NamespaceResolver does.
     */
    public final static String EXECUTION_ID_PATH = "//c:submitJobWithOptionsResponse/c:jobExecutionID";
    /**
     * Needs both c and d resolved, because the details element sits in a different namespace from
     * the response wrapper.
     */
    public final static String EXECUTION_DETAILS_PATH = "//c:getExecutionDetailsResponse/d:executionDetails";
    public final static String EXECUTION_STATE_TAG = "executionState";
    public final static String EXECUTION_SUCCESS_TAG = "executionSuccess";
    public final static String UUID_TAG = "uuid";
}
