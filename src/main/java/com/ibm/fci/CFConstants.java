/*
 * Holds the constants that other components share: JNDI lookup names, message queue names, JSON
 * and request key names, column length limits, status values and license notice text. The class
 * has no methods or instance state, and every field is public static final and read directly by
 * callers. The primitive and String fields are compile-time constants, so the compiler copies
 * their values into each class that reads them, and those classes must be recompiled after a value
 * here changes. The Long, Integer and Calendar fields are read at run time instead. Several
 * distinct constants share one string value, so code cannot tell them apart by value alone.
 */
package com.ibm.fci;

import java.util.Calendar;
import java.util.TimeZone;

// ***************************************************************
// IBM FCI CF Solution
//
// Various static constants that are common across multiple components of the IBM CFM.
// ***************************************************************
public class CFConstants {
	// Generic Rest Constants
	public static final String CSRF_TOKEN                  = "x-access-token";
	/**
	 * CSRF_TOKEN_URL writes out the REST_BASE_URL prefix in full rather than building on it, so
	 * editing REST_BASE_URL leaves this path unchanged. REST_BASE_URL ends with a slash, so
	 * appending a relative path such as "a/b" gives "/ibm/fci/platform/a/b".
	 */
	public static final String CSRF_TOKEN_URL              = "/ibm/fci/platform/token_service/token";
	public static final String REST_BASE_URL               = "/ibm/fci/platform/";

	// JNDI resource Constants
	public static final String DEFAULT_RESOURCES            = "com.ibm.fci.resources.Messages";
	/**
	 * Names under java:comp/env are resolved in the component's own JNDI environment, so each must
	 * be mapped to a real data source or JMS factory at deployment. JDBC_CF and the identity data
	 * source name further down are separate names and can resolve to different databases.
	 */
	public static final String JDBC_CF                      = "java:comp/env/jdbc/cfdb";
	/**
	 * The two connection factory names are distinct and resolve independently, so changing one
	 * affects only the code that looks up that name.
	 */
	public static final String CF_QUEUE_CONNECTION_FACTORY  = "java:comp/env/jms/CounterFraudCF";
	public static final String CF_CONNECTION_FACTORY        = "java:comp/env/jms/CounterFraudEventCF";
	/**
	 * Queue names are plain strings that start with a slash. Each error queue is its main queue
	 * name with ".ERROR" appended, for example "/FCI.RISK" and "/FCI.RISK.ERROR". The pairs are
	 * written out separately, so renaming one queue does not rename its partner.
	 */
	public static final String CF_II_QUEUE                  = "/FCI.IDENTITY.INSIGHTS";
	public static final String CF_PUBLISH_QUEUE             = "/FCI.PUBLISH.REQUEST";
	public static final String CF_ANALYSIS_REQUEST_QUEUE   = "/FCI.ANALYSIS.REQUEST";
	public static final String CF_ANALYSIS_REQUEST_ERROR_QUEUE  = "/FCI.ANALYSIS.REQUEST.ERROR";
	public static final String CF_ANALYSIS_RESPONSE_QUEUE       = "/FCI.ANALYSIS.RESPONSE";
	public static final String CF_ANALYSIS_RESPONSE_ERROR_QUEUE = "/FCI.ANALYSIS.RESPONSE.ERROR";
	public static final String CF_INT_RESPONSE_QUEUE        = "/FCI.INT.RESPONSE";
	public static final String CF_FOLIO_QUEUE               = "/FCI.FOLIO";
	public static final String CF_FOLIO_ERROR_QUEUE         = "/FCI.FOLIO.ERROR";
	public static final String CF_EXTERNAL_FOLIO_QUEUE      = "/FCI.FOLIO.EXTERNAL";
	public static final String CF_RISK_QUEUE                = "/FCI.RISK";
	public static final String CF_RISK_ERROR_QUEUE          = "/FCI.RISK.ERROR";
	/**
	 * This is the platform's standard name for the default managed executor, outside
	 * java:comp/env, so it needs no resource reference mapping.
	 */
	public static final String JNDI_DEFAULT_MANAGED_EXECUTOR_SERVICE = "java:comp/DefaultManagedExecutorService";

