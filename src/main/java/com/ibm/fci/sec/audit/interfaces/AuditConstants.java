package com.ibm.fci.sec.audit.interfaces;

/**
 * Defaults and environment variable names for the audit system's JDBC and Kafka settings.
 */
public class AuditConstants
{
	// Default name for JDBC data source
    public static final String DEFAULT_JDBC_REF = "jdbc/fciaudit";

    // Default name of the Kafka cluster topic if none passed.
    // Example: FCI_KAFKA_AUDIT_TOPIC="FCI_SEC_DynaSearchRecords"
    public static final String DEFAULT_KAFKA_TOPIC = "FCI_SEC_AuditRecords";

    // Default value for Kafka consumer group if not explicitly passed. 
    // Example: FCI_KAFKA_AUDIT_GROUP="dynasearch" to specify to consumer dynasearch group
    public static final String DEFAULT_KAFKA_GROUP = "auditgroup";

    // Below are strings used for environment variable lookup.
    public static final String ENV_KAFKA_TOPIC = "FCI_KAFKA_AUDIT_TOPIC";
    public static final String ENV_KAFKA_GROUP = "FCI_KAFKA_AUDIT_GROUP";
    public static final String ENV_KAFKA_BOOTSTRAP = "BOOTSTRAP_SERVERS_CONFIG";
    /**
     * The keystore alias and password for Kafka messaging are read from these environment
     * variables and are not held in this class.
     */
    public static final String ENV_KAFKA_JKS_ALIAS_NAME = "FCI_KAFKA_MSG_JKS_ALIASNAME";
    public static final String ENV_KAFKA_JKS_PASSWORD = "FCI_KAFKA_MSG_JKS_PASSWORD";

    /**
     * These are fully qualified class names, so Kafka producer and consumer configs can name the
     * String serializer and deserializer directly.
     */
    public static final String KAFKA_SERIALIZER_STR = "org.apache.kafka.common.serialization.StringSerializer";
    public static final String KAFKA_DESERIALIZER_STR = "org.apache.kafka.common.serialization.StringDeserializer";
    
    public  class Copyright
    {
        public static final String OCO = 
            "\n\nLicensed Materials - Property of IBM\n\n" +
            "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
            "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
            "(C) Copyright IBM Corp. 2018  All Rights Reserved\n\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with\n" +
            "IBM Corp.\n\n";
    }
}
