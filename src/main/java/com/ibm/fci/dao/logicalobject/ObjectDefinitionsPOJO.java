package com.ibm.fci.dao.logicalobject;

import com.ibm.fci.dao.common.pojo.GenericTypePOJO;

import java.util.Set;

/**
 * One stored logical object definition (CFCONFIG.OBJECT_DEFINITIONS): the metadata element id of
 * the logical object, the id of its element type (logical_ui or logical_analytic), the definition
 * version and JSON, and the contexts that reference it.
 */
public class ObjectDefinitionsPOJO {

	private Long id;
	private Long type;
	private Integer version;
	private String json;
	private Set<GenericTypePOJO> contextList;

	public Long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Long getType() {
		return type;
	}

	public void setType(long type) {
		this.type = type;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public Set<GenericTypePOJO> getContextList() {
		return contextList;
	}

	public void setContextList(Set<GenericTypePOJO> contextList) {
		this.contextList = contextList;
	}
}
