/*
 * Sends imported objects to the analysis request handler in three ways: one object at a time, from
 * a given id list, or by querying the CFFACT tables for every row of each object type whose
 * TIMESTAMP falls within a completed import's start and end. The bulk path is
 * putObjInfoToAnalysisReqQueue, which opens a connection and has getAnalysisRequestMessages build
 * every batch through getObjectsWithinTimeframe. It then submits the batches in order and stops at
 * the first one that reports errors. getObjectIds runs the same time-range query but returns bare
 * ids, and requireIdentifier checks every type string before it becomes a table name. The three
 * queue methods log failures and surface them as DAOException, wrapping anything else as
 * UNKNOWN_ERROR.
 */
package com.ibm.fci.dao.data_import;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.ImportPattern;
import com.ibm.fci.ObjectType;
import com.ibm.fci.analysis.message.AnalysisRequest;
import com.ibm.fci.common.message.SubmittedObject;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.audit.pojo.DataImportPOJO;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.data_import.pojo.DataImportConstants;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.fci.handlers.AnalysisRequestHandler;
import com.ibm.fci.handlers.HttpAnalysisResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;

public class NotifyDAO {

    private static final String CLS = NotifyDAO.class.getName();
	private static final String PKG = NotifyDAO.class.getPackage().getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(PKG);
    /**
     * Row count for the object type currently being batched; getAnalysisRequestMessages zeroes it
     * before each type and getObjectsWithinTimeframe adds one per row. Being static, it is shared
     * by every caller, and it is read only in log messages.
     */
    private static long cumulatedTotal = 0L;
    /**
     * Running count of every row batched by getObjectsWithinTimeframe since the class was loaded;
     * nothing here resets it, and it appears only in log messages.
     */
    private static Long returnTotal = 0L;

