/*
 * Reads and writes payment cards in CFFACT.CARD. All reads share one row mapping that fills a
 * Cards list from a select keyed by card id or account id, with the card type joined in as its
 * stereotype text. findCard resolves a card to a stored id, first by its own id and then by card
 * number. updateOrInsertCard inserts or updates on the caller's connection, depending on whether
 * the card has an id.
 */
package com.ibm.fci.dao.account;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.G11NUtils;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.BaseDAO;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.account.pojo.Card;
import com.ibm.fci.dao.account.pojo.Cards;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

/**
 * Payment cards, CFFACT.CARD. A card belongs to an account and is used by transactions
 * (CFFACT.TRANSACTION_RECORDS.CARD_ID); a card is found again by its id or its card number.
 */
public class CardDAO extends BaseDAO {

	private static final String CLS = CardDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(CardDAO.class.getPackage().getName());
	private static final String OBJECT_TYPE_STRING = "OBJECT_TYPE_CARD";

	/**
	 * The select ends with a space so each caller can append its WHERE clause. Its column order is
	 * the order in which query reads by position, and the outer join leaves the type null for a
	 * card that has none.
	 */
	private static final String BASE_SELECT = "SELECT C.CARD_ID, C.ACCOUNT_ID, C.CARD_NUMBER, T.STEREOTYPE, C.NAME_ON_CARD, C.ISSUE_DATE, C.EXPIRY_DATE "
			+ "FROM CFFACT.CARD C LEFT OUTER JOIN CFFACT.CARD_TYPE T ON C.CARD_TYPE_ID = T.CARD_TYPE_ID ";

