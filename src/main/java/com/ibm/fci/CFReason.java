/*
 * Defines the message reasons used for user-facing text and for logging. Each constant pairs a
 * numeric id with a severity letter. getCode joins a fixed prefix, the id zero-padded to four
 * digits and that letter into a key such as COVCF0004E. The key is looked up in the ICU resource
 * bundle com.ibm.fci.resources.Messages for the requested locale, or the default locale when none
 * is given, and falls back to the key itself. ICU MessageFormat then fills the resulting pattern.
 * The log overloads derive a java.util.logging level from the severity, build the message in the
 * default locale and pass it to CFMLogger.logp.
 */
package com.ibm.fci;

import com.ibm.icu.text.MessageFormat;
import com.ibm.icu.util.ULocale;
import com.ibm.icu.util.UResourceBundle;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.logging.Level;

/**
 * Declaration order does not follow id order: ids jump, for example from 2021 to 3000, and the
 * 9000-range constants come before 7001. So ordinal() or values() order must not be read as the
 * message id; getMessageId gives the id. The numbering also has gaps, such as 13 and 14, for which
 * no constant exists.
 */
public enum CFReason {

	// placeholder reason, not meant to be used
	DO_NOT_USE(0, ReasonType.I),
	/**
	 * The code for UNKNOWN_ERROR is COVCF0001E: id 1 is padded to four digits and followed by the
	 * type letter E, and the reason logs at SEVERE.
	 */
	UNKNOWN_ERROR(1, ReasonType.E),
	MISSING_ARG(2, ReasonType.E),
	NOT_IMPLEMENTED(3, ReasonType.E),
	FAILED_TO_LOAD_FILE(4, ReasonType.E),
	PROPERTY_NOT_FOUND(5, ReasonType.E),
	DATABASE_ERROR(6, ReasonType.E),
	JSON_ERROR(7, ReasonType.E),
	XML_PARSING_ERROR(8, ReasonType.E),
	NO_INPUT(9, ReasonType.E),
	INVALID_PARAMETER(10, ReasonType.E),
	AUTHORIZATION_FAILURE(11, ReasonType.E), // user does not have role to read
	WRITE_AUTHORIZATION_FAILURE(12, ReasonType.E), // user does not have role to write
	
	/**
	 * Two constants share this line. Ids 13, 14, 17 and 18 are not used anywhere, so the numbering
	 * has holes, and a new constant must not reuse an id that another constant already carries.
	 */
	DB_COMMIT_FAILED(15, ReasonType.E), DB_ROLLBACK_FAILED(16, ReasonType.E),
	DATE_PARSING_ERR(19, ReasonType.E),
	REMOTE_KEY_OBJECT_NOT_FOUND(20, ReasonType.E),
	CASE_NOT_FOUND(21, ReasonType.E),
	TEAM_NOT_FOUND(22, ReasonType.E),
	REMOTEKEY_OBJECT_ALREADY_EXISTS(23, ReasonType.E),
	SYSTEM_REF_NOT_FOUND(24, ReasonType.E),
	SYSTEM_REF_ID_CONFLICT(25, ReasonType.E),

	OBJECT_NOT_FOUND(34, ReasonType.E),
	INTERNAL_SERVER_ERROR(35, ReasonType.E),
	DATABASE_CONSTRAINT_VIOLATION(36, ReasonType.E),
	DATABASE_DUPLICATE_KEY_VIOLATION(37, ReasonType.E),
	
	// Analysis
	UNABLE_TO_POST_ANALYSIS_REQUEST(40, ReasonType.E),
	NO_DEPLOYMENT_FOR_ANALYSIS(41, ReasonType.E),
	NO_RESOURCE_FOR_ANALYSIS(42, ReasonType.E),
	UNABLE_TO_POST_ANALYSIS_RESPONSE(43, ReasonType.E),
	INVALID_FRAUD_ASSESSMENT_CONTEXT(44, ReasonType.E),
	INVALID_FRAUD_ASSESSMENT_VALUE(45, ReasonType.E),
	
	INVALID_OBJECT_TYPE(46, ReasonType.E),
	REST_REQUEST_FAILED_AUTHORIZATION(47, ReasonType.E),
	REST_REQUEST_FAILED(48, ReasonType.E),
	J2C_LOGIN_FAILED(49, ReasonType.E),
	COLUMN_VALUES_TOO_LONG(50, ReasonType.E),
	STEREOTYPE_NOT_VALID(51, ReasonType.E),
	ANALYSIS_ELEMENT_NAME_NOT_VALID(52, ReasonType.E),

	/**
	 * The ids continue from 52 to 53, then skip 59 before the database block at 60. The numbers
	 * carry no grouping meaning beyond what the constants declare.
	 */
	ANALYSIS_ELEMENT_NAME_NOT_UNIQUE(53, ReasonType.E),
	MISMATCHING_GROUP_OBJECT_TYPE(54, ReasonType.E),
	NO_ANALYSIS_ELEMENT_PROVIDED(55, ReasonType.E),
	ANALYSIS_ELEMENT_ID_NOT_VALID(56, ReasonType.E),
	DEPLOYMENT_STATUS_MUST_BE_SUBMITTED(57, ReasonType.E),
	DEPLOYMENT_STATUS_ALREADY_APPROVED(58, ReasonType.E),

	DATABASE_CONSTRAINT_VIOLATION_ERROR(60, ReasonType.E),
	AUTOCOMMIT_MUST_BE_DISABLED(61, ReasonType.E),
	DATABASE_INPUT_TOO_LARGE_ERROR(62, ReasonType.E),
	QUEUE_MANAGER_LOOKUP_ERROR(63, ReasonType.E),
	NO_LOOKUP_DEFINED(64, ReasonType.E),
	OBJECT_FIELD_REQUIRED(65, ReasonType.E),
	MQ_HOME_NOT_DETECTED(66, ReasonType.E),
	MQSI_HOME_NOT_DETECTED(67, ReasonType.E),
	TABLE_NOT_MODIFIABLE(68, ReasonType.E),
	/**
	 * Although it sits among error reasons, PROPERTY_NOT_VALID is typed W. So getReasonLogLevel
	 * logs it at WARNING, and its code ends in W: COVCF0069W.
	 */
	PROPERTY_NOT_VALID(69, ReasonType.W),
	SPATIAL_LOCATION_NOT_FOUND(70, ReasonType.E),
	ASSESSMENT_RESULT_PERSISTENCE_FAILURE(71, ReasonType.E),
	ASSESSMENT_RESULT_PROPERTY_FAILURE(72, ReasonType.E),
	ASSESSMENT_RESULTS_FAILURE(73, ReasonType.E),
	UNIQUE_APPROVED_REF_ID(74, ReasonType.E),

	// rule execution states
	ODM_RULE_EXECUTION_INFO(76, ReasonType.I),
	/**
	 * The three rule-execution reasons differ only by type. The same subject therefore logs at
	 * INFO, WARNING or SEVERE depending on which constant a caller picks, with codes COVCF0076I,
	 * COVCF0077W and COVCF0078E.
	 */
	ODM_RULE_EXECUTION_WARNING(77, ReasonType.W),
	ODM_RULE_EXECUTION_ERROR(78, ReasonType.E),
	 
	NO_SOURCE_REFLEXIVE(82, ReasonType.E),
	ASSESSMENT_RESULT_FAILURE_NO_FOCAL_OBJECT(83, ReasonType.E),
	REST_REQUEST_FAILED_FORBIDDEN(84, ReasonType.E),
	GENERAL_DATABASE_ERROR(85, ReasonType.E),
	LOG_ONLY_SQL_EXCEPTION(86, ReasonType.E),
	
