/*
 * Reads and writes transaction records in CFFACT.TRANSACTION_RECORDS over JDBC, joined to the
 * type, channel and status lookup tables. Every read runs BASE_SELECT and BASE_FROM with its own
 * WHERE clause. processMultipleResultSet then maps the rows to Transaction objects in one pass
 * and, in a second pass, fills in lookup values and child data through other DAOs on the same
 * connection. Writes go through insertOrUpdate, which picks insert or update from the internal id
 * and the remote system and key. A new row is inserted before its child data, while an existing
 * row is rewritten after it. Overloads without a connection take a pooled connection with
 * auto-commit off and end it through DBManager.commitOrRollback in finally, while overloads given
 * a connection leave transaction control to the caller.
 */
package com.ibm.fci.dao.transaction;

import com.ibm.fci.CFConstants;
import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.G11NUtils;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.account.CardDAO;
import com.ibm.fci.dao.account.pojo.Card;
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
import com.ibm.fci.dao.group.GroupDAO;
import com.ibm.fci.dao.group.pojo.Group;
import com.ibm.fci.dao.transaction.pojo.Transaction;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Data access methods for objects of type Transaction.
 **/
public class TransactionDAO extends BaseDAO
{
	public final static String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\n(C) Copyright Example Corp. All Rights Reserved\n\n";
	/**
	 * Integer-digit limit for the two amount columns; 17 plus RIGHT_OF_DECIMAL gives the 19 total
	 * digits, and insertOrUpdateTransaction passes both to Utils.checkValue before writing either
	 * amount.
	 */
	private static int LEFT_OF_DECIMAL = 17; // DECIMAL (19,2)
	/**
	 * Also used as the scale when amounts are read back in processMultipleResultSet, so read and
	 * write agree on two fraction digits.
	 */
	private static int RIGHT_OF_DECIMAL = 2; // DECIMAL (19,2)

    private static final String CLS = TransactionDAO.class.getName();
    private static final CFMLogger _logger = CFMLogger.getLogger(TransactionDAO.class.getPackage().getName());

    /**
     * Message key passed to G11NUtils.getMessage so that constraint and input-too-large errors
     * name the object type in the caller's locale.
     */
    private final static String OBJECT_TYPE_STRING = "OBJECT_TYPE_TRANSACTION";

    /**
     * processMultipleResultSet reads these columns by position, from 1 (TRANSACTION_ID) through 16
     * (LINE_OF_BUSINESS_ID), so adding, removing or reordering a column here means changing that
     * reader in the same way. The channel column is selected without an alias and is read by
     * position only.
     */
    private static final String BASE_SELECT =
		"SELECT TXN.TRANSACTION_ID, " +
		"TXN.BUSINESS_TIMESTAMP, " +
 		"TXN.SUBMISSION_TIMESTAMP, " + 
		"TXN.COMPLETED_TIMESTAMP, " +
		"TXN.CURRENCY_VALUE, " +
		"TXN.NORMALIZED_VALUE, " +
		"TXN.CURRENCY_ID, " +
		"TXNTY.STEREOTYPE AS TYPE, " +
		"TXN.TRANSACTION_REFERENCE, " +
		"TXN.DESCRIPTION, " +
		"TXN.CARD_ID, " +
		"TXN.TIMESTAMP, " +
		"CHL.STEREOTYPE, " +
		"TXNS.STEREOTYPE AS STATUS, " +
		"TXN.GEOGRAPHY_ID, " +
		"TXN.LINE_OF_BUSINESS_ID ";

    /**
     * The type table is joined with INNER JOIN, so a row with no matching TRANSACTION_TYPE row is
     * not returned. Channel and status use outer joins, so a missing value comes back as SQL NULL
     * and the matching stereotype is left unset.
     */
    private static final String BASE_FROM =
		"FROM CFFACT.TRANSACTION_RECORDS TXN " +
		"INNER JOIN CFFACT.TRANSACTION_TYPE TXNTY " +
		"ON TXN.TRANSACTION_TYPE_ID = TXNTY.TRANSACTION_TYPE_ID " +
		"LEFT OUTER JOIN CFFACT.CHANNEL CHL " +
		"ON TXN.CHANNEL_ID = CHL.CHANNEL_ID " +
		"LEFT OUTER JOIN CFFACT.TRANSACTION_STATUS TXNS " +
		"ON TXN.TRANSACTION_STATUS_ID = TXNS.TRANSACTION_STATUS_ID ";
		
    /**
     * Slot indexes into the Long[4] that processMultipleResultSet fills for each row, holding
     * foreign keys from the first pass until the second pass resolves them.
     */
    private final static int CURRENCY_ID = 0;
    private final static int CARD_ID = 1;
    private final static int GEOGRAPHY_ID = 2;
    private final static int LINE_OF_BUSINESS_ID = 3;

