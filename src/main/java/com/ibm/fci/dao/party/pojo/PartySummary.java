package com.ibm.fci.dao.party.pojo;

/**
 * The names by which a party is shown: its full (legal or trading) name, or its given and family
 * names.
 */
public class PartySummary {

	private String fullName;

	private String givenName;

	private String familyName;

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String value) {
		this.fullName = value;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String value) {
		this.givenName = value;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String value) {
		this.familyName = value;
	}
}