	ASSESSMENT_RESULT_OBJECT_REF_FAILURE(88, ReasonType.E),
	MISSING_OBJECT_ID(89, ReasonType.E),
	PROPERTY_FORM_VALIDATION_ERROR(90, ReasonType.E),
	PROPERTY_TYPE_ENUM_TABLE_ERROR(91, ReasonType.E),
	INVALID_OBJECT_REQUEST(92, ReasonType.E),
	DISTRIBUTED_CACHE_FAILURE(93, ReasonType.E),
	NO_CTX_ASSESSMENT_VALUES_DEFINED(94, ReasonType.E),
	DUPLICATE_STEREOTYPE(95, ReasonType.E),
	/**
	 * The ids jump from 95 to 1001 here. %04d adds no padding to a four-digit id, so the code is
	 * COVCF1001E.
	 */
	FAILED_TO_OBTAIN_CONNECTION(1001, ReasonType.E),
	FAILED_TO_GET_DATASOURCE(1004, ReasonType.E),
	UNSUPPORTED_MEDIA_TYPE(1024, ReasonType.E),  
	INVALID_REQUEST(1026, ReasonType.E),
	/**
	 * DB_CONN_CLOSED is a warning, so it logs at WARNING rather than SEVERE, with code COVCF1262W.
	 */
	DB_CONN_CLOSED(1262, ReasonType.W),
	RK_MISMATCHING_TYPE(1313, ReasonType.E),
	INVALID_LANGUAGE(1314, ReasonType.E),
	/**
	 * NO_CONTENT is typed I, so it logs at INFO; its code is COVCF2000I.
	 */
	NO_CONTENT(2000, ReasonType.I),
	NO_DEPLOYMENT_METADATA(2001, ReasonType.W),
	NO_DATA_IMPORT_PATTERN(2002, ReasonType.W),
	STATE_CHANGE_DISALLOWED(2003, ReasonType.E),
	INVALID_ANALYSIS_STATE_PARAMETERS(2006, ReasonType.E),
	/**
	 * The extra space inside the argument list has no effect. NO_ANALYSIS_ELEMENT is a warning,
	 * logging at WARNING with code COVCF2009W.
	 */
	NO_ANALYSIS_ELEMENT(2009,  ReasonType.W),
	NO_DEPLOYMENT_STATUS(2010, ReasonType.E),
	NO_EXISTING_SUBMITTED_DEP_METADATA(2012, ReasonType.E),
	INVALID_ANALYSIS_RUN_ID(2013, ReasonType.E),
	UNKNOWN_STEREOTYPE(2014, ReasonType.E),
	NO_INPUT_DEPLOYMENT_METADATA(2015, ReasonType.E),
	NO_VALID_DEPLOYMENT_LOOKUP(2016, ReasonType.E),
	CANNOT_FIND_IN_LOOKUPTYPE_ENUM(2017, ReasonType.E),
	EXPECTED_TYPECODE_NOT_FOUND(2018, ReasonType.E),
	UNKNOWN_OBJTYPE(2019, ReasonType.E),
	UNKNOWN_BUSINESS_OBJECT(2020, ReasonType.E),
	VALUE_OUT_OF_BOUNDS(2021, ReasonType.E),

	// messages
	JAXB_CONTEXT_FAIL(3000, ReasonType.E),
	FAIL_READ_MSG_TEXT_ENCODING(3001, ReasonType.E),
	/**
	 * MESSAGE_MOVED_TO_ERROR_QUEUE is informational even though the constants around it are
	 * errors, so it logs at INFO.
	 */
	MESSAGE_MOVED_TO_ERROR_QUEUE(3010, ReasonType.I),
	INVALID_SEARCH_TYPE(3013, ReasonType.E),
	NO_SEARCH_STRING(3014, ReasonType.E),
	MISSING_ADDRESS_TYPE(3019, ReasonType.E),
	UNKNOWN_COUNTRY(3020, ReasonType.E),
	INVALID_EVENT_TYPE(3024, ReasonType.E),
	PARTY_IND_ORG_NOT_SET(3026, ReasonType.E),
	PARTY_MISSING_NAME(3027, ReasonType.E),
	PARTY_CHANGE_TYPE_FAILURE(3028, ReasonType.E),
	PARTY_MISSING_ADDRESS(3029, ReasonType.E),
	SYSTEM_ID_DOES_NOT_EXIST(3033, ReasonType.E),
	INVALID_DEPLOYMENT_LOOKUP_VALUE_TYPES_STEREOTYPES(3034, ReasonType.E),
	INVALID_VERSION_DEPLOYMENT_LOOKUP_ID_COMBINATION(3035, ReasonType.E),
	INVALID_ANALYSIS_ELEMENT_PROVIDED_BY_VERSION(3036, ReasonType.E),
	CANNOT_INSERT_SAME_RECORD_TWICE(3037, ReasonType.E),
	MISSING_REQUIRED_LOOKUP_VALUES(3038, ReasonType.E),
	DEP_LKUP_VALUE_TYPE_ISNUMERIC(3039, ReasonType.E),
	DEP_LKUP_VALUE_TYPE_ISTEXT(3040, ReasonType.E),
	FAIL_READ_MSG_TEXT_JMS_MSG_TYPE_AD(4000, ReasonType.E),
	UNKNOWN_ACTION_STEREOTYPE(4001, ReasonType.E),
	AD_NON_OBJECT_TYPE_WITH_DATA(4002, ReasonType.E),
	AD_DEP_LOOK_CONST_FAILED(4003, ReasonType.E),
	AD_OBJ_PERSISTENCE_FAILED(4004, ReasonType.E),
	AD_ACTION_HANDLER_CREATION_FAILED(4005, ReasonType.E),
	AD_INCORRECT_MESSAGE_TYPE(4006, ReasonType.E),
	AD_BATCH_HAS_DATA(4007, ReasonType.E),
	AD_INTERACTIVE_OBJECT_HAS_KEYS(4008, ReasonType.E),
	AD_OBJECT_NO_KEYS(4009, ReasonType.E),
	AD_SUBMITTED_OBJECT_MISSING_TYPE(4010, ReasonType.E),
	AD_AR_MISMATCHING_OBJECT_TYPE(4011, ReasonType.E),
	AD_AR_RK_NOT_RESOLVED(4012, ReasonType.E),
	AD_AR_RK_MISMATCHING_TYPE(4013, ReasonType.E),
	AD_INTERACTIVE_NO_ENDPOINT(4014, ReasonType.E),
	AD_ALL_PERSIST_FAILED(4015, ReasonType.E),
	AD_FAV_PERSIST_FAILED(4016, ReasonType.W),
	
	ANALYTIC_CUSTOM_NO_HANDLER(4017, ReasonType.E),
	ANALYTIC_CUSTOM_HANDLER_INSTANTIATION_FAILURE(4018, ReasonType.E),
	ANALYTIC_OBJ_PERSISTENCE_FAILURE(4019, ReasonType.E),
	ANALYTIC_NON_EXISTENT_REFERENCE(4020, ReasonType.E),
	ANALYTIC_INVALID_STYLE(4021, ReasonType.E),
	ANALYTIC_BAD_HANDLER(4022, ReasonType.E),
	ANALYTIC_MISSING_REF(4023, ReasonType.E),
	ANALYTIC_JSON_ERROR(4024, ReasonType.E),
	
	// Deployment management
	DM_INFO_SYS_PROP(5000, ReasonType.I),
	DM_INFO_J2ALIAS_USER(5001, ReasonType.I),
	
	/**
	 * From here the deployment-management block mixes I, W and E reasons. The DM_INFO_, DM_ERROR_
	 * and DM_STATUS_ prefixes do not set the log level; only the ReasonType argument does.
	 */
	DM_ERROR_UNDEFINED_SYS_PROP(5002, ReasonType.E),
	DM_ERROR_UNDEFINED_J2C_ALIAS(5003, ReasonType.E),
	DM_ERROR_AGENT_SYSTEM_CHECK_FAILED(5004, ReasonType.E),	
	DM_ERROR_CONNECTION_FAILED(5005, ReasonType.E),
	DM_ERROR_SYSTEM_CHECK_FAILED(5006, ReasonType.E),
	DM_ERROR_INVALID_PATH(5007, ReasonType.E),	
	DM_ERROR_INVALID_NUMERIC_VALUE(5008, ReasonType.E),
	
	DM_INFO_MQ_VERIFIED(5009, ReasonType.I),
	DM_ERROR_MQBROKER_CHECK_FAILED(5010, ReasonType.E),
	
	DM_ERROR_DEPLOYMENT_STARTED(5011, ReasonType.E),
	DM_ERROR_FAILED_REGISTRATION_FLOW(5012, ReasonType.E),
	/**
	 * Deployment status reasons differ in type: started and deployed-ok are I, while
	 * deployed-failed is E. A status change alone therefore moves the log level between INFO and
	 * SEVERE.
	 */
	DM_STATUS_DEPLOY_STARTED(5013, ReasonType.I),
	DM_STATUS_DEPLOYED_OK(5014, ReasonType.I),
	DM_STATUS_DEPLOYED_FAILED(5015, ReasonType.E),
	DM_STATUS_NO_AUTODEPLOYABLE(5016, ReasonType.I),
	
	DM_STATUS_FAILED_REGISTERED(5017, ReasonType.E),
	DM_STATUS_AGENT_FAILED(5018, ReasonType.E),
	DM_STATUS_REGISTERING_OK(5019, ReasonType.I),
	DM_ERROR_FAILED_UPDATING_DEPLOY_STATUS(5020, ReasonType.E),
		
	DM_ERROR_COLLECTING_ARTIFACT_REQUESTS_FAILED(5021, ReasonType.E),
	DM_ERROR_FAILED_INVOKING_REST_DEPLOY_AGENT(5022, ReasonType.E),	
	DM_ERROR_DEPLOY_TYPE_NOT_SUPPORTED(5023, ReasonType.E),
	
	DM_ERROR_NO_FILE_FOR_ASSET(5024, ReasonType.E),
	
	DM_INFO_FILE_EXECUTION_OK(5025, ReasonType.I),
	DM_ERROR_FILE_EXECUTION_FAILED(5026, ReasonType.E),
	DM_ERROR_FAILED_TO_EXECUTE_SYSTEM_CHECK(5027, ReasonType.E),
	DM_INFO_SYSTEM_CHECK_INVOKED(5028, ReasonType.I),
	DM_ERROR_UNDEFINED_J2C_ALIAS_FOR_PROPERTY(5029, ReasonType.E),
	
	DM_ERROR_FILE_COPY_FAILED(5030, ReasonType.E),
	DM_ERROR_INVALID_STRING_VALUE(5031, ReasonType.E),
	DM_INFO_ODM_VERIFIED(5032, ReasonType.I),
	
