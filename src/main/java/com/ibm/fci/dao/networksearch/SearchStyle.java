package com.ibm.fci.dao.networksearch;

/**
 * How the values of a property search match a field (case is ignored): EQUAL_TO the whole value,
 * STARTS_WITH, CONTAINS, or SMART_MATCH, where every word of the value must occur in the field.
 */
public enum SearchStyle {
	EQUAL_TO, STARTS_WITH, CONTAINS, SMART_MATCH;
}
