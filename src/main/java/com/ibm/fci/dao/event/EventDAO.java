/*
 * Reads and writes events in CFFACT.EVENT, together with their payload CLOB and the linked records
 * that other DAOs keep. A read runs one SELECT that joins the channel and status tables.
 * processMultipleResultSet then maps each row and calls other DAOs for properties, remote key,
 * fraud data and locations, and for a full object it also loads the payload and the relationship
 * lists. A write goes through three insertOrUpdate levels: the public locale/event entry owns the
 * connection and retries on remote-key collisions; the connection variant chooses between insert
 * and update and saves the dependent data; the private variant runs the INSERT or UPDATE itself.
 * Methods that take a Connection run inside the caller's transaction, while the connection-less
 * entry points get a connection from DBManager, commit or roll back in finally, and return it.
 */
package com.ibm.fci.dao.event;

import com.ibm.fci.CFConstants;
import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.G11NUtils;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.AnnotationDAO;
import com.ibm.fci.dao.common.BaseDAO;
import com.ibm.fci.dao.common.FraudAssessmentDAO;
import com.ibm.fci.dao.common.GenericRelationshipDAO;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.PropertyDAO;
import com.ibm.fci.dao.common.RemoteKeyReferenceDAO;
import com.ibm.fci.dao.common.SpatialLocationDAO;
import com.ibm.fci.dao.common.ValueAssessmentDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.common.pojo.ObjectReferenceType;
import com.ibm.fci.dao.common.pojo.PropertyType;
import com.ibm.fci.dao.common.pojo.RemoteKeyReference;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.data_import.SystemRefDAO;
import com.ibm.fci.dao.data_import.pojo.SystemRefPOJO;
import com.ibm.fci.dao.event.pojo.Event;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * DAO for Event objects
 * 
 */
public class EventDAO extends BaseDAO {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example\n\nExample Insight PID 5900-A0H\n\nExample Insight, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";
	// class name
	private static final String CLS = EventDAO.class.getName();
	// logger
	private static final CFMLogger _logger = CFMLogger.getLogger(EventDAO.class.getPackage().getName());

	/**
	 * Message key given to G11NUtils.getMessage so the constraint-violation and input-too-large
	 * errors name the object type in the caller's locale.
	 */
	private static final String OBJECT_TYPE_STRING = "OBJECT_TYPE_EVENT";

	/**
	 * The 13 columns must stay in the order that processMultipleResultSet reads them by position:
	 * id, name, description, type id, four planned/actual dates, timestamp, reference, geography
	 * id, channel stereotype and status stereotype.
	 */
	private static final String BASE_SELECT = 
		"select ev.event_id, ev.name, ev.description," +
		"ev.event_type_id, ev.planned_start, ev.planned_end, ev.actual_start, ev.actual_end, " +
		"ev.timestamp, ev.event_reference, ev.geography_id, chl.stereotype, s.stereotype ";

	/**
	 * Outer joins keep events that have no channel or status; those two columns then come back
	 * null and the mapper leaves the fields unset.
	 */
	private static final String BASE_FROM = 
		"from cffact.event ev " +
		"LEFT OUTER JOIN CFFACT.CHANNEL CHL ON EV.CHANNEL_ID = CHL.CHANNEL_ID " +
		"LEFT OUTER JOIN CFFACT.EVENT_STATUS S ON EV.EVENT_STATUS_ID = S.EVENT_STATUS_ID ";
		
	private static final String BASE_WHERE = 
		"where ev.event_id = ?";

	/**
	 * Opens its own connection with auto-commit off and delegates to the connection variant.
	 * Because this is only a read, finally passes true to commitOrRollback whatever the outcome. A
	 * DAOException from the inner get passes through unchanged, and the result is null when no row
	 * matches.
	 */
	public static Event get(ULocale locale, Long eventId, boolean fullObject) throws DAOException {
		String methodName = "get";
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);

