package com.ibm.fci.export;

public class Property {
	/**
	 * These constants are the expected values of type. Nothing in this class checks that type
	 * matches which of the value, group or array objects is set.
	 */
	public static final String TYPE_LOGICAL_GROUP = "logical_group";
	public static final String TYPE_LOGICAL_ARRAY = "logical_array";
	public static final String TYPE_LOGICAL_REFERENCE = "logical_reference";
	
	/**
	 * Any of the three objects may be null; toString prints null for unset ones.
	 */
	public String type;
	public PropertyValue valueObj;
	public GroupValue groupObj;
	public ArrayValue arrayObj;

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the valueObj
	 */
	public PropertyValue getValueObj() {
		return valueObj;
	}

	/**
	 * @param valueObj the valueObj to set
	 */
	public void setValueObj(PropertyValue valueObj) {
		this.valueObj = valueObj;
	}

	/**
	 * @return the groupObj
	 */
	public GroupValue getGroupObj() {
		return groupObj;
	}

	/**
	 * @param groupObj the groupObj to set
	 */
	public void setGroupObj(GroupValue groupObj) {
		this.groupObj = groupObj;
	}

	/**
	 * @return the arrayObj
	 */
	public ArrayValue getArrayObj() {
		return arrayObj;
	}

	/**
	 * @param arrayObj the arrayObj to set
	 */
	public void setArrayObj(ArrayValue arrayObj) {
		this.arrayObj = arrayObj;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Property [type=" + type + ", valueObj=" + valueObj + ", groupObj=" + groupObj + ", arrayObj=" + arrayObj
				+ "]";
	}
}
