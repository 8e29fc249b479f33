/*
 * Shared constants for the data import code: REST path pieces, the key names of the
 * semicolon-separated meta-action string that DataImportMetaAction parses and writes, USING clause
 * markers, batch defaults and the numeric run-status codes. The only behaviour is statusToString,
 * which turns a status code into a lowercase word for display or messages.
 */
package com.ibm.fci.dao.data_import.pojo;

public class DataImportConstants {
	public static final String COPYRIGHT = "\n\n" + 
			"Licensed Materials - Property of IBM\n\n" + 
			"IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" + 
			"IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" + 
			"(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\n" + 
			"US Government Users Restricted Rights - Use, duplication or\n" + 
			"disclosure restricted by GSA ADP Schedule Contract with\n" + 
			"IBM Corp.\n\n";
	
	/**
	 * Paths that end in a slash take a further segment appended straight after them, with no
	 * separator of their own.
	 */
	public static final String REST_PATH_ERROR_LOG_P = "/error_log/";
	public static final String REST_PATH_ERROR_COUNT = "/error_count";
	public static final String REST_PATH_SYSTEM = "/system";
	public static final String REST_PATH_DATA_IMPORT_P = "/dataimport/";
	public static final String REST_PATH_SEQ_STATUS_P = "/sequence_status/";
	public static final String REST_PATH_DATAMAP_P = "/datamap/";
	public static final String REST_PATH_INTROSPECT_P = "/introspect/";
	public static final String REST_PATH_NOTIFY_P = "/notify";

	/**
	 * Keys of the meta-action string; each appears in a section as a bare Key or as Key=value, and
	 * DataImportMetaAction picks the section kind by testing which key the section starts with.
	 */
	public static final String DATA_IMPORT_MEP_BLOCK_TOKEN = "Block";
	public static final String DATA_IMPORT_MEP_IDS_TOKEN = "Ids";

	public static final String DATA_IMPORT_MEP_ACTION_MATCH_TOKEN = "ActionMatch";
	public static final String DATA_IMPORT_MEP_CUSTOM_BLOCK_NUM_TOKEN = "CustomBlockNum";
	public static final String DATA_IMPORT_MEP_SEPCHAR_TOKEN = "SepChar";
	public static final String DATA_IMPORT_MEP_OBJTYPE_TOKEN = "ObjType";
	public static final String DATA_IMPORT_MEP_SKIP_IF_NULL_TOKEN = "SkipIfNull";

	/**
	 * 'USING ACTION' is a prefix of the other three and 'USING ACTION_MATCH' is a prefix of the
	 * first, so a prefix test has to try them in the numbered order to pick the most specific
	 * clause.
	 */
	public static final String DATA_IMPORT_USING_ACTION_MATCH_SKIP_1 = "USING ACTION_MATCH_SKIP_IF_NULL";
	public static final String DATA_IMPORT_USING_ACTION_SKIP_2 = "USING ACTION_SKIP_IF_NULL";
	public static final String DATA_IMPORT_USING_ACTION_MATCH_3 = "USING ACTION_MATCH"; 
	public static final String DATA_IMPORT_USING_ACTION_4 = "USING ACTION"; 

	/**
	 * Regular expression for a percent sign followed by one or more digits, such as %3 or %12.
	 */
	public static final String DATA_IMPORT_PATTERN_MATCH_STR = "%\\d+";
	public static final String DATA_IMPORT_DEFAULT_SEP_CHAR = ",";
	public static final long CF_SYSTEM_ID = -1;
	public static final String CF_BATCH_PATTERN = "batch";
	/**
	 * The same default of 500 also appears below as the long DEFAULT_DATA_IMPORT_BATCH_SIZE.
	 */
	public static final int DEFAULT_BATCHSIZE = 500;
	public static final String DI_SYSTEM_PROP_NUMINSERTS = "CF.DATAIMPORT.DefaultNumInsertsBeforeCommit"; 

	public static final long DEFAULT_DATA_IMPORT_BATCH_SIZE = 500;
	public static final long DEFAULT_WAIT_TIME = 60;
	/**
	 * Run-status codes 1 to 6, turned into text by statusToString.
	 */
	public static final long DATA_IMPORT_STATUS_RUNNING = 1;
	public static final long DATA_IMPORT_STATUS_COMPLETED = 2;
	public static final long DATA_IMPORT_STATUS_COMPLETED_WITH_ERRORS = 3;
	public static final long DATA_IMPORT_STATUS_FAILED = 4;
	public static final long DATA_IMPORT_STATUS_STOPPING = 5;
	public static final long DATA_IMPORT_STATUS_STOPPED = 6;

	/**
	 * Compares the argument against each status code in turn; e.g. 3 gives completed-with-errors,
	 * while an unlisted value such as 9 gives error-input-value-9-is-not-known-status, so the
	 * result is never empty or null.
	 */
	public static final String statusToString(long status) {
		String status_str = "";

		if ( status == DATA_IMPORT_STATUS_RUNNING ) {
			status_str = "running";
		} else if ( status == DATA_IMPORT_STATUS_COMPLETED ) {
			status_str = "completed";
		} else if ( status == DATA_IMPORT_STATUS_COMPLETED_WITH_ERRORS ) {
			status_str = "completed-with-errors";
		} else if ( status == DATA_IMPORT_STATUS_FAILED ) {
			status_str = "failed";
		} else if ( status == DATA_IMPORT_STATUS_STOPPING ) {
			status_str = "stopping";
		} else if ( status == DATA_IMPORT_STATUS_STOPPED ) {
			status_str = "stopped";
		} else {
			status_str = new StringBuilder("error-input-value-").append(status).append("-is-not-known-status").toString();
		}

		return status_str;
	}

}
