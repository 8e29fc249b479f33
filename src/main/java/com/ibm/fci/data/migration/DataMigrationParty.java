/*
 * Converts a set of delimited source tables about parties into three output CSV files: parties,
 * party properties and party property types. main takes the path of a line-ordered
 * table-properties file, and run calls readPropertiesFile, readNationalityMapping,
 * readCountryMapping and generateOutput in that order, stopping with exit code 1 at the first one
 * that returns false. readPropertiesFile fills the static paths and the column index arrays that
 * every later step reads, and the mapping readers fill lookup arrays indexed by numeric code.
 * generateOutput then streams each source file line by line, remapping columns or fanning fields
 * out into property rows, and writes the buffered rows in batches of batchSize. The ids of new
 * property types are counted on from the last id in the property type source file.
 */
package com.ibm.fci.data.migration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;

/**
 * Static fields hold the paths and header lines read from the table-properties file. Instance
 * fields hold the lookup arrays and column index maps, all of which are filled before
 * generateOutput reads them.
 */
public class DataMigrationParty {

	/**
	 * Each of these is one source path, taken from one line of the table-properties file in the
	 * order readPropertiesFile assigns them.
	 */
	static String CFMParty, CFMPartyType, CFMPartyName, CFMNationality, CFMTableNamePartyProperty, CFMTableNamePartyPropertyType, CFMTableNamePartyNationality, CFMCountryRegion, CFMContactPoint;
	static String CFMTableNameIndPartyProperty, CFMTableNameAdditionalPartyProperty, CFMTableNameOrgPartyProperty;
	static String CEDMTableProperties;
	/**
	 * A column index of 1000 in the property type or property index maps yields an empty output
	 * field, the same as -1. The party map does not use this value and has its own special
	 * indexes.
	 */
	final int AUTO_GENERATED = 1000;
	static File CEDMPartyFile, CEDMPartyPropertyFile, CEDMPartyPropertyTypeFile;

	/**
	 * These lookup tables are indexed by the numeric code in the first column of a mapping file. A
	 * code at or beyond the array length (250 or 300) throws ArrayIndexOutOfBoundsException while
	 * the table is being filled.
	 */
	String[] partyTypeMapping = new String[250];
	String[] nationalityMapping = new String[250];
	String[] countryRegion = new String[300];
	/**
	 * For output column i, each entry holds the source column to copy or a special marker value.
	 * At most 100 output columns fit.
	 */
	int[] indexParty = new int[100];
	int[] indexPartyProperty = new int[100];
	int[] indexPartyPropertyType = new int[100];

	/**
	 * This is how many entries readPropertiesFile stored in each index array. The remapping loops
	 * in generateOutput visit only this many columns.
	 */
	int numberOfCEDMColumnsParty, numberOfCEDMColumnsPartyProperty, numberOfCEDMColumnsPartyPropertyType;
	/**
	 * This is the number of buffered rows written at once. A value of zero makes the modulo checks
	 * in generateOutput throw ArithmeticException, which its handler turns into a false return.
	 */
	int batchSize;
	/**
	 * delimiter is used as a regular expression by split. generateOutput derives the output
	 * separator from it by removing backslashes, so a loaded value of \| splits on a literal pipe
	 * and joins output with |.
	 */
	String delimiter = "", CEDMColumnNamesParty = "", CEDMColumnNamesPartyProperty = "", CEDMColumnNamesPartyPropertyType = "";

	/**
	 * The order of these calls matters because the mapping readers and generateOutput depend on
	 * the delimiter, paths and index maps that readPropertiesFile sets. Each step reports failure
	 * by returning false, which becomes exit code 1.
	 */
	private static int run(DataMigrationParty dm) {

		if (!dm.readPropertiesFile()) {
			return 1;
		}

		if (!dm.readNationalityMapping()) {
			return 1;
		}

		if (!dm.readCountryMapping()) {
			return 1;
		}

		if (!dm.generateOutput()) {
			return 1;
		}

		return 0;
	}

	public static void main(String[] args) {
		// The path of the table-properties file must be given as the first argument. If no
		// argument is given, an ArrayIndexOutOfBoundsException is thrown before run starts.
		CEDMTableProperties = args[0];
		DataMigrationParty dm = new DataMigrationParty();
		System.exit(run(dm));
	}