	DM_ERROR_NOT_DATA_SCRIPT(5033, ReasonType.E),
	DM_INFO_USE_DATASOURCE(5034, ReasonType.I),
	DM_ERROR_UNDEFINED_DATASOURCE_REFERENCE(5035, ReasonType.E),
	DM_ERROR_FAILED_GET_DB_CONNECTION(5036, ReasonType.E),	
	DM_ERROR_FAILED_EXECUTE_SCRIPT(5037, ReasonType.E),
	
	DM_ERROR_EXECUTE_SCRIPT_FAILED_GET_DBCONNECTION(5038, ReasonType.E),
	DM_INFO_CONNECTION_CLOSED(5039, ReasonType.I),
	DM_ERROR_FAILED_LOOKUP_DATASOURCE(5040, ReasonType.E),
	
	DM_INFO_SCRIPT_RUNNING(5041, ReasonType.I),
	DM_INFO_SCRIPT_LINE(5042, ReasonType.I),
	DM_INFO_SCRIPT_DONE(5043, ReasonType.I),
	DM_ERROR_SCRIPT_FAILED(5044, ReasonType.E),		
	DM_INFO_NULL_COMMAND(5045, ReasonType.I),
	DM_INFO_EMPTY_COMMAND(5046, ReasonType.I),
	DM_INFO_SKIP_COMMENT(5047, ReasonType.I),
	DM_INFO_SKIP_CONNECTCOMMAND(5048, ReasonType.I),
	/**
	 * The lower-case s is part of this constant's name, so valueOf lookups must match it exactly.
	 * The code depends only on the id and type: COVCF5049I.
	 */
	DM_INFO_COGNOS_STARTs_WORK(5049, ReasonType.I),	
	
	DM_INFO_COGNOS_CONN_URL(5050, ReasonType.I),
	DM_INFO_COGNOS_DEPLOYMENT_FOLDER(5051, ReasonType.I),
	DM_INFO_COGNOS_CONN_USER(5052, ReasonType.I),
	DM_INFO_COGNOS_NAMESPACE(5053, ReasonType.I),
	DM_INFO_COGNOS_COPYFILE(5054, ReasonType.I),
	
	DM_ERROR_COGNOS_FOUNDERROR(5055, ReasonType.E),
	DM_ERROR_COGNOS_CONNECT_COGSERVER_FAILED(5056, ReasonType.E),
	DM_INFO_COGNOS_CONNECT_COGSERVER_OK(5057, ReasonType.I),
	DM_INFO_COGNOS_LOGON_RESULT(5058, ReasonType.I),
	DM_ERROR_COGNOS_UNABLE_CONNECT_SERVER(5059, ReasonType.E),
	
	DM_ERROR_COGNOS_LOGON_FAILED(5060, ReasonType.E),
	DM_ERROR_COGNOS_UNABLE_CONNECT_URL(5061, ReasonType.E),
	DM_ERROR_COGNOS_CONNECT_FAILED_TRYAGAIN(5062, ReasonType.E),
	DM_ERROR_COGNOS_SELECTED_PACKAGE_NULL(5063, ReasonType.E),
	DM_INFO_COGNOS_DEPLOYMENT_RESULT(5064, ReasonType.I),
	
	DM_ERROR_ODM_SKIP_NOT_RULEAPP(5065, ReasonType.E),
	DM_INFO_ODM_STARTS_WORK(5066, ReasonType.I),	
	DM_INFO_ODM_DEPLOYMENT_RESULT(5067, ReasonType.I),		
	DM_ERROR_ODM_ASSET_NULL(5068, ReasonType.E),	
	
	DM_ERROR_ODM_RULEARCHIVE_NOTEXIST(5069, ReasonType.E),
	DM_ERROR_ODM_PROPERTY_MISSING(5070, ReasonType.E),	
	DM_INFO_ODM_RULE_EXECUTION_API(5071, ReasonType.I),
	DM_INFO_ODM_RULE_EXECUTION_URL(5072, ReasonType.I),
	DM_INFO_ODM_RULE_EXECUTION_CONTEXT(5073, ReasonType.I),
	
	DM_INFO_ODM_REST_ALIAS(5074, ReasonType.I),
	DM_INFO_ODM_DEPLOYMENT_START(5075, ReasonType.I),
	DM_INFO_ODM_DEPLOYMENT_DONE(5076, ReasonType.I),
	DM_INFO_USING_CONNECTION(5077, ReasonType.I),
	DM_INFO_DEPLOYMENT_RESULT(5078, ReasonType.I),
	
	DM_ERROR_FAILED_RETRIEVE_FILE_FOR_IUC(5079, ReasonType.E),
	DM_ERROR_FAILED_RETRIEVE_ASSET_FOR_PATH(5080, ReasonType.E),
	DM_ERROR_NO_EXECUTOR_SPECIFIED(5081, ReasonType.E),
	
	DM_INFO_CHECK_DEPLOY_TYPE(5082, ReasonType.I),
	DM_INFO_AGENT_EXECUTOR_CLASS(5083, ReasonType.I),
	DM_ERROR_FAILED_DEPLOY_IUC(5084, ReasonType.E),
	DM_INFO_RESTURL_SYS_PROPERTIES(5085, ReasonType.I),
	
	DM_ERROR_DEPLOYMENT_ABORTED(5086, ReasonType.E),
	
	DM_INFO_DEPLOYMENT_STATUS(5087, ReasonType.I),
	
	DM_INFO_START_DEPLOYING(5088, ReasonType.I),	
	DM_INFO_RETRIEVING_XML(5089, ReasonType.I),
	DM_ERROR_RETRIEVING_XML(5090, ReasonType.E),
	DM_INFO_START_DEPLOY_WORK(5091, ReasonType.I),	
	
	DM_INFO_START_AGENT_TYPE(5092, ReasonType.I),
	DM_INFO_THREAD_WAIT(5093, ReasonType.I),
	DM_INFO_THREAD_DONE(5094, ReasonType.I),
	
	DM_INFO_CHECK_AGENT_STATUS(5095, ReasonType.I),
	DM_INFO_ANALYSIS_ELEMENT_RELATIONSHIP(5096, ReasonType.I),
	DM_INFO_REGISTER_FLOW(5097, ReasonType.I),
	
	DM_ERROR_FAILED_REGISTERING_FLOW(5098, ReasonType.E),
	DM_ERROR_FAILED_INSERT_CFAUDIT_REFERENCE(5099, ReasonType.E),
	
	DM_INFO_CONTEXT_NULL(5100, ReasonType.I),
	DM_ERROR_FAILED_GET_CONNECTION(5101, ReasonType.E),
	DM_ERROR_FAILED_GETPOJO_ASSESSMENT_CONTEXT(5102, ReasonType.E),
	DM_INFO_CONTEXT_NOTIN_DB(5103, ReasonType.I),
	DM_INFO_CONTEXT_IN_DB(5104, ReasonType.I),
	DM_ERROR_FAILED_INSERT_OR_UPDATE_ASSESSMENT_CONTEXT(5105, ReasonType.E),	
	
	DM_ERROR_FAILED_COMMIT(5106, ReasonType.E),
	DM_INFO_INSERT_CONTENT_DEPLOYTABLE(5107, ReasonType.I),
	DM_ERROR_FAILED_INSERT_CONTENT_DEPLOY(5108, ReasonType.E),
	DM_ERROR_FAILED_UPDATE_STATUS(5109, ReasonType.E),
	
	DM_INFO_ASSESS_ACTION_NULL(5110, ReasonType.I),
	DM_ERROR_FAILED_GET_CONNECTION_ASSESSACTION(5111, ReasonType.E),
	DM_ERROR_FAILED_GETPOJO_ASSESSMENT_ACTION(5112, ReasonType.E),
	DM_INFO_ACTION_TYPE_NOTIN_DB(5113, ReasonType.I),
	DM_INFO_ACTION_TYPE_IN_DB(5114, ReasonType.I),	
	DM_ERROR_FAILED_INSERT_ASSESSMENT_ACTION(5115, ReasonType.E),	
	
	DM_INFO_ASSESS_VALUE_NULL(5116, ReasonType.I),	
	DM_ERROR_FAILED_GET_CONNECTION_ASSESSVALUE(5117, ReasonType.E),
	DM_ERROR_FAILED_GETPOJO_ASSESSMENT_VALUE(5118, ReasonType.E),
	DM_INFO_ASSESS_VALUE_NOTIN_DB(5119, ReasonType.I),
	DM_INFO_ASSESS_VALUE_IN_DB(5120, ReasonType.I),
	DM_ERROR_FAILED_INSERT_ASSESSMENT_VALUE(5121, ReasonType.E),
	
	DM_ERROR_IIB_NOT_PROCESSFLOW_ELEMENT(5122, ReasonType.E),
	
	DM_INFO_IIB_CREATE_QUEUES(5123, ReasonType.I),
	DM_INFO_IIB_FINISHED_CREATING_QUEUES(5124, ReasonType.I),
	
	
	DM_INFO_IIB_UPDATE_BROKER_XML(5125, ReasonType.I),
	DM_ERROR_IIB_BROKERXML_NOT_EXIST(5126, ReasonType.E),
	DM_INFO_IIB_BROKER_FILE(5127, ReasonType.I),
	DM_INFO_IIB_UPDATE_BROKER_XML_FINISHED(5128, ReasonType.I),
	