	/**
	 * Return the Transaction object for the given ID.
	 * <p>
	 * @param conn The database connection to use.
	 * @param locale The locale to use.
	 * @param txnId The ID of the Transaction object to retrieve.
	 * @param fullObject Indicates whether to return all child objects.
	 * <p>
	 * @return The Transaction object.
	 *
	 * @throws DAOException
	 */
    public static Transaction get(Connection conn, ULocale locale, Long txnId, boolean fullObject)
        throws DAOException
    {
    	final String methodName = "get";
    	if (_logger.isLoggable(Level.FINER)) {
   			_logger.entering(CLS, methodName, new Object[]{ conn, locale, txnId, fullObject });
    	}
        Transaction transaction = null;
        PreparedStatement prepStmt = null;
        ResultSet rs = null;
        String query = null;
        
        try {
                // The ID condition is appended to the shared select and from text, so this returns
                // the same columns as every other read.
                query = BASE_SELECT + 
                		BASE_FROM +
                		"WHERE TXN.TRANSACTION_ID = ?";

				prepStmt = conn.prepareStatement(query);
				// txnId is a boxed Long, so a null id fails here with NullPointerException during
				// unboxing, which the SQLException handler below does not catch.
				prepStmt.setLong(1, txnId);
		
				_logger.fine(query);
				rs = prepStmt.executeQuery();
				// Returns null when no row matches, so callers must check for null rather than
				// expect an exception.
				transaction = processSingleResultSet(conn, locale, rs, fullObject);

        } catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
            // Only the result set and statement are closed; the connection belongs to the caller
            // and stays open.
            DBManager.close(rs);
            DBManager.close(prepStmt);
        }
        _logger.exiting(CLS, methodName, transaction);
        return transaction;
    }


    /**
     * Lightweight lookup that fills in only the transaction reference, without joins or child
     * queries; returns null when the id has no row.
     */
    public static Transaction getSummary(Connection conn, ULocale locale, long transactionId)
		throws DAOException
	{
    	final String methodName = "getSummary";
    	if (_logger.isLoggable(Level.FINER)) {
   			_logger.entering(CLS, methodName, new Object[]{ conn, locale, transactionId });
    	}
		Transaction transaction = null;
		PreparedStatement prepStmt = null;
		ResultSet rs = null;
		String query = null;
		try {
			query = 
				"SELECT TRANSACTION_REFERENCE " +
				"FROM CFFACT.TRANSACTION_RECORDS " +
				"WHERE TRANSACTION_ID = ?";

			_logger.fine(query);
			prepStmt = conn.prepareStatement(query);
			prepStmt.setLong(1, transactionId);
			rs = prepStmt.executeQuery();

			// At most the first row is used, and the Transaction is created only when a row
			// exists.
			if (rs.next()) {
				transaction = new Transaction();
				int columnId = 1;
				transaction.setTransactionReference(DBManager.getString(rs, columnId++));
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			// The exception goes to DBManager.checkAccessFailure before the generic DATABASE_ERROR
			// is thrown, so access failures are handled there first.
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(prepStmt);
		}
		
        _logger.exiting(CLS, methodName, transaction);
		return transaction;
	}

	/**
	 * Given a list of unique object references, return the set of corresponding Transaction objects.
	 * Null references and unrecognized IDs will be skipped.
	 */
	public static List<Transaction> get(ULocale locale, List<ObjectRef> refs, boolean fullObject)
        throws DAOException
	{
    	final String methodName = "get";
    	
		// One connection will be used for all queries.
        Connection conn = null;
        try {
            // The list is sized from refs before any connection is taken, so a null refs list
            // fails before DBManager is touched.
            List<Transaction> results = new ArrayList<Transaction>(refs.size());
	        conn = DBManager.getConnection();
	        // With auto-commit off, all lookups share one database transaction that is committed
	        // in batches below and finally in the finally block.
	        conn.setAutoCommit(false);
	        
	        // Loop through the object refs, retrieving each object and adding to the list
	        // of results.
	        int count = 0;
	        for (ObjectRef ref : refs) {
	        	if (ref != null) {
	        		Transaction transaction = get(conn, locale, ref.getObjectID(), fullObject);
	        		if (transaction != null) {
	        			results.add(transaction);
	        		}
	        	}
	        	++count;
	        	// Periodically commit the work.
	        	if (count >= CFConstants.BULK_RETRIEVAL_COMMIT_COUNT) {
           	 		conn.commit();
           	 		count = 0;	// Reset our counter.
	        	}
	        }
        	return results;
        } catch (SQLException e) {
        	// Really bad database failure, use the standard DAO exception handling.
            Utils.logException(_logger, CLS, methodName, null, e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } catch (DAOException e) {
        	// Rethrow any (other) DAO exceptions.
        	throw e;
        } catch (Exception e) {
        	// Unexpected problem.
            CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
            throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() });
        } finally {
	       	// Runs on both success and failure, and the connection is always handed back to
	       	// DBManager after it.
	       	DBManager.commitOrRollback(conn, true);
	        DBManager.returnConnection(conn);
        }
	}

	/**
	 * Returns summary-level objects (fullObject false): the card column is skipped and no card or
	 * other full-object children are loaded. The list is empty when the card has no transactions.
	 */
	@SuppressWarnings("unused")
	public static List<Transaction> getTransactionByCardId(Connection conn, ULocale locale, Long cardId)
        throws DAOException
    {
    	final String methodName = "getTransactionByCardId";
    	if (_logger.isLoggable(Level.FINER)) {
   			_logger.entering(CLS, methodName, new Object[]{ conn, locale, cardId });
    	}
		List<Transaction> txns = new ArrayList<Transaction>();
        PreparedStatement prepStmt = null;
        ResultSet rs = null;
        String query = null;
        try {
        	query =
				BASE_SELECT +
				BASE_FROM + 
				"WHERE TXN.CARD_ID = ?";
			// Execute the select.
			prepStmt = conn.prepareStatement(query);
			// As in get, a null cardId fails on unboxing before the query runs.
			prepStmt.setLong(1, cardId);
			_logger.fine(query);
			rs = prepStmt.executeQuery();
			txns = processMultipleResultSet(conn, locale, rs, false);
	    } catch (SQLException e) {
	        Utils.logException(_logger, CLS, methodName, query, e);
	        throw new DAOException(CFReason.DATABASE_ERROR);
	    } finally {
	        DBManager.close(rs);
	        DBManager.close(prepStmt);
	    }

		_logger.exiting(CLS, methodName, txns);
		return txns;
    }

	/**
	 * Maps every row of a result set positioned before its first row. All rows are read into txns
	 * and typeIds before any follow-up query is sent on conn. The second pass then resolves lookup
	 * ids and loads child data for each transaction in turn.
	 */
	private static List<Transaction> processMultipleResultSet(Connection conn, ULocale locale, ResultSet rs, boolean fullObject)
		throws DAOException, SQLException 
	{
		List<Transaction> txns = new ArrayList<Transaction>();
		List<Long[]> typeIds = new ArrayList<Long[]>();
	    Transaction transaction;

		while (rs.next()) {
			// Slot layout follows the CURRENCY_ID, CARD_ID, GEOGRAPHY_ID and LINE_OF_BUSINESS_ID
			// constants; the card slot stays null unless fullObject is set.
			Long[] tids = new Long[4]; // Currency, card, geography and line of business IDs
			int pos = 1; // First column
			transaction = new Transaction();
			transaction.setId(rs.getLong(pos++));
			transaction.setBusinessTimestamp(
				StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
			transaction.setSubmissionTimestamp(
				StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
			transaction.setCompletionTimestamp(
			    StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
			// Both amounts are read with a scale of two fraction digits, matching the
			// DECIMAL(19,2) columns.
			transaction.setCurrencyValue(DBManager.getBigDecimal(rs, pos++, RIGHT_OF_DECIMAL));
			transaction.setNormalizedValue(DBManager.getBigDecimal(rs, pos++, RIGHT_OF_DECIMAL));
			tids[CURRENCY_ID] = DBManager.getLong(rs,  pos++);
			transaction.setTransactionType(rs.getString(pos++));
			transaction.setTransactionReference(rs.getString(pos++));
			transaction.setDescription(rs.getString(pos++));
			// The card id column (position 11) is still consumed when not needed, so that the
			// timestamp, channel, status, geography and line-of-business reads stay on their
			// positions.
			if (!fullObject) {
				// Skip the card id.
				++pos;
			} else {
				// raw card id, not card object.
				tids[CARD_ID] = DBManager.getLong(rs,  pos++);
			}
			// Column 12 is the record's own TIMESTAMP column, read through
			// DBManager.getGeneratedTimestamp instead of getTimestamp.
			transaction.setTimestamp(
					StringUtils.convertToISOFormat(DBManager.getGeneratedTimestamp(rs,pos++)));


			String channel = DBManager.getString(rs, pos++);
			// A null channel (no match in the outer join) leaves channelType unset rather than
			// setting an empty stereotype.
			if (channel != null)
			{
				Stereotype st = new Stereotype(StereotypeLookupType.CHANNEL);
				st.setValue(channel);
				transaction.setChannelType(st);
			}

			String status = DBManager.getString(rs, pos++);
			// Status follows the same rule as channel: it is set only when the outer join found a
			// status row.
			if (status != null)
			{
				Stereotype st = new Stereotype(StereotypeLookupType.TRANSACTION_STATUS);
				st.setValue(status);
				transaction.setTransactionStatus(st);
			}
			tids[GEOGRAPHY_ID] = DBManager.getLong(rs,  pos++);
			tids[LINE_OF_BUSINESS_ID] = DBManager.getLong(rs,  pos++);
			txns.add(transaction);
			typeIds.add(tids);
		}


		// Index i pairs each transaction with the id array added in the same loop iteration,
		// because both lists grow together.
		for (int i = 0; i < txns.size(); i++) {
			transaction = txns.get(i);
			Long currency_id = typeIds.get(i)[CURRENCY_ID];
			Long card_id = null;
			if (fullObject) {
				card_id =  typeIds.get(i)[CARD_ID];
			}
			Long geographyId = typeIds.get(i)[GEOGRAPHY_ID];
			Long lineOfBusinessId = typeIds.get(i)[LINE_OF_BUSINESS_ID];
		    if (transaction != null ) {
				Long txnId = transaction.getId();
			    // Each lookup runs only for a non-null foreign key. An id with no matching lookup
			    // row leaves the field unset instead of failing the read.
			    if ( null != currency_id) {
			    	GenericTypePOJO gtp = GenericTypeDAO.getByID(
							conn, StereotypeLookupType.CURRENCY, currency_id.longValue() );
			    	if ( null != gtp ) {
			    		transaction.setCurrency(gtp.getStereotype());
			    	}
			    }

			    if ( null != geographyId) {
			    	GenericTypePOJO gtp = GenericTypeDAO.getByID(
							conn, StereotypeLookupType.GEOGRAPHY, geographyId.longValue() );
			    	if ( null != gtp ) {
			    		transaction.setGeography(gtp.getStereotype());
			    	}
			    }

			    if (null != lineOfBusinessId) {
			    	GenericTypePOJO gtp = GenericTypeDAO.getByID(
							conn, StereotypeLookupType.LINE_OF_BUSINESS, lineOfBusinessId.longValue() );
			    	if ( null != gtp ) {
			    		transaction.setLineOfBusiness(gtp.getStereotype());
			    	}
			    }

				// Properties, remote key, fraud data and locations are loaded for every
				// transaction, whether or not fullObject is set.
				transaction.setProperties(PropertyDAO.getAll(conn, PropertyType.TRANSACTION_PROPERTY, txnId));
				// Add any associated remote system information.
	            RemoteKeyReference rk = RemoteKeyReferenceDAO.getRemoteKey(conn, txnId, ObjectType.TRANSACTION.value());
				// The remote system name is looked up only when a remote key mapping exists for
				// this transaction.
				if (rk != null) {
					transaction.setRemoteKey(rk.getRemoteKey());
					transaction.setRemoteSystemId(rk.getSystemId());
					SystemRefPOJO ref = SystemRefDAO.getSystemRefByID(conn, rk.getSystemId());
					transaction.setRemoteSystemName(ref.getStereotype());
				}
				
				transaction.setFraudAssessments(FraudAssessmentDAO.getLatestByContext(conn, FraudAssessmentDAO.FraudAssessmentType.TRANSACTION, txnId, null));
				
				// Add any "flags" (markers) associated with fraud assessments for the transaction
				Map<String, Boolean> objectMarkers = FraudAssessmentDAO.getObjectMarkers(conn, FraudAssessmentDAO.FraudAssessmentType.TRANSACTION, txnId);
				// Missing map keys yield null, so both past-fraud flags can be null rather than
				// false for a transaction with no markers.
				transaction.setPastConfirmedFraud(objectMarkers.get("confirmed"));
				transaction.setPastSuspectedFraud(objectMarkers.get("positive"));
				
				// Add any associated spatial locations.
	            transaction.setLocations(SpatialLocationDAO.getAll(conn, locale, ObjectType.TRANSACTION, txnId));

	            // Full objects also load the card and every relationship and child collection,
	            // which costs several extra queries per transaction.
	            if (fullObject) {
					// A null card id (CARD_ID NULL in the row) leaves card unset.
					if (card_id != null ) {
						transaction.setCard(getTransactionCard(conn,  locale,  card_id));
					}
					transaction.setAccountReferences(TransactionAccountReferenceDAO.getAccountReferences(conn, locale, txnId));
					transaction.setTransactionRelationships(GenericRelationshipDAO.getAll(conn, ObjectReferenceType.TXN_TO_TXN, txnId));
					transaction.setTransactionDispositions(TransactionDispositionDAO.getAll(conn, txnId));
					transaction.setTransactionRoles(GenericRelationshipDAO.getAll(conn, ObjectReferenceType.TXN_TO_PARTY, txnId));
					transaction.setValueAssessments(ValueAssessmentDAO.getAll(conn, locale, ValueAssessmentDAO.ValueAssessmentType.TRANSACTION, txnId));
					transaction.setAnnotations(AnnotationDAO.getAll(conn, ObjectType.TRANSACTION, txnId));
					
					transaction.setFolioReferences(getFolioReferences(conn, ObjectType.TRANSACTION, txnId));
					transaction.setRelatedEvents(
							GenericRelationshipDAO.getAll(conn, ObjectReferenceType.TXN_TO_EVENT, txnId));

					transaction.setPhysicalObjectRoles(GenericRelationshipDAO.getAll(conn, ObjectReferenceType.TXN_TO_PHYSOBJ, txnId));
					transaction.setGroupReferences(
						  GroupDAO.getGroupReferences(conn,false, txnId, Group.ObjectGroupReference.TXN_GROUP_REFERENCE) );

	            }

		    }
		}

		return txns;
	}

	/**
	 * Used for lookups by TRANSACTION_ID. Returns the first mapped transaction, or null when the
	 * result set had no rows. Any extra rows would still be fully loaded by
	 * processMultipleResultSet before being dropped.
	 */
	private static Transaction processSingleResultSet(Connection conn, ULocale locale, ResultSet rs, boolean fullObject)
	    	throws DAOException, SQLException 
    {
		List<Transaction> txns = processMultipleResultSet(conn, locale, rs, fullObject);
		if ( txns.size() == 0 ) {
			return null;
		}
		return txns.get(0);
    }

	private static Card getTransactionCard(Connection conn, ULocale locale, Long cardId)
            throws DAOException
    {
		// The card is loaded with the false flag passed to CardDAO, not as a full card object.
		return CardDAO.getCardByCardID(conn, locale, cardId, false);
    }

    /**
     * Convenience overload that runs get on its own connection with auto-commit off and ends it
     * through DBManager.commitOrRollback in finally; returns null when the id is unknown.
     */
    public static Transaction get(ULocale locale, Long txnId, boolean fullObject) throws DAOException
    {
       	final String methodName = "get";
        Connection conn = null;
        try {
	        conn = DBManager.getConnection();
	        conn.setAutoCommit(false);
	        return get( conn, locale, txnId, fullObject);
        } catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, null, e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        } finally {
	       	DBManager.commitOrRollback(conn, true);
	        DBManager.returnConnection(conn);
        }
    }

	/**
	 * Convenience overload for getTransactionByCardId that owns its connection in the same way as
	 * the get overload above.
	 */
	public static List<Transaction> getTransactionByCardId(ULocale locale, Long cardId)
		throws DAOException
{
	   	final String methodName = "getTransactionByCardId";
	    Connection conn = null;
	    try {
	        conn = DBManager.getConnection();
	        conn.setAutoCommit(false);
	        return getTransactionByCardId( conn, locale, cardId);
	    } catch (SQLException e) {
	        Utils.logException(_logger, CLS, methodName, null, e);
	        throw new DAOException(CFReason.DATABASE_ERROR);
	    } finally {
	       	DBManager.commitOrRollback(conn, true);
	        DBManager.returnConnection(conn);
	    }
}
	/**
	 * Saves the transaction on its own connection and returns it as re-read from the database.
	 * Failures with the REMOTEKEY_OBJECT_ALREADY_EXISTS reason are retried up to
	 * CFConstants.MAX_ATTEMPTS times; any other failure propagates at once. All work is committed
	 * only when the save and the re-read both succeed.
	 */
	public static Transaction insertOrUpdate(ULocale locale, Transaction transaction)
        throws DAOInputException, DAOException
	{
    	final String methodName = "insertOrUpdate";
    	Connection conn = null;
    	boolean commit = false;
    	try {
	        conn = DBManager.getConnection();
	        conn.setAutoCommit(false);
	        // The caller's id is kept so each attempt can restore it, because a failed attempt may
	        // already have stored a newly generated id on the object.
	        Long id = transaction.getId();
	        int count = 0;
	        boolean success = false;
	        DAOInputException lastFailure = null;
	        do {
	        	++count;
	        	try {
			        // Restoring the id means that a caller with no id goes through the remote key
			        // lookup again on retry, so a mapping written since the last attempt leads to
			        // an update instead of another insert.
			        transaction.setId(id);
			        insertOrUpdate(conn, locale, transaction);
			        success = true;
	        	} catch (DAOInputException e) {
	        		if (!CFReason.REMOTEKEY_OBJECT_ALREADY_EXISTS.equals(e.getReason())) {
	        				throw e;		// Unexpected failure.
	        		}
	        		lastFailure = e;
	        		// The partial work of the failed attempt is rolled back before the next
	        		// attempt starts on the same connection.
	        		DBManager.commitOrRollback(conn, false);
	        	}
	        } while (!success & count < CFConstants.MAX_ATTEMPTS);
	        
	        if (!success) {
	        	// lastFailure is never null here, because the loop can end without success only
	        	// after the catch block has set it.
	        	throw lastFailure;		// Using the last exception, rethrow it.
	        }
	        // The full re-read runs on the same uncommitted connection, so it sees this save and
	        // returns generated ids and child data as stored.
	        transaction = get(conn, locale, transaction.getId(), true);
	        commit = true;
	        return transaction;
	    } catch (SQLException e) {
	        Utils.logException(_logger, CLS, methodName, null, e);
	        throw new DAOException(CFReason.DATABASE_ERROR);
	    } finally {
	       	// commit is true only after the re-read succeeded. Every exception path, including DAO
	       	// exceptions that propagate unchanged, ends with commitOrRollback(conn, false).
	       	DBManager.commitOrRollback(conn, commit);
	        DBManager.returnConnection(conn);
	    }
	}

	/**
	 * Saves the transaction and its related data on the caller's connection without committing.
	 * The row is inserted first when it is new, so child records can use the generated id; an
	 * existing row is rewritten last. The caller decides whether the work is committed.
	 */
	public static void insertOrUpdate(Connection conn, ULocale locale, Transaction transaction)
        throws DAOInputException, DAOException
    {
    	final String methodName = "insertOrUpdate";
    	_logger.entering(CLS, methodName, new Object[]{ conn, locale, transaction });
	    if (transaction == null) {
	    	throw new DAOInputException(CFReason.MISSING_ARG, new String[] { "transaction" });
	    }
	    Long id = transaction.getId();

	    boolean insert = false;
	    // The resolved remote system id is written back onto the transaction, and
	    // insertOrUpdateTransaction later reads it from there when it records a new remote key.
	    Long remoteSystemId = resolveRemoteIdentification(
	    						conn,
	    						transaction.getRemoteSystemId(),
	    						transaction.getRemoteSystemName());
	    transaction.setRemoteSystemId(remoteSystemId);
	    String remoteKey = transaction.getRemoteKey();

	    // Three cases follow. With no id and no complete remote key, a new row is inserted. With
	    // an id and either no remote system or the local federation id, the row must already
	    // exist. With no id but a complete remote key, the existing mapping decides. An id
	    // together with a non-local remote system matches none of them and is updated without the
	    // existence check.
	    if (id == null && (remoteSystemId == null || remoteKey == null || remoteKey.trim().length() == 0)) {
	    // Insert if the internal ID is missing and no remote key information present.
	    	insert = true;
	    } else if (id != null && (remoteSystemId == null || CFConstants.LOCAL_FEDERATION_ID.equals(remoteSystemId))) {
	    	// Local update, require that the ID is provided in the input and if is not present, report an error.
	    	if (!isExist(conn, id.longValue())) {
			    CFReason.OBJECT_NOT_FOUND.log(new String[]{String.valueOf(id)}, _logger, CLS, methodName);
			    throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, new String[]{String.valueOf(id)});
			}
	    } else if (id == null && remoteSystemId != null && remoteKey != null && remoteKey.trim().length() != 0) {
	    	// We have remote identification and no local id.  Check to see if an associated id
	    	// is present in the database.  If so, use the existing id and fall through to update.
	    	// If not, then we'll insert.
	    	RemoteKeyReference localObjectId =  RemoteKeyReferenceDAO.getLocalObjectId(conn, ObjectType.TRANSACTION.value(), remoteSystemId, remoteKey);
	    	if (localObjectId != null) {
	    		// A remote key already mapped to a different object type is rejected with that
	    		// type in the error arguments, instead of overwriting another kind of object.
	    		if (!localObjectId.getObjectType().equals(ObjectType.TRANSACTION.value())) {
	    			CFReason.RK_MISMATCHING_TYPE.log(new String[] { remoteKey }, _logger, CLS, methodName);
	    			throw new DAOInputException(CFReason.RK_MISMATCHING_TYPE, new Object[] { remoteKey, ObjectType.TRANSACTION.value(), localObjectId.getObjectType() });
	    		}
	    		// Local object is present, use this as the local id and update.
	    		id = localObjectId.getObjectId();
	    		transaction.setId(id);
	    		transaction.setRemoteSystemId(remoteSystemId);
		    	// The mapping can name an id whose row no longer exists, so existence is checked
		    	// again before the update path is taken.
		    	if (!isExist(conn, id.longValue())) {
				    CFReason.OBJECT_NOT_FOUND.log(new String[]{String.valueOf(id)}, _logger, CLS, methodName);
				    throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, new String[]{String.valueOf(id)});
				}
		    } else {
		    	// We didn't find a matching local id and is no local id provided, insert.
		    	insert = true;
		    }
	    }

	    if (insert)  {
	    	// Inserting here gives child records below a real TRANSACTION_ID. In the update case
	    	// the row itself is written only at the end of this method.
	    	insertOrUpdateTransaction(conn, locale, transaction, insert);
	    	id = transaction.getId();
	    }
	    // An existing card matching the given card is looked up first, so updateOrInsertCard
	    // updates it instead of creating a duplicate. The card's final id is then taken back from
	    // the card object.
	    Long cardId = CardDAO.findCard(conn, transaction.getCard() );

	    if (transaction.getCard() != null) {
	    	transaction.getCard().setId(cardId);
	    	CardDAO.updateOrInsertCard(conn, locale,  transaction.getCard());
	    	cardId = transaction.getCard().getId();
	    }

	    // The main INSERT and UPDATE statements leave CARD_ID out, so the link to the card is
	    // written only by this separate update.
	    updateTranCardID(conn, locale,  id, cardId);

	    // Add or update any related objects and object relationships.
	    PropertyDAO.upsert(conn, locale, PropertyType.TRANSACTION_PROPERTY, transaction.getProperties(), id);
	    GenericRelationshipDAO.replace(conn, locale, ObjectReferenceType.TXN_TO_TXN, id, transaction.getTransactionRelationships());
	    TransactionDispositionDAO.replace( conn, locale, id, transaction.getTransactionDispositions() );
	    GenericRelationshipDAO.replace(conn, locale, ObjectReferenceType.TXN_TO_PARTY, id, transaction.getTransactionRoles() );
	    GenericRelationshipDAO.replace(conn, locale, ObjectReferenceType.TXN_TO_PHYSOBJ, id, transaction.getPhysicalObjectRoles());
	    // Value assessments are stored back from the replace result, so the caller's object
	    // reflects what was saved.
	    transaction.setValueAssessments( ValueAssessmentDAO.replace(conn, locale, transaction.getValueAssessments(), ValueAssessmentDAO.ValueAssessmentType.TRANSACTION, id, insert));
	    SpatialLocationDAO.upsert(conn, locale, transaction.getLocations(), ObjectType.TRANSACTION, id, insert);

		// Account references are deleted and re-inserted rather than merged, so the new list fully
		// replaces the old one.
		TransactionAccountReferenceDAO.deletePrevAcctRefs(conn, id);
		TransactionAccountReferenceDAO.insertAccountReferences(conn, locale, id, transaction.getAccountReferences());


	    // Replace the event relationships before the final update of the transaction.
	    GenericRelationshipDAO.replace(conn, locale, ObjectReferenceType.TXN_TO_EVENT, transaction.getId(), transaction.getRelatedEvents());
	    
	    // Update the transaction record being sure that the original "insert"
	    // flag is still set to its original value.
	    if (!insert) {
	    	insertOrUpdateTransaction(conn, locale, transaction, insert);
	    }

	    _logger.exiting(CLS, methodName, transaction);
	}

    /**
     * Sets only CARD_ID on one transaction row. A constraint violation becomes a DAOInputException
     * with the localized object type name, and any other SQL failure becomes DATABASE_ERROR. The
     * number of updated rows is not checked.
     */
    private static void updateTranCardID(Connection conn, ULocale locale, Long txnId, Long cardId )
    	throws DAOInputException, DAOException {
       	final String methodName = "updateTranCardID";
    	_logger.entering(CLS, methodName, new Object[]{ conn, locale, txnId, cardId });
    	PreparedStatement ps = null;
        int pos;
        String sql =
	    		"UPDATE CFFACT.TRANSACTION_RECORDS SET "+
					"(CARD_ID) = (?) " +
					"WHERE TRANSACTION_ID = ?";
        try {
	      	ps = conn.prepareStatement(sql);
	    	pos = 1;
	    	DBManager.setLong(ps, pos++, cardId);
	    	DBManager.setLong(ps, pos++, txnId);
	    	ps.executeUpdate();

        } catch (SQLIntegrityConstraintViolationException e) {
            Utils.logException(_logger, CLS, methodName, sql, e);
            throw new DAOInputException(CFReason.DATABASE_CONSTRAINT_VIOLATION,
                                        new Object[] { G11NUtils.getMessage(locale, OBJECT_TYPE_STRING) });
        } catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, sql, e);
            throw new DAOException(CFReason.DATABASE_ERROR);
	    } finally {
	        DBManager.close(ps);
	    }
        _logger.exiting(CLS, methodName, txnId);
    }
	/**
	 * Writes the main row for either insert or update. First it turns each stereotype name
	 * (currency, type, status, channel, geography, line of business) into its lookup id. A null
	 * name leaves that column NULL; an unknown name fails with UNKNOWN_STEREOTYPE, naming its
	 * table, before any SQL runs.
	 */
	private static void insertOrUpdateTransaction(Connection conn, ULocale locale, Transaction transaction,
			boolean insert) throws DAOException, DAOInputException
    {
    	final String methodName = "insertOrUpdateTransaction";
    	if (_logger.isLoggable(Level.FINER)) {
   			_logger.entering(CLS, methodName, new Object[]{ conn, locale, transaction, insert });
    	}
	    String sql = null;
	    PreparedStatement ps = null;
	    ResultSet rs = null;

	    // The remote system id was resolved earlier by insertOrUpdate, so it is read back from the
	    // transaction rather than resolved again.
	    Long remoteSystemId = transaction.getRemoteSystemId();
	    Long currencyId = null;
    	if (transaction.getCurrency() != null) {
    	    GenericTypePOJO currencyType = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.CURRENCY, transaction.getCurrency());
    	    if (currencyType == null) {
    	    	throw new DAOInputException(
    	    			CFReason.UNKNOWN_STEREOTYPE,
                        new Object[] { transaction.getCurrency(), StereotypeLookupType.CURRENCY.getTable() });
    	    }
    	    currencyId = currencyType.getId();
    	}

	    Long typeId = null;
    	if (transaction.getTransactionType() != null) {
    		GenericTypePOJO pojo = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.TRANSACTION_TYPE, transaction.getTransactionType());
		    if (pojo == null) {
		    	throw new DAOInputException(
		    			CFReason.UNKNOWN_STEREOTYPE,
		                        new Object[] { transaction.getTransactionType(), StereotypeLookupType.TRANSACTION_TYPE.getTable()});
		    }
		    typeId = pojo.getId();
    	} 
    	
    	
    	Long statusTypeId = null;
    	if (transaction.getTransactionStatus() != null) {
    		GenericTypePOJO pojo = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.TRANSACTION_STATUS, transaction.getTransactionStatus());
		    if (pojo == null) {
		    	throw new DAOInputException(
		    			CFReason.UNKNOWN_STEREOTYPE,
		                        new Object[] { transaction.getTransactionStatus(), StereotypeLookupType.TRANSACTION_STATUS.getTable()});
		    }
		    statusTypeId = pojo.getId();
    	}
    	
    	Long channelId = null;
    	if (transaction.getChannelType() != null) {
    		GenericTypePOJO pojo = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.CHANNEL, transaction.getChannelType());
    		if (pojo == null) {
    			throw new DAOInputException(
    					CFReason.UNKNOWN_STEREOTYPE,
    					new Object[] { transaction.getChannelType(), StereotypeLookupType.CHANNEL.getTable()});
    		}
    		channelId = pojo.getId();
    	}

    	// Look up geography type, if provided.
    	Long geographyId = null;
    	if (transaction.getGeography() != null) {
    		GenericTypePOJO type = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.GEOGRAPHY, transaction.getGeography());
    		if (type == null) {
    			throw new DAOInputException(
                    CFReason.UNKNOWN_STEREOTYPE,
                    new Object[] { transaction.getGeography(), StereotypeLookupType.GEOGRAPHY.getTable() });
    		}
    		geographyId = type.getId();
    	}

    	// Look up line of business type, if provided.
    	Long lineOfBusinessId = null;
    	if (transaction.getLineOfBusiness() != null) {
    		GenericTypePOJO type = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.LINE_OF_BUSINESS, transaction.getLineOfBusiness());
    		if (type == null) {
    			throw new DAOInputException(
                    CFReason.UNKNOWN_STEREOTYPE,
                    new Object[] { transaction.getLineOfBusiness(), StereotypeLookupType.LINE_OF_BUSINESS.getTable() });
    		}
    		lineOfBusinessId = type.getId();
    	}
        try {

	    	// ISO timestamp strings are parsed inside the try, so a CFException raised during
	    	// parsing is rethrown by the catch below as a DAOInputException.
	    	Calendar busTS = StringUtils.convertFromISOFormat("businessTimestamp",transaction.getBusinessTimestamp());
	    	Calendar submitTS = StringUtils.convertFromISOFormat("submissionTimestamp",transaction.getSubmissionTimestamp());
	    	Calendar completeTS = StringUtils.convertFromISOFormat("completionTimestamp",transaction.getCompletionTimestamp());
	
	
	    	// Both statements bind the same 13 columns in the same order, so the binding code
	    	// below serves both. The update adds a 14th parameter for TRANSACTION_ID.
	    	if (insert) {
		        sql =	"INSERT INTO CFFACT.TRANSACTION_RECORDS (" +
		    				"TRANSACTION_REFERENCE, " +
		    				"DESCRIPTION, " +
		    				"BUSINESS_TIMESTAMP, " +
		    				"SUBMISSION_TIMESTAMP, " +
		    				"COMPLETED_TIMESTAMP, " +
		    				"NORMALIZED_VALUE, " +
		    				"CURRENCY_VALUE, " +
		    				"TRANSACTION_TYPE_ID, " +
		    				"TRANSACTION_STATUS_ID, " +
		    				"CURRENCY_ID, " +
		    				"CHANNEL_ID, " +
		    				"GEOGRAPHY_ID, " +
		    				"LINE_OF_BUSINESS_ID)  " +
		    			"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
	    } else {
	    	    sql = "UPDATE  CFFACT.TRANSACTION_RECORDS SET (" +
		    				"TRANSACTION_REFERENCE, " +
		    				"DESCRIPTION, " +
		    				"BUSINESS_TIMESTAMP, " +
		    				"SUBMISSION_TIMESTAMP, " +
		    				"COMPLETED_TIMESTAMP, " +
		    				"NORMALIZED_VALUE, " +
		    				"CURRENCY_VALUE, " +
		    				"TRANSACTION_TYPE_ID, " +
		    				"TRANSACTION_STATUS_ID, " +
		    				"CURRENCY_ID, " +
		    				"CHANNEL_ID, " +
		    				"GEOGRAPHY_ID, " +
		    				"LINE_OF_BUSINESS_ID) = (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) " +
                        "WHERE TRANSACTION_ID = ?";
	    }
        // Generated keys are requested only for the insert, which is the only case that reads them
        // back.
        ps = conn.prepareStatement(sql, (insert) ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);

        // Both amounts are checked against the 17 and 2 digit limits before any parameter is
        // bound, so an out-of-range value fails as VALUE_OUT_OF_BOUNDS with its column name rather
        // than as a database error.
        if (!Utils.checkValue(transaction.getNormalizedValue(), LEFT_OF_DECIMAL, RIGHT_OF_DECIMAL ) ) {
        	throw new DAOInputException(
        	        CFReason.VALUE_OUT_OF_BOUNDS,
                    new Object[] { String.valueOf(transaction.getNormalizedValue()), "CFFACT.T_TRANSACTION_RECORDS.NORMALIZED_VALUE" });
        }

        if (!Utils.checkValue(transaction.getCurrencyValue(), LEFT_OF_DECIMAL, RIGHT_OF_DECIMAL ) ) {
        	throw new DAOInputException(
        	        CFReason.VALUE_OUT_OF_BOUNDS,
                    new Object[] { String.valueOf(transaction.getCurrencyValue()), "CFFACT.T_TRANSACTION_RECORDS.CURRENCY_VALUE" });
        }
        int pos = 1;

        // truncate the description to 2000 characters
        transaction.setDescription(StringUtils.truncate(transaction.getDescription(),CFConstants.DESCRIPTION_MAX_LENGTH));
    	DBManager.setString(ps, pos++, transaction.getTransactionReference());
        DBManager.setString(ps, pos++, transaction.getDescription());
        DBManager.setTimestamp(ps, pos++, busTS);
        DBManager.setTimestamp(ps, pos++, submitTS);
        DBManager.setTimestamp(ps, pos++, completeTS);
        DBManager.setBigDecimal(ps, pos++, transaction.getNormalizedValue());
        DBManager.setBigDecimal(ps, pos++, transaction.getCurrencyValue());
        DBManager.setLong(ps, pos++, typeId);
        DBManager.setLong(ps, pos++, statusTypeId);
        DBManager.setLong(ps, pos++, currencyId);
        DBManager.setLong(ps, pos++, channelId);
        DBManager.setLong(ps, pos++, geographyId);
        DBManager.setLong(ps, pos++, lineOfBusinessId);
        
        if (!insert) {
        	// Binds the 14th placeholder, the WHERE TRANSACTION_ID of the update.
        	DBManager.setLong(ps, pos++, transaction.getId());
        }

        // Zero affected rows means an update hit no row, and it is reported as OBJECT_NOT_FOUND
        // with the id.
        if (ps.executeUpdate() == 0) {
        	CFReason.OBJECT_NOT_FOUND.log(
        			new String[]{String.valueOf(transaction.getId())}, _logger, CLS, methodName);
        	throw new DAOInputException(CFReason.OBJECT_NOT_FOUND,
				                                new String[]{String.valueOf(transaction.getId())});
        }

        // If there's a returned key on an insert, capture and store it in the transaction object.
        if (insert) {
        	rs = ps.getGeneratedKeys();
	        // One row is inserted, so this normally sets a single generated key; with several keys
	        // the last one would win.
	        while (rs != null && rs.next()) {
	        	transaction.setId(Long.valueOf(rs.getLong(1)));
	        }
        }

        // A newly inserted transaction has no fraud history, so both flags start as false instead
        // of null.
        if ( insert ) {
        	transaction.setPastConfirmedFraud(false);
        	transaction.setPastSuspectedFraud(false);
        }

        // Add remote key info for a new object, if provided.
        if (insert && remoteSystemId != null && transaction.getRemoteKey() != null && transaction.getRemoteKey().trim().length() != 0) {
			RemoteKeyReferenceDAO.insert(conn, locale, transaction.getId(), remoteSystemId, ObjectType.TRANSACTION.value(), transaction.getRemoteKey());
        	transaction.setRemoteSystemId(remoteSystemId);
        }
	    } catch (CFException e) {
			// Any CFException raised inside this try keeps its reason code and arguments but is
			// rethrown as an input error.
			throw new DAOInputException(e.getReasonCode(), e.getArgs());
	    } catch (SQLIntegrityConstraintViolationException e) {
	        Utils.logException(_logger, CLS, methodName, sql, e);
	        throw new DAOInputException(CFReason.DATABASE_CONSTRAINT_VIOLATION,
	                                    new Object[] { G11NUtils.getMessage(locale, OBJECT_TYPE_STRING) });
	    } catch (SQLDataException e) {
	    	// Assume this was a truncation error and throw the appropriate exception.
	        Utils.logException(_logger, CLS, methodName, sql, e);
	        // Check if this is a permission failure.  If so, log and exit with a DAO
	        // exception, otherwise assume the error is a truncation error.
	        DBManager.checkAuthorizationException(e);

	        throw new DAOInputException(CFReason.DATABASE_INPUT_TOO_LARGE_ERROR,
	                                    new Object[] { G11NUtils.getMessage(locale, OBJECT_TYPE_STRING) });
	    } catch (SQLException e) {
	        Utils.logException(_logger, CLS, methodName, sql, e);
	        throw new DAOException(CFReason.DATABASE_ERROR);
	    } finally {
	        DBManager.close(rs);
	        DBManager.close(ps);
	    }
    }
	/**
	 * Check to see if the transaction object with the specified ID exists in the database.
	 *
	 * @param conn The connection to use.
	 * @param id The ID of the object to check status for.
	 * @return true, if the object exists, false otherwise.
	 */
	private static boolean isExist(Connection conn, long id) throws DAOException
	{
		// Delegates to the generic existence check for this table and key column.
		return isExist(conn, "CFFACT.TRANSACTION_RECORDS", "TRANSACTION_ID", id, true);
	}

}
