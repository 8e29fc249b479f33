/*
 * Represents one value assessment of a folio: its id, the folio id, an assessment type, the
 * assessed amount and when it was recorded. Ids and the timestamp get custom handling: ids go
 * through the CF id serializer pair, and the timestamp goes through a JAXB adapter for XML and a
 * serializer for JSON.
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

import java.math.BigDecimal;
import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A value assessment recorded on a folio (CFFOLIO.FOLIO_VALUE_ASSESSMENT).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "ValueAssessment")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/folio/pojo")
public class ValueAssessment {

	@XmlElement(name = "Id")
	private Long id;

	/**
	 * A bare folio id, not a nested folio object.
	 */
	@XmlElement(name = "FolioId")
	private Long folioId;

	@XmlElement(name = "Type")
	private GenericType type;

	/**
	 * BigDecimal keeps the amount exact; a double could not hold decimal fractions such as 0.1
	 * exactly.
	 */
	@XmlElement(name = "AssessedValue")
	private BigDecimal assessedValue;

	/**
	 * For XML, CFTimestampFormatterAdapter converts the Timestamp to text and back. JSON output
	 * uses CFTimestampSerializer on the getter.
	 */
	@XmlElement(name = "TimeStamp")
	@XmlJavaTypeAdapter(value = CFTimestampFormatterAdapter.class)
	private Timestamp timestamp;

	/**
	 * The id and folioId getters both leave a null value out of the JSON and write it with
	 * CFIdSerializer; their setters parse with CFIdDeserializer.
	 */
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

	@JsonProperty("type")
	public GenericType getType() {
		return type;
	}

	@JsonProperty("type")
	public void setType(GenericType type) {
		this.type = type;
	}

	@JsonProperty("assessedValue")
	public BigDecimal getAssessedValue() {
		return assessedValue;
	}

	@JsonProperty("assessedValue")
	public void setAssessedValue(BigDecimal assessedValue) {
		this.assessedValue = assessedValue;
	}

	/**
	 * setTimestamp has no custom deserializer, so JSON input falls to Jackson's default handling
	 * of java.sql.Timestamp.
	 */
	@JsonProperty("timestamp")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFTimestampSerializer.class)
	public Timestamp getTimestamp() {
		return timestamp;
	}

	@JsonProperty("timestamp")
	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Prints id, folioId, type and assessed value on one line; nulls print as null.
	 */
	@Override
	public String toString() {
		return new StringBuilder("valueAssessment:{").append("id:").append(id).append(",folioId:").append(folioId).append(",type:").append(type).append(",assessedValue:").append(assessedValue).append("}").toString();
	}
}
