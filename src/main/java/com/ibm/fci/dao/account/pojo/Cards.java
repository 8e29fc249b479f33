/*
 * Wraps the list of Card entries of one account for XML.
 */
package com.ibm.fci.dao.account.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The cards of one account.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Cards {

	@XmlElement(name = "Card")
	private List<Card> card;

	public List<Card> getCard() {
		return card;
	}

	public void setCard(List<Card> value) {
		this.card = value;
	}

	/**
	 * Creates the list on first use, so getCard stays null until a card is added or a list is set.
	 */
	public void addCard(Card value) {
		if (card == null) {
			card = new ArrayList<Card>();
		}
		card.add(value);
	}
}
