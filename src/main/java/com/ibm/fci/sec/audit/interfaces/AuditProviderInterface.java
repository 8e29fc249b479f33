package com.ibm.fci.sec.audit.interfaces;

import com.ibm.fci.sec.audit.AuditException;
import com.ibm.fci.sec.audit.AuditRecord;
import com.ibm.fci.sec.audit.AuditSearchCriteria;

import java.util.List;
import java.util.Map;

/**
 * Storage back end for audit records. AuditFilter obtains one through AuditProvider.getProvider()
 * and calls writeRecord twice per HTTP request: once before the chain runs and once after.
 */
public interface AuditProviderInterface {
	
	public static final String COPYRIGHT = 
            "\n\nLicensed Materials - Property of IBM\n\n" +
            "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
            "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
            "(C) Copyright IBM Corp. 2018  All Rights Reserved\n\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with\n" +
            "IBM Corp.\n\n";
	
	// Call before first use
	public void initialize(Map<String,String> properties) throws AuditException;

	// Write a new audit record 
	public void writeRecord(AuditRecord auditRecord) throws AuditException;	
	
	// Write a set of new audit records
	public void writeRecords(List<AuditRecord> auditRecords) throws AuditException;
	
	// Search through audit events using the given criteria and time range
	public List<AuditRecord> search(
		List<AuditSearchCriteria> searchCriterias, 
		Long sinceInMillis, 
		Long toInMillis)
		throws AuditException;

	/**
	 * Upper bound on the payload size this provider accepts.
	 */
	public int getMaxPayloadSize();
}
