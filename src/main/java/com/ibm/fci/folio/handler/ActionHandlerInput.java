/*
 * A mutable holder for what an action handler receives. Every field starts as null and is filled
 * by its setter. Getters return the stored references as they are. Setters exist for all fields,
 * although the interface declares only setFolio, so a handler working through the interface can
 * replace nothing but the folio.
 */
package com.ibm.fci.folio.handler;

import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.folio.pojo.State;

import java.util.List;
import java.util.UUID;

/**
 * The input handed to action handlers.
 */
public class ActionHandlerInput implements IActionHandlerInput {

	private Folio folio;
	private List<Folio> relatedFolios;
	private List<Property> actionProperties;
	private State targetState;
	private List<Property> userProperties;
	/**
	 * Typed List<?>, so its elements come back as Object and the reader must know their actual
	 * type.
	 */
	private List<?> items;
	private String user;
	private String role;
	private UUID transactionId;

	public Folio getFolio() {
		return folio;
	}

	public void setFolio(Folio folio) {
		this.folio = folio;
	}

	public List<Folio> getRelatedFolios() {
		return relatedFolios;
	}

	public void setRelatedFolios(List<Folio> relatedFolios) {
		this.relatedFolios = relatedFolios;
	}

	public List<Property> getActionProperties() {
		return actionProperties;
	}

	public void setActionProperties(List<Property> actionProperties) {
		this.actionProperties = actionProperties;
	}

	public State getTargetState() {
		return targetState;
	}

	public void setTargetState(State targetState) {
		this.targetState = targetState;
	}

	public List<Property> getUserProperties() {
		return userProperties;
	}

	public void setUserProperties(List<Property> userProperties) {
		this.userProperties = userProperties;
	}

	public List<?> getItems() {
		return items;
	}

	public void setItems(List<?> items) {
		this.items = items;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public UUID getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(UUID transactionId) {
		this.transactionId = transactionId;
	}
}
