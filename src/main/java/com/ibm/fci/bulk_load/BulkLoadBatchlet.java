package com.ibm.fci.bulk_load;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.bulk_load.parsers.BulkLoadParserIndividual;
import com.ibm.fci.bulk_load.parsers.BulkLoadParserInterface;
import com.ibm.fci.bulk_load.parsers.BulkLoadParserOrganization;
import com.ibm.fci.common.util.CSVReader;
import com.ibm.fci.dao.bulk_load.BulkDAOException;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

/**
 * Batch controller that bulk loads a CSV file through a data type specific parser
 */
public class BulkLoadBatchlet
{
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Examplesoft\n\n"
		    + "Examplesoft Financial Crimes Insight PID 5900-A0H\n\n"
		    + "Examplesoft Financial Crimes Insight, Private PID 5737-E41\n\n"
		    + "(C) Copyright Examplesoft 2017  All Rights Reserved\n\n"
		    + "US Government Users Restricted Rights - Use, duplication or\n"
		    + "disclosure restricted by GSA ADP Schedule Contract with\n"
		    + "Examplesoft.\n\n";
	  

	private static final String CLS = BulkLoadBatchlet.class.getName();
	private static final String PKG = BulkLoadBatchlet.class.getPackage().getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

	// Job property keys
	private static final String PROPERTY_CSV_FILEPATH 			= "csvFilePath";      // required parameter
	/**
	 * Parsed in initialize. A value that is not a number, or falls outside 1..BATCHSIZE_MAX, fails
	 * the job instead of falling back to the default.
	 */
	private static final String PROPERTY_BATCHSIZE 				= "batchSize";        // optional, default = 1000

	// Identifies the type of CSV input file. Must be 'Individual', 'Organization' or 'Custom'
	private static final String PROPERTY_CSV_FILE_DATA_TYPE 	= "csvFileDataType";        // required
	/**
	 * Read only when csvFileDataType is 'Custom'. If it is missing, initialization fails.
	 */
	private static final String PROPERTY_CUSTOM_CLASS_NAME = "customParserClassName"; // req. if 'Custom' 
	  
	// Required and optional column names within CSV file for BulkLoad-Individual
	private static final Set<String> colInd =  Collections.unmodifiableSet(new HashSet<String>(
		   Arrays.asList(
		      "EXTERNAL_PARTY_ID", "REMOTE_SYSTEM_ID", "PARTY_TYPE", "LAST_NAME", "FIRST_NAME", "LEGAL_NAME", 
		      "MIDDLE_NAME", "MAIDEN_NAME", "ALIAS", "GENDER", "BIRTH_DATE", "DEATH_DATE", 
		      "MARITAL_STATUS", "ENTRY_TIMESTAMP", "REVIEW_TIMESTAMP", "END_TIMESTAMP", "PRIOR_SAR_COUNT", 
		      "LAW_ENFORCEMENT_ALERT_COUNT", "PAST_CONFIRMED_FRAUD", "PAST_SUSPECTED_FRAUD",
		      "NATIONALITY", "CITIZENSHIP", "OCCUPATION", "POSITION", "DIVISION", "LINE_OF_BUSINESS", "WORKS_FOR", "REPORTS_TO", "LOCATION", "PRIMARY_CONTACT_POINT",
		      "ALTERNATE_CONTACT_POINT", "SSN", "GEOGRAPHY", "HOME_PHONE", "WORK_PHONE", "CELL_PHONE", "HOME_ADDRESS_LINE1", "HOME_ADDRESS_LINE2", "HOME_ADDRESS_LINE3",
		      "HOME_ADDRESS_CITY", "HOME_ADDRESS_CODE", "HOME_ADDRESS_COUNTY", "HOME_ADDRESS_STATE", "HOME_ADDRESS_COUNTRY", "HOME_ADDRESS_LAT", "HOME_ADDRESS_LONG",
		      "WORK_ADDRESS_LINE1", "WORK_ADDRESS_LINE2", "WORK_ADDRESS_LINE3", "WORK_ADDRESS_CITY", "WORK_ADDRESS_CODE", "WORK_ADDRESS_COUNTY",
		      "WORK_ADDRESS_STATE", "WORK_ADDRESS_COUNTRY", "WORK_ADDRESS_LAT", "WORK_ADDRESS_LONG",
		      "ALTERNATE_ADDRESS_LINE1", "ALTERNATE_ADDRESS_LINE2", "ALTERNATE_ADDRESS_LINE3", "ALTERNATE_ADDRESS_CITY", "ALTERNATE_ADDRESS_CODE",
		      "ALTERNATE_ADDRESS_COUNTY", "ALTERNATE_ADDRESS_STATE", "ALTERNATE_ADDRESS_COUNTRY", "ALTERNATE_ADDRESS_LAT", "ALTERNATE_ADDRESS_LONG"
		   )));

