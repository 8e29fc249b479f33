/*
 * A transaction disposition bound to XML through its fields and to JSON through its accessors. The
 * type is stored as a Stereotype of the transaction disposition lookup type. JSON reads and writes
 * it under the name "type" through getTypeStereotype and setType, while getType is hidden from
 * JSON and gives only the stereotype's value.
 */
package com.ibm.fci.dao.transaction.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.CFStereotypeToStringDeserializer;
import com.ibm.fci.dao.annotations.VariableValue;
import com.ibm.fci.dao.common.pojo.Properties;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A disposition of a transaction (TRANSACTION_DISPOSITION_TYPE stereotype) with its time and
 * properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "id", "type", "description", "dispositionTimestamp", "properties" })
public class TransactionDisposition {

	@VariableValue
	@XmlElement(name = "Id")
	private Long id;

	@XmlElement(name = "Type")
	private Stereotype type;

	@XmlElement(name = "Description")
	private String description;

	@XmlElement(name = "DispositionTimestamp")
	private String dispositionTimestamp;

	@XmlElement(name = "Properties")
	private Properties properties;

	// When the id is null, JSON leaves it out. Otherwise CFIdSerializer writes it, and setId reads
	// it back through the matching CFIdDeserializer.
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	public Long getId() {
		return id;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	public void setId(Long value) {
		this.id = value;
	}

	/**
	 * Returns only the stereotype value, or null when none is set.
	 */
	@JsonIgnore
	public String getType() {
		return type == null ? null : type.getValue();
	}

	// JSON writes the whole Stereotype object under "type", not just the string that getType
	// returns.
	@JsonProperty("type")
	public Stereotype getTypeStereotype() {
		return type;
	}

	@JsonProperty("type")
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setType(String value) {
		// A null value leaves the current type as it is, so this setter cannot clear a type once
		// it is set.
		if (value != null) {
			// Every string is wrapped in a new Stereotype of the transaction disposition lookup
			// type, so the stored type always carries that lookup type.
			Stereotype st = new Stereotype(StereotypeLookupType.TRANSACTION_DISPOSITION_TYPE);
			st.setValue(value);
			this.type = st;
		}
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public String getDispositionTimestamp() {
		return dispositionTimestamp;
	}

	public void setDispositionTimestamp(String value) {
		this.dispositionTimestamp = value;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties value) {
		this.properties = value;
	}
}