	/**
	 * Built once during class initialisation: one Calendar in the UTC zone whose time fields hold
	 * that moment. Calendar is mutable and every reader gets this same instance, so a set call
	 * made by one caller is seen by all.
	 */
	public static final Calendar UTC_TIMEZONE               = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	
	// Constants for the model
	public static final int CURRENCY_SCALE = 2;
	/**
	 * Scales count digits after the decimal point: currency and scores keep 2, and weight factors
	 * keep 6.
	 */
	public static final int SCORE_SCALE = 2;
	public static final int WEIGHT_FACTORS_SCALE = 6;
	/**
	 * Digits allowed before the decimal point of a score. With SCORE_SCALE at 2 this gives 4 + 2 =
	 * 6 digits in all, so the largest value of that shape is 9999.99.
	 */
	public static final int SCORE_LEFT_OF_DECIMAL = 4;

	// column/attribute sizes
	public static final int STEREOTYPE_MAX_LENGTH                        =  50;
	public static final int NAME_MAX_LENGTH                              = 100;
	public static final int DESCRIPTION_MAX_LENGTH                       = 2000;
	/**
	 * These limits follow their sources: INITIALSTATE_MAX_LENGTH equals STEREOTYPE_MAX_LENGTH (50)
	 * and DETAILS_MAX_LENGTH equals DESCRIPTION_MAX_LENGTH (2000), so raising a source raises its
	 * dependant too.
	 */
	public static final int INITIALSTATE_MAX_LENGTH                      = STEREOTYPE_MAX_LENGTH;
	public static final int DETAILS_MAX_LENGTH                           = DESCRIPTION_MAX_LENGTH;
	/**
	 * The property value limit (6144) and the annotation details limit (6000) are independent
	 * numbers, not derived from the description limit.
	 */
	public static final int PROPERTY_VALUE_MAX_LENGTH                    = 6144;
	public static final int ANNOTATION_DETAILS_MAX_LENGTH                = 6000;
	public static final int IDENTIFICATION_DECLARED_HEIGHT_MAX_LENGTH    = 10;
	public static final int IDENTIFICATION_DECLARED_WEIGHT_MAX_LENGTH    = 10;
	public static final int IDENTIFICATION_DECLARED_EYE_COLOR_MAX_LENGTH = 30;
	public static final int IDENTIFICATION_DECLARED_HAIR_COLOR_MAX_LENGTH = 30;
	public static final int IDENTIFICATION_DECLARED_FEATURES_MAX_LENGTH  = 100;
	
	//Max number of records that can be returned
	public static final long DEFAULT_MAX_RETRIEVAL_COUNT = 10000l;
	/**
	 * Both counts are long literals with a lower-case l suffix: 10000 for general retrieval and
	 * 500 for the commit count, so they compare with long counters without a cast.
	 */
	public static final long BULK_RETRIEVAL_COMMIT_COUNT = 500l;
	
	// Deployment status values
	public static final String DEPLOYMENT_STATUS_SUBMITTED = "submitted";
	/**
	 * Deployment status values are lower-case and matched as exact text. The started, successful
	 * and failed values under DEPLOY_STATUS below form a separate set, and no value appears in
	 * both sets.
	 */
	public static final String DEPLOYMENT_STATUS_APPROVED = "approved";
	public static final String DEPLOYMENT_STATUS_REJECTED = "rejected";
	public static final String DEPLOYMENT_STATUS_DEPRECATED = "deprecated";
	
	// Constants for IIB SPSS Processing
	public static final String ELEMENT_SYSTEM_TYPE_IIB = "iib";
	/**
	 * The text "external" here also appears as DEFAULT_EXTERNAL_BASKET and DEFAULT_EXTERNAL_STATE,
	 * so the value alone does not show which constant produced it.
	 */
	public static final String ELEMENT_SYSTEM_TYPE_SPSS = "spss";
	public static final String ELEMENT_SYSTEM_TYPE_EXTERNAL = "external";
	
	public static final String ANALYSIS_RUN_FOLIO_REF_TYPE_CREATED = "created";
	public static final String ANALYSIS_RUN_FOLIO_REF_TYPE_UPDATED = "updated";
	
