package com.ibm.fci.bulk_load.parsers;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.dao.bulk_load.BulkDAOBase;
import com.ibm.fci.dao.bulk_load.BulkDAOException;
import com.ibm.fci.dao.bulk_load.ContactPointBulkInsertDAO;
import com.ibm.fci.dao.bulk_load.ContactPointBulkInsertDAO.ContactPointColumnEnumx;
import com.ibm.fci.dao.bulk_load.OrganizationBulkInsertDAO;
import com.ibm.fci.dao.bulk_load.PartyAddressRefBulkInsertDAO;
import com.ibm.fci.dao.bulk_load.PartyBulkInsertDAO;
import com.ibm.fci.dao.bulk_load.PartyNameBulkInsertDAO;
import com.ibm.fci.dao.bulk_load.PartyPropertyBulkInsertDAO;
import com.ibm.fci.dao.bulk_load.ReferenceKeyBulkInsertDAO;
import com.ibm.fci.dao.bulk_load.SpatialLocationBulkInsertDAO;
import com.ibm.fci.dao.bulk_load.StreetAddressBulkInsertDAO;
import com.ibm.fci.dao.common.pojo.AddressReference;
import com.ibm.fci.dao.common.pojo.AddressReferences;
import com.ibm.fci.dao.common.pojo.Locations;
import com.ibm.fci.dao.common.pojo.SpatialLocation;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.common.pojo.StreetAddress;
import com.ibm.fci.dao.data_import.NotifyDAO;
import com.ibm.fci.dao.party.PartyDAO;
import com.ibm.fci.dao.party.pojo.ContactPoints;
import com.ibm.fci.dao.party.pojo.Names;
import com.ibm.fci.dao.party.pojo.Organization;
import com.ibm.fci.dao.party.pojo.Party;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 *
 * Parse input csv rows and put to database.
 *
 * Calling sequence is:
 *   obj.initialize(...);
 *   obj.processRowSet(rowList);  // Multiple of these, once for each chunk of rows
 *   obj.terminate();
 */
