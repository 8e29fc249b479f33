/*
 * Holds one property node of an export tree: a type string plus three slots for a plain value, a
 * group or an array. The class does not tie a slot to a type, so any, all or none of the slots may
 * be set, and toString prints all three whichever the type says.
 */
package com.ibm.fci.export;

public class Property {
	public static final String TYPE_LOGICAL_GROUP = "logical_group";
	public static final String TYPE_LOGICAL_ARRAY = "logical_array";
	public static final String TYPE_LOGICAL_REFERENCE = "logical_reference";
	public String type;
	public PropertyValue valueObj;
	public GroupValue groupObj;
	public ArrayValue arrayObj;
	
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	
	
	
	public PropertyValue getValueObj() {
		return valueObj;
	}

	public void setValueObj(PropertyValue valueObj) {
		this.valueObj = valueObj;
	}

	public GroupValue getGroupObj() {
		return groupObj;
	}
	
	public void setGroupObj(GroupValue groupObj) {
		this.groupObj = groupObj;
	}
	
	public ArrayValue getArrayObj() {
		return arrayObj;
	}
	
	public void setArrayObj(ArrayValue arrayObj) {
		this.arrayObj = arrayObj;
	}
	
	@Override
	public String toString() {
		return "Property [type=" + type + ", valueObj=" + valueObj + ", groupObj=" + groupObj + ", arrayObj=" + arrayObj + "]";
	}


	
}
