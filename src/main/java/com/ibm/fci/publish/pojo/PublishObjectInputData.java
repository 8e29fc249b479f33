package com.ibm.fci.publish.pojo;

import com.ibm.fci.ObjectType;

/**
 * One fact object to publish: its type and id. Equal type and id make equal objects, so a set
 * holds each object once.
 */
public class PublishObjectInputData {

	private ObjectType type;
	private Long id;

	public PublishObjectInputData() {
	}

	public PublishObjectInputData(ObjectType type, Long id) {
		this.type = type;
		this.id = id;
	}

	public ObjectType getType() {
		return type;
	}

	public void setType(ObjectType type) {
		this.type = type;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public int hashCode() {
		return 31 * (type == null ? 0 : type.hashCode()) + (id == null ? 0 : id.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PublishObjectInputData)) {
			return false;
		}
		PublishObjectInputData other = (PublishObjectInputData) obj;
		return type == other.type && (id == null ? other.id == null : id.equals(other.id));
	}

	@Override
	public String toString() {
		return "PublishObjectInputData [type=" + type + ", id=" + id + "]";
	}
}
