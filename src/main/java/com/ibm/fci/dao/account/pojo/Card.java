/*
 * Holds one card, linked to an account by accountId, bound by JAXB through its fields and by
 * Jackson through its accessors. The card type follows the same stereotype pattern as Account.
 * JSON writes the Stereotype object under type and reads back a String, which setType wraps in a
 * new CARD_TYPE Stereotype.
 */
package com.ibm.fci.dao.account.pojo;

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
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A payment card (CFFACT.CARD), issued on an account.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "id", "accountId", "cardNumber", "type", "nameOnCard", "issueTimestamp",
		"expiryTimestamp" })
@XmlRootElement(name = "Card")
public class Card {

	// propOrder on the class must list every one of these fields, so adding or renaming one means
	// changing it there too.
	@VariableValue
	@XmlElement(name = "Id")
	private Long id;

	@XmlElement(name = "AccountId")
	private Long accountId;

	// CardNumber is declared required for XML only; this class does not check it.
	@XmlElement(name = "CardNumber", required = true)
	private String cardNumber;

	@XmlElement(name = "Type")
	private Stereotype type;

	@XmlElement(name = "NameOnCard")
	private String nameOnCard;

	@XmlElement(name = "IssueTimestamp")
	private String issueTimestamp;

	@XmlElement(name = "ExpiryTimestamp")
	private String expiryTimestamp;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	public Long getId() {
		return id;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	public void setId(Long value) {
		this.id = value;
	}

	// Both ids are left out of JSON when null; otherwise they pass through CFIdSerializer on
	// output and CFIdDeserializer on input.
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	public Long getAccountId() {
		return accountId;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	public void setAccountId(Long value) {
		this.accountId = value;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String value) {
		this.cardNumber = value;
	}

	// String view for Java callers; Jackson ignores it and uses getTypeStereotype for the type
	// property.
	@JsonIgnore
	public String getType() {
		return type == null ? null : type.getValue();
	}

	@JsonProperty("type")
	public Stereotype getTypeStereotype() {
		return type;
	}

	// A null value is ignored and keeps any earlier type; any other value replaces it with a new
	// Stereotype of lookup type CARD_TYPE.
	@JsonProperty("type")
	@JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
	public void setType(String value) {
		if (value != null) {
			Stereotype st = new Stereotype(StereotypeLookupType.CARD_TYPE);
			st.setValue(value);
			this.type = st;
		}
	}

	public String getNameOnCard() {
		return nameOnCard;
	}

	public void setNameOnCard(String value) {
		this.nameOnCard = value;
	}

	public String getIssueTimestamp() {
		return issueTimestamp;
	}

	public void setIssueTimestamp(String value) {
		this.issueTimestamp = value;
	}

	public String getExpiryTimestamp() {
		return expiryTimestamp;
	}

	public void setExpiryTimestamp(String value) {
		this.expiryTimestamp = value;
	}
}
