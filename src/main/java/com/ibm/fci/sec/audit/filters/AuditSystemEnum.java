/*
 * Audit actions the audit system raises about its own REST calls, for use wherever an
 * AuditActionEnumInterface is expected. Each constant fixes a level, type, subtype, two
 * body-logging flags and a description, which the interface getters return unchanged. Every
 * constant reports AuditRecord.PRODUCT_AU as its product id. toJson serializes the constant with
 * Jackson and returns error text instead of throwing.
 */
package com.ibm.fci.sec.audit.filters;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.ibm.fci.sec.audit.AuditRecord;
import com.ibm.fci.sec.audit_filter.AuditActionEnumInterface;

public enum AuditSystemEnum implements AuditActionEnumInterface{
		
	// Format: <name> (<level>, <type>, <subType>, <logReqBody>, <logRespBody>, <desc>);
		AUDIT_REST_SEARCH_CALL(            AuditRecord.AuditLevel.INFO.getLevel()  , 1, 1, true, true, "REST call into AuditSystemSearch"),
		/**
		 * Sent by AuthenticationFilter, at SEVERE level, just before it answers 401.
		 */
		AUDIT_REST_AUTH_FAIL(              AuditRecord.AuditLevel.SEVERE.getLevel(), 1, 2, true, true, "REST call Authentication Failure")
;
	int level;
	int type;
	int subType;
	private String desc;
	boolean logReqBody;
	boolean logRespBody;

	/**
	 * Audit action raised by the audit system's own REST services.
	 * 
	 * @param level
	 * @param type
	 * @param subType
	 * @param logReqBody
	 * @param logRespBody
	 * @param desc
	 */
	AuditSystemEnum(int level, int type, int subType, boolean logReqBody, boolean logRespBody, String desc) {
	this.level  = level;
	this.type = type;
	this.subType = subType;
	this.desc = desc;
	this.logReqBody=logReqBody;
	this.logRespBody=logRespBody;
	}
	@Override
	public int getLevel() {
		return level;
	}
	@Override
	public int getType() {
		return type;
	}
	@Override
	public int getSubType() {
		return subType;
	}
	@Override
	public String getDesc() {
		return desc;
	}
	@Override
	public boolean logRequestBody() {
		return logReqBody;
	}
	@Override
	public boolean logResponseBody() {
		return logRespBody;
	}
	public String toJson() {
		// A fresh mapper on each call; with this default setup Jackson writes an enum constant as
		// its quoted name, not its fields.
		ObjectMapper mapper = new ObjectMapper();
	    ObjectWriter writer = mapper.writer();

	    String result = null;
		try
		{
			result = writer.writeValueAsString( this );
		}
		catch(JsonProcessingException exc)
		{
			// Callers always get a string back; a serialization failure shows up as this prefixed
			// message.
			result = new String ("JsonProcessingException:" + exc.getMessage());
		}

		return result;
	}
    @Override
    public int getProductId() {
        return AuditRecord.PRODUCT_AU;
    }
}
