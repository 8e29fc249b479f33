/*
 * Wraps the list of AccountBalance entries of one account for XML.
 */
package com.ibm.fci.dao.account.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The balances of one account.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AccountBalances {

	@XmlElement(name = "AccountBalance")
	private List<AccountBalance> accountBalance;

	public List<AccountBalance> getAccountBalance() {
		return accountBalance;
	}

	public void setAccountBalance(List<AccountBalance> value) {
		this.accountBalance = value;
	}

	/**
	 * Creates the list on first use, so getAccountBalance returns null until add or
	 * setAccountBalance is called; after setAccountBalance, add appends to the caller's list.
	 */
	public void add(AccountBalance value) {
		if (accountBalance == null) {
			accountBalance = new ArrayList<AccountBalance>();
		}
		accountBalance.add(value);
	}
}
