package com.ibm.fci.bulk_load.parsers;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.TimeUtils;
import com.ibm.fci.dao.bulk_load.BulkDAOBase;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.AddressReference;
import com.ibm.fci.dao.common.pojo.AddressReferences;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.Locations;
import com.ibm.fci.dao.common.pojo.Properties;
import com.ibm.fci.dao.common.pojo.Property;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.party.pojo.ContactPoint;
import com.ibm.fci.dao.party.pojo.ContactPoints;
import com.ibm.fci.dao.party.pojo.Name;
import com.ibm.fci.dao.party.pojo.Names;
import com.ibm.fci.dao.utils.DAOException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Base for bulk-load CSV parsers. Its merge helpers let a CSV record replace database entries of
 * the types it supplies, while database entries of other types are kept.
 */
public abstract class BulkLoadParserBase extends BulkDAOBase implements BulkLoadParserInterface
{
    public static final String COPYRIGHT =
    "\n\nLicensed Materials - Property of Example Corp\n\nExample Corp Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
    "Example Corp Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
    "(C) Copyright Example Corp. 2017  All Rights Reserved\n\n" +
    "US Government Users Restricted Rights - Use, duplication or\n" +
    "disclosure restricted by GSA ADP Schedule Contract with\n" +
    "Example Corp.\n\n";
    private static final String CLS = BulkLoadParserBase.class.getName();
    private static final String PKG = BulkLoadParserBase.class.getPackage().getName();
    private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

    protected boolean atLeastOneRecordFailed = false;

