package com.ibm.fci.sec.reference;

import com.ibm.fci.sec.audit.AuditRecord;
import com.ibm.fci.sec.audit_filter.AuditActionEnumInterface;
import com.ibm.fci.sec.audit_filter.AuditActionEnumProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ReferenceAuditEnumProvider implements AuditActionEnumProvider {

	/**
	 * Levels are read once from AuditRecord.AuditLevel when the class loads, and the enum
	 * constants below copy them.
	 */
	private static final int AL_SEVERE = AuditRecord.AuditLevel.SEVERE.getLevel();
	private static final int AL_WARNING = AuditRecord.AuditLevel.WARNING.getLevel();
	private static final int AL_INFO = AuditRecord.AuditLevel.INFO.getLevel();
	private static final int AL_CONFIG = AuditRecord.AuditLevel.CONFIG.getLevel();

	/**
	 * YourProductAuditEnum is your version of the enum.  This is an example where 
	 * we use enum types to describe the user action 
	 */
	private enum YourProductAuditEnum implements AuditActionEnumInterface {
		/**
		 * Argument order is level, type, subType, logReqBody, logRespBody, desc; desc comes last,
		 * unlike the field order.
		 */
		GET_TYPE_INFO(AL_INFO,2,4,false,false,"GetTypeInfo"),
		// Fallback used when a requested name isn't defined in this enum.
		// Type 999 keeps it apart from the other audit types.
		MISCONFIGURED(AL_SEVERE, 999, 8, true, true, "Misconfigured");

		int level;
		int type;
		int subType;
		private String desc;
		boolean logReqBody;
		boolean logRespBody;
		
		@Override
		public int getProductId() {
			// Every constant reports the same product id.
			return 1;
		}
		
		YourProductAuditEnum(int level, int type, int subType, boolean logReqBody, boolean logRespBody, String desc) {
			this.level = level;
			this.type = type;
			this.subType = subType;
			this.desc = desc;
			this.logReqBody = logReqBody;
			this.logRespBody = logRespBody;
		}
		
		// getters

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
	}


	/**
	 * Return an enum for the requested keyword/name.  We return YourProductAuditEnum
	 * to specify our enum.  This method is thread-safe (stateless).
	 */
	@Override
	public YourProductAuditEnum getEnum(String enumStr) {
		final String  METHOD = "getEnum";
		YourProductAuditEnum eRet = null;
		try {
			// valueOf needs the exact, case-sensitive constant name. A null name throws
			// NullPointerException, which the broad catch also maps to MISCONFIGURED.
			eRet = YourProductAuditEnum.valueOf(enumStr);
		} catch (Exception e) {
			_logger.logp(Level.WARNING, CLS, METHOD, "Invalid enum name \""+enumStr+"\" configured. Defaulting to \""+YourProductAuditEnum.MISCONFIGURED+"\"");
			
			// map default values if cannot map to any enum
			eRet = YourProductAuditEnum.MISCONFIGURED;
		}
		
		return eRet;
	}
 	
	
	private static final String CLS = ReferenceAuditEnumProvider.class.getName();
	/**
	 * The logger is named after the package, so other classes in the package share it; CLS names
	 * the source class.
	 */
	private static final Logger _logger =  Logger.getLogger(ReferenceAuditEnumProvider.class.getPackage().getName());
}