			return get(conn, locale, eventId, fullObject);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Lightweight lookup that loads only name and description, without the id or any related data.
	 * It returns null when no row matches and runs inside the caller's transaction without
	 * committing.
	 */
	public static Event getSummary(Connection conn, ULocale locale, long eventId) throws DAOException {
		String methodName = "getSummary";
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, methodName, new Object[] { conn, locale, eventId });

		Event event = null;
		PreparedStatement prepStmt = null;
		ResultSet rs = null;
		String query = null;

		try {
			query = 
				"SELECT " +
				"NAME, DESCRIPTION " +
				"FROM CFFACT.EVENT " +
				"WHERE EVENT_ID = ?";
			
			_logger.fine(query);
			prepStmt = conn.prepareStatement(query);
			prepStmt.setLong(1, eventId);

			rs = prepStmt.executeQuery();
			
			// At most the first row is used, so an event id with no row gives null rather than an
			// error.
			if (rs.next()) {
				event = new Event();
				event.setName(DBManager.getString(rs, 1));
				event.setDescription(DBManager.getString(rs, 2));
			}

		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			// The SQLException is handed to DBManager.checkAccessFailure before the generic
			// DATABASE_ERROR is thrown, so any access-specific handling there runs first.
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(prepStmt);
		}

		_logger.exiting(CLS, methodName, event);
		return event;	
	}
	
	/**
	 * Get the Event for the specified id
	 * 
	 * @param conn
	 * @param eventId
	 * @return
	 * @throws DAOException
	 */
	public static Event get(Connection conn, ULocale locale, Long eventId, boolean fullObject) throws DAOException {
		String methodName = "get";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, eventId, Boolean.valueOf(fullObject) });
		}

		Event event = null;
		PreparedStatement prepStmt = null;
		ResultSet rs = null;
		String query = null;

		try {
			// The pieces are joined without separators, so BASE_SELECT and BASE_FROM must each
			// keep their trailing space.
			query = BASE_SELECT + BASE_FROM + BASE_WHERE;
			_logger.fine(query);
			prepStmt = conn.prepareStatement(query);
			// eventId is unboxed here, so a null id fails with NullPointerException before any
			// query runs.
			prepStmt.setLong(1, eventId);

			rs = prepStmt.executeQuery();

			// Gives null when the query returns no row.
			event = processSingleResultSet(conn, locale, rs, fullObject);

		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(prepStmt);
		}

		_logger.exiting(CLS, methodName, event);
		return event;
	}

	/**
	 * Get the specified objects
	 * 
	 * @param locale
	 * @param fullObject
	 * @param refs
	 * @return
	 * @throws DAOException
	 */
	public static List<Event> get(ULocale locale, List<ObjectRef> refs, boolean fullObject) throws DAOException {
		String methodName = "get";
		Connection conn = null;
		try {
			// refs must be non-null. Null entries and ids with no event are skipped, so the result
			// can be shorter than refs and positions do not line up with the input.
			List<Event> results = new ArrayList<Event>(refs.size());

			conn = DBManager.getConnection();
			conn.setAutoCommit(false);

			// Iterate over each reference and read its result
			int count = 0;
			for (ObjectRef ref : refs) {
				if (ref != null) {
					Event event = get(conn, locale, ref.getObjectID(), fullObject);
					if (event != null) {
						results.add(event);
					}
				}
				// Commits every BULK_RETRIEVAL_COMMIT_COUNT references, null ones included, to
				// keep each transaction short. For example, with a count of 100 and 250 refs it
				// commits after the 100th and 200th, and finally commits the last 50.
				if (++count >= CFConstants.BULK_RETRIEVAL_COMMIT_COUNT) {
					conn.commit();
					count = 0;
				}
			}
			return results;
		} catch (SQLException e) {
			// database exception, throw exception
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} catch (DAOException e) {
			throw e;
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
			throw new DAOException(CFReason.UNKNOWN_ERROR);
		} finally {
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Handle the result set for multiple events
	 * 
	 * @param conn
	 * @param locale
	 * @param rs
	 * @param isFullObject
	 * @return
	 * @throws DAOException
	 * @throws SQLException
	 */
	private static List<Event> processMultipleResultSet(Connection conn, ULocale locale, ResultSet rs, boolean isFullObject) throws DAOException,
			SQLException {
		List<Event> events = new ArrayList<Event>();
		while (rs.next()) {
			int pos = 1;
			Event event = new Event();

			event.setId(DBManager.getLong(rs, pos++));
			event.setName(DBManager.getString(rs, pos++));
			event.setDescription(DBManager.getString(rs, pos++));

			// The stored type id is turned back into its stereotype text. An id with no matching
			// lookup entry leaves the type unset instead of failing.
			Long eventType = DBManager.getLong(rs, pos++);
			if (eventType != null) {
				GenericTypePOJO gtp = GenericTypeDAO.getByID(conn, StereotypeLookupType.EVENT_TYPE, eventType.longValue());
				if (gtp != null) {
					event.setType(gtp.getStereotype());
				}
			}

			event.setPlannedStart(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
			event.setPlannedEnd(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));

			event.setActualStart(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
			event.setActualEnd(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
			event.setTimestamp(StringUtils.convertToISOFormat(DBManager.getGeneratedTimestamp(rs, pos++)));

			event.setEventReference(DBManager.getString(rs, pos++));

			// Geography follows the same id-to-stereotype lookup as the event type.
			Long geographyId = DBManager.getLong(rs, pos++);
			if (geographyId != null) {
				GenericTypePOJO gtp = GenericTypeDAO.getByID(conn, StereotypeLookupType.GEOGRAPHY, geographyId.longValue());
				if (null != gtp) {
					event.setGeography(gtp.getStereotype());
				}
			}
			
			// Channel and status arrive as stereotype text from the joined tables, so they only
			// need wrapping in a Stereotype of the right lookup type, with no extra query.
			String channel = DBManager.getString(rs, pos++);
			if (channel != null) {
				Stereotype st = new Stereotype(StereotypeLookupType.CHANNEL);
				st.setValue(channel);
				event.setChannelType(st);
			}
			

            String status = DBManager.getString(rs, pos++);
            if (status != null) {
                   Stereotype st = new Stereotype(StereotypeLookupType.EVENT_STATUS);
                   st.setValue(status);
                   event.setEventStatus(st);
            }
			
			// Pull the data that is always loaded, the rest only for a full object
			event.setProperties(PropertyDAO.getAll(conn, PropertyType.EVENT_PROPERTY, event.getId()));
			// When a remote key mapping exists, the key, system id and the system's stereotype
			// name are copied onto the event.
			RemoteKeyReference rk = RemoteKeyReferenceDAO.getRemoteKey(conn, event.getId(), ObjectType.EVENT.value());
			if (rk != null) {
				event.setRemoteKey(rk.getRemoteKey());
				event.setRemoteSystemId(rk.getSystemId());
				SystemRefPOJO ref = SystemRefDAO.getSystemRefByID(conn, rk.getSystemId());
				event.setRemoteSystemName(ref.getStereotype());
			}
			event.setFraudAssessments(FraudAssessmentDAO.getLatestByContext(conn, FraudAssessmentDAO.FraudAssessmentType.EVENT, event.getId(), null));
			// The marker map is read by the keys "confirmed" and "positive"; a key absent from the
			// map yields null for that flag.
			Map<String, Boolean> objectMarkers = FraudAssessmentDAO.getObjectMarkers(conn, FraudAssessmentDAO.FraudAssessmentType.EVENT, event.getId());
			event.setPastConfirmedFraud(objectMarkers.get("confirmed"));
			event.setPastSuspectedFraud(objectMarkers.get("positive"));
			event.setLocations(SpatialLocationDAO.getAll(conn, locale, ObjectType.EVENT, event.getId()));

			// Only full objects load the payload and the relationship, assessment, annotation and
			// folio lists, which saves those queries for lighter reads.
			if (isFullObject) {
				event.setPayload(getPayload(conn, event.getId()));
				event.setEventRelationships(GenericRelationshipDAO.getAll(conn, ObjectReferenceType.EVENT_TO_EVENT, event.getId()));
				event.setValueAssessments(ValueAssessmentDAO.getAll(conn, locale, ValueAssessmentDAO.ValueAssessmentType.EVENT, event.getId()));
				event.setAnnotations(AnnotationDAO.getAll(conn, ObjectType.EVENT, event.getId()));
				event.setEventRoles(GenericRelationshipDAO.getAll(conn, ObjectReferenceType.EVENT_TO_PARTY, event.getId()));
				event.setEventAcctRefs(GenericRelationshipDAO.getAll(conn, ObjectReferenceType.EVENT_TO_ACCOUNT, event.getId()));
				event.setFolioReferences(getFolioReferences(conn, ObjectType.EVENT, event.getId()));
				event.setRelatedTransactions(GenericRelationshipDAO.getAll(conn, ObjectReferenceType.EVENT_TO_TXN, event.getId()));
				event.setObjectReferences(GenericRelationshipDAO.getAll(conn, ObjectReferenceType.EVENT_TO_PHYSOBJ, event.getId()));
			}

			events.add(event);
		}

		return events;

	}

	/**
	 * Maps every row but returns only the first, or null when there are none. It is meant for the
	 * id-filtered query.
	 */
	private static Event processSingleResultSet(Connection conn, ULocale locale, ResultSet rs, boolean fullObject) throws DAOException, SQLException {
		List<Event> events = processMultipleResultSet(conn, locale, rs, fullObject);
		if (events.size() == 0) {
			return null;
		}
		return events.get(0);
	}

	/**
	 * Insert or update the specified Event into the data repository.
	 * 
	 * @param locale
	 * @param event
	 *            - the Event to save
	 * @return the Event after the save
	 * @throws DAOException
	 * @throws DAOInputException
	 */
	public static Event insertOrUpdate(ULocale locale, Event event) throws DAOException, DAOInputException {
		String methodName = "insertOrUpdate";
		_logger.entering(CLS, methodName, new Object[] { event });

		Event result = null;
		Connection conn = null;
		boolean commit = false;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);

			// The caller's id is kept so each attempt can start from it again. A failed attempt
			// may already have set the id on the object from a generated key or a remote-key
			// lookup, and the rollback does not undo that.
			Long id = event.getId();

			int count = 0;
			boolean success = false;
			DAOInputException lastFailure = null;

			do {
				++count;

				// Allow several retries for race condition in remote key
				try {
					event.setId(id);
					insertOrUpdate(conn, locale, event);
					success = true;
				} catch (DAOInputException e) {
					// Only REMOTEKEY_OBJECT_ALREADY_EXISTS is retried, after a rollback. On the
					// next attempt the remote-key lookup can find the object that now owns the key
					// and update it. Every other input error is thrown at once.
					if (!CFReason.REMOTEKEY_OBJECT_ALREADY_EXISTS.equals(e.getReason())) {
						throw e;
					}
					lastFailure = e;
					DBManager.commitOrRollback(conn, false);
				}
			} while (!success & (count < CFConstants.MAX_ATTEMPTS));

			// After MAX_ATTEMPTS collisions in a row the last collision error is thrown; with
			// MAX_ATTEMPTS of 3, three collisions end the loop.
			if (!success) { // Throw the error from the failure
				throw lastFailure;
			}

			// The re-read happens on the same connection before commit, so it sees the uncommitted
			// writes and any value the save wrote back, such as a truncated description.
			result = get(conn, locale, event.getId(), true);
			commit = true;

		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.commitOrRollback(conn, commit);
			DBManager.returnConnection(conn);
		}

		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Insert or update the specified Event into the data repository.
	 * 
	 * @param locale
	 * @param conn
	 * @param event
	 * @throws DAOException
	 * @throws DAOInputException
	 */
	@SuppressWarnings("null")
	public static void insertOrUpdate(Connection conn, ULocale locale, Event event) throws DAOException, DAOInputException {
		String methodName = "insertOrUpdate";
		_logger.entering(CLS, methodName, new Object[] { conn, locale, event });
		if (event == null) {
			throw new DAOInputException(CFReason.MISSING_ARG, new String[] { "event" });
		}

		// Get the id
		Long id = event.getId();
		boolean insert = false;

		// Get the remote system ID from the event and resolve it
		Long remoteSystemId = resolveRemoteIdentification(conn, event.getRemoteSystemId(), event.getRemoteSystemName());
		event.setRemoteSystemId(remoteSystemId);

		String remoteKey = event.getRemoteKey();
		if ((id == null) && ((remoteSystemId == null) || (remoteKey == null) || (remoteKey.trim().length() == 0))) {
			// There is no CF or remote system identifier, always insert
			insert = true;
		} else if ((id != null) && ((remoteSystemId == null) || (CFConstants.LOCAL_FEDERATION_ID.equals(remoteSystemId)))) {
			// There is a CF identifier but no remote system identifier
			// If this ID doesn't exist in CF, then we have an error
			if (!isExist(conn, id)) {
				CFReason.OBJECT_NOT_FOUND.log(new String[] { String.valueOf(id) }, _logger, CLS, "insertOrUpdate");
				throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, new String[] { String.valueOf(id) });
			}
		} else if ((id == null) && ((remoteSystemId != null) && (remoteKey != null)) && (remoteKey.trim().length() != 0)) {
			// If we have a remote system ID and a remote key but no CF identifier,
			// retrieve the remote key object table and get the appropriate CF ID
			RemoteKeyReference localObjectId = RemoteKeyReferenceDAO.getLocalObjectId(conn, ObjectType.EVENT.value(), remoteSystemId, remoteKey);
			// A mapping found for the remote key must point at an event; any other object type
			// gives RK_MISMATCHING_TYPE.
			if (localObjectId != null) {
				// We have a matching CF clue for the remote key
				// Validate that it set the correct object
				if (!localObjectId.getObjectType().equals(ObjectType.EVENT.value())) { // types don't match
					CFReason.RK_MISMATCHING_TYPE.log(new String[] { remoteKey }, _logger, CLS, "insertOrUpdate");
					throw new DAOInputException(CFReason.RK_MISMATCHING_TYPE,
							new Object[] { remoteKey, ObjectType.EVENT.value(), localObjectId.getObjectType() });
				}
				// Set the ID of the data object for a replace.
				id = localObjectId.getObjectId();
				event.setId(id);
				event.setRemoteSystemId(remoteSystemId);
				// If the CF identifier does not exist, then we have an error
				if (!isExist(conn, id)) {
					CFReason.OBJECT_NOT_FOUND.log(new String[] { String.valueOf(id) }, _logger, CLS, "insertOrUpdate");
					throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, new String[] { String.valueOf(id) });
				}
			} else { // null returned, need to insert a new remote key clue
				insert = true;
				// Insert into the database after inserting the core object
			}
		}

		// When we insert, we need to perform the event insert
		// then populate the Remote Key Clue table with the
		// new object and locate the record. In an update, we need
		// to locate the appropriate object so that we can
		// replace member values.
		if (insert) {
			// On insert the event row goes in first so that the generated id exists before the
			// payload, properties and relationships that reference it are written.
			insertOrUpdate(conn, locale, event, insert);
		}

		// Insert or update the payload
		insertOrUpdatePayload(conn, event.getId(), event.getPayload());

		// Handle properties
		PropertyDAO.upsert(conn, locale, PropertyType.EVENT_PROPERTY, event.getProperties(), event.getId());
		GenericRelationshipDAO.replace(conn, locale, ObjectReferenceType.EVENT_TO_EVENT, event.getId(),
				event.getEventRelationships());
		// The list returned by replace is written back onto the event, so the caller's object
		// holds what replace returned.
		event.setValueAssessments(ValueAssessmentDAO.replace(conn, locale, event.getValueAssessments(), ValueAssessmentDAO.ValueAssessmentType.EVENT, event.getId(),
				true));
		// Locations also receive the insert flag, unlike the other dependents.
		SpatialLocationDAO.upsert(conn, locale, event.getLocations(), ObjectType.EVENT, event.getId(), insert);
		GenericRelationshipDAO.replace(conn, locale, ObjectReferenceType.EVENT_TO_PARTY, event.getId(), event.getEventRoles());
		GenericRelationshipDAO.replace(conn, locale, ObjectReferenceType.EVENT_TO_ACCOUNT, event.getId(), event.getEventAcctRefs());
		GenericRelationshipDAO.replace(conn, locale, ObjectReferenceType.EVENT_TO_PHYSOBJ, event.getId(), event.getObjectReferences());

		if (!insert) { // Update the table after we have completed updates.
			insertOrUpdate(conn, locale, event, insert);
		}

		_logger.exiting(CLS, methodName);
	}

	/**
	 * Resolves channel, status, geography and type stereotypes to ids, then runs the INSERT or
	 * UPDATE. An unknown stereotype gives UNKNOWN_STEREOTYPE before any SQL runs. On insert it
	 * also stores the generated id, resets the fraud markers and records the remote key mapping.
	 */
	private static void insertOrUpdate(Connection conn, ULocale locale, Event event, boolean insert) throws DAOException, DAOInputException {
		String methodName = "insertOrUpdate";
		_logger.entering(CLS, methodName, new Object[] { conn, locale, event, Boolean.valueOf(insert) });

		String sql = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		Long remoteSystemId  = event.getRemoteSystemId();

		// Get the stereotype matches for the freeform data
		Long channelId = null;
		if (event.getChannelType() != null) {
			GenericTypePOJO pojo = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.CHANNEL, event.getChannelType());
			if (pojo == null) {
				throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, new Object[] { event.getChannelType(), StereotypeLookupType.CHANNEL.getTable() });
			}
			channelId = pojo.getId();
		}

	      Long statusTypeId = null;
             if (event.getEventStatus() != null) {
                           GenericTypePOJO pojo = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.EVENT_STATUS, event.getEventStatus());
                           if (pojo == null) {
                                         throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, new Object[] { event.getEventStatus(), StereotypeLookupType.EVENT_STATUS.getTable() });
                           }
                           statusTypeId = pojo.getId();
             }
		
		Long geographyId = null;
		if (event.getGeography() != null) {
			GenericTypePOJO type = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.GEOGRAPHY, event.getGeography());
			if (type == null) {
				throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, new Object[] { event.getGeography(), StereotypeLookupType.GEOGRAPHY.getTable() });
			}
			geographyId = type.getId();
		}

		try {

			// Resolve the event type
			GenericTypePOJO typePOJO = null;
			// An empty type string counts as no type and writes a null EVENT_TYPE_ID, whereas
			// channel, status and geography are only checked for null.
			if ((event.getType() != null) && !event.getType().isEmpty()) {
				typePOJO = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.EVENT_TYPE, event.getType());
				if (typePOJO == null) {
					throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, new Object[] { event.getType(), StereotypeLookupType.EVENT_TYPE.getTable() });
				}
			}

			// Convert date forms
			Calendar plannedStart = StringUtils.convertFromISOFormat("plannedStart", event.getPlannedStart());
			Calendar plannedEnd = StringUtils.convertFromISOFormat("plannedEnd", event.getPlannedEnd());
			Calendar actualStart = StringUtils.convertFromISOFormat("actualStart", event.getActualStart());
			Calendar actualEnd = StringUtils.convertFromISOFormat("actualEnd", event.getActualEnd());

			if (insert) {
				// Both statements bind the same 11 values in the same order as the setters below;
				// the UPDATE adds EVENT_ID as a 12th parameter.
				sql = 
					"INSERT INTO CFFACT.EVENT " +
					"(NAME, DESCRIPTION, EVENT_TYPE_ID, PLANNED_START, PLANNED_END, ACTUAL_START, ACTUAL_END, EVENT_REFERENCE, CHANNEL_ID, EVENT_STATUS_ID, GEOGRAPHY_ID) "
						+ "VALUES " + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			} else {
				sql = 
					"UPDATE CFFACT.EVENT " +
					"SET (NAME, DESCRIPTION, EVENT_TYPE_ID, PLANNED_START, PLANNED_END, ACTUAL_START, ACTUAL_END, EVENT_REFERENCE, CHANNEL_ID, EVENT_STATUS_ID, GEOGRAPHY_ID) "
						+ "= " + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " + "WHERE EVENT_ID = ?";
			}

			// Initialize the insert or update prepared statement
			ps = conn.prepareStatement(sql, (insert) ? PreparedStatement.RETURN_GENERATED_KEYS : PreparedStatement.NO_GENERATED_KEYS);

			// Handle input parameters
			int pos = 1;
			// The truncated description is written back onto the event, so the caller and the
			// later re-read see the stored value. Name and reference are not truncated here.
			event.setDescription(StringUtils.truncate(event.getDescription(), CFConstants.DESCRIPTION_MAX_LENGTH));

			DBManager.setString(ps, pos++, event.getName());
			DBManager.setString(ps, pos++, event.getDescription());
			DBManager.setLong(ps, pos++, (typePOJO != null) ? typePOJO.getId() : null);

			DBManager.setTimestamp(ps, pos++, plannedStart);
			DBManager.setTimestamp(ps, pos++, plannedEnd);

			DBManager.setTimestamp(ps, pos++, actualStart);
			DBManager.setTimestamp(ps, pos++, actualEnd);

			DBManager.setString(ps, pos++, event.getEventReference());

			DBManager.setLong(ps, pos++, channelId);
			DBManager.setLong(ps, pos++, statusTypeId);
			DBManager.setLong(ps, pos++, geographyId);

			if (!insert) {
				DBManager.setLong(ps, pos++, event.getId());
			}

			// execute the insert or update
			// Zero rows can only come from an update whose EVENT_ID no longer exists.
			if (ps.executeUpdate() == 0) {
				CFReason.OBJECT_NOT_FOUND.log(new String[] { String.valueOf(event.getId()) }, _logger, CLS, "insertOrUpdate");
				throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, new String[] { String.valueOf(event.getId()) });
			}

			// Updated the event POJO with generated id for an insertion
			if (insert) {
				// The new id is read from the first column of the generated-keys row.
				rs = ps.getGeneratedKeys();
				if ((rs != null) && (rs.next())) {
					event.setId(DBManager.getLong(rs, 1));
				}
			}
				
			// Updating the migrated fields on the object
			if (insert) {
				// A newly inserted event has no fraud history yet, so both markers start false.
				event.setPastConfirmedFraud(false);
				event.setPastSuspectedFraud(false);
			}
			
			// Handle the mapping for a new remote key
			if (insert && ((event.getRemoteKey() != null) && (event.getRemoteKey().trim().length() != 0) && (remoteSystemId != null))) {
				RemoteKeyReferenceDAO.insert(conn, locale, event.getId(), remoteSystemId, ObjectType.EVENT.value(), event.getRemoteKey());
				event.setRemoteSystemId(remoteSystemId);
			}

		} catch (CFException e) { // System errors for translation
			// Keeps the reason code and arguments of the CFException while turning it into an
			// input error for the caller.
			throw new DAOInputException(e.getReasonCode(), e.getArgs());
		} catch (SQLIntegrityConstraintViolationException e) {
			Utils.logException(_logger, CLS, methodName, sql, e);
			throw new DAOInputException(CFReason.DATABASE_CONSTRAINT_VIOLATION, new Object[] { G11NUtils.getMessage(locale, OBJECT_TYPE_STRING) });
		} catch (SQLDataException e) {
			Utils.logException(_logger, CLS, methodName, sql, e);
			DBManager.checkAuthorizationException(e);
			throw new DAOInputException(CFReason.DATABASE_INPUT_TOO_LARGE_ERROR, new Object[] { G11NUtils.getMessage(locale, OBJECT_TYPE_STRING) });
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, sql, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}

		_logger.exiting(CLS, methodName);
	}

	/**
	 * Checks that a CFFACT.EVENT row with this EVENT_ID exists, using the shared BaseDAO helper.
	 */
	private static boolean isExist(Connection conn, long id) throws DAOException {
		return isExist(conn, "CFFACT.EVENT", "EVENT_ID", id, true);
	}

	/**
	 * Returns the stored payload text, or null when there is no payload row or the CLOB is null.
	 */
	private static String getPayload(Connection conn, Long id) throws DAOException {
		String methodName = "getPayload";
		_logger.entering(CLS, methodName, new Object[] { conn, id });
		String result = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		String query = null;
		Clob clob = null;
		try {
			query = 
				"SELECT " + 
				"DATA " + 
				"FROM CFFACT.EVENT_PAYLOAD " + 
				"WHERE EVENT_ID = ?";
			
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, id);
			rs = st.executeQuery();
			if (rs.next()) {
				clob = rs.getClob(1);
				if (clob != null) {
					// read the clob
					long length = clob.length();
					// Clob positions start at 1, so reading from 1 for the full length returns the
					// whole value.
					result = clob.getSubString(1, (int) length);
				}
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			// The CLOB is closed before its result set and statement.
			DBManager.close(clob);
			DBManager.close(rs);
			DBManager.close(st);
		}
		_logger.exiting(CLS, methodName);
		return result;
	}

	/**
	 * Deletes any payload row for the event; finding none is not an error.
	 */
	private static void deletePayload(Connection conn, Long id) throws DAOException {
		String methodName = "deletePayload";
		_logger.entering(CLS, methodName, new Object[] { conn, id });
		PreparedStatement st = null;
		String query = 
			"DELETE FROM CFFACT.EVENT_PAYLOAD " + 
			"WHERE EVENT_ID = ?";
		
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, id);
			st.executeUpdate();
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(st);
		}
		_logger.exiting(CLS, methodName);
	}

	/**
	 * Replaces the payload by deleting first and inserting only when the text is not blank, so
	 * there is never more than one row from this method and a blank payload leaves none. The CLOB
	 * is created on the same connection, filled from position 1 and bound as the DATA value.
	 */
	private static void insertOrUpdatePayload(Connection conn, Long id, String payload) throws DAOException {
		String methodName = "insertOrUpdatePayload";
		_logger.entering(CLS, methodName, new Object[] { conn, id, payload });
		deletePayload(conn, id);
		if (!StringUtils.isBlank(payload)) {
			PreparedStatement st = null;
			String query = null;
			Clob clob = null;
			try {
				query = 
					"INSERT INTO CFFACT.EVENT_PAYLOAD " + 
					"(EVENT_ID, DATA) " + 
					"VALUES (?, ?)";
				
				_logger.fine(query);
				st = conn.prepareStatement(query);
				DBManager.setLong(st, 1, id);
				clob = conn.createClob();
				clob.setString(1, payload);
				st.setClob(2, clob);
				st.executeUpdate();
			} catch (SQLException e) {
				Utils.logException(_logger, CLS, methodName, query, e);
				throw new DAOException(CFReason.DATABASE_ERROR);
			} finally {
				DBManager.close(clob);
				DBManager.close(st);
			}
		}
		_logger.exiting(CLS, methodName);
	}
}
