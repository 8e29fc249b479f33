/*
 * Sends audit records to one Kafka audit provider that is created the first time it is needed and
 * then shared. Each public overload builds an AuditRecord from its inputs (a request, a response,
 * a bare payload, or a record the caller already built) and passes it to the provider through the
 * synchronized getter. A write failure is logged at SEVERE with the record as JSON, and its stack
 * trace is printed. The failure is not rethrown, so callers carry on whether or not the record was
 * written.
 */
package com.ibm.fci.sec.auditsystem;

import com.ibm.fci.sec.audit.AuditException;
import com.ibm.fci.sec.audit.AuditRecord;
import com.ibm.fci.sec.audit.interfaces.AuditProviderInterface;
import com.ibm.fci.sec.audit_filter.AuditActionEnumInterface;
import com.ibm.fci.sec.audit_providers.AuditProviderKafka;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuditSystem {
	public static final String COPYRIGHT =
			"\n\nLicensed Materials - Property of Example Corp\n\nExample Product PID 5900-A0H"
					+ "\n\nExample Product, Private PID 5737-E41"
					+ "\n\n(C) Copyright Example Corp. 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - "
					+ "Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp."
					+ "\n\n";

	private static final String CLASSNAME = AuditSystem.class.getName();
	private static final Logger logger = Logger.getLogger(CLASSNAME);

	/**
	 * Shared by every overload; it stays null until getKafkaProvider succeeds for the first time.
	 */
	private static AuditProviderInterface kafkaProvider = null; 
	
	/**
	 * Synchronized so that concurrent first calls create the provider only once. If getInstance
	 * throws, the field stays null and the next call tries again, and the AuditException reaches
	 * the caller's catch block.
	 */
	private static synchronized AuditProviderInterface getKafkaProvider() throws AuditException {
		if (kafkaProvider == null) {
			kafkaProvider = AuditProviderKafka.getInstance();
		}
		return kafkaProvider;
	}

	/**
	 * Builds the record from the request, the body and the object id; an AuditException from
	 * creating the provider or from writing is handled by the catch below.
	 */
	public static void sendMsgKafka(AuditActionEnumInterface aaei, HttpServletRequest req, String body, Long objId) {
		final String method = "sendMsgKafka";
		AuditRecord ar = AuditRecord.makeAuditRecord(req, aaei, body, objId);
		try {
			getKafkaProvider().writeRecord(ar);
		} catch (AuditException e) {
			logger.logp(Level.SEVERE, CLASSNAME, method, "Failure writing auditRecord. msg="+e.getLocalizedMessage()+", ar="+ar.toJson());
			e.printStackTrace();
		}
	}

	/**
	 * Follows the same flow, but builds the record from the response and an explicit uid.
	 */
	public static void sendMsgKafka(AuditActionEnumInterface aaei, HttpServletResponse resp, String body, Long objId, String uid) {
		final String method = "sendMsgKafka";
		AuditRecord ar = AuditRecord.makeAuditRecord(resp, aaei, body, objId, uid);
		try {
			getKafkaProvider().writeRecord(ar);
		} catch (AuditException e) {
			logger.logp(Level.SEVERE, CLASSNAME, method, "Failure writing auditRecord. msg="+e.getLocalizedMessage()+", ar="+ar.toJson());
			e.printStackTrace();
		}
	}

	/**
	 * Request variant without an object id; it passes null for that argument.
	 */
	public static void sendMsgKafka(AuditActionEnumInterface aaei, HttpServletRequest req, String body) {
		final String method = "sendMsgKafka";
		AuditRecord ar = AuditRecord.makeAuditRecord(req, aaei, body, null);
		try {
			getKafkaProvider().writeRecord(ar);
		} catch (AuditException e) {
			logger.logp(Level.SEVERE, CLASSNAME, method, "Failure writing auditRecord. msg="+e.getLocalizedMessage()+", ar="+ar.toJson());
			e.printStackTrace();
		}
	}

	public static void sendMsgKafka(AuditActionEnumInterface aaei, String payload) {
		final String method = "sendMsgKafka";
		AuditRecord ar = AuditRecord.makeAuditRecord(aaei, payload);		
		try {
			getKafkaProvider().writeRecord(ar);
		} catch (AuditException e) {
			logger.logp(Level.SEVERE, CLASSNAME, method, "Failure writing auditRecord. msg="+e.getLocalizedMessage()+", ar="+ar.toJson());
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes a record the caller has already built, as it stands, with no makeAuditRecord step.
	 */
	public static void sendMsgKafka(AuditRecord ar) {
		final String method = "sendMsgKafka";
		try {
			getKafkaProvider().writeRecord(ar);
		} catch (AuditException e) {
			logger.logp(Level.SEVERE, CLASSNAME, method, "Failure writing auditRecord. msg="+e.getLocalizedMessage()+", ar="+ar.toJson());
			e.printStackTrace();
		}
	}

}