	DM_INFO_SPSS_STARTS_WORK(5129, ReasonType.I),
	DM_INFO_SPSS_CREATE_PYTHON_SCRIPT(5130, ReasonType.I),
	
	/**
	 * Both skip reasons are typed W, so both log at WARNING, even though the second carries a
	 * DM_INFO_ prefix.
	 */
	DM_STATUS_REGISTERING_SKIPPED(5131, ReasonType.W),
	DM_INFO_REGISTER_FLOW_SKIPPED(5132, ReasonType.W),	
	
	DM_ERROR_UNKNOWN_FAILURE(5133, ReasonType.E),
	DM_INFO_ALREADY_DEPLOYED_SUCCESSULLY(5134, ReasonType.I),
	DM_INFO_LOGICALOBJECT_SUCCESS(5135, ReasonType.I),
	/**
	 * This constant is typed E despite its DM_INFO_ prefix. It logs at SEVERE, and its code is
	 * COVCF5136E.
	 */
	DM_INFO_LOGICALOBJECT_FAILED(5136, ReasonType.E),
	DM_INFO_INITIALSTATE_NULL(5137, ReasonType.I),
	DM_INFO_TYPE_NULL(5138, ReasonType.I),
	DM_INFO_CONTEXT_SAMPLE(5139, ReasonType.I),
	DM_INFO_SPSS_CONTENT_REPO_AVAILABLE(5140, ReasonType.I),
	DM_ERROR_SPSS_CONTENT_REPO_UNAVAILABLE(5141, ReasonType.E),
	DM_INFO_NO_DEPLOY_DEPENDENCIES_FOUND_NOT_INSTALLED(5142, ReasonType.I),
	DM_ERROR_DEPLOY_DEPENDENCIES_NOT_INSTALLED(5143, ReasonType.E),
	DM_ERROR_DEPLOY_DEPENDENCIES_NOT_INSTALLED_DETAILS(5144, ReasonType.E),
	DM_INFO_LOGICALOBJECT_INTRPOSPECTION_SUCCESS(5145, ReasonType.I),
	DM_ERROR_NO_WORK_MANAGER(5146, ReasonType.E),
	DM_ERROR_FAILED_TO_START_WORK(5147, ReasonType.E),
	DM_STATUS_NOT_STARTED(5148, ReasonType.I),
	DM_INFO_ACTIONTYPE_IN_DB(5149, ReasonType.I),
	DM_INFO_ACTIONTYPE_NOTIN_DB(5150, ReasonType.I),
	DM_ERROR_FAILED_INSERT_OR_UPDATE_ASSESSMENT_ACTION_TYPE(5151, ReasonType.E),
	DM_ERROR_FAILED_GETPOJO_ASSESSMENT_ACTION_TYPE(5152, ReasonType.E),
	DM_ERROR_GUID_FOR_CFAR_NOT_FOUND(5153, ReasonType.E),

	// Publish Errors
	
	FAILED_TO_LOAD_PUBLISH_RESOURCE(6001, ReasonType.E),
	FAILED_TO_INSTANTIATE_PUBLISH_RESOURCE(6002, ReasonType.E),
	/**
	 * The lower-case l is part of this constant's name, so valueOf with the same text in upper
	 * case finds no constant.
	 */
	FAILED_TO_lOOKUP_QUEUE_JNDI(6003, ReasonType.E),
	FAILED_TO_TRANSFORM_PUBLISH_RESOURCE(6004, ReasonType.E),
	FAILED_TO_PUBLISH_OBJECT(6005, ReasonType.E),
	FAILED_TO_PUBLISH_TO_JMS(6006, ReasonType.E),
	FAILED_TO_COMPLETE_PUBLICATION(6007, ReasonType.E),
	FAILED_TO_PUBLISH_NOT_FOUND(6008, ReasonType.E),
	FAIL_READ_MSG_TEXT_JMS_MSG_TYPE_PUBLISH(6010, ReasonType.E),  
	PUBLISH_INCORRECT_MESSAGE_TYPE(6011, ReasonType.E),        
	PUBLISH_JAXB_FAIL(6012, ReasonType.E),                   

	// Subscribe Errors
	SUB_ERROR_NAMING_EX(6100, ReasonType.E),
	SUB_INFO_EMPTY_SUBSCRIBE_LIST(6101, ReasonType.I),  // This is not an error
	SUB_ERROR_INSTANTIATE_RESOURCE_EX(6102, ReasonType.E),
	SUB_ERROR_CLASS_CAST_EX(6103, ReasonType.E),
	SUB_ERROR_CLASS_NOT_FOUND_EX(6104, ReasonType.E),
	SUB_ERROR_ILLEGAL_ARG_EX(6105, ReasonType.E),
	SUB_ERROR_ILLEGAL_ACCESS_EX(6106, ReasonType.E),
	SUB_ERROR_WORK_ITEM_EX(6107, ReasonType.E),
	SUB_ERROR_THROWABLE_EX(6108, ReasonType.E),
	SUB_ERROR_DAO_EX(6109, ReasonType.E),
	SUB_ERROR_DAO_INPUT_EX(6110, ReasonType.E),
	SUB_INFO_TERMINATING(6111, ReasonType.I),
	SUB_ERROR_INVALID_CLASSNAME(6112, ReasonType.E),
	SUB_ERROR_NULL_EVENT(6113, ReasonType.E),
	
	/**
	 * The three 409 reasons are typed I, so they log at INFO while their neighbours log at SEVERE.
	 */
	SUB_INFO_409_ALREADY_STARTED(6114, ReasonType.I),
	SUB_INFO_409_ALREADY_EXITED(6115, ReasonType.I),
	SUB_INFO_409_ALREADY_STOPPED(6116, ReasonType.I),
	SUB_ERROR_MISSING_CLASSNAME(6117, ReasonType.E),
	SUB_ERROR_UNKNOWN_EVENT_TYPE(6118, ReasonType.E),
	SUB_ERROR_FATAL(6119, ReasonType.E),
	SUB_ERROR_FAIL_SEND_EVENT(6120, ReasonType.E),
	SUB_ERROR_NO_MAPPING_FOUND(6121, ReasonType.E),
	
	/**
	 * SUB_OK is informational; its code is COVCF6123I.
	 */
	SUB_OK(6123, ReasonType.I),
	/**
	 * The space before the argument list is legal Java and changes nothing; the code is
	 * COVCF6124E.
	 */
	SUB_ERROR_404_SUB_ID_NOT_FOUND (6124, ReasonType.E),
	SUB_ERROR_SUB_RESOURCE_NOT_FOUND (6125, ReasonType.E),

