/*
 * Deletes every metadata mapping of one system and then every metadata element of that system. All
 * of it runs on one connection with auto-commit off, so the deletes commit together or roll back
 * together.
 */
package com.ibm.fci.dao.data_import;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;
import com.ibm.fci.dao.data_import.pojo.MetadataMappingPOJO;
import com.ibm.fci.dao.data_import.pojo.SystemRefPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

public class MetadataController {
	
	public static final String COPYRIGHT =	"\n\nLicensed Materials - Property of Example Corp.\n\nExample Product PID 5900-A0H\n\nExample Product, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";
	
	private static final String CLS = MetadataController.class.getName(); 
	private static final String PKG = MetadataController.class.getPackage().getName(); 
	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

	public static void deleteAllMappingsAndMetadata(SystemRefPOJO sys_ref) throws DAOException, SQLException {
		final String method = "silentlyDeleteAllMappingsAndMetadata";
		_logger.entering( CLS, "silentlyDeleteAllMappingsAndMetadata", sys_ref );
		
		// A null system or system id is logged as a missing argument, and the method returns
		// without touching the database or throwing.
		if( sys_ref == null || sys_ref.getId() == null)
		{
			CFReason.MISSING_ARG.log( new Object [] { "sys_ref" }, _logger, CLS, "silentlyDeleteAllMappingsAndMetadata" );
			_logger.exiting( CLS, "silentlyDeleteAllMappingsAndMetadata" );
			return;
		}
		
		
		
		boolean success = false;
		Connection conn = null;
		try
		{
			conn = DBManager.getConnection();
			// Turning auto-commit off holds each delete in one transaction until commitOrRollback
			// decides its outcome.
			conn.setAutoCommit( false );
			
			Collection<MetadataMappingPOJO> maps = MetadataMappingDAO.getMetadataMappingsBySystemId(conn, sys_ref.getId().longValue());
			for (MetadataMappingPOJO map : maps)
			{
				MetadataMappingDAO.deleteMetadataMapping(conn, map.getMapping_id().longValue() );
			}
			
			Collection<MetadataElementPOJO> elements = MetadataElementDAO.getMetadataElementsBySystemID(conn,
					sys_ref.getId() );
			for (MetadataElementPOJO element : elements)
			{
				MetadataElementDAO.deleteMetadataElement(conn, element );
				
			}
			
			
			// success becomes true only after every delete returns. Any exception leaves it false,
			// so the finally block rolls back and the exception still reaches the caller. The
			// connection is returned in both cases.
			success = true;
		}
		finally
		{
			DBManager.commitOrRollback(conn, success);
			DBManager.returnConnection( conn );
		}
		
		_logger.exiting( CLS, "silentlyDeleteAllMappingsAndMetadata" );
	}
}
