/*
 * Holds a street address as linked to an object: the address fields plus the address type of the
 * link, its validity period and a primary flag. JAXB reads and writes the fields directly, in the
 * element order fixed by propOrder. Jackson uses the accessors, with dedicated serializer and
 * deserializer classes for the id. The nested AddressType enum names the table that stores such
 * links and the column holding the object id.
 */
package com.ibm.fci.dao.common.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.dao.annotations.VariableValue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A street address as referenced by an object, with the address type of the reference (home,
 * work, ...), its validity period and whether it is the primary address.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AddressReference", propOrder = { "id", "type", "number", "careOf", "line1", "line2", "line3",
		"city", "code", "county", "state", "country", "startTimestamp", "endTimestamp", "primary" })
public class AddressReference {

	/**
	 * Each constant names the table that links an object to its street addresses and the column
	 * holding the object id.
	 */
	public static enum AddressType {
		/**
		 * This is the only constant: links from parties, stored in PARTY_ADDRESS_REF and keyed by
		 * PARTY_ID.
		 */
		PARTY_ADDRESS("CFFACT.PARTY_ADDRESS_REF", "PARTY_ID");

		private final String tableName;
		private final String objectKey;

		private AddressType(String tableName, String objectKey) {
			this.tableName = tableName;
			this.objectKey = objectKey;
		}

		public String getTableName() {
			return tableName;
		}

		public String getObjectKey() {
			return objectKey;
		}
	}

	// The id is written as the XML element Id; in JSON, the id accessors below control how it is
	// handled.
	@VariableValue
	@XmlElement(name = "Id")
	private Long id;

	// Type is the one element marked required in the XML binding. It holds the address type of the
	// link as a string.
	@XmlElement(name = "Type", required = true)
	private String type;

	@XmlElement(name = "Number")
	private String number;

	@XmlElement(name = "CareOf")
	private String careOf;

	@XmlElement(name = "Line1")
	private String line1;

	@XmlElement(name = "Line2")
	private String line2;

	@XmlElement(name = "Line3")
	private String line3;

	@XmlElement(name = "City")
	private String city;

	@XmlElement(name = "Code")
	private String code;

	@XmlElement(name = "County")
	private String county;

	@XmlElement(name = "State")
	private String state;

	@XmlElement(name = "Country")
	private String country;

	// Both validity bounds are kept as strings, not as date objects.
	@XmlElement(name = "StartTimestamp")
	private String startTimestamp;

	@XmlElement(name = "EndTimestamp")
	private String endTimestamp;

	// A Boolean rather than a boolean, so an unset flag stays null and is distinguishable from
	// false.
	@XmlElement(name = "Primary")
	private Boolean primary;

	// In JSON a null id is left out, and a present one is written by CFIdSerializer. setId reads
	// it back with CFIdDeserializer, so the two formats are paired.
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	public Long getId() {
		return id;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	public void setId(Long value) {
		this.id = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String value) {
		this.number = value;
	}

	public String getCareOf() {
		return careOf;
	}

	public void setCareOf(String value) {
		this.careOf = value;
	}

	public String getLine1() {
		return line1;
	}

	public void setLine1(String value) {
		this.line1 = value;
	}

	public String getLine2() {
		return line2;
	}

	public void setLine2(String value) {
		this.line2 = value;
	}

	public String getLine3() {
		return line3;
	}

	public void setLine3(String value) {
		this.line3 = value;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String value) {
		this.city = value;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String value) {
		this.code = value;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String value) {
		this.county = value;
	}

	public String getState() {
		return state;
	}

	public void setState(String value) {
		this.state = value;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String value) {
		this.country = value;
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

	public Boolean getPrimary() {
		return primary;
	}

	public void setPrimary(Boolean value) {
		this.primary = value;
	}
}
