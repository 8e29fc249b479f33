/*
 * Loads batches of CSV rows that describe individuals into the party tables. Rows whose external
 * party id is new are inserted, and parties that already exist are updated. initialize must run
 * first: it records the connection, the column-name-to-index map and the error-file prefix, then
 * resolves the stereotype ids the later steps need. processRowSet splits each batch into new rows
 * and existing rows. Existing rows are those matched through the reference-key lookup, plus
 * repeats of an external id within the batch. New rows are bulk-inserted through processNew, and
 * existing ones are updated one party at a time through processExisting, which builds a Party with
 * makeParty and merges it with the stored one in reconcileParties. All work for a batch is
 * committed together; on any exception the connection is rolled back and terminate closes the
 * prepared statements.
 */
package com.ibm.fci.bulk_load.parsers;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.dao.bulk_load.BulkDAOBase;
import com.ibm.fci.dao.bulk_load.BulkDAOException;
import com.ibm.fci.dao.bulk_load.CitizenshipBulkInsertDAO;
import com.ibm.fci.dao.bulk_load.ContactPointBulkInsertDAO;
import com.ibm.fci.dao.bulk_load.ContactPointBulkInsertDAO.ContactPointColumnEnumx;
import com.ibm.fci.dao.bulk_load.IdentificationBulkInsertDAO;
import com.ibm.fci.dao.bulk_load.IndividualBulkInsertDAO;
import com.ibm.fci.dao.bulk_load.NationalityBulkInsertDAO;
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
import com.ibm.fci.dao.party.pojo.Citizenships;
import com.ibm.fci.dao.party.pojo.ContactPoints;
import com.ibm.fci.dao.party.pojo.Identification;
import com.ibm.fci.dao.party.pojo.Identifications;
import com.ibm.fci.dao.party.pojo.Individual;
import com.ibm.fci.dao.party.pojo.Names;
import com.ibm.fci.dao.party.pojo.Nationalities;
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
 * Individual-party parser plugged into the bulk-load framework through the initialize,
 * processRowSet and terminate overrides. The connection, prepared statements and resolved
 * stereotype ids live in instance fields that initialize fills and every batch reuses.
 */
public final class BulkLoadParserIndividual extends BulkLoadParserBase {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

	private static final String CLS = BulkLoadParserIndividual.class.getName();

	private static final String PKG = BulkLoadParserIndividual.class.getPackage().getName();

