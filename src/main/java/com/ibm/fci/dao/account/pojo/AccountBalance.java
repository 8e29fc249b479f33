/*
 * Holds one balance of an account as an exact BigDecimal amount, with a String type and two String
 * timestamps, bound by JAXB field access in propOrder sequence.
 */
package com.ibm.fci.dao.account.pojo;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One balance of an account (ACCOUNT_BALANCE_TYPE stereotype), with the time it was computed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccountBalance", propOrder = { "type", "balance", "computedTimeStamp", "timeStamp" })
public class AccountBalance {

	// Type and Balance are declared required for XML, but nothing in this class checks them, so
	// either can still be null in Java.
	@XmlElement(name = "Type", required = true)
	private String type;

	@XmlElement(name = "Balance", required = true)
	private BigDecimal balance;

	// The Java names use TimeStamp while the XML elements are ComputedTimestamp and Timestamp.
	@XmlElement(name = "ComputedTimestamp")
	private String computedTimeStamp;

	@XmlElement(name = "Timestamp")
	private String timeStamp;

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public BigDecimal getBalance() {
		return balance;
	}

	public void setBalance(BigDecimal value) {
		this.balance = value;
	}

	public String getComputedTimeStamp() {
		return computedTimeStamp;
	}

	public void setComputedTimeStamp(String value) {
		this.computedTimeStamp = value;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String value) {
		this.timeStamp = value;
	}
}