	/**
	 * Sends one object for analysis only when its type is flagged: the type string is looked up as
	 * an OBJECT_TYPE stereotype, and only a row whose additional data is exactly "1" triggers a
	 * request. The caller owns conn, which is used only for that lookup and is neither committed
	 * nor released here.
	 */
	public static void putLevelOneObjectToAnalysisReqQueue(
			Connection conn, Long objectId, String objType) throws DAOException {
		final String methodName = "putPartyToAnalysisReqQueue";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[]{objectId, objType});
		}

		try {
			GenericTypePOJO gtp = null;
			// A null objType skips the lookup, so nothing is sent and the method returns normally;
			// the same happens when no stereotype row is found.
			if (objType != null)
				gtp = GenericTypeDAO.getByStereotype(conn,
						StereotypeLookupType.OBJECT_TYPE, objType);
			if (gtp != null && gtp.getAdditionalData() != null
					&& "1".equals(gtp.getAdditionalData())) {
				if (_logger.isLoggable(Level.FINEST))
					_logger.logp(Level.FINEST, CLS, methodName,
							"Sending id " + objectId + " with stereotype"
									+ objType);
				AnalysisRequest requestMessage = new AnalysisRequest();
                requestMessage.setImportPattern(ImportPattern.BATCH);
                SubmittedObject submittedObject =
					new SubmittedObject();
				// The submitted object is always tagged PARTY, whatever objType names; objType
				// only decides whether anything is sent.
				submittedObject.setObjectType(ObjectType.PARTY);
				submittedObject.setObjectId(objectId);
				requestMessage.getMessageData().add(submittedObject);
				AnalysisRequestHandler handler = new AnalysisRequestHandler();
				// Passes a wait time of 0 and never reads the returned response, so only
				// exceptions thrown by run reach the caller.
				handler.run(requestMessage, 0);
			}
		} catch (DAOException ex) {
			_logger.logp(Level.SEVERE, CLS, methodName,
					ex.getLocalizedMessage(), ex);
			// DAOException is rethrown unchanged so its reason is kept; any other exception is
			// wrapped as UNKNOWN_ERROR carrying the original message.
			throw ex;
		} catch (Exception ex) {
			_logger.logp(Level.SEVERE, CLS, methodName,
					ex.getLocalizedMessage(), ex);
			throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[]{ex
					.getLocalizedMessage()});
		}
		_logger.exiting(CLS, methodName);
	}


    /**
     * Puts the objects of the given types that lie within the import date range onto the analysis request queue.
     * DataImportPOJO importRequest contains start and end dates needed by getAnalysisRequestMessages(..) method.
     * @param importId
     * @param importRequest
     * @param objectTypes
     * @return number of objects queued by this import
     * @throws DAOException
     */
    public static Long putObjInfoToAnalysisReqQueue (Long importId, DataImportPOJO importRequest, String[] objectTypes) throws DAOException {
        // A waitTime of 0 makes the four-argument overload substitute
        // DataImportConstants.DEFAULT_WAIT_TIME.
        return putObjInfoToAnalysisReqQueue (importId, importRequest, objectTypes, 0);
    }


    /**
     * Submits every id in the list as a single AnalysisRequest, all tagged with the same
     * objectType, with no 500-object batching and no database access. A null or empty list returns
     * without contacting the handler.
     */
    public static void putObjectIdsToAnalysisReqQueue (List<Long> objectIdList, ObjectType objectType) throws DAOException {
        String methodName = "putObjectIdsToAnalysisReqQueue";

        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(CLS, methodName, new Object[]{objectType, objectIdList});
        }

        if ((objectIdList != null) && (objectIdList.size() != 0)) {
            try {
                AnalysisRequest requestMessage = new AnalysisRequest();
                requestMessage.setImportPattern(ImportPattern.BATCH);
                for (final Long objId : objectIdList) {
                    SubmittedObject submittedObject = new SubmittedObject();
                    submittedObject.setObjectType(objectType);
                    submittedObject.setObjectId(objId);
                    requestMessage.getMessageData().add(submittedObject);
                }
                AnalysisRequestHandler handler = new AnalysisRequestHandler();
                // Uses a fixed wait time of 60, unlike the other paths, which pass 0 or a
                // configurable value.
                HttpAnalysisResponse response = handler.run(requestMessage, 60L);
                Long errorCount = response.getErrorCount();
                // Only a non-null count other than zero counts as failure, so a null count passes.
                // The thrown Exception is caught just below and becomes a DAOException.
                if (errorCount != null && (errorCount == null || !errorCount.equals(0L))) {
                    if (_logger.isLoggable(Level.FINER)) {
                        _logger.logp(Level.FINE, CLS, methodName, "there are " + errorCount + " in this batch" + " batch.");
                    }
                    throw new Exception (CLS + ":" + methodName + ", " + "AnalysisRequestHandle.run(..) call fails, error count = " + errorCount);
                }
                if (_logger.isLoggable(Level.FINE)) {
                    _logger.logp(Level.FINE, CLS, methodName, "no error in this batch.");
                }
            } catch (Exception e) {
                _logger.logp(Level.SEVERE, CLS, methodName, e.getLocalizedMessage(), e);
                // Every failure here, including the error-count exception above, is rewrapped as
                // UNKNOWN_ERROR with the original message.
                throw new DAOException(CFReason.UNKNOWN_ERROR,
                                       new Object[]{e.getLocalizedMessage()});
            }

            if (_logger.isLoggable(Level.FINER)) {
                _logger.exiting(CLS, methodName);
            }
        } else {
            if (_logger.isLoggable(Level.FINER)) {
                _logger.exiting(CLS, methodName, " Nothing to put in Analysis Request Queue.");
            }
            return;
        }
    }

    /**
     * DataImportPOJO importRequest contains start and end dates needed by getAnalysisRequestMessages(..) method.
     * @param importId
     * @param importRequest
     * @param objectTypes
     * @param waitTime
     * @return number of objects queued by this import
     * @throws DAOException
     */
    public static Long putObjInfoToAnalysisReqQueue (Long importId, DataImportPOJO importRequest, String[] objectTypes, long waitTime) throws DAOException {

		Connection conn = null;
        // Counts the objects in each batch handed to the handler, including a batch whose response
        // then reports errors; in that case the exception means the count is never returned.
        long total = 0L;
        String methodName = "putObjInfoToAnalysisReqQueue";

		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[]{importId, objectTypes, Long.valueOf(waitTime)});
		}

        try {
            if (waitTime == 0) {
                waitTime = DataImportConstants.DEFAULT_WAIT_TIME;
            }
            // get start and end date from importRequest
            if (importRequest != null) {
                // A null importRequest skips all work and returns 0; the finally block still runs,
                // with conn still null.
                conn = DBManager.getConnection();
                // Auto-commit is off for the queries that build the batches; the finally block
                // ends the connection's work through commitOrRollback before handing it back.
                conn.setAutoCommit(false);
                long loopNum = 0;
                // All batches for all types are built before any is sent, so every selected id is
                // held in memory at once.
                List<AnalysisRequest> requestList = getAnalysisRequestMessages(conn, importRequest, objectTypes, ImportPattern.BATCH);
                if ((requestList != null) && (requestList.size() > 0)) {
                    AnalysisRequestHandler handler = new AnalysisRequestHandler();
                    for (AnalysisRequest request : requestList) {
                        if (request != null) {
                            // One-based batch number, used only in the log messages below.
                            ++loopNum;
                            total += request.getMessageData().size();
                            // Batches go out in list order, so a failing batch leaves the earlier
                            // ones already submitted and the later ones unsent.
                            HttpAnalysisResponse response = handler.run(request, waitTime);
                            Long errorCount = response.getErrorCount();
                            // As in putObjectIdsToAnalysisReqQueue, a null count is success and
                            // any other non-zero count aborts the loop with an exception.
                            if (errorCount != null && (errorCount == null || !errorCount.equals(0L))) {
                                if (_logger.isLoggable(Level.FINER)) {
                                    _logger.logp(Level.FINE, CLS, methodName, ", batch number: " + loopNum + ", there are " + errorCount + " in this batch" + " batch.  An error will be thrown");
                                }
                                throw new Exception (CLS + ":" + methodName + ", " + "AnalysisRequestHandle.run(..) call fails, error count = " + errorCount);
                            } else if (_logger.isLoggable(Level.FINE)) {
                                _logger.logp(Level.FINE, CLS, methodName, ", batch number: " + loopNum + ", there is no error in this batch.");
                            }
                        }
                    }
                }
                else {
                    // This early return still passes through the finally block, so the connection
                    // is committed or rolled back and returned.
                    _logger.exiting(CLS, methodName, " Nothing to put in Analysis Request Queue.");
                    return total;
                }
            }
        } catch (DAOException ex) {
            _logger.logp(Level.SEVERE, CLS, methodName,
                    ex.getLocalizedMessage(), ex);
            throw ex;
        } catch (Exception ex) {
            _logger.logp(Level.SEVERE, CLS, methodName,
                    ex.getLocalizedMessage(), ex);
            throw new DAOException(CFReason.UNKNOWN_ERROR,
                    new Object[]{ex.getLocalizedMessage()});
        } finally {
            // Runs on every exit path, including the early return and thrown errors, so the
            // connection opened above goes back to DBManager.
            DBManager.commitOrRollback(conn, true);
            DBManager.returnConnection(conn);
        }
        _logger.exiting(CLS, methodName, total);
        return total;
    }

    /**
     * The method will create a list of AnalysisRequest.
     * AnalysisRequest limit batch number of messages at a time.
     * @param conn
     * @param importRequest
     * @param objectTypes
     * @param importType
     * @return list of AnalysisRequest
     * @throws Exception
     * @throws DAOException
     */
    public static List<AnalysisRequest> getAnalysisRequestMessages (Connection conn, DataImportPOJO importRequest, String[] objectTypes, ImportPattern importType) throws Exception, DAOException{

        String methodName = "getAnalysisRequestMessage";

		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[]{conn, importRequest, objectTypes, importType});
		}

        // Stays empty, and is returned empty, whenever any precondition below fails, so callers
        // never receive null.
        List<AnalysisRequest> analysisRequestList = new ArrayList<AnalysisRequest>();

        // Batches are built only when there is a connection and an import request with COMPLETED
        // status, non-null start and end strings and a record count above 0. Only then is
        // objectTypes read, and at that point it must not be null.
        if (conn != null && importRequest != null) {
            Long status = importRequest.getStatus();
            if (status != null && status.equals(DataImportConstants.DATA_IMPORT_STATUS_COMPLETED)) {
                String importStart = importRequest.getImportStart();
                String importEnd = importRequest.getImportEnd();
                Long noOfRecords = importRequest.getRecordCount();
                if (importStart != null && importEnd != null && noOfRecords != null && noOfRecords > 0) {
                    int index = 0;
                    // get the objects of each type within startTime and endTime
                    while (index < objectTypes.length) {
                        // Each type starts its own request, so one AnalysisRequest never mixes
                        // object types; the batches of all types collect in one list, in
                        // objectTypes order.
                        AnalysisRequest requestMessage = new AnalysisRequest();
                        requestMessage.setImportPattern(importType);
                        long numOfObjects = 0L;
                        cumulatedTotal = 0L;
                        try {
                            // The count returned for the type's last batch is not used further.
                            // index advances only on success, so any exception ends the loop and
                            // leaves the method.
                            numOfObjects = getObjectsWithinTimeframe(conn, importStart, importEnd, objectTypes[index], analysisRequestList, requestMessage, numOfObjects, importType);
                            ++index;
                        } catch (DAOException ex) {
                            // Both catch blocks rethrow unchanged, so an IllegalArgumentException
                            // from requireIdentifier or a date parse error reaches the caller as
                            // it is.
                            throw ex;
                        } catch (Exception e) {
                            throw e;
                        }
                    }
                    _logger.exiting(CLS, methodName, analysisRequestList);
                    return analysisRequestList;
                }
            }
        }
        _logger.exiting(CLS, methodName, analysisRequestList);
        return analysisRequestList;
    }

	/**
	 * Retrieves a list of object IDs matching the query parameters
	 *
	 * @param startDateTime
	 *          Date to start the query in ISO-8601 format
	 * @param endDateTime
	 *          Date to end the query in ISO-8601 format
	 * @param objectType
	 *          Type of object to retrieve IDs from (Party Id, Txn Id, etc)
	 *
	 * @return List of objects IDs
	 */
	public static List<Long> getObjectIds(String startDateTime, String endDateTime, String objectType) throws Exception {
		final String methodName = "getObjects";
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLS, methodName);

		// Validation happens before a connection is taken, so a bad type fails with
		// IllegalArgumentException without holding a connection.
		requireIdentifier(objectType);
		Connection conn = DBManager.getConnection();
		conn.setAutoCommit(false);

		// Fetch party, account or transaction IDs and timestamp
		String dbSchema = "CFFACT";
		String dbTable = objectType.toUpperCase();
		// The id column comes from the type before the renames below. "party" reads PARTY_ID from
		// CFFACT.PARTY, while "transaction" reads TRANSACTION_ID from CFFACT.TRANSACTION_RECORDS.
		String dbIdKey = dbTable + "_ID";
		String dbWhere = "WHERE TIMESTAMP >= ? AND TIMESTAMP <= ?";
		Calendar startTime = null, endTime = null;
		// Certain object types require naming modifications
		if (dbTable.contentEquals("TRANSACTION")) {
			dbTable = "TRANSACTION_RECORDS";
		} else if (dbTable.contentEquals("GROUP")) {
			dbTable = "GEN_GROUP";
		} else if (dbTable.contentEquals("PHYSICAL_OBJECT")) {
			dbIdKey = "OBJECT_ID";
		}
		// Only the validated type is formatted into the SQL text. Both dates are bound as
		// parameters, and both bounds are inclusive.
		String query = String.format("SELECT %s, TIMESTAMP FROM %s.%s %s", dbIdKey, dbSchema, dbTable, dbWhere);
		_logger.fine(query);


		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;


		int pos;
		try {
			// Both strings must parse as ISO-8601; the names passed in only label the value in any
			// parse error.
			startTime = StringUtils.convertFromISOFormat("import_start", startDateTime);
			endTime = StringUtils.convertFromISOFormat("import_end", endDateTime);
		} catch (Exception e) {
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, _logger, CLS, methodName);
			// The connection has to be released here because this parse runs before the try block
			// whose finally would release it.
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
			throw e;
		}

		List<Long> ids = new ArrayList<>();

		try {
			preparedStatement = conn.prepareStatement(query);

			pos = 1;
			DBManager.setTimestamp(preparedStatement, pos++, startTime);
			DBManager.setTimestamp(preparedStatement, pos++, endTime);

			resultSet = preparedStatement.executeQuery();
			while (resultSet.next()) {
				// Only the id column is read and the selected TIMESTAMP is ignored. Ids keep the
				// order the result set returns them in, with no deduplication.
				ids.add(resultSet.getLong(dbIdKey));
			}

		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			// The SQLException is logged but not chained, so the caller sees only DATABASE_ERROR.
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(resultSet);
			DBManager.close(preparedStatement);
			// Runs on success and on SQL failure alike, closing the cursor and statement before
			// the connection goes back to DBManager.
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}

		_logger.exiting(CLS, methodName, ids);
		return ids;
	}

    /**
     * Adds the objects of one type within the import date range to the analysis request list,
     * starting a new AnalysisRequest every 500 objects.
     * @param conn
     * @param startDateTime
     * @param endDateTime
     * @param objectType
     * @param analysisRequestList
     * @param requestMessage
     * @param numOfObjects
     * @param importType
     * @return number of objects in the last batch
     * @throws DAOException
     * @throws Exception
     */
    private static long getObjectsWithinTimeframe(Connection conn, String startDateTime, String endDateTime, String objectType,
                                                             List<AnalysisRequest> analysisRequestList, AnalysisRequest requestMessage, long numOfObjects,
                                                             ImportPattern importType)
            throws DAOException, Exception {
        // Works on the caller's connection and never commits or closes it. It appends batches to
        // analysisRequestList, and the caller's requestMessage instance always becomes the type's
        // first batch.
        String methodName = "getObjectsWithinTimeframe";
        if (_logger.isLoggable(Level.FINER))
            _logger.entering(CLS, methodName,
                    new Object[]{conn, startDateTime, endDateTime, objectType,
                    analysisRequestList, requestMessage, Long.valueOf(numOfObjects), importType});

            // Fetch party, account or transaction IDs and timestamp
            String dbSchema = "CFFACT";
            // Performs the same validation and table and column naming as getObjectIds, so both
            // methods select identical rows for the same type and dates.
            String dbTable = requireIdentifier(objectType).toUpperCase();
            String dbIdKey = dbTable + "_ID";
            String dbWhere = "WHERE TIMESTAMP >= ? AND TIMESTAMP <= ?";
            Calendar startTime = null, endTime = null;
            // Tracks whichever request is currently open, so the partly filled last batch can be
            // appended after the loop.
            AnalysisRequest finalMessage = requestMessage;

            // Certain object types require naming modifications
            if (dbTable.contentEquals("TRANSACTION")) {
                dbTable = "TRANSACTION_RECORDS";
            } else if (dbTable.contentEquals("GROUP")) {
                dbTable = "GEN_GROUP";
            } else if (dbTable.contentEquals("PHYSICAL_OBJECT")) {
                dbIdKey = "OBJECT_ID";
            }
            String query = String.format("SELECT %s, TIMESTAMP FROM %s.%s %s", dbIdKey, dbSchema, dbTable, dbWhere);
            _logger.fine(query);

            PreparedStatement preparedStatement = null;
            ResultSet resultSet = null;

            int pos;
            try {
                startTime = StringUtils.convertFromISOFormat("import_start", startDateTime);
                endTime = StringUtils.convertFromISOFormat("import_end", endDateTime);
            } catch (Exception e) {
                CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, _logger, CLS, methodName);
                // Rethrows without touching the connection, because the caller owns it and
                // releases it.
                throw e;
            }

            try {
                preparedStatement = conn.prepareStatement(query);

                pos = 1;
                DBManager.setTimestamp(preparedStatement, pos++, startTime);
                DBManager.setTimestamp(preparedStatement, pos++, endTime);

                resultSet = preparedStatement.executeQuery();
                while (resultSet.next()) {
                    ++numOfObjects;
                    ++cumulatedTotal;
                    ++returnTotal;
                    // add the current request to the list and start a new one once the batch size is exceeded
                    if (numOfObjects > 500L) {
                        analysisRequestList.add(requestMessage);
                        requestMessage = new AnalysisRequest();
                        requestMessage.setImportPattern(importType);
                        finalMessage = requestMessage;
                        numOfObjects = 1; // reset numOfObjects to 1 to count the current message to be of one in current batch
                        if (_logger.isLoggable(Level.FINE)) {
                            _logger.logp(Level.FINE, CLS, methodName, ", object type = " + objectType + ".  cumulated total = " + cumulatedTotal + ". return Total = " + returnTotal + ".  Now reached batch size of " + 500L + ".  Create a new instance of AnalysisRequest.  List size is now: " + analysisRequestList.size());
                        }
                    }
                    SubmittedObject submittedObject = new SubmittedObject();
                    // The type is matched by exact string equality against each ObjectType value.
                    // A string that matches none still passes requireIdentifier but leaves the
                    // submitted object's type unset.
                    if (objectType.equals(ObjectType.ACCOUNT.value())) {
                        submittedObject.setObjectType(ObjectType.ACCOUNT);
                    } else if (objectType.equals(ObjectType.EVENT.value())) {
                        submittedObject.setObjectType(ObjectType.EVENT);
                    } else if (objectType.equals(ObjectType.GROUP.value())) {
                        submittedObject.setObjectType(ObjectType.GROUP);
                    } else if (objectType.equals(ObjectType.PARTY.value())) {
                        submittedObject.setObjectType(ObjectType.PARTY);
                    } else if (objectType.equals(ObjectType.PHYSICAL_OBJECT.value())) {
                        submittedObject.setObjectType(ObjectType.PHYSICAL_OBJECT);
                    } else if (objectType.equals(ObjectType.TRANSACTION.value())) {
                        submittedObject.setObjectType(ObjectType.TRANSACTION);
                    }
                    // The id is read from the same column named in the SELECT, so the
                    // PHYSICAL_OBJECT case reads OBJECT_ID.
                    submittedObject.setObjectId(resultSet.getLong(dbIdKey));
                    requestMessage.getMessageData().add(submittedObject);
                }
                // The open batch is appended only if it has items, so a type with no rows adds
                // nothing. With exactly 500 rows no split occurs, and the single full batch is
                // appended here.
                if (finalMessage.getMessageData().size() > 0) {
                    analysisRequestList.add(finalMessage);
                    if (_logger.isLoggable(Level.FINE)) {
                        _logger.logp(Level.FINE, CLS, methodName, ", object type = " + objectType + ".  cumulated total = " + cumulatedTotal + ". return Total = " + returnTotal + ".  Add finalMessage to analysisRequestList.  List size is now: " + analysisRequestList.size());
                    }
                }
            } catch (SQLException e) {
                Utils.logException(_logger, CLS, methodName, query, e);
                throw new DAOException(CFReason.DATABASE_ERROR);
            } finally {
                // Only the cursor and statement are closed; the connection stays open for the
                // caller's next object type.
                DBManager.close(resultSet);
                DBManager.close(preparedStatement);
            }

            _logger.exiting(CLS, methodName, numOfObjects);
            // Returns the size of the last batch, not the total rows for the type.
            return numOfObjects;
    }

    /**
     * Rejects null and any string that is not a letter or underscore followed by letters, digits
     * or underscores. "party" and "PHYSICAL_OBJECT" pass, while "party;x" or "1party" throw
     * IllegalArgumentException. A valid value comes back unchanged, so calls can be chained.
     */
    private static String requireIdentifier(String objectType) {
        if (objectType == null || !objectType.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("Invalid object type: " + objectType);
        }
        return objectType;
    }
}
