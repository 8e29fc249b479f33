/*
 * Converts two delimited extracts, party relationships and relationship types, into two CEDM CSV
 * files, writing one output row for each input row with a non-blank first field. main takes a
 * properties path, and run calls readPropertiesFile, getColumnDataType and generateOutput in that
 * order, exiting with 1 at the first false. readPropertiesFile supplies paths, table names,
 * headers and per-column source indexes, and getColumnDataType adds the delimiter, the batch size
 * and each output column's nullability and type from database metadata. generateOutput finishes
 * the relationship file before it opens the type file.
 */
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

public class DataMigrationPartyRelationship {
	/**
	 * These are set by readPropertiesFile, except the properties path, which main sets from
	 * args[0].
	 */
	static String CFMRelationshipTableName;
	static String CFMRelationshipTypeTableName;
	static String CEDMRelationshipTableProperties;
	static File CEDMRelationshipFileName;
	static File CEDMRelationshipTypeFileName;

	final int MAX_CEDM_COLUMNS = 100;
	final int VARCHAR = 0;
	final int INTEGER = 1;
	final int CHAR = 2;
	final int BIGINT = 3;
	/**
	 * Equals ResultSetMetaData.columnNoNulls, the value isNullable returns for a NOT NULL column.
	 */
	final int NOT_NULLABLE = 0;
	/**
	 * A source index outside the range of real input fields; it marks a relationship type column
	 * that is written empty.
	 */
	final int AUTO_GENERATED = 1000;
	
	/**
	 * Parallel per-column arrays, one set for each output table, filled for the first
	 * numberOf...Columns slots; a mapping list with more than 100 entries makes readPropertiesFile
	 * fail.
	 */
	int[] indexRelationship = new int[MAX_CEDM_COLUMNS];
	int[] indexRelationshipType = new int[MAX_CEDM_COLUMNS];
	int[] notNullableRelationship = new int[MAX_CEDM_COLUMNS];
	int[] notNullableRelationshipType = new int[MAX_CEDM_COLUMNS];
	int[] dataTypeRelationship = new int[MAX_CEDM_COLUMNS];
	int[] dataTypeRelationshipType = new int[MAX_CEDM_COLUMNS];
	int numberOfCEDMRelationshipColumns;
	int numberOfCEDMRelationshipTypeColumns;
	int batchSize;

	String delimiter = "";
	String CEDMRelationshipColumnNames = "";
	String CEDMRelationshipTableShortName = "";
	String CEDMRelationshipTypeColumnNames = "";
	String CEDMRelationshipTypeTableShortName = "";
	String CFMTable = "";

	private static int run(DataMigrationPartyRelationship dm) {
		if (dm.readPropertiesFile() == false)
			return 1;

		if(dm.getColumnDataType() == false)
			return 1;
		
		if(dm.generateOutput() == false)
			return 1;

		return 0;
	}

	public static void main(String[] args) {
		CEDMRelationshipTableProperties = args[0];
		DataMigrationPartyRelationship dm = new DataMigrationPartyRelationship();

		System.exit(run(dm));
	}

