package com.ibm.fci.dao.logical_object_engine;

/**
 * One condition of a logical object search: a field by its qualified name (for example
 * "Party.NAME"), an operator (&lt;, &lt;=, =, !=, &gt;=, &gt;, LIKE, IN) and a value. Whole numbers
 * arrive as BigInteger, other numbers as Double, times as ISO 8601 strings.
 */
public class LogicalObjectSearchCriteria {

	private String searchField;
	private String searchOp;
	private Object searchValue;

	public String getSearchField() {
		return searchField;
	}

	public void setSearchField(String searchField) {
		this.searchField = searchField;
	}

	public String getSearchOp() {
		return searchOp;
	}

	public void setSearchOp(String searchOp) {
		this.searchOp = searchOp;
	}

	public Object getSearchValue() {
		return searchValue;
	}

	public void setSearchValue(Object searchValue) {
		this.searchValue = searchValue;
	}
}