	// Data Import Errors
	DATAIMPORT_NAMING_EX(6200, ReasonType.E),
	DATAIMPORT_ILLEGAL_ARG_EX(6201, ReasonType.E),
	DATAIMPORT_WORK_ITEM_EX(6202, ReasonType.E),
	DATAIMPORT_DAO_EX(6203, ReasonType.E),
	DATAIMPORT_DAO_INPUT_EX(6204, ReasonType.E),
	DATAIMPORT_DB_CONNECT_FAIL(6205, ReasonType.E),
	DATAIMPORT_LOCATE_EJB_FAIL(6206, ReasonType.E),
	DATAIMPORT_LOCATE_EJB_NAME_FAIL(6207, ReasonType.E),
	DATAIMPORT_MAPPING_NOT_FOUND(6208, ReasonType.E),
	DATAIMPORT_SRC_SYSREF_NOT_FOUND(6209, ReasonType.E),
	DATAIMPORT_UNKNOWN_ERROR(6210, ReasonType.E),
	DATAIMPORT_METADATA_SRC_SYSREF_NOT_FOUND(6212, ReasonType.E),
	DATAIMPORT_METADATA_DATAFILE_NOT_FOUND(6213, ReasonType.E),
	DATAIMPORT_MAPPING_INVALID_MAP_LINE(6214, ReasonType.E),
	DATAIMPORT_SOURCE_NOT_INTROSPECTED(6215, ReasonType.E),
	DATAIMPORT_SYSREF_MISSING_FIELD(6216, ReasonType.E),
	DATAIMPORT_MAPPING_SRC_ELEMENT_NOT_FOUND(6217, ReasonType.E),
	DATAIMPORT_MAPPING_DEST_ELEMENT_NOT_FOUND(6218, ReasonType.E),
	DATAIMPORT_JOB_NOT_FOUND(6219, ReasonType.E),
	DATAIMPORT_EMPTY_MAP(6220, ReasonType.E),
	DATAIMPORT_SYSTEM_INVALID_SYSTEM_ID(6221, ReasonType.E),          
	DATAIMPORT_CSV_NOT_ENUF_COLUMNS(6222, ReasonType.E),
	DATAIMPORT_EX_GEN_DAO(6223, ReasonType.E),
	DATAIMPORT_EX_GEN_DAO_INPUT(6224, ReasonType.E),
	DATAIMPORT_INVALID_INVOKE(6225, ReasonType.E),
	DATAIMPORT_CSV_INVALID_CHAR(6226, ReasonType.E),
	DATAIMPORT_CSV_DUPLICATE_HDR_TOKEN(6227, ReasonType.E),
	DATAIMPORT_CSV_MISSING_HDR_TOKEN(6228, ReasonType.E),
	DATAIMPORT_MAPPING_DUP_DEST_ELEMENT(6229, ReasonType.E),
	DATAIMPORT_INTERNAL_ERROR(6230, ReasonType.E),
	DATAIMPORT_MAPPING_NESTED_BEGIN(6231, ReasonType.E),
	DATAIMPORT_MAPPING_UNEXPECTED_END(6232, ReasonType.E),
	DATAIMPORT_MAPPING_MISSING_END(6233, ReasonType.E),
	DATAIMPORT_MAPPING_MISSING_QOUTE(6234, ReasonType.E),
	DATAIMPORT_GEOM_INVALID_FORMAT(6235, ReasonType.E),
	DATAIMPORT_MAPPING_BLOCKNUM_INVALID(6236, ReasonType.E),
	DATAIMPORT_MAPPING_BLOCKNUM_DUPLICATE(6237, ReasonType.E),
	DATAIMPORT_MAPPING_BLOCKNUM_MISSING(6238, ReasonType.E),
	DATAIMPORT_MAPPING_BLOCKNUM_ALL_STMTS(6239, ReasonType.E),
	DATAIMPORT_SYSTEM_CANT_DELETE_DEFAULT(6240, ReasonType.E),
	DATAIMPORT_UNKNOWN_METADATA_TYPE(6241, ReasonType.E),
	DATAIMPORT_NOT_FK_COMPLETE(6242, ReasonType.E),
	DATAIMPORT_MAP_ID_NOT_FOUND(6243, ReasonType.E),
	DATAIMPORT_INVALID_OBJTYPE(6244, ReasonType.E),
	DATAIMPORT_SIN_MISSING_COLUMN(6245, ReasonType.E),
	DATAIMPORT_SIN_INVALID_COLUMN(6246, ReasonType.E),
	DATAIMPORT_SIN_INVALID_BLOCK_CONDITIONAL(6247, ReasonType.E),
	/**
	 * This constant is typed W among the data import errors, so it logs at WARNING with code
	 * COVCF6248W.
	 */
	DATAIMPORT_UNKNOWN_METADATA_DATATYPE(6248, ReasonType.W),
	DATAIMPORT_SYSREF_STEREOTYPE_UNKNOWN(6249, ReasonType.E),
	DATAIMPORT_SYSREF_STEREOTYPE_DUPLICATE(6250, ReasonType.E),
	DATAIMPORT_STATUS_FAILURE(6251, ReasonType.E),
	DATAIMPORT_FCI_INTERNAL_ERROR(6252, ReasonType.E),
	/**
	 * DATAIMPORT_ENDED_STATUS is also a warning, so it logs at WARNING rather than SEVERE.
	 */
	DATAIMPORT_ENDED_STATUS(6253, ReasonType.W),

// ISII 
	ISII_SUBSCRIBER_INIT_BAD(6300, ReasonType.E),
	ISII_SUBSCRIBER_STARTUP_FAILED(6301, ReasonType.E),
	ISII_SUBSCRIBER_MSG_READ_FAILURE(6302, ReasonType.E),
	ISII_BAD_DATA_SOURCE(6350, ReasonType.E),
	ISII_BAD_REFERENCE(6351, ReasonType.E),
	/**
	 * ISII_BAD_WSDL is typed W and logs at WARNING, unlike the other ISII reasons, which log at
	 * SEVERE.
	 */
	ISII_BAD_WSDL(6352, ReasonType.W),

// LogicalObject Errors
	LOGOBJ_INVALID_PARAM(6401, ReasonType.E),
	LOGOBJ_UNHANDLED_ERROR(6404, ReasonType.E),
	LOGOBJ_CREATE_INV_INPUT(6406, ReasonType.E),
	LOGOBJ_INVALID_PROMINENCE(6407, ReasonType.E),
	LOGOBJ_INVALID_ID(6408, ReasonType.E),
	LOGOBJ_CREATE_INV_FIELD(6409, ReasonType.E),
	LOGOBJ_FOLIO_CONTEXT_MISMATCH(6410, ReasonType.E),
	LOGOBJ_NEW_DUPLICATE_OBJECT_NAME(6411, ReasonType.E),
	LOGOBJ_UNABLE_TO_LOCATE_BASETYPE(6412, ReasonType.E),
	LOGOBJ_DEF_FAIL_NESTED_ARRAY(6413, ReasonType.E),
	LOGOBJ_FIELD_NAME_COLLISION(6414, ReasonType.E),
	LOGOBJ_DEF_ARRAY_OR_GROUP(6415, ReasonType.E),
	LOGOBJ_NESTED_GROUP_FAIL(6416, ReasonType.E),
	LOGOBJ_SQL_GEN_FAIL(6417, ReasonType.E),
	LOGOBJ_DUP_STEREOTYPE_FAIL(6418, ReasonType.E),
	LOGOBJ_METADATA_CACHE_FAIL(6419, ReasonType.E),
	LOGOBJ_INV_SEARCH_FIELD(6420, ReasonType.E),
	LOGOBJ_INV_SEARCH_OPER(6421, ReasonType.E),
	LOGOBJ_INV_SEARCH_VALUE(6422, ReasonType.E),
	LOGOBJ_NO_CHANGE_TYPE(6423, ReasonType.E),
	LOGOBJ_INV_CREATE_INSTANCE_FIELD(6424, ReasonType.E),
	LOGOBJ_INV_CLONE_INV_BASE_TYPE(6425, ReasonType.E),
	LOGOBJ_EDIT_NOT_CF_OWNED(6426, ReasonType.E),
	LOGOBJ_STEREOTYPE_NOT_FOUND(6427, ReasonType.E),
	LOGOBJ_INVALID_SELECTOR(6428, ReasonType.E),
	LOGOBJ_UNKNOWN_REFERENCE_LO(6429, ReasonType.E),
	LOGOBJ_CLONE_CF_OWNED(6430, ReasonType.E),
	LOGOBJ_DEF_INVALID_FOCALKEY_ID(6433, ReasonType.E),
	LOGOBJ_DEF_INVALID_CFDB_TBL(6434, ReasonType.E),
	LOGOBJ_DEF_FAIL_INVALID_SELECTOR_SYNTAX(6436, ReasonType.E),
	LOGOBJ_DEF_INVALID_SELECTOR_COUNT(6437, ReasonType.E),
	LOGOBJ_DEF_FAIL_INVALID_SELECTOR_ID(6438, ReasonType.E),
	LOGOBJ_DEF_FAIL_INVALID_SELECTOR_OPER(6439, ReasonType.E),
	LOGOBJ_DEF_FAIL_NON_NULL_REQ_POS_PROM(6440, ReasonType.E),
	LOGOBJ_DEF_INVALID_OBJREF_ID(6441, ReasonType.E),
	LOGOBJ_DEF_INVALID_FIELD_SHORT(6442, ReasonType.E),
	LOGOBJ_NOT_FOUND(6443, ReasonType.E),
	LOGOBJ_DEF_NO_OUTPUT(6444, ReasonType.E),
	LOGOBJ_DEF_EXECUTE_FAILED(6445, ReasonType.E),
	LOGOBJ_DEF_NO_SELECTOR_VALUE(6446, ReasonType.E),
	LOGOBJ_DEF_INVALID_ROWS_AFFECTED(6447, ReasonType.E),
	LOGOBJ_DEF_VALIDATION_FAIL_NULL(6448, ReasonType.E),
	LOGOBJ_DEF_INVALID_STEREOTYPE(6449, ReasonType.E),
	LOGOBJ_DEF_VALIDATION_FAIL_MISS_PK(6450, ReasonType.E),
	LOGOBJ_DEF_FAIL_FATAL(6451, ReasonType.E),
	LOGOBJ_DEF_FAIL_MISSING_NON_NULL_FIELD(6452, ReasonType.E),
	LOGOBJ_DEF_FAILURE(6453, ReasonType.E),
	LOGOBJ_DEF_FAIL_CREATE_MISSING_NON_NULL_FK(6454, ReasonType.E),
	LOGOBJ_DEF_FAIL_INVALID_OBJ_REF(6455, ReasonType.E),
	LOGOBJ_DEF_FAIL_CREATE_MUST_BE_READ_ONLY(6456, ReasonType.E),
	LOGOBJ_DEF_FAIL_UNKNOWN_TABLE_NAME(6457, ReasonType.E),
	LOGOBJ_DEF_FAIL_UNKNOWN_COLUMN_NAME(6458, ReasonType.E),
	LOGOBJ_DEF_FAIL_CREATE_ONE_NOT_AUTOGEN(6459, ReasonType.E),
	LOGOBJ_DEF_FAIL_UNKNOWN_TABLE_KEY(6460, ReasonType.E),
	LOGOBJ_DEF_FAIL_DUP_COLUMNNAME(6461, ReasonType.E),
	LOGOBJ_DEF_FAIL_INVALID_OBJ_REF_KEY(6462, ReasonType.E),
	LOGOBJ_DEF_FAIL_UNKNOWN_FOCAL_KEY(6463, ReasonType.E),
	LOGOBJ_DEF_FAIL_EMPTY_LOGICAL_COLUMN_NAME(6464, ReasonType.E),
	LOGOBJ_DEF_FAIL_RESERVED_NAME(6465, ReasonType.E),
	LOGOBJ_DEF_FAIL_INVALID_PROMINENCE(6467, ReasonType.E),
	LOGOBJ_DEF_FAIL_CIRCULAR_REFERENCE(6468, ReasonType.E),
	LOGOBJ_INV_SELECTOR_INPUT(6469, ReasonType.E),
	LOGOBJ_NOT_CREATABLE(6470, ReasonType.E),
	LOGOBJ_DEF_FAIL_NEGATIVE_MIN_MAX_COUNT(6471, ReasonType.E),
	LOGOBJ_DEF_FAIL_OBJREF_MAX_OF_1(6472, ReasonType.E),
	LOGOBJ_DEF_FAIL_UNKNOWN_ENFORCE_UNIQUE(6473, ReasonType.E),	
	LOGOBJ_DEF_FAIL_ARRAY_READ_ONLY_CONFLICT(6474, ReasonType.E),
	LOGOBJ_DEF_FAIL_OBJREF_IN_GROUP(6475, ReasonType.E),
	LOGOBJ_DEF_FAIL_INVALID_FOCAL_REF(6476, ReasonType.E),
	LOGOBJ_EMPTY_INPUT_DATA(6477, ReasonType.E),
	LOGOBJ_DEF_FAIL_VISIBLE_OBJREF_KEY(6478, ReasonType.E),
	LOGOBJ_DEF_FAIL_UNKNOWN_CFSTEREOTYPE(6479, ReasonType.E),
	LOGOBJ_DEF_FAIL_INVALID_OBJREF(6480, ReasonType.E),
	LOGOBJ_CLONE_GROUP_FAIL(6481, ReasonType.E),
	LOGOBJ_OBJECT_ALREADY_CLONED(6482, ReasonType.E),
	LOGOBJ_DEF_FAIL_INVALID_SEARCHFLAG(6483, ReasonType.E),	
	LOGOBJ_DEF_FAIL_INVALID_REGEX(6484, ReasonType.E),
	LOGOBJ_DEF_FAIL_OBJ_ID_REGEX(6485, ReasonType.E),
	
//  Base Layer
	BL_INTERNAL_ERR(6500, ReasonType.E), 
	/**
	 * The base-layer reasons occupy 6500 to 6515 without gaps, and all are typed E, so each logs
	 * at SEVERE.
	 */
	BL_SQL_ERR(6501, ReasonType.E), 
	BL_DAO_ERR(6502, ReasonType.E), 
	BL_BULK_DAO_ERR(6503, ReasonType.E), 
	BL_INPUT_INVALID_DATA(6504, ReasonType.E), 
	BL_INPUT_INVALID_STEREOTYPE(6505, ReasonType.E), 
	BL_INPUT_MISSING_FIELD(6506, ReasonType.E), 
	BL_INPUT_MISSING_CSV_COL(6507, ReasonType.E), 
	BL_JOB_INV_PARAM(6508, ReasonType.E), 
	BL_JOB_INPUTFILE_INV(6509, ReasonType.E), 
	BL_JOB_LOCKFILE_EXISTS(6510, ReasonType.E), 
	BL_JOB_LOCKFILE_CREATE_FAIL(6511, ReasonType.E), 
	BL_INPUT_CFDB_CONFLICT_TYPE(6512, ReasonType.E), 
	BL_INPUT_CFDB_CONFLICT_CNT(6513, ReasonType.E), 
	BL_JOB_FAILED(6514, ReasonType.E), 
	BL_INPUT_INVALID_DATA_FIELD(6515, ReasonType.E),
	
//	SPSS
	SPSS_JOB_TIMEOUT(8001, ReasonType.E),
	SPSS_JOB_FAILURE(8002, ReasonType.E),