	public boolean getColumnDataType() {
		try {
			Properties prop = new Properties();
			try (InputStream input = new FileInputStream("../Property_Files/DB.properties")) {
				prop.load(input);
			}
			String driver = prop.getProperty("driver");
			String url = prop.getProperty("url");
			String username = prop.getProperty("username");
			String password = prop.getProperty("password");
			String dbName = prop.getProperty("dbName");
			// Only generateOutput uses batchSize and delimiter, so this method must run before it;
			// a missing batchSize throws NumberFormatException, which is not among the caught
			// types.
			batchSize = Integer.parseInt(prop.getProperty("batchSize"));
			delimiter = prop.getProperty("delimiter");
			
			Class.forName(driver);
			try (Connection conn = DriverManager.getConnection(url + dbName,
					username, password);
					Statement st = conn.createStatement()) {

			String sql = "SELECT * FROM FCI_CEDM."
					+ CEDMRelationshipTableShortName
					+ " FETCH FIRST 1 ROWS ONLY";
			ResultSet rs = st.executeQuery(sql);
			ResultSetMetaData rsmd = rs.getMetaData();

			// Metadata column i (1-based) fills slot i-1; type names other than the four listed
			// keep 0, the VARCHAR code.
			for (int i = 1; i < numberOfCEDMRelationshipColumns + 1; i++) {
				notNullableRelationship[i - 1] = rsmd.isNullable(i);
				switch (rsmd.getColumnTypeName(i)) {
				case "VARCHAR":
					dataTypeRelationship[i - 1] = VARCHAR;
					break;
				case "INTEGER":
					dataTypeRelationship[i - 1] = INTEGER;
					break;
				case "CHAR":
					dataTypeRelationship[i - 1] = CHAR;
					break;
				case "BIGINT":
					dataTypeRelationship[i - 1] = BIGINT;
					break;
				default:
					break;
				}
			}

			// The type table is queried without a row limit, but again only its metadata is read.
			sql = "SELECT * FROM FCI_CEDM."
					+ CEDMRelationshipTypeTableShortName;
			rs = st.executeQuery(sql);
			rsmd = rs.getMetaData();

			for (int i = 1; i < numberOfCEDMRelationshipTypeColumns + 1; i++) {
				notNullableRelationshipType[i - 1] = rsmd.isNullable(i);
				switch (rsmd.getColumnTypeName(i)) {
				case "VARCHAR":
					dataTypeRelationshipType[i - 1] = VARCHAR;
					break;
				case "INTEGER":
					dataTypeRelationshipType[i - 1] = INTEGER;
					break;
				case "CHAR":
					dataTypeRelationshipType[i - 1] = CHAR;
					break;
				case "BIGINT":
					dataTypeRelationshipType[i - 1] = BIGINT;
					break;
				default:
					break;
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
		try {
			File cedmTableProperties = new File(CEDMRelationshipTableProperties);
			// Expected line order: relationship path, relationship type path, the two CEDM short
			// names, the two header lines, then the two index lists; a missing line makes next()
			// throw, and the method returns false.
			LineIterator cedmTablePropertiesLines = FileUtils.lineIterator(cedmTableProperties, "UTF-8");
			try {
			CFMRelationshipTableName = cedmTablePropertiesLines.next();
			CFMRelationshipTypeTableName = cedmTablePropertiesLines.next();
			CEDMRelationshipTableShortName = cedmTablePropertiesLines.next();
			CEDMRelationshipTypeTableShortName = cedmTablePropertiesLines.next();
			
			// Both CSVs go into a CEDM_csvs folder next to the properties file's folder, each
			// named after its table's short name.
			CEDMRelationshipFileName = new File(cedmTableProperties.getParent(), "../CEDM_csvs/" + CEDMRelationshipTableShortName + ".csv");
			CEDMRelationshipTypeFileName = new File(cedmTableProperties.getParent(), "../CEDM_csvs/" + CEDMRelationshipTypeTableShortName + ".csv");
			
			CEDMRelationshipColumnNames = cedmTablePropertiesLines.next() + "\n";
			CEDMRelationshipTypeColumnNames = cedmTablePropertiesLines.next() + "\n";
			
			String mappingFile = "";
			mappingFile = cedmTablePropertiesLines.next();
			// The -1 limit keeps trailing empty entries, so the count is the number of commas plus
			// one; an empty or non-numeric entry fails parseInt. Example: "0,3,-1" maps three
			// output columns to input fields 0, 3 and none.
			String[] mappingIndex = mappingFile.split(",", -1);
			numberOfCEDMRelationshipColumns = mappingIndex.length;
			for (int i = 0; i < numberOfCEDMRelationshipColumns; i++)
				indexRelationship[i] = Integer.parseInt(mappingIndex[i]);

			mappingFile = cedmTablePropertiesLines.next();
			mappingIndex = mappingFile.split(",", -1);
			numberOfCEDMRelationshipTypeColumns = mappingIndex.length;
			for (int i = 0; i < numberOfCEDMRelationshipTypeColumns; i++)
				indexRelationshipType[i] = Integer.parseInt(mappingIndex[i]);
			} finally {
				cedmTablePropertiesLines.close();
			}
		} catch (Exception e) {
			e.printStackTrace();

			return false;
		}

		return true;
	}


	public boolean generateOutput() {
		try {
			LineIterator CFMRelationshipTableLines = FileUtils.lineIterator(new File(CFMRelationshipTableName));
			FileWriter writerRelationship = new FileWriter(CEDMRelationshipFileName);
			writerRelationship.write(CEDMRelationshipColumnNames);

			List<String> outputRecords = new ArrayList<String>();
			int totalRecords = 0;
			// Lines are split on delimiter as a regex, and output is joined with its backslashes
			// removed, so \| splits and | joins.
			String stringDelimiter = delimiter.replaceAll("\\\\", "");
			while (CFMRelationshipTableLines.hasNext()) {
				CFMTable = CFMRelationshipTableLines.next();
				String[] input = CFMTable.split(delimiter, -1);
				// A line whose first field is blank is skipped and produces no output row.
				if (input != null
						&& (input[0].trim().equals("")
								|| input[0].trim().equals("\n")))
					continue;

				String output = "";
				StringJoiner joiner = new StringJoiner(stringDelimiter);
				for (int i = 0; i < numberOfCEDMRelationshipColumns; i++) {
					int fromIndex = indexRelationship[i];
					String fromField = "";

					// Unlike the organization mapping, -1 here writes an empty unquoted field.
					if (fromIndex == -1) {
						fromField = "";
					} else if (notNullableRelationship[i] == NOT_NULLABLE) {
						if (input[fromIndex].equals("NULL")) {
							switch (dataTypeRelationship[i]) {
								case VARCHAR:
								case CHAR:
									fromField = "\"\"";
									break;
								case INTEGER:
								case BIGINT:
									fromField = "-1";
									 break;
								default:
									break;
							}
						} else {
							fromField = input[fromIndex];
						}
					} else {
						fromField = input[fromIndex];
					}
					joiner.add(fromField);
				}
				
				output += joiner.toString();
				output += "\n";
				outputRecords.add(output);
				totalRecords++;
				
				// Buffered rows are written every batchSize records; with 200 and 450 rows, for
				// example, writes happen at 200 and 400, and the last 50 are written after the
				// loop. A batchSize of 0 throws ArithmeticException, and the method returns false.
				if (totalRecords % batchSize == 0) {
					for (String str : outputRecords) {
						writerRelationship.write(str);
					}
					outputRecords = new ArrayList<String>();
				}
			}
			
			// The relationship file is closed before the type file is opened, so a failure in the
			// second part still leaves the first file complete.
			CFMRelationshipTableLines.close();
			for (String str : outputRecords) {
				writerRelationship.write(str);
			}
			
			writerRelationship.flush();
			writerRelationship.close();
			
			// Create Relationship Type file
			LineIterator CFMRelationshipTypeTableLines = FileUtils.lineIterator(new File(CFMRelationshipTypeTableName));
			FileWriter writerRelationshipType = new FileWriter(CEDMRelationshipTypeFileName);
			writerRelationshipType.write(CEDMRelationshipTypeColumnNames);
			// The counter and buffer are reset so that the type file's batches are counted from
			// zero.
			totalRecords = 0;
			outputRecords = new ArrayList<String>();
			while (CFMRelationshipTypeTableLines.hasNext()) {
				CFMTable = CFMRelationshipTypeTableLines.next();
				String[] input = CFMTable.split(delimiter, -1);
				if (input != null
						&& (input[0].trim().equals("")
								|| input[0].trim().equals("\n")))
					continue;

				String output = "";
				StringJoiner joiner = new StringJoiner(stringDelimiter);
				for (int i = 0; i < numberOfCEDMRelationshipTypeColumns; i++) {
					int fromIndex = indexRelationshipType[i];
					String fromField = "";

					if (fromIndex == -1) {
						fromField = "";
					} else if (fromIndex == 1 || fromIndex == 2) {
						if ((input[fromIndex].equals("NULL"))
								|| (input[fromIndex] == null)
								|| (input[fromIndex].isEmpty()))
							fromField = "";
						else
							fromField = input[fromIndex];
					} else if (fromIndex == AUTO_GENERATED) {
						fromField = "";
					} else if (notNullableRelationshipType[i] == NOT_NULLABLE) {
						// The same NULL-only default substitution as in the relationship file,
						// using the type table's metadata.
						if (input[fromIndex].equals("NULL")) {
							switch (dataTypeRelationshipType[i]) {
								case VARCHAR:
								case CHAR:
									fromField = "\"\"";
									break;
								case INTEGER:
								case BIGINT:
									fromField = "-1";
									 break;
								default:
									break;
							}
						} else {
							fromField = input[fromIndex];
						}
					} else {
						fromField = input[fromIndex];
					}
					joiner.add(fromField);
				}
				
				output += joiner.toString();
				output += "\n";
				outputRecords.add(output);
				totalRecords++;
				
				if (totalRecords % batchSize == 0) {
					for (String str : outputRecords) {
						writerRelationshipType.write(str);
					}
					outputRecords = new ArrayList<String>();
				}
			}
			
			CFMRelationshipTypeTableLines.close();
			for (String str : outputRecords) {
				writerRelationshipType.write(str);
			}
			writerRelationshipType.flush();
			writerRelationshipType.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

}
