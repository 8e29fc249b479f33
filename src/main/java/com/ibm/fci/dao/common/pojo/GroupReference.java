/*
 * Binds one group membership link for XML, written as Id, Type, FromTimestamp, ToTimestamp, and
 * for JSON. The id and type together name the object at the other end of the link, and the two
 * timestamps bound the membership.
 */
package com.ibm.fci.dao.common.pojo;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A link between a group and a member object (or, read from the member's side, the group), with
 * the period the membership holds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GroupReference", propOrder = { "id", "type", "fromTimestamp", "toTimestamp" })
public class GroupReference {

	// Id and Type are required in XML. Either timestamp may be left null.
	@XmlElement(name = "Id", required = true)
	private Long id;

	@XmlElement(name = "Type", required = true)
	private ObjectType type;

	// Timestamps are kept as strings. No format, and no order between from and to, is checked
	// here.
	@XmlElement(name = "FromTimestamp")
	private String fromTimestamp;

	@XmlElement(name = "ToTimestamp")
	private String toTimestamp;

	@JsonSerialize(using = CFIdSerializer.class)
	public Long getId() {
		return id;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	public void setId(Long value) {
		this.id = value;
	}

	public ObjectType getType() {
		return type;
	}

	public void setType(ObjectType value) {
		this.type = value;
	}

	public String getFromTimestamp() {
		return fromTimestamp;
	}

	public void setFromTimestamp(String value) {
		this.fromTimestamp = value;
	}

	public String getToTimestamp() {
		return toTimestamp;
	}

	public void setToTimestamp(String value) {
		this.toTimestamp = value;
	}
}
