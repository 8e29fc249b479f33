/*
 * Holds the dispositions of one transaction as repeated TransactionDisposition XML elements. The
 * list stays null until it is set or until the first add creates it.
 */
package com.ibm.fci.dao.transaction.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The dispositions of one transaction.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TransactionDispositions {

	@XmlElement(name = "TransactionDisposition")
	private List<TransactionDisposition> transactionDisposition;

	public List<TransactionDisposition> getTransactionDisposition() {
		return transactionDisposition;
	}

	public void setTransactionDisposition(List<TransactionDisposition> value) {
		this.transactionDisposition = value;
	}

	public void addTransactionDisposition(TransactionDisposition value) {
		// The list is created on the first add, so until then getTransactionDisposition returns
		// null, not an empty list.
		if (transactionDisposition == null) {
			transactionDisposition = new ArrayList<TransactionDisposition>();
		}
		transactionDisposition.add(value);
	}
}
