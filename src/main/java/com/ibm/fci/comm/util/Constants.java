/*
 * Collects the string keys, patterns and messages shared across the communication pipeline: date
 * formats, communication types and channels, separators, dataset column names, SERVICE_ keys and
 * statuses, risk and evidence labels, database column names, log prefixes, HTTP method names and
 * discovery feature names. Every member is a public static final field and the class has no
 * methods. The String fields are compile-time constants that the Java compiler copies into each
 * class that uses them, so changing a value requires recompiling those classes as well.
 */
package com.ibm.fci.comm.util;

public class Constants {

	/**
	 * Patterns in the letter syntax of Java date formatters; in XML_FORMAT the quoted 'T' is a
	 * literal separator, HH is the 0 to 23 hour, and DB_FORMAT_SSS adds three millisecond digits
	 * after a dot.
	 */
	public static final String XML_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";	
	public static final String DB_FORMAT = "yyyy-MM-dd HH:mm:ss";	
	public static final String DB_DATE_FORMAT = "yyyy-MM-dd";
	public static final String TIME_FORMAT = "HH:mm:ss";	
	public static final String DB_FORMAT_SSS = "yyyy-MM-dd HH:mm:ss.SSS";

	public static final String TEXT_PLAIN = "text/plain";
	public static final String BODY = "body";
	
	public static final String EMAIL_COMM_TYPE = "e-mail";
	public static final String CHAT_COMM_TYPE = "chat";
	public static final String PHONE_COMM_TYPE = "phone";
	public static final String IPADDRESS_COMM_TYPE = "ipaddress";
	public static final String LOGINNAME_COMM_TYPE = "loginname";
	public static final String ATTACHMENT = "attachment";
	public static final String NO_OF_ATTACHMENTS = "noOfAttachments";
	public static final String TOTAL_SIZE = "totalSize";
	public static final String SYSTEM_ENDPOINT = "SYSTEM";
	
	public static final String PRIMARY = "primary";
	public static final String PARTICIPANT = "participant";
	public static final String COMM_MESSAGE_TYPE = "COMM";
	public static final String EMAIL_MESSAGE_TYPE = "EMAIL";
	public static final String CHAT_MESSAGE_TYPE = "CHAT";	
	
	public static final String ECOMM_CHANNEL = "e-comm";
	/**
	 * CommProcessor compares a row's channel with this value ignoring case, so "Voice" and "VOICE"
	 * also read the alternate utterance column.
	 */
	public static final String VOICE_CHANNEL = "voice";
	
	
	public static final String EMPTY_STRING = "";
	/**
	 * CommProcessor joins participant contacts, party ids and names with DELIM and trims the last
	 * one by cutting a single character, so DELIM must stay one character long.
	 */
	public static final String DELIM = ";";
	public static final String COMMA = ",";
	public static final String COLON = ":";
	public static final String SLASH = "/";
	
	public static final String PARTY = "PARTY";
	public static final String RISK_INDICATOR = "RISK_INDICATOR";
	public static final String PARTY_NAME_VAR ="$party_name";
	public static final String PARTY_NAME_2_VAR ="$party_name_2";
	
	public static final String SYSTEM_POLICY_TYPE = "system";
	public static final String ROLE_POLICY_TYPE = "role";
	
	public static final String NEGATIVE_SENTIMENT ="negative";
	
	
	
	/**
	 * Names the map column that CommProcessor adds to every row, filled with an empty map.
	 */
	public static final String FEATURE_MAP = "featureMap";
	public static final String FEATURE = "Feature";
	public static final String CONFIDENTIAL_CLASS = "confidential";
	
	/**
	 * Unlike the String fields, this is a boxed Double and not a compile-time constant, so it is
	 * read at run time rather than copied into callers.
	 */
	public static final Double RISK_SCORE = .85;
	
	/**
	 * CommProcessor uses these names both to read input columns and to name output schema fields;
	 * COMM_SOURCE_ID is the string globalCommId, the same key that Communication.toJSON writes.
	 */
	public static final String COMM_ID = "commId";
	public static final String COMM_TYPE = "commType";
	public static final String COMM_CHANNEL = "commChannel";
	public static final String COMM_SOURCE_ID = "globalCommId";
	public static final String COMM_START_TIME = "commStartTime";
	public static final String COMM_END_TIME = "commEndTime";
	public static final String COMM_SUBJECT = "commSubject";
	public static final String COMM_TEXT = "commText";
	
	public static final String COMM_INIT_NAME = "initiatorName";
	public static final String COMM_INIT_ID = "initiatorId";
	public static final String COMM_INIT_CONTACT = "initiator";
	
	/**
	 * participants is read as a list and written back under the same name as one DELIM-joined
	 * string, so that column changes from array to string between input and output.
	 */
	public static final String PARTICIPANTS_ID = "participantsId";
	public static final String PARTICIPANTS_NAME = "participantsName";
	public static final String PARTICIPANTS_CONTACT = "participants";
	
	public static final String COMM_META_FEATURES = "metaFeatures";
	/**
	 * Read from the input only for voice-channel rows; every other row gets an empty string in
	 * this column.
	 */
	public static final String ALTERNATE_UTTERANCE = "alternateUtterance";
	
	public static final String COMM_ANNOTATIONS = "annotations";
	public static final String COMM_TAGS = "tags";
	
	public static final String RECRUIT_CONSPIRATORS = "recruitconspirators";
	public static final String RECRUIT_VICTIMS = "recruitvictims";
	public static final String TICKER = "ticker";
	public static final String INSIDERINFORMATION = "insiderinformation";
	
