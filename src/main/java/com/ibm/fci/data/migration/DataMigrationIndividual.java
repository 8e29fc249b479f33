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
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;

/**
 * Builds one CEDM CSV from one CFM file plus four code lookup files. Consecutive CFM rows that
 * share a party ID in field 0 are merged into a single output row.
 */
public class DataMigrationIndividual {
    static String CFMTableName; //Name of the CFM table
    static String CEDMTableProperties; //Location of the property file for the CEDM table
    static String CFMGender; //Name of the file containing the mapping between a CFM's gender code and its description
    static String CFMNationality; //Name of the file containing the mapping between a CFM's Nationality code and it description
    static String CFMMaritalStatus; //Name of the file containing the mapping between a CFM's Marital status code and its description
    static String CFMCountryRegion; //Name of the file containing the mapping between a CFM's Country code and its description
    static File CEDMFile; //A file object representing the output file

    final int MAX_CEDM_COLUMNS = 100; //Max number of columns that can possibly be in the object CEDM table
    final int VARCHAR = 0; //"Varchar" data type used by certain columns in CEDM table as returned by metadata
    final int INTEGER = 1; //"integer" data type used by certain columns in CEDM table as returned by metadata
    final int CHAR = 2; //"Char" data type used by certain columns in CEDM table as returned by metadata
    final int BIGINT = 3; //"bigint" data type used by certain columns in CEDM table as returned by metadata
    final int NOT_NULLABLE = 0; //0 is what metadata of CEDM returns a column value as not being nullable

    int[] index = new int[MAX_CEDM_COLUMNS]; // Array used to record which columns in the CFM table correspond to each column in the CEDM table
    int[] notNullable = new int[MAX_CEDM_COLUMNS]; // Array used to record whether any column in CEDM is nullable or not as told by metadata
    int[] dataType = new int[MAX_CEDM_COLUMNS]; // Array used to record the data type of each column in the CEDM table as told by metadata

    int numberOfCEDMColumns; //Number of columns in the CEDM table
    int batchSize; //Batch Size to write to output. This is done to prevent outputting one record at a time to avoid overhead of doing so
    String delimiter = ""; //Delimiter used to separate columns in input and output. Value is read from a property file
    /**
     * The lookup arrays are indexed directly by numeric code. A code at or above the array size
     * (10, 10, 250, 300) throws, and the reading method returns false. A code with no line in its
     * file stays null here.
     */
    String[] maritalStatusMapping = new String[10]; //Array used to store the mapping for each Marital Status code
    String[] genderMapping = new String[10]; //Array used to store the mapping for each Gender code
    String[] nationalityMapping = new String[250]; // Array used to store the mapping for each Nationality code
    String[] countryRegion = new String[300]; // Array used to store the mapping for each Country code
    String CEDMColumnNames = ""; //Stores the names of all columns in the CEDM table which is written as the header of the output file
    String CEDMTableShortName = ""; //Stores the short name of the CEDM table which is used in certain processing
    String CFMTable = ""; //Stores the current row read from the CFM table
    //Multiple variables used to store values of CFM fields when dealing with External Identifiers
    String homePhone;
    String cellPhone;
    String workPhone;
    String alternatePhone;
    String personalEmail;
    String workEmail;
    String lastName;
    String middleName;
    String firstName;
    String title;
    String generation;
    String alias;
    //Multiple variables used to store values of CFM fields when dealing with CEDM columns
    String name;
    String legalName;
    String establishedDate;
    String dissolvedDate;
    String orgDescription;

    //Function used to do all the work of the program
    private static int run(DataMigrationIndividual dm) {
        //Fill the name of the CEDM table, number of columns in CEDM table, CEDM column names and mapping between the
        //CFM and CEDM columns into the index array
        if (!dm.readPropertiesFile())
            return 1;
        //Get the data type of each column in CEDM
        if (!dm.getColumnDataType())
            return 1;
        // Fill the array containing the mappings for Marital Status
        if (!dm.readMaritalStatusMapping())
            return 1;
        // Fill the array containing mappings for Nationality
        if (!dm.readNationalityMapping())
            return 1;
        // Fill the array containing mappings for Gender
        if (!dm.readGenderMapping())
            return 1;
        // Fill the array containing mappings for Country
        if (!dm.readCountryMapping())
            return 1;
        //Generate the output file using the mapping
        if (!dm.generateOutput())
            return 1;

        return 0;
    }

