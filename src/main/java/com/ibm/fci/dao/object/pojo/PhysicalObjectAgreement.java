/*
 * Describes one agreement on a physical object for XML and JSON exchange: an id, a lookup-backed
 * type, an agreement number, start and end times as strings, and the roles held in it. JAXB uses
 * the fields directly, while Jackson uses the accessors. In JSON the type is written as a whole
 * Stereotype and read as a String that setType wraps.
 */
package com.ibm.fci.dao.object.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.CFStereotypeToStringDeserializer;
import com.ibm.fci.dao.annotations.VariableValue;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An agreement (lease, insurance, ...) on a physical object and the parties in it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "id", "type", "agreementNumber", "startTimestamp", "endTimestamp", "roles" })
public class PhysicalObjectAgreement {

	// propOrder in the class annotation lists every mapped field, so a new field must be added
	// there too. The class has no XmlRootElement, so JAXB marshals it only inside an enclosing
	// element or wrapped in a JAXBElement.
	@VariableValue
	@XmlElement(name = "Id")
	private Long id;

	@XmlElement(name = "Type")
	private Stereotype type;

	@XmlElement(name = "AgreementNumber")
	private String agreementNumber;

	// Start and end are kept as plain strings. Nothing in this class checks their format or that
	// start comes before end.
	@XmlElement(name = "StartTimestamp")
	private String startTimestamp;

	@XmlElement(name = "EndTimestamp")
	private String endTimestamp;

	@XmlElement(name = "Roles")
	private PhysicalObjectAgreementRoles roles;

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

	@JsonProperty("type")
	public Stereotype getTypeStereotype() {
		return type;
	}

	@JsonProperty("type")
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setType(String value) {
		// A null type is ignored and any existing one is kept. Any other value becomes a new
		// PHYSICAL_OBJECT_AGREEMENT_TYPE stereotype that replaces the old object.
		if (value != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.PHYSICAL_OBJECT_AGREEMENT_TYPE);
			st.setValue(value);
			this.type = st;
		}
	}

	public String getAgreementNumber() {
		return agreementNumber;
	}

	public void setAgreementNumber(String value) {
		this.agreementNumber = value;
	}

	public String getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(String value) {
		this.startTimestamp = value;
	}

	public String getEndTimestamp() {
		return endTimestamp;
	}

	public void setEndTimestamp(String value) {
		this.endTimestamp = value;
	}

	public PhysicalObjectAgreementRoles getRoles() {
		return roles;
	}

	public void setRoles(PhysicalObjectAgreementRoles value) {
		this.roles = value;
	}
}
