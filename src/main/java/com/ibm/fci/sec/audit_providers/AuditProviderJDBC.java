package com.ibm.fci.sec.audit_providers;

import com.ibm.fci.sec.audit.AuditException;
import com.ibm.fci.sec.audit.AuditRecord;
import com.ibm.fci.sec.audit.AuditSearchCriteria;
import com.ibm.fci.sec.audit.interfaces.AuditError;
import com.ibm.fci.sec.audit.interfaces.AuditProviderInterface;
import com.ibm.fci.sec.dao.audit.AuditRecordDAO;
import com.ibm.fci.sec.dao.audit.Utils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
* Storage provider that writes audit records to a JDBC database.
*/
public class AuditProviderJDBC implements AuditProviderInterface{



	private static final String CLS =  AuditProviderJDBC.class.getName();
	private static final String PKG =  AuditProviderJDBC.class.getPackage().getName();

	/** logger */
	private static final Logger _logger = Logger.getLogger(PKG);

	public static final String COPYRIGHT =
	     "\n\nLicensed Materials - Property of Examplesoft\n\n"
	    +"Examplesoft Financial Crimes Insight with Watson PID 5900-A0H\n\n"
	    +"Examplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
	    +"(C) Copyright Examplesoft Ltd. 2018  All Rights Reserved\n\n"
	    +"US Government Users Restricted Rights - Use, duplication or\n"
	    +"disclosure restricted by GSA ADP Schedule Contract with\n"
	    +"Examplesoft Ltd.\n\n";

	/** default JDBC database name */
	public final static String JDBC_AUDIT = "java:comp/env/jdbc/fciaudit";
	/**
	 * JNDI name used for the lookup. initialize replaces it when its map holds
	 * "AUDIT.PROVIDER.JDBC".
	 */
	private String jdbcName = JDBC_AUDIT;


	/** datasource object */
	private DataSource _dataSource = null;

	/**
	 * implementation of the write record method required by the audit interface
	 * @see com.ibm.fci.sec.audit.interfaces.AuditProviderInterface#writeRecord(com.ibm.fci.sec.audit.AuditRecord)
	 */
	@Override
	public void writeRecord(AuditRecord auditRecord) throws AuditException
	{
		String method = "writeRecord";

		if(_logger.isLoggable(Level.FINER)){
			_logger.entering(CLS, "writeRecord",auditRecord);
		}

		// A single record is wrapped in a one-element list so both write paths share one insert.
		ArrayList<AuditRecord> recList = new ArrayList<AuditRecord>();
		recList.add(auditRecord);
		writeRecords(recList);

		if(_logger.isLoggable(Level.FINER)){
			_logger.exiting(CLS,"writeRecord");
		}
	}

	/*
	 * look up the JDBC data source, cached after the first lookup
	 */
	private DataSource getDataSource(String dataSourceName) throws AuditException{
		final String methodName = "getDataSource";
		_logger.entering(CLS,methodName,dataSourceName);
		// The data source is looked up once and then cached. A name set by initialize after the
		// first lookup is not used.
		if (_dataSource == null){
			try{
				InitialContext ic = new InitialContext();
				_dataSource = (DataSource) ic.lookup(dataSourceName);
			}catch(Exception e){
				_logger.logp(Level.SEVERE, CLS, methodName, e.getLocalizedMessage());
				throw new AuditException (AuditError.INVALID_DATABASE_ERROR);
			}
		}

		_logger.exiting(CLS,methodName,_dataSource);


		return _dataSource;
	}
	/**
	 * implementation of the write record method required by the audit interface
	 * @see com.ibm.fci.sec.audit.interfaces.AuditProviderInterface#writeRecords(java.util.List)
	 */
	@Override
	public void writeRecords(List<AuditRecord> records) throws AuditException
	{
		String method = "writeRecord";
		if(_logger.isLoggable(Level.FINER)){
			_logger.entering(CLS, "writeRecord",records);
		}

		Connection conn = null;
		try {
			// A SQLException from getting the connection or from the insert is logged and rethrown
			// as INVALID_DATABASE_ERROR.
			conn = getDataSource(jdbcName).getConnection();
			AuditRecordDAO.insert(conn,records);
		}catch ( java.sql.SQLException e ) {
			Utils.logException( _logger, CLS, "writeRecord", "", e );

			throw new com.ibm.fci.sec.audit.AuditException( AuditError.INVALID_DATABASE_ERROR );
		} finally {
			if ( conn != null ) {
				try {
					conn.close();
				} catch ( java.sql.SQLException e ) {
					Utils.logException( _logger, CLS, "writeRecord", "", e );
				}
			}
		}

		if(_logger.isLoggable(Level.FINER)){
			_logger.exiting(CLS,"writeRecord");
		}

	}


	/**
	 * implementation of the initialize method required by the audit interface
	 * @see com.ibm.fci.sec.audit.interfaces.AuditProviderInterface#initialize(java.util.Map)
	 */
	@Override
	public void initialize(Map<String, String> params)
	{
		final String method = "initialize";
		// A null map, or one without the key, leaves the current name unchanged.
		if ( null != params ) {
			String jdbcRef = params.get("AUDIT.PROVIDER.JDBC");
			if(jdbcRef != null){
				 if(_logger.isLoggable(Level.FINE)){
					_logger.logp(Level.FINE, CLS, method, "Using custom JDBC ref="+jdbcRef);
				}
				jdbcName = jdbcRef;
			}

		}
	}

	/**
	 * Limit reported by this provider; the Kafka provider reports 32*1048576.
	 */
	private Integer MAX_PAYLOAD_SIZE = 32000;

	/**
	* implementation of the method required by the audit interface.
	 * @see com.ibm.fci.sec.audit.interfaces.AuditProviderInterface#getMaxPayloadSize()
	 */
	@Override
	public int getMaxPayloadSize() {
		return(this.MAX_PAYLOAD_SIZE);
	}



    /**
	 * This method searches the audit records database based on the searchCriteria objects passed in
	 * @param criteria - search criteria parms
	 * @param startIdx - first object index, for page mode
	 * @param count - object count
	 * @return the matching audit records
	 * @throws com.ibm.fci.sec.audit.AuditException
	 */
	@Override
	public List<AuditRecord> search( List<AuditSearchCriteria> criteria, Long startIdx, Long count)
		throws com.ibm.fci.sec.audit.AuditException {

		String method = "search";
		// Starts empty but is replaced by whatever the DAO returns.
		List<AuditRecord> lRet = new ArrayList<AuditRecord>();
		Connection conn=null;

		try {
			conn =  getDataSource(jdbcName).getConnection();
			lRet =  AuditRecordDAO.search(conn, criteria, startIdx, count);

		} catch ( com.ibm.fci.sec.dao.audit.AuditJdbcException e ) {
			throw new com.ibm.fci.sec.audit.AuditException(AuditError.INVALID_DATABASE_ERROR, e.getArgs());

		} catch ( java.sql.SQLException e ) {
			Utils.logException( _logger, CLS, "search", "", e );
			throw new com.ibm.fci.sec.audit.AuditException( AuditError.INVALID_DATABASE_ERROR );

		} finally {
			if ( conn != null ) {
				try {
					conn.close();
				} catch ( java.sql.SQLException e ) {
					Utils.logException( _logger, CLS, "search", "", e );
				}
			}
		}

		return(lRet);
	}



}
