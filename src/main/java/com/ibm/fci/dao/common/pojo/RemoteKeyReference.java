/*
 * Holds one link between a local object, given by its type and id, and the key that a remote
 * system, given by its id, uses for it. All four fields start null, and the setters store any
 * value without checks.
 */
package com.ibm.fci.dao.common.pojo;

public class RemoteKeyReference {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n"
			+ "\nIBM Financial Crimes Insight with Watson PID 5900-A0H"
			+ "\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41"
			+ "\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved"
			+ "\n\nUS Government Users Restricted Rights - Use, duplication or"
			+ "\ndisclosure restricted by GSA ADP Schedule Contract with"
			+ "\nIBM Corp.\n\n";
	
	/**
	 * This is a boxed Long, so an unset id reads as null rather than zero.
	 */
	private Long systemId; 
	private String objectType;
	private Long objectId; 
	private String remoteKey;
	
	public Long getSystemId() {
		return systemId;
	}
	public void setSystemId(Long systemId) {
		this.systemId = systemId;
	}
	public String getObjectType() {
		return objectType;
	}
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}
	public String getRemoteKey() {
		return remoteKey;
	}
	public void setRemoteKey(String remoteKey) {
		this.remoteKey = remoteKey;
	}
	public Long getObjectId() {
		return objectId;
	}
	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}
	
	
}
