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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;

/**
 * Builds one CEDM CSV from one CFM file. It reads the table's property file, then the column
 * metadata from the database, then maps every CFM row to one output row. Each step depends on
 * fields set by the step before it.
 */
public class DataMigrationIdentification {
    static String CFMTableName; //Name of the CFM table
    static String CEDMTableProperties; //Location of the property file for the CEDM table
    static File CEDMFile; //A file object representing the output file

    final int MAX_CEDM_COLUMNS = 100; //Max number of columns that can possibly be in the object CEDM table
    final int VARCHAR = 0; //"Varchar" data type used by certain columns in CEDM table as returned by metadata
    final int INTEGER = 1; //"integer" data type used by certain columns in CEDM table as returned by metadata
    final int CHAR = 2; //"Char" data type used by certain columns in CEDM table as returned by metadata
    final int BIGINT = 3; //"bigint" data type used by certain columns in CEDM table as returned by metadata
    final int NOT_NULLABLE = 0; //0 is what metadata of CEDM returns a column value as not being nullable
    final int GENERATED_COLUMN = -201; //Value the metadata of the CEDM returns column value for a generated column

    /**
     * Each entry is a 0-based column position in the CFM row. -1 means no source column, and 4 and
     * 5 are handled as timestamp columns.
     */
    int[] index = new int[MAX_CEDM_COLUMNS]; // Array used to record which columns in the CFM table correspond to each column in the CEDM table
    int[] notNullable = new int[MAX_CEDM_COLUMNS]; // Array used to record whether any column in CEDM is nullable or not as told by metadata
    int[] dataType = new int[MAX_CEDM_COLUMNS]; // Array used to record the data type of each column in the CEDM table as told by metadata

    static int numberOfCEDMColumns; //Number of columns in the CEDM table
    int batchSize; //Batch Size to write to output. This is done to prevent outputting one record at a time to avoid overhead of doing so
    String delimiter = ""; //Delimiter used to separate columns in input and output. Value is read from a property file
    String CEDMColumnNames = ""; //Stores the names of all columns in the CEDM table which is written as the header of the output file
    String CEDMTableShortName = ""; //Stores the short name of the CEDM table which is used in certain processing

    //Function used to do all the work of the program
    private static int run(DataMigrationIdentification dm) {
        //Fill the name of the CEDM table, number of columns in CEDM table, CEDM column names and mapping between the
        //CFM and CEDM columns into the index array
        if (!dm.readPropertiesFile())
            return 1;
        //Get the data type of each column in CEDM
        if (!dm.getColumnDataType())
            return 1;
        //Generate the output file using the mapping
        if (!dm.generateOutput())
            return 1;

        return 0;
    }

    public static void main(String[] args) {
        //Provide the location of the property file for the CEDM table
        CEDMTableProperties = (args[0]);
        DataMigrationIdentification dm = new DataMigrationIdentification();
        // Exit code 0 means every step succeeded, and 1 means one step reported failure.
        System.exit(run(dm));
    }