    public static void main(String[] args) {
        //Provide the location of the property file for the CEDM table
        CEDMTableProperties = args[0];
        DataMigrationIndividual dm = new DataMigrationIndividual();
        System.exit(run(dm));
    }

    //Function used to read the data type of the ibmCEDM TABLE using metadata
    public boolean getColumnDataType() {
        try {
            //Read the values of the hidden properties outlined in the property file
            InputStream input = new FileInputStream("../Property_Files/DB.properties");
            Properties prop = new Properties();
            try {
                prop.load(input);
            } finally {
                input.close();
            }
            String driver = prop.getProperty("driver");
            String url = prop.getProperty("url");
            String username = prop.getProperty("username");
            String password = prop.getProperty("password");
            String dbName = prop.getProperty("dbName");
            batchSize = Integer.parseInt(prop.getProperty("batchSize"));
            delimiter = prop.getProperty("delimiter");

            Class.forName(driver);   //get d'Driver class
            Connection conn = DriverManager. //get link to DB
                    getConnection(url + dbName, username, password);
            try {

            Statement st = conn.createStatement();

            //Single row used to access the metadata
            String sql = "SELECT * FROM FCI_CEDM." + CEDMTableShortName + " FETCH FIRST 1 ROWS ONLY";
            ResultSet rs = st.executeQuery(sql);
            ResultSetMetaData rsmd = rs.getMetaData();

            //Fill the "Not Nullable" and "Data type" arrays with the information as given by metadata
            for (int i = 1; i < numberOfCEDMColumns + 1; i++) {
                notNullable[i - 1] = rsmd.isNullable(i);
                // Any other type name leaves dataType at its default 0, which equals VARCHAR, so
                // it gets the text placeholder.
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
                }
            }
            st.close();
            } finally {
                conn.close();
            }
        } catch (ClassNotFoundException | SQLException | IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    //Function to read the mapping for the CEDM column
    public boolean readPropertiesFile() {
        try {
            // The property file lines are read in this order: CFM file, gender file, nationality
            // file, marital status file, country file, CEDM short name, header line, mapping line.
            File cedmTableProperties = new File(CEDMTableProperties);
            LineIterator cedmTablePropertiesLines = FileUtils.lineIterator(cedmTableProperties, "UTF-8");
            CFMTableName = cedmTablePropertiesLines.next(); //Fill the name of the CFM Table
            CFMGender = cedmTablePropertiesLines.next(); //Fill the name of the gender mapping file
            CFMNationality = cedmTablePropertiesLines.next(); //Fill the name of the nationality mapping file
            CFMMaritalStatus = cedmTablePropertiesLines.next(); //Fill the name of the marital status mapping file
            CFMCountryRegion = cedmTablePropertiesLines.next(); //Fill the name of the country mapping file
            CEDMTableShortName = cedmTablePropertiesLines.next(); //Fill the short name of the CEDM Table
            // The output path is resolved against the property file's folder, for example
            // props/../CEDM_csvs/ABC.csv for short name ABC.
            CEDMFile = new File(cedmTableProperties.getParent(), "../CEDM_csvs/" + CEDMTableShortName + ".csv"); //Get the location of the CEDM table that needs to be generated
            CEDMColumnNames = cedmTablePropertiesLines.next(); //Fill the names of all column in the CEDM Table

            String mappingFile = "";
            mappingFile = cedmTablePropertiesLines.next();
            cedmTablePropertiesLines.close();

            String[] mappingIndex = mappingFile.split(",", -1); //Break the row into columns and fill the index array with the column index

            // The count is the number of mapping entries, including a trailing empty one. More
            // than MAX_CEDM_COLUMNS entries throws on the array write.
            numberOfCEDMColumns = mappingIndex.length; //Initicalize the number of columns in the CEDM Table
            for (int i = 0; i < numberOfCEDMColumns; i++) {
                index[i] = Integer.parseInt(mappingIndex[i]);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    //Function to read the Marital Status Mapping from the file to a String array
    public boolean readMaritalStatusMapping() {
        try {
            LineIterator CFMMaritalStatusLines = FileUtils.lineIterator(new File(CFMMaritalStatus), "UTF-8");
            while (CFMMaritalStatusLines.hasNext()) {
                // Field 0 is the numeric code, with double quotes removed before parsing. Field 1
                // is the description, stored exactly as read.
                String[] mapping = CFMMaritalStatusLines.next().split(delimiter, -1);
                if (mapping != null && (mapping[0].trim().equals("") || mapping[0].trim().equals("\n")))
                	continue; 
                int i = Integer.parseInt(mapping[0].replaceAll("\"", ""));
                // This one description is stored in a shortened form; every other description is
                // copied unchanged.
                if (mapping[1].equals("Married with Separated Property"))
                    maritalStatusMapping[i] = "Married with Separated Prop";
                else
                    maritalStatusMapping[i] = mapping[1];
            }
            CFMMaritalStatusLines.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    //Function to read the Gender Mapping from the file to a String array
    public boolean readGenderMapping() {
        try {
            LineIterator CFMGenderLines = FileUtils.lineIterator(new File(CFMGender), "UTF-8");
            while (CFMGenderLines.hasNext()) {
                String[] mapping = CFMGenderLines.next().split(delimiter, -1);
                if (mapping != null && (mapping[0].trim().equals("") || mapping[0].trim().equals("\n")))
                	continue;
                int i = Integer.parseInt(mapping[0].replaceAll("\"", ""));
                genderMapping[i] = mapping[1];
            }
            CFMGenderLines.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }

    //Function to read the Nationality Mapping from the file to a String array
    public boolean readNationalityMapping() {
        try {
            LineIterator CFMNationalityLines = FileUtils.lineIterator(new File(CFMNationality), "UTF-8");
            while (CFMNationalityLines.hasNext()) {
                String[] mapping = CFMNationalityLines.next().split(delimiter, -1);
                if (mapping != null && (mapping[0].trim().equals("") || mapping[0].trim().equals("\n")))
                	continue;
                int i = Integer.parseInt(mapping[0].replaceAll("\"", ""));
                nationalityMapping[i] = mapping[1];
            }
            CFMNationalityLines.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }

    //Function to read the Country Mapping from the file to a String array
    public boolean readCountryMapping() {
        try {
            LineIterator CFMCountryRegionLines = FileUtils.lineIterator(new File(CFMCountryRegion), "UTF-8");
            while (CFMCountryRegionLines.hasNext()) {
                // Unlike the other lookup readers, this split drops trailing empty fields.
                String[] mapping = CFMCountryRegionLines.next().split(delimiter);
                if (mapping != null && (mapping[0].trim().equals("") || mapping[0].trim().equals("\n")))
                	continue;
                int i = Integer.parseInt(mapping[0].replaceAll("\"", ""));
                countryRegion[i] = mapping[1];
            }
            CFMCountryRegionLines.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    //Function used to iterate over the CFM input to generate the output file with the right mapping
    public boolean generateOutput() {
        LineIterator CFMTableLines = null; //Used to read each line from the CFM table
        FileWriter writer = null; //Used to write to the output file
        try {
            //The line iterator is used to read each line from the CFM table one at a time
            CFMTableLines = FileUtils.lineIterator(new File(CFMTableName), "UTF-8");

            String[] input = null; //Used to store the row from the CFM table
            String stringDelimiter = delimiter.replaceAll("\\\\", ""); //The delimiter as accepted by StringJoiner

            // The first row is read before the loop so that the first party ID is known. An empty
            // CFM file returns false and no output file is created.
            if (CFMTableLines.hasNext()) {
                CFMTable = CFMTableLines.next(); //The current row is read from the CFM table
                input = CFMTable.split(delimiter, -1); //The current row is split into the individual terms to access them easily
                List < String > outputRecords = new ArrayList < >(); //Stores the records for each batch
                String fromField = ""; //Used to store the values of the fields in each row of the output file

                int totalRecords = 0; //Used to keep track of how many records have been read. This is for batch processing

                writer = new FileWriter(CEDMFile); //Used to write to the output file

                //Write the names of the columns into the output file
                writer.write(CEDMColumnNames + "\n");

                //Initialize all the external identifier variables with empty vales in CEDM
                alias = "\"\"";
                generation = "\"\"";
                title = "\"\"";
                lastName = "\"\"";
                middleName = "\"\"";
                firstName = "\"\"";
                workEmail = "\"\"";
                personalEmail = "\"\"";
                alternatePhone = "\"\"";
                workPhone = "\"\"";
                cellPhone = "\"\"";
                homePhone = "\"\"";

                // Grouping relies on all rows of one party being consecutive; a party split across
                // the file yields several output rows.
                String partyId = input[0]; //The current Customer ID

                for (; input != null;) {
                	// A row with a blank first field is skipped, and the next row becomes the
                	// current row and party.
                	if (input != null && (input[0].trim().equals("") || input[0].trim().equals("\n"))) {
                		//Skip the blank row by moving on to the next one
                		if (!CFMTableLines.hasNext())
                			break;
                		CFMTable = CFMTableLines.next();
                		input = CFMTable.split(delimiter, -1);
                		partyId = input[0];
                		continue; 
                	}
                    StringJoiner joiner = new StringJoiner(stringDelimiter); //StringJoiner prevents the final line from having a trailing delimiter

                    //All information with the same customer ID needs to be compressed into one row since they all belong to the same customer.
                    //Therefore the rows in the CFM table need to be compressed so they are represented on one row in the CEDM table
                    while (partyId.equals(input[0])) {
                        joiner = new StringJoiner(stringDelimiter); //Start a new StringJoiner to accept new values from the rows of the CFM table
                        for (int i = 0; i < numberOfCEDMColumns; i++) {
                            int fromIndex = index[i]; //The column in the CFM where the CEDM column value needs to come from
                            // Every column starts as "", so branches that leave fromField alone
                            // write an empty quoted field.
                            fromField = "\"\""; //All values are tempoarily initialized to an empty quoted value
                            if (fromIndex == -1) //If there is no CFM column to obtain the value
                            {
                                //Check whether the CEDM column is nullable. If it is not then a value needs to be entered for it
                                if (notNullable[i] == NOT_NULLABLE)
                                {
                                    //Tempoary values are initialized for the column based on the data type of the column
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

                                } else //If a value is not required
                                    fromField = "\"\"";
                            } else if (fromIndex == 100) //If the column is to be mapped by the CFM's external identifers
                            {
                                //Switch based on the types of external identifiers
                                switch (Integer.parseInt(input[11])) {
                                    case 3:
                                        alias = input[12]; //ALIAS has been encountered so its value is stored into the corresponding variable
                                        break;
                                    case 4:
                                        firstName = input[12]; //FIRST NAME has been encountered so its value is stored into the corresponding variable
                                        break;
                                    case 6:
                                        title = input[12]; //TITLE has been encountered so its value is stored into the corresponding variable
                                        break;
                                    case 7:
                                        lastName = input[12]; //LAST NAME has been encountered so its value is stored into the corresponding variable
                                        break;
                                    case 8:
                                        generation = input[12]; //GENERATION has been encountered so its value is stored into the corresponding variable
                                        break;
                                    case 9:
                                        middleName = input[12]; //MIDDLE NAME has been encountered so its value is stored into the corresponding variable
                                        break;
                                }
                                //Construct the value of the name column in CEDM with all the collected external identifiers
                                fromField = lastName + stringDelimiter + middleName + stringDelimiter + firstName
                                    + stringDelimiter + title + stringDelimiter + generation + stringDelimiter + alias;
                            } else if (fromIndex == 101) // If columns are to be mapped by the communication methods of the current party ID
                            {
                                switch (input[9].replaceAll("\"", "")) {
                                    case "Phone":
                                        homePhone = input[10]; //HOME PHONE has been encountered so its value is stored into the corresponding variable
                                        break;
                                    case "Cell Phone":
                                        cellPhone = input[10]; //CELL PHONE has been encountered so its value is stored into the corresponding variable
                                        break;
                                    case "Business Phone":
                                        workPhone = input[10]; //WORK PHONE has been encountered so its value is stored into the corresponding variable
                                        break;
                                    case "Emergency Contact":
                                        alternatePhone = input[10]; //ALTERNATE PHONE has been encountered so its value is stored into the corresponding variable
                                        break;
                                    case "Email":
                                        personalEmail = input[10]; //PERSONAL EMAIL has been encountered so its value is stored into the corresponding variable
                                        break;
                                    case "Business Email":
                                        workEmail = input[10]; //WORKEMAIL has been encountered so its value is stored into the corresponding variable

                                        break;
                                }
                                //Construct the values of the columns mapped by communication methods of the CFM
                                fromField = homePhone + stringDelimiter + cellPhone + stringDelimiter + workPhone + stringDelimiter + alternatePhone + stringDelimiter + personalEmail + stringDelimiter + workEmail;
                            } else if (fromIndex == 3) //If column is mapped by gender
                            {
                                // An empty or NULL gender keeps the "" default; otherwise the
                                // quoted code is looked up.
                                if (input[fromIndex].equals("NULL") || input[fromIndex] == null || input[fromIndex].isEmpty())
                                	 ; //If no value is given in the CFM it will stay "\"\"" which is also its initial value
                                else
                                    fromField = genderMapping[Integer.parseInt(input[fromIndex].replaceAll("\"", ""))]; //Get mapped value from the genderMapping array
                                    
                            } else if (fromIndex == 4) //If column is mapped by marital status
                            {
                                if (input[fromIndex].equals("NULL") || input[fromIndex] == null || input[fromIndex].isEmpty())
                                	;
                                else
                                    fromField = maritalStatusMapping[Integer.parseInt(input[fromIndex].replaceAll("\"", ""))]; //Get mapped value from the maritalStatusMapping array
                            } else if (fromIndex == 7) //If column is mapped by nationality
                            {
                                if (!input[fromIndex].equals("NULL") && !input[fromIndex].isEmpty())
                                    fromField = nationalityMapping[Integer.parseInt(input[fromIndex].replaceAll("\"", ""))]; //Get mapped value from the nationalityMapping array
                            } else if (fromIndex == 8) //If column is mapped by country
                            {
                                if (!input[fromIndex].equals("NULL") && !input[fromIndex].isEmpty())
                                    fromField = countryRegion[Integer.parseInt(input[fromIndex].replaceAll("\"", ""))]; //Get mapped value from the countryRegion array
                            } else if (notNullable[i] == NOT_NULLABLE) //If nothing was entered for the column and we are dealing with a not nullable column
                            {
                                //Obtain the value from the CFM column whether it is empty or has a value in it
                                if (input[fromIndex].equals("NULL") || input[fromIndex].equals(""))
                                {
                                    //Put a temporary value in the column since one is required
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
                                } else
                                    fromField = input[fromIndex]; //Get the actual value from the CFM table
                            } else
                            	fromField = input[fromIndex]; //Obtain any value the CFM column has even if empty

                            joiner.add(fromField); //Add the value obtained for the current column

                        }
                        
                        // When the next row belongs to the same party, the loop runs again and
                        // keeps gathering values. A new party resets the gathered values and
                        // leaves its row in input for the next pass of the outer loop.
                        if (CFMTableLines.hasNext()) {
                        	CFMTable = CFMTableLines.next(); //The next row from the CFM table is read if there are any rows remaining
                            input = CFMTable.split(delimiter, -1); //The current row is split into the individual terms to access them easily
                            if (partyId.equals(input[0])) ; // The next row is equal to the previous row currently being processed
                            else {
                            	partyId = input[0]; // The next row has a new Customer ID
                            	//Initialize all the external identifier variables with empty vales in CEDM
                                alias = "\"\"";
                                generation = "\"\"";
                                title = "\"\"";
                                lastName = "\"\"";
                                middleName = "\"\"";
                                firstName = "\"\"";
                                workEmail = "\"\"";
                                personalEmail = "\"\"";
                                alternatePhone = "\"\"";
                                workPhone = "\"\"";
                                cellPhone = "\"\"";
                                homePhone = "\"\"";
                            	break;
                            }
                        } else {
                        	input = null; // Reached the end of the CFM table
                        	break;
                        }
                    }

                    // One output row is written per party group, not per CFM row.
                    outputRecords.add(joiner.toString() + "\n"); //Append the line break and add the row to the current batch
                    totalRecords++;

                    // Rows are written in groups of batchSize. For example, batchSize 100 with 250
                    // parties gives two writes here and 50 after the loop.
                    if (totalRecords % batchSize == 0) {
                        for (String str: outputRecords) {
                            writer.write(str); //Write the batch to the output file
                        }
                        outputRecords = new ArrayList < >(); //Start a new empty batch again
                    }
                }

                for (String str: outputRecords) {
                    writer.write(str); //Write the last batch to the output file
                }

                writer.flush();
                writer.close();
            } else
            	return false; //No data so an error has occured
            
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            LineIterator.closeQuietly(CFMTableLines);
            IOUtils.closeQuietly(writer);
        }
        return true;
    }
}
