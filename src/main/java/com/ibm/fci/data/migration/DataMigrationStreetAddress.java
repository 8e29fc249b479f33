/*
 * Converts a delimited source table file into a CSV for a target table, reordering fields and
 * filling gaps from a per-table mapping. run calls four steps in a fixed order and stops at the
 * first that returns false. readPropertiesFile sets the paths, the target table name and the
 * source index list. getColumnDataType needs that name and column count to read nullability and
 * types, and it loads the delimiter and batch size. The last two steps then split with that
 * delimiter. All state is shared through fields, so the order cannot change.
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

public class DataMigrationStreetAddress {

	static String CFMTableName;
	static String CEDMTableProperties;
	static String CFMCountryRegion;
	static File CEDMFile;
	/**
	 * Caps the mapping line at 100 entries; a longer line overruns the index array and
	 * readPropertiesFile returns false.
	 */
	final int MAX_CEDM_COLUMNS = 100;
	/**
	 * Codes stored in dataType. A column type outside these four leaves the default 0, which is
	 * then handled as VARCHAR.
	 */
	final int VARCHAR = 0, INTEGER = 1, CHAR = 2, BIGINT = 3;
	String[] mapping = null;
	int[] index = new int[MAX_CEDM_COLUMNS];
	int[] notNullable = new int[MAX_CEDM_COLUMNS];
	int[] dataType = new int[MAX_CEDM_COLUMNS];
	int numberOfCEDMColumns;
	int batchSize;
	String delimiter = "";
	/**
	 * Region text keyed by the numeric code from the mapping file; codes must fall in 0 to 299.
	 */
	String countryRegion[] = new String[300];
	String CEDMTableShortName = "";
	String CEDMColumnNames = "";
	String CFMTable = "";
	/**
	 * Equals JDBC's ResultSetMetaData.columnNoNulls, the value isNullable returns for NOT NULL
	 * columns.
	 */
	final int NOT_NULLABLE = 0;
	final int AUTO_GENERATED = 1000;

	/**
	 * Returns 0 only when all four steps succeed, and 1 at the first failure, skipping the rest.
	 */
	private static int run(DataMigrationStreetAddress dmsa) {
		if (!dmsa.readPropertiesFile())
			return 1;
		if (!dmsa.getColumnDataType())
			return 1;
		if (!dmsa.readCountryMapping())
			return 1;
		if (!dmsa.generateOutput())
			return 1;

		return 0;
	}

	public static void main(String[] args) {
		CEDMTableProperties = args[0];
		final DataMigrationStreetAddress dmsa = new DataMigrationStreetAddress();
		System.exit(run(dmsa));
	}

	public boolean getColumnDataType() {
		InputStream input = null;
		Connection conn = null;
		Statement st = null;
		try {
			input = new FileInputStream("../Property_Files/DB.properties");
			Properties prop = new Properties();
			prop.load(input);

			String driver = prop.getProperty("driver"), url = prop.getProperty("url"), username = prop
					.getProperty("username"), password = prop.getProperty("password"), dbName = prop
					.getProperty("dbName");

			// The delimiter is a regular expression for String.split, so a pipe must be given
			// escaped, as \|.
			batchSize = Integer.parseInt(prop.getProperty("batchSize"));
			delimiter = prop.getProperty("delimiter");

			Class.forName(driver);
			conn = DriverManager.getConnection(url + dbName, username, password);
			st = conn.createStatement();

			// Fetches at most one row, only to obtain column metadata.
			String sql = "SELECT * FROM FCI_CEDM." + CEDMTableShortName
					+ " FETCH FIRST 1 ROWS ONLY";
			ResultSet rs = st.executeQuery(sql);
			ResultSetMetaData rsmd = rs.getMetaData();

			// Metadata is read by position, so the mapping line must list entries in the table's
			// column order.
			for (int i = 1; i < numberOfCEDMColumns + 1; i++) {
				notNullable[i - 1] = rsmd.isNullable(i);
				
				switch(rsmd.getColumnTypeName(i)) {
					case "VARCHAR":
						dataType[i-1]=VARCHAR;
						break;
					case "INTEGER":
						dataType[i-1]=INTEGER;
						break;
					case "CHAR":
						dataType[i-1]=CHAR;
						break;
					case "BIGINT":
						dataType[i-1]=BIGINT;
						break;
				}
			}
			st.close();
			conn.close();

			return true;
		} catch (ClassNotFoundException | SQLException | IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(st);
			closeQuietly(conn);
			closeQuietly(input);
		}
	}

	public boolean readPropertiesFile() {
		LineIterator cedmTablePropertiesLines = null;
		try {
			File cedmTableProperties = new File(CEDMTableProperties);
			cedmTablePropertiesLines = FileUtils.lineIterator(cedmTableProperties,
					"UTF-8");

			// Expects five lines: source file, region mapping file, target table name, header
			// line, and comma-separated source indexes. Fewer lines throw, and the method returns
			// false.
			CFMTableName = cedmTablePropertiesLines.next();

			CFMCountryRegion = cedmTablePropertiesLines.next();

			CEDMTableShortName = cedmTablePropertiesLines.next();

			// For target name T, the output is ../CEDM_csvs/T.csv beside the properties file's
			// folder.
			CEDMFile = new File(cedmTableProperties.getParent(), "../CEDM_csvs/"
					+ CEDMTableShortName + ".csv");

			CEDMColumnNames = cedmTablePropertiesLines.next() + "\n";

			String mappingFile = "";
			mappingFile = cedmTablePropertiesLines.next();
			// Example: "3,-1,1000" gives index {3,-1,1000} and three target columns.
			String[] mapping = mappingFile.split(",", -1);

			numberOfCEDMColumns = 0;
			for (String item : mapping) {
				index[numberOfCEDMColumns++] = Integer.parseInt(item);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			LineIterator.closeQuietly(cedmTablePropertiesLines);
		}
	}

	public boolean readCountryMapping() {
		LineIterator CFMCountryRegionLines = null;
		try {
			CFMCountryRegionLines = FileUtils
					.lineIterator(new File(CFMCountryRegion));

			while (CFMCountryRegionLines.hasNext()) {
				// Each line is code, delimiter, text; a blank code skips the line, and quotes
				// around the code are stripped before parsing.
				String[] mapping = CFMCountryRegionLines.next().split(delimiter, -1);
				if (mapping != null && (mapping[0].trim().equals("") || mapping[0].trim().equals("\n")))
					continue;
				int i = Integer.parseInt(mapping[0].replaceAll("\"", ""));
				countryRegion[i] = mapping[1];
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			LineIterator.closeQuietly(CFMCountryRegionLines);
		}
	}

	public boolean generateOutput() {
		LineIterator CFMTableLines = null;
		FileWriter writer = null;
		try {
			CFMTableLines = FileUtils.lineIterator(new File(CFMTableName));
			writer = new FileWriter(CEDMFile);
			writer.write(CEDMColumnNames);

			List<String> outputRecords = new ArrayList<>();
			int totalRecords = 0;
			// Strips backslashes so the regex delimiter becomes literal output text: \| splits on
			// a pipe and joins with |.
			String stringDelimiter = delimiter.replaceAll("\\\\", "");

			while (CFMTableLines.hasNext()) {
				CFMTable = CFMTableLines.next();

				String[] input = CFMTable.split(delimiter, -1);
				if (input != null && (input[0].trim().equals("") || input[0].trim().equals("\n")))
					continue;

				String output = "";

				StringJoiner joiner = new StringJoiner(stringDelimiter);
				// A row with fewer fields than a used index throws, and the method returns false.
				for (int i = 0; i < numberOfCEDMColumns; i++) {
					int fromIndex = index[i];
					String fromField = null;
					if (fromIndex != -1) {
						if (fromIndex == AUTO_GENERATED) {
							fromField = "";
						} else if (fromIndex == 10) {
							fromField = countryRegion[Integer.parseInt(input[fromIndex].replaceAll("\"", ""))];
						} else if (notNullable[i] == NOT_NULLABLE) {
							if (input[fromIndex].equals("NULL") || input[fromIndex].equals("")) {
								switch (dataType[i]) {
									case VARCHAR:
									case CHAR:
										fromField = "\"\"";
										break;
									case INTEGER:
									case BIGINT:
										fromField = "-1";
										break;
								}
							} else {
								fromField = input[fromIndex];
							}
						} else {
							fromField = input[fromIndex];
						}
					} else if (notNullable[i] == NOT_NULLABLE) {
						switch (dataType[i]) {
							case VARCHAR:
							case CHAR:
								fromField = "\"\"";
								break;
							case INTEGER:
							case BIGINT:
								fromField = "-1";
								break;
						}
					} else {
						fromField = "\"\"";
					}

					joiner.add(fromField);
				}
				output += joiner.toString() + "\n";

				outputRecords.add(output);
				totalRecords++;
				// Buffered rows are written every batchSize rows, and the loop below writes the
				// remainder. For example, 250 rows with a batchSize of 100 leave 50 for that loop.
				// A batchSize of 0 makes the modulo throw.
				if ((totalRecords % batchSize) == 0) {
					for (String str : outputRecords) {
						writer.write(str);
					}
					outputRecords = new ArrayList<>();
				}
			}
			for (String str : outputRecords) {
				writer.write(str);
			}
			writer.flush();
			writer.close();
			return true;

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			LineIterator.closeQuietly(CFMTableLines);
			closeQuietly(writer);
		}
	}

	/**
	 * Ignores null and any close failure, so cleanup in a finally block never replaces the
	 * method's result.
	 */
	private static void closeQuietly(AutoCloseable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}
}
