/*
 * Sends audit events built from servlet requests to the audit system unless the AUDIT_ACTIVE
 * environment variable is exactly "0". The variable is read on the first call only and cached in
 * two static flags shared by later calls; the three-argument overload delegates with a null object
 * id.
 */
package com.ibm.fci.common.util;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.audit.CaseManagerAuditEnumProvider;
import com.ibm.fci.sec.auditsystem.AuditSystem;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class AuditUtils {

	private final static CFMLogger logger = CFMLogger.getLogger(StringUtils.class.getCanonicalName());
	private final static String CLS = StringUtils.class.getName();

	public static final String COPYRIGHT = "\n" + //
			"\n" + //
			"Licensed Materials - Property of IBM\n" + //
			"\n" + //
			"IBM Financial Crimes Insight with Watson PID 5900-A0H\n" + //
			"\n" + //
			"IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n" + //
			"\n" + //
			"(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n" + //
			"\n" + //
			"US Government Users Restricted Rights - Use, duplication or\n" + //
			"disclosure restricted by GSA ADP Schedule Contract with\n" + //
			"IBM Corp.\n" + //
			"\n";

	private static final String AUDIT_ACTIVE = "AUDIT_ACTIVE";

	/**
	 * Starts true, so auditing stays on when the variable is unset or holds any other text, such
	 * as "false" or "00".
	 */
	private static volatile boolean auditActive = true;
	private static volatile boolean checkedAuditActive = false;

	public static void logAuditRecord(CaseManagerAuditEnumProvider.CaseMgrAuditEnum auditEvent, ServletRequest req, String body)
	{
		logAuditRecord(auditEvent, req, body, null);
	}

	public static void logAuditRecord(CaseManagerAuditEnumProvider.CaseMgrAuditEnum auditEvent, ServletRequest req, String body, Long objId)
	{
		if (!checkedAuditActive)
		{
			String auditActiveStr = System.getenv(AUDIT_ACTIVE);
			if (auditActiveStr != null && "0".equals(auditActiveStr))
				auditActive = false;
			// Written after auditActive, so under volatile ordering a thread that sees this flag
			// true also sees the final auditActive.
			checkedAuditActive = true;
		}
		if (auditActive)
		{
			// Throws ClassCastException if req is not an HttpServletRequest; the cast runs only
			// while auditing is on.
			HttpServletRequest request = (HttpServletRequest) req;
			AuditSystem.sendMsgKafka(auditEvent, request, body, objId);
		}
	}
}