	// CADS
	INCORRECT_AUTHENTICATION(8004 , ReasonType.E),
	UNABLE_TO_FIND_RESOURCE(8005, ReasonType.E),
	INVALID_JOB_EXECUTION_ID(8007, ReasonType.E),
	INCORRECT_JOB_EXECUTION_ID_LENGTH(8008, ReasonType.E),
	INVALID_HOST_OR_PORT(8009, ReasonType.E),
	INVALID_XPATH(8010, ReasonType.E),
	INVALID_SOAP_MESSAGE(8011, ReasonType.E),
	CADS_JMS_BUS_DOWN(8012, ReasonType.E),
	SOAP_CREATION_ERROR(8013, ReasonType.E),

	UNABLE_TO_PARSE_MESSAGE(9003, ReasonType.E),
	DELETE_FAILED(9004, ReasonType.E),
	/**
	 * 9905 is the largest id declared. Every id is therefore at most four digits, and every code
	 * built by getCode is ten characters long: five for the prefix, four digits and one letter.
	 */
	INVALID_ANALYSIS_VERSION(9905, ReasonType.E),

	// Network Search
	NETWORK_SEARCH_EMPTY_SEARCH_NODES(7001, ReasonType.E),
	NETWORK_SEARCH_INVALID_PROPERTY(7002, ReasonType.E),
	NETWORK_SEARCH_MISSING_PROPERTY(7003, ReasonType.E),
	NETWORK_SEARCH_MISSING_SOURCE_ENTITY(7004, ReasonType.E), 
	NETWORK_SEARCH_MISSING_TARGET_ENTITY(7005, ReasonType.E), 
	NETWORK_SEARCH_INVALID_ENTITY_TYPE(7006, ReasonType.E),
	NETWORK_SEARCH_INVALID_PROPERTY_SEARCH(7007, ReasonType.E),
	NETWORK_SEARCH_MAXIMUM_RESULTS_EXCEEDED(7008, ReasonType.E),
	/**
	 * Ids in this block jump from 7008 to 7076. Blocks declared later, such as BASE at 7009 and
	 * Folio Management from 7015, use the range in between.
	 */
	NETWORK_SEARCH_INVALID_LOGICAL_OBJECT_DATA(7076, ReasonType.E),
	NETWORK_SEARCH_INVALID_PROPERTY_SELECTOR(7077, ReasonType.E),
	NETWORK_SEARCH_INVALID_PROPERTY_TYPE(7078, ReasonType.E),
	NETWORK_SEARCH_INVALID_CONTEXT(7080, ReasonType.E),
	NETWORK_SEARCH_INVALID_RESOLVED_ENTITY_REQUEST(7087, ReasonType.E), 
	NETWORK_SEARCH_INVALID_ANY_LINK_REQUEST(7088, ReasonType.E), 
	

	// Folio Management
	FOLIO_MANAGEMENT_INVALID_PROPERTY_VALUE(7015, ReasonType.E),
	FOLIO_MANAGEMENT_INVALID_ACTION(7024, ReasonType.E),
	FOLIO_MANAGEMENT_CREATE_INVALID_KEY(7025, ReasonType.E),
	/**
	 * Within Folio Management, LOCKED_FOLIO logs at INFO, while LOCK_CONFLICT and PERMANENT_OBJECT
	 * log at WARNING. The rest of the block is typed E and logs at SEVERE.
	 */
	FOLIO_MANAGEMENT_LOCKED_FOLIO(7026, ReasonType.I),
	FOLIO_MANAGEMENT_LOCK_CONFLICT(7027, ReasonType.W),
	FOLIO_MANAGEMENT_PERMANENT_OBJECT(7033, ReasonType.W), // only a warning
	
	FOLIO_MANAGEMENT_MULTIPLE_AUTOMATIC_ACTIONS(7034, ReasonType.E),
	FOLIO_MANAGEMENT_INVALID_HANDLER(7036, ReasonType.E),
	FOLIO_MANAGEMENT_CLASSNOTFOUND_HANDLER(7037, ReasonType.E),
	FOLIO_MANAGEMENT_UNEXPECTED_ERROR_HANDLER(7038, ReasonType.E),
	FOLIO_MANAGEMENT_INVALID_HANDLER_PROPERTY_VALUE(7039, ReasonType.E),
	FOLIO_MANAGEMENT_DOCUMENT_CONFLICT(7040, ReasonType.E), 
	FOLIO_MANAGEMENT_CREATE_INVALID_FLAG(7059, ReasonType.E),
	
	FOLIO_MANAGEMENT_CREATE_INVALID_COUNT(7061, ReasonType.E),

	FOLIO_MANAGEMENT_CREATE_DIRECTORY_FAILED(7070, ReasonType.E),
	FOLIO_MANAGEMENT_IS_NOT_A_DIRECTORY(7071, ReasonType.E),
	FOLIO_MANAGEMENT_DOCUMENT_EXISTS(7072, ReasonType.E),
	
	FOLIO_MANAGEMENT_INVALID_RELATIONSHIP(7074, ReasonType.E),
	FOLIO_MANAGEMENT_DUPLICATE_RELATIONSHIP(7075, ReasonType.E),