	/**
	 * Loads batchSize and delimiter from DB.properties, which is resolved against the working
	 * directory. It then reads 21 lines of the table-properties file in a fixed order: twelve
	 * source paths, three output file names, three header lines and three comma-separated index
	 * lists. Any exception, including running out of lines, makes it return false.
	 */
	public boolean readPropertiesFile() {
		InputStream input = null;
		LineIterator cedmTablePropertiesLines = null;
		try {
			String mappingFile = "";
			String[] mapping;

			input = new FileInputStream("../Property_Files/DB.properties");

			Properties prop = new Properties();
			prop.load(input);

			// If batchSize is missing or not numeric, parseInt throws NumberFormatException, and
			// the handler below returns false.
			batchSize = Integer.parseInt(prop.getProperty("batchSize"));
			delimiter = prop.getProperty("delimiter");

			File cedmTableProperties = new File(CEDMTableProperties);
			cedmTablePropertiesLines = org.apache.commons.io.FileUtils.lineIterator(cedmTableProperties, "UTF-8");
			CFMParty = cedmTablePropertiesLines.next();
			CFMPartyType = cedmTablePropertiesLines.next();
			CFMPartyName = cedmTablePropertiesLines.next();
			CFMNationality = cedmTablePropertiesLines.next();
			CFMTableNamePartyProperty = cedmTablePropertiesLines.next();
			CFMTableNamePartyPropertyType = cedmTablePropertiesLines.next();
			CFMTableNamePartyNationality = cedmTablePropertiesLines.next();
			CFMCountryRegion = cedmTablePropertiesLines.next();
			CFMContactPoint = cedmTablePropertiesLines.next();
			CFMTableNameIndPartyProperty = cedmTablePropertiesLines.next();
			CFMTableNameAdditionalPartyProperty = cedmTablePropertiesLines.next();
			CFMTableNameOrgPartyProperty = cedmTablePropertiesLines.next();
			// The output files are resolved against the directory that holds the table-properties
			// file, under ../CEDM_csvs. If the path has no parent directory, getParent returns
			// null and the name is resolved against the working directory.
			CEDMPartyFile = new File(cedmTableProperties.getParent(), "../CEDM_csvs/" + cedmTablePropertiesLines.next());
			CEDMPartyPropertyFile = new File(cedmTableProperties.getParent(), "../CEDM_csvs/" + cedmTablePropertiesLines.next());
			CEDMPartyPropertyTypeFile = new File(cedmTableProperties.getParent(), "../CEDM_csvs/" + cedmTablePropertiesLines.next());
			CEDMColumnNamesParty = cedmTablePropertiesLines.next();
			CEDMColumnNamesPartyProperty = cedmTablePropertiesLines.next();
			CEDMColumnNamesPartyPropertyType = cedmTablePropertiesLines.next();

			mappingFile = cedmTablePropertiesLines.next();
			mapping = mappingFile.split(",", -1);
			numberOfCEDMColumnsParty = 0;
			for (String index : mapping) {

				indexParty[numberOfCEDMColumnsParty++] = Integer.parseInt(index);
			}

			mappingFile = cedmTablePropertiesLines.next();
			mapping = mappingFile.split(",", -1);
			numberOfCEDMColumnsPartyProperty = 0;
			for (String index : mapping) {

				indexPartyProperty[numberOfCEDMColumnsPartyProperty++] = Integer.parseInt(index);
			}

			mappingFile = cedmTablePropertiesLines.next();
			mapping = mappingFile.split(",", -1);
			numberOfCEDMColumnsPartyPropertyType = 0;
			for (String index : mapping) {

				indexPartyPropertyType[numberOfCEDMColumnsPartyPropertyType++] = Integer.parseInt(index);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Both readers are closed whether or not parsing succeeded.
			IOUtils.closeQuietly(input);
			LineIterator.closeQuietly(cedmTablePropertiesLines);
		}
		return true;
	}

	/**
	 * Each line holds a numeric code and a value separated by the delimiter. Quotes are stripped
	 * from the code only, so "12"|"French" stores the text "French", quotes included, at index 12.
	 * The file is read in the platform default encoding, and only IOException is caught, so a bad
	 * code or a line without a second field throws out of run.
	 */
	public boolean readNationalityMapping() {
		LineIterator CFMNationalityLines = null;
		try {
			CFMNationalityLines = org.apache.commons.io.FileUtils.lineIterator(new File(CFMNationality));

			while (CFMNationalityLines.hasNext()) {
				String[] mapping = CFMNationalityLines.next().split(delimiter, -1);

				// A line whose first field is blank after trimming is skipped, including an empty
				// trailing line.
				if (mapping != null && (mapping[0].trim().equals("") || mapping[0].trim().equals("\n"))) {
					continue;
				}
				int i = Integer.parseInt(mapping[0].replaceAll("\"", ""));
				nationalityMapping[i] = mapping[1];
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			LineIterator.closeQuietly(CFMNationalityLines);
		}
		return true;
	}

	/**
	 * This works like readNationalityMapping, but split has no limit here, so trailing empty
	 * fields are dropped. A line such as 5| yields one element, and reading mapping[1] then
	 * throws.
	 */
	public boolean readCountryMapping() {
		LineIterator CFMCountryRegionLines = null;
		try {
			CFMCountryRegionLines = org.apache.commons.io.FileUtils
					.lineIterator(new File(CFMCountryRegion));

			while (CFMCountryRegionLines.hasNext()) {
				String[] mapping = CFMCountryRegionLines.next().split(delimiter);

				if (mapping != null && (mapping[0].trim().equals("") || mapping[0].trim().equals("\n"))) {
					continue;
				}
				int i = Integer.parseInt(mapping[0].replaceAll("\"", ""));
				countryRegion[i] = mapping[1];
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			LineIterator.closeQuietly(CFMCountryRegionLines);
		}
		return true;
	}

	@SuppressWarnings("deprecation")
	public boolean generateOutput() {
		LineIterator CFMPartyPropertyTypeLines = null, CFMPartyPropertyLines = null, CFMTableNationalityLines = null, CFMTableIndPropertyLines = null;
		LineIterator CFMTablePartyPropertyLines = null, CFMTableOrgPropertyLines = null, CFMContactPointLines = null, CFMPartyLines = null;
		FileWriter writerPartyPropertyType = null, writerPartyProperty = null, writerParty = null;
		try {
			String[] input;
			StringJoiner joiner;
			String fromField, output, partyProperty;
			int fromIndex, totalRecords = 0;
			// This is the output separator: the regex delimiter with its escaping backslashes
			// removed.
			String stringDelimiter = delimiter.replaceAll("\\\\", "");
			List<String> outputRecords;

			CFMPartyPropertyTypeLines = org.apache.commons.io.FileUtils.lineIterator(new File(CFMTableNamePartyPropertyType), "UTF-8");
			writerPartyPropertyType = new FileWriter(CEDMPartyPropertyTypeFile);
			// The header line is written before any data rows.
			writerPartyPropertyType.write(CEDMColumnNamesPartyPropertyType + "\n");

			outputRecords = new ArrayList<String>();
			input = null;
			while (CFMPartyPropertyTypeLines.hasNext()) {
				String[] row = CFMPartyPropertyTypeLines.next().split(delimiter, -1);

				if (row != null && (row[0].trim().equals("") || row[0].trim().equals("\n"))) {
					continue;
				}
				// input keeps the last non-blank row after the loop ends, and its first field
				// seeds the ids of the new property types.
				input = row;

				output = "";
				joiner = new StringJoiner(stringDelimiter);
				// Example: with index map {0, -1, 2} and the row 7|a|b, the output is 7||b. An
				// index past the end of the row throws, and the method returns false.
				for (int i = 0; i < numberOfCEDMColumnsPartyPropertyType; i++) {
					fromIndex = indexPartyPropertyType[i];
					if (fromIndex == -1) {
						fromField = "";
					} else if (fromIndex == AUTO_GENERATED) {
						fromField = "";
					} else {
						fromField = input[fromIndex];
					}
					joiner.add(fromField);
				}
				output += joiner.toString() + "\n";

				outputRecords.add(output);

				totalRecords++;
				// Rows are written each time the count reaches a multiple of batchSize. The
				// remainder is written after the loop.
				if (totalRecords % batchSize == 0) {
					for (String str : outputRecords) {
						writerPartyPropertyType.write(str);
					}
					outputRecords = new ArrayList<String>();
				}
			}

			for (String str : outputRecords) {
				writerPartyPropertyType.write(str);
			}

			/* Add Nationality as new party property type */
			totalRecords = 0;
			outputRecords = new ArrayList<String>();
			String nationalityPartyPropertyId = "-1";
			// Quotes are stripped from the last type id before it is parsed, so "41" gives a
			// nationality type id of 42. If the source holds no non-blank rows, input is null, and
			// the resulting exception makes the method return false.
			int newPartyPropertyId = Integer.parseInt(input[0].replaceAll("\"", "")) + 1;
			nationalityPartyPropertyId = Integer.toString(newPartyPropertyId);
			// The type row leaves its first column empty. The computed id appears only in the
			// property rows that refer to this type.
			writerPartyPropertyType.write(stringDelimiter + "Nationality" + stringDelimiter + "\"nationality\"" + stringDelimiter + stringDelimiter + "\n");

			/* Make party properties output file writer */
			CFMPartyPropertyLines = org.apache.commons.io.FileUtils.lineIterator(new File(CFMTableNamePartyProperty), "UTF-8");
			writerPartyProperty = new FileWriter(CEDMPartyPropertyFile);
			writerPartyProperty.write(CEDMColumnNamesPartyProperty + "\n");

			// Existing property rows are remapped with indexPartyProperty in the same way the type
			// rows were remapped.
			while (CFMPartyPropertyLines.hasNext()) {
				input = CFMPartyPropertyLines.next().split(delimiter, -1);

				if (input != null && (input[0].trim().equals("") || input[0].trim().equals("\n"))) {
					continue;
				}

				joiner = new StringJoiner(stringDelimiter);
				for (int i = 0; i < numberOfCEDMColumnsPartyProperty; i++) {
					fromIndex = indexPartyProperty[i];
					if (fromIndex == -1) {
						fromField = "";
					} else if (fromIndex == AUTO_GENERATED) {
						fromField = "";
					} else {
						fromField = input[fromIndex];
					}
					joiner.add(fromField);
				}

				outputRecords.add(joiner.toString() + "\n");
				totalRecords++;
				if (totalRecords % batchSize == 0) {
					for (String str : outputRecords) {
						writerPartyProperty.write(str);
					}
					outputRecords = new ArrayList<String>();
				}
			}

			for (String str : outputRecords) {
				writerPartyProperty.write(str);
			}

			/* Migrate party nationality */
			CFMTableNationalityLines = org.apache.commons.io.FileUtils
					.lineIterator(new File(CFMTableNamePartyNationality), "UTF-8");
			String[] CFMTableNationality;
			totalRecords = 0;
			outputRecords = new ArrayList<String>();
			// Column 0 is the party and column 1 is a numeric nationality code. This loop does not
			// skip blank lines, and a code outside 0 to 249 throws.
			while (CFMTableNationalityLines.hasNext()) {
				CFMTableNationality = CFMTableNationalityLines.next().split(delimiter, -1);
				// A code with no mapping gives null, and the concatenation below writes it as the
				// text null.
				String nationality = nationalityMapping[Integer.parseInt(CFMTableNationality[1].replaceAll("\"", ""))];

				// Example: the line "P1"|"3", with nationalityMapping[3] set to "French" and type
				// id 42, writes |"P1"|42|"French".
				partyProperty = stringDelimiter + CFMTableNationality[0] + stringDelimiter + nationalityPartyPropertyId + stringDelimiter + nationality + "\n";
				outputRecords.add(partyProperty);

				totalRecords++;
				if (totalRecords % batchSize == 0) {
					for (String str : outputRecords) {
						writerPartyProperty.write(str);
					}
					outputRecords = new ArrayList<String>();
				}
			}

			for (String str : outputRecords) {
				writerPartyProperty.write(str);
			}

			/* Add party property types for individual persons */
			newPartyPropertyId++;
			// Ids keep counting from the nationality id, so if nationality is 42, Is Smoker
			// through RCA become 43 to 47.
			String isSmokerPartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType
					.write(stringDelimiter + "Is Smoker" + stringDelimiter + "\"is_smoker\"" + stringDelimiter + stringDelimiter + "\n");

			newPartyPropertyId++;
			String isPoliticallyExposedPartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType.write(
					stringDelimiter + "Is Politically Exposed" + stringDelimiter + "\"is_politically_exposed\"" + stringDelimiter + stringDelimiter + "\n");

			newPartyPropertyId++;
			String pepFamilyMemberPartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType
					.write(stringDelimiter + "Pep Family Member" + stringDelimiter + "\"pep_family_member\"" + stringDelimiter + stringDelimiter + "\n");

			newPartyPropertyId++;
			String sipPartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType.write(stringDelimiter + "SIP" + stringDelimiter + "\"SIP\"" + stringDelimiter + stringDelimiter + "\n");

			newPartyPropertyId++;
			String rcaPartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType.write(stringDelimiter + "RCA" + stringDelimiter + "\"RCA\"" + stringDelimiter + stringDelimiter + "\n");

			/* IND party properties */
			CFMTableIndPropertyLines = org.apache.commons.io.FileUtils
					.lineIterator(new File(CFMTableNameIndPartyProperty), "UTF-8");
			String[] CFMTableIndProperty;
			totalRecords = 0;
			outputRecords = new ArrayList<String>();
			// Each source line holds a party in column 0 and five flag values in columns 1 to 5.
			// It becomes five property rows, and a line with fewer than six fields throws.
			while (CFMTableIndPropertyLines.hasNext()) {
				CFMTableIndProperty = CFMTableIndPropertyLines.next().split(delimiter, -1);

				String isSmoker = stringDelimiter + CFMTableIndProperty[0] + stringDelimiter + isSmokerPartyPropertyId + stringDelimiter
						+ CFMTableIndProperty[1] + "\n";
				outputRecords.add(isSmoker);

				String isPoliticallyExposed = stringDelimiter + CFMTableIndProperty[0] + stringDelimiter + isPoliticallyExposedPartyPropertyId + stringDelimiter
						+ CFMTableIndProperty[2] + "\n";
				outputRecords.add(isPoliticallyExposed);

				String pepFamilyMember = stringDelimiter + CFMTableIndProperty[0] + stringDelimiter + pepFamilyMemberPartyPropertyId + stringDelimiter
						+ CFMTableIndProperty[3] + "\n";
				outputRecords.add(pepFamilyMember);

				String sip = stringDelimiter + CFMTableIndProperty[0] + stringDelimiter + sipPartyPropertyId
						+ stringDelimiter + CFMTableIndProperty[4] + "\n";
				outputRecords.add(sip);

				String rca = stringDelimiter + CFMTableIndProperty[0] + stringDelimiter + rcaPartyPropertyId
						+ stringDelimiter + CFMTableIndProperty[5] + "\n";
				outputRecords.add(rca);

				// The count rises by five per line, so the buffer is written only when a multiple
				// of five is also a multiple of batchSize. With batchSize 7, that happens every 7
				// lines, or 35 rows.
				totalRecords += 5;
				if (totalRecords % batchSize == 0) {
					for (String str : outputRecords) {
						writerPartyProperty.write(str);
					}
					outputRecords = new ArrayList<String>();
				}
			}

			for (String str : outputRecords) {
				writerPartyProperty.write(str);
			}

			/* Additional party properties */
			newPartyPropertyId++;
			// Ten more types follow, written with TZ Offset before Geography.
			String registeredNumberPartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType.write(stringDelimiter + "Registered Number" + stringDelimiter + "\"registered_number\"" + stringDelimiter
					+ stringDelimiter + "\n");

			newPartyPropertyId++;
			String timestampPartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType
					.write(stringDelimiter + "Timestamp" + stringDelimiter + "\"timestamp\"" + stringDelimiter + stringDelimiter + "\n");

			newPartyPropertyId++;
			String financialStmtsRecvdPartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType.write(stringDelimiter + "Financial Statements Received" + stringDelimiter + "\"financial_statements_received\""
					+ stringDelimiter + stringDelimiter + "\n");

			newPartyPropertyId++;
			String priorDeclinesCountPartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType.write(stringDelimiter + "Prior Declines Count" + stringDelimiter + "\"prior_declines_count\"" + stringDelimiter
					+ stringDelimiter + "\n");

			newPartyPropertyId++;
			String previousSarCountPartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType.write(stringDelimiter + "Previous SAR Count" + stringDelimiter + "\"previous_sar_count\"" + stringDelimiter + stringDelimiter
					+ "\n");

			newPartyPropertyId++;
			String priorTxnAlertPartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType.write(stringDelimiter + "Prior TXN Alert Count" + stringDelimiter + "\"prior_txn_alert_count\"" + stringDelimiter
					+ stringDelimiter + "\n");

			newPartyPropertyId++;
			String bankRefRecvdPartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType.write(stringDelimiter + "Bank Reference Received" + stringDelimiter + "\"bank_reference_received\"" + stringDelimiter
					+ stringDelimiter + "\n");

			newPartyPropertyId++;
			String lawEnforcementAlertCountPartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType.write(stringDelimiter + "Law Enforcement Alert Count" + stringDelimiter + "\"law_enforcement_alert_count\"" + stringDelimiter
					+ stringDelimiter + "\n");

			newPartyPropertyId++;
			String tzOffsetPartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType.write(stringDelimiter + "TZ Offset" + stringDelimiter + "\"tz_offset\"" + stringDelimiter + stringDelimiter + "\n");

			newPartyPropertyId++;
			String geographyPartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType.write(stringDelimiter + "Geography" + stringDelimiter + "\"geography\"" + stringDelimiter + stringDelimiter + "\n");

			CFMTablePartyPropertyLines = org.apache.commons.io.FileUtils.lineIterator(new File(CFMTableNameAdditionalPartyProperty), "UTF-8");
			String[] CFMTableAdditionalPartyProperty;
			totalRecords = 0;
			outputRecords = new ArrayList<String>();
			// Each line holds a party in column 0 and ten values in columns 1 to 10, and yields
			// ten rows. Column 9 goes to Geography and column 10 to TZ Offset, which is the
			// reverse of the order in which those types were written.
			while (CFMTablePartyPropertyLines.hasNext()) {
				CFMTableAdditionalPartyProperty = CFMTablePartyPropertyLines.next().split(delimiter, -1);

				String registeredNumber = stringDelimiter + CFMTableAdditionalPartyProperty[0] + stringDelimiter + registeredNumberPartyPropertyId
						+ stringDelimiter + CFMTableAdditionalPartyProperty[1] + "\n";
				outputRecords.add(registeredNumber);

				String timestamp = stringDelimiter + CFMTableAdditionalPartyProperty[0] + stringDelimiter + timestampPartyPropertyId + stringDelimiter
						+ CFMTableAdditionalPartyProperty[2] + "\n";
				outputRecords.add(timestamp);

				String financialStatementsReceived = stringDelimiter + CFMTableAdditionalPartyProperty[0] + stringDelimiter
						+ financialStmtsRecvdPartyPropertyId + stringDelimiter + CFMTableAdditionalPartyProperty[3] + "\n";
				outputRecords.add(financialStatementsReceived);

				String priorDeclinesCount = stringDelimiter + CFMTableAdditionalPartyProperty[0] + stringDelimiter + priorDeclinesCountPartyPropertyId
						+ stringDelimiter + CFMTableAdditionalPartyProperty[4] + "\n";
				outputRecords.add(priorDeclinesCount);

				String previousSarCount = stringDelimiter + CFMTableAdditionalPartyProperty[0] + stringDelimiter + previousSarCountPartyPropertyId
						+ stringDelimiter + CFMTableAdditionalPartyProperty[5] + "\n";
				outputRecords.add(previousSarCount);

				String priorTxnAlertCount = stringDelimiter + CFMTableAdditionalPartyProperty[0] + stringDelimiter + priorTxnAlertPartyPropertyId
						+ stringDelimiter + CFMTableAdditionalPartyProperty[6] + "\n";
				outputRecords.add(priorTxnAlertCount);

				String bankReferenceReceived = stringDelimiter + CFMTableAdditionalPartyProperty[0] + stringDelimiter + bankRefRecvdPartyPropertyId
						+ stringDelimiter + CFMTableAdditionalPartyProperty[7] + "\n";
				outputRecords.add(bankReferenceReceived);

				String lawEnforcementAlertCount = stringDelimiter + CFMTableAdditionalPartyProperty[0] + stringDelimiter
						+ lawEnforcementAlertCountPartyPropertyId + stringDelimiter + CFMTableAdditionalPartyProperty[8] + "\n";
				outputRecords.add(lawEnforcementAlertCount);

				String geography = stringDelimiter + CFMTableAdditionalPartyProperty[0] + stringDelimiter + geographyPartyPropertyId + stringDelimiter
						+ CFMTableAdditionalPartyProperty[9] + "\n";
				outputRecords.add(geography);

				String tzOffset = stringDelimiter + CFMTableAdditionalPartyProperty[0] + stringDelimiter + tzOffsetPartyPropertyId + stringDelimiter
						+ CFMTableAdditionalPartyProperty[10] + "\n";
				outputRecords.add(tzOffset);

				totalRecords += 10;
				if (totalRecords % batchSize == 0) {
					for (String str : outputRecords) {
						writerPartyProperty.write(str);
					}
					outputRecords = new ArrayList<String>();
				}
			}

			for (String str : outputRecords) {
				writerPartyProperty.write(str);
			}

			/* ORG party properties */

			newPartyPropertyId++;
			// Four organisation types follow, numbered on from the additional property types.
			String taxIdPartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType.write(stringDelimiter + "Tax ID" + stringDelimiter + "\"tax_id\"" + stringDelimiter + stringDelimiter + "\n");

			newPartyPropertyId++;
			String establishedDatePartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType
					.write(stringDelimiter + "Established Date" + stringDelimiter + "\"established_date\"" + stringDelimiter + stringDelimiter + "\n");

			newPartyPropertyId++;
			String organizationTypePartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType
					.write(stringDelimiter + "Organization Type" + stringDelimiter + "\"organization_type\"" + stringDelimiter + stringDelimiter + "\n");

			newPartyPropertyId++;
			String isOrgUnitPartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType.write(stringDelimiter + "Is Org Unit" + stringDelimiter + "\"is_org_unit\"" + stringDelimiter + stringDelimiter + "\n");

			CFMTableOrgPropertyLines = org.apache.commons.io.FileUtils.lineIterator(new File(CFMTableNameOrgPartyProperty), "UTF-8");
			String[] CFMTableOrgProperty;
			totalRecords = 0;
			outputRecords = new ArrayList<String>();

			// Each line holds a party in column 0 and four values in columns 1 to 4, and yields
			// four rows.
			while (CFMTableOrgPropertyLines.hasNext()) {
				CFMTableOrgProperty = CFMTableOrgPropertyLines.next().split(delimiter, -1);

				String taxId = stringDelimiter + CFMTableOrgProperty[0] + stringDelimiter + taxIdPartyPropertyId + stringDelimiter + CFMTableOrgProperty[1]
						+ "\n";
				outputRecords.add(taxId);

				String establishedDate = stringDelimiter + CFMTableOrgProperty[0] + stringDelimiter + establishedDatePartyPropertyId + stringDelimiter
						+ CFMTableOrgProperty[2] + "\n";
				outputRecords.add(establishedDate);

				String organizationType = stringDelimiter + CFMTableOrgProperty[0] + stringDelimiter + organizationTypePartyPropertyId + stringDelimiter
						+ CFMTableOrgProperty[3] + "\n";
				outputRecords.add(organizationType);

				String isOrgUnit = stringDelimiter + CFMTableOrgProperty[0] + stringDelimiter + isOrgUnitPartyPropertyId + stringDelimiter
						+ CFMTableOrgProperty[4] + "\n";
				outputRecords.add(isOrgUnit);

				totalRecords += 5;
				if (totalRecords % batchSize == 0) {
					for (String str : outputRecords) {
						writerPartyProperty.write(str);
					}
					outputRecords = new ArrayList<String>();
				}
			}

			for (String str : outputRecords) {
				writerPartyProperty.write(str);
			}

			/* Contact info */
			newPartyPropertyId++;
			// Eight contact types follow. Their ids are the ones the contact rows below refer to.
			String phonePartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType.write(stringDelimiter + "Phone" + stringDelimiter + "\"phone\"" + stringDelimiter + stringDelimiter + "\n");

			newPartyPropertyId++;
			String faxPartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType.write(stringDelimiter + "Fax" + stringDelimiter + "\"fax\"" + stringDelimiter + stringDelimiter + "\n");

			newPartyPropertyId++;
			String emailPartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType.write(stringDelimiter + "Email" + stringDelimiter + "\"email\"" + stringDelimiter + stringDelimiter + "\n");

			newPartyPropertyId++;
			String ipAddressPartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType.write(stringDelimiter + "IP address" + stringDelimiter + "\"ip_address\"" + stringDelimiter + stringDelimiter + "\n");

			newPartyPropertyId++;
			String cellPhonePartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType.write(stringDelimiter + "Cell Phone" + stringDelimiter + "\"cell_phone\"" + stringDelimiter + stringDelimiter + "\n");

			newPartyPropertyId++;
			String businessPhonePartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType
					.write(stringDelimiter + "Business Phone" + stringDelimiter + "\"business_phone\"" + stringDelimiter + stringDelimiter + "\n");

			newPartyPropertyId++;
			String workEmailPartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType.write(stringDelimiter + "Work Email" + stringDelimiter + "\"work_email\"" + stringDelimiter + stringDelimiter + "\n");

			newPartyPropertyId++;
			String emergencyContactPartyPropertyId = Integer.toString(newPartyPropertyId);
			writerPartyPropertyType.write(
					stringDelimiter + "Emergency Contact" + stringDelimiter + "\"emergency_contact\"" + stringDelimiter + stringDelimiter + "\n");

			// The flags record, per party, whether the first contact of a kind has been seen. They
			// are reset after each group of lines for one party, and Fax and IP address have no
			// flag.
			boolean alternatePhoneSaved = false, workEmailSaved = false, businessPhoneSaved = false, cellPhoneSaved = false, emailSaved = false, phoneSaved = false;
			String contact = null, contactPartyProperty = "-1";
			totalRecords = 0;
			outputRecords = new ArrayList<String>();
			/* Migrating CONTACT_POINT as profile data */
			CFMContactPointLines = org.apache.commons.io.FileUtils.lineIterator(new File(CFMContactPoint), "UTF-8");
			String[] contactPointFields = null;
			String partyId;
			/* Set when the inner loop already read the first line of the next party */
			boolean pendingLine = false;

			// The contact file is read in groups of consecutive lines that share a party id in
			// column 1. Column 2 holds the contact kind and column 5 the value. When the inner
			// loop reads the first line of the next party, that line is kept in
			// contactPointFields, and pendingLine makes this loop handle it without reading again.
			// A party whose lines are not adjacent starts a new group, and its flags reset again.
			while (pendingLine || CFMContactPointLines.hasNext()) {
				if (!pendingLine) {
					contactPointFields = CFMContactPointLines.next().split(delimiter, -1);
				}
				pendingLine = false;
				partyId = contactPointFields[1];

				// Example: for lines P1 Email a, P1 Email b, P1 Phone c, P2 Email d, only
				// |P1|email id|b is written. The P2 line ends this group and is handled next as
				// the start of P2's group.
				while (partyId.equals(contactPointFields[1])) {
					contactPartyProperty = "-1";

					/* The first contact of each of these kinds per party is skipped */
					switch (contactPointFields[2].replaceAll("\"", "")) {
						case "Cell Phone":
							if (!cellPhoneSaved) {
								cellPhoneSaved = true;
								break;
							}
							contact = contactPointFields[5];
							contactPartyProperty = cellPhonePartyPropertyId;
							break;

						case "Business Phone":
							if (!businessPhoneSaved) {
								businessPhoneSaved = true;
								break;
							}
							contact = contactPointFields[5];
							contactPartyProperty = businessPhonePartyPropertyId;
							break;

						case "Business Email":
							if (!workEmailSaved) {
								workEmailSaved = true;
								break;
							}
							contact = contactPointFields[5];
							contactPartyProperty = workEmailPartyPropertyId;
							break;

						case "Emergency Contact":
							if (!alternatePhoneSaved) {
								alternatePhoneSaved = true;
								break;
							}
							contact = contactPointFields[5];
							contactPartyProperty = emergencyContactPartyPropertyId;
							break;

						case "Email":
							if (!emailSaved) {
								emailSaved = true;
								break;
							}
							contact = contactPointFields[5];
							contactPartyProperty = emailPartyPropertyId;
							break;

						case "Phone":
							if (!phoneSaved) {
								phoneSaved = true;
								break;
							}
							contact = contactPointFields[5];
							contactPartyProperty = phonePartyPropertyId;
							break;

						case "Fax":
							contact = contactPointFields[5];
							contactPartyProperty = faxPartyPropertyId;
							break;

						case "IP address":
							contact = contactPointFields[5];
							contactPartyProperty = ipAddressPartyPropertyId;
							break;
					}

					// The value -1 means that no row is wanted: either the contact was the first
					// of its kind or its kind matched no case.
					if (!contactPartyProperty.equals("-1")) {
						partyProperty = stringDelimiter + partyId + stringDelimiter + contactPartyProperty + stringDelimiter + contact + "\n";
						outputRecords.add(partyProperty);

						totalRecords++;
						if (totalRecords % batchSize == 0) {
							for (String str : outputRecords) {
								writerPartyProperty.write(str);
							}
							outputRecords = new ArrayList<String>();
						}
					}
					// The next line is read here so that the loop condition can compare its party
					// id. At the end of the file the group ends, and pendingLine stays false
					// because the last line's party matches.
					if (CFMContactPointLines.hasNext()) {
						contactPointFields = CFMContactPointLines.next().split(delimiter, -1);
						contactPartyProperty = "-1";
					} else {
						break;
					}
				}

				pendingLine = !partyId.equals(contactPointFields[1]);
				partyId = contactPointFields[1];
				alternatePhoneSaved = false;
				workEmailSaved = false;
				businessPhoneSaved = false;
				cellPhoneSaved = false;
				emailSaved = false;
				phoneSaved = false;
			}

			for (String str : outputRecords) {
				writerPartyProperty.write(str);
			}

			/* Migrate the party */
			writerParty = new FileWriter(CEDMPartyFile);
			// The party file is written last, with its header line first.
			writerParty.write(CEDMColumnNamesParty + "\n");
			CFMPartyLines = org.apache.commons.io.FileUtils.lineIterator(new File(CFMParty), "UTF-8");
			totalRecords = 0;
			outputRecords = new ArrayList<String>();

			while (CFMPartyLines.hasNext()) {
				input = CFMPartyLines.next().split(delimiter, -1);

				if (input != null && (input[0].trim().equals("") || input[0].trim().equals("\n"))) {
					continue;
				}

				joiner = new StringJoiner(stringDelimiter);
				fromField = "";

				if (input != null && (input[0].trim().equals("") || input[0].trim().equals("\n"))) {
					continue;
				}

				joiner = new StringJoiner(stringDelimiter);
				// Example: with index map {0, -1, 101, 108, 3} and the row P1|x|y|z|N, the output
				// is P1|""|-1||N.
				for (int i = 0; i < numberOfCEDMColumnsParty; i++) {
					fromIndex = indexParty[i];
					fromField = null;
					/* Special indexes: -1 empty quoted value, 101 id -1, 108 empty value */
					if (fromIndex == -1) {
						fromField = "\"\"";
					} else if (fromIndex == 101) {
						fromField = "-1";
					} else if (fromIndex == 108) {
						fromField = "";
					} else {
						fromField = input[fromIndex];
					}
					joiner.add(fromField);
				}

				outputRecords.add(joiner.toString() + "\n");
				totalRecords++;
				// Party rows are batched the same way as the other sections, and the remainder is
				// written after the loop.
				if (totalRecords % batchSize == 0) {
					for (String str : outputRecords) {
						writerParty.write(str);
					}
					outputRecords = new ArrayList<String>();
				}
			}

			for (String str : outputRecords) {
				writerParty.write(str);
			}

			// On success each writer is flushed and closed here. The quiet closes in the finally
			// block then have nothing left to do.
			writerParty.flush();
			writerParty.close();

			writerPartyProperty.flush();
			writerPartyProperty.close();

			writerPartyPropertyType.flush();
			writerPartyPropertyType.close();

		} catch (Exception ex) {
			// An exception in any section ends the whole method. Rows still held in outputRecords
			// are not written, files already written stay on disk, and run turns the false return
			// into exit code 1.
			ex.printStackTrace();
			return false;
		} finally {
			// Every iterator and writer is closed quietly, including those that were never opened
			// because an earlier section failed.
			LineIterator.closeQuietly(CFMPartyPropertyTypeLines);
			LineIterator.closeQuietly(CFMPartyPropertyLines);
			LineIterator.closeQuietly(CFMTableNationalityLines);
			LineIterator.closeQuietly(CFMTableIndPropertyLines);
			LineIterator.closeQuietly(CFMTablePartyPropertyLines);
			LineIterator.closeQuietly(CFMTableOrgPropertyLines);
			LineIterator.closeQuietly(CFMContactPointLines);
			LineIterator.closeQuietly(CFMPartyLines);
			IOUtils.closeQuietly(writerParty);
			IOUtils.closeQuietly(writerPartyProperty);
			IOUtils.closeQuietly(writerPartyPropertyType);
		}
		// true is returned only when every section finished without an exception.
		return true;
	}
}
