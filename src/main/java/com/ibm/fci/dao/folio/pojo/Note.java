/*
 * Holds one note's ids, text, type, author and time for XML and JSON exchange. Three ids share the
 * same JSON handling: the note's own, its folio's and its parent's. Each goes out through
 * CFIdSerializer, comes in through CFIdDeserializer and is omitted when null. The timestamp has
 * one formatter per format: CFTimestampFormatterAdapter for XML on the field and
 * CFTimestampSerializer for JSON on the getter.
 */
package com.ibm.fci.dao.folio.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.CFTimestampFormatterAdapter;
import com.ibm.fci.common.util.CFTimestampSerializer;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A note on a folio (CFFOLIO.FOLIO_NOTE). A note may answer another note (parentId) and has a
 * type whose visibility depends on the role.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Note")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/folio/pojo")
public class Note {

	@XmlElement(name = "Id")
	private Long id;

	@XmlElement(name = "FolioId")
	private Long folioId;

	/**
	 * Null for a note that answers no other note. Nothing here checks that the parent exists or
	 * belongs to the same folio.
	 */
	@XmlElement(name = "ParentId")
	private Long parentId;

	@XmlElement(name = "Text")
	private String text;

	/**
	 * A whole GenericType object rather than a bare id, so the note's type is written and read
	 * through that type's own mappings.
	 */
	@XmlElement(name = "Type")
	private GenericType type;

	@XmlElement(name = "UserId")
	private String userId;

	@XmlElement(name = "TimeStamp")
	@XmlJavaTypeAdapter(value = CFTimestampFormatterAdapter.class)
	private Timestamp timestamp;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	@JsonProperty("id")
	public Long getId() {
		return id;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	@JsonProperty("id")
	public void setId(Long id) {
		this.id = id;
	}

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	@JsonProperty("folioId")
	public Long getFolioId() {
		return folioId;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	@JsonProperty("folioId")
	public void setFolioId(Long folioId) {
		this.folioId = folioId;
	}

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	@JsonProperty("parentId")
	public Long getParentId() {
		return parentId;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	@JsonProperty("parentId")
	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	@JsonProperty("text")
	public String getText() {
		return text;
	}

	@JsonProperty("text")
	public void setText(String text) {
		this.text = text;
	}

	@JsonProperty("type")
	public GenericType getType() {
		return type;
	}

	@JsonProperty("type")
	public void setType(GenericType type) {
		this.type = type;
	}

	@JsonProperty("userId")
	public String getUserId() {
		return userId;
	}

	@JsonProperty("userId")
	public void setUserId(String userId) {
		this.userId = userId;
	}

	@JsonProperty("timestamp")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFTimestampSerializer.class)
	public Timestamp getTimestamp() {
		return timestamp;
	}

	/**
	 * No deserializer is named for JSON input, so Jackson's default Timestamp conversion applies
	 * when reading.
	 */
	@JsonProperty("timestamp")
	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		// Text, user and timestamp are not printed, so log lines built from this show only the
		// three ids and the type.
		return new StringBuilder("note:{id:").append(id).append(",folioId:").append(folioId).append(",parentId:").append(parentId)
				.append(",type:").append(type).append("}").toString();
	}
}
