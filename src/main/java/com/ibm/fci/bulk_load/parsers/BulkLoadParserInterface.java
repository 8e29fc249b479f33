package com.ibm.fci.bulk_load.parsers;

import com.ibm.fci.CFException;
import com.ibm.fci.dao.bulk_load.BulkDAOException;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Contract for bulk-load parsers. In initialize, props is a java.util.Properties, not the
 * pojo Properties used by the parsers.
 */
public interface BulkLoadParserInterface {

    /**
     * Negative, so it can never be a valid row or column index.
     */
    public static final int IGNORE = -1;
    /**
     * Process the current row set.
     * @param conn connection to database of CF.
     * @param rowList The row set currently being processed.
     * @param rowListSize The number of rows in rowList.
     * @throws CFException
     */
    void processRowSet(Connection conn, List<String[]> rowList, int rowListSize)
            throws CFException, BulkDAOException;

    /**
    * Initialize the parser from a mapping of CSV column names to column numbers.
    * @param conn connection to database of CF.
    * @param csvMap map of String of CSV column names to Integers of corresponding CSV column number.
    * @param props properties for this CSV data.
    * @param errFilePrefix the prefix of the error record file names.
    * @throws CFException
    */
    void initialize(Connection conn, HashMap<String,Integer> csvMap, Properties props, 
            String errFilePrefix)
        throws CFException;

    /**
     * Receives the same kind of connection as initialize and processRowSet.
     */
    void terminate(Connection conn) throws CFException;

}
