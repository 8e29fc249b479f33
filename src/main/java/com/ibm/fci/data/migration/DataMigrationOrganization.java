/*
 * Converts a delimited organization extract into a CSV file for the CEDM table named in a
 * properties file. main takes that properties path, and run calls readPropertiesFile,
 * getColumnDataType, readCountryMapping and generateOutput in that order, exiting with 1 at the
 * first false and 0 otherwise. The order matters: the properties file supplies the table name and
 * column count that the metadata query needs, and getColumnDataType loads the delimiter and batch
 * size that both file readers use. The steps pass their results to each other through fields, not
 * arguments.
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

public class DataMigrationOrganization {
	static String CFMTableName;
	static String CEDMTableProperties;
	static String CFMCountryRegion;
	static File CEDMFile;

	final int MAX_CEDM_COLUMNS = 100;
	final int VARCHAR = 0;
	final int INTEGER = 1;
	final int CHAR = 2;
	final int BIGINT = 3;
	final int NOT_NULLABLE = 0;
	
	int[] index = new int[MAX_CEDM_COLUMNS];
	int[] notNullable = new int[MAX_CEDM_COLUMNS];
	int[] dataType = new int[MAX_CEDM_COLUMNS];
	int numberOfCEDMColumns;
	int batchSize;
	
	String delimiter = "";
	String[] countryRegion = new String[300];
	String CEDMColumnNames = "";
	String CEDMTableShortName = "";
	String CFMTable = "";
	String homePhone, cellPhone, workPhone, alternatePhone, personalEmail, workEmail, website;
	String lastName, middleName, firstName, title, generation, alias;
	String name;
	String legalName;
	String establishedDate, dissolvedDate, orgDescription;

	private static int run(DataMigrationOrganization dm) {
		if(dm.readPropertiesFile() == false)
			return 1;
		
		if(dm.getColumnDataType() == false)
			return 1;
		
		if(dm.readCountryMapping() == false)
			return 1;

		if(dm.generateOutput() == false)
			return 1;

		return 0;
	}

	public static void main(String[] args) {
		CEDMTableProperties = args[0];
		DataMigrationOrganization dm = new DataMigrationOrganization();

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
			// readCountryMapping and generateOutput both use these two values, so this method must
			// run before them; a missing batchSize makes parseInt throw NumberFormatException,
			// which is not among the caught types.
			batchSize = Integer.parseInt(prop.getProperty("batchSize"));
			delimiter = prop.getProperty("delimiter");

			Class.forName(driver);
			try (Connection conn = DriverManager.getConnection(url + dbName,
					username, password);
					Statement st = conn.createStatement()) {

			String sql = "SELECT * FROM FCI_CEDM." + CEDMTableShortName
					+ " FETCH FIRST 1 ROWS ONLY";
			ResultSet rs = st.executeQuery(sql);
			ResultSetMetaData rsmd = rs.getMetaData();

			// JDBC columns are 1-based, so column i fills slot i-1; type names other than the four
			// listed keep the default 0, which reads as VARCHAR.
			for (int i = 1; i < numberOfCEDMColumns + 1; i++) {
				notNullable[i - 1] = rsmd.isNullable(i);
				switch (rsmd.getColumnTypeName(i)) {
				case "VARCHAR":
					dataType[i - 1] = VARCHAR;
					break;
				case "INTEGER":
					dataType[i - 1] = INTEGER;
					break;
				case "CHAR":
					dataType[i - 1] = CHAR;
					break;
				case "BIGINT":
					dataType[i - 1] = BIGINT;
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
			File cedmTableProperties = new File(CEDMTableProperties);
			// Lines are read by position: CFM table path, country mapping path, CEDM short table
			// name, output header line, then the comma-separated source index list; a missing line
			// makes next() throw, and the method returns false.
			LineIterator cedmTablePropertiesLines = FileUtils.lineIterator(cedmTableProperties, "UTF-8");
			try {
			CFMTableName = cedmTablePropertiesLines.next();
			CFMCountryRegion = cedmTablePropertiesLines.next();
			CEDMTableShortName = cedmTablePropertiesLines.next();
			
			CEDMFile = new File(cedmTableProperties.getParent(), "../CEDM_csvs/" + CEDMTableShortName + ".csv");
			
			CEDMColumnNames = cedmTablePropertiesLines.next() + "\n";
			
			String mappingFile = "";
			mappingFile = cedmTablePropertiesLines.next();
			// The -1 limit keeps trailing empty entries, so the column count is the number of
			// commas plus one. Example: "0,-1,100" gives three output columns with sources 0, none
			// and code 100; more than 100 entries overflow index and the method returns false.
			String[] mappingIndex = mappingFile.split(",", -1);
			numberOfCEDMColumns = mappingIndex.length;
			for (int i = 0; i < numberOfCEDMColumns; i++)
				index[i] = Integer.parseInt(mappingIndex[i]);
			} finally {
				cedmTablePropertiesLines.close();
			}
		} catch (Exception e) {
			e.printStackTrace();

			return false;
		}

		return true;
	}

	public boolean readCountryMapping() {
		try {
			LineIterator CFMCountryRegionLines = FileUtils.lineIterator(new File(CFMCountryRegion));
			try {
			while (CFMCountryRegionLines.hasNext()) {
				// split treats delimiter as a regex, and lines with a blank key are skipped.
				// Example with delimiter \| : the line "7"|X has its quotes stripped from the key,
				// so X is stored in countryRegion[7]; keys must lie in 0..299.
				String[] mapping = CFMCountryRegionLines.next().split(delimiter);
				if (mapping != null
						&& (mapping[0].trim().equals("")
								|| mapping[0].trim().equals("\n")))
					continue;
				
				int i = Integer.parseInt(mapping[0].replaceAll("\"", ""));
				countryRegion[i] = mapping[1];
			}
			} finally {
				CFMCountryRegionLines.close();
			}

		} catch (IOException e) {
			e.printStackTrace();

			return false;
		}
		return true;
	}

	public boolean generateOutput() {
		try {
			LineIterator CFMTableLines = FileUtils.lineIterator(new File(
					CFMTableName));
			try {
			// Reading splits on the escaped regex form, while output is joined with backslashes
			// removed, so \| reads lines and | separates output columns.
			String stringDelimiter = delimiter.replaceAll("\\\\", "");
			String[] input = null;
			
			while (CFMTableLines.hasNext()) {
				CFMTable = CFMTableLines.next();
				input = CFMTable.split(delimiter, -1);
				break;
			}
			
			if (input == null)
				return false;
			
			FileWriter writer = new FileWriter(CEDMFile);
			writer.write(CEDMColumnNames);
			legalName = "\"\"";
			name = "\"\"";
			workEmail = "\"\"";
			alternatePhone = "\"\"";
			website = "\"\"";
			homePhone = "\"\"";
			
			List<String> outputRecords = new ArrayList<String>();
			int totalRecords = 0;
			// Consecutive lines with the same first field (party id) are merged into one output
			// record, so the input is expected to be grouped by party id.
			String partyId = input[0];
			
			while (input != null) {
				String output = "";
				// A line with a blank party id produces nothing; the next line starts a new group,
				// and the loop ends if there is no next line.
				if (input != null
						&& (input[0].trim().equals("")
								|| input[0].trim().equals("\n"))) {
					if (!CFMTableLines.hasNext())
						break;
					input = CFMTableLines.next().split(delimiter, -1);
					partyId = input[0];
					continue;
				}
				
				StringJoiner joiner = new StringJoiner(stringDelimiter);
				// The joiner is rebuilt for each line of the group, so plain columns come from the
				// group's last line, while the name and contact fields keep values gathered from
				// every line of the group.
				while (partyId.equals(input[0])) {
					joiner = new StringJoiner(stringDelimiter);
					for (int i = 0; i < numberOfCEDMColumns; i++) {
						int fromIndex = index[i];
						String fromField = "\"\"";
						
						
						// Code -1 has no source field: not-nullable numeric columns get -1, and
						// every other column gets a quoted empty string.
						if (fromIndex == -1) {
							if(notNullable[i] == NOT_NULLABLE) {
								switch (dataType[i]) {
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
							}
							else
								fromField = "\"\"";
						} else if (fromIndex == 100) {
							// Code 100 fills two output columns at once, and field 9 says which
							// name field 10 holds (1 legal name, 5 name). Example: lines with
							// (9=1, 10=A) and then (9=5, 10=B) for one party emit name B and legal
							// name A.
							switch (Integer.parseInt(input[9])) {
							case 1:
								legalName = input[10];
								break;
							case 5:
								name = input[10];
								break;
							default:
								break;
							}
							fromField = name + stringDelimiter + legalName;
						} else if (fromIndex == 101) {
							// Code 101 fills four columns, home phone, website, alternate phone
							// and work email, from the contact type in field 7 (quotes removed)
							// and the value in field 8; an unmatched type leaves all four
							// unchanged.
							switch (input[7].replaceAll("\"", "")) {
							case "Email":
								workEmail = input[8];
								break;
							case "Phone":
								alternatePhone = input[8];
								break;
							case "IP address":
								website = input[8];
								break;
							case "Business Phone":
								homePhone = input [8];
							default:
								break;
							}
							
							fromField = homePhone + stringDelimiter + website + stringDelimiter + alternatePhone + stringDelimiter + workEmail;
						} else if (fromIndex == 6) {
							// Field 6 holds a numeric country code, which is looked up in the
							// table loaded by readCountryMapping.
							fromField = countryRegion[Integer
									.parseInt(input[fromIndex].replaceAll("\"",
											""))];
						} else if (fromIndex == 17 || fromIndex == 21) {
							fromField = "-1";
						} else if (notNullable[i] == NOT_NULLABLE) {
							// For not-nullable columns, the text NULL or an empty field is
							// replaced with the type's default, as for code -1.
							if (input[fromIndex].equals("NULL")
									|| input[fromIndex].equals("")) {
								switch (dataType[i]) {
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
					
					// The next line decides whether the group continues; at end of file input
					// becomes null, which ends both loops after this record is written.
					if (CFMTableLines.hasNext())
						CFMTable = CFMTableLines.next();
					else {
						input = null;
						break;
					}
					
					input = CFMTable.split(delimiter, -1);
					// A new party id ends the group and resets the carried fields, so they don't
					// leak into the next party's record.
					if (!partyId.equals(input[0])) {
						partyId = input[0];
						name = "\"\"";
						legalName = "\"\"";
						alias = "\"\"";
						generation = "\"\"";
						title = "\"\"";
						lastName = "\"\"";
						middleName = "\"\"";
						firstName = "\"\"";
						website = "\"\"";
						workEmail = "\"\"";
						personalEmail = "\"\"";
						alternatePhone = "\"\"";
						workPhone = "\"\"";
						cellPhone = "\"\"";
						homePhone = "\"\"";
						
						break;
					}
				} 
				
				output += joiner.toString() + "\n";
				outputRecords.add(output);
				totalRecords++;
				
				// Records are buffered and written in blocks of batchSize; with 500, for example,
				// the 500th and 1000th records each trigger a write. A batchSize of 0 throws
				// ArithmeticException, and the method returns false.
				if (totalRecords % batchSize == 0) {
					for (String str : outputRecords) {
						writer.write(str);
					}
					outputRecords = new ArrayList<String>();
				}
				
			}
			
			for (String str : outputRecords) {
				writer.write(str);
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
