/*
 * Turns a text identifier into an Identifiers constant and runs the matching analytic. PARTYRISK
 * triggers a full party risk recalculation through RiskController.processAll with no context. A
 * null or unrecognised identifier is logged and the call returns without running anything.
 */
package com.ibm.fci.dao.risk;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.utils.DAOException;

/**
 * Controls identifier to analytic linkage.
 */
public class AnalyticController {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
	private static final String CLS=AnalyticController.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(
			AnalyticController.class.getPackage().getName());
	
	public static enum Identifiers {
		PARTYRISK
	};


	/**
	 * Based on the identifier calls the appropriate analytic.
	 * @param identifierString The reason the analytic is being run
	 * @throws DAOException Thrown for any underlying or unexpected exception.
	 */
	public static void processAnalytic(String identifierString) throws DAOException 
	{
		final String METHOD_NAME = "calculatePartyRisks";
		_logger.entering(CLS, METHOD_NAME, new Object[] {identifierString});
		
		Identifiers identifier;
		try {
			// valueOf needs an exact, case-sensitive match, so "partyrisk" is rejected; a null
			// string throws NullPointerException, which is caught alongside the bad-name case.
			identifier = Identifiers.valueOf( identifierString);
		} catch (IllegalArgumentException | NullPointerException e) {
			CFReason.ANALYTICS_UNKNOWN_IDENTIFIER.log(new Object[] {identifierString}, _logger, CLS, METHOD_NAME);
			// Unknown identifiers are logged rather than thrown, so the caller cannot tell that
			// nothing ran.
			return;
		}
		switch (identifier)
		{
		case PARTYRISK:
			// A null context makes every stored assessment use the default assessment context.
			RiskController.processAll(null);
			break;
		// Not reachable with the current single constant; it logs any constant that has no case of
		// its own.
		default:
			CFReason.ANALYTICS_UNKNOWN_IDENTIFIER.log(new Object[] {identifierString}, _logger, CLS, METHOD_NAME);
		};
		
	}
}