	// Constants for Search
	public static final String SEARCH_TYPE_ACCOUNT = "Account";
	/**
	 * Search type names are mixed case and are compared as exact text. SEARCH_TYPE_OBJECT is
	 * "Physical_Object" while SEARCH_TYPE_PHYSICALOBJECT is "PhysicalObject", which are two
	 * different values.
	 */
	public static final String SEARCH_TYPE_CASE = "Case";
	public static final String SEARCH_TYPE_DOCUMENTREF = "DocumentRef";
	public static final String SEARCH_TYPE_EVENT = "Event";
	public static final String SEARCH_TYPE_PARTY = "Party";
	public static final String SEARCH_TYPE_OBJECT = "Physical_Object";
	public static final String SEARCH_TYPE_TRANSACTION = "Transaction";
	public static final String SEARCH_TYPE_GROUP = "Group";
	public static final String SEARCH_TYPE_TASK = "Task";
	public static final String SEARCH_TYPE_FOLIO = "Folio";  
	public static final String SEARCH_TYPE_PHYSICALOBJECT = "PhysicalObject";
	
	public static final int MAX_ATTEMPTS = 10;  // Number of retry attempts
	/**
	 * A separate cap of 500 for search results, beside the 10000 of DEFAULT_MAX_RETRIEVAL_COUNT.
	 */
	public static final long MAX_SEARCH_RESULTS = 500l;
	//Local Server Base Id
	public static final Long LOCAL_FEDERATION_ID = -1l;
	// Constants for metadata
	public static final String METADATA_DATATYPE_STEREOTYPE_BACKED = "enum";
	/**
	 * Object type levels are Strings, not ints, so they must be compared with equals against text
	 * such as "1". No constant names a level from 3 to 8.
	 */
	public static final String OBJECT_TYPE_LEVEL_FOCAL = "1";
	public static final String OBJECT_TYPE_LEVEL_SECONDARY = "2";
	public static final String OBJECT_TYPE_LEVEL_TYPE = "9";
	/**
	 * LOGICAL_TYPE_SYS_ID (-2) and LOCAL_FEDERATION_ID (-1) are boxed Long objects, not
	 * compile-time constants. Compare them with equals or after unboxing, not with ==.
	 */
	public static final Long LOGICAL_TYPE_SYS_ID = -2l;
	public static final String SYSTEM_TYPE_LOGICAL_STEREOTYPE = "logical";
	public static final String SYSTEM_TYPE_CF_STEREOTYPE = "default";	
	public static final String SYSTEM_TYPE_REMOTE = "remote";
	/**
	 * "cfm_default" is reused below as DEFAULT_CONTEXT_STEREOTYPE, so the two names always hold
	 * the same text.
	 */
	public static final String LOGICAL_TYPE_CFM_DEFAULT_CONTEXT = "cfm_default";
	/**
	 * A boxed Integer of 100, unlike the string key names that follow it, such as "scoredata" and
	 * "sameParties".
	 */
	public static final Integer LOGOBJ_RESOLVED_ENTITY_CLONE_SCORE = 100;
	public static final String LOGOBJ_RESOLVED_ENTITY_SCORE = "scoredata";
	public static final String LOGOBJ_RESOLVED_ENTITY_SAMEPARTIES = "sameParties";
	public static final String LOGOBJ_RESOLVED_ENTITY_INTERNAL = "internalId";
	public static final String LOGOBJ_RESOLVED_ENTITY_REMOTE = "externalRemoteId";
	public static final int LOGOBJ_DEFAULT_MAX_INSTANCE_COUNT = 50; // TODO: get size from context
	//JSON Tags for Logical Object
	public static final String LOGOJB_JSON_TAG_INSTANCEDATA = "instancedata";
	/**
	 * JSON tag names are case-sensitive, so readers must use these exact spellings. Most are
	 * lower-case with underscores, but CF_INTERNAL and CF_INTERNAL_HASH are upper-case, and
	 * includeLinkDetails and OBJECT_ID differ again.
	 */
	public static final String LOGOJB_JSON_TAG_INSTANCE     = "instance";
	public static final String LOGOJB_JSON_TAG_LOGICALNAME  = "logical_name";
	public static final String LOGOJB_JSON_TAG_LONAME 	    = "lo_name";
	public static final String LOGOJB_JSON_TAG_LODISPNAME   = "lo_display_name";
	public static final String LOGOJB_JSON_TAG_CONTEXTREF   = "lo_context_references";
	public static final String LOGOBJ_JSON_TAG_CF_BASE      = "lo_cf_base";
	public static final String LOGOBJ_JSON_TAG_STEREOTYPE   = "lo_stereotype";
	public static final String LOGOJB_JSON_MORE_DATA		= "more_data";
	public static final String LOGOJB_JSON_OBJ_ID_ARRAY		= "lo_type_id_list";
	public static final String LOGOJB_JSON_OBJ_ID			= "lo_type_id";
	public static final String LOGOJB_JSON_CONTEXT_ID		= "context_id";
	public static final String LOGOJB_JSON_ERROR_MSG		= "error_msg";
	public static final String LOGOJB_JSON_BASE_CF_TYPE		= "base_type";
	public static final String LOGOJB_JSON_CF_BASE_ID       = "lo_cf_base_id";
	public static final String LOGOBJ_JSON_COUNT            = "count";
	public static final String LOGOBJ_JSON_OBJ_LEVEL        = "lo_cf_level";
	public static final String LOGOBJ_JSON_CF_INTERNAL		= "CF_INTERNAL";
	public static final String LOGOBJ_JSON_CF_INTERNAL_HASH = "CF_INTERNAL_HASH";
	public static final String LOGOBJ_INCLUDE_LINK_DETAILS  = "includeLinkDetails";
	public static final String LOGOBJ_FIELD_OBJECT_ID       = "OBJECT_ID";
	/**
	 * A marker token enclosed in at signs. Any search for it must use the full text, including
	 * both @ characters.
	 */
	public static final String LOGOBJ_SELECTOR_IDENTIFIER   = "@SELECTOR@"; 
	/**
	 * Metadata type strings. Six begin with "logical_", but the column type is "dbcolumn", so a
	 * prefix test on "logical_" does not match it.
	 */
	public static final String LOGOBJ_MDT_STR_LO_ANALYTIC   = "logical_analytic"; 
	public static final String LOGOBJ_MDT_STR_LO_UI         = "logical_ui"; 
	public static final String LOGOBJ_MDT_STR_LO_GROUP      = "logical_group"; 
	public static final String LOGOBJ_MDT_STR_LO_ARRAY      = "logical_array"; 
	public static final String LOGOBJ_MDT_STR_LO_ARRAY_ELEMENT  = "logical_array_element"; 
	public static final String LOGOBJ_MDT_STR_LO_REFERENCE  = "logical_reference"; 
	public static final String LOGOBJ_MDT_STR_LO_COLUMN     = "dbcolumn"; 
	/**
	 * The deprecated join codes 1, 2 and 3 are still distinct int values. Any reference to them
	 * draws a compiler deprecation warning, and as compile-time constants their numbers are copied
	 * into the using code.
	 */
	@Deprecated
	/**
	 * Join Type Root is used to join from the root table. For example, with
	 * staff as root table, join to the staff_stay table based on the
	 * foriegn key constraint from staff_stay.
	 */
	public static final int LOGOBJ_JOIN_TYPE_ROOT = 1;
	@Deprecated
	/**
	 * Join Type Table is used to join from the current table. For example,
	 * with staff_stay as current table, join it with hotel table based on
	 * the foreign key constraint from staff_stay.
	 */
	public static final int LOGOBJ_JOIN_TYPE_TABLE = 2;
	@Deprecated
	/**
	 * Join Type Column is used to join the current column of form table1.column1
	 * with table2.column2. Eg. If current column is staff.staff_id - join staff_child
	 * and staff_stay using the staff_id columns
	 */
	public static final int LOGOBJ_JOIN_TYPE_COLUMN = 3;
	/**
	 * A schema-qualified SQL function name. ST_GeomFromText is the standard spatial function that
	 * builds a geometry from well-known text, so its argument must be in that text format.
	 */
	public static final String LOGOBJ_SPATIAL_FUNCTION_NAME = "db2gse.st_geomfromtext";
	
