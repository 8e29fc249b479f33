/*
 * Records data-import failures as rows in the import error log through DataImportErrorLogDAO. Each
 * row is tagged with the import's mapping id, import id and a sequence band. logBatchMessageToDB
 * builds a message that locates a failed batch, logs it at SEVERE and passes it to
 * logCsvErrorMessagesToDB for the insert. An insert failure is logged and swallowed, so logging
 * never throws back to the import.
 */
package com.ibm.fci.dao.data_import;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.audit.DataImportErrorLogDAO;
import com.ibm.fci.dao.audit.pojo.DataImportErrorLogPOJO;
import com.ibm.fci.dao.data_import.pojo.DataImportInvoke;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.util.logging.Level;

public class LogToDB  {

	public static final String COPYRIGHT =	"\n\nLicensed Materials - Property of Example Corp.\n\nExample Product PID 5900-A0H\n\nExample Product, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	private static final String CLS = LogToDB.class.getName();
	private static final String PKG = LogToDB.class.getPackage().getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

	public static void logCsvErrorMessagesToDB( DataImportInvoke theInvokeCmd, long sequence, String sql_str, String sql_err)
	{
		final String method = "logCsvErrorMessagesToDB";
		if (_logger.isLoggable( Level.FINER ))
			_logger.entering( CLS, "logCsvErrorMessagesToDB", new Object[] {theInvokeCmd,sequence,sql_str,sql_err } );

		// The mapping id and import id both come from the invoke command's DataImport POJO, so
		// that POJO must be set before this call.
		DataImportErrorLogPOJO dep = new DataImportErrorLogPOJO();
		dep.setMappingId(theInvokeCmd.getDataImportPojo().getMappingId() );
		dep.setImport_id( theInvokeCmd.getDataImportPojo().getId() );
		dep.setSequence_band( sequence );
		dep.setSql_err(sql_err);
		dep.setSql_str(sql_str);
		try
		{
			DataImportErrorLogDAO.insert( dep );
		}
		catch ( DAOInputException e)
		{
			// DAOInputException is caught ahead of DAOException, so it is logged under the input
			// reason code rather than the general one.
			CFReason.DATAIMPORT_EX_GEN_DAO_INPUT.log(  new Object[] {e.getLocalizedMessage()}, _logger, CLS, "logCsvErrorMessagesToDB"   );
		}
		catch ( DAOException e)
		{
			CFReason.DATAIMPORT_EX_GEN_DAO.log(  new Object[] {e.getLocalizedMessage()}, _logger, CLS, "logCsvErrorMessagesToDB"   );
		}
		catch ( Throwable t) {
			// Catching Throwable also covers runtime exceptions and errors raised during the
			// insert, so none of them escape.
			CFReason.DATAIMPORT_EX_GEN_DAO.log(  new Object[] {t.getLocalizedMessage()}, _logger, CLS, "logCsvErrorMessagesToDB"   );
		}
		_logger.exiting( CLS, "logCsvErrorMessagesToDB");
	}

	public static void logBatchMessageToDB( DataImportInvoke theInvokeCmd, int batchCount, int sequence, String insertSql ){

		// The batch count is 1-based: (batchCount - 1) * batchSize is the number of records in
		// earlier batches. With batchCount 3 and batch size 1000, the text reads "Error near
		// record (2000 + N)".
		String	batch_cnt_err_msg = "DataImport Message: Error near record ("  + ((( batchCount -1) * theInvokeCmd.getBatchSize()) + " + N) where N is 'batch element #N' in the DB2 driver msg after this msg. Failure on batch number=" + batchCount + ", batch_size=" + theInvokeCmd.getBatchSize()  );

		_logger.logp(Level.SEVERE, CLS, "logBatchMessageToDB", batch_cnt_err_msg);

		// The int sequence widens to long, and the built message is stored as the SQL error text
		// beside the failing insert.
		logCsvErrorMessagesToDB( theInvokeCmd, sequence, insertSql, batch_cnt_err_msg );

	}

}
