/*
 * Models one workflow transition, bound to XML by field and to JSON through annotated accessors.
 * Referenced objects are held whole, not by id, so a transition serialises with its context, from
 * and to states, action and basket nested inside it.
 */
package com.ibm.fci.dao.folio.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A workflow transition (CFFOLIO.FOLIO_TRANSITION): in a context, an action takes a folio from one state to another and may move it to a basket.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Transition")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/folio/pojo")
public class Transition {

	@XmlElement(name = "Id")
	private Long id;

	@XmlElement(name = "Context")
	private GenericType context;

	/**
	 * From is the state a folio must be in for the action to apply; ActionDAO matches it against
	 * the folio's current state. To is the state the action leads to.
	 */
	@XmlElement(name = "From")
	private State from;

	@XmlElement(name = "Action")
	private Action action;

	@XmlElement(name = "To")
	private State to;

	@XmlElement(name = "Basket")
	private Basket basket;

	/**
	 * The id is left out of the JSON when null and is written through CFIdSerializer; setId parses
	 * it with CFIdDeserializer.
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

	@JsonProperty("context")
	public GenericType getContext() {
		return context;
	}

	@JsonProperty("context")
	public void setContext(GenericType context) {
		this.context = context;
	}

	@JsonProperty("from")
	public State getFrom() {
		return from;
	}

	@JsonProperty("from")
	public void setFrom(State from) {
		this.from = from;
	}

	@JsonProperty("action")
	public Action getAction() {
		return action;
	}

	@JsonProperty("action")
	public void setAction(Action action) {
		this.action = action;
	}

	@JsonProperty("to")
	public State getTo() {
		return to;
	}

	@JsonProperty("to")
	public void setTo(State to) {
		this.to = to;
	}

	@JsonProperty("basket")
	public Basket getBasket() {
		return basket;
	}

	@JsonProperty("basket")
	public void setBasket(Basket basket) {
		this.basket = basket;
	}

	/**
	 * Prints every field on one line, each nested object through its own toString; null fields
	 * print as null.
	 */
	@Override
	public String toString() {
		return new StringBuilder("transition:{").append("id:").append(id).append(",context:").append(context).append(",from:").append(from).append(",action:").append(action).append(",to:").append(to).append(",basket:").append(basket).append("}").toString();
	}
}