	// Constants for BPM
	public static final String CADS_JOBS_BASE_URL = "process/services/ProcessManagement";
	/**
	 * CADS_JOBS_BASE_URL above has no leading slash, unlike REST_BASE_URL, so it has to be joined
	 * to a base that ends in a slash. These three statuses are a separate set from the
	 * DEPLOYMENT_STATUS values.
	 */
	public static final String DEPLOY_STATUS_STARTED = "started";
	public static final String DEPLOY_STATUS_SUCCESSFUL = "successful";
	public static final String DEPLOY_STATUS_FAILED = "failed";
	
	//Interactive Message Constants
	public static final long INTERACTIVE_MSG_TIME_TO_LIVE = 1*60*60*1000; // 1 hour in ms
	/**
	 * The Z is a quoted literal, so a formatter using this pattern prints the letter Z and no
	 * offset. The output is correct UTC only when the formatter's time zone is set to UTC.
	 */
	public static final String W3C_DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'"; 
	
	//constants for Party Risk
	public static final String CONFIRMED = "confirmed";
	/**
	 * The stored value for SUSPECTED is "positive", so matching must use that value rather than
	 * the constant's name.
	 */
	public static final String SUSPECTED = "positive";
	
	// Case Management Constants
	public static final String ID = "id";
	/**
	 * Several keys share one value: FOLIO_NAME, FOLIO_PROPERTY_TYPE_NAME and FOLIO_ACTION_NAME are
	 * all "name", and FOLIO_PROPERTY_TYPE_ID, RELATIONSHIP_TYPE_ID and FOLIO_NOTE_TYPE_ID are all
	 * "typeId". A single map keyed by these strings cannot hold two of them at once.
	 */
	public static final String TYPE = "type";
	public static final String CONTEXT_ID = "contextId";
	public static final String DOCUMENT_ID = "documentId";
	public static final String DOCUMENT_NAME = "fileName";
	public static final String DOCUMENT_URI = "uri";
	public static final String FOLIO_ID = "folioId";
	public static final String FOLIO_PARENT_ID = "parentId";
	public static final String FOLIO_NAME = "name";
	public static final String FOLIO_STEREOTYPE = "stereotype";
	public static final String FOLIO_STATE_ID = "stateId";
	public static final String FOLIO_PRIORITY_ID = "priorityId";
	public static final String FOLIO_ACTION_ID = "actionId";
	public static final String FOLIO_USER_ID = "userId";
	public static final String FOLIO_ROLE = "role";	
	public static final String FOLIO_ALLOWED = "allowed";
	public static final String FOLIO_VISIBLE = "visible";
	public static final String FOLIO_BASKET_ID = "basketId";
	public static final String FOLIO_MEMBER = "member";
	/**
	 * "assignee" is also the value of FOLIO_ACTION_HISTORY_ASSIGNEE, so these two keys collide
	 * when used in the same map.
	 */
	public static final String FOLIO_ASSIGNEE = "assignee";
	public static final String FOLIO_LOCKED_BY = "lockedBy";
	public static final String FOLIO_KEY = "key";
	public static final String FOLIO_OBJECT_ID = "objectId";
	public static final String FOLIO_OBJECT_TYPE_ID = "objectTypeId";
	public static final String FOLIO_PROPERTY_VALUE = "value";
	public static final String FOLIO_PROPERTY_TYPE_ID = "typeId";
	public static final String FOLIO_PROPERTY_TYPE_NAME = "name";
	public static final String FOLIO_SOURCE_ID = "sourceFolioId";
	public static final String FOLIO_TARGET_ID = "targetFolioId";
	public static final String FOLIO_ACTION_IS_MANUAL = "isManual";
	public static final String FOLIO_ACTION_IS_SINGLE = "isSingle";
	public static final String FOLIO_ACTION_IS_WORKFLOW = "isWorkflow";
	public static final String FOLIO_ACTION_IS_INACTIVE_ENABLED = "isInactiveEnabled";
	public static final String FOLIO_ACTION_NAME = "name";
	public static final String FOLIO_AUGMENT = "augment";
	/**
	 * The key for excluding confidential data is the short text "noconf", not a spelling of the
	 * constant's name.
	 */
	public static final String FOLIO_EXCLUDE_CONFIDENTIAL = "noconf";
	public static final String FOLIO_UPDATE_IGNORE_PROPS = "ignoreProps";
	public static final String RELATIONSHIP_ID = "relationshipId";
	public static final String RELATIONSHIP_SOURCE = "sourceId";
	public static final String RELATIONSHIP_TARGET = "targetId";
	public static final String RELATIONSHIP_TYPE_ID = "typeId";
	public static final String RELATIONSHIP_MAX_LEVEL = "maxLevel";
	/**
	 * RELATED_OBJECT_PERMANENT further down has the same value, "permanent".
	 */
	public static final String RELATIONSHIP_TYPE_PERMANENT = "permanent";
	public static final String FOLIO_NOTE_ID = "noteId";
	public static final String FOLIO_NOTE_TYPE_ID = "typeId";
	public static final String FOLIO_NOTE_TEXT = "text";
	/**
	 * ACTION_HANDLER_METHOD holds a method name as plain text. If a method is looked up by
	 * reflection with this name, renaming that method breaks the lookup at run time, not at
	 * compile time.
	 */
	public static final String ACTION_HANDLER = "actionHandler";
	public static final String ACTION_HANDLER_METHOD = "performAction";
	public static final String FOLIO_REMOVE_REF = "removeRefs";
	/**
	 * The transition keys list the target first and the source second; their values are toStateId
	 * and fromStateId.
	 */
	public static final String FOLIO_ALLOWED_TRANSITION_TARGET = "toStateId";
	public static final String FOLIO_ALLOWED_TRANSITION_SOURCE = "fromStateId";	
	public static final String FOLIO_PROPERTY_ID = "propertyId";  
	public static final String FOLIO_RELATED_OBJECTS = "relatedObjects";
	public static final String FOLIO_RELATED_NOTES = "relatedNotes";
	public static final String RELATED_OBJECT_PERMANENT = "permanent";
	public static final String FOLIO_CREATE_NAME = "createName";
	public static final String FOLIO_CREATE_DESC = "createDescription";	
	public static final String FOLIO_CREATE_BASKET = "createBasket";
	public static final String FOLIO_CREATE_PRIORITY = "createPriority";
	public static final String FOLIO_CREATE_STATE = "createState";
	public static final String FOLIO_CREATE_ASSIGNEE = "createAssignee";
	public static final String FOLIO_CREATE_DUE_TIMESTAMP = "createDueTimestamp";
	public static final String FOLIO_CREATE_NOTE = "createNote";
	/**
	 * This value begins with a semicolon and ends with an equals sign. Appended to
	 * FOLIO_CREATE_NOTE and then a type, it gives text of the form
	 * "createNote;createNoteType=<type>".
	 */
	public static final String FOLIO_CREATE_NOTE_TYPE_EXT = ";createNoteType=";
	public static final String FOLIO_CREATE_RELATED_OBJECT = "createRelatedObject";
	/**
	 * FOLIO_CREATE_REL_TYPE and FOLIO_RELATIONSHIP_PARENT_CHILD are both "parent_child", and
	 * FOLIO_RELATE_REL_TYPE and FOLIO_RELATIONSHIP_PEER are both "related". Each pair is declared
	 * separately, so changing one leaves its twin as it was.
	 */
	public static final String FOLIO_CREATE_REL_TYPE = "parent_child";
	public static final String FOLIO_RELATE_REL_TYPE = "related";
	public static final String FOLIO_RELATIONSHIP_PROPERTY = "relationshipProperty"; 
	public static final String ANALYTICS_USER        = "CFAnalytics";
	/**
	 * The two flag values are "search" and "relate". The first is named FOLIO_CREATE_FLAG_UPDATE,
	 * so code must match on the value, not the name.
	 */
	public static final String FOLIO_CREATE_FLAG        = "caseSearchFlag";
	public static final String FOLIO_CREATE_FLAG_UPDATE = "search";
	public static final String FOLIO_CREATE_FLAG_RELATE = "relate";
	public static final String FOLIO_CREATE_KEY		    = "systemKey";
	public static final String FOLIO_RELATED_KEYS       = "relatedKeys"; 
	public static final String FOLIO_PARENT_KEY		    = "parentKey";     
	/**
	 * Dotted property names that all start with cf.caseprop. FOLIO_CREATE_ODM_SCORE_TYPE is the
	 * type text "float", not a Java type.
	 */
	public static final String FOLIO_CREATE_ODM_CONTEXT_PROP = "cf.caseprop.context";
	public static final String FOLIO_CREATE_ODM_VALUE_PROP = "cf.caseprop.value";
	public static final String FOLIO_CREATE_ODM_SCORE_PROP = "cf.caseprop.score";
	public static final String FOLIO_CREATE_ODM_SCORE_TYPE = "float";	
	public static final String FOLIO_ACTION_HISTORY_ASSIGNEE = "assignee";
	public static final String FOLIO_ACTION_HISTORY_DOCUMENT_ID = "document_id";
	public static final String FOLIO_ANALYSIS_RUN_PROP = "analysisRunId";
	public static final String FOLIO_ASSESSMENT_RESULT_PROP = "assessmentResultId";
	public static final String FOLIO_LIST_NAME = "Folios";
	public static final String FOLIO_RELATIONSHIP_PARENT_CHILD = "parent_child";
	public static final String FOLIO_RELATIONSHIP_PEER = "related";
	/**
	 * The folio states are the lower-case words active and inactive.
	 */
	public static final String FOLIO_STATE_ACTIVE = "active";
	public static final String FOLIO_STATE_INACTIVE = "inactive";
	