	/**
	 * Reads a card on a connection of its own; null when there is none with this id.
	 */
	public static Card getCardByCardID(ULocale locale, Long cardId, boolean fullObject) throws DAOException {
		String methodName = "getCardByCardID";
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			// Auto-commit is off, and the finally block ends the transaction with true whether or
			// not the read threw.
			conn.setAutoCommit(false);
			return getCardByCardID(conn, locale, cardId, fullObject);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}
	}

	public static Card getCardByCardID(Connection conn, ULocale locale, Long cardId, boolean fullObject) throws DAOException {
		String methodName = "getCardByCardID";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, cardId, Boolean.valueOf(fullObject) });
		}
		Cards cards = query(conn, methodName, BASE_SELECT + "WHERE C.CARD_ID = ?", cardId);
		// Only the first card is taken; a null card list stands for no row and gives null.
		Card result = cards.getCard() == null ? null : cards.getCard().get(0);
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * The cards of an account; null when it has none.
	 */
	public static Cards getAll(Connection conn, Long accountId) throws DAOException {
		// Ordering by CARD_ID returns the account's cards lowest id first; an account without
		// cards gives null rather than an empty Cards.
		Cards cards = query(conn, "getAll", BASE_SELECT + "WHERE C.ACCOUNT_ID = ? ORDER BY C.CARD_ID", accountId);
		return cards.getCard() == null ? null : cards;
	}

	/**
	 * Runs a one-parameter select, binds the key as a long and maps each row into a new Card in
	 * column order; any SQL error becomes DATABASE_ERROR.
	 */
	private static Cards query(Connection conn, String methodName, String query, Long key) throws DAOException {
		Cards result = new Cards();
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setLong(st, 1, key);
			rs = st.executeQuery();
			while (rs.next()) {
				int pos = 1;
				Card card = new Card();
				card.setId(DBManager.getLong(rs, pos++));
				card.setAccountId(DBManager.getLong(rs, pos++));
				card.setCardNumber(DBManager.getString(rs, pos++));
				card.setType(DBManager.getString(rs, pos++));
				card.setNameOnCard(DBManager.getString(rs, pos++));
				card.setIssueTimestamp(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
				card.setExpiryTimestamp(StringUtils.convertToISOFormat(DBManager.getTimestamp(rs, pos++)));
				result.addCard(card);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		return result;
	}

	/**
	 * The id of the stored card this card is: the card's own id when it exists, else the id of the
	 * card with the same card number; null when there is none (or no card).
	 */
	public static Long findCard(Connection conn, Card card) throws DAOException {
		String methodName = "findCard";
		_logger.entering(CLS, methodName, new Object[] { conn, card });
		Long result = null;
		if (card != null) {
			// The id is checked before the number. For example, a card whose id 7 is not stored
			// but whose number matches stored card 12 resolves to 12, and a card with neither
			// resolves to null.
			if (card.getId() != null && isExist(conn, "CFFACT.CARD", "CARD_ID", card.getId().longValue(), false)) {
				result = card.getId();
			} else if (card.getCardNumber() != null) {
				result = findByNumber(conn, card.getCardNumber());
			}
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	private static Long findByNumber(Connection conn, String number) throws DAOException {
		String methodName = "findByNumber";
		// Several rows can match a number in this query; ordering by CARD_ID makes the lowest id
		// the one returned.
		String query = "SELECT CARD_ID FROM CFFACT.CARD WHERE CARD_NUMBER = ? ORDER BY CARD_ID";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query);
			DBManager.setString(st, 1, number);
			rs = st.executeQuery();
			return rs.next() ? DBManager.getLong(rs, 1) : null;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
	}

	/**
	 * Writes the card on the account: with an id the stored card is replaced, without one a card
	 * is added and gets its generated id.
	 */
	public static void updateOrInsertCard(Connection conn, ULocale locale, Card card, Long accountId) throws DAOException, DAOInputException {
		// The account id overwrites any account id already on the caller's card object before the
		// write.
		card.setAccountId(accountId);
		updateOrInsertCard(conn, locale, card);
	}

	/**
	 * Writes the card: with an id the stored card is replaced (keeping its account when the card
	 * names none), without one a card is added and gets its generated id.
	 */
	public static void updateOrInsertCard(Connection conn, ULocale locale, Card card) throws DAOException, DAOInputException {
		String methodName = "updateOrInsertCard";
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(CLS, methodName, new Object[] { conn, locale, card });
		}

		Long typeId = null;
		// A card with no type stores a null type id; a named type must exist in the card type
		// table, else UNKNOWN_STEREOTYPE with the type and table.
		if (card.getType() != null) {
			GenericTypePOJO type = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.CARD_TYPE, card.getType());
			if (type == null) {
				throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, card.getType(), StereotypeLookupType.CARD_TYPE.getTable());
			}
			typeId = type.getId();
		}

		boolean insert = card.getId() == null;
		// On update every column is overwritten, so a null number, name or date clears the stored
		// value; only ACCOUNT_ID uses COALESCE, which keeps the stored account when the card
		// carries none.
		String query = insert
				? "INSERT INTO CFFACT.CARD (ACCOUNT_ID, CARD_NUMBER, CARD_TYPE_ID, NAME_ON_CARD, ISSUE_DATE, EXPIRY_DATE) VALUES (?, ?, ?, ?, ?, ?)"
				: "UPDATE CFFACT.CARD SET (ACCOUNT_ID, CARD_NUMBER, CARD_TYPE_ID, NAME_ON_CARD, ISSUE_DATE, EXPIRY_DATE) = "
						+ "(COALESCE(?, ACCOUNT_ID), ?, ?, ?, ?, ?) WHERE CARD_ID = ?";
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			_logger.fine(query);
			st = conn.prepareStatement(query, insert ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
			int pos = 1;
			DBManager.setLong(st, pos++, card.getAccountId());
			DBManager.setString(st, pos++, card.getCardNumber());
			DBManager.setLong(st, pos++, typeId);
			DBManager.setString(st, pos++, card.getNameOnCard());
			DBManager.setTimestamp(st, pos++, StringUtils.convertFromISOFormat("issueTimestamp", card.getIssueTimestamp()));
			DBManager.setTimestamp(st, pos++, StringUtils.convertFromISOFormat("expiryTimestamp", card.getExpiryTimestamp()));
			if (!insert) {
				// The card id is bound last, as the WHERE parameter after the six column values.
				DBManager.setLong(st, pos++, card.getId());
			}
			// A zero row count can come only from an update whose CARD_ID is not stored.
			if (st.executeUpdate() == 0) {
				throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, String.valueOf(card.getId()));
			}
			if (insert) {
				// After an insert the generated CARD_ID is written back on the card, so the
				// caller's object carries its new id.
				rs = st.getGeneratedKeys();
				if (rs != null && rs.next()) {
					card.setId(DBManager.getLong(rs, 1));
				}
			}
		} catch (CFException e) {
			// CFException reasons and arguments are rethrown as input errors. Data that does not
			// fit is reported with the card object type in the caller's locale, and other SQL
			// errors become DATABASE_ERROR.
			throw new DAOInputException(e.getReasonCode(), e.getArgs());
		} catch (SQLDataException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOInputException(CFReason.DATABASE_INPUT_TOO_LARGE_ERROR, G11NUtils.getMessage(locale, OBJECT_TYPE_STRING));
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
		}
		_logger.exiting(CLS, methodName);
	}
}