	// Required and optional column names within CSV file for BulkLoad-Organization
	private static final Set<String> colOrg =  Collections.unmodifiableSet(new HashSet<String>(
			Arrays.asList(
			      "EXTERNAL_PARTY_ID", "REMOTE_SYSTEM_ID", "COMPANY_NAME", "COMPANY_PHONE", "PARTY_TYPE", "ESTABLISHED_DATE", "ORGANIZATION_TYPE", "DISSOLVED_DATE", 
			      "DESCRIPTION", "PRIMARY_CONTACT_POINT", "ALTERNATE_CONTACT_POINT", "LINE_OF_BUSINESS", 
			      "GEOGRAPHY", "PARENT_COMPANY_TAXID", "ENTRY_TIMESTAMP", "REVIEW_TIMESTAMP", "END_TIMESTAMP", 
			      "PRIOR_SAR_COUNT", "LAW_ENFORCEMENT_ALERT_COUNT", "PAST_CONFIRMED_FRAUD", "PAST_SUSPECTED_FRAUD",
			      "TAX_ID",			      
			      "COMPANY_ADDRESS_LINE1", "COMPANY_ADDRESS_LINE2", "COMPANY_ADDRESS_LINE3", "COMPANY_ADDRESS_CITY", 
			      "COMPANY_ADDRESS_CODE", "COMPANY_ADDRESS_COUNTY", "COMPANY_ADDRESS_STATE", "COMPANY_ADDRESS_COUNTRY", "COMPANY_ADDRESS_LAT",
			      "COMPANY_ADDRESS_LONG"
		   )));
	
	private static final int BATCHSIZE_DEFAULT = 1000;
	/**
	 * Upper bound of the accepted batchSize range. The error text in initialize hard-codes
	 * "1..2000", so change both together.
	 */
	private static final int BATCHSIZE_MAX = 2000;

	/**
	 * Set only after this run has written the lock file. The cleanup in process therefore never
	 * deletes a lock owned by another job whose lock made this run fail.
	 */
	boolean createdLockFile = false;
	CSVReader csvReader = null;	
	private int batchSize = BATCHSIZE_DEFAULT;
	private String lockFile ="";
	private Properties props;
	private boolean stop = false;	
	/**
	 * Counts only rows from batches the handler accepted. Rows from a failed batch go to
	 * rowErrorCount instead.
	 */
	private Long rowCount = 0l;
	private Connection db2Conn = null;
	private String csvFileNameWithPath = null;
	/**
	 * Stays null until a connection is obtained, which tells the cleanup whether auto-commit needs
	 * restoring.
	 */
	private Boolean prevCommitState = null;
	private String runTime = "";
	
	// Timebase performacne instrumentation 	(ms = millisecond)
	long msStart = 0, msAfterInit=0, msEnd=0, msReadET=0;
	
	// Name of type of CSV file we are importing
	private String csvDataTypeStr = null;
	private static final String CSV_TYPE_INDIVIDUAL = "Individual";
	private static final String CSV_TYPE_ORGANIZATION = "Organization";
	private static final String CSV_TYPE_CUSTOM = "Custom";
	/**
	 * 'Custom' is accepted by the switch in initialize but is not in this set, so parameter error
	 * messages list only the two built-in types.
	 */
	private static final Set<String>KNOWN_IMPORT_TYPES =  Collections.unmodifiableSet(
			new HashSet<>(
				      Arrays.asList(
				    		  CSV_TYPE_INDIVIDUAL, CSV_TYPE_ORGANIZATION)));


	// Pluggable interface for Individual, Organization or custom parsers 
	BulkLoadParserInterface dataTypeHandler = null;
	
	/*
	 * Map column header names --> row index, which we generate when we
	 * read the header row of the CSV file. 
	 */
	private HashMap<String, Integer> mapColNameToCsvRowIndex = new HashMap<>();
	