	/**
	 * ASC and DESC are upper-case, the same spelling as the SQL sort keywords. NUMBER and OFFSET
	 * are key names only.
	 */
	public static final String ORDER = "order";
	public static final String ASC = "ASC";
	public static final String DESC = "DESC";
	public static final String NUMBER = "number";
	public static final String OFFSET = "offset";
	public static final String FOLIO_PROPERTY_DEFAULT_TYPE = "string";
	public static final String STEREOTYPE = "stereotype";
	/**
	 * This aliases LOGICAL_TYPE_CFM_DEFAULT_CONTEXT, so the default context stereotype is
	 * "cfm_default".
	 */
	public static final String DEFAULT_CONTEXT_STEREOTYPE = CFConstants.LOGICAL_TYPE_CFM_DEFAULT_CONTEXT;
	public static final String DEFAULT_PRIORITY_STEREOTYPE = "not_defined";  //System Constant - DO NOT modify
	public static final String DEFAULT_BASKET_STEREOTYPE = "undefined";  //System Constant	- DO NOT modify	
	/**
	 * This holds the name of a property, not a relationship type. The type is whatever value is
	 * configured under this name.
	 */
	public static final String INACTIVE_PARENT_RELATIONSHIP_TYPE_SYSTEM_PROPERTY = "CF.WORKFLOW.InactiveParentRelationshipType";
	public static final String DEFAULT_EXTERNAL_BASKET = "external"; // system stereotype for basket
	public static final String DEFAULT_EXTERNAL_STATE = "external";  //System Constant - DO NOT modify		
	/**
	 * The property name is wrapped in underscores, which sets it apart from ordinary property
	 * names.
	 */
	public static final String FOLIO_EXTERNAL_RESULT_PROPERTY = "_ibm_fci_external_";  //System Constant
	public static final String WORKFLOW_MANAGEMENT = "workflow management";  // folio list name for workflow management folios
	// Party Risk constants 
	public static final String PARTY_RISK_EVAL_STEREOTYPE = "eval_performed";
	/**
	 * Keys for the party risk weight factors. Each _LOW variant is its own key that sits beside
	 * its base key.
	 */
	public static final String PARTY_RISK_FACTOR_SIP                    = "weight_factor_sip";
	public static final String PARTY_RISK_FACTOR_RCA		            = "weight_factor_rca";
	public static final String PARTY_RISK_FACTOR_PEP                    = "weight_factor_pep";
	public static final String PARTY_RISK_FACTOR_PE_FAMILY              = "weight_factor_pe_family";
	public static final String PARTY_RISK_FACTOR_WATCHLIST              = "weight_factor_watchlist";
	public static final String PARTY_RISK_FACTOR_IDENTITIES             = "weight_factor_identities";
	public static final String PARTY_RISK_FACTOR_ACCOUNT                = "weight_factor_account";
	public static final String PARTY_RISK_FACTOR_SAR          = "weight_factor_sar";
	public static final String PARTY_RISK_FACTOR_TXNALERT                = "weight_factor_txnalert";
	public static final String PARTY_RISK_FACTOR_LEA                    = "weight_factor_lea";
	public static final String PARTY_RISK_FACTOR_PRIOR_COUNT            = "weight_factor_prior_count";
	public static final String PARTY_RISK_FACTOR_PRIOR_COUNT_LOW        = "weight-factor_prior_count_low";
	public static final String PARTY_RISK_FACTOR_ADDRESSES              = "weight_factor_addresses";
	public static final String PARTY_RISK_FACTOR_PRIOR_RISKSCORES       = "weight_factor_prior_riskscores";
	public static final String PARTY_RISK_FACTOR_PRIOR_RISKSCORES_LOW   = "weight_factor_prior_riskscores_low";
	public static final String PARTY_RISK_FACTOR_GRAPH   = "weight_factor_graph";	
	public static final String PARTY_RISK_FACTOR_ENTITY_RESOLUTION = "weight_factor_entity_resolution";
	// Temp Dir Constants
	public static final String DMGR_ASSET_DIRECTORY_PREFIX = "CFMAsset-";
	/**
	 * Each directory name prefix ends in a hyphen, so any suffix added after it stays separated
	 * from the prefix.
	 */
	public static final String DMGR_APP_DIRECTORY_PREFIX = "CFMApp-";
	public static final String DMGR_REMOTE_DIRECTORY_PREFIX = "CFMRemote-";
	public static final String DMGR_CONTENTPACK_DIRECTORY_PREFIX = "CFM_CP-";
	public static final String DMGR_UNZIP_DIRECTORY_PREFIX = "CFMUnzip-";