	/**
	 * One logger per package name, shared with the other parsers in this package.
	 */
	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);

	/**
	 * Connection saved by initialize. processNew and processExisting use this field, whereas
	 * processRowSet commits and rolls back the connection passed to it, so callers must pass the
	 * same connection to both for the inserts to fall inside the committed transaction.
	 */
	private Connection conn = null;
	/**
	 * Insert statements are prepared by processNew for each non-empty batch and closed after
	 * commit in processRowSet, or by terminate on failure. The fields are never reset to null, so
	 * terminate may close an already closed statement, which JDBC treats as having no effect.
	 */
	private PreparedStatement psInsertParty = null;
	private PreparedStatement psInsertContactPoint = null;
	private PreparedStatement psInsertPartyName = null;
	private PreparedStatement psInsertReferenceKey = null;
	/**
	 * Prepared in processRowSet with a size that depends on the batch row count, so it is rebuilt
	 * for every batch and closed right after the lookup.
	 */
	private PreparedStatement psPullExistReferenceKey = null;
	private PreparedStatement psInsertIndividual = null;
	private PreparedStatement psInsertIdentification = null;
	private PreparedStatement psInsertNationality = null;
	private PreparedStatement psInsertCitizenship = null;
	private PreparedStatement psInsertPartyProperty = null;
	private PreparedStatement psInsertStreetAddress = null;
	/**
	 * Each address kind uses its own street-address statement, plus another one for the copy that
	 * backs its spatial location; all six are prepared the same way in processNew.
	 */
	private PreparedStatement psInsertStreetAddressWork = null;
	private PreparedStatement psInsertStreetAddressAlt = null;
	private PreparedStatement psInsertStreetAddressSpatial = null;
	private PreparedStatement psInsertStreetAddressWorkSpatial = null;
	private PreparedStatement psInsertStreetAddressAltSpatial = null;
	private PreparedStatement psInsertPartyAddressRef = null;
	private PreparedStatement psInsertSpatialLocation = null;

	/**
	 * Maps a CSV header name to its position in each String[] row. A name absent from the map
	 * yields null from get; that null is passed straight on to the DAO calls, and for
	 * EXTERNAL_PARTY_ID it throws NullPointerException in the duplicate check.
	 */
	private HashMap<String, Integer> mapColNameToCsvRowIndex = null;
	/**
	 * Per contact-point type, a one-entry map from the TEXT column to the CSV index of that type's
	 * column; built by mapFields and handed to insertContactPointByType.
	 */
	private HashMap<ContactPointColumnEnumx, Integer> mapContactPointPrimary = null;
	private HashMap<ContactPointColumnEnumx, Integer> mapcontactPointTypeAlternate = null;
	private HashMap<ContactPointColumnEnumx, Integer> mapcontactPointTypePhone = null;
	private HashMap<ContactPointColumnEnumx, Integer> mapcontactPointTypeWork = null;
	private HashMap<ContactPointColumnEnumx, Integer> mapcontactPointTypeCell = null;
	/**
	 * Must run after mapColNameToCsvRowIndex is set, since each map reads its index from it; a CSV
	 * column missing from the header leaves null stored under TEXT.
	 */
	private void mapFields() {

		mapContactPointPrimary = new HashMap<ContactPointColumnEnumx, Integer>();
		mapContactPointPrimary.put(ContactPointColumnEnumx.TEXT, mapColNameToCsvRowIndex.get(CSVCOLNAME_CP_PRIMARY));

		mapcontactPointTypeAlternate = new HashMap<ContactPointColumnEnumx, Integer>();
		mapcontactPointTypeAlternate.put(ContactPointColumnEnumx.TEXT,
				mapColNameToCsvRowIndex.get(CSVCOLNAME_CP_ALTERNATE));

		mapcontactPointTypePhone = new HashMap<ContactPointColumnEnumx, Integer>();
		mapcontactPointTypePhone.put(ContactPointColumnEnumx.TEXT,
				mapColNameToCsvRowIndex.get(CSVCOLNAME_CP_HOME_PHONE));

		mapcontactPointTypeWork = new HashMap<ContactPointColumnEnumx, Integer>();
		mapcontactPointTypeWork.put(ContactPointColumnEnumx.TEXT,
				mapColNameToCsvRowIndex.get(CSVCOLNAME_CP_WORK_PHONE));

		mapcontactPointTypeCell = new HashMap<ContactPointColumnEnumx, Integer>();
		mapcontactPointTypeCell.put(ContactPointColumnEnumx.TEXT,
				mapColNameToCsvRowIndex.get(CSVCOLNAME_CP_CELL_PHONE));

	}

	/**
	 * Stereotype ids resolved by setStereoTypes during initialize and reused for every batch.
	 */
	private Long stereotypeContactPointTypePrimary = null;
	private Long stereotypeContactPointTypeAlternate = null;
	private Long stereotypeContactPointTypePhone = null;
	private Long stereotypeContactPointTypeWork = null;
	private Long stereotypeContactPointTypeCell = null;
	private Long stereotypeObjectTypeParty = null;
	/**
	 * Static, so the geography stereotype table is loaded by the first initialize only and shared
	 * by every later instance in the same class loader.
	 */
	private static HashMap<String, Long> mapStereotypeGeography = null;
	/**
	 * Passed to the party insert as default column values. IS_INDIVIDUAL is fixed to "1",
	 * alongside the -1 given for the IS_INDIVID column index and in line with makeParty and
	 * reconcileParties, which also mark the party as an individual.
	 */
	private static final Map<String, String> mapPartyDefaultValues;
	static {
		HashMap<String, String> tmpMap = new HashMap<String, String>();
		tmpMap.put("IS_INDIVIDUAL", "1");
		mapPartyDefaultValues = Collections.unmodifiableMap(tmpMap);
	}

	/**
	 * Resolves the contact-point type ids used by processNew, and the party object type used by
	 * both the reference-key insert and the existing-row lookup in processRowSet.
	 */
	private void setStereoTypes(Connection conn) throws CFException {
		stereotypeContactPointTypePrimary = getStereotype(conn, StereotypeLookupType.CONTACT_POINT_TYPE, "primary");
		stereotypeContactPointTypeAlternate = getStereotype(conn, StereotypeLookupType.CONTACT_POINT_TYPE, "alternate");
		stereotypeContactPointTypePhone = getStereotype(conn, StereotypeLookupType.CONTACT_POINT_TYPE, "phone");
		stereotypeContactPointTypeWork = getStereotype(conn, StereotypeLookupType.CONTACT_POINT_TYPE, "work");
		stereotypeContactPointTypeCell = getStereotype(conn, StereotypeLookupType.CONTACT_POINT_TYPE, "cell");
		stereotypeObjectTypeParty = getStereotype(conn, StereotypeLookupType.OBJECT_TYPE, "party");
		// Loaded only while the static map is still null, so repeated initialize calls skip the
		// table read.
		if (mapStereotypeGeography == null) {
			mapStereotypeGeography = BulkDAOBase.loadStereoTypeTableThrowOnFailure(conn, StereotypeLookupType.GEOGRAPHY);
		}

	}

	/**
	 * @param listExisting
	 * @return List of rows where was known party but couldn't update
	 * @throws CFException
	 */
	private List<String[]> processExisting(List<String[]> listExisting, List<Long> listObjId) throws CFException {
		final String method = "processExisting";
		List<String[]> retList = new ArrayList<String[]>();

		// A null or empty list returns no failures before listObjId is read.
		if (listExisting == null || listExisting.size() == 0) {
			return retList;
		}

		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, method, new Object[] { listExisting.size(), listObjId.size() });
		}
		ULocale ulocale = null;

		// listObjId and listExisting are paired by index: idx selects both the stored party id and
		// its CSV row, so the caller must keep the two lists the same length and in the same
		// order.
		for (int idx = 0; idx < listObjId.size(); idx++) {
			Party dbParty = null;
			try {
				// Loads the stored party. A DAOException here marks only this row as failed and
				// moves on, so the rest of the batch still proceeds.
				dbParty = PartyDAO.get(conn, ulocale, listObjId.get(idx), true);
			} catch (DAOException daoe) {
				_logger.logp(Level.SEVERE, CLS, method, "DAOException loading party " + listObjId.get(idx) + ", msg="
						+ daoe.getLocalizedMessage());
				retList.add(listExisting.get(idx));
				continue;
			}
			// makeParty runs outside the try blocks, so a CFException it throws leaves
			// processExisting and aborts the whole batch instead of failing one row.
			Party csvParty = makeParty(listObjId.get(idx), listExisting.get(idx), mapColNameToCsvRowIndex);

			Party newParty;
			try {
				// Merge and write share one try, so a merge conflict (for example more than one
				// stored SSN) or a write error records the row as failed and the loop continues.
				newParty = reconcileParties(csvParty, dbParty);
				PartyDAO.insertOrUpdate(conn, ulocale, newParty);
			} catch (CFException | DAOException | DAOInputException e) {
				_logger.logp(Level.SEVERE, CLS, method, e.getClass().getName() + ", msg=" + e.getLocalizedMessage());
				retList.add(listExisting.get(idx));
			}

		}

		if (_logger.isLoggable(Level.FINE)) {
			_logger.logp(Level.FINE, CLS, PKG, method,
					"RowsUpdated= " + listExisting.size() + ", failedUpdateCount=" + retList.size());
		}
		return retList;
	}

	/**
	 * Bulk-inserts every row of rowList as a new individual and returns the generated party ids,
	 * which processRowSet reads by row position. Every later insert takes partyIds to attach its
	 * child rows, so the PARTY insert must stay first.
	 */
	private List<Long> processNew(List<String[]> rowList) throws BulkDAOException, CFException {
		final String method = "processNew";
		// An empty batch returns an empty list before any statement is prepared, so the statement
		// fields keep whatever they held.
		if (rowList.size() == 0) {
			if (_logger.isLoggable(Level.FINER)) {
				_logger.exiting(CLS, method, "Empty rowList");
			}
			return new ArrayList<Long>();
		}

		// Statements are prepared anew on every call; processRowSet closes them after commit.
		psInsertParty = PartyBulkInsertDAO.getPreparedStatement(conn);
		psInsertContactPoint = ContactPointBulkInsertDAO.getPreparedStatement(conn);
		psInsertPartyName = PartyNameBulkInsertDAO.getPreparedStatement(conn);
		psInsertReferenceKey = ReferenceKeyBulkInsertDAO.getPreparedStatement(conn);
		psInsertIndividual = IndividualBulkInsertDAO.getPreparedStatement(conn);
		psInsertIdentification = IdentificationBulkInsertDAO.getPreparedStatement(conn);
		psInsertNationality = NationalityBulkInsertDAO.getPreparedStatement(conn);
		psInsertCitizenship = CitizenshipBulkInsertDAO.getPreparedStatement(conn);
		psInsertPartyProperty = PartyPropertyBulkInsertDAO.getPreparedStatement(conn);

		psInsertStreetAddress = StreetAddressBulkInsertDAO.getPreparedStatement(conn);
		psInsertStreetAddressWork = StreetAddressBulkInsertDAO.getPreparedStatement(conn);
		psInsertStreetAddressAlt = StreetAddressBulkInsertDAO.getPreparedStatement(conn);

		psInsertStreetAddressSpatial = StreetAddressBulkInsertDAO.getPreparedStatement(conn);
		psInsertStreetAddressWorkSpatial = StreetAddressBulkInsertDAO.getPreparedStatement(conn);
		psInsertStreetAddressAltSpatial = StreetAddressBulkInsertDAO.getPreparedStatement(conn);

		psInsertPartyAddressRef = PartyAddressRefBulkInsertDAO.getPreparedStatement(conn);
		psInsertSpatialLocation = SpatialLocationBulkInsertDAO.getPreparedStatement(conn);

		// insert rows into PARTY, need partyids for adding to REFERENCE_KEY table
		List<Long> partyIds = new ArrayList<Long>();
		// Inserts the PARTY rows and collects their generated keys. Each -1 fills a column-index
		// slot for a column this CSV does not supply, and mapPartyDefaultValues provides
		// IS_INDIVIDUAL.
		partyIds = PartyBulkInsertDAO.insertPartyReturnKeys(psInsertParty, rowList,

				-1, // GET @@IDENTITY
				-1,
				mapColNameToCsvRowIndex.get(CSVCOLNAME_REVIEW_TIMESTAMP), mapColNameToCsvRowIndex.get(CSVCOLNAME_END_TIMESTAMP),

				-1, // IS_INCORP
				-1, // IS_INDIVID
				mapColNameToCsvRowIndex.get(CSVCOLNAME_PRIOR_SAR_COUNT),
				-1, // TXN_ALRT_COUNT
				-1, // BANK_REF_RECVD
				mapColNameToCsvRowIndex.get(CSVCOLNAME_LAW_ENF_ALERT_CNT),
				-1,
				mapColNameToCsvRowIndex.get(CSVCOLNAME_GEOGRAPHY),
				-1,

		mapPartyDefaultValues);

		// Insert REFERENCE_KEY
		ReferenceKeyBulkInsertDAO.insertReferenceKeyByObjectType(psInsertReferenceKey, rowList, partyIds,
				mapColNameToCsvRowIndex.get(CSVCOLNAME_EXTERNAL_PARTY_ID),
				mapColNameToCsvRowIndex.get(CSVCOLNAME_REMOTE_SYSTEM_ID), stereotypeObjectTypeParty);

		// CONTACT_POINT
		ContactPointBulkInsertDAO.insertContactPointByType(psInsertContactPoint, rowList, partyIds,
				mapContactPointPrimary, stereotypeContactPointTypePrimary);
		// All five contact-point types share one statement; each call reads the column named in
		// its map and passes the matching stereotype id.
		ContactPointBulkInsertDAO.insertContactPointByType(psInsertContactPoint, rowList, partyIds,
				mapcontactPointTypeAlternate, stereotypeContactPointTypeAlternate);
		ContactPointBulkInsertDAO.insertContactPointByType(psInsertContactPoint, rowList, partyIds,
				mapcontactPointTypeCell, stereotypeContactPointTypeCell);
		ContactPointBulkInsertDAO.insertContactPointByType(psInsertContactPoint, rowList, partyIds,
				mapcontactPointTypeWork, stereotypeContactPointTypeWork);
		ContactPointBulkInsertDAO.insertContactPointByType(psInsertContactPoint, rowList, partyIds,
				mapcontactPointTypePhone, stereotypeContactPointTypePhone);

		// One call per name type, each with its own CSV column and a party-name stereotype looked
		// up on the connection at call time, so these lookups run once per batch rather than once
		// per initialize.
		PartyNameBulkInsertDAO.insertPartyNameByType(psInsertPartyName, rowList, partyIds,
				mapColNameToCsvRowIndex.get(CSVCOLNAME_LAST_NAME),
				getStereotype(conn, StereotypeLookupType.PARTY_NAME_TYPE, "family"));

		PartyNameBulkInsertDAO.insertPartyNameByType(psInsertPartyName, rowList, partyIds,
				mapColNameToCsvRowIndex.get(CSVCOLNAME_FIRST_NAME),
				getStereotype(conn, StereotypeLookupType.PARTY_NAME_TYPE, "givenname"));

		PartyNameBulkInsertDAO.insertPartyNameByType(psInsertPartyName, rowList, partyIds,
				mapColNameToCsvRowIndex.get(CSVCOLNAME_ALIAS_NAME),
				getStereotype(conn, StereotypeLookupType.PARTY_NAME_TYPE, "alias"));

		PartyNameBulkInsertDAO.insertPartyNameByType(psInsertPartyName, rowList, partyIds,
				mapColNameToCsvRowIndex.get(CSVCOLNAME_LEGAL_NAME),
				getStereotype(conn, StereotypeLookupType.PARTY_NAME_TYPE, "legal"));

		PartyNameBulkInsertDAO.insertPartyNameByType(psInsertPartyName, rowList, partyIds,
				mapColNameToCsvRowIndex.get(CSVCOLNAME_MIDDLE_NAME),
				getStereotype(conn, StereotypeLookupType.PARTY_NAME_TYPE, "middle"));

		PartyNameBulkInsertDAO.insertPartyNameByType(psInsertPartyName, rowList, partyIds,
				mapColNameToCsvRowIndex.get(CSVCOLNAME_MAIDEN_NAME),
				getStereotype(conn, StereotypeLookupType.PARTY_NAME_TYPE, "maiden"));

		PartyNameBulkInsertDAO.insertPartyNameByType(psInsertPartyName, rowList, partyIds,
				mapColNameToCsvRowIndex.get(CSVCOLNAME_POSITION_NAME),
				getStereotype(conn, StereotypeLookupType.PARTY_NAME_TYPE, "position"));

		// The SSN column is stored as an identification of the ssn type resolved in
		// prepareStatements.
		IdentificationBulkInsertDAO.insertIdentification(psInsertIdentification, rowList, partyIds,
				mapColNameToCsvRowIndex.get(CSVCOLNAME_SSN), ssnTypeId);

		// INDIVIDUAL
		IndividualBulkInsertDAO.insertIndividual(psInsertIndividual, rowList, partyIds,

				mapColNameToCsvRowIndex.get(CSVCOLNAME_BIRTH_DATE), mapColNameToCsvRowIndex.get(CSVCOLNAME_DEATH_DATE),
				-1, // BIRTH_COUNTRY
				mapColNameToCsvRowIndex.get(CSVCOLNAME_MARITAL_STATUS), mapColNameToCsvRowIndex.get(CSVCOLNAME_GENDER),
				-1, // LANGUAGE
				-1, // OCCUPATION
				-1, // BIRTH_CITY
				-1, // BIRTH_STATE
				-1); // INCOME, NET_WORTH, CREDIT_SCORE, EMPLOYER

		// Nationality and citizenship each come from a single CSV column.
		NationalityBulkInsertDAO.insertIndividualNationality(psInsertNationality, rowList, partyIds,
				mapColNameToCsvRowIndex.get(CSVCOLNAME_NATIONALITY));

		CitizenshipBulkInsertDAO.insertCitizenship(psInsertCitizenship, rowList, partyIds,
				mapColNameToCsvRowIndex.get(CSVCOLNAME_CITIZENSHIP));

		// PROPERTY
		PartyPropertyBulkInsertDAO.insertPartyPropertyKnownStereotypeAndForm(psInsertPartyProperty, rowList, partyIds,
				mapColNameToCsvRowIndex.get(CSVCOLNAME_ENTRY_TIMESTAMP), partyPropertyTypeEntryTimeStamp, "datetime",
				CSVCOLNAME_ENTRY_TIMESTAMP);

		// The form string passed with each property (datetime, boolean, string) matches the one
		// makeParty uses for the same property, so inserts and updates describe each value the
		// same way.
		PartyPropertyBulkInsertDAO.insertPartyPropertyKnownStereotypeAndForm(psInsertPartyProperty, rowList, partyIds,
				mapColNameToCsvRowIndex.get(CSVCOLNAME_PAST_SUSPECTED_FRAUD), partyPropertyTypePastSuspectedFraud,
				"boolean", CSVCOLNAME_PAST_SUSPECTED_FRAUD);

		PartyPropertyBulkInsertDAO.insertPartyPropertyKnownStereotypeAndForm(psInsertPartyProperty, rowList, partyIds,
				mapColNameToCsvRowIndex.get(CSVCOLNAME_PAST_CONFIRMED_FRAUD), partyPropertyTypePastConfirmedFraud,
				"boolean", CSVCOLNAME_PAST_CONFIRMED_FRAUD);

		PartyPropertyBulkInsertDAO.insertPartyPropertyKnownStereotypeAndForm(psInsertPartyProperty, rowList, partyIds,
				mapColNameToCsvRowIndex.get(CSVCOLNAME_LINE_OF_BUSINESS), partyPropertyTypeLob, "string",
				CSVCOLNAME_LINE_OF_BUSINESS);

		PartyPropertyBulkInsertDAO.insertPartyPropertyKnownStereotypeAndForm(psInsertPartyProperty, rowList, partyIds,
				mapColNameToCsvRowIndex.get(CSVCOLNAME_DIVISION), partyPropertyTypeDivision, "string",
				CSVCOLNAME_DIVISION);

		// HOME_ COUNTRY, HOME_STREET, HOME_CITY, HOME_POSTCODE
		List<Long> listHomeStreetAddr = StreetAddressBulkInsertDAO.insertStreetAddressReturnKeys(psInsertStreetAddress, rowList,
				-1, // ID
				-1, // ADDR_NAME
				mapColNameToCsvRowIndex.get(CSVCOLNAME_HOME_ADDR_LINE1),
				mapColNameToCsvRowIndex.get(CSVCOLNAME_HOME_ADDR_LINE2),
				-1, // line3
				mapColNameToCsvRowIndex.get(CSVCOLNAME_HOME_ADDR_CITY), mapColNameToCsvRowIndex.get(CSVCOLNAME_HOME_ADDR_CODE),
				mapColNameToCsvRowIndex.get(CSVCOLNAME_HOME_ADDR_COUNTY), mapColNameToCsvRowIndex.get(CSVCOLNAME_HOME_ADDR_STATE),
				mapColNameToCsvRowIndex.get(CSVCOLNAME_HOME_ADDR_COUNTRY));

		// Links each party to the street-address keys just returned for the home columns, under
		// the home address type; name, begin, end and residence columns are not supplied.
		PartyAddressRefBulkInsertDAO.insertPartyAddressRefByType(psInsertPartyAddressRef, rowList, partyIds, listHomeStreetAddr,
				getStereotype(conn, StereotypeLookupType.ADDRESS_TYPE, "home"),

				-1, // ADDR_NAME
				-1, // BEGIN_TIMESTAMP
				-1, // END_TIMESTAMP
				-1 // RESIDENCE_FROM
		);

		// The home columns are inserted a second time through a separate statement. The keys from
		// this second insert overwrite listHomeStreetAddr and are the ones the spatial location
		// below refers to, while the party address reference keeps the first set.
		listHomeStreetAddr = StreetAddressBulkInsertDAO.insertStreetAddressReturnKeys(psInsertStreetAddressSpatial, rowList, -1, // ID
				-1, // ADDR_NAME
				mapColNameToCsvRowIndex.get(CSVCOLNAME_HOME_ADDR_LINE1), mapColNameToCsvRowIndex.get(CSVCOLNAME_HOME_ADDR_LINE2),
				-1, // line3
				mapColNameToCsvRowIndex.get(CSVCOLNAME_HOME_ADDR_CITY), mapColNameToCsvRowIndex.get(CSVCOLNAME_HOME_ADDR_CODE),
				mapColNameToCsvRowIndex.get(CSVCOLNAME_HOME_ADDR_COUNTY), mapColNameToCsvRowIndex.get(CSVCOLNAME_HOME_ADDR_STATE),
				mapColNameToCsvRowIndex.get(CSVCOLNAME_HOME_ADDR_COUNTRY));

		// The spatial location takes the HOME_ADDRESS_LAT and HOME_ADDRESS_LONG columns, the party
		// object type and the current location type id; null is passed for the geoJson argument.
		SpatialLocationBulkInsertDAO.insertSpatialLocation(psInsertSpatialLocation, rowList, partyIds, listHomeStreetAddr, mapColNameToCsvRowIndex.get(CSVCOLNAME_HOME_ADDR_LAT),
				mapColNameToCsvRowIndex.get(CSVCOLNAME_HOME_ADDR_LONG),
				getStereotype(conn, StereotypeLookupType.OBJECT_TYPE, "party"), spatialLocationTypeId, null
				/* geoJson */);

		// WORK_COUNTRY, WORK_STREET, WORK_CITY, WORK_POSTCODE,
		List<Long> listWorkStreetAddr = StreetAddressBulkInsertDAO.insertStreetAddressReturnKeys(psInsertStreetAddressWork, rowList, -1, // ID
				-1, // ADDR_NAME
				mapColNameToCsvRowIndex.get(CSVCOLNAME_WORK_ADDR_LINE1),
				mapColNameToCsvRowIndex.get(CSVCOLNAME_WORK_ADDR_LINE2),
				-1, // line3
				mapColNameToCsvRowIndex.get(CSVCOLNAME_WORK_ADDR_CITY), mapColNameToCsvRowIndex.get(CSVCOLNAME_WORK_ADDR_CODE),
				mapColNameToCsvRowIndex.get(CSVCOLNAME_WORK_ADDR_COUNTY), mapColNameToCsvRowIndex.get(CSVCOLNAME_WORK_ADDR_STATE),
				mapColNameToCsvRowIndex.get(CSVCOLNAME_WORK_ADDR_COUNTRY));

		// Same two-step pattern as home: the first set of work-address keys feeds the party
		// address reference.
		PartyAddressRefBulkInsertDAO.insertPartyAddressRefByType(psInsertPartyAddressRef, rowList, partyIds, listWorkStreetAddr,
				getStereotype(conn, StereotypeLookupType.ADDRESS_TYPE, "work"), -1, // ADDR_NAME
				-1, // BEGIN_TIMESTAMP
				-1, // END_TIMESTAMP
				-1 // RESIDENCE_FROM
		);

		// Second work-address insert, whose keys replace listWorkStreetAddr for the spatial
		// location below.
		listWorkStreetAddr = StreetAddressBulkInsertDAO.insertStreetAddressReturnKeys(psInsertStreetAddressWorkSpatial, rowList, -1, // ID
				-1, // ADDR_NAME
				mapColNameToCsvRowIndex.get(CSVCOLNAME_WORK_ADDR_LINE1), mapColNameToCsvRowIndex.get(CSVCOLNAME_WORK_ADDR_LINE2),
				-1, // line3
				mapColNameToCsvRowIndex.get(CSVCOLNAME_WORK_ADDR_CITY), mapColNameToCsvRowIndex.get(CSVCOLNAME_WORK_ADDR_CODE),
				mapColNameToCsvRowIndex.get(CSVCOLNAME_WORK_ADDR_COUNTY), mapColNameToCsvRowIndex.get(CSVCOLNAME_WORK_ADDR_STATE),
				mapColNameToCsvRowIndex.get(CSVCOLNAME_WORK_ADDR_COUNTRY));

		SpatialLocationBulkInsertDAO.insertSpatialLocation(psInsertSpatialLocation, rowList, partyIds, listWorkStreetAddr, mapColNameToCsvRowIndex.get(CSVCOLNAME_WORK_ADDR_LAT),
				mapColNameToCsvRowIndex.get(CSVCOLNAME_WORK_ADDR_LONG),
				getStereotype(conn, StereotypeLookupType.OBJECT_TYPE, "party"), spatialLocationTypeId, null
				/* geoJson */);

		// ALT_COUNTRY, ALT_STREET, ALT_CITY, ALT_POSTCODE
		List<Long> listAltStreetAddr = StreetAddressBulkInsertDAO.insertStreetAddressReturnKeys(psInsertStreetAddressAlt, rowList, -1, // ID
				-1, // ADDR_NAME
				mapColNameToCsvRowIndex.get(CSVCOLNAME_ALT_ADDR_LINE1),
				mapColNameToCsvRowIndex.get(CSVCOLNAME_ALT_ADDR_LINE2),
				-1, // line3
				mapColNameToCsvRowIndex.get(CSVCOLNAME_ALT_ADDR_CITY), mapColNameToCsvRowIndex.get(CSVCOLNAME_ALT_ADDR_CODE),
				mapColNameToCsvRowIndex.get(CSVCOLNAME_ALT_ADDR_COUNTY), mapColNameToCsvRowIndex.get(CSVCOLNAME_ALT_ADDR_STATE),
				mapColNameToCsvRowIndex.get(CSVCOLNAME_ALT_ADDR_COUNTRY));

		// Unlike home and work, the alternate address reference also takes the
		// ALTERNATE_ADDRESS_NAME column as its address name.
		PartyAddressRefBulkInsertDAO.insertPartyAddressRefByType(psInsertPartyAddressRef, rowList, partyIds, listAltStreetAddr,
				getStereotype(conn, StereotypeLookupType.ADDRESS_TYPE, "alternate"),

				mapColNameToCsvRowIndex.get(CSVCOLNAME_ALT_ADDR_NAME), // ADDR_NAME
				-1, // BEGIN_TIMESTAMP
				-1, // END_TIMESTAMP
				-1 // RESIDENCE_FROM
		);

		// Second alternate-address insert; its keys feed the spatial location below.
		listAltStreetAddr = StreetAddressBulkInsertDAO.insertStreetAddressReturnKeys(psInsertStreetAddressAltSpatial, rowList, -1, // ID
				-1, // ADDR_NAME
				mapColNameToCsvRowIndex.get(CSVCOLNAME_ALT_ADDR_LINE1), mapColNameToCsvRowIndex.get(CSVCOLNAME_ALT_ADDR_LINE2),
				-1, // line3
				mapColNameToCsvRowIndex.get(CSVCOLNAME_ALT_ADDR_CITY), mapColNameToCsvRowIndex.get(CSVCOLNAME_ALT_ADDR_CODE),
				mapColNameToCsvRowIndex.get(CSVCOLNAME_ALT_ADDR_COUNTY), mapColNameToCsvRowIndex.get(CSVCOLNAME_ALT_ADDR_STATE),
				mapColNameToCsvRowIndex.get(CSVCOLNAME_ALT_ADDR_COUNTRY));

		SpatialLocationBulkInsertDAO.insertSpatialLocation(psInsertSpatialLocation, rowList, partyIds, listAltStreetAddr, mapColNameToCsvRowIndex.get(CSVCOLNAME_ALT_ADDR_LAT),
				mapColNameToCsvRowIndex.get(CSVCOLNAME_ALT_ADDR_LONG),
				getStereotype(conn, StereotypeLookupType.OBJECT_TYPE, "party"), spatialLocationTypeId, null
				/* geoJson */);
		// Returns only the PARTY keys, in row order; address keys are not returned.
		return partyIds;
	}

	/**
	 * Processes one batch. It finds rows whose party already exists and moves in-batch repeats of
	 * an external party id to the update path, then inserts the rest and updates the existing
	 * ones. Failed updates go to processFailedUpdateRecords, then the batch commits and every
	 * touched party id is queued for analysis. rowList is modified in place, because repeated rows
	 * are removed from it.
	 */
	@Override
	public void processRowSet(Connection conn, List<String[]> rowList, int rowListSize) throws CFException {
		final String method = "processIndividualRowSet";

		if (_logger.isLoggable(Level.FINEST)) {
			_logger.entering(CLS, method, new Object[] { rowListSize, rowList });
		}
		// Declared outside the try so the DAOException handler can list the ids it holds at that
		// point; it stays empty when no new rows were inserted.
		List<Long> partyIds = new ArrayList<Long>();

		// Starts true and is cleared only as the last step of the try, so any exception, checked
		// or not, makes the finally block roll back and call terminate.
		boolean aborted = true;
		try {

			// The lookup statement is built for rowList.size() keys, so it must be prepared per
			// batch.
			psPullExistReferenceKey = ReferenceKeyBulkInsertDAO.getPreparedStatementPullExist(conn, rowList.size());

			ArrayList<Long> listChangePartyId = new ArrayList<Long>();
			ArrayList<String[]> listExisting = new ArrayList<String[]>();
			// Fills listChangePartyId and listExisting, which processExisting later consumes by
			// pairing them index for index.
			ReferenceKeyBulkInsertDAO.extractExistingFromRowList(psPullExistReferenceKey, rowList, mapColNameToCsvRowIndex.get(CSVCOLNAME_EXTERNAL_PARTY_ID),
					mapColNameToCsvRowIndex.get(CSVCOLNAME_REMOTE_SYSTEM_ID), stereotypeObjectTypeParty,
					listChangePartyId, listExisting);

			// Closed as soon as the lookup is done; terminate closes it again only on failure.
			psPullExistReferenceKey.close();

			// check for duplicate rows
			final HashSet<String> setDetectDups = new HashSet<String>();
			// Records, for each external party id, its position in rowList after earlier repeats
			// were removed, which is also its position in the partyIds list that processNew
			// returns.
			final HashMap<String, Integer> mapFirstIdx = new HashMap<String, Integer>();
			final ArrayList<Integer> listDupFirstIdx = new ArrayList<Integer>();
			// Always zero, so row positions are used as they are.
			final int offset = 0;
			int idx;
			// Example: external ids A, B, A, C. A and B are recorded at 0 and 1. The second A is
			// moved to listExisting with first index 0 and removed, and idx steps back so that C,
			// now at position 2, is not skipped. rowList ends as A, B, C.
			for (idx = 0; idx < rowList.size(); idx++) {
				// Repeats are detected on EXTERNAL_PARTY_ID alone; the remote system id column is
				// not part of the key.
				final String extPartyId = rowList.get(idx)[offset + mapColNameToCsvRowIndex.get(CSVCOLNAME_EXTERNAL_PARTY_ID).intValue()];
				if (!setDetectDups.add(extPartyId)) {
					listDupFirstIdx.add(mapFirstIdx.get(extPartyId));
					listExisting.add(rowList.get(idx + offset));
					rowList.remove(idx + offset);
					idx--;
				} else {
					mapFirstIdx.put(extPartyId, idx + offset);
				}
			}

			// When every row was already stored or a repeat, nothing is inserted and partyIds
			// stays empty.
			if (rowList.size() > 0)
				partyIds = processNew(rowList);
			// Must follow processNew because the ids do not exist before it. Each repeat gets the
			// id just generated for its first occurrence, appended in the same order its row was
			// added to listExisting, which keeps the two lists aligned. In the example, the second
			// A gets partyIds.get(0).
			for (Integer firstIdx : listDupFirstIdx)
				listChangePartyId.add(partyIds.get(firstIdx.intValue()));

			// UPDATE existing
			if (listExisting.size() > 0) {
				// Runs the updates for stored parties and repeats; each row that could not be
				// updated comes back in listFailedUpdate.
				List<String[]> listFailedUpdate = processExisting(listExisting, listChangePartyId);

				if (listFailedUpdate.size() > 0) {
					// Failed rows do not abort the batch. They go to processFailedUpdateRecords
					// with the error-file prefix and set the inherited atLeastOneRecordFailed
					// flag, while the successful inserts and updates are still committed.
					processFailedUpdateRecords(listFailedUpdate, errFilePrefix);
					atLeastOneRecordFailed = true;
				}
			}

			// Single commit for the whole batch, covering inserts and updates made on the conn
			// field, so the parameter must be that same connection.
			conn.commit();

			// Statements are closed here only on success; on failure terminate closes them.
			DBManager.close(psInsertParty);
			DBManager.close(psInsertContactPoint);
			DBManager.close(psInsertPartyName);
			DBManager.close(psInsertReferenceKey);
			DBManager.close(psInsertIndividual);
			DBManager.close(psInsertIdentification);
			DBManager.close(psInsertNationality);
			DBManager.close(psInsertCitizenship);
			DBManager.close(psInsertPartyProperty);
			DBManager.close(psInsertStreetAddress);
			DBManager.close(psInsertStreetAddressWork);
			DBManager.close(psInsertStreetAddressAlt);
			DBManager.close(psInsertStreetAddressSpatial);
			DBManager.close(psInsertStreetAddressWorkSpatial);
			DBManager.close(psInsertStreetAddressAltSpatial);

			DBManager.close(psInsertPartyAddressRef);
			DBManager.close(psInsertSpatialLocation);
			// New and updated party ids are both queued after the commit. Because aborted is
			// cleared only after these calls, an exception from them still runs the rollback and
			// terminate in finally even though the commit has already happened.
			NotifyDAO.putObjectIdsToAnalysisReqQueue(partyIds, ObjectType.PARTY);
			NotifyDAO.putObjectIdsToAnalysisReqQueue(listChangePartyId, ObjectType.PARTY);
			aborted = false;
		} catch (BulkDAOException e) {
			// The row number comes from the bulk DAO and is zero-based within the rows it was
			// given, which after removal of repeats can differ from the position in the original
			// batch.
			String errMsg = "BulkDAOException on row " + e.zeroBasedRowInError + ", msg=" + e.detailMessage;
			_logger.logp(Level.SEVERE, CLS, method, errMsg);
			CFException cfe = new CFException(CFReason.BL_BULK_DAO_ERR, new Object[] { errMsg });
			throw cfe.log(_logger, CLS, method);
		}

		catch (DAOException e) {
			_logger.logp(Level.SEVERE, CLS, method, "DAOException, msg=" + e.getLocalizedMessage());

			// Lists the ids processNew returned, if any, to help trace partially inserted parties
			// before finally rolls back.
			StringBuilder sb = new StringBuilder("PartyIds that failed to insert were= ");
			for (Long partyId : partyIds) {
				sb.append(partyId);
				sb.append(" ");
			}

			_logger.logp(Level.SEVERE, CLS, method, sb.toString());
			throw new CFException(CFReason.BL_DAO_ERR, new Object[] { e.getLocalizedMessage() });
		} catch (SQLException e) {
			// SQL failures, including those from commit or from closing the lookup statement, are
			// rethrown as BL_SQL_ERR.
			dumpSqlExceptions(_logger, CLS, method, e);

			throw new CFException(CFReason.BL_SQL_ERR, new Object[] { e.getLocalizedMessage() });

		} finally {
			// Rollback errors are only printed, so terminate still runs and the original exception
			// keeps propagating.
			if (aborted) {
				try {
					conn.rollback();
				} catch (SQLException sqle) {
					sqle.printStackTrace();
				}
				terminate(conn);
			}
		}
	}

	/**
	 * Stereotype ids resolved in prepareStatements and passed to the property, spatial-location
	 * and identification inserts in processNew.
	 */
	private Long partyPropertyTypeDivision = null;
	private Long partyPropertyTypeEntryTimeStamp = null;
	private Long partyPropertyTypePastSuspectedFraud = null;
	private Long partyPropertyTypePastConfirmedFraud = null;
	private Long partyPropertyTypeLob = null;
	private Long spatialLocationTypeId = null;
	private Long ssnTypeId = null;

	/**
	 * Prepares no JDBC statements: it resolves the property, spatial-location and SSN
	 * identification stereotype ids, and rejects a null connection with BL_INTERNAL_ERR.
	 */
	private void prepareStatements(Connection conn) throws CFException {
		if (conn == null) {
			throw new CFException(CFReason.BL_INTERNAL_ERR,
					new Object[] { "Logic Error. Initialize connection before preparing statements..." });
		}
		partyPropertyTypeDivision = getStereotype(conn, StereotypeLookupType.PARTY_PROPERTY_TYPE,
				"division");
		partyPropertyTypeEntryTimeStamp = getStereotype(conn, StereotypeLookupType.PARTY_PROPERTY_TYPE,
				"entry_timestamp");
		partyPropertyTypePastSuspectedFraud = getStereotype(conn, StereotypeLookupType.PARTY_PROPERTY_TYPE,
				"past_suspected_fraud");
		partyPropertyTypePastConfirmedFraud = getStereotype(conn, StereotypeLookupType.PARTY_PROPERTY_TYPE,
				"past_confirmed_fraud");
		partyPropertyTypeLob = getStereotype(conn, StereotypeLookupType.PARTY_PROPERTY_TYPE,
				"lob");

		// The spatial location type is the one named current, matching the type makeParty sets on
		// each SpatialLocation.
		spatialLocationTypeId = getStereotype(conn, StereotypeLookupType.SPATIAL_LOCATION_TYPE, "current");
		ssnTypeId = getStereotype(conn, StereotypeLookupType.IDENTIFICATION_TYPE, "ssn");

	}

	/**
	 * Error-file prefix from initialize, passed with failed update rows to
	 * processFailedUpdateRecords.
	 */
	String errFilePrefix = null;

	/**
	 * Order matters. The fields are stored first because mapFields reads the column map and
	 * prepareStatements checks the connection, and initialize must run before processRowSet, which
	 * depends on all of them.
	 */
	@Override
	public void initialize(Connection conn, HashMap<String, Integer> mapColNameToCsvRowIndex, Properties props,
			String errFilePrefix) throws CFException {

		this.errFilePrefix = errFilePrefix;
		this.conn = conn;
		this.mapColNameToCsvRowIndex = mapColNameToCsvRowIndex;
		mapFields();
		prepareStatements(conn);
		setStereoTypes(conn);

	}

	/**
	 * Closes every non-null statement field, each in its own try so that one failing close does
	 * not stop the rest. SQLExceptions are swallowed, and the conn parameter is not used.
	 */
	@Override
	public void terminate(Connection conn) throws CFException {
		try {
			if (psInsertParty != null)
				psInsertParty.close();
		} catch (SQLException e) {

		}
		try {
			if (psInsertContactPoint != null)
				psInsertContactPoint.close();
		} catch (SQLException e) {

		}
		try {
			if (psInsertPartyName != null)
				psInsertPartyName.close();
		} catch (SQLException e) {

		}
		try {
			if (psInsertReferenceKey != null)
				psInsertReferenceKey.close();
		} catch (SQLException e) {

		}
		// Also covers the reference-key lookup statement, which processRowSet normally closes
		// itself right after use.
		try {
			if (psPullExistReferenceKey != null)
				psPullExistReferenceKey.close();
		} catch (SQLException e) {

		}
		try {
			if (psInsertIndividual != null)
				psInsertIndividual.close();
		} catch (SQLException e) {

		}
		try {
			if (psInsertIdentification != null)
				psInsertIdentification.close();
		} catch (SQLException e) {

		}
		try {
			if (psInsertNationality != null)
				psInsertNationality.close();
		} catch (SQLException e) {

		}
		try {
			if (psInsertCitizenship != null)
				psInsertCitizenship.close();
		} catch (SQLException e) {

		}
		try {
			if (psInsertPartyProperty != null)
				psInsertPartyProperty.close();
		} catch (SQLException e) {

		}
		try {
			if (psInsertStreetAddress != null)
				psInsertStreetAddress.close();
		} catch (SQLException e) {

		}
		try {
			if (psInsertStreetAddressWork != null)
				psInsertStreetAddressWork.close();
		} catch (SQLException e) {

		}
		try {
			if (psInsertStreetAddressAlt != null)
				psInsertStreetAddressAlt.close();
		} catch (SQLException e) {

		}
		try {
			if (psInsertStreetAddressSpatial != null)
				psInsertStreetAddressSpatial.close();
		} catch (SQLException e) {

		}
		try {
			if (psInsertStreetAddressWorkSpatial != null)
				psInsertStreetAddressWorkSpatial.close();
		} catch (SQLException e) {

		}
		try {
			if (psInsertStreetAddressAltSpatial != null)
				psInsertStreetAddressAltSpatial.close();
		} catch (SQLException e) {

		}
		try {
			if (psInsertPartyAddressRef != null)
				psInsertPartyAddressRef.close();
		} catch (SQLException e) {

		}

		try {
			if (psInsertSpatialLocation != null)
				psInsertSpatialLocation.close();
		} catch (SQLException e) {

		}

	}

	/**
	 * Type names passed to mergeContacts, mergeNames and mergeProperties in reconcileParties; they
	 * list the same names makeParty assigns and the inserts look up.
	 */
	final HashSet<String> contactTypeSet = new HashSet<String>(
			Arrays.asList(new String[] { "primary", "alternate", "phone", "work", "cell" }));

	final HashSet<String> nameTypeSet = new HashSet<String>(
			Arrays.asList(new String[] { "family", "givenname", "legal", "middle", "maiden", "alias", "position" }));

	final HashSet<String> partyPropTypeSet = new HashSet<String>(Arrays
			.asList(new String[] { "entry_timestamp", "lob", "division", "past_confirmed_fraud", "past_suspected_fraud" }));

	/**
	 * Header names expected in the CSV and used as keys into mapColNameToCsvRowIndex. PARTY_TYPE
	 * is read only by makeParty, so it reaches updated parties but is not passed to the bulk
	 * insert.
	 */
	private static final String CSVCOLNAME_PARTY_TYPE = "PARTY_TYPE";
	private static final String CSVCOLNAME_LAST_NAME = "LAST_NAME";
	private static final String CSVCOLNAME_FIRST_NAME = "FIRST_NAME";
	private static final String CSVCOLNAME_LEGAL_NAME = "LEGAL_NAME";
	private static final String CSVCOLNAME_MIDDLE_NAME = "MIDDLE_NAME";
	private static final String CSVCOLNAME_MAIDEN_NAME = "MAIDEN_NAME";
	private static final String CSVCOLNAME_ALIAS_NAME = "ALIAS";
	private static final String CSVCOLNAME_POSITION_NAME = "POSITION";
	private static final String CSVCOLNAME_EXTERNAL_PARTY_ID = "EXTERNAL_PARTY_ID";
	private static final String CSVCOLNAME_REMOTE_SYSTEM_ID = "REMOTE_SYSTEM_ID";
	private static final String CSVCOLNAME_BIRTH_DATE = "BIRTH_DATE";
	private static final String CSVCOLNAME_DEATH_DATE = "DEATH_DATE";
	private static final String CSVCOLNAME_GENDER = "GENDER";
	private static final String CSVCOLNAME_MARITAL_STATUS = "MARITAL_STATUS";
	private static final String CSVCOLNAME_NATIONALITY = "NATIONALITY";
	private static final String CSVCOLNAME_ENTRY_TIMESTAMP = "ENTRY_TIMESTAMP";
	private static final String CSVCOLNAME_PAST_SUSPECTED_FRAUD = "PAST_SUSPECTED_FRAUD";
	private static final String CSVCOLNAME_PAST_CONFIRMED_FRAUD = "PAST_CONFIRMED_FRAUD";
	private static final String CSVCOLNAME_LINE_OF_BUSINESS = "LINE_OF_BUSINESS";
	private static final String CSVCOLNAME_DIVISION = "DIVISION";
	private static final String CSVCOLNAME_CITIZENSHIP = "CITIZENSHIP";
	private static final String CSVCOLNAME_SSN = "SSN";
	private static final String CSVCOLNAME_GEOGRAPHY = "GEOGRAPHY";
	private static final String CSVCOLNAME_CP_PRIMARY = "PRIMARY_CONTACT_POINT";
	private static final String CSVCOLNAME_CP_ALTERNATE = "ALTERNATE_CONTACT_POINT";
	private static final String CSVCOLNAME_CP_HOME_PHONE = "HOME_PHONE";
	private static final String CSVCOLNAME_CP_WORK_PHONE = "WORK_PHONE";
	private static final String CSVCOLNAME_CP_CELL_PHONE = "CELL_PHONE";
	private static final String CSVCOLNAME_PRIOR_SAR_COUNT = "PRIOR_SAR_COUNT";
	private static final String CSVCOLNAME_REVIEW_TIMESTAMP = "REVIEW_TIMESTAMP";
	private static final String CSVCOLNAME_LAW_ENF_ALERT_CNT = "LAW_ENFORCEMENT_ALERT_COUNT";
	private static final String CSVCOLNAME_END_TIMESTAMP = "END_TIMESTAMP";
	private static final String CSVCOLNAME_HOME_ADDR_LINE1 = "HOME_ADDRESS_LINE1";
	private static final String CSVCOLNAME_HOME_ADDR_LINE2 = "HOME_ADDRESS_LINE2";
	private static final String CSVCOLNAME_HOME_ADDR_CITY = "HOME_ADDRESS_CITY";
	private static final String CSVCOLNAME_HOME_ADDR_CODE = "HOME_ADDRESS_CODE";
	private static final String CSVCOLNAME_HOME_ADDR_COUNTY = "HOME_ADDRESS_COUNTY";
	private static final String CSVCOLNAME_HOME_ADDR_STATE = "HOME_ADDRESS_STATE";
	private static final String CSVCOLNAME_HOME_ADDR_COUNTRY = "HOME_ADDRESS_COUNTRY";
	private static final String CSVCOLNAME_HOME_ADDR_LAT = "HOME_ADDRESS_LAT";
	private static final String CSVCOLNAME_HOME_ADDR_LONG = "HOME_ADDRESS_LONG";
	private static final String CSVCOLNAME_WORK_ADDR_LINE1 = "WORK_ADDRESS_LINE1";
	private static final String CSVCOLNAME_WORK_ADDR_LINE2 = "WORK_ADDRESS_LINE2";
	private static final String CSVCOLNAME_WORK_ADDR_CITY = "WORK_ADDRESS_CITY";
	private static final String CSVCOLNAME_WORK_ADDR_CODE = "WORK_ADDRESS_CODE";
	private static final String CSVCOLNAME_WORK_ADDR_COUNTY = "WORK_ADDRESS_COUNTY";
	private static final String CSVCOLNAME_WORK_ADDR_STATE = "WORK_ADDRESS_STATE";
	private static final String CSVCOLNAME_WORK_ADDR_COUNTRY = "WORK_ADDRESS_COUNTRY";
	private static final String CSVCOLNAME_WORK_ADDR_LAT = "WORK_ADDRESS_LAT";
	private static final String CSVCOLNAME_WORK_ADDR_LONG = "WORK_ADDRESS_LONG";
	private static final String CSVCOLNAME_ALT_ADDR_NAME = "ALTERNATE_ADDRESS_NAME";
	private static final String CSVCOLNAME_ALT_ADDR_LINE1 = "ALTERNATE_ADDRESS_LINE1";
	private static final String CSVCOLNAME_ALT_ADDR_LINE2 = "ALTERNATE_ADDRESS_LINE2";
	private static final String CSVCOLNAME_ALT_ADDR_CITY = "ALTERNATE_ADDRESS_CITY";
	private static final String CSVCOLNAME_ALT_ADDR_CODE = "ALTERNATE_ADDRESS_CODE";
	private static final String CSVCOLNAME_ALT_ADDR_COUNTY = "ALTERNATE_ADDRESS_COUNTY";
	private static final String CSVCOLNAME_ALT_ADDR_STATE = "ALTERNATE_ADDRESS_STATE";
	private static final String CSVCOLNAME_ALT_ADDR_COUNTRY = "ALTERNATE_ADDRESS_COUNTRY";
	private static final String CSVCOLNAME_ALT_ADDR_LAT = "ALTERNATE_ADDRESS_LAT";
	private static final String CSVCOLNAME_ALT_ADDR_LONG = "ALTERNATE_ADDRESS_LONG";

	/**
	 * Builds a full Party object graph from one CSV row for the update path; new rows go through
	 * the bulk DAOs instead. Optional sections are added only when their columns hold data, and
	 * that decides what the merge helpers later keep from the stored party.
	 */
	private Party makeParty(Long partyId, String[] csvValues, HashMap<String, Integer> mapCsv) throws CFException {
		Party p = new Party();
		p.setId(partyId);
		p.setIndividual(true);
		// The remote system id must parse as a long; otherwise Long.valueOf throws
		// NumberFormatException, which is not a CFException.
		p.setRemoteSystemId(Long.valueOf(makeString(CSVCOLNAME_REMOTE_SYSTEM_ID, csvValues, mapCsv)));
		p.setRemoteKey(makeString(CSVCOLNAME_EXTERNAL_PARTY_ID, csvValues, mapCsv));

		p.setType(makeString(CSVCOLNAME_PARTY_TYPE, csvValues, mapCsv));

		// Review and end timestamps accept a date or a full timestamp, whereas BIRTH_DATE below is
		// read as a date only.
		p.setRevTimestamp(makeTimestampFromDateOrTimestamp(CSVCOLNAME_REVIEW_TIMESTAMP, csvValues, mapCsv));
		p.setNextRevTimestamp(makeTimestampFromDateOrTimestamp(CSVCOLNAME_END_TIMESTAMP, csvValues, mapCsv));
		p.setSARCount(makeInteger(CSVCOLNAME_PRIOR_SAR_COUNT, csvValues, mapCsv));
		p.setLawEnfCount(makeInteger(CSVCOLNAME_LAW_ENF_ALERT_CNT, csvValues, mapCsv));
		// Geography is set only when non-empty, so reconcileParties can fall back to the stored
		// value.
		String sVal = makeString(CSVCOLNAME_GEOGRAPHY, csvValues, mapCsv);
		if (sVal != null && sVal.length() > 0)
			p.setGeography(sVal);

		// INDIVIDUAL
		Individual ind = new Individual();
		p.setIndividualData(ind);
		// Gender, birth, death and marital status are copied even when empty, and mergeIndividual
		// writes them over the stored values.
		ind.setGender(makeString(CSVCOLNAME_GENDER, csvValues, mapCsv));
		ind.setBirthTimestamp(makeTimestampFromDate(CSVCOLNAME_BIRTH_DATE, csvValues, mapCsv));
		ind.setDeathTimestamp(makeTimestampFromDateOrTimestamp(CSVCOLNAME_DEATH_DATE, csvValues, mapCsv));
		ind.setMaritalStatus(makeString(CSVCOLNAME_MARITAL_STATUS, csvValues, mapCsv));
		// Nationality and citizenship are attached only when present. If either is absent,
		// mergeIndividual leaves the stored list cleared, so the update drops the stored value.
		sVal = makeString(CSVCOLNAME_NATIONALITY, csvValues, mapCsv);
		if (sVal != null && sVal.length() > 0) {
			Nationalities nationalities = new Nationalities();
			nationalities.addNationality(sVal);
			ind.setNationalities(nationalities);
		}
		sVal = makeString(CSVCOLNAME_CITIZENSHIP, csvValues, mapCsv);
		if (sVal != null && sVal.length() > 0) {
			Citizenships c = new Citizenships();
			c.addCitizenship(sVal);
			ind.setCitizenships(c);
		}

		// Names, properties and contacts are always attached, possibly empty, and filled by the
		// inherited add-if-present helpers.
		Names names = new Names();
		p.setNames(names);

		// NAMES
		addNameIfPresent(names, CSVCOLNAME_ALIAS_NAME, "alias", csvValues, mapCsv);
		addNameIfPresent(names, CSVCOLNAME_FIRST_NAME, "givenname", csvValues, mapCsv);
		addNameIfPresent(names, CSVCOLNAME_MIDDLE_NAME, "middle", csvValues, mapCsv);
		addNameIfPresent(names, CSVCOLNAME_LAST_NAME, "family", csvValues, mapCsv);
		addNameIfPresent(names, CSVCOLNAME_MAIDEN_NAME, "maiden", csvValues, mapCsv);
		addNameIfPresent(names, CSVCOLNAME_LEGAL_NAME, "legal", csvValues, mapCsv);
		addNameIfPresent(names, CSVCOLNAME_POSITION_NAME, "position", csvValues, mapCsv);

		// PROPERTIES
		com.ibm.fci.dao.common.pojo.Properties props = new com.ibm.fci.dao.common.pojo.Properties();
		p.setProperties(props);
		addPropIfPresent(props, CSVCOLNAME_ENTRY_TIMESTAMP, "entry_timestamp", "datetime", csvValues, mapCsv);
		addPropIfPresent(props, CSVCOLNAME_PAST_CONFIRMED_FRAUD, "past_confirmed_fraud", "boolean", csvValues, mapCsv);
		addPropIfPresent(props, CSVCOLNAME_PAST_SUSPECTED_FRAUD, "past_suspected_fraud", "boolean", csvValues, mapCsv);
		addPropIfPresent(props, CSVCOLNAME_DIVISION, "division", "string", csvValues, mapCsv);
		addPropIfPresent(props, CSVCOLNAME_LINE_OF_BUSINESS, "lob", "string", csvValues, mapCsv);

		// CONTACTS
		ContactPoints cps = new ContactPoints();
		p.setContacts(cps);
		addContactIfPresent(cps, CSVCOLNAME_CP_PRIMARY, "primary", csvValues, mapCsv);
		addContactIfPresent(cps, CSVCOLNAME_CP_ALTERNATE, "alternate", csvValues, mapCsv);
		addContactIfPresent(cps, CSVCOLNAME_CP_HOME_PHONE, "phone", csvValues, mapCsv);
		addContactIfPresent(cps, CSVCOLNAME_CP_CELL_PHONE, "cell", csvValues, mapCsv);
		addContactIfPresent(cps, CSVCOLNAME_CP_WORK_PHONE, "work", csvValues, mapCsv);

		// IDENTIFICATIONS (SSN)
		sVal = makeString(CSVCOLNAME_SSN, csvValues, mapCsv);
		// Identifications are created only when an SSN is given; mergeIdents drops any stored SSN
		// in either case.
		if (sVal != null && !sVal.isEmpty()) {
			Identifications idents = new Identifications();
			p.setIdentifications(idents);
			Identification identSsn = new Identification();
			identSsn.setReferenceNumber(sVal);
			identSsn.setType("ssn");
			idents.addIdentification(identSsn);

		}

		// The address and location containers are always attached, even when no address column is
		// filled.
		AddressReferences ars = new AddressReferences();
		p.setAddresses(ars);

		Locations locs = new Locations();
		p.setLocations(locs);
		
		// HOME ADDRESS
		if (anyNotEmptyValues(csvValues, mapCsv, new String[] { CSVCOLNAME_HOME_ADDR_LINE1, CSVCOLNAME_HOME_ADDR_LINE2,
				CSVCOLNAME_HOME_ADDR_CITY, CSVCOLNAME_HOME_ADDR_CODE, CSVCOLNAME_HOME_ADDR_COUNTY, CSVCOLNAME_HOME_ADDR_STATE,
				CSVCOLNAME_HOME_ADDR_COUNTRY

		})) {
			// An address reference is created when at least one of its seven columns is non-empty.
			// Latitude and longitude are not among them, so coordinates alone add nothing.
			AddressReference arHome = new AddressReference();
			arHome.setLine1(makeString(CSVCOLNAME_HOME_ADDR_LINE1, csvValues, mapCsv));
			arHome.setLine2(makeString(CSVCOLNAME_HOME_ADDR_LINE2, csvValues, mapCsv));
			arHome.setCity(makeString(CSVCOLNAME_HOME_ADDR_CITY, csvValues, mapCsv));
			arHome.setCode(makeString(CSVCOLNAME_HOME_ADDR_CODE, csvValues, mapCsv));
			arHome.setCounty(makeString(CSVCOLNAME_HOME_ADDR_COUNTY, csvValues, mapCsv));
			arHome.setState(makeString(CSVCOLNAME_HOME_ADDR_STATE, csvValues, mapCsv));
			arHome.setCountry(makeString(CSVCOLNAME_HOME_ADDR_COUNTRY, csvValues, mapCsv));
			arHome.setType("home");
			ars.addAddress(arHome);
			
			
			// check for spatial address
			if (allNotEmptyValues(csvValues, mapCsv, new String[] { CSVCOLNAME_HOME_ADDR_LAT, CSVCOLNAME_HOME_ADDR_LONG })) 
			{
				// A spatial location needs both latitude and longitude and sits inside the address
				// check. The point text puts longitude first: LAT 40.7 and LONG -74.0 give
				// point(-74.0 40.7). The raw cells are used, not makeString.
				String sLat = csvValues[mapCsv.get(CSVCOLNAME_HOME_ADDR_LAT).intValue()];
				String sLon = csvValues[mapCsv.get(CSVCOLNAME_HOME_ADDR_LONG).intValue()];
				SpatialLocation spatLoc = new SpatialLocation();
				spatLoc.setLocation( "point("+sLon+" "+sLat+")");
				spatLoc.setLocationType("current");
			// The spatial location carries its own StreetAddress copy of the same home columns.
			StreetAddress sa = new StreetAddress();
				sa .setLine1(makeString(CSVCOLNAME_HOME_ADDR_LINE1, csvValues, mapCsv));
				sa .setLine2(makeString(CSVCOLNAME_HOME_ADDR_LINE2, csvValues, mapCsv));
				sa .setCity(makeString(CSVCOLNAME_HOME_ADDR_CITY, csvValues, mapCsv));
				sa .setCode(makeString(CSVCOLNAME_HOME_ADDR_CODE, csvValues, mapCsv));
				sa .setCounty(makeString(CSVCOLNAME_HOME_ADDR_COUNTY, csvValues, mapCsv));
				sa .setState(makeString(CSVCOLNAME_HOME_ADDR_STATE, csvValues, mapCsv));
				sa .setCountry(makeString(CSVCOLNAME_HOME_ADDR_COUNTRY, csvValues, mapCsv));
				spatLoc.setStreetAddress(sa);
				locs.getLocation().add(spatLoc);
				
				}
		}
		
		// WORK ADDRESS
		if (anyNotEmptyValues(csvValues, mapCsv, new String[] { CSVCOLNAME_WORK_ADDR_LINE1, CSVCOLNAME_WORK_ADDR_LINE2,
				CSVCOLNAME_WORK_ADDR_CITY, CSVCOLNAME_WORK_ADDR_CODE, CSVCOLNAME_WORK_ADDR_COUNTY, CSVCOLNAME_WORK_ADDR_STATE,
				CSVCOLNAME_WORK_ADDR_COUNTRY

		})) {
			// The work address follows the home rules: any of its seven columns creates it, and
			// both coordinates add a spatial location.
			AddressReference arWork = new AddressReference();
			arWork.setLine1(makeString(CSVCOLNAME_WORK_ADDR_LINE1, csvValues, mapCsv));
			arWork.setLine2(makeString(CSVCOLNAME_WORK_ADDR_LINE2, csvValues, mapCsv));
			arWork.setCity(makeString(CSVCOLNAME_WORK_ADDR_CITY, csvValues, mapCsv));
			arWork.setCode(makeString(CSVCOLNAME_WORK_ADDR_CODE, csvValues, mapCsv));
			arWork.setCounty(makeString(CSVCOLNAME_WORK_ADDR_COUNTY, csvValues, mapCsv));
			arWork.setState(makeString(CSVCOLNAME_WORK_ADDR_STATE, csvValues, mapCsv));
			arWork.setCountry(makeString(CSVCOLNAME_WORK_ADDR_COUNTRY, csvValues, mapCsv));
			arWork.setType("work");
			ars.addAddress(arWork);
			
			
			// check for spatial address
			if (allNotEmptyValues(csvValues, mapCsv, new String[] { CSVCOLNAME_WORK_ADDR_LAT, CSVCOLNAME_WORK_ADDR_LONG })) 
			{
				// Same longitude-first point text as for home.
				String sLat = csvValues[mapCsv.get(CSVCOLNAME_WORK_ADDR_LAT).intValue()];
				String sLon = csvValues[mapCsv.get(CSVCOLNAME_WORK_ADDR_LONG).intValue()];
				SpatialLocation spatLoc = new SpatialLocation();
				spatLoc.setLocation( "point("+sLon+" "+sLat+")");
				spatLoc.setLocationType("current");
			StreetAddress sa = new StreetAddress();
				sa .setLine1(makeString(CSVCOLNAME_WORK_ADDR_LINE1, csvValues, mapCsv));
				sa .setLine2(makeString(CSVCOLNAME_WORK_ADDR_LINE2, csvValues, mapCsv));
				sa .setCity(makeString(CSVCOLNAME_WORK_ADDR_CITY, csvValues, mapCsv));
				sa .setCode(makeString(CSVCOLNAME_WORK_ADDR_CODE, csvValues, mapCsv));
				sa .setCounty(makeString(CSVCOLNAME_WORK_ADDR_COUNTY, csvValues, mapCsv));
				sa .setState(makeString(CSVCOLNAME_WORK_ADDR_STATE, csvValues, mapCsv));
				sa .setCountry(makeString(CSVCOLNAME_WORK_ADDR_COUNTRY, csvValues, mapCsv));
				spatLoc.setStreetAddress(sa);
				locs.getLocation().add(spatLoc);
				
				}
		}


		// ALT ADDRESS
		if (anyNotEmptyValues(csvValues, mapCsv, new String[] { CSVCOLNAME_ALT_ADDR_LINE1, CSVCOLNAME_ALT_ADDR_LINE2,
				CSVCOLNAME_ALT_ADDR_CITY, CSVCOLNAME_ALT_ADDR_CODE, CSVCOLNAME_ALT_ADDR_COUNTY, CSVCOLNAME_ALT_ADDR_STATE,
				CSVCOLNAME_ALT_ADDR_COUNTRY

		})) {
			// Alternate address, same rules as home and work, typed alternate.
			AddressReference arAlt = new AddressReference();
			arAlt.setLine1(makeString(CSVCOLNAME_ALT_ADDR_LINE1, csvValues, mapCsv));
			arAlt.setLine2(makeString(CSVCOLNAME_ALT_ADDR_LINE2, csvValues, mapCsv));
			arAlt.setCity(makeString(CSVCOLNAME_ALT_ADDR_CITY, csvValues, mapCsv));
			arAlt.setCode(makeString(CSVCOLNAME_ALT_ADDR_CODE, csvValues, mapCsv));
			arAlt.setCounty(makeString(CSVCOLNAME_ALT_ADDR_COUNTY, csvValues, mapCsv));
			arAlt.setState(makeString(CSVCOLNAME_ALT_ADDR_STATE, csvValues, mapCsv));
			arAlt.setCountry(makeString(CSVCOLNAME_ALT_ADDR_COUNTRY, csvValues, mapCsv));
			arAlt.setType("alternate");
			ars.addAddress(arAlt);
			
			
			// check for spatial address
			if (allNotEmptyValues(csvValues, mapCsv, new String[] { CSVCOLNAME_ALT_ADDR_LAT, CSVCOLNAME_ALT_ADDR_LONG })) 
			{
				String sLat = csvValues[mapCsv.get(CSVCOLNAME_ALT_ADDR_LAT).intValue()];
				String sLon = csvValues[mapCsv.get(CSVCOLNAME_ALT_ADDR_LONG).intValue()];
				SpatialLocation spatLoc = new SpatialLocation();
				spatLoc.setLocation( "point("+sLon+" "+sLat+")");
				spatLoc.setLocationType("current");
			StreetAddress sa = new StreetAddress();
				sa .setLine1(makeString(CSVCOLNAME_ALT_ADDR_LINE1, csvValues, mapCsv));
				sa .setLine2(makeString(CSVCOLNAME_ALT_ADDR_LINE2, csvValues, mapCsv));
				sa .setCity(makeString(CSVCOLNAME_ALT_ADDR_CITY, csvValues, mapCsv));
				sa .setCode(makeString(CSVCOLNAME_ALT_ADDR_CODE, csvValues, mapCsv));
				sa .setCounty(makeString(CSVCOLNAME_ALT_ADDR_COUNTY, csvValues, mapCsv));
				sa .setState(makeString(CSVCOLNAME_ALT_ADDR_STATE, csvValues, mapCsv));
				sa .setCountry(makeString(CSVCOLNAME_ALT_ADDR_COUNTRY, csvValues, mapCsv));
				spatLoc.setStreetAddress(sa);
				locs.getLocation().add(spatLoc);
				
				}
		}

		// The returned party holds only CSV data; reconcileParties adds the stored data.
		return p;
	}

	/*
	 * Combines the party built from the CSV row with the data already stored for it
	 */
	private Party reconcileParties(Party csvParty, Party dbParty) throws CFException {
		// Fields the CSV does not carry are copied from the stored party into the CSV party, which
		// becomes the object written back; individual is forced back to true.
		csvParty.setAccountRoles(dbParty.getAccountRoles());
		csvParty.setAnnotations(dbParty.getAnnotations());
		csvParty.setBankReferenceRecvd(dbParty.getBankReferenceRecvd());
		csvParty.setDeclCount(dbParty.getDeclCount());
		csvParty.setEventRoles(dbParty.getEventRoles());
		csvParty.setFinStmt(dbParty.getFinStmt());
		csvParty.setFolioReferences(dbParty.getFolioReferences());
		csvParty.setFraudAssessments(dbParty.getFraudAssessments());
		csvParty.setGroupReferences(dbParty.getGroupReferences());
		csvParty.setIndividual(true);
		csvParty.setObjectReferences(dbParty.getObjectReferences());
		csvParty.setRegisteredNumber(dbParty.getRegisteredNumber());
		csvParty.setRelationships(dbParty.getRelationships());
		// Remote key and system id come from the stored party, replacing the values makeParty read
		// from the CSV.
		csvParty.setRemoteKey(dbParty.getRemoteKey());
		csvParty.setRemoteSystemId(dbParty.getRemoteSystemId());
		csvParty.setTimestamp(dbParty.getTimestamp());
		csvParty.setTxAlertCount(dbParty.getTxAlertCount());
		csvParty.setTxnRoles(dbParty.getTxnRoles());
		csvParty.setValueAssessments(dbParty.getValueAssessments());

		// Address types for mergeAddresses; unlike the other type sets, this one is built on each
		// call.
		final HashSet<String> addrTypeSet = new HashSet<String>(
				Arrays.asList(new String[] { "home", "work", "alternate" }));
		// Addresses, contacts and names are merged through inherited helpers that receive the
		// stored party id; properties are merged without it.
		csvParty.setAddresses(mergeAddresses(addrTypeSet, csvParty.getAddresses(), dbParty.getAddresses(), dbParty.getId()));

		csvParty.setContacts(mergeContacts(contactTypeSet, csvParty.getContacts(), dbParty.getContacts(), dbParty.getId()));

		// mergeIndividual returns the stored Individual updated with the CSV values, or a new one
		// when none was stored.
		csvParty.setIndividualData(mergeIndividual(csvParty.getIndividualData(), dbParty.getIndividualData(), dbParty.getId()));

		csvParty.setIdentifications(mergeIdents(csvParty.getIdentifications(), dbParty.getIdentifications(), dbParty.getId()));
		csvParty.setNames(mergeNames(nameTypeSet, csvParty.getNames(), dbParty.getNames(), dbParty.getId()));
		csvParty.setProperties(mergeProperties(partyPropTypeSet, csvParty.getProperties(), dbParty.getProperties()));

		// An empty or missing CSV geography keeps the stored one.
		if (csvParty.getGeography() == null || csvParty.getGeography().isEmpty()) {
			csvParty.setGeography(dbParty.getGeography());

		}

		return csvParty;

	}

	/**************************************************
	 * merge existing values with the CSV file values, csv take priority
	 **************************************************/
	private Identifications mergeIdents(Identifications csvInd, Identifications dbInd, Long partyId) throws CFException {
		// With no stored identifications, the CSV set, possibly null, is returned unchanged.
		if (dbInd == null || dbInd.getIdentifications() == null || dbInd.getIdentifications().size() == 0)
			return csvInd;
		if (csvInd == null)
			csvInd = new Identifications();

		int ssnDbCount = 0;

		// Keeps every stored identification that is not an SSN and appends it after the CSV ones.
		// Example: stored SSN X plus passport P, with CSV SSN Y, gives [Y, P]; with no CSV SSN the
		// result is [P].
		for (Identification ident : dbInd.getIdentifications()) {
			if ("ssn".equals(ident.getType())) {
				ssnDbCount++;
				continue;
			}
			csvInd.addIdentification(ident);
		}
		// More than one stored SSN counts as a conflict and fails this party's update with
		// BL_INPUT_CFDB_CONFLICT_CNT.
		if (ssnDbCount > 1)
			throw new CFException(CFReason.BL_INPUT_CFDB_CONFLICT_CNT, new Object[] { partyId, "IDENTIFICATION-SSN" });

		return csvInd;
	}

	/**************************************************
	 * merge existing values with the CSV file values, csv take priority
	 **************************************************/
	private Individual mergeIndividual(Individual csvInd, Individual dbInd, Long partyId) throws CFException {
		// csvInd is never null here, because makeParty always attaches an Individual.
		final String method = "mergeIndividual";
		// A stored party without individual data gets a fresh Individual and a warning, so the
		// update adds one.
		if (dbInd == null) {
			_logger.logp(Level.WARNING, CLS, method,
					"PartyId " + partyId + " was not an Individual. Update is adding an INDIVIDUAL row.");
			dbInd = new Individual();

		}

		// Scalar fields take the CSV values outright, nulls included.
		dbInd.setGender(csvInd.getGender());
		dbInd.setBirthTimestamp(csvInd.getBirthTimestamp());
		dbInd.setDeathTimestamp(csvInd.getDeathTimestamp());
		dbInd.setMaritalStatus(csvInd.getMaritalStatus());

		// A stored nationality list may hold at most one entry, and more counts as a conflict.
		// Otherwise the list is emptied so the CSV value, if any, replaces it; with no CSV value
		// the list stays empty.
		if (dbInd.getNationalities() != null && dbInd.getNationalities().getNationalities() != null) {
			if (dbInd.getNationalities().getNationalities().size() > 1) {
				throw new CFException(CFReason.BL_INPUT_CFDB_CONFLICT_CNT, new Object[] { partyId, "NATIONALITY" });
			} else {
				dbInd.getNationalities().getNationalities().clear();
			}
		}

		// The whole container is replaced with the CSV one when it exists.
		if (csvInd.getNationalities() != null && csvInd.getNationalities().getNationalities() != null) {
			dbInd.setNationalities(csvInd.getNationalities());
		}

		// Citizenship follows the same one-entry rule as nationality.
		if (dbInd.getCitizenships() != null && dbInd.getCitizenships().getCitizenships() != null) {
			if (dbInd.getCitizenships().getCitizenships().size() > 1)
				throw new CFException(CFReason.BL_INPUT_CFDB_CONFLICT_CNT, new Object[] { partyId, "CITIZENSHIP" });
			else
				dbInd.getCitizenships().getCitizenships().clear();
		}

		if (csvInd.getCitizenships() != null && csvInd.getCitizenships().getCitizenships() != null) {
			dbInd.setCitizenships(csvInd.getCitizenships());

		}

		// The stored Individual, now carrying the CSV values, is what reconcileParties attaches to
		// the CSV party.
		return dbInd;
	}
}
