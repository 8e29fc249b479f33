/*
 * Shared base for bulk-load batch jobs: it holds the column names allowed for individual and
 * organization party records, the names of job properties, batch size bounds, and per-job state
 * fields that subclasses read and update. It keeps no logic of its own. Subclasses share its
 * fields, and the JobContext is reachable only through this class.
 */
package com.ibm.fci.bulk_load;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.batch.runtime.context.JobContext;
import javax.inject.Inject;

/**
*
*<p>Base class for batch jobs doing Bulk Load
*
*
*/

public abstract class BulkLoadBase {
	/**
	 *This constant string contains the IBM Copyright.
	 */
	public static final String COPYRIGHT = "\n\n" + 
		"Licensed Materials - Property of IBM\n\n" + 
		"IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" + 
		"IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
		"(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" + 
		"US Government Users Restricted Rights - Use, duplication or\n" + 
		"disclosure restricted by GSA ADP Schedule Contract with\n" + 
		"IBM Corp.\n\n";

	/**
	 * Column names for individual parties. The set is unmodifiable, so add or remove calls throw
	 * UnsupportedOperationException. Being a HashSet, it gives fast membership checks but keeps no
	 * column order.
	 */
	protected static final Set<String> colInd = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			"EXTERNAL_PARTY_ID", "REMOTE_SYSTEM_ID", "PARTY_TYPE", "LAST_NAME", "FIRST_NAME", "LEGAL_NAME",
			"MIDDLE_NAME", "MAIDEN_NAME", "ALIAS", "GENDER", "BIRTH_DATE", "DEATH_DATE", "MARITAL_STATUS",
			"ENTRY_TIMESTAMP", "REVIEW_TIMESTAMP", "END_TIMESTAMP", "PRIOR_SAR_COUNT", "LAW_ENFORCEMENT_ALERT_COUNT",
			"PAST_CONFIRMED_FRAUD", "PAST_SUSPECTED_FRAUD", "NATIONALITY", "CITIZENSHIP", "OCCUPATION", "POSITION",
			"DIVISION", "LINE_OF_BUSINESS", "WORKS_FOR", "REPORTS_TO", "LOCATION", "PRIMARY_CONTACT_POINT",
			"ALTERNATE_CONTACT_POINT", "SSN", "GEOGRAPHY", "HOME_PHONE", "WORK_PHONE", "CELL_PHONE",
			"HOME_ADDRESS_LINE1", "HOME_ADDRESS_LINE2", "HOME_ADDRESS_LINE3", "HOME_ADDRESS_CITY", "HOME_ADDRESS_CODE",
			"HOME_ADDRESS_COUNTY", "HOME_ADDRESS_STATE", "HOME_ADDRESS_COUNTRY", "HOME_ADDRESS_LAT",
			"HOME_ADDRESS_LONG", "WORK_ADDRESS_LINE1", "WORK_ADDRESS_LINE2", "WORK_ADDRESS_LINE3", "WORK_ADDRESS_CITY",
			"WORK_ADDRESS_CODE", "WORK_ADDRESS_COUNTY", "WORK_ADDRESS_STATE", "WORK_ADDRESS_COUNTRY",
			"WORK_ADDRESS_LAT", "WORK_ADDRESS_LONG", "ALTERNATE_ADDRESS_LINE1", "ALTERNATE_ADDRESS_LINE2",
			"ALTERNATE_ADDRESS_LINE3", "ALTERNATE_ADDRESS_CITY", "ALTERNATE_ADDRESS_CODE", "ALTERNATE_ADDRESS_COUNTY",
			"ALTERNATE_ADDRESS_STATE", "ALTERNATE_ADDRESS_COUNTRY", "ALTERNATE_ADDRESS_LAT", "ALTERNATE_ADDRESS_LONG"
			)));

	/**
	 * Column names for organization parties. Some names, such as EXTERNAL_PARTY_ID and PARTY_TYPE,
	 * also appear in colInd, so a name found in one set does not tell which set it came from.
	 */
	protected static final Set<String> colOrg = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			"EXTERNAL_PARTY_ID", "REMOTE_SYSTEM_ID", "COMPANY_NAME", "COMPANY_PHONE", "PARTY_TYPE", "ESTABLISHED_DATE",
			"ORGANIZATION_TYPE", "DISSOLVED_DATE", "DESCRIPTION", "PRIMARY_CONTACT_POINT", "ALTERNATE_CONTACT_POINT",
			"LINE_OF_BUSINESS", "GEOGRAPHY", "PARENT_COMPANY_TAXID", "ENTRY_TIMESTAMP", "REVIEW_TIMESTAMP",
			"END_TIMESTAMP", "PRIOR_SAR_COUNT", "LAW_ENFORCEMENT_ALERT_COUNT", "PAST_CONFIRMED_FRAUD",
			"PAST_SUSPECTED_FRAUD", "TAX_ID", "COMPANY_ADDRESS_LINE1", "COMPANY_ADDRESS_LINE2", "COMPANY_ADDRESS_LINE3",
			"COMPANY_ADDRESS_CITY", "COMPANY_ADDRESS_CODE", "COMPANY_ADDRESS_COUNTY", "COMPANY_ADDRESS_STATE",
			"COMPANY_ADDRESS_COUNTRY", "COMPANY_ADDRESS_LAT", "COMPANY_ADDRESS_LONG"
			)));

	/**
	 * These constants are key names for job properties, not values. Each is looked up to find the
	 * setting it names.
	 */
	protected static final String PROPERTY_CSV_FILEPATH = "csvFilePath";
	protected static final String PROPERTY_BATCHSIZE = "batchSize";
	protected static final String PROPERTY_CSV_FILE_DATA_TYPE = "csvFileDataType";
	protected static final String PROPERTY_CUSTOM_CLASS_NAME = "customParserClassName";

	/**
	 * The default of 1000 rows sits below the maximum of 2000.
	 */
	protected static final int BATCHSIZE_DEFAULT = 1000; // 1k rows
	protected static final int BATCHSIZE_MAX = 2000; // 2k rows
	/**
	 * Starts at the default. Nothing in this class limits it to BATCHSIZE_MAX.
	 */
	protected int batchSize = BATCHSIZE_DEFAULT;

	/**
	 * Not initialized here, so it is null until assigned.
	 */
	protected Properties xprops;

	/**
	 * Field injection fills this after the object is built, so it is still null inside a
	 * constructor.
	 */
	@Inject
	private JobContext jobContext;

	/**
	 * A boxed Long that starts at zero rather than null.
	 */
	protected Long rowCount = 0L;
	protected String csvFileNameWithPath = null;
	/**
	 * Starts as null, so until it is assigned it holds a third state apart from true and false.
	 */
	protected Boolean prevCommitState = null;

}
