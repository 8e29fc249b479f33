/*
 * A command-line converter that reads a delimited input file line by line and writes a CSV whose
 * columns are chosen by a numeric mapping. readPropertiesFile must run first. It loads batchSize
 * and the delimiter from DB.properties, then reads four lines from the file named in args[0]: the
 * input path, the table short name, the header line and the comma-separated mapping.
 * generateOutput then builds each output row from that mapping and writes rows in batches. Either
 * step returning false makes run return 1, and main exits with that code.
 */
package com.ibm.fci.data.migration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;

public class DataMigrationAddressType {

	/**
	 * These are static because main sets the properties path before any instance exists.
	 */
	static String CFMTableName;
	static String CEDMTableProperties;
	static File CEDMFile;
	
	final int NOT_NULLABLE = 0;
	/**
	 * Special mapping codes: 1000 writes an empty field, and 2000 writes the current input line
	 * number.
	 */
	final int AUTO_GENERATED = 1000;
	final int ORDER = 2000; 
	final int MAX_CEDM_COLUMNS = 100;

	/**
	 * Holds one mapping code per output column. A mapping with more than 100 entries overflows the
	 * array, and readPropertiesFile then returns false.
	 */
	int[] index = new int[MAX_CEDM_COLUMNS];
	int[] dataType = new int[MAX_CEDM_COLUMNS];
	int numberOfCEDMColumns;
	/**
	 * Used as a modulus. A value of 0 throws ArithmeticException on the first kept row, and
	 * generateOutput returns false.
	 */
	int batchSize;
	String delimiter = "";
	String CEDMTableShortName = "";
	String CEDMColumnNames = "";
	String CFMTable = "";
	
	/**
	 * args[0] must name the table properties file; without it, main throws before run is reached.
	 */
	public static void main(String[] args) {
		CEDMTableProperties = args[0];
		
		DataMigrationAddressType dm = new DataMigrationAddressType();
		System.exit(run(dm));
	}
	
	private static int run(DataMigrationAddressType dm) {		
		if(!(dm.readPropertiesFile())) {
			return 1;
		}
	
		if(!(dm.generateOutput())) {
			return 1;
		}
		
		return 0;
	}

	public boolean readPropertiesFile() {
		/*
		 * Get the information from the properties file
		 */
		try {
			// This relative path is resolved against the process working directory, not against
			// args[0].
			InputStream input = new FileInputStream("../Property_Files/DB.properties");
			Properties prop = new Properties();
			prop.load(input);
			input.close();
			
			batchSize = Integer.parseInt(prop.getProperty("batchSize"));
			delimiter = prop.getProperty("delimiter");
			File cedmTableProperties = new File(CEDMTableProperties);
			LineIterator cedmTablePropertiesLines = FileUtils.lineIterator(cedmTableProperties, "UTF-8");

			// first line contains the name of the csv file generated from CFM
			CFMTableName = cedmTablePropertiesLines.next();
			// second line contains the name of the CEDM table - this is the name of the output file as well
			CEDMTableShortName = cedmTablePropertiesLines.next();
			// The output file lives in a CEDM_csvs folder next to the parent of the table
			// properties file's directory, named after the table short name.
			CEDMFile = new File(cedmTableProperties.getParent(), "../CEDM_csvs/" + CEDMTableShortName + ".csv");
			CEDMColumnNames = cedmTablePropertiesLines.next() + "\n";
			
			String mappingFile = "";
			mappingFile = cedmTablePropertiesLines.next(); // this line contains the CFM- record index
			cedmTablePropertiesLines.close();

			// The limit of -1 keeps trailing empty entries. Such an entry makes parseInt throw, so
			// a trailing comma fails the whole read.
			String[] mapping = mappingFile.split(",", -1);
			numberOfCEDMColumns = 0;
			for (String s : mapping) {				
				index[numberOfCEDMColumns++] = Integer.parseInt(s);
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
		LineIterator CFMTableLines = null;
		FileWriter writer = null;
		try {
			// No charset is given here, so the input is read with the platform default encoding.
			CFMTableLines = FileUtils.lineIterator(new File(CFMTableName));
			writer = new FileWriter(CEDMFile); 
			writer.write(CEDMColumnNames);
			
			List<String> outputRecords = new ArrayList<String>();
			
			int totalRecords = 0;
			int rowNumberForOrder = 0;
			// delimiter is used as a regex for split, while the joiner needs the literal text. For
			// example, "\|" splits on a pipe and becomes "|" once the backslash is removed.
			String stringDelimiter = delimiter.replaceAll("\\\\", "");
			
			while(CFMTableLines.hasNext()) {
				CFMTable = CFMTableLines.next();
				// The limit of -1 keeps empty trailing fields, so mapping indexes still line up on
				// short rows.
				String[] input = CFMTable.split(delimiter, -1);
			
				// row number for order
				rowNumberForOrder ++;

				// ignore bad CFM records
				if (input != null && (input[0].trim().equals("") || input[0].trim().equals("\n"))) {
					// The line number has already been counted, so skipped lines still use up
					// ORDER values. For example, a blank first line followed by a data line gives
					// that row ORDER 2.
					continue;
				}

				String output = "";
				StringJoiner joiner = new StringJoiner(stringDelimiter);
				for (int i = 0; i < numberOfCEDMColumns; i++) {
					int fromIndex = index[i];
					String fromField = null;
					
					// -1 writes a quoted empty string. Input positions 2 and 4 get defaults when
					// their value is empty or NULL. Any other index is copied as is. An index past
					// the end of the row throws, and generateOutput returns false.
					if (fromIndex == -1) {
						fromField = "\"\"";
					} else if (fromIndex == AUTO_GENERATED) {
						fromField = "";
					} else if (fromIndex == ORDER) {
						fromField = Integer.toString(rowNumberForOrder);
					} else if (fromIndex == 2) { // empty or NULL becomes a quoted empty string
						if (input[fromIndex].equals("") || input[fromIndex].equals("NULL")) {
							fromField = "\"\"";
						} else {
							fromField = input[fromIndex];
						}
					} else if (fromIndex == 4) { // empty or NULL becomes -1
						if (input[fromIndex].equals("NULL") || input[fromIndex].equals("")) {
							fromField = "-1";
						} else {
							fromField = input[fromIndex];
						}
					} else {
						fromField = input[fromIndex];
					}
					
					joiner.add(fromField);
				}

				// Each stored record already ends in a newline, so the writes below add none.
				output += joiner.toString() + "\n";
				outputRecords.add(output);
				
				// Once every batchSize kept rows, the buffered records are written and the buffer
				// is replaced. For example, with batchSize 500, writes happen after rows 500, 1000
				// and so on.
				totalRecords ++;
				
				// writing data to output file once batch size reaches
				if (totalRecords % batchSize == 0) {
					for (String str : outputRecords) {
						writer.write(str);
					}
					
					// clearing the arraylist after writing data to file
					outputRecords = new ArrayList<String>(); 
				}
				
			}
			
			// Writes whatever remains after the last full batch. This is also the only write when
			// there are fewer rows than batchSize.
			for (String str : outputRecords) {
				writer.write(str);
			}
			  
			writer.flush();
			writer.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			// Closes both streams on success and on failure. Any rows written before an exception
			// stay in the output file.
			LineIterator.closeQuietly(CFMTableLines);
			IOUtils.closeQuietly(writer);
		}
		return true;
	}
}
