package com.ibm.fci.data.migration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;

/**
 * Reads a four-line table properties file and takes column nullability and types from the
 * database. It then rewrites a delimited CFM file into a CEDM csv by column mapping. The process
 * exits 0 on success and 1 when any step returns false.
 */
public class DataMigration {
	static String CFMTableName;
	static String CEDMTableProperties;
	static File CEDMFile;
	final int MAX_CEDM_COLUMNS = 100;
	
	// data types
	final int VARCHAR = 0;
	final int INTEGER = 1;
	final int CHAR = 2;
	final int BIGINT = 3;
	
	// not nullable values
	final int NOT_NULLABLE = 0;

	// special values in mapping file
	final int AUTO_GENERATED = 1000;
	final int ORDER = 2000; 
	
	   
	/**
	 * These arrays are indexed by CEDM column position. A mapping line with more than
	 * MAX_CEDM_COLUMNS entries overflows them while reading.
	 */
	int[] index = new int[MAX_CEDM_COLUMNS];
	int[] notNullable = new int[MAX_CEDM_COLUMNS];
	int[] dataType = new int[MAX_CEDM_COLUMNS];
	int numberOfCEDMColumns;
	int batchSize;
	String delimiter = "";
	String CEDMColumnNames = "";
	String CEDMTableShortName = "";
	String CFMTable = "";
	
	
	public static void main(String[] args) {
		CEDMTableProperties = args[0];
	    
		DataMigration dm = new DataMigration();
		System.exit(run(dm));			
	}
	
	/**
	 * Order matters. readPropertiesFile sets the table name and column count that the metadata
	 * query needs. getColumnDataType loads batchSize and delimiter, which generateOutput uses.
	 */
	private static int run(DataMigration dm) {		
		if(!(dm.readPropertiesFile())) {
			return 1;
		}

		if(!(dm.getColumnDataType())) {
			return 1;
		}
		
		if(!(dm.generateOutput())) {
			return 1;
		}
		
		return 0;
	}