	// Identity Insight constants
	public static final String JDBC_ISII              				= "java:comp/env/jdbc/isii";
	/**
	 * Name part stereotypes are lower-case tags. Given names and trading names are single words,
	 * givenname and tradingname, with no underscores.
	 */
	public static final String PARTY_NAME_STEREOTYPE_TITLE       	= "title";
	public static final String PARTY_NAME_STEREOTYPE_FAMILY      	= "family";
	public static final String PARTY_NAME_STEREOTYPE_GIVEN       	= "givenname";
	public static final String PARTY_NAME_STEREOTYPE_MIDDLE      	= "middle";
	public static final String PARTY_NAME_STEREOTYPE_ALIAS_      	= "alias";
	public static final String PARTY_NAME_STEREOTYPE_GENERATION		= "generation";
	public static final String PARTY_NAME_STEREOTYPE_MAIDEN			= "maiden";
	public static final String PARTY_NAME_STEREOTYPE_LEGAL       	= "legal";
	public static final String PARTY_NAME_STEREOTYPE_TRADING		= "tradingname";
	public static final String PARTY_NAME_STEREOTYPE_POSITION    	= "position";
	
	public class Copyright {
		
		/**
		 * A multi-line license notice built by + on literals, which the compiler joins into one
		 * constant. It starts and ends with a blank line.
		 */
		public static final String OCO = "\n\nLicensed Materials - Property of IBM\n\n"
				+ "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
				+ "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
				+ "(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\n"
						+ "US Government Users Restricted Rights - Use, duplication or\n" + 
						"disclosure restricted by GSA ADP Schedule Contract with\n" + 
						"IBM Corp.\n\n";
		
		/**
		 * The same notice text as OCO followed by a warranty disclaimer paragraph. Unlike OCO it
		 * has no trailing newlines, so anything appended runs straight on after the last sentence.
		 */
		public static final String SAMPLE = "\n\nLicensed Materials - Property of IBM\n\n"
				+ "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
				+ "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
				+ "(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\n"
				+ "US Government Users Restricted Rights - Use, duplication or\n" + 
				"disclosure restricted by GSA ADP Schedule Contract with\n" + 
				"IBM Corp.\n\n" + 
				"DISCLAIMER OF WARRANTIES. The following code is sample code created by " + 
				"IBM Corporation. This sample code is part of IBM Financial Crimes Insight with Watson " + 
				"and warranted to perform its intended function only if used unmodified. If you modify " + 
				"this code then it is considered provided \"AS IS\", without warranty of any kind. " + 
				"Notwithstanding the foregoing, IBM shall not be liable for any damages arising out of " + 
				"your use of the sample code, even if they have been advised of the possibility of such " + 
				"damages.";
		
	}

}