	/* 
	 * Process the batchlet configuration and perform file processing and bulk load
	 */
	public String process(Properties props) throws Exception {

		final String method = "process";
		_logger.entering(CLS, method, props);
		this.props = props;

		// Failures in initialization also reach the catch and finally blocks below. These include
		// bad properties, a missing file or missing columns, and an existing lock. The lock and
		// connection are released however the job ends.
		try
		{
			msStart = System.currentTimeMillis();

			// our hook to operate on the properties supplied					
			initialize();

			msAfterInit = System.currentTimeMillis();
						
			// stop is set by processNextRowSet at end of input or by stop(). Either way, the batch
			// in progress finishes first.
			while (!stop) 
			{
				processNextRowSet(db2Conn);

				_logger.logp(Level.FINE, CLS, method, "rowCount=" + rowCount);
			}

			msEnd = System.currentTimeMillis();
			_logger.logp(Level.FINE, CLS, method, "rowCount  =" + rowCount);
			_logger.logp(Level.FINE, CLS, method, "errCount  =" + rowErrorCount);
			_logger.logp(Level.FINE, CLS, method, "msTotalET = " + (msEnd - msStart));
			_logger.logp(Level.FINE, CLS, method, "msInitET  = " + (msAfterInit - msStart));
			_logger.logp(Level.FINE, CLS, method, "msReadET  = " + (msReadET));
			// Execution time excludes CSV read time. For example, 10000 ms after init with 3000 ms
			// spent reading gives msExecET 7000.
			_logger.logp(Level.FINE, CLS, method, "msExecET  = " + ((msEnd - msAfterInit) - msReadET));
			
			// Any failed row fails the whole job
			if (0 != rowErrorCount)
			{
				String errMsg = "Failure, error row Count=" +rowErrorCount;
				_logger.logp(Level.SEVERE, CLS, method, errMsg);				
				throw new CFException(CFReason.BL_JOB_FAILED, new Object[] {errMsg});
			}
		}
		catch(Exception e)
		{
			String errMsg = "Caught " + e.getClass().getName() + ", msg =" + e.getLocalizedMessage();
			_logger.logp(Level.SEVERE, CLS, method, errMsg);
			System.err.println(errMsg);
			e.printStackTrace();
			throw e;
		}
		catch (Throwable t) 
		{
			String errMsg = "Caught " + t.getClass().getName() + ", msg =" + t.getLocalizedMessage();
			_logger.logp(Level.SEVERE, CLS, method, errMsg);
			System.err.println(errMsg);
			t.printStackTrace();
			throw t;
		} 
		finally 
		{
			// Restore state of autoCommit (recall we changed this to false for perf)
			if ((db2Conn != null) && (prevCommitState != null))
			{
				try {
					// Auto-commit is restored before the handler terminates and before the
					// connection goes back to the pool.
					db2Conn.setAutoCommit(prevCommitState);
				} catch (SQLException e) {
					_logger.logp(Level.SEVERE, CLS, method, "Error restoring Connection auto-commit state. Error is:" + e.getLocalizedMessage());
				}
			}
			// Terminate the dataTypeHandler (e.g. parserIndividual). 
			if (null != dataTypeHandler)
			{
				// Runs on every exit path, including a failed initialization, as long as a handler
				// was created.
				dataTypeHandler.terminate(db2Conn);
			}
			
			// Return our connection to the connection pool
			DBManager.returnConnection(db2Conn);
	
			if (lockFile != null)
			{
				// Attempt to cleanup lock file in /tmp
				File lockFileHandle = new File(lockFile);
				if (lockFileHandle != null)
				{
					if (lockFileHandle.exists())
					{
						if (lockFileHandle.isDirectory())
						{
							_logger.logp(Level.SEVERE, CLS, method, "Misconfiguration: Expected " + lockFile + " to be a file, not a directory.");
						}
						// A lock found at startup belongs to another run. It is left in place
						// because createdLockFile stays false.
						if (createdLockFile) 
						{
							if (lockFileHandle.delete() == false)
							{
								_logger.logp(Level.SEVERE, CLS, method, "Unable to remove lock file " + lockFile);
							}
						}
					}
				}
			}
			if (csvReader != null)
			{
				csvReader.close();
			}
		}
		return "Some Output";
	}

	public void stop() {
		stop = true;

	}


