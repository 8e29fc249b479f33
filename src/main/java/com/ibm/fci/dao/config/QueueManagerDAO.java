/*
 * Lists every queue name on a configured IBM MQ queue manager by sending a PCF inquiry, turning
 * each returned name into a numbered GenericTypePOJO. The connection details (queue manager name,
 * MQ home, host, port, channel) each come from a system property looked up by stereotype through
 * SystemPropertyDAO. Some of them fall back to defaults when the property is absent.
 * getAllQueueReferences calls those getters, sets up the MQ library path, connects, sends and
 * reads the first response, then always resets java.library.path and disconnects. Failures surface
 * as DAOException with QUEUE_MANAGER_LOOKUP_ERROR.
 */
package com.ibm.fci.dao.config;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.config.pojo.SystemPropertyPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.mq.MQUtils10;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.pcf.MQCFH;
import com.ibm.mq.pcf.MQCFIN;
import com.ibm.mq.pcf.MQCFSL;
import com.ibm.mq.pcf.MQCFST;
import com.ibm.mq.pcf.PCFAgent;
import com.ibm.mq.pcf.PCFParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class QueueManagerDAO {

	public static final String COPYRIGHT = 
	"\n\n"+
	"Licensed Materials - Property of Example Corp\n\n"+
	"Example Product PID 5900-A0H\n\n"+
	"Example Product, Private PID 5737-E41\n\n"+
	"(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\n"+
	"US Government Users Restricted Rights - Use, duplication or\n"+
	"disclosure restricted by GSA ADP Schedule Contract with\n"+
	"Example Corp.\n\n";
	private static final String CLS = QueueManagerDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(QueueManagerDAO.class.getPackage().getName());
	
	public static List<GenericTypePOJO> getAllQueueReferences() throws DAOException {
		final String methodName = "getAllQueueReferences";
		PCFAgent agent = null;
		MQCFH cfh = null;
		MQCFSL cfsl = null;
		// queue name "*" (2016), queue type (20) all (1001)
		PCFParameter[] parameters = { new MQCFST( 2016, "*"), new MQCFIN( 20, 1001) };
		MQMessage[] responses;
		ArrayList<GenericTypePOJO> results = new ArrayList<GenericTypePOJO>();
		String libPath = System.getProperty("java.library.path");
		try {
			try {
				// Setup runs inside the try, so a failure here or in any getter is logged and
				// wrapped by the generic catch below.
				MQUtils10.setupMQPath(QueueManagerDAO.getMQHomePath(), libPath);
				String qMgrName = QueueManagerDAO.getQueueManagerName();
				// A missing CF.MQ.QMGR property yields null, so "DEFAULT" is the name passed to
				// connect.
				qMgrName = qMgrName != null ? qMgrName : "DEFAULT"; 
				if (_logger.isLoggable(Level.FINER)) {
					_logger.fine("Checking Queue Manager name : " + qMgrName);
				}
				// A port value that is not an integer makes parseInt throw NumberFormatException,
				// which the generic catch logs and wraps as QUEUE_MANAGER_LOOKUP_ERROR.
				agent = new PCFAgent( QueueManagerDAO.getMQHost(), Integer.parseInt( QueueManagerDAO.getMQPort() ), QueueManagerDAO.getMQChannel() );
				agent.connect( qMgrName);
				// command 18: inquire queue names
				responses = agent.send( 18, parameters );
				// Only the first response message is examined. A null response array leaves cfh
				// null and is treated like a nonzero reason code. An empty array makes
				// responses[0] throw, which the generic catch wraps.
				if (responses != null) {
					cfh = new MQCFH(responses[0]);
				}
				if (cfh == null || cfh.reason != 0) {
					if (_logger.isLoggable(Level.FINER)) {
						_logger.fine("Unable to connect to the queue manager to obtain the queues");
					}
					throw new DAOException(CFReason.QUEUE_MANAGER_LOOKUP_ERROR);
				}
				cfsl = new MQCFSL(responses[0]);
				for (int i = 0; i < cfsl.strings.length; i++) {
					GenericTypePOJO queue = new GenericTypePOJO();		
				    // Ids are 1-based positions in the response, so names ["Q1","Q2"] become ids 1
				    // and 2, each with the queue name as both name and stereotype.
				    queue.setId(new Long(i + 1));		
				    queue.setName( cfsl.strings[i] );
				    queue.setStereotype( cfsl.strings[i] );
				    results.add( queue );	
				}
			} catch (DAOException e) {
				// Rethrown unchanged so the generic catch below does not log it and wrap it a
				// second time.
				throw e;
			} catch (Exception e) {
				CFReason.QUEUE_MANAGER_LOOKUP_ERROR.log(null, e, _logger, CLS, methodName);
				throw new DAOException(CFReason.QUEUE_MANAGER_LOOKUP_ERROR);
			}
		} finally {
			try {
				// Resets the library path to the value captured before setup, on success and
				// failure alike. A DAOException thrown from this finally block replaces any
				// exception already propagating from the try.
				System.setProperty("java.library.path", libPath);
				if (agent != null) {
					agent.disconnect();
				}
			} catch (MQException mqe) {
				CFReason.QUEUE_MANAGER_LOOKUP_ERROR.log(null, mqe, _logger, CLS, methodName);
				throw new DAOException(CFReason.QUEUE_MANAGER_LOOKUP_ERROR);
			}
		}
		return results;
	}
	
	/**
	 * Each getter reads one system property by stereotype and logs PROPERTY_NOT_FOUND when it is
	 * absent. This one and getMQHomePath then return null, while host, port and channel substitute
	 * defaults. The exiting log records the raw value, so it shows null even when a default is
	 * returned.
	 */
	public static String getQueueManagerName() throws DAOException {
		final String methodName = "getQueueManagerName";
		_logger.entering(CLS, methodName);
		SystemPropertyPOJO sp = SystemPropertyDAO.getSystemPropertyByStereoType("CF.MQ.QMGR");
		String result = null;
		if (sp == null) {
			CFReason.PROPERTY_NOT_FOUND.log(new String[] { "CF.MQ.QMGR" }, _logger, CLS, methodName);
		} else {
			result = sp.getValue();
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}
	
	public static String getMQHomePath() throws DAOException {
		final String methodName = "getMQHomePath";
		_logger.entering(CLS, methodName);
		SystemPropertyPOJO sp = SystemPropertyDAO.getSystemPropertyByStereoType("CF.MQ.HOME");
		String result = null;
		if (sp == null) {
			CFReason.PROPERTY_NOT_FOUND.log(new String[] { "CF.MQ.HOME" }, _logger, CLS, methodName);
		} else {
			result = sp.getValue();
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}
	
	public static String getMQHost() throws DAOException {
		final String methodName = "getMQHost";
		_logger.entering(CLS, methodName);
		SystemPropertyPOJO sp = SystemPropertyDAO.getSystemPropertyByStereoType("CF.MQ.HOST");
		String result = null;
		if (sp == null) {
			CFReason.PROPERTY_NOT_FOUND.log(new String[] { "CF.MQ.HOST" }, _logger, CLS, methodName);
		} else {
			result = sp.getValue();
		}
		_logger.exiting(CLS, methodName, result);
		return result == null?"localhost":result;
	}
	
	public static String getMQPort() throws DAOException {
		final String methodName = "getMQPort";
		_logger.entering(CLS, methodName);
		SystemPropertyPOJO sp = SystemPropertyDAO.getSystemPropertyByStereoType("CF.MQ.PORT");
		String result = null;
		if (sp == null) {
			CFReason.PROPERTY_NOT_FOUND.log(new String[] { "CF.MQ.PORT" }, _logger, CLS, methodName);
		} else {
			result = sp.getValue();
		}
		_logger.exiting(CLS, methodName, result);
		return result == null?"CF.MQ.PORT":result;
	}
	
	public static String getMQChannel() throws DAOException {
		final String methodName = "getMQChannel";
		_logger.entering(CLS, methodName);
		SystemPropertyPOJO sp = SystemPropertyDAO.getSystemPropertyByStereoType("CF.MQ.CHANNEL");
		String result = null;
		if (sp == null) {
			CFReason.PROPERTY_NOT_FOUND.log(new String[] { "CF.MQ.CHANNEL" }, _logger, CLS, methodName);
		} else {
			result = sp.getValue();
		}
		_logger.exiting(CLS, methodName, result);
		return result == null?"FCIQM.NONSSL.SVRCONN":result;
	}
	
}
