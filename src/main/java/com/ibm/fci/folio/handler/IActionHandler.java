package com.ibm.fci.folio.handler;

/**
 * An action handler, named in the "actionHandler" property of a folio action and run when the action
 * is taken. The implementing class declares performAction itself; changes it makes to the input's
 * folio are stored after it returns.
 */
public interface IActionHandler {

	void performAction(IActionHandlerInput input) throws ActionHandlerException;
}