	public boolean getColumnDataType() {
		/*
		* Connect to the database
		*/
		try {
			InputStream input = new FileInputStream("../Property_Files/DB.properties");
			Properties prop = new Properties();
			prop.load(input);
			input.close();
			
			String driver = prop.getProperty("driver");
			String url = prop.getProperty("url");
			String username = prop.getProperty("username");
			String password = prop.getProperty("password");
			String dbName = prop.getProperty("dbName");
			// A missing or non-numeric batchSize throws NumberFormatException, which the catch
			// below does not cover. It leaves main instead of returning false.
			batchSize = Integer.parseInt(prop.getProperty("batchSize"));
			delimiter = prop.getProperty("delimiter");
			
			Class.forName(driver);
	        try (Connection conn = DriverManager.getConnection(url + dbName, username, password)) {
	    
	        /*
	         * Create a statement
	         */
	        try (Statement st = conn.createStatement()) {
	        // Only the result metadata is used, and metadata is available even when the table is
	        // empty.
	        String sql = "SELECT * FROM FCI_CEDM." + CEDMTableShortName + " FETCH FIRST 1 ROWS ONLY";
			ResultSet rs = st.executeQuery(sql);
			ResultSetMetaData rsmd = rs.getMetaData();

			// Metadata column i is matched to mapping entry i-1, so the mapping line must follow
			// table column order.
			for (int i = 1; i < numberOfCEDMColumns + 1; i++) {
				// JDBC returns 0 for no nulls, 1 for nullable and 2 for unknown. Only 0 matches
				// NOT_NULLABLE.
				notNullable[i - 1] = rsmd.isNullable(i); // notNullable = 0; nullable = 1
				
				// Any other type leaves the entry at 0, the VARCHAR code, so it gets quoted empty
				// defaults.
				switch (rsmd.getColumnTypeName(i)) {
				case "VARCHAR":
					dataType[i - 1] = VARCHAR;
					break;
				case "CHAR":
					dataType[i - 1] = CHAR;
					break;
				case "INTEGER":
					dataType[i - 1] = INTEGER;
					break;
				case "BIGINT":
					dataType[i - 1] = BIGINT;
					break;	
				}	
			}

			}
			}
			
		} catch (ClassNotFoundException | SQLException | IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	public boolean readPropertiesFile() {
		/*
		* Get the information from the properties file
		*/
		try {
			// read the input from CEDM table properties - all other information
			File cedmTableProperties = new File(CEDMTableProperties);
			LineIterator cedmTablePropertiesLines = FileUtils.lineIterator(cedmTableProperties, "UTF-8");
			
			// first line contains the name of the csv file generated from CFM
			CFMTableName = cedmTablePropertiesLines.next();
			// second line contains the name of the CEDM table - this is the name of the output file as well
			CEDMTableShortName = cedmTablePropertiesLines.next();
			// The output path resolves against the properties file's directory. For example,
			// /x/p/t.props gives /x/p/../CEDM_csvs/TABLE.csv.
			CEDMFile = new File(cedmTableProperties.getParent(), "../CEDM_csvs/" + CEDMTableShortName + ".csv");
			CEDMColumnNames = cedmTablePropertiesLines.next() + "\n";
			
			String mappingFile = "";
			mappingFile = cedmTablePropertiesLines.next(); // this line contains the data in the same order as how its mapped from the CFM data
			cedmTablePropertiesLines.close();

			// Each entry is a zero-based CFM field index, -1, AUTO_GENERATED or ORDER. Limit -1
			// keeps trailing empty entries, which then fail parseInt and make the read return
			// false.
			String[] mappingIndex = mappingFile.split(",", -1);
			numberOfCEDMColumns = mappingIndex.length;
			for (int i = 0; i < numberOfCEDMColumns; i++) {
				index[i] = Integer.parseInt(mappingIndex[i]);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	public boolean generateOutput() {
		/*
		* Extract, migrate and load the data
		*/
		try {
			List<String> outputRecords = new ArrayList<String>(); // used to store the output records before writing them to file	
			
			int totalRecords = 0;
			LineIterator CFMTableLines = FileUtils.lineIterator(new File(CFMTableName), "UTF-8");
			try (FileWriter writer = new FileWriter(CEDMFile)) {
			writer.write(CEDMColumnNames);
			int rowNumberForOrder = 0;
			// delimiter is a regex for split, and dropping backslashes gives the literal
			// separator. For example, "\\|" writes "|".
			String stringDelimiter = delimiter.replaceAll("\\\\", "");


			while(CFMTableLines.hasNext()) {
				// each line of the CFM CSV file; input is divided by the delimiter
				CFMTable = CFMTableLines.next();
				String[] input = CFMTable.split(delimiter, -1);
		
				// The counter rises before blank lines are skipped. ORDER values therefore keep
				// the source line number, and skipped lines leave gaps.
				rowNumberForOrder ++;

				// ignore bad CFM records
				if (input != null && (input[0].trim().equals("") || input[0].trim().equals("\n"))) {
					// Lines with a blank first field produce no record and do not count toward
					// batches.
					continue;
				}

				// create a joiner, this will have the final output record
				StringJoiner joiner = new StringJoiner(stringDelimiter);
				
				for (int i = 0; i < numberOfCEDMColumns; i++) { // iterating each CEDM column
					// -1 means blank, AUTO_GENERATED writes an unquoted empty value, and ORDER
					// writes the row number. Anything else is a CFM field index.
					int fromIndex = index[i];
					String fromField = null;
					
					if (fromIndex != -1) { // not intentionally blank
						if (fromIndex == AUTO_GENERATED) { // auto-generated values are blank
							fromField = "";
						} else if (fromIndex == ORDER) { // ORDER
							fromField = Integer.toString(rowNumberForOrder);
						} else {
							if (notNullable[i] == NOT_NULLABLE) {
								// An index past the split fields throws
								// ArrayIndexOutOfBoundsException and fails the whole run.
								if (input[fromIndex].equals("NULL") || input[fromIndex].equals("")) {
									switch (dataType[i]) {
									case VARCHAR:
										fromField = "\"\"";
										break;
									case CHAR:
										fromField = "\"\"";
										break;
									case INTEGER:
										fromField = "-1";
										break;
									case BIGINT:
										fromField = "-1";
										break;
									}
								} else {
									fromField = input[fromIndex];
								}
							}
							// columns which can be nullable
							else {
								fromField = input[fromIndex];
							}
						}

						// when blank or -1 asked but column not nullable
					} else if (notNullable[i] == NOT_NULLABLE){
						// character columns get quoted empty strings, numeric columns get -1
						switch (dataType[i]) {
						case VARCHAR:
							fromField = "\"\"";
							break;
						case CHAR:
							fromField = "\"\"";
							break;
						case INTEGER:
							fromField = "-1";
							break;
						case BIGINT:
							fromField = "-1";
							break;
						}
					} else {
						fromField = "\"\""; // fromIndex is -1 and column Nullable
					}
					
					joiner.add(fromField);
				}
				
				outputRecords.add(joiner.toString());
				totalRecords ++;
				
				// writing data to output file once batch size reaches
				if (totalRecords % batchSize == 0) {
					for (String str : outputRecords) {
						writer.write(str + "\n");
					}
					
					// clearing the arraylist after writing data to file
					outputRecords = new ArrayList<String>(); 
				}
			}
			
			// This writes the remainder that did not fill a last batch.
			for (String str : outputRecords) {
				writer.write(str + "\n");
			}
			  
			writer.flush();
			writer.close();
			} finally {
				CFMTableLines.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}
}
