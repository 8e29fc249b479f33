package com.ibm.fci.dao.logical_object_engine;

/**
 * One field of a logical object: its name in the logical object (logicalField) and the column of
 * the definition table it maps to (physicalField). The optional prominence, group name and
 * redaction pattern are given to the field's metadata element when the definition is saved.
 */
public class LogicalObjectDefColumn {

	private String logicalField;
	private String physicalField;
	private Long prominence;
	private String groupName;
	private String redactRegex;
	private String redactReplacement;

	public String getLogicalField() {
		return logicalField;
	}

	public void setLogicalField(String logicalField) {
		this.logicalField = logicalField;
	}

	public String getPhysicalField() {
		return physicalField;
	}

	public void setPhysicalField(String physicalField) {
		this.physicalField = physicalField;
	}

	public Long getProminence() {
		return prominence;
	}

	public void setProminence(Long prominence) {
		this.prominence = prominence;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getRedactRegex() {
		return redactRegex;
	}

	public void setRedactRegex(String redactRegex) {
		this.redactRegex = redactRegex;
	}

	public String getRedactReplacement() {
		return redactReplacement;
	}

	public void setRedactReplacement(String redactReplacement) {
		this.redactReplacement = redactReplacement;
	}
}