	/**
	 * The SERVICE_ keys are lowercase, such as commid and partyid, unlike the camel-case dataset
	 * column names above, so the two sets cannot be swapped for one another.
	 */
	public static final String SERVICE_COMM_FEATURE = "features";
	public static final String SERVICE_KEY_NAME = "name";
	public static final String SERVICE_KEY_VALUE = "value";
	public static final String SERVICE_KEY_TYPE = "type";
	public static final String SERVICE_KEY_ID = "id";
	
	public static final String SERVICE_COMMUNICATION = "communication";
	
	public static final String SERVICE_COMM_ID = "commid";
	public static final String SERVICE_COMM_TYPE = "commtype";
	public static final String SERVICE_COMM_DATE_TIME = "commdatetime";
	public static final String SERVICE_REFERENCE_ID = "sourcereferenceid";
	public static final String SERVICE_PARTY_ID = "partyid";
	public static final String SERVICE_PARTY_NAME = "partyname";
	public static final String SERVICE_PARTICPANT_NAMES = "participantnames";
	public static final String SERVICE_ENTITIES = "entities";

	/**
	 * Status values differ in case and spacing, such as Complete against published and In-progress
	 * with a hyphen, so they have to be matched exactly as written.
	 */
	public static final String SERVICE_STATUS = "status";
	public static final String STATUS_COMPLETE = "Complete";
	public static final String STATUS_DISCOVERY_STARTED = "Discovery Started";
	public static final String STATUS_DISCOVERY_DONE = "Discovery Done";
	public static final String STATUS_IN_PROGRESS = "In-progress";
	public static final String STATUS_PUBLISHED = "published";
	
	
	public static final String COUNT_COL_NAME = "count";
	public static final String COUNT_NAME = "_COUNT";
	public static final String SCORE_NAME = "_SCORE";
	public static final String RISK_INDICATOR_NAME = "RD";
	
	public static final String ANOMALY_EVI_TYPE = "Anomaly";
	public static final String EMOTION_EVI_TYPE = "Emotion";
	public static final String SENTIMENT_EVI_TYPE = "Sentiment";
	
	public static final String EMAIL_EVI_TYPE = "E-mail";
	public static final String CHAT_EVI_TYPE = "Chat";
	public static final String VOICE_EVI_TYPE = "Voice";
	
	public static final String DB_PARTY_ID = "PARTY_ID";
	public static final String DB_DATE = "DATE";
	public static final String DB_ANGER_SCORE = "ANGER_SCORE";
	public static final String DB_SAD_SCORE = "SAD_SCORE";
	public static final String DB_DISGUST_SCORE = "DISGUST_SCORE";
	public static final String DB_FEAR_SCORE = "FEAR_SCORE";
	public static final String DB_JOY_SCORE = "JOY_SCORE";
	public static final String DB_NEG_SENT_SCORE = "NEGATIVE_SENTIMENT_SCORE";
	
	public static final String DB_MEAN = "MEAN";
	public static final String DB_STD = "STD";
	
	public static final String DB_RISK_INDICATOR_ID = "RISK_INDICATOR_ID";
	public static final String DB_SCORE = "SCORE";
	
	public static final String DB_PARTY_NAME = "PARTY_NAME";
	public static final String DB_TICKER = "TICKER";
	public static final String DB_FEATURE = "FEATURE_NAME";
	
	public static final String DB_RISK_INDICATOR_LOOKUP_CODE = "RISK_INDICATOR_LOOKUP_CODE";
	public static final String DB_RISK_INDICATOR_DESCRIPTION = "RISK_INDICATOR_DESCRIPTION";
	public static final String DB_RISK_INDICATOR_NAME = "RISK_INDICATOR_NAME";
	public static final String DB_RISK_INDICATOR_PROPERTY = "RISK_INDICATOR_PROPERTY";
	
	/**
	 * The count messages end in "= ", and the code and GCID strings are padded with spaces, so a
	 * value can be concatenated straight after them.
	 */
	public static final String LOG_ERROR_CODE = "CDPJ004E ";
	public static final String LOG_GCID = " GCID ";
	public static final String LOG_SPACE = " ";
	
	//Logging Preprocessor
	public static final String LOG_TOTAL_MESSAGES = "CDPJ0003I No of communications Processed = ";
	
	//Logging Inference Engine
	public static final String LOG_INF_STARTING = "CDIJ0001I E-Communication Inference Job is running now  ";
	public static final String LOG_INF_ENDING = "CDIJ0002I E-Communication Inference Job is shutting down  ";
	public static final String LOG_INF_TOTAL_MESSAGES = "CDIJ0003I No of communications Processed = ";
	
	//HTTPMethods
	public static final String METHOD_POST = "POST";
	public static final String METHOD_PUT = "PUT";
	public static final String METHOD_GET = "GET";
	
	//Discovery Features
	public static final String MODELS = "models";
	/**
	 * Discovery keys are lowercase, and is_negative uses an underscore, so an exact string
	 * comparison must use that spelling.
	 */
	public static final String DISCOVERY_CONTEXT = "context";
	public static final String DISCOVERY_ACTIONVERB = "actionverb";
	public static final String DISCOVERY_ISNEGATIVE = "is_negative";
	public static final String DISCOVERY_EMOTION = "emotion";
	public static final String DISCOVERY_OBJECT = "object";
 
}
