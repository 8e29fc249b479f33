/*
 * Declares one operation: persist string content under an identifier, within a given transaction.
 * It returns an ObjectRef and reports failure with DataHandlerException.
 */
package com.ibm.fci.datahandler;

import com.ibm.fci.dao.common.pojo.ObjectRef;

import java.util.UUID;

public interface DataHandler {

	public final static String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

	public ObjectRef persist(UUID transactionId, String id, String content) throws DataHandlerException;
}
