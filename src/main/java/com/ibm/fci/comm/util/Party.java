package com.ibm.fci.comm.util;

import java.io.Serializable;

/**
 * A party of the master data with one of its contact points. SparkUtil.loadInitialData fills it and
 * CommProcessor looks it up by contact point on the executors, so it must stay Serializable.
 */
public class Party implements Serializable {

	private static final long serialVersionUID = 1L;
	private Long partyId;
	private String firstName;
	private String lastName;
	private String primaryContactPoint;
	private String alternateContactPoint;
	private String commmType;
	private String jobRole;

	public Long getPartyId() {
		return partyId;
	}
	public void setPartyId(Long partyId) {
		this.partyId = partyId;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getPrimaryContactPoint() {
		return primaryContactPoint;
	}
	public void setPrimaryContactPoint(String primaryContactPoint) {
		this.primaryContactPoint = primaryContactPoint;
	}
	public void setAlternateContactPoint(String alternateContactPoint) {
		this.alternateContactPoint = alternateContactPoint;
	}
	public void setCommmType(String commmType) {
		this.commmType = commmType;
	}
	public String getJobRole() {
		return jobRole;
	}
	public void setJobRole(String jobRole) {
		this.jobRole = jobRole;
	}

	/**
	 * First and last name joined by a space; a missing part is left out.
	 */
	public String getPartyName() {
		StringBuilder name = new StringBuilder();
		if (firstName != null) {
			name.append(firstName);
		}
		if (lastName != null) {
			if (name.length() > 0) {
				name.append(" ");
			}
			name.append(lastName);
		}
		return name.toString();
	}
}
