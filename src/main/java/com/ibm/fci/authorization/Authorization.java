package com.ibm.fci.authorization;

import com.ibm.fci.rest.DataImpl;

/**
 * One authorization (CFCONFIG.RESOURCE_AUTHORIZATION): an identity, a user ("U") or a role ("R"), may use the
 * resource of a type with an id (e.g. the theme page with resource id 1), and may write it when
 * writeAccess is set.
 */
public class Authorization extends DataImpl {

	private static final long serialVersionUID = 1L;

	public Integer id;
	public String identity;
	public String identityType;
	public String resourceType;
	public Integer resourceId;
	public boolean writeAccess;

	public Authorization() {
		super();
	}

	public String getIdentity() {
		return identity;
	}

	public String getIdentityType() {
		return identityType;
	}

	public boolean getWriteAccess() {
		return writeAccess;
	}

	@Override
	public String toString() {
		return "Authorization:" + id + "," + identityType + "," + identity + "," + resourceType + "," + resourceId + ","
				+ writeAccess;
	}
}
