/*
 * Gathers one context's whole workflow into a single bean for XML and JSON: the context, the
 * initial state, and lists of states, actions, transitions, baskets, role authorizations, and
 * state and action property types. Each list can be set whole through its setter or built one item
 * at a time through its add method, which creates the list on first use. A list that is never set
 * or added to stays null, so the getters may return null. Items are appended in call order, and
 * duplicates are kept.
 */
package com.ibm.fci.dao.folio.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The workflow of a context: its states, actions, transitions, baskets, role authorizations and the property types its states and actions use. It is stored against its context.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Workflow")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/folio/pojo")
public class Workflow {

	@XmlElement(name = "Context")
	private GenericType context;

	/**
	 * Held apart from the states list and not matched against it by this class.
	 */
	@XmlElement(name = "InitialState")
	private State initialState;

	/**
	 * Each list is written as a wrapper element with one child per item, so two states give a
	 * States element with two State children. An empty list gives an empty wrapper, and a null
	 * list writes nothing.
	 */
	@XmlElementWrapper(name = "States")
	@XmlElement(name = "State")
	private List<State> states;

	@XmlElementWrapper(name = "Actions")
	@XmlElement(name = "Action")
	private List<Action> actions;

	@XmlElementWrapper(name = "Transitions")
	@XmlElement(name = "Transition")
	private List<Transition> transitions;

	@XmlElementWrapper(name = "Baskets")
	@XmlElement(name = "Basket")
	private List<Basket> baskets;

	@XmlElementWrapper(name = "RoleAuthorizations")
	@XmlElement(name = "RoleAuthorization")
	private List<RoleAuthorization> roleAuthorizations;

	/**
	 * State and action property types share the PropertyType class and are told apart only by the
	 * list and wrapper they sit in.
	 */
	@XmlElementWrapper(name = "StatePropertyTypes")
	@XmlElement(name = "StatePropertyType")
	private List<PropertyType> statePropertyTypes;

	@XmlElementWrapper(name = "ActionPropertyTypes")
	@XmlElement(name = "ActionPropertyType")
	private List<PropertyType> actionPropertyTypes;

	@JsonProperty("context")
	public GenericType getContext() {
		return context;
	}

	@JsonProperty("context")
	public void setContext(GenericType context) {
		this.context = context;
	}

	@JsonProperty("initialState")
	public State getInitialState() {
		return initialState;
	}

	@JsonProperty("initialState")
	public void setInitialState(State initialState) {
		this.initialState = initialState;
	}

	@JsonProperty("states")
	public List<State> getStates() {
		return states;
	}

	/**
	 * Keeps the caller's list object itself, so a later addState appends to that same list.
	 */
	@JsonProperty("states")
	public void setStates(List<State> states) {
		this.states = states;
	}

	/**
	 * Creates the list on first use: on a new workflow, two addState calls leave an ArrayList of
	 * two states in call order. The other add methods follow the same pattern.
	 */
	public void addState(State state) {
		if (states == null)
			states = new ArrayList<State>();
		states.add(state);
	}

	@JsonProperty("actions")
	public List<Action> getActions() {
		return actions;
	}

	@JsonProperty("actions")
	public void setActions(List<Action> actions) {
		this.actions = actions;
	}

	public void addAction(Action action) {
		if (actions == null)
			actions = new ArrayList<Action>();
		actions.add(action);
	}

	@JsonProperty("transitions")
	public List<Transition> getTransitions() {
		return transitions;
	}

	@JsonProperty("transitions")
	public void setTransitions(List<Transition> transitions) {
		this.transitions = transitions;
	}

	public void addTransition(Transition transition) {
		if (transitions == null)
			transitions = new ArrayList<Transition>();
		transitions.add(transition);
	}

	@JsonProperty("baskets")
	public List<Basket> getBaskets() {
		return baskets;
	}

	@JsonProperty("baskets")
	public void setBaskets(List<Basket> baskets) {
		this.baskets = baskets;
	}

	public void addBasket(Basket basket) {
		if (baskets == null)
			baskets = new ArrayList<Basket>();
		baskets.add(basket);
	}

	@JsonProperty("roleAuthorizations")
	public List<RoleAuthorization> getRoleAuthorizations() {
		return roleAuthorizations;
	}

	@JsonProperty("roleAuthorizations")
	public void setRoleAuthorizations(List<RoleAuthorization> roleAuthorizations) {
		this.roleAuthorizations = roleAuthorizations;
	}

	public void addRoleAuthorization(RoleAuthorization roleAuthorization) {
		if (roleAuthorizations == null)
			roleAuthorizations = new ArrayList<RoleAuthorization>();
		roleAuthorizations.add(roleAuthorization);
	}

	@JsonProperty("statePropertyTypes")
	public List<PropertyType> getStatePropertyTypes() {
		return statePropertyTypes;
	}

	@JsonProperty("statePropertyTypes")
	public void setStatePropertyTypes(List<PropertyType> statePropertyTypes) {
		this.statePropertyTypes = statePropertyTypes;
	}

	public void addStatePropertyType(PropertyType statePropertyType) {
		if (statePropertyTypes == null)
			statePropertyTypes = new ArrayList<PropertyType>();
		statePropertyTypes.add(statePropertyType);
	}

	@JsonProperty("actionPropertyTypes")
	public List<PropertyType> getActionPropertyTypes() {
		return actionPropertyTypes;
	}

	@JsonProperty("actionPropertyTypes")
	public void setActionPropertyTypes(List<PropertyType> actionPropertyTypes) {
		this.actionPropertyTypes = actionPropertyTypes;
	}

	public void addActionPropertyType(PropertyType actionPropertyType) {
		if (actionPropertyTypes == null)
			actionPropertyTypes = new ArrayList<PropertyType>();
		actionPropertyTypes.add(actionPropertyType);
	}

	/**
	 * Prints the context, initial state, states, actions and transitions; lists print through
	 * List.toString, and a null list prints as null.
	 */
	@Override
	public String toString() {
		return new StringBuilder("workflow:{").append("context:").append(context).append(",initialState:").append(initialState).append(",states:").append(states).append(",actions:").append(actions).append(",transitions:").append(transitions).append("}").toString();
	}
}
