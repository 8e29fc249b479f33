/*
 * Runs stereotype translation on each folio property that carries a type, using a database
 * connection bound to a transaction that initialise opens and cleanUp ends. The calls must come in
 * the order initialise, then run for each property, then cleanUp, because run relies on the
 * transaction id and connection that initialise sets. After each translation, success or failure
 * is reported to the shared TransactionManager against that transaction. Every instance goes
 * through one static translator under one static lock.
 */
package com.ibm.fci.folio.handler.internal;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.generic.CreateStereotypeTranslator;
import com.ibm.fci.dao.generic.IStereotypeTranslator;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.folio.handler.IFolioPropertyHandler;

import java.sql.Connection;
import java.util.Iterator;
import java.util.UUID;

/**
 * Property translator handler is responsible for performing any stereotype translation required on folio properties
 * during the processing of folios.
 */
public class PropertyTranslatorHandler implements IFolioPropertyHandler {

	public static final String COPYRIGHT = 
			"\n\nLicensed Materials - Property of Example Co.\n\nExample Analytics Suite PID 5900-A0H\n\n"
			+ "Example Analytics Suite, Private PID 5737-E41\n\n(C) Copyright Example Co. 2017, "
			+ "2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure "
			+ "restricted by GSA ADP Schedule Contract with\nExample Co.\n\n";
	
	// Class name  
	private static final String CLS = PropertyTranslatorHandler.class.getName();
	
	// Get a handle on the logger
	private static CFMLogger _logger = CFMLogger.getLogger(
			PropertyTranslatorHandler.class.getPackage().getName());

	/**
	 * Static, so every handler instance in the JVM shares this monitor and only one translation
	 * runs at a time across all of them.
	 */
	private static final Object translatorLock = new Object();
	
	/**
	 * Shared by all instances; replacing it through setStereotypeTranslator changes the translator
	 * for every handler, including ones already initialised.
	 */
	private static IStereotypeTranslator stereotypeTranslator = new CreateStereotypeTranslator();
	
	/**
	 * Set by initialise and passed to TransactionManager on every state update and on
	 * endTransaction; it is null until initialise has run.
	 */
	private UUID transactionId;
	
	/**
	 * Obtained from the transaction in initialise, so every translation done by this instance runs
	 * on that transaction's connection.
	 */
	private Connection connection;
	
	@Override
	public void run(Folio folio, Property property, Iterator<Property> iterator) throws Exception {
		final String METHOD_NAME = "run";
		
		_logger.entering(CLS, METHOD_NAME, new Object[] { folio });
		
		// Translation is serialised across all handler instances.
		synchronized (translatorLock) {
			try {
				if(property.getType() != null){
					//Create new description for new property type. 
					property.getType().setDescription("Property Type created by Analytics");
					// The description set just above is already on the type when the translator
					// receives the property.
					property = stereotypeTranslator.translateProperty(property, StereotypeLookupType.FOLIO_PROPERTY_TYPE, connection);
					
					// A translation marks the transaction successful; a failure marks it failed
					// and rethrows, so the caller still sees the original exception.
					TransactionManager.getInstance().updateTransactionState(transactionId, true);
				}
			}catch (Exception ex) {
				TransactionManager.getInstance().updateTransactionState(transactionId, false);
				throw ex;
			}			
		}
		
		_logger.exiting(CLS, METHOD_NAME);
	}

	@Override
	public void initialise() throws Exception {
		final String METHOD_NAME = "initialise";

		_logger.entering(CLS, METHOD_NAME);
		
		transactionId = TransactionManager.getInstance().startTransaction();
		connection = TransactionManager.getInstance().getConnection(transactionId);

		_logger.exiting(CLS, METHOD_NAME);
	}

	@Override
	public void cleanUp() throws Exception {
		final String METHOD_NAME = "cleanUp";

		_logger.entering(CLS, METHOD_NAME);
		
		TransactionManager.getInstance().endTransaction(transactionId);		
		
		_logger.exiting(CLS, METHOD_NAME);
	}

	public static void setStereotypeTranslator(IStereotypeTranslator translator) {		
		// Static setter, so the new translator applies to all instances; calls already inside the
		// lock keep the translator they started with.
		stereotypeTranslator = translator;
	}

}
