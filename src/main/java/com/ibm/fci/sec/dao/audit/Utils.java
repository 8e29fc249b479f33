/*
 * Logs the failed SQL text at SEVERE, then the messages of the exception and of the exceptions
 * chained to it, up to five in total, stopping early when the chain ends.
 */
package com.ibm.fci.sec.dao.audit;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Utils {

	public static void  logException(Logger _logger, String CLS, String method, String sql, SQLException e) {
		int maxE = 5;
		_logger.logp(Level.SEVERE, CLS, method, "Error when executing ("+sql+"). First "+ maxE+" messages are:");
		for (int i =0; i<maxE; i++) {
			_logger.logp(Level.SEVERE, CLS, method, e.getLocalizedMessage());			
			e = e.getNextException();
			if (null == e) {
				break;
			}
		}
	}
}