    /*
     * Append to an error record CSV file those records that failed to be processed.
     * @param rowList list of CSV records
     * @param prefix prefix of the error file name
     */
    protected void processFailedUpdateRecords(List<String[]> rowList, String prefix)
    {
        final String method = "processRecordsInError";
        BufferedWriter buffWriter = null;
        FileWriter fileWriter= null;

        try {
            // Opened in append mode, so repeated calls add to one file per prefix. For example,
            // prefix "party" writes to party-ERROR-RECORDS-UPDATE.csv.
            fileWriter = new FileWriter(prefix + "-ERROR-RECORDS-UPDATE.csv", true);
            buffWriter = new BufferedWriter(fileWriter);
            StringBuilder sb = new StringBuilder(1024);

            for (int idxRow = 0; idxRow < rowList.size(); idxRow++)
            {
                String comma = "";
                for (int idxCol = 0; idxCol < rowList.get(idxRow).length; idxCol++)
                {
                    // Every field is wrapped in double quotes, so row {"a","b"} is written as
                    // "a","b" followed by the platform line separator.
                    sb.append(comma).append("\"").append(String.valueOf(rowList.get(idxRow)[idxCol]).replace("\"", "\"\"")).append("\"");
                    comma = ",";
                }
                sb.append(System.lineSeparator());
                buffWriter.write(sb.toString());
                // Cleared after each write so every row is written exactly once.
                sb.setLength(0);
            }
        }
        catch (IOException e)
        {
            // The failure is logged, not rethrown, and rows already written stay in the file.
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

    /*
     * Get stereotype ID.
     * @param conn the database connection.
     * @param slt type of stereotype, one of enum {@link StereotypeLookupType}
     * @param stereotype the stereotype value from an instance of enum of type matching slt
     * @return the stereotype ID
     * @throws CFException if any error occurs.
     */
    public static Long getStereotype(Connection conn, StereotypeLookupType slt, String stereotype) throws CFException
    {
        GenericTypePOJO gtp = null;
        try
        {
            gtp = GenericTypeDAO.getByStereotype(conn, slt, stereotype);
            // A missing row and a DAOException both surface as BL_INTERNAL_ERR naming the
            // stereotype and its table, so callers never receive null.
            if (gtp == null)
            {
                throw new CFException(CFReason.BL_INTERNAL_ERR, new Object[] {"Unable to locate stereotype=" + stereotype + " in table " + slt.getTable()});
            }
        }
        catch (DAOException e)
        {
            throw new CFException(CFReason.BL_INTERNAL_ERR, new Object[] {"DB error accessing stereotype=" + stereotype + " from table " + slt.getTable()});
        }
        return gtp.getId();
    }

    /**
     * Make a Name POJO.
     * @param text the name text
     * @param type the name type
     * @return the name POJO.
     */
    protected Name makeName(String text, String type)
    {
        Name n = new Name();
        n.setPartyNameText(text);
        n.setPartyNameType(type);
        return n;
    }

    /**
     * Add Name object to given Names if it exists.
     * @param names the names object
     * @param token used to locate value and column from CSV.
     * @param nameType the name type to be added.
     * @param csvValues from single CSV record.
     * @param mapCsv the mapping object.
     */
    protected void addNameIfPresent(Names names, String token, String nameType, String[] csvValues, HashMap<String, Integer> mapCsv)
    {
        // The token must be mapped in mapCsv, else unboxing the null index throws
        // NullPointerException. A null or empty cell adds nothing.
        String sVal = csvValues[mapCsv.get(token)];
        if (sVal != null && sVal.length() > 0)
        {
            names.addName(makeName(sVal, nameType));
        }
    }

    /**
     * Add ContactPoint object, if exists, to given ContactPoints object.
     * @param cps the ContactPoints object
     * @param token used to locate value and column from CSV.
     * @param cpType the ContactPoint type
     * @param csvValues single CSV record
     * @param mapCsv desired mapping of name to column numbers.
     */
    protected void addContactIfPresent(ContactPoints cps, String token, String cpType, String csvValues[], HashMap<String, Integer> mapCsv)
    {
        // Same lookup rule as addNameIfPresent: the token must be mapped, and an empty cell adds
        // nothing.
        String sVal = csvValues[mapCsv.get(token)];

        if (sVal != null && sVal.length() > 0)
        {
            ContactPoint cp = new ContactPoint();
            cp.setContactText(sVal);
            cp.setContactType(cpType);
            cps.addContact(cp);
        }
    }

    /**
     * If a property token exists, add this property type and value to the given Properties object.
     * @param props the properties object
     * @param token used to locate value
     * @param propType the property type
     * @param propForm the form of the property.
     * @param csvValues the CSV record
     * @param mapCsv the mapping of property type to column
     */
    protected void addPropIfPresent(Properties props, String token, String propType, String propForm, String[] csvValues, HashMap<String, Integer> mapCsv)
        throws CFException
    {
        Property prop;
        // Same lookup rule as addNameIfPresent: the token must be mapped, and an empty cell adds
        // nothing.
        String sVal = csvValues[mapCsv.get(token)];

        if (sVal != null && sVal.length() > 0)
        {
            prop = new Property();
            // Switching on a null propForm throws NullPointerException.
            switch (propForm)
            {
                // Only the exact text "0" stays 0, so "false", "no" or "00" all become "1".
                case "boolean":
                    // boolean values are normalized to 0 or 1
                    sVal = "0".equals(sVal) ? "0" : "1";
                    break;

                case "datetime":
                    // The raw cell is discarded, and the value is rebuilt from the same token by
                    // makeTimestampFromDateOrTimestamp.
                    sVal = makeTimestampFromDateOrTimestamp(token, csvValues, mapCsv);
                    break;

                default:
                    break;
            }
            // The type is a PROPERTY_FORM stereotype whose value is propType.
            Stereotype stereotype = new Stereotype(StereotypeLookupType.PROPERTY_FORM);
            stereotype.setValue(propType);
            prop.setType(stereotype);
            prop.setForm(propForm);
            prop.setValue(sVal);
            props.addProperty(prop);
        }
    }

    /**
     * The date of a CSV column ("yyyy-mm-dd") in ISO 8601 form, or null when the column is missing or empty.
     * @throws CFException BL_INPUT_INVALID_DATA if the value is not a date
     */
    protected String makeTimestampFromDate(String token, String[] csvValues, HashMap<String, Integer> mapCsv)
        throws CFException
    {
        String sVal = makeString(token, csvValues, mapCsv);
        return (sVal == null) ? null : TimeUtils.toISO8601(makeDate(-1, sVal));
    }

    /**
     * The date or timestamp of a CSV column (ISO 8601, "yyyy-mm-dd" or "yyyy-mm-dd hh:mm:ss[.f]") as an ISO 8601
     * timestamp, or null when the column is missing or empty.
     * @throws CFException BL_INPUT_INVALID_DATA if the value is neither
     */
    protected String makeTimestampFromDateOrTimestamp(String token, String[] csvValues, HashMap<String, Integer> mapCsv)
        throws CFException
    {
        String sVal = makeString(token, csvValues, mapCsv);
        return (sVal == null) ? null : make8601Time(-1, token, sVal);
    }

    /**
     * Merge AddressReferences from CF database with ones being added to POJO being updated.
     * @param addrTypeSet address types used for AddressReference merge policy.
     * @param csvAddrRefs POJO AddressReferences created from input CSV.
     * @param dbAddrRefs POJO AddressReferences gotten from database, may be null.
     * @param objId party ID for error reporting.
     * @return AddressReferences. May be same as csvAddrRefs.
     * @throws CFException 
     */
    protected AddressReferences mergeAddresses(HashSet<String> addrTypeSet, AddressReferences csvAddrRefs,
            AddressReferences dbAddrRefs, Long objId) throws CFException
    {
        // With nothing from the database, the CSV object is returned unchanged.
        if (dbAddrRefs == null)
        {
            return csvAddrRefs;
        }

        // There must be at most one database address of each given type, else we must fail.

        thowIfMultAddrOfSameType(addrTypeSet, dbAddrRefs, objId);
        
        // The duplicate check runs before any database entry is copied, so a conflict leaves
        // csvAddrRefs untouched. Kept entries are added to csvAddrRefs itself, so the caller's
        // object changes.
        for (AddressReference ar : dbAddrRefs.getAddresses())
        {
            // if this address type exists in the set, we don't want it from the database, it will be
            // overridden in the update.
            if (!addrTypeSet.contains(ar.getType()))
            {
                csvAddrRefs.addAddress(ar);
            }
        }
        
        return csvAddrRefs;
    }

    /**
     * Counts addresses per type, but fails only for types in stereotypeSet. For example, types
     * HOME, HOME, WORK fail for set {HOME} but pass for set {WORK}.
     */
    protected void thowIfMultAddrOfSameType(HashSet<String> stereotypeSet, AddressReferences addrRefs, Long objId) throws CFException
    {
        if (addrRefs == null)
            return;
        
        HashMap<String, Integer> mapAddrTypeCount = new HashMap<>();
        Integer cnt;
        for (AddressReference ar : addrRefs.getAddresses())
        {
            cnt = mapAddrTypeCount.get(ar.getType());
            if (cnt == null)
            {
                cnt = 1;
            }
            else
            {
                cnt = cnt + 1;
            }
            mapAddrTypeCount.put(ar.getType(), cnt);
        }
        
        for (String s : stereotypeSet)
        {
        	cnt = mapAddrTypeCount.get(s);
	        if (cnt != null && cnt > 1)
	        {
	            // Arguments are the object ID, the category label and the duplicated type.
	            throw new CFException(CFReason.BL_INPUT_CFDB_CONFLICT_TYPE,
	                new Object[] {objId, "STREET_ADDRESS", s});
	        }
        }
    }

    protected Locations mergeLocations(Locations csvLocs, Locations dbLocs)
    {
    	return csvLocs;
    }

    /**
     * Merge contact points from CF database with ones being added to POJO being updated.
     * @param contactPointTypeSet contact point types used for ContactPoint merge policy.
     * @param csvContactPoints POJO ContactPoints created from input CSV.
     * @param dbContactPoints POJO ContactPoints gotten from database, may be null.
     * @param objId party ID for error reporting.
     * @return ContactPoints. May be same as csvContactPoints.
     * @throws CFException
     */
    protected ContactPoints mergeContacts(HashSet<String> contactPointTypeSet, ContactPoints csvContactPoints, ContactPoints dbContactPoints, Long objId)
        throws CFException
    {
        if (dbContactPoints == null)
        {
            return csvContactPoints;
        }
        
        // There must be at most one database contact point of each given type, else we must fail.

        thowIfMultContactOfSameType(contactPointTypeSet, dbContactPoints, objId);
        
        // Same order as mergeAddresses: duplicates are checked before anything is added to
        // csvContactPoints, which is modified in place.
        for (ContactPoint cp : dbContactPoints.getContacts())
        {
            // if this contact type exists in the set, we don't want it from the database, it will be
            // overridden in the update.
            if (!contactPointTypeSet.contains(cp.getContactType()))
            {
                csvContactPoints.addContact(cp);
            }
        }
        
        return csvContactPoints;
    }
    
    /**
     * Same counting rule as thowIfMultAddrOfSameType, keyed by contact type.
     */
    protected void thowIfMultContactOfSameType(HashSet<String> stereotypeSet, ContactPoints contactPoints, Long objId) throws CFException
    {
        if (contactPoints == null)
            return;

        HashMap<String, Integer> mapContactPointType = new HashMap<>();
        Integer cnt;
        for (ContactPoint cp : contactPoints.getContacts())
        {
            cnt = mapContactPointType.get(cp.getContactType());
            if (cnt == null)
            {
                cnt = 1;
            }
            else
            {
                cnt = cnt + 1;
            }
            mapContactPointType.put(cp.getContactType(), cnt);
        }
        for (String s : stereotypeSet)
        {
        	cnt = mapContactPointType.get(s);
	        if (cnt != null && cnt > 1)
	        {
	            throw new CFException(CFReason.BL_INPUT_CFDB_CONFLICT_TYPE,
	                new Object[] {objId, "CONTACT_POINT", s});
	        }
        }

    }

    /**
     * Merge names read from database, as policy is to replace names of same type but other
     * sources can contribute of different types.
     * @param nameTypeSet the set of name types from CSV being processed.
     * @param csvNames the names gotten from the CSV currently being processed.
     * @param dbNames the pre-existing names from the database.
     * @param objId the party identifier for the object being merged.
     * @return the merged names; may be same object as csvNames.
     * @throws CFException
     */
    protected Names mergeNames(HashSet<String> nameTypeSet, Names csvNames, Names dbNames, Long objId)
        throws CFException
    {
        if (dbNames == null)
        {
            return csvNames;
        }

        // There must be at most one database name of each given type, else we must fail.

        thowIfMultNameOfSameType(nameTypeSet, dbNames, objId);

        // Same order as mergeAddresses: duplicates are checked first, then kept names are added to
        // csvNames in place.
        for (Name name : dbNames.getNames())
        {
            // if this name type exists in the set, we don't want it from the database, it will be
            // overridden in the update.
            if (!nameTypeSet.contains(name.getPartyNameType()))
            {
                csvNames.addName(name);
            }
        }
        
        return csvNames;
    }

    /**
     * Same counting rule as thowIfMultAddrOfSameType, keyed by party name type.
     */
    protected void thowIfMultNameOfSameType(HashSet<String> stereotypeSet, Names names, Long objId) throws CFException
    {
        if (names == null)
            return;
        
        HashMap<String, Integer> mapNameType = new HashMap<>();
        Integer cnt;
        for (Name name : names.getNames())
        {
            cnt = mapNameType.get(name.getPartyNameType());
            if (cnt == null)
            {
                cnt = 1;
            }
            else
            {
                cnt = cnt + 1;
            }
            
            mapNameType.put(name.getPartyNameType(), cnt);
        }
        for (String s : stereotypeSet)
        {
	        cnt = mapNameType.get(s);
	        if (cnt != null && cnt > 1)
	        {
	            throw new CFException(CFReason.BL_INPUT_CFDB_CONFLICT_TYPE,
	                new Object[] {objId, "PARTY_NAME", s});
	        }
        }
    }

    /**
     * Given a CSV object and a database object, copy all properties from database object to CSV based object if not in the
     * source object. If any cf db properties have same stereotype 'type' as one
     * in current CSV being ingested or in setRefCsvProps, the CF db property is not merged in.
     * @param setRefCsvProps property types not to be copied from the database
     * @param csvProps properties from the CSV, may be null
     * @param dbProps properties from the database, may be null
     * @return the merged properties
     */
    protected Properties mergeProperties(HashSet<String> setRefCsvProps, Properties csvProps, Properties dbProps)
    {
        // A null CSV side yields a new object, so the result is never null.
        if (csvProps == null)
        {
            csvProps = new Properties();
        }
        HashSet<String> setCsvProps = new HashSet<>();

        // even if property exists in CF DB, be sure not to copy it in if already exists at object being updated

        if (csvProps.getProperty() != null)
        {
            for (Property csvProp : csvProps.getProperty())
            {
                // Each property needs a non-null type, else this throws NullPointerException.
                setCsvProps.add(csvProp.getType().getValue());
            }
        }
        
        if (dbProps != null)
        {
            // A database property is skipped if its type is already in the CSV or in
            // setRefCsvProps. For example, CSV {A}, setRefCsvProps {B} and database {A, B, C} add
            // only C.
            for (Property dbProp : dbProps.getProperty())
            {
                if (!setCsvProps.contains(dbProp.getType().getValue()))
                {
                    if (!setRefCsvProps.contains(dbProp.getType().getValue()))
                    {
                        csvProps.addProperty(dbProp);
                    }
                }
            }
        }
        return csvProps;
    }

    /**
     * Get a list of booleans, one per party ID to associate to an update record
     * indicating if the update being performed will result in any non-null values or not.
     * @param inputPartyIdList the list of party IDs.
     * @param nonNullColumns the set of column names checked for non-empty values.
     * @param mapColNameToCsvRowIndex the map to get column number from column name.
     * @param rowList the list of CSV rows from which this list of party IDs was obtained.
     * @return a list of booleans where index matches param inputPartyIdList.
     */

    protected List<Boolean> getListOfNonEmptyColumns(List<Long> inputPartyIdList, Set<String> nonNullColumns,
            HashMap<String, Integer> mapColNameToCsvRowIndex, List<String[]> rowList)
        throws CFException
    {
        ArrayList<Boolean> retList = new ArrayList<>(rowList.size());
        // both must be not null and same size or fail
        if (inputPartyIdList == null || rowList == null || rowList.size() != inputPartyIdList.size())
        {
            // Result index i belongs to party ID i. The IDs themselves are used only for this size
            // check and the error message.
            throw new CFException(CFReason.BL_INTERNAL_ERR, new Object[] {"Bad parameters:", inputPartyIdList});
        }
        
        for (int idxRowList = 0; idxRowList < rowList.size(); idxRowList++)
        {
            // Decided per row by anyNotEmptyValues, looking only at the columns named in
            // nonNullColumns.
            if (anyNotEmptyValues(rowList.get(idxRowList), mapColNameToCsvRowIndex, nonNullColumns))
            {
                retList.add(true);
            }
            else
            {
                retList.add(false);
            }
        }
        return retList;
    }
}