	private void initialize() throws CFException 
	{
		final String method = "initialize";
		_logger.entering(CLS, method);
				
		Date date = new Date();		
		// The timestamp has second resolution. Two runs on the same file within one second share
		// an error records file, which is opened in append mode.
		runTime = new SimpleDateFormat("yyyyMMdd-HHmmss").format(date);
		
		if (props == null)
		{
			String errMsg = "null Properties passed. Terminating...";
			_logger.logp(Level.SEVERE, CLS, method, errMsg);
			throw new CFException(CFReason.BL_INTERNAL_ERR, new Object[] {"null Properties passed"});
		}

		String batchSizeStr = props.getProperty(PROPERTY_BATCHSIZE);
		if ((batchSizeStr == null) || (batchSizeStr.length() == 0))
		{
			_logger.logp(Level.INFO, CLS, method, "No " + PROPERTY_BATCHSIZE + " property specified. Defaulting to " + BATCHSIZE_DEFAULT);
			batchSize = BATCHSIZE_DEFAULT;
		}
		else
		{
			try {
				batchSize = Integer.valueOf(batchSizeStr);
				// Rejects 0 and negative values as well as values above BATCHSIZE_MAX.
				if ((batchSize<1) || (batchSize>(BATCHSIZE_MAX)))
				{
					throw new CFException(CFReason.BL_JOB_INV_PARAM, new Object[] {PROPERTY_BATCHSIZE, batchSize, "1..2000"});
				}
			} catch (NumberFormatException e) {
				throw new CFException(CFReason.BL_JOB_INV_PARAM, new Object[] {PROPERTY_BATCHSIZE, batchSizeStr, "1..2000"});
			}
		}
		_logger.logp(Level.FINE, CLS, method, "batchSize=" + batchSize);
	
		csvFileNameWithPath = props.getProperty(PROPERTY_CSV_FILEPATH);
		if ((csvFileNameWithPath == null) || (csvFileNameWithPath.length() == 0))
		{
			throw new CFException(CFReason.BL_JOB_INPUTFILE_INV, new Object[] {csvFileNameWithPath});
		}
		else
		{
			// We'll open the file full file location ...
			try {
				csvReader = new CSVReader(new BufferedReader(new FileReader(csvFileNameWithPath)));
			} catch (FileNotFoundException e) {
				throw new CFException(CFReason.BL_JOB_INPUTFILE_INV, new Object[] {csvFileNameWithPath});			
			}

			
			// Read the header row and build up a map of column name -> row index
			String [] colHeaders = csvReader.readNext();			
			if (colHeaders == null)
			{
				throw new CFException(CFReason.BL_JOB_INPUTFILE_INV, new Object[] {csvFileNameWithPath});
			}
			for (int i = 0; i < colHeaders.length; i++)
			{				
				// Header names are matched exactly as written. If a name repeats, the later column
				// index wins.
				mapColNameToCsvRowIndex.put(colHeaders[i], i);
			}

			// Table lock: Do not allow multiple copies of jobs for same file to execute concurrently, since
			// we will produce duplicate load records if same input file processed concurrently.
			// Note: use csvFile name (no path) in the lock file name.
			File csvFile = new File(csvFileNameWithPath);
			// Only the file name is used. Files with the same name in different directories
			// therefore share one lock and cannot load concurrently.
			lockFile = "/tmp/bpl_lock_" + csvFile.getName();
			File lockFileHandle = new File(lockFile);

			if (lockFileHandle.exists())
			{
				// Attempt to close reader and throw exception 
				csvReader.close();
				throw new CFException(CFReason.BL_JOB_LOCKFILE_EXISTS,
						new Object[] { csvFileNameWithPath });
			} 
			else
			{
				// Create the lock file
				try {
					if (!lockFileHandle.createNewFile())
					{
						csvReader.close();
						throw new CFException(CFReason.BL_JOB_LOCKFILE_EXISTS,
								new Object[] { csvFileNameWithPath });
					}
					FileWriter fw = new FileWriter(lockFile);
					fw.write('c');
					fw.close();
				} catch (IOException e) 
				{
					// Close input reader since we're exception processing
					csvReader.close();
					throw new CFException(CFReason.BL_JOB_LOCKFILE_CREATE_FAIL,
							new Object[] { csvFileNameWithPath });
				}
				createdLockFile = true;
			}
						
			// Get the db2Connection and set autoCommit false for performance reasons...
			try {
				// The lock already exists at this point, so if getting the connection fails, the
				// cleanup in process still deletes it.
				db2Conn = DBManager.getConnection();
				
				// Saved before changing it so the finally block in process can put it back. From
				// here on, commits are left to the handler.
				prevCommitState = db2Conn.getAutoCommit();
				// We'll manage commits ourselves
				db2Conn.setAutoCommit(false);

			} catch(SQLException | DAOException e)
			{
				throw new  CFException(CFReason.BL_INTERNAL_ERR, new Object[] {"Exception " +  e.getClass().getName() + ". Message:" + e.getLocalizedMessage()});
			}
			
			// Identify the type of CSV file we are processing and perform type specific initialization...
			csvDataTypeStr = props.getProperty(PROPERTY_CSV_FILE_DATA_TYPE);
		
			if ((csvDataTypeStr == null) || (csvDataTypeStr.length() == 0))
			{								
				String errMsg = "Missing " + PROPERTY_CSV_FILE_DATA_TYPE + " parameter";
				_logger.logp(Level.SEVERE, CLS, method, errMsg);
				throw new CFException(CFReason.BL_JOB_INV_PARAM, new Object[] {PROPERTY_CSV_FILE_DATA_TYPE, KNOWN_IMPORT_TYPES.toString()});
			}
			else
			{
				// We'll use this for output file names
				String errFilePrefix = csvFileNameWithPath + "-" + runTime;

				// Based on CSV file data type (as specified in job properties) we will validate input
				// file header row, select which Parser handler we use, etc. For Individual vs Organization,
				// we will use a built-in parser. For 'Custom', we will use a 'pluggable' parser
				Set<String> implicitColNames = null;
				// Matching is case-sensitive, so 'individual' falls to the default branch and
				// fails.
				switch(csvDataTypeStr)
				{
				case CSV_TYPE_INDIVIDUAL:
					dataTypeHandler = new BulkLoadParserIndividual();
					dataTypeHandler.initialize(db2Conn,mapColNameToCsvRowIndex, props, errFilePrefix);
					implicitColNames = colInd;
					break;
				case CSV_TYPE_ORGANIZATION:
					dataTypeHandler = new BulkLoadParserOrganization();
					dataTypeHandler.initialize(db2Conn,mapColNameToCsvRowIndex, props, errFilePrefix);
					implicitColNames = colOrg;
					break;
				case CSV_TYPE_CUSTOM:
					// Non-CF supplied parser. Use customParserClass property to instantiate and call its interface
					String customParserClassName = props.getProperty(PROPERTY_CUSTOM_CLASS_NAME);
					if (customParserClassName == null)
					{
						throw new CFException(CFReason.BL_JOB_INV_PARAM, new Object[] {PROPERTY_CUSTOM_CLASS_NAME, "ValidClassName"});
					}
					// We will not perform validations on the columns for this class assuming that is taken care of
					// by the customer code
					try 
					{
						// The class needs an accessible no-argument constructor. A class that does
						// not implement BulkLoadParserInterface raises ClassCastException. That
						// exception is not in the catch list and reaches process without being
						// wrapped in CFException.
						dataTypeHandler = BulkLoadParserInterface.class.cast(Class.forName(customParserClassName).newInstance());
						dataTypeHandler.initialize(db2Conn,mapColNameToCsvRowIndex, props, errFilePrefix);						
					} catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
						String errMsg = e.getClass().getSimpleName() + " thrown when instantiating class " + customParserClassName + ". Message is " + e.getLocalizedMessage();
						throw new CFException(CFReason.BL_JOB_INV_PARAM, new Object[] {PROPERTY_CUSTOM_CLASS_NAME, errMsg});
					}
					break;
					
				default:
					// Unexpected input value for the csvFileDataType property
					throw new CFException(CFReason.BL_JOB_INV_PARAM, new Object[] {PROPERTY_CSV_FILE_DATA_TYPE, KNOWN_IMPORT_TYPES.toString()});
				}

				// Every 'implicit' column must be present in the header row. If any is missing, we perform an 'early exit' 
				// with exception. Custom parsers have no implicit columns.
				if (implicitColNames != null)						
				{
					// All missing columns are collected before failing, so one run reports every
					// gap. Extra columns in the header are allowed.
					HashSet<String> missingColumns = new HashSet<>();
					Iterator<String> it = implicitColNames.iterator();
					
					while(it.hasNext())
					{
						String colName = it.next();
						if (mapColNameToCsvRowIndex.containsKey(colName))
						{
							// All good
						}
						else
						{
							missingColumns.add(colName);
						}
					}
					if (!missingColumns.isEmpty())
					{
						throw new CFException(CFReason.BL_INPUT_MISSING_CSV_COL, new Object[]{csvFileNameWithPath, missingColumns.toString()});
					}
				} // end if implicitColNames != null
			}			
		}// end else +ve file path
	} // end method
	
	/**
	 * process the next rowset
	 * 
	 * @param conn
	 * the database connection used by the data type handler
	 * @throws BulkDAOException 
	 */
	private void processNextRowSet(Connection conn) throws BulkDAOException
	{
		final String method = "";
		if (_logger.isLoggable(Level.FINER)) {					
			_logger.entering(CLS,method, rowCount);
		}

		long beforeRead = System.currentTimeMillis();
		
		// Returns an empty list, never null, once the reader is exhausted.
		List<String[]> rowList = getNextRows();
					
		msReadET += System.currentTimeMillis() - beforeRead;
				
		int rowListSize = (rowList == null) ? 0 : rowList.size();
		
		if ((null == rowList) || (rowListSize == 0))
		{
			// An empty batch means end of input. stop is set so the loop in process exits.
			stop = true;
			return;
		}
		else
		{
			// Calls the processRowSet() method of the dataTypeHandler, which halts on exception.
			try
			{				
				dataTypeHandler.processRowSet(conn, rowList, rowListSize);
				// Counted only after the handler returns. A CFException skips this line, so
				// rowCount excludes that batch.
				rowCount += rowListSize;
			} 
			catch (CFException e)
			{
				_logger.logp(Level.SEVERE, CLS, method, "CFException thrown. Msg=" + e.getLocalizedMessage());

				// Write the whole row set to the error records file
				processRecordsInError(rowList, rowListSize);
			}
			if (_logger.isLoggable(Level.FINER)) {					
				_logger.exiting(CLS,method, rowCount);
			}
		}
	}

	private Long rowErrorCount = 0l;
	
	/**
	 * Append records which failed to load to the error records
	 * CSV output file
	 *
	 * @param rowList	input list of row to copy 
	 */
	private void processRecordsInError(List<String[]> rowList, int originalSize) {
		final String method = "processRecordsInError";

		// The expression reduces to originalSize. For example, a failed batch of 1000 rows adds
		// 1000.
		rowErrorCount += (rowList.size() + (originalSize - rowList.size()));
		
		BufferedWriter buffWriter = null;
		FileWriter fileWriter = null;		
		try {
			// Opened in append mode so every failed batch of this run goes into the same file.
			fileWriter = new FileWriter(csvFileNameWithPath + "-" + runTime + "-ERROR-RECORDS.csv", true);
			buffWriter = new BufferedWriter(fileWriter);
			StringBuilder sb = new StringBuilder(1024);

			for (int idxRow = 0; idxRow < rowList.size(); idxRow++)
			{
				// Insert the input CSV file row sequence number
				sb.append(Long.valueOf(idxRow + rowCount + rowErrorCount - originalSize).toString());

				// Append each column value in quotes
				for (int idxCol = 0; idxCol < rowList.get(idxRow).length; idxCol++)
				{
					sb.append(",");
					sb.append("\"");
					sb.append(String.valueOf(rowList.get(idxRow)[idxCol]).replace("\"", "\"\""));
					sb.append("\"");					
				}
				sb.append(System.lineSeparator());
				buffWriter.write(sb.toString());
				sb.setLength(0);
			}		
		} catch (IOException e) {
			_logger.logp(Level.SEVERE, CLS, method, e.getLocalizedMessage());
		} 
		finally
		{
			if (buffWriter != null)
			{
				try {
					buffWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileWriter != null)
			{
				try {
					fileWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}			
		}
	}

	/**
	 * get the next batch of csv records
	 * 
	 * @return
	 */
	private List<String[]> getNextRows() {
		ArrayList<String[]> retList = new ArrayList<>();
		for (int i = 0; i < batchSize; i++) {
			String[] row = csvReader.readNext();
			// A null or zero-length row ends the batch early. If it is the first row of a batch,
			// it ends the whole load.
			if ((null == row) || (row.length == 0)) {
				break;
			}
			retList.add(row);
		}
		return retList;
	}
}