    //Function to read the mapping for the CEDM column
    public boolean readPropertiesFile() {
        LineIterator cedmTablePropertiesLines = null;
        try {
            // The property file is read line by line in a fixed order: CFM file name, CEDM short
            // name, header line, mapping line. Missing lines make next() throw, and the method
            // returns false.
            File cedmTableProperties = new File(CEDMTableProperties);
            cedmTablePropertiesLines = FileUtils.lineIterator(cedmTableProperties, "UTF-8");
            CFMTableName = cedmTablePropertiesLines.next(); //Fill the name of the CFM Table
            CEDMTableShortName = cedmTablePropertiesLines.next(); //Fill the short name of the CEDM Table
            // The output path is resolved against the property file's folder. For example,
            // props/T.properties with short name ABC writes props/../CEDM_csvs/ABC.csv.
            CEDMFile = new File(cedmTableProperties.getParent(), "../CEDM_csvs/" + CEDMTableShortName + ".csv"); //Get the location of the CEDM table that needs to be generated
            CEDMColumnNames = cedmTablePropertiesLines.next(); //Fill the names of all column in the CEDM Table

            String mappingFile = "";
            mappingFile = cedmTablePropertiesLines.next();

            // The -1 limit keeps trailing empty entries, so "2,-1," yields three entries. The
            // empty last one fails parseInt, and the method returns false.
            String[] mapping = mappingFile.split(",", -1); //Break the row into columns and fill the index array with the column index

            numberOfCEDMColumns = 0; //Initicalize the number of columns in the CEDM Table
            for (String item : mapping) {
                // More than MAX_CEDM_COLUMNS entries throws on the array write, which also makes
                // the method return false.
                index[numberOfCEDMColumns++] = Integer.parseInt(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            LineIterator.closeQuietly(cedmTablePropertiesLines);
        }
        return true;
    }

    //Function used to read the data type of the ibmCEDM TABLE using metadata
    public boolean getColumnDataType() {
        Connection conn = null;
        Statement st = null;
        try {
            //Read the values of the hidden properties outlined in the property file
            Properties prop = new Properties();
            try (InputStream input = new FileInputStream("../Property_Files/DB.properties")) {
                prop.load(input);
            }
            String driver = prop.getProperty("driver");
            String url = prop.getProperty("url");
            String username = prop.getProperty("username");
            String password = prop.getProperty("password");
            String dbName = prop.getProperty("dbName");
            batchSize = Integer.parseInt(prop.getProperty("batchSize"));
            // The delimiter is used as a regular expression when splitting. The same value with
            // backslashes removed is used when joining.
            delimiter = prop.getProperty("delimiter");

            Class.forName(driver);   //get d'Driver class
            conn = DriverManager. //get link to DB
                    getConnection(url + dbName, username, password);

            st = conn.createStatement();

            //Single row used to access the metadata
            String sql = "SELECT * FROM FCI_CEDM." + CEDMTableShortName + " FETCH FIRST 1 ROWS ONLY";
            ResultSet rs = st.executeQuery(sql);
            ResultSetMetaData rsmd = rs.getMetaData();

            //Fill the "Not Nullable" and "Data type" arrays with the information as given by metadata
            for (int i = 1; i < numberOfCEDMColumns + 1; i++) {
                // Only a value of 0 from isNullable (no nulls allowed) counts as required;
                // nullable and unknown are treated as optional.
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
            conn.close();
        } catch (ClassNotFoundException | SQLException | IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (st != null)
                    st.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            try {
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    //Function used to iterate over the CFM input to generate the output file with the right mapping
    public boolean generateOutput() {
        FileWriter writer = null;
        LineIterator CFMIdentificationLines = null;
        try {
            // Any existing output file is overwritten.
            writer = new FileWriter(CEDMFile); //Used to write to the output file

            //Write the names of the columns into the output file
            writer.write(CEDMColumnNames + "\n");

            //The line iterator is used to read each line from the CFM table one at a time
            CFMIdentificationLines = FileUtils.lineIterator(new File(CFMTableName));

            List < String > outputRecords = new ArrayList < >(); //Stores the records for each batch
            // Strips the regex escaping so the joiner writes the literal character; for example
            // "\\|" becomes "|".
            String stringDelimiter = delimiter.replaceAll("\\\\", ""); //The delimiter as accepted by StringJoiner

            int totalRecords = 0;
            for (; CFMIdentificationLines.hasNext();) {
                String output = ""; //Stores a row of the output before being added into the batch

                //Read in the current CFM line from the line iterator
                String[] input = CFMIdentificationLines.next().split(delimiter, -1);
                // Rows whose first field is blank are skipped and are not counted toward the
                // batch.
                if (input != null && (input[0].trim().equals("") || input[0].trim().equals("\n")))
                    continue;
                StringJoiner joiner = new StringJoiner(stringDelimiter); //StringJoiner prevents the final line from having a trailing delimiter
                String fromField = ""; //Used to store the values of the fields in each row of the output file

                for (int i = 0; i < numberOfCEDMColumns; i++) {

                    int fromIndex = index[i]; //The column in the CFM where the CEDM column value needs to come from

                    // With no CFM source, a required column gets a placeholder: "" for text types,
                    // -1 for numeric types. Optional columns get "".
                    if (fromIndex == -1) //If there is no CFM column to obtain the value
                    {
                        //Check whether the CEDM column is nullable. If it is not then a value needs to be entered for it
                        if (notNullable[i] == NOT_NULLABLE) {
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

                        } else
                            fromField = "\"\"";

                    } else if (fromIndex == 4 || fromIndex == 5) //If the CFM column holds a timestamp
                    {
                        //Create a timestamp if a value is required for the column in CEDM
                        if (input[fromIndex].equals("NULL") || input[fromIndex] == null || input[fromIndex].isEmpty())
                        {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
                            Date date = new Date();
                            // Missing timestamps become the current local time in the form
                            // yyyy-MM-dd-HH.mm.ss.
                            fromField=dateFormat.format(date);
                        } else
                            fromField = input[fromIndex];
                    } else {
                        //Check whether a value needs to be entered into the CEDM column or not
                        if (notNullable[i] == NOT_NULLABLE) {
                            //Obtain the value from the CFM column whether it is empty or has a value in it
                            if (input[fromIndex].equals("NULL") || input[fromIndex] == null || input[fromIndex].isEmpty())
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
                                fromField = input[fromIndex];
                        } else
                            fromField = input[fromIndex]; //Obtain any value the CFM column has even if empty
                    }

                    joiner.add(fromField); //Add the value obtained from the current column to the output

                }
                output += (joiner.toString()) + "\n"; //Append the line break and add the row to the current batch
                outputRecords.add(output); //Add the record to the list of records in the current batch
                totalRecords++;

                // Rows are written in groups of batchSize. For example, batchSize 500 with 1201
                // rows gives two writes of 500 here and 201 after the loop. A batchSize of 0 makes
                // this throw, and the method returns false.
                if (totalRecords % batchSize == 0) {
                    for (String str: outputRecords) {
                        writer.write(str); //Write the batch to the output file
                    }
                    outputRecords = new ArrayList < >(); //Start a new empty batch again
                }
            }

            // Writes the rows left over after the last full batch.
            for (String str: outputRecords) {
                writer.write(str); //Write the last batch to the output file
            }

            writer.flush();
            writer.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            LineIterator.closeQuietly(CFMIdentificationLines);
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }
}
