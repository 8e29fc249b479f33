package com.ibm.fci.authorization;

import com.ibm.fci.rest.DataImpl;

/**
 * A query for authorizations: each field that is set must match. With includeGroups, the authorizations
 * of the identity's roles and teams are found as well.
 */
public class AuthorizationQuery extends DataImpl {

	private static final long serialVersionUID = 1L;

	public String identity;
	public String identityType;
	public Boolean includeGroups;
	public Integer resourceId;
	public String resourceType;
	public Boolean writeAccess;

	public AuthorizationQuery() {
		super();
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}
}