public final class BulkLoadParserOrganization extends BulkLoadParserBase
  implements BulkLoadParserInterface {

  public static final String COPYRIGHT =
    "\n\nLicensed Materials - Property of Examplesoft\n\n" +
    "Examplesoft Fraud Analytics PID 5900-A0H\n\n" +
    "Examplesoft Fraud Analytics, Private PID 5737-E41\n\n" +

    "(C) Copyright Examplesoft Inc. 2017  All Rights Reserved\n\n" +
    "US Government Users Restricted Rights - Use, duplication or\n" +
    "disclosure restricted by GSA ADP Schedule Contract with\n" +
    "Examplesoft Inc.\n\n";

  private static final String CLS = BulkLoadParserOrganization.class.getName();
  private static final String PKG = BulkLoadParserOrganization.class.getPackage().getName();
  private static final CFMLogger _logger =
    CFMLogger.getLogger(PKG);
  private Connection conn = null;

/* ======================================================================== */

  private PreparedStatement psInsertParty = null;
  private PreparedStatement psInsertContactPoint = null;
  private PreparedStatement psInsertPartyName = null;
  private PreparedStatement psInsertReferenceKey = null;
  private PreparedStatement psPullExistReferenceKey = null;
  private PreparedStatement psInsertPartyProperty = null;
  private PreparedStatement psInsertStreetAddress = null;
  private PreparedStatement psInsertStreetAddressSpatial = null;
  private PreparedStatement psInsertPartyAddressRef = null;
  private PreparedStatement psInsertOrganization = null;
  private PreparedStatement psInsertSpatialLocation = null;

/* ======================================================================== */

  private HashMap<String, Integer> mapColNameToCsvRowIndex = null;  // Set at initialize time.

  // 0 based index in CSV row for each value
  private HashMap<ContactPointColumnEnumx, Integer> mapContactPointPrimary = null;
  // 0 based index in CSV row for each value
  private HashMap<ContactPointColumnEnumx, Integer> mapcontactPointTypeAlternate = null;
  // 0 based index in CSV row for each value
  private HashMap<ContactPointColumnEnumx, Integer> mapcontactPointTypePhone = null;
  // 0 based index in CSV row for each value
  private HashMap<ContactPointColumnEnumx, Integer> mapcontactPointTypeWork = null;
  // 0 based index in CSV row for each value
  private HashMap<ContactPointColumnEnumx, Integer> mapcontactPointTypeCell = null;

  /**
   * Only types listed in these sets are merged into the stored party during an update. They must
   * match the type names that makeParty assigns.
   */
  final HashSet<String> addrTypeSet = new HashSet<String>(
      Arrays.asList("business"));
  final HashSet<String> contactTypeSet = new HashSet<String>(
      Arrays.asList("primary", "alternate","business_phone"));
  final HashSet<String> partyPropTypeSet = new HashSet<String>(
      Arrays.asList("entry_timestamp", "lob", "past_confirmed_fraud", "past_suspected_fraud"));

  private static final String CSVCOLNAME_EXTERNAL_PARTY_ID = "EXTERNAL_PARTY_ID";
  private static final String CSVCOLNAME_REMOTE_SYSTEM_ID = "REMOTE_SYSTEM_ID";
  private static final String CSVCOLNAME_PARTY_TYPE = "PARTY_TYPE";
  private static final String CSVCOLNAME_ENTRY_TIMESTAMP = "ENTRY_TIMESTAMP";
  private static final String CSVCOLNAME_PRIOR_SAR_COUNT = "PRIOR_SAR_COUNT";
  private static final String CSVCOLNAME_REVIEW_TIMESTAMP = "REVIEW_TIMESTAMP";
  private static final String CSVCOLNAME_LAW_ENF_ALERT_CNT = "LAW_ENFORCEMENT_ALERT_COUNT";
  private static final String CSVCOLNAME_END_TIMESTAMP = "END_TIMESTAMP";
  private static final String CSVCOLNAME_PAST_CONFIRMED_FRAUD = "PAST_CONFIRMED_FRAUD";
  private static final String CSVCOLNAME_PAST_SUSPECTED_FRAUD = "PAST_SUSPECTED_FRAUD";
  
  private static final String CSVCOLNAME_TAX_ID = "TAX_ID";
  private static final String CSVCOLNAME_ESTABLISHED_DATE = "ESTABLISHED_DATE";
  private static final String CSVCOLNAME_ORGANIZATION_TYPE = "ORGANIZATION_TYPE";
  private static final String CSVCOLNAME_DISSOLVED_DATE = "DISSOLVED_DATE";
  private static final String CSVCOLNAME_DESCRIPTION = "DESCRIPTION";

  private static final String CSVCOLNAME_CONTACT_POINT_PRIMARY = "PRIMARY_CONTACT_POINT";
  private static final String CSVCOLNAME_CONTACT_POINT_ALTERNATE = "ALTERNATE_CONTACT_POINT";
  private static final String CSVCOLNAME_CONTACT_POINT_BUS_PHONE = "COMPANY_PHONE";
  private static final String CSVCOLNAME_LINE_OF_BUSINESS = "LINE_OF_BUSINESS";
  private static final String CSVCOLNAME_GEOGRAPHY = "GEOGRAPHY";

  private static final String CSVCOLNAME_COMPANY_NAME = "COMPANY_NAME";

  private static final String CSVCOLNAME_COMPANY_ADDRESS_LINE1    = "COMPANY_ADDRESS_LINE1";
  private static final String CSVCOLNAME_COMPANY_ADDRESS_LINE2    = "COMPANY_ADDRESS_LINE2";
  private static final String CSVCOLNAME_COMPANY_ADDRESS_CITY     = "COMPANY_ADDRESS_CITY";
  private static final String CSVCOLNAME_COMPANY_ADDRESS_CODE     = "COMPANY_ADDRESS_CODE";
  private static final String CSVCOLNAME_COMPANY_ADDRESS_COUNTY   = "COMPANY_ADDRESS_COUNTY";
  private static final String CSVCOLNAME_COMPANY_ADDRESS_STATE    = "COMPANY_ADDRESS_STATE";
  private static final String CSVCOLNAME_COMPANY_ADDRESS_COUNTRY  = "COMPANY_ADDRESS_COUNTRY";
  private static final String CSVCOLNAME_COMPANY_ADDRESS_LAT      = "COMPANY_ADDRESS_LAT";
  private static final String CSVCOLNAME_COMPANY_ADDRESS_LONG     = "COMPANY_ADDRESS_LONG";

/* ======================================================================== */


  /**
   * Map CSV file columns to an internal form.
   */
  private void mapFields() {

    // HashMap.get returns null for a column the CSV does not have, so such an entry maps to null
    // rather than to an index.
    mapContactPointPrimary = new HashMap<ContactPointColumnEnumx, Integer>();
    mapContactPointPrimary.put(ContactPointColumnEnumx.TEXT,
      mapColNameToCsvRowIndex.get(CSVCOLNAME_CONTACT_POINT_PRIMARY));

    mapcontactPointTypeAlternate = new HashMap<ContactPointColumnEnumx, Integer>();
    mapcontactPointTypeAlternate.put(ContactPointColumnEnumx.TEXT,
      mapColNameToCsvRowIndex.get(CSVCOLNAME_CONTACT_POINT_ALTERNATE));

    mapcontactPointTypePhone = new HashMap<ContactPointColumnEnumx, Integer>();
    mapcontactPointTypePhone.put(ContactPointColumnEnumx.TEXT,
      mapColNameToCsvRowIndex.get("HOME_PHONE"));

    mapcontactPointTypeWork = new HashMap<ContactPointColumnEnumx, Integer>();
    mapcontactPointTypeWork.put(ContactPointColumnEnumx.TEXT,
      mapColNameToCsvRowIndex.get("WORK_PHONE"));

    mapcontactPointTypeCell = new HashMap<ContactPointColumnEnumx, Integer>();
    mapcontactPointTypeCell.put(ContactPointColumnEnumx.TEXT,
      mapColNameToCsvRowIndex.get("CELL_PHONE"));

  }

/* ======================================================================== */

  private Long stereotypeContactPointTypePrimary = null;
  private Long stereotypeContactPointTypeAlternate = null;
  private Long stereotypeContactPointTypePhone = null;
  private Long stereotypeObjectTypeParty = null;
  private Long stereotypePartyNameTypeTradingName = null;
  // static so only load once
  private static HashMap<String, Long> mapStereotypeGeography = null;

  /**
   * Resolves the stereotype ids used by processNew. It needs an open connection and must run
   * before the first processRowSet.
   */
  private void setStereoTypes(Connection conn) throws CFException {

    this.stereotypeContactPointTypePrimary = this.
      getStereotype(conn, StereotypeLookupType.CONTACT_POINT_TYPE, "primary");
    this.stereotypeContactPointTypeAlternate = this.
      getStereotype(conn, StereotypeLookupType.CONTACT_POINT_TYPE, "alternate");

    this.stereotypeContactPointTypePhone = this.
      getStereotype(conn, StereotypeLookupType.CONTACT_POINT_TYPE, "business_phone");

    this.stereotypeObjectTypeParty = this.
      getStereotype(conn, StereotypeLookupType.OBJECT_TYPE, "party");


    // We have field for party trading name.. So custom parser sticks value there..
    this.stereotypePartyNameTypeTradingName = this.
      getStereotype(conn, StereotypeLookupType.PARTY_NAME_TYPE, "tradingname");

    // The geography map is static, so it is shared by every instance. The first initialize in the
    // class's lifetime loads it, and later changes to that table are not seen.
    if (mapStereotypeGeography == null) {
      mapStereotypeGeography =
        BulkDAOBase.loadStereoTypeTableThrowOnFailure(conn,
          StereotypeLookupType.GEOGRAPHY);
    }

  }

/* ======================================================================== */

  /**
   * Process list of records having existing external ids so they are updated
   * rather than inserted.
   *
   * @param listExisting
   * @param listObjId
   * @return
   * @throws CFException
   */
  private List<String[]> processExisting(List<String[]> listExisting,
    List<Long> listObjId)
    throws CFException {

    // listExisting and listObjId are read pairwise by index: row i is applied to party id i. The
    // loop runs over listObjId's length. Returns the CSV rows whose update failed, not their ids.
    // A null or empty listExisting returns an empty list.
    final String method = "processExisting";

    List<String[]> retList = new ArrayList<String[]>();

    if (listExisting == null ||
        listExisting.size() == 0) {
      return retList;
    }

    if (_logger.isLoggable(Level.FINER)) {
      _logger.entering(CLS, "processExisting",
        new Object[]{listExisting.size(), listObjId.size()});
    }

    ULocale ulocale = null;

    // Process existing.
    for (int idx=0; idx < listObjId.size(); idx++) {

      Party dbParty = null;

      // To get here user has specified externalId which indicates record is
      // existing record for an object.
      try {
        dbParty = PartyDAO.get(conn, ulocale, listObjId.get(idx).longValue(), true);

      } catch (DAOException e) {
        _logger.logp(Level.SEVERE, CLS, method, e.getClass().getName() +
          ", msg=" + e.getLocalizedMessage());
        // Keep track for report
        retList.add(listExisting.get(idx));
        continue;
      }

      // Convert the existing records from the CSV into Party
      Party csvParty = makeParty(listObjId.get(idx),
                                 listExisting.get(idx),
                                 this.mapColNameToCsvRowIndex);

      // update the record, adding new info and replacing existing info
      Party newParty = null;
      // A failure here is logged and the row is kept for the error report, and the loop goes on
      // with the next row. One bad row does not stop the others in the chunk.
      try {

        // The merged party is written with insertOrUpdate under the existing party id taken from
        // listObjId.
        newParty = reconcileParties(csvParty, dbParty);

        PartyDAO.insertOrUpdate(conn, ulocale, newParty);
      }
      catch (DAOException | DAOInputException e) {

        _logger.logp(Level.SEVERE, CLS, method, e.getClass().getName() +
          ", msg=" + e.getLocalizedMessage());
        // Keep track for report
        retList.add(listExisting.get(idx));
      }


    } // for


    if (_logger.isLoggable(Level.FINE)) {
      _logger.logp(Level.FINE, CLS, PKG, method, "RowsUpdated= " +
        listExisting.size() +
        ", failedUpdateCount=" + retList.size());
      System.err.println("RowsUpdated= " + listExisting.size() );
    }

    return retList;
  }

/* ======================================================================== */

  /** Closes the insert statements that each chunk prepares. */
  private void closeInsertStatements() {
    DBManager.close(psInsertParty);
    DBManager.close(psInsertContactPoint);
    DBManager.close(psInsertPartyName);
    DBManager.close(psInsertReferenceKey);
    DBManager.close(psInsertPartyProperty);
    DBManager.close(psInsertStreetAddress);
    DBManager.close(psInsertStreetAddressSpatial);
    DBManager.close(psInsertPartyAddressRef);
    DBManager.close(psInsertOrganization);
    DBManager.close(psInsertSpatialLocation);
  }

  /**
   * Send list of records for insert into database. These are records whose
   * external ids are not yet known and so we are only doing pure inserts.
   * @param rowList
   * @return the ids of the inserted parties, in rowList order
   * @throws BulkDAOException
   */
  private List<Long> processNew(List<String[]> rowList)
    throws BulkDAOException, CFException {

    // Statements are prepared again for each chunk on the connection given at initialize. They are
    // closed at the end of processRowSet, and terminate closes whatever remains. Any left from
    // initialize or an earlier chunk are closed before being prepared again.
    closeInsertStatements();
    psInsertParty = PartyBulkInsertDAO.getPreparedStatement(conn);
    psInsertContactPoint = ContactPointBulkInsertDAO.getPreparedStatement(conn);
    psInsertPartyName = PartyNameBulkInsertDAO.getPreparedStatement(conn);
    psInsertReferenceKey = ReferenceKeyBulkInsertDAO.getPreparedStatement(conn);
    psInsertPartyProperty = PartyPropertyBulkInsertDAO.getPreparedStatement(conn);
    psInsertStreetAddress = StreetAddressBulkInsertDAO.getPreparedStatement(conn);
    psInsertStreetAddressSpatial = StreetAddressBulkInsertDAO.getPreparedStatement(conn);
    psInsertPartyAddressRef = PartyAddressRefBulkInsertDAO.getPreparedStatement(conn);
    psInsertOrganization = OrganizationBulkInsertDAO.getPreparedStatement(conn);
    psInsertSpatialLocation = SpatialLocationBulkInsertDAO.getPreparedStatement(conn);

    // Keys of the inserted parties.
    List<Long> partyIds = new ArrayList<>();

    // partyIds comes back in rowList order, and every insert below is given rowList and partyIds
    // together, so row i belongs to party id i. rowList must not be reordered or trimmed between
    // these calls. -1 is passed where this CSV layout has no column for that field.
    partyIds = PartyBulkInsertDAO.insertPartyReturnKeys(psInsertParty,
      rowList,
      -1,
      -1,
      mapColNameToCsvRowIndex.get(CSVCOLNAME_REVIEW_TIMESTAMP),
      mapColNameToCsvRowIndex.get(CSVCOLNAME_END_TIMESTAMP),
      -1,
      -1,
      mapColNameToCsvRowIndex.get(CSVCOLNAME_PRIOR_SAR_COUNT),
      -1,
      -1,
      mapColNameToCsvRowIndex.get(CSVCOLNAME_LAW_ENF_ALERT_CNT),
      -1,
      mapColNameToCsvRowIndex.get(CSVCOLNAME_GEOGRAPHY),
      -1,
      mapPartyDefaultValues);

    Integer extPartyId = mapColNameToCsvRowIndex.get(CSVCOLNAME_EXTERNAL_PARTY_ID);
    Integer remSysId = mapColNameToCsvRowIndex.get(CSVCOLNAME_REMOTE_SYSTEM_ID);

    // Links each new party to its external id and remote system id as a party reference key. Later
    // chunks and files then find these ids as existing and update instead of insert.
    ReferenceKeyBulkInsertDAO.insertReferenceKeyByObjectType(psInsertReferenceKey,
      rowList,
      partyIds,
      extPartyId,
      remSysId,
      stereotypeObjectTypeParty
      );

    // The company name is stored as the party's trading name.
    PartyNameBulkInsertDAO.insertPartyNameByType(psInsertPartyName,
      rowList,
      partyIds,
      mapColNameToCsvRowIndex.get(CSVCOLNAME_COMPANY_NAME),
      this.stereotypePartyNameTypeTradingName
      );

    // The same statement serves all three contact types; only the column and stereotype change
    // between calls.
    ContactPointBulkInsertDAO.xinsertContactPointByType(psInsertContactPoint,
      rowList,
      partyIds,
      -1,
      -1,
      mapColNameToCsvRowIndex.get(CSVCOLNAME_CONTACT_POINT_PRIMARY),
      this.stereotypeContactPointTypePrimary);

    ContactPointBulkInsertDAO.xinsertContactPointByType(psInsertContactPoint,
      rowList,
      partyIds,
      -1,
      -1,
      mapColNameToCsvRowIndex.get(CSVCOLNAME_CONTACT_POINT_ALTERNATE),
      this.stereotypeContactPointTypeAlternate);

    ContactPointBulkInsertDAO.xinsertContactPointByType(psInsertContactPoint,
      rowList,
      partyIds,
      -1,
      -1,
      mapColNameToCsvRowIndex.get(CSVCOLNAME_CONTACT_POINT_BUS_PHONE),
      this.stereotypeContactPointTypePhone);

    // The object form strings here match those used for the same properties in makeParty.
    PartyPropertyBulkInsertDAO.insertPartyPropertyKnownStereotypeAndForm(psInsertPartyProperty,
      rowList,
      partyIds,
      mapColNameToCsvRowIndex.get(CSVCOLNAME_ENTRY_TIMESTAMP),
      this.partyPropertyTypeEntryTimeStamp,
      "datetime", // objectForm
      CSVCOLNAME_ENTRY_TIMESTAMP);


    PartyPropertyBulkInsertDAO.insertPartyPropertyKnownStereotypeAndForm(psInsertPartyProperty,
      rowList,
      partyIds,
      mapColNameToCsvRowIndex.get(CSVCOLNAME_PAST_SUSPECTED_FRAUD),
      this.partyPropertyTypePastSuspectedFraud,
      "boolean", // objectForm
      CSVCOLNAME_PAST_SUSPECTED_FRAUD);

    PartyPropertyBulkInsertDAO.insertPartyPropertyKnownStereotypeAndForm(psInsertPartyProperty,
      rowList,
      partyIds,
      mapColNameToCsvRowIndex.get(CSVCOLNAME_PAST_CONFIRMED_FRAUD),
      this.partyPropertyTypePastConfirmedFraud,
      "boolean", // objectForm
      CSVCOLNAME_PAST_CONFIRMED_FRAUD);

    PartyPropertyBulkInsertDAO.insertPartyPropertyKnownStereotypeAndForm(psInsertPartyProperty,
      rowList,
      partyIds,
      mapColNameToCsvRowIndex.get(CSVCOLNAME_LINE_OF_BUSINESS),
      this.partyPropertyTypeLob,
      "string", // objectForm
      CSVCOLNAME_LINE_OF_BUSINESS);

    OrganizationBulkInsertDAO.insertOrganization(psInsertOrganization, rowList, partyIds,

    mapColNameToCsvRowIndex.get(CSVCOLNAME_TAX_ID),
    mapColNameToCsvRowIndex.get(CSVCOLNAME_ESTABLISHED_DATE),
    mapColNameToCsvRowIndex.get(CSVCOLNAME_ORGANIZATION_TYPE),
    mapColNameToCsvRowIndex.get(CSVCOLNAME_DISSOLVED_DATE),
    mapColNameToCsvRowIndex.get(CSVCOLNAME_DESCRIPTION),
    -1,
    null
    );

    // First copy of the company address, linked to the party as a "business" address just below.
    // Its keys are used only by that link.
    List<Long> listWorkStreetAddr = StreetAddressBulkInsertDAO.insertStreetAddressReturnKeys(psInsertStreetAddress,
      rowList,
      -1,
      -1,
      mapColNameToCsvRowIndex.get(CSVCOLNAME_COMPANY_ADDRESS_LINE1),
      mapColNameToCsvRowIndex.get(CSVCOLNAME_COMPANY_ADDRESS_LINE2),
      -1,
      mapColNameToCsvRowIndex.get(CSVCOLNAME_COMPANY_ADDRESS_CITY),
      mapColNameToCsvRowIndex.get(CSVCOLNAME_COMPANY_ADDRESS_CODE),
      mapColNameToCsvRowIndex.get(CSVCOLNAME_COMPANY_ADDRESS_COUNTY),
      mapColNameToCsvRowIndex.get(CSVCOLNAME_COMPANY_ADDRESS_STATE),
      mapColNameToCsvRowIndex.get(CSVCOLNAME_COMPANY_ADDRESS_COUNTRY)
      );

    // The address type stereotype is looked up again on every chunk.
    PartyAddressRefBulkInsertDAO.insertPartyAddressRefByType(psInsertPartyAddressRef,
      rowList,
      partyIds,
      listWorkStreetAddr,
      getStereotype(conn, StereotypeLookupType.ADDRESS_TYPE, "business"),
      -1,
      -1,
      -1,
      -1
      );

    // Second, separate copy of the same address fields, made with its own statement. The first
    // keys are replaced here, and these new keys go to the spatial location.
    listWorkStreetAddr = StreetAddressBulkInsertDAO.insertStreetAddressReturnKeys(psInsertStreetAddressSpatial,
      rowList,
      -1,
      -1,
      mapColNameToCsvRowIndex.get(CSVCOLNAME_COMPANY_ADDRESS_LINE1),
      mapColNameToCsvRowIndex.get(CSVCOLNAME_COMPANY_ADDRESS_LINE2),
      -1,
      mapColNameToCsvRowIndex.get(CSVCOLNAME_COMPANY_ADDRESS_CITY),
      mapColNameToCsvRowIndex.get(CSVCOLNAME_COMPANY_ADDRESS_CODE),
      mapColNameToCsvRowIndex.get(CSVCOLNAME_COMPANY_ADDRESS_COUNTY),
      mapColNameToCsvRowIndex.get(CSVCOLNAME_COMPANY_ADDRESS_STATE),
      mapColNameToCsvRowIndex.get(CSVCOLNAME_COMPANY_ADDRESS_COUNTRY)
      );

    // The "current" location type id was resolved once in prepareStatements. The "party" object
    // type is looked up again here.
    SpatialLocationBulkInsertDAO.insertSpatialLocation(psInsertSpatialLocation,
      rowList,
      partyIds,
      listWorkStreetAddr,
      mapColNameToCsvRowIndex.get(CSVCOLNAME_COMPANY_ADDRESS_LAT),
      mapColNameToCsvRowIndex.get(CSVCOLNAME_COMPANY_ADDRESS_LONG),
      getStereotype(this.conn, StereotypeLookupType.OBJECT_TYPE, "party"),
      spatialLocationTypeId,
      null
    );
    return partyIds;
  }

/* ======================================================================== */

  /**
   * Call this to process a chunk of party records at a time.
   *
   * Calling sequence is:
   *    obj.initialize(...);
   *    obj.processRowSet(rowList);   // Repeat this for each chunk of rows you have.
   *    obj.terminate();
   *
   *
   * @param rowList List<String[]>
   * @throws CFException
   */
  @Override
  public void processRowSet(Connection conn,
                            List<String[]> rowList,
                            int rowListSize)
    throws CFException {

    final String method = "processIndividualRowSet";

    if (_logger.isLoggable(Level.FINEST)) {
      _logger.entering(CLS, method, new Object[]{Integer.valueOf(rowListSize), rowList});
    }

/* ======================================================================== */

    // These will be needed for the analysis request queue.
    List<Long> partyIds = new ArrayList<>();
    // Stays true unless every step up to the closing of the statements succeeds. Any exception,
    // including unchecked ones and CFException from processNew or processExisting, leaves it true,
    // and the finally block then rolls back the whole chunk.
    boolean aborted = true;  // preset for exception which we dont catch. wont call commit!
    try {

      // Examine the user's external ids to decide which of these are new
      // external ids vs existing ids.
      DBManager.close(psPullExistReferenceKey);
      psPullExistReferenceKey = ReferenceKeyBulkInsertDAO.getPreparedStatementPullExist(conn,
        rowList.size());

      // Filled by the call below: listChangePartyId with the party ids of rows whose external id
      // is already stored, and listExisting with those rows.
      ArrayList<Long> listChangePartyId = new ArrayList<Long>();
      ArrayList<String[]> listExisting = new ArrayList<String[]>();

      // The statement was sized from rowList.size() before duplicate rows were removed below.
      ReferenceKeyBulkInsertDAO.extractExistingFromRowList(psPullExistReferenceKey,
        rowList,
        mapColNameToCsvRowIndex.get(CSVCOLNAME_EXTERNAL_PARTY_ID),
        mapColNameToCsvRowIndex.get(CSVCOLNAME_REMOTE_SYSTEM_ID),
        stereotypeObjectTypeParty,
        listChangePartyId,
        listExisting
      );

      // Remove any entries from rowList which have external id dups in
      // the list (ones seen so far in the file),
      // and put the dup rows in the listExisting.
      // Dupes are failures in DB. So dont send to insert.
      HashSet<String> setDetectDups = new HashSet<String>();
      ArrayList<String[]> listDups = new ArrayList<String[]>();

      // Duplicate check inside the chunk, keyed on the EXTERNAL_PARTY_ID value alone. The first
      // row carrying an id stays in rowList for insert, and each later row with the same id is set
      // aside and later added to listExisting. For example, ids A, B, A leave rowList as A, B and move the second
      // A. After remove(idx) the next row slides into slot idx, which is why the index steps back.
      for (int idx=0; idx < rowList.size(); idx++) {
        if (!setDetectDups.add(
          (rowList.get(idx))
                 [mapColNameToCsvRowIndex.get(CSVCOLNAME_EXTERNAL_PARTY_ID)]
             )) {

            listDups.add(rowList.get(idx));
            rowList.remove(idx);
            // Stay on this index, the next row has moved into it.
            idx--;
        }
      }

/* ======================================================================== */

      if (rowList.size() > 0) {
        // These must be new external ids, so these will be ones we insert new.
        partyIds = processNew(rowList);
      }

      // Pair each in-chunk duplicate with the party id just inserted for its first row.
      int extIdIdx = mapColNameToCsvRowIndex.get(CSVCOLNAME_EXTERNAL_PARTY_ID);
      HashMap<String, Long> mapNewExtIdToPartyId = new HashMap<String, Long>();
      for (int idx=0; idx < rowList.size(); idx++) {
        mapNewExtIdToPartyId.put(rowList.get(idx)[extIdIdx], partyIds.get(idx));
      }
      for (String[] dupRow : listDups) {
        listExisting.add(dupRow);
        listChangePartyId.add(mapNewExtIdToPartyId.get(dupRow[extIdIdx]));
      }

/* ======================================================================== */

      List<String[]> listFailedUpdate = null;

      // Failed updates are reported and flagged, but they do not stop the commit below. The
      // inserted rows and the successful updates in this chunk are still committed.
      if (listExisting.size() > 0) {
        listFailedUpdate =
          processExisting(listExisting, listChangePartyId);
        // listFailedUpdate is potentially changed here if caught a DAO exception during update process.
        if (listFailedUpdate.size() > 0) {
          // Dump failed update records to error report file (or writer).
          processFailedUpdateRecords(listFailedUpdate, errFilePrefix);
          // Records that some row in this load failed; it stays set for later chunks.
          atLeastOneRecordFailed = true;
        }
      }

/* ======================================================================== */

      conn.commit();

      // Done! Now do the analysis queue with the objectIds.
      NotifyDAO.putObjectIdsToAnalysisReqQueue(partyIds, ObjectType.PARTY);

      // Closed only after commit and after the analysis queue call. If either throws, these stay
      // open until the next chunk prepares them again or terminate.
      DBManager.close(psPullExistReferenceKey);
      closeInsertStatements();
      aborted = false;
    }
    catch (SQLException e) {
      dumpSqlExceptions(_logger, CLS, method, e);

      throw new CFException(CFReason.BL_SQL_ERR,
        new Object[]{e.getLocalizedMessage()});

    } // catch (SQLException e)

    catch (BulkDAOException e) {
      // The row number is zero based, as carried by the exception.
      String errMsg = "BulkDAOException on row " + e.zeroBasedRowInError +
          ", msg=" + e.detailMessage;
      _logger.logp(Level.SEVERE, CLS, method, errMsg);
      CFException cfe =  new CFException(CFReason.BL_BULK_DAO_ERR, new Object[]{errMsg});
      throw cfe.log(_logger, CLS, method);
    }

//---------------------------------------------------------------------------//
//                          Handle DAOException
//---------------------------------------------------------------------------//
    catch (DAOException e) {

      _logger.logp(Level.SEVERE, CLS, method, "DAOException, msg=" + e.getLocalizedMessage());

      StringBuilder sb = new StringBuilder("PartyIds that failed to insert were= ");
      for (Long partyId : partyIds) {
        sb.append(partyId.longValue() + " ");
      }
      throw new CFException(CFReason.BL_DAO_ERR, new Object[]{e.getLocalizedMessage()});

    }
    finally {

      // A rollback failure is printed and swallowed, so the exception that caused the abort is the
      // one that reaches the caller.
      if (aborted) {
        // above threw an error and so did not commit!
        try {
          conn.rollback();
        } catch (SQLException junk) {
          junk.printStackTrace();
        }
      }
    }

  } // processIndividualRowSet(rowList)

/* ======================================================================== */

  private Long partyPropertyTypeEntryTimeStamp = null;
  private Long partyPropertyTypePastSuspectedFraud = null;
  private Long partyPropertyTypePastConfirmedFraud = null;
  private Long partyPropertyTypeLob = null;
  private Long spatialLocationTypeId = null;

  // Call after connection is established!
  private void prepareStatements(Connection conn) throws CFException {

    // Stereotype ids resolved here are read by processNew, so this must run before any chunk is
    // processed.
    if (conn == null) {
      throw new CFException(CFReason.BL_INTERNAL_ERR, new Object[]{
        "Logic Error. Initialize connection before preparing statements..."});
    }

    this.partyPropertyTypeEntryTimeStamp =
      getStereotype(conn, StereotypeLookupType.PARTY_PROPERTY_TYPE,
        "entry_timestamp");

    this.partyPropertyTypePastSuspectedFraud =
      getStereotype(conn, StereotypeLookupType.PARTY_PROPERTY_TYPE,
                    "past_suspected_fraud");
    this.partyPropertyTypePastConfirmedFraud =
      getStereotype(conn, StereotypeLookupType.PARTY_PROPERTY_TYPE,
                    "past_confirmed_fraud");
    this.partyPropertyTypeLob =
      getStereotype(conn, StereotypeLookupType.PARTY_PROPERTY_TYPE,
        "lob");
    this.spatialLocationTypeId =
      getStereotype(conn, StereotypeLookupType.SPATIAL_LOCATION_TYPE,
        "current");

    psInsertParty = PartyBulkInsertDAO.getPreparedStatement(conn);
    psInsertContactPoint = ContactPointBulkInsertDAO.getPreparedStatement(conn);
    psInsertPartyName = PartyNameBulkInsertDAO.getPreparedStatement(conn);
    psInsertReferenceKey = ReferenceKeyBulkInsertDAO.getPreparedStatement(conn);
    psInsertPartyProperty = PartyPropertyBulkInsertDAO.getPreparedStatement(conn);
    psInsertStreetAddress = StreetAddressBulkInsertDAO.getPreparedStatement(conn);
    psInsertStreetAddressSpatial = StreetAddressBulkInsertDAO.getPreparedStatement(conn);
    psInsertPartyAddressRef = PartyAddressRefBulkInsertDAO.getPreparedStatement(conn);
    psInsertOrganization = OrganizationBulkInsertDAO.getPreparedStatement(conn);
    psInsertSpatialLocation = SpatialLocationBulkInsertDAO.getPreparedStatement(conn);

  }

/* ======================================================================== */

  String errFilePrefix = null;

  /**
   * Initialize this instance of the Organization Party parser.
   *
   * Call this once for a specific file you intend to send to it.
   *
   * @param conn
   * @param mapColNameToCsvRowIndex
   * @param props
   * @param errFilePrefix
   * @throws CFException
   */
  @Override
  public void initialize(Connection conn,
                         HashMap<String, Integer> mapColNameToCsvRowIndex,
                         Properties props,
                         String errFilePrefix)
    throws CFException {

    // mapColNameToCsvRowIndex must be set before mapFields, which reads it. prepareStatements and
    // setStereoTypes both need conn.
    this.errFilePrefix = errFilePrefix;
    this.conn = conn;
    this.mapColNameToCsvRowIndex = mapColNameToCsvRowIndex;

    mapFields();
    prepareStatements(conn);
    setStereoTypes(conn);

  }

/* ======================================================================== */

  /**
   * Release loader specific resources.
   *
   * This method must be callable at any time. Even if it is called before Parser
   * class is initialized and the various opens are done.
   *
   * @param conn
   * @throws CFException
   */
  @Override
  public void terminate(Connection conn) throws CFException {

    // Each close has its own try so that one failure does not skip the rest. The null checks allow
    // this to run before initialize or after a partial one.
    try {
      if (psInsertParty != null) psInsertParty.close();
    } catch (SQLException e) {} // ignored

    try {
      if (psInsertContactPoint != null) psInsertContactPoint.close();
    } catch (SQLException e) {} // ignored

    try {
      if (psInsertPartyName != null) psInsertPartyName.close();
    } catch (SQLException e) {} // ignored

    try {
      if (psInsertReferenceKey != null) psInsertReferenceKey.close();
    } catch (SQLException e) {} // ignored

    try {
      if (psPullExistReferenceKey != null) psPullExistReferenceKey.close();
    } catch (SQLException e) {} // ignored

    try {
      if (psInsertOrganization != null) psInsertOrganization.close();
    } catch (SQLException e) {} // ignored

    try {
      if (psInsertPartyProperty != null) psInsertPartyProperty.close();
    } catch (SQLException e) {} // ignored

    try {
      if (psInsertStreetAddress != null) psInsertStreetAddress.close();
    } catch (SQLException e) {} // ignored

    try {
      if (psInsertStreetAddressSpatial != null) psInsertStreetAddressSpatial.close();
    } catch (SQLException e) {} // ignored

    try {
      if (psInsertPartyAddressRef != null) psInsertPartyAddressRef.close();
    } catch (SQLException e) {} // ignored

    try {
      if (psInsertSpatialLocation != null) psInsertSpatialLocation.close();
    } catch (SQLException e) {} // ignored
  }

/* ======================================================================== */
/* ======================================================================== */

  private static final Map<String, String> mapPartyDefaultValues;
  static {
    // Passed as the party defaults for every insert in processNew. IS_INDIVIDUAL is "0" because
    // this parser loads organizations only.
    HashMap<String, String> tmpMap = new HashMap<String, String>();
    // We are loading Organizations only so no individuals.
    tmpMap.put("IS_INDIVIDUAL", "0");
    // Unmodifiable, so no caller can change the defaults shared by all instances.
    mapPartyDefaultValues = Collections.unmodifiableMap(tmpMap);
  }

/* ======================================================================== */
/* ======================================================================== */
/* ======================================================================== */

  /**
   * Create Party object from a String[] containing CSV values.
   * Used for records that already exist in the database.
   *
   * @param partyId
   * @param csvValues
   * @return
   * @throws CFException
   */
  private Party makeParty(Long partyId, String[] csvValues,
          HashMap<String, Integer> mapCsv)
          throws CFException {

    final String method = "makeParty";

    if (_logger.isLoggable(Level.FINER)) {
      _logger.entering(CLS, method, new Object[]{partyId, csvValues, mapCsv});
    }

    Party p = new Party();
    p.setId(partyId);
    // reconcileParties replaces this flag with false before the record is written.
    p.setIndividual(true);

    // Long.valueOf throws NumberFormatException on a null, empty or non-numeric REMOTE_SYSTEM_ID.
    // That exception is not a DAOException, so it is not counted as a failed update. It leaves
    // processRowSet and the chunk is rolled back.
    p.setRemoteSystemId(Long.valueOf(makeString(CSVCOLNAME_REMOTE_SYSTEM_ID, csvValues, mapCsv)));
    p.setRemoteKey(makeString(CSVCOLNAME_EXTERNAL_PARTY_ID, csvValues, mapCsv));
    p.setType(makeString(CSVCOLNAME_PARTY_TYPE, csvValues, mapCsv));
    p.setRevTimestamp(makeTimestampFromDateOrTimestamp(CSVCOLNAME_REVIEW_TIMESTAMP, csvValues, mapCsv));
    p.setNextRevTimestamp(makeTimestampFromDateOrTimestamp(CSVCOLNAME_END_TIMESTAMP, csvValues, mapCsv));
    p.setSARCount(makeInteger(CSVCOLNAME_PRIOR_SAR_COUNT, csvValues, mapCsv));
    p.setLawEnfCount(makeInteger(CSVCOLNAME_LAW_ENF_ALERT_CNT, csvValues, mapCsv));

    // Any user specified geography
    String sVal = makeString(CSVCOLNAME_GEOGRAPHY, csvValues, mapCsv);
    // An empty GEOGRAPHY leaves the party's geography unset rather than empty.
    if (sVal != null && sVal.length() > 0) {
      p.setGeography(sVal);
    }


    Organization org = new Organization();
    org.setDescription(makeString(CSVCOLNAME_DESCRIPTION, csvValues, mapCsv));
    org.setDissolvedTimestamp(makeTimestampFromDateOrTimestamp(CSVCOLNAME_DISSOLVED_DATE, csvValues, mapCsv));
    org.setEstablishedTimestamp(makeTimestampFromDateOrTimestamp(CSVCOLNAME_ESTABLISHED_DATE, csvValues, mapCsv));
    org.setTaxId(makeString(CSVCOLNAME_TAX_ID, csvValues, mapCsv));
    org.setOrganizationType(makeString(CSVCOLNAME_ORGANIZATION_TYPE, csvValues, mapCsv));
    p.setOrganization(org);


    // The company name becomes a "tradingname" entry, the only name type merged in
    // reconcileParties.
    Names names = new Names();
    p.setNames(names);
    // Org name goes into trading name
    addNameIfPresent(names, CSVCOLNAME_COMPANY_NAME, "tradingname",
      csvValues, mapCsv);


    com.ibm.fci.dao.common.pojo.Properties props =
      new com.ibm.fci.dao.common.pojo.Properties();
    p.setProperties(props);

    addPropIfPresent(props, CSVCOLNAME_ENTRY_TIMESTAMP, "entry_timestamp", "datetime", csvValues, mapCsv);
    addPropIfPresent(props, CSVCOLNAME_PAST_CONFIRMED_FRAUD, "past_confirmed_fraud", "boolean", csvValues, mapCsv);
    addPropIfPresent(props, CSVCOLNAME_PAST_SUSPECTED_FRAUD, "past_suspected_fraud", "boolean", csvValues, mapCsv);
    addPropIfPresent(props, CSVCOLNAME_LINE_OF_BUSINESS, "lob", "string", csvValues, mapCsv);

    ContactPoints cps = new ContactPoints();
    p.setContacts(cps);

    addContactIfPresent(cps, CSVCOLNAME_CONTACT_POINT_PRIMARY, "primary", csvValues, mapCsv);
    addContactIfPresent(cps, CSVCOLNAME_CONTACT_POINT_BUS_PHONE, "business_phone", csvValues, mapCsv);
    addContactIfPresent(cps, CSVCOLNAME_CONTACT_POINT_ALTERNATE, "alternate", csvValues, mapCsv);

    AddressReferences ars = new AddressReferences();
    p.setAddresses(ars);

    Locations locs = new Locations();
    p.setLocations(locs);


    // An address is built only if at least one address field is non-empty. Latitude and longitude
    // alone do not create an address or a location.
    if (anyNotEmptyValues(csvValues, mapCsv,
          new String[] { CSVCOLNAME_COMPANY_ADDRESS_LINE1,
                         CSVCOLNAME_COMPANY_ADDRESS_LINE2,
                         CSVCOLNAME_COMPANY_ADDRESS_CITY,
                         CSVCOLNAME_COMPANY_ADDRESS_CODE,
                         CSVCOLNAME_COMPANY_ADDRESS_COUNTY,
                         CSVCOLNAME_COMPANY_ADDRESS_STATE,
                         CSVCOLNAME_COMPANY_ADDRESS_COUNTRY } )) {

      AddressReference arBusiness = new AddressReference();
      arBusiness.setLine1(makeString(CSVCOLNAME_COMPANY_ADDRESS_LINE1, csvValues, mapCsv));
      arBusiness.setLine2(makeString(CSVCOLNAME_COMPANY_ADDRESS_LINE2, csvValues, mapCsv));
      arBusiness.setCity(makeString(CSVCOLNAME_COMPANY_ADDRESS_CITY, csvValues, mapCsv));
      arBusiness.setCode(makeString(CSVCOLNAME_COMPANY_ADDRESS_CODE, csvValues, mapCsv));
      arBusiness.setCounty(makeString(CSVCOLNAME_COMPANY_ADDRESS_COUNTY, csvValues, mapCsv));
      arBusiness.setState(makeString(CSVCOLNAME_COMPANY_ADDRESS_STATE, csvValues, mapCsv));
      arBusiness.setCountry(makeString(CSVCOLNAME_COMPANY_ADDRESS_COUNTRY, csvValues, mapCsv));
      // "business" must match an entry in addrTypeSet, or mergeAddresses will not carry this
      // address into the stored record.
      arBusiness.setType("business");
      ars.addAddress(arBusiness);

      // Only add a spatial location when both latitude and longitude are given.
      if (allNotEmptyValues(csvValues, mapCsv,
            new String[] { CSVCOLNAME_COMPANY_ADDRESS_LAT, CSVCOLNAME_COMPANY_ADDRESS_LONG } )) {

        // Both columns were checked non-empty above, so the raw strings are used as given. The
        // point text puts longitude first. For example, lat 40.7 and lon -74.0 give "point(-74.0
        // 40.7)".
        String sLat = csvValues[mapCsv.get(CSVCOLNAME_COMPANY_ADDRESS_LAT)];
        String sLon = csvValues[mapCsv.get(CSVCOLNAME_COMPANY_ADDRESS_LONG)];

        SpatialLocation spatLoc = new SpatialLocation();

        spatLoc.setLocation("point(" + sLon + " " + sLat + ")");
        spatLoc.setLocationType("current");  // We have set this is a stereotype at initialize time using this name

        StreetAddress sa = new StreetAddress();
        sa.setLine1(makeString(CSVCOLNAME_COMPANY_ADDRESS_LINE1, csvValues, mapCsv));
        sa.setLine2(makeString(CSVCOLNAME_COMPANY_ADDRESS_LINE2, csvValues, mapCsv));
        sa.setCity(makeString(CSVCOLNAME_COMPANY_ADDRESS_CITY, csvValues, mapCsv));
        sa.setCode(makeString(CSVCOLNAME_COMPANY_ADDRESS_CODE, csvValues, mapCsv));
        sa.setCounty(makeString(CSVCOLNAME_COMPANY_ADDRESS_COUNTY, csvValues, mapCsv));
        sa.setState(makeString(CSVCOLNAME_COMPANY_ADDRESS_STATE, csvValues, mapCsv));
        sa.setCountry(makeString(CSVCOLNAME_COMPANY_ADDRESS_COUNTRY, csvValues, mapCsv));

        spatLoc.setStreetAddress(sa);

        locs.getLocation().add(spatLoc);
      }
    }

    return p;
  }

/* ======================================================================== */

  /**
   * Merge records following rules
   * @param csvParty
   * @param dbParty
   * @return
   * @throws CFException
   */
  private Party reconcileParties(
      Party csvParty,
      Party dbParty)
      throws CFException {

    // Every field copied here comes from the stored record, so any CSV value for it is dropped.
    // That includes GEOGRAPHY, the remote key and the remote system id. The CSV version keeps its
    // id, type, review and end timestamps, SAR and law enforcement counts, and organization
    // details.
    csvParty.setAccountRoles(dbParty.getAccountRoles());
    csvParty.setAnnotations(dbParty.getAnnotations());
    csvParty.setBankReferenceRecvd(dbParty.getBankReferenceRecvd());
    csvParty.setDeclCount(dbParty.getDeclCount());
    csvParty.setEventRoles(dbParty.getEventRoles());
    csvParty.setFinStmt(dbParty.getFinStmt());
    csvParty.setFolioReferences(dbParty.getFolioReferences());
    csvParty.setFraudAssessments(dbParty.getFraudAssessments());
    csvParty.setGeography(dbParty.getGeography());
    csvParty.setGroupReferences(dbParty.getGroupReferences());
    csvParty.setIdentifications(dbParty.getIdentifications());
    // NEVER OVERWRITE THIS VALUE. DO NOT SEND IN ON THE CSV RECORD!
    csvParty.setIndividual(false);
    csvParty.setObjectReferences(dbParty.getObjectReferences());
    csvParty.setRegisteredNumber(dbParty.getRegisteredNumber());
    csvParty.setRelationships(dbParty.getRelationships());
    csvParty.setRemoteKey(dbParty.getRemoteKey());
    csvParty.setRemoteSystemId(dbParty.getRemoteSystemId());
    csvParty.setTimestamp(dbParty.getTimestamp());
    csvParty.setTxAlertCount(dbParty.getTxAlertCount());
    csvParty.setTxnRoles(dbParty.getTxnRoles());
    csvParty.setValueAssessments(dbParty.getValueAssessments());

    // ADD any specific addresses not present in the DB version of the record.
    csvParty.setAddresses(
      mergeAddresses(addrTypeSet,  // Add these address types
                            csvParty.getAddresses(), // from this party
                            dbParty.getAddresses(), // into this party
                            dbParty.getId()) // using this party id
      );

    csvParty.setContacts(
      mergeContacts(
                    contactTypeSet,  // Add these contact types
                    csvParty.getContacts(), // from this party
                    dbParty.getContacts(), // into this party
                    dbParty.getId()) // using this party id
      );

    // Only trading names from the CSV are merged into the stored names.
    HashSet<String> nameTypeSet = new HashSet<String>(
        Arrays.asList("tradingname"));
    csvParty.setNames(
      mergeNames(nameTypeSet,  // Add these name types
                            csvParty.getNames(), // from this party
                            dbParty.getNames(), // into this party
                           dbParty.getId()) // using this party id
     );

    csvParty.setProperties(
      mergeProperties(
                      partyPropTypeSet,  // Add these prop types
                      csvParty.getProperties(), // from this party
                      dbParty.getProperties())); // into this party

    return csvParty;
  }


} // class BulkLoadParserOrganization