	FOLIO_MANAGEMENT_ASSIGNMENTS_NOT_COMPLETE(7079, ReasonType.E),
	FOLIO_MANAGEMENT_ASSIGNMENT_ACTIONS_NOT_COMPLETE(7081, ReasonType.E),	
	FOLIO_MANAGEMENT_ASSIGNMENT_DELETE_AUTH_FAILURE(7082, ReasonType.E),
	FOLIO_MANAGEMENT_ASSIGNMENT_DELETE_AUTO_ASSIGN_FAILURE(7083, ReasonType.E),
	FOLIO_MANAGEMENT_ASSIGNMENT_NO_CHANGE_FOLIO(7084, ReasonType.E),
	FOLIO_MANAGEMENT_ADD_RELATIONSHIP_INVALID_ID(7085, ReasonType.E),
	FOLIO_MANAGEMENT_REMOVE_RELATIONSHIP_INVALID_ID(7086, ReasonType.E),

	FOLIO_MANAGEMENT_REMOVE_RELATIONSHIP_PERMANENT(7096, ReasonType.E),

	FOLIO_MANAGEMENT_DOCUMENT_PLUGIN_ERROR(7100, ReasonType.E),
	FOLIO_MANAGEMENT_DOCUMENT_PLUGIN_ERROR_WITH_CAUSE(7101, ReasonType.E),
	FOLIO_MANAGEMENT_FILE_TOO_LARGE(7102, ReasonType.E),
	
	FOLIO_MANAGEMENT_FILE_NAME_INVALID(7103, ReasonType.E),

	// Relevant Object
	RELEVANT_OBJECT_IRRETRIEVABLE_PARAMETER(7016, ReasonType.E),
	RELEVANT_OBJECT_UNSUPPORTED_OBJECT_TYPE(7017, ReasonType.E),
	RELEVANT_OBJECT_BADLY_FORMATTED_XML_DURATION(7018, ReasonType.E), 
	RELEVANT_OBJECT_BADLY_FORMATTED_JSON_SEARCH(7019, ReasonType.E), 
	RELEVANT_OBJECT_UNSUPPORTED_BASE_TYPE(7020, ReasonType.E),
	RELEVANT_OBJECT_UNKNOWN_ORDERING(7021, ReasonType.E),
	RELEVANT_OBJECT_INVALID_PARAMTER(7022, ReasonType.E),
	RELEVANT_OBJECT_NULL_PARAMTER(7023, ReasonType.E),
	RELEVANT_OBJECT_INCOMPATIBLE_PARAMETER(7029, ReasonType.E),
	RELEVANT_OBJECT_NULL_SOURCE_PARAMETER(7030, ReasonType.E),
	RELEVANT_OBJECT_NULL_POJO_PARAMETER(7031, ReasonType.E),
	RELEVANT_OBJECT_NULL_OBJECT_RETRIEVED(7032, ReasonType.E),

	// Workflow Management
	STEREOTYPE_NO_MATCHING_ID_FOR_TYPE(7035, ReasonType.E),
	WORKFLOW_MANAGEMENT_INVALID_OBJECT_DEFINITION_OF_TYPE(7041, ReasonType.E),
	WORKFLOW_MANAGEMENT_DUPLICATE_OBJECT(7042, ReasonType.E),
	WORKFLOW_MANAGEMENT_DUPLICATE_STEREOTYPE(7043, ReasonType.E),
	WORKFLOW_MANAGEMENT_DUPLICATE_KEY(7044, ReasonType.E),
	WORKFLOW_MANAGEMENT_DUPLICATE_KEY_VIA_STEREOTYPE(7045, ReasonType.E),
	WORKFLOW_MANAGEMENT_UNUSED_ITEM_BY_TYPE(7046, ReasonType.E),
	WORKFLOW_MANAGEMENT_UNUSED_ITEM_BY_DETAIL(7047, ReasonType.E),
	WORKFLOW_MANAGEMENT_INVALID_OBJECT_DEFINITION_DETAIL(7048, ReasonType.E),
	WORKFLOW_MANAGEMENT_OVERDEFINED_OBJECT_DEFINITION(7049, ReasonType.E),
	WORKFLOW_MANAGEMENT_MISSING_REQUIRED_OBJECT(7050, ReasonType.E),
	WORKFLOW_MANAGEMENT_OBJECT_MISSING_REQUIRED_ATTRIBUTE(7051, ReasonType.E),
	WORKFLOW_MANAGEMENT_INCONSISTENT_OBJECT(7052, ReasonType.E),
	/**
	 * Existing transitions in a context are only a warning, so this reason logs at WARNING with
	 * code COVCF7053W.
	 */
	WORKFLOW_MANAGEMENT_EXISTING_TRANSITIONS_IN_CONTEXT(7053, ReasonType.W),
	WORKFLOW_MANAGEMENT_CIRCULAR_TRANSITIONS(7054, ReasonType.E),
	WORKFLOW_MANAGEMENT_BAD_TRANSITIONS_FROM_STATE(7055, ReasonType.E),
	WORKFLOW_MANAGEMENT_BROKEN_WORKFLOW(7056, ReasonType.E),
	WORKFLOW_MANAGEMENT_INCONSISTENT_IDENTIFIER(7057, ReasonType.E),
	WORKFLOW_MANAGEMENT_ILLEGAL_OBJECT_DEFINITION(7058, ReasonType.E),
	
	ENTITYSEARCH_UNSUPPORTED_OPTION(7060, ReasonType.E),
	WORKFLOW_MANAGEMENT_MISSING_STEREOTYPE(7062, ReasonType.E),
	WORKFLOW_MANAGEMENT_EMPTY_OBJECT(7063, ReasonType.E),

	ACTION_HANDLER_CHILDREN_NOT_INACTIVE(7065, ReasonType.E),
	ACTION_HANDLER_NO_METHOD_FOUND(7066, ReasonType.E),
	ACTION_HANDLER_PARENT_NOT_ACTIVE(7067, ReasonType.E),
	WORKFLOW_MANAGEMENT_ACTION_DISABLED_IN_INACTIVE_STATE(7068, ReasonType.E),
	MESSAGE_PROPERTY_NOT_SPECIFIED(7069, ReasonType.E),
	
	WORKFLOW_MANAGEMENT_UNAUTHORIZED(7073, ReasonType.E),

	// BASE
	BASE_UNKNOWN_PARAMETER_TYPE(7009, ReasonType.E),
	BASE_UNKNOWN_PROPERTY(7010, ReasonType.E),
	BASE_INVALID_RESULT_SET(7011, ReasonType.E),
	BASE_INVALID_OBJECT(7012, ReasonType.E),
	BASE_INVALID_PARAMETER(7013, ReasonType.E),
	BASE_CONSTRAINT_VIOLATION(7014, ReasonType.E),
	BASE_DUPLICATE_KEY(7028, ReasonType.E),

	// BATCH
	BATCH_INVALID_DIMENSION(7090, ReasonType.E),
	BATCH_INVALID_CONFIG(7091, ReasonType.E),
	BATCH_MISSING_CONFIG(7092, ReasonType.E),
	/**
	 * Ids 7090 to 7095 are split between the BATCH constants and MATCH_MISSING_CONFIG (7093), so
	 * the group a constant belongs to cannot be inferred from its id.
	 */
	BATCH_ALREADY_RUNNING(7094, ReasonType.E),
	BATCH_INVALID_FACT(7095, ReasonType.E),

	// MATCH
	MATCH_MISSING_CONFIG(7093, ReasonType.E),
	MATCH_DUPLICATE_ID(7097, ReasonType.E),
	// Watchlist
	DUPLICATE_WATCHLIST_REFERENCE(7200, ReasonType.E),
	DUPLICATE_GROUP_STEREOTYPE(7201, ReasonType.E),
	WATCHLIST_BAD_FILENAME(7202, ReasonType.E),
	WATCHLIST_BATCH_BAD_TYPE(7203, ReasonType.E),

	BATCH_MISSING_IDENTIFIER(7300, ReasonType.E),
	/**
	 * ANALYTICS_UNKNOWN_IDENTIFIER is typed W, giving code COVCF7301W and WARNING-level logging.
	 */
	ANALYTICS_UNKNOWN_IDENTIFIER(7301, ReasonType.W),

	 // Migrate Errors
	FILE_EXTENSION_NOTVALID(7400, ReasonType.E),
	/**
	 * The semicolon ends the constant list, so new constants go before it. The ReasonType chosen
	 * for a new constant decides both its code suffix and its log level.
	 */
	FILE_IS_NOTVALID(7401, ReasonType.E);

	/**
	 * This prefix starts every code built by getCode. Changing it changes every resource-bundle
	 * key, so existing translations would no longer match, and lookups would fall back to the bare
	 * code.
	 */
	public static final String	ERROR_CODE_PREFIX	= "COVCF";
	/**
	 * The numeric id, padded to at least four digits when the code is built. An id above 9999
	 * would widen the code rather than be truncated.
	 */
	private int					messageID;
	/**
	 * The severity of this reason. Its constant name becomes the last letter of the code, and
	 * getReasonLogLevel maps it to the log level.
	 */
	private ReasonType reasonType;

