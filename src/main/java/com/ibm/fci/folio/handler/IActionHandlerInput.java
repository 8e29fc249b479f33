package com.ibm.fci.folio.handler;

import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.folio.pojo.State;

import java.util.List;
import java.util.UUID;

/**
 * What an action handler is given: the folio (as stored), the folios related to it, the action's
 * properties, the state the action leads to, the properties and items passed with the action, who
 * takes it in which role, and the transaction it runs in.
 */
public interface IActionHandlerInput {

	Folio getFolio();

	void setFolio(Folio folio);

	List<Folio> getRelatedFolios();

	List<Property> getActionProperties();

	State getTargetState();

	List<Property> getUserProperties();

	List<?> getItems();

	String getUser();

	String getRole();

	UUID getTransactionId();
}