	/**
	 * The severity kinds. getCode appends the single-letter constant names, not the descriptions,
	 * because the enum's default toString returns the name.
	 */
	public enum ReasonType {
		E("error"),
		I("informational"),
		W("warning");
		
	    /**
	     * A readable word for the severity, exposed through getReasonTypeDescription; it plays no
	     * part in building codes or keys.
	     */
	    private String description;
	    public String getDescription()
	    {
	    	return description;
	    }

	    private ReasonType(String desc)
	    {
	      this.description = desc;
	    }
	}
	
	/**
	 * Runs once per constant when the enum class initializes. No method shown here changes either
	 * field afterwards.
	 */
	CFReason(int id, ReasonType reasonType){
		this.messageID = id;
		this.reasonType = reasonType;
	}
	
	/**
	 * Resolves the message pattern for this reason. A null locale uses ICU's default ULocale, and
	 * the bundle is resolved through the class loader that loaded G11NUtils. The key is getCode(),
	 * for example COVCF0004E for FAILED_TO_LOAD_FILE. If the bundle or the key is missing, ICU
	 * throws MissingResourceException, which is caught so that the code string becomes the
	 * pattern. A missing translation therefore yields the code rather than null.
	 */
	private final String getTranslatedMessage(Locale locale){
		String msgFmtStr	= null;
		try {
			UResourceBundle		rb	= null;	
			if( locale != null) {
				rb = UResourceBundle.getBundleInstance("com.ibm.fci.resources.Messages", locale, G11NUtils.class.getClassLoader());
			} else {
				rb = UResourceBundle.getBundleInstance("com.ibm.fci.resources.Messages", ULocale.getDefault(), G11NUtils.class.getClassLoader());
			}
		    // ICU searches the parent locales and the root bundle before giving up. An entry
		    // absent for a specific locale can therefore still be found there before the fallback
		    // to the code is used.
		    msgFmtStr = rb.getString(getCode());
		} catch ( MissingResourceException e) {
			// no translation available, fall back to the message code
		    msgFmtStr = this.getCode(); 
		}
		return msgFmtStr;		
	}

	/**
	 * Uses the same bundle and locale handling as getTranslatedMessage, but the key ends in _EXPL,
	 * for example COVCF0002E_EXPL for MISSING_ARG. Unlike the message lookup, there is no
	 * fallback: when the bundle or entry is missing, the exception is swallowed and null is
	 * returned. Callers of getLocalizedExplanation must therefore handle null.
	 */
	private final String getTranslatedExplanation(Locale locale){
		String msgFmtStr	= null;
		try {
			UResourceBundle		rb	= null;	
			if( locale != null) {
				rb = UResourceBundle.getBundleInstance("com.ibm.fci.resources.Messages", locale, G11NUtils.class.getClassLoader());
			} else {
				rb = UResourceBundle.getBundleInstance("com.ibm.fci.resources.Messages", ULocale.getDefault(), G11NUtils.class.getClassLoader());
			}
		    msgFmtStr = rb.getString(getCode()+"_EXPL");
		} catch ( MissingResourceException e) {
			// no explanation available, null is returned
		}
		return msgFmtStr;		
	}

	
	/**
	 * getReasonLogLevel switches on this value to choose the log level.
	 */
	public ReasonType getType(){
	  return reasonType;
	}

	
	/**
	 * Returns the readable severity word, for example "warning" for W-typed reasons such as
	 * PROPERTY_NOT_VALID or DB_CONN_CLOSED.
	 */
	public final String getReasonTypeDescription(){
	  return reasonType.getDescription();
	}
	
	/**
	 * Returns the raw id without prefix or padding. For example, FAILED_TO_LOAD_FILE returns 4,
	 * while its code is COVCF0004E.
	 */
	public final int getMessageId() {
		return messageID;
	}
	
	/**
	 * Builds the bundle key and the user-visible code from the prefix, the id zero-padded to four
	 * digits and the ReasonType name. AUTHORIZATION_FAILURE (11, E) gives COVCF0011E, and
	 * DB_CONN_CLOSED (1262, W) gives COVCF1262W. The string is rebuilt on every call, and both
	 * translation lookups depend on it matching the bundle keys.
	 */
	public final String getCode() {
		return String.format("%s%04d%s", ERROR_CODE_PREFIX, messageID,this.reasonType.toString());
	}

	/**
	 * Logs this reason using its default log level.
	 */
	public void log(CFMLogger logger, String className, String methodName) {
		// The default level comes from getReasonLogLevel, so an E reason logs at SEVERE. The
		// level-taking overload then formats the message without arguments.
		log(logger, getReasonLogLevel(this), className, methodName);
	}

	/**
	 * Logs this reason with the given message arguments using its default log level.
	 */
	public void log(Object[] args, CFMLogger logger, String className, String methodName) {
		// Delegates with the default level. The args fill the pattern's placeholders by index, so
		// args[0] goes to {0}.
		log(args, logger, getReasonLogLevel(this), className, methodName);
	}
	
	/**
	 * Logs this reason with the given message arguments using its default log level.
	 */
	public void log(List<Object> args, CFMLogger logger, String className, String methodName) {
		// A null list is passed on as a null array rather than an empty one, so formatting sees
		// the same input as the Object[] overload called with null.
		Object[] argsobj = (args!=null)?args.toArray():null;
		log(argsobj, logger, getReasonLogLevel(this), className, methodName);
	}

	/**
	 * Logs this reason with the given message arguments and throwable using its default log level.
	 */
	public void log(Object[] args, Throwable t, CFMLogger logger, String className, String methodName) {
		// Keeps the throwable with the message, so the logger receives both in a single logp call
		// at the severity's level.
		log(args, t, logger, getReasonLogLevel(this), className, methodName);
	}
	
	/**
	 * Logs this reason at the given level.
	 */
	public void log(CFMLogger logger, Level level, String className, String methodName) {
		// The casts select the (Locale, Object...) overload over the (List, Object[]) one, which a
		// bare null would make ambiguous. They also pass a null array rather than an array holding
		// one null. A null locale means log text is built in the default locale, not any caller's
		// locale.
		String msg = getLocalizedMessage((Locale)null,(Object[])null);
		
		// The class and method names are passed through exactly as the caller supplied them;
		// nothing here works out the calling site.
		logger.logp(level, className, methodName, msg);
	}

	/**
	 * Logs this reason with the given message arguments at the given level.
	 */
	public void log(Object[] args, CFMLogger logger, Level level, String className, String methodName) {
		// Because args is already an Object[], it is passed as the varargs array itself rather
		// than wrapped. A placeholder {0} in the pattern takes args[0].
		String msg = getLocalizedMessage((Locale)null,args);
		logger.logp(level, className, methodName, msg);
	}
	
	/**
	 * Logs this reason with the given message arguments and throwable at the given level.
	 */
	public void log(Object[] args, Throwable t, CFMLogger logger, Level level, String className, String methodName) {
		String msg = getLocalizedMessage((Locale)null,args);
		// Works like the overload above, except that the throwable is handed to logp along with
		// the default-locale message.
		logger.logp(level, className, methodName, msg, t);
	}
	
	
	/**
	 * Returns the pattern unformatted, so any placeholders stay unfilled. When the translation is
	 * missing, the result is just the code, as in getTranslatedMessage.
	 */
	public static final String getMsgFmtStr(CFReason reason, Locale locale) {
		return reason.getTranslatedMessage(locale);
	}

	public static Level getReasonLogLevel(CFReason reason) {
		Level		 level;
		switch (reason.getType()) {
		case E:
			level = Level.SEVERE;
			break;
			
		case W:
			level = Level.WARNING;
			break;
			
		default:
			level = Level.INFO;
			break;
		}
		
		return level;	
	}
	
	/**
	 * Only the first locale in the list is used, and a null or empty list falls back to the
	 * default locale. For a list of French then English, only French is requested; a missing
	 * French entry goes through ICU's own fallback, not to the list's second entry.
	 */
	public String getLocalizedMessage(List<Locale> locales, Object[] args) {
		if ((locales != null) && (locales.size() > 0))
			return getLocalizedMessage(locales.get(0), args);
		else
			return getLocalizedMessage((Locale)null, args);
	}
	
	/**
	 * Looks up the pattern and fills it with ICU MessageFormat. When the translation is missing,
	 * the pattern is the code itself, which has no placeholders. The args are then ignored, and
	 * the result is, for example, COVCF0009E for NO_INPUT.
	 */
	public String getLocalizedMessage(Locale locale, Object... args) {
		String fmtStr = getTranslatedMessage(locale);
		return MessageFormat.format(fmtStr, args);
	}

	/**
	 * Applies the same first-locale rule as the message variant. The result can be null when no
	 * _EXPL entry exists for this code.
	 */
	public String getLocalizedExplanation(List<Locale> locales) {
		if ((locales != null) && (locales.size() > 0))
			return getLocalizedExplanation(locales.get(0));
		else
			return getLocalizedExplanation((Locale)null);
	}
	
	/**
	 * No MessageFormat step is applied, so an explanation is returned exactly as stored, and any
	 * braces in it are left as written.
	 */
	public String getLocalizedExplanation(Locale locale) {
		return getTranslatedExplanation(locale);
	}
}
