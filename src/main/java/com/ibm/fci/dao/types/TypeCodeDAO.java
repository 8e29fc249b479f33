/*
 * Reads and maintains the code rows of the type tables found in the database, and their per-locale
 * translations in language tables registered in CFCONFIG.LANGUAGE. Each public operation that
 * opens its own connection takes it from DBManager and returns it in finally. The writing
 * operations turn off auto-commit and pass DBManager.commitOrRollback a success flag that is set
 * only after their last statement. Type tables are found by checking StereotypeLookupType entries
 * against database metadata, so a name whose table is absent is rejected before any SQL uses it.
 * Reads join a language table onto the type table, and each new code is copied into every language
 * table by insert.
 */
package com.ibm.fci.dao.types;

import com.ibm.fci.CFConstants;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.types.pojo.LanguagePOJO;
import com.ibm.fci.dao.types.pojo.TypeCodePOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * The type-code tables (the tables of StereotypeLookupType that exist in the database and are read
 * by GenericTypeDAO itself: id, NAME, DESCRIPTION, STEREOTYPE, ORDER and an optional additional
 * column) and their translations.
 * <p>
 * An installed language is a row of CFCONFIG.LANGUAGE (its label is the locale, e.g. "fr" or
 * "fr_CA") naming its language table. A language table holds, for every code of every type table,
 * the code's NAME and DESCRIPTION in that language, by SOURCE (the qualified type table) and
 * CODE_ID. A language is installed with the codes' base texts, which are then translated by
 * updates in that language. Reads in a locale take the language table of the locale, or else of
 * its language; a blank translation keeps the base text.
 */
public class TypeCodeDAO {

	private static final String CLS = TypeCodeDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(TypeCodeDAO.class.getPackage().getName());

	/**
	 * Prefix of every language table that install creates, followed by the upper-cased label:
	 * "fr_CA" gives CFCONFIG.CODE_LANG_FR_CA.
	 */
	private static final String LANG_TABLE_PREFIX = "CFCONFIG.CODE_LANG_";

	/**
	 * All type tables, each with its codes when detail is set.
	 */
	public static List<TypeCodePOJO> getAll(final ULocale locale, final boolean detail) throws DAOException {
		final String methodName = "getAll";
		_logger.entering(CLS, methodName, new Object[] { locale, detail });

		List<TypeCodePOJO> result = new ArrayList<TypeCodePOJO>();
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			// The language table is looked up once for all type tables. With a null locale, or a
			// locale with nothing installed, read returns the base texts.
			String langTable = (locale == null) ? null : getLangTableName(conn, locale);
			// Order follows StereotypeLookupType declaration order, because getTypeTables fills a
			// LinkedHashMap. Tables missing from the database are left out.
			for (StereotypeLookupType type : getTypeTables(conn).values()) {
				TypeCodePOJO typeCode = new TypeCodePOJO();
				typeCode.setCodeTableName(type.getTable());
				typeCode.setModifiable(type.isModifiable());
				// Without detail each entry carries only its table name and modifiable flag, and
				// no code query runs.
				if (detail) {
					typeCode.setCodeTableDetails(read(conn, type, langTable));
				}
				result.add(typeCode);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			// conn is still null here when getConnection itself threw.
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * The codes of one type table, in the locale.
	 */
	public static List<GenericTypePOJO> getSpecific(ULocale locale, String table) throws DAOException, DAOInputException {
		final String methodName = "getSpecific";
		_logger.entering(CLS, methodName, new Object[] { locale, table });

		List<GenericTypePOJO> result = null;
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			// Throws DAOInputException when no existing type table matches the name, ignoring
			// case, so an unknown name never reaches SQL.
			StereotypeLookupType type = getTypeTable(conn, table);
			result = read(conn, type, (locale == null) ? null : getLangTableName(conn, locale));
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Codes without an id are added (with their base texts in every installed language). Codes with
	 * an id are changed: without a locale, or in a locale that has no language table, in the type
	 * table; otherwise only their name and description in the locale's language table. Answers the
	 * codes, the new ones with their ids.
	 */
	public static List<GenericTypePOJO> insertOrUpdate(ULocale locale, String table, List<GenericTypePOJO> codes) throws DAOException,
			DAOInputException {
		final String methodName = "insertOrUpdate";
		_logger.entering(CLS, methodName, new Object[] { locale, table, codes });

		Connection conn = null;
		boolean success = false;
		String query = null;
		try {
			conn = DBManager.getConnection();
			// Auto-commit is off so that every code of the list, and the language rows of new
			// codes, are kept or discarded together by commitOrRollback in finally.
			conn.setAutoCommit(false);
			StereotypeLookupType type = getTypeTable(conn, table);
			// Checked before any statement runs, so a table that is not modifiable rejects the
			// whole list with nothing written.
			if (!type.isModifiable()) {
				throw new DAOInputException(CFReason.TABLE_NOT_MODIFIABLE, type.getTable());
			}
			// Null when neither the full label nor the bare language is installed; updates then go
			// to the type table itself.
			String langTable = (locale == null) ? null : getLangTableName(conn, locale);

			for (GenericTypePOJO code : codes) {
				// Each code takes one of three paths. A code without an id is inserted. A code
				// with an id and no language table updates the type table. A code with an id and a
				// language table updates only its translation row, leaving stereotype, order and
				// additional data unchanged.
				if (code.getId() == null) {
					// The check is made per code, so earlier codes of the list may already be
					// written; they are rolled back because success stays false.
					if (StringUtils.isBlank(code.getStereotype())) {
						throw new DAOInputException(CFReason.MISSING_ARG, "stereotype");
					}
					// ORDER is quoted because it is an SQL keyword. The optional additional column
					// adds both a column name and a placeholder, so the placeholder count matches
					// what setValues binds: four, or five with the column.
					query = "INSERT INTO " + type.getTable() + " (NAME, DESCRIPTION, STEREOTYPE, \"ORDER\""
							+ (type.getAdditionalField() != null ? ", " + type.getAdditionalField() : "") + ") VALUES (?, ?, ?, ?"
							+ (type.getAdditionalField() != null ? ", ?" : "") + ")";
					PreparedStatement ps = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
					ResultSet rs = null;
					try {
						setValues(ps, type, code);
						ps.executeUpdate();
						rs = ps.getGeneratedKeys();
						rs.next();
						// The id comes from the first generated-key column and is written back
						// into the code, so the returned list carries it.
						code.setId(rs.getLong(1));
					} finally {
						DBManager.close(rs);
						DBManager.close(ps);
					}
					// This must follow the type-table insert on the same connection, because
					// insert copies the row's NAME and DESCRIPTION by id from the type table into
					// every language table. The locale is not used there.
					insert(conn, locale, type.getTable(), code.getId());
				} else if (langTable == null) {
					query = "UPDATE " + type.getTable() + " SET NAME = ?, DESCRIPTION = ?, STEREOTYPE = ?, \"ORDER\" = ?"
							+ (type.getAdditionalField() != null ? ", " + type.getAdditionalField() + " = ?" : "") + " WHERE "
							+ type.getIdString() + " = ?";
					PreparedStatement ps = conn.prepareStatement(query);
					try {
						// setValues returns the next free index, 5 or 6, which then binds the id
						// of the WHERE clause.
						int pos = setValues(ps, type, code);
						DBManager.setLong(ps, pos, code.getId());
						// Zero rows changed means no code has that id. Throwing here rolls back
						// every earlier code of the list.
						if (ps.executeUpdate() == 0) {
							throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, String.valueOf(code.getId()));
						}
					} finally {
						DBManager.close(ps);
					}
				} else {
					query = "UPDATE " + langTable + " SET NAME = ?, DESCRIPTION = ? WHERE SOURCE = ? AND CODE_ID = ?";
					PreparedStatement ps = conn.prepareStatement(query);
					try {
						// Name and description are bound as given, without the truncation that
						// setValues applies for the type table.
						DBManager.setString(ps, 1, code.getName());
						DBManager.setString(ps, 2, code.getDescription());
						DBManager.setString(ps, 3, type.getTable());
						DBManager.setLong(ps, 4, code.getId());
						// Zero rows means the language table has no row for this code of this type
						// table. install adds such missing rows.
						if (ps.executeUpdate() == 0) {
							throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, String.valueOf(code.getId()));
						}
					} finally {
						DBManager.close(ps);
					}
				}
			}
			success = true;
		} catch (SQLIntegrityConstraintViolationException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOInputException(CFReason.DUPLICATE_STEREOTYPE, table);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			// Runs on every exit, including the DAOInputExceptions thrown in the loop, and success
			// is still false in those cases.
			DBManager.commitOrRollback(conn, success);
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName, codes);
		return codes;
	}

	/**
	 * Deletes a code of a modifiable type table with its translations.
	 */
	public static void delete(ULocale locale, String table, Long id) throws DAOException, DAOInputException {
		final String methodName = "delete";
		_logger.entering(CLS, methodName, new Object[] { locale, table, id });

		Connection conn = null;
		boolean success = false;
		String query = null;
		PreparedStatement ps = null;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			StereotypeLookupType type = getTypeTable(conn, table);
			if (!type.isModifiable()) {
				throw new DAOInputException(CFReason.TABLE_NOT_MODIFIABLE, type.getTable());
			}
			query = "DELETE FROM " + type.getTable() + " WHERE " + type.getIdString() + " = ?";
			ps = conn.prepareStatement(query);
			DBManager.setLong(ps, 1, id);
			// A missing id stops here, before any language table is touched.
			if (ps.executeUpdate() == 0) {
				throw new DAOInputException(CFReason.OBJECT_NOT_FOUND, String.valueOf(id));
			}
			DBManager.close(ps);
			// Translations are removed from every installed language table, not only the locale's;
			// the locale is used only in the entering log.
			for (LanguagePOJO language : getAllLanguages(conn)) {
				query = "DELETE FROM " + language.getTable() + " WHERE SOURCE = ? AND CODE_ID = ?";
				ps = conn.prepareStatement(query);
				DBManager.setString(ps, 1, type.getTable());
				DBManager.setLong(ps, 2, id);
				// The row count is ignored, so a language table without a row for the code is not
				// an error.
				ps.executeUpdate();
				DBManager.close(ps);
			}
			// Nulled after the loop so that finally does not close the last statement again. If a
			// statement throws, ps still refers to it and finally closes it.
			ps = null;
			success = true;
		} catch (SQLIntegrityConstraintViolationException e) {
			// An integrity violation from either delete rolls everything back and is reported as
			// DATABASE_CONSTRAINT_VIOLATION.
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_CONSTRAINT_VIOLATION, table);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(ps);
			DBManager.commitOrRollback(conn, success);
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName);
	}

	/**
	 * Installs the language of the locale: its language table, filled with the base texts of all
	 * codes. Installing it again adds the codes missing from it.
	 */
	public static void install(ULocale locale) throws DAOException, DAOInputException {
		final String methodName = "install";
		_logger.entering(CLS, methodName, locale);

		// The label goes into a table name, and identifiers cannot be bound as JDBC parameters, so
		// checkedName must pass it first. This happens before a connection is taken.
		String label = locale.toString();
		String langTable = LANG_TABLE_PREFIX + checkedName(label).toUpperCase();
		Connection conn = null;
		boolean success = false;
		String query = null;
		PreparedStatement ps = null;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			// IF NOT EXISTS makes a repeat install keep the table and its translations. The
			// primary key allows one row per code of each type table.
			query = "CREATE TABLE IF NOT EXISTS " + langTable
					+ " (CODE_ID BIGINT NOT NULL, SOURCE VARCHAR(128) NOT NULL, NAME VARCHAR(100), DESCRIPTION VARCHAR(2000), PRIMARY KEY (SOURCE, CODE_ID))";
			ps = conn.prepareStatement(query);
			ps.executeUpdate();
			DBManager.close(ps);

			// The registry row is added only when the label is absent, so a repeat install keeps
			// the existing row. SYSIBM.SYSDUMMY1 is the one-row Db2 table used here to select
			// constants.
			query = "INSERT INTO CFCONFIG.LANGUAGE (LABEL, TABLE_NAME) SELECT ?, ? FROM SYSIBM.SYSDUMMY1 WHERE NOT EXISTS (SELECT 1 FROM CFCONFIG.LANGUAGE WHERE LABEL = ?)";
			ps = conn.prepareStatement(query);
			ps.setString(1, label);
			ps.setString(2, langTable);
			ps.setString(3, label);
			ps.executeUpdate();
			DBManager.close(ps);

			// For each existing type table, copies id, NAME and DESCRIPTION only for codes that
			// have no row yet for that SOURCE. Rows already present, translated or not, are left
			// untouched.
			for (StereotypeLookupType type : getTypeTables(conn).values()) {
				query = "INSERT INTO " + langTable + " (CODE_ID, SOURCE, NAME, DESCRIPTION) SELECT A." + type.getIdString()
						+ ", ?, A.NAME, A.DESCRIPTION FROM " + type.getTable() + " A WHERE NOT EXISTS (SELECT 1 FROM " + langTable
						+ " B WHERE B.SOURCE = ? AND B.CODE_ID = A." + type.getIdString() + ")";
				ps = conn.prepareStatement(query);
				ps.setString(1, type.getTable());
				ps.setString(2, type.getTable());
				ps.executeUpdate();
				DBManager.close(ps);
			}
			ps = null;
			success = true;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(ps);
			DBManager.commitOrRollback(conn, success);
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName);
	}

	/**
	 * Removes an installed language and its translations.
	 */
	public static void deleteLanguage(ULocale locale) throws DAOException, DAOInputException {
		final String methodName = "deleteLanguage";
		_logger.entering(CLS, methodName, locale);

		Connection conn = null;
		boolean success = false;
		String query = null;
		PreparedStatement ps = null;
		try {
			conn = DBManager.getConnection();
			conn.setAutoCommit(false);
			String langTable = null;
			// Only an exact label match counts, unlike getLangTableName, which falls back to the
			// language. Deleting "fr_CA" when only "fr" is installed fails with INVALID_LANGUAGE.
			for (LanguagePOJO language : getAllLanguages(conn)) {
				if (language.getLabel().equals(locale.toString())) {
					langTable = language.getTable();
				}
			}
			if (langTable == null) {
				throw new DAOInputException(CFReason.INVALID_LANGUAGE, locale.toString());
			}
			// The registry row is deleted first, then the table. The table name comes from
			// CFCONFIG.LANGUAGE, never from the caller.
			query = "DELETE FROM CFCONFIG.LANGUAGE WHERE LABEL = ?";
			ps = conn.prepareStatement(query);
			ps.setString(1, locale.toString());
			ps.executeUpdate();
			DBManager.close(ps);
			query = "DROP TABLE " + langTable;
			ps = conn.prepareStatement(query);
			ps.executeUpdate();
			success = true;
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(ps);
			DBManager.commitOrRollback(conn, success);
			DBManager.returnConnection(conn);
		}
		_logger.exiting(CLS, methodName);
	}

	/**
	 * Uses its own connection and, unlike the other public operations, writes no entering or
	 * exiting trace.
	 */
	public static List<LanguagePOJO> getAllLanguages() throws DAOException {
		final String methodName = "getAllLanguages";
		Connection conn = null;
		try {
			conn = DBManager.getConnection();
			// Returning from inside try still runs finally, so the connection is returned before
			// the caller gets the list.
			return getAllLanguages(conn);
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, null, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * Runs on the caller's connection and transaction and leaves that connection open. Languages
	 * come ordered by label.
	 */
	private static List<LanguagePOJO> getAllLanguages(Connection conn) throws SQLException {
		List<LanguagePOJO> result = new ArrayList<LanguagePOJO>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("SELECT A.LANGUAGE_ID, A.LABEL, A.TABLE_NAME FROM CFCONFIG.LANGUAGE A ORDER BY A.LABEL");
			rs = ps.executeQuery();
			while (rs.next()) {
				LanguagePOJO language = new LanguagePOJO();
				language.setLanguageId(rs.getLong(1));
				language.setLabel(rs.getString(2));
				language.setTable(rs.getString(3));
				result.add(language);
			}
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}
		return result;
	}

	/**
	 * The language table of the locale, or else of its language; null when neither is installed.
	 */
	public static String getLangTableName(Connection conn, ULocale locale) throws DAOException {
		final String methodName = "getLangTableName";
		String query = "SELECT TABLE_NAME FROM CFCONFIG.LANGUAGE WHERE LABEL = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(query);
			// Tries the full label first, then the bare language. For "fr_CA" it queries "fr_CA"
			// and then "fr"; for "fr" both queries use "fr".
			for (String label : new String[] { locale.toString(), locale.getLanguage() }) {
				ps.setString(1, label);
				rs = ps.executeQuery();
				if (rs.next()) {
					return rs.getString(1);
				}
				DBManager.close(rs);
				// Nulled after closing, so finally does not close the same result set again when
				// no label matches.
				rs = null;
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}
		return null;
	}

	/**
	 * Adds the base texts of a new code of the table to every installed language.
	 */
	public static void insert(Connection conn, ULocale locale, String table, Long id) throws DAOException {
		final String methodName = "insert";
		StereotypeLookupType type = null;
		// Searches all StereotypeLookupType entries, not only tables present in the database,
		// ignoring case. There is no break, so if several entries share the table, the last one
		// wins.
		for (StereotypeLookupType t : StereotypeLookupType.values()) {
			if (t.getTable().equalsIgnoreCase(table)) {
				type = t;
			}
		}
		// An unknown table is a DAOException here, whereas getTypeTable reports the same reason as
		// a DAOInputException.
		if (type == null) {
			throw new DAOException(CFReason.CANNOT_FIND_IN_LOOKUPTYPE_ENUM, table);
		}
		String query = null;
		PreparedStatement ps = null;
		try {
			for (LanguagePOJO language : getAllLanguages(conn)) {
				// A single INSERT ... SELECT by id: if the code is not in the type table on this
				// connection, nothing is inserted and no error is raised.
				query = "INSERT INTO " + language.getTable() + " (CODE_ID, SOURCE, NAME, DESCRIPTION) SELECT " + type.getIdString()
						+ ", ?, NAME, DESCRIPTION FROM " + type.getTable() + " WHERE " + type.getIdString() + " = ?";
				ps = conn.prepareStatement(query);
				ps.setString(1, type.getTable());
				DBManager.setLong(ps, 2, id);
				ps.executeUpdate();
				DBManager.close(ps);
				ps = null;
			}
		} catch (SQLException e) {
			// Any failure here, including an integrity violation, reaches insertOrUpdate as a
			// DAOException with DATABASE_ERROR rather than through its SQLException catches.
			// success still stays false there, so it is rolled back.
			Utils.logException(_logger, CLS, methodName, query, e);
			DBManager.checkAccessFailure(e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(ps);
		}
	}

	/**
	 * The type tables read by GenericTypeDAO itself (no delegator) that exist in the database, by
	 * qualified name.
	 */
	private static Map<String, StereotypeLookupType> getTypeTables(Connection conn) throws SQLException {
		Map<String, StereotypeLookupType> result = new LinkedHashMap<String, StereotypeLookupType>();
		DatabaseMetaData dmd = conn.getMetaData();
		for (StereotypeLookupType type : StereotypeLookupType.values()) {
			// Entries with a delegator are skipped, and so are later entries whose table was
			// already found, so each qualified name maps to its first existing entry.
			if (type.hasDelegator() || result.containsKey(type.getTable())) {
				continue;
			}
			// Each table name must have the form SCHEMA.TABLE: "S.T" gives schema "S" and table
			// "T" for the metadata lookup.
			String[] parts = type.getTable().split("\\.");
			ResultSet rs = dmd.getTables(null, parts[0], parts[1], null);
			try {
				// One metadata row is enough to count the table as existing. The lookup runs for
				// every candidate entry on each call.
				if (rs.next()) {
					result.put(type.getTable(), type);
				}
			} finally {
				DBManager.close(rs);
			}
		}
		return result;
	}

	private static StereotypeLookupType getTypeTable(Connection conn, String table) throws SQLException, DAOInputException {
		for (StereotypeLookupType type : getTypeTables(conn).values()) {
			// Matching ignores case. SQL then uses the entry's own table name, never the caller's
			// string.
			if (type.getTable().equalsIgnoreCase(table)) {
				return type;
			}
		}
		throw new DAOInputException(CFReason.CANNOT_FIND_IN_LOOKUPTYPE_ENUM, table);
	}

	private static List<GenericTypePOJO> read(Connection conn, StereotypeLookupType type, String langTable) throws SQLException {
		StringBuilder sb = new StringBuilder(300);
		// The column order built here must match the order in which the loop below reads the
		// columns.
		sb.append("SELECT A.").append(type.getIdString()).append(", A.NAME, A.DESCRIPTION, A.STEREOTYPE, A.\"ORDER\"");
		if (type.getAdditionalField() != null) {
			sb.append(", A.").append(type.getAdditionalField());
		}
		if (langTable != null) {
			sb.append(", B.NAME, B.DESCRIPTION");
		}
		sb.append(" FROM ").append(type.getTable()).append(" A");
		if (langTable != null) {
			// The left outer join keeps codes with no translation row, whose B columns are null.
			// The SOURCE filter is needed because a language table holds the codes of every type
			// table, so CODE_ID alone is ambiguous.
			sb.append(" LEFT OUTER JOIN (SELECT C.CODE_ID, C.NAME, C.DESCRIPTION FROM ").append(langTable)
					.append(" C WHERE C.SOURCE = ?) AS B ON A.").append(type.getIdString()).append(" = B.CODE_ID");
		}
		String query = sb.toString();
		if (_logger.isLoggable(Level.FINE)) {
			_logger.fine(query);
		}

		List<GenericTypePOJO> result = new ArrayList<GenericTypePOJO>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(query);
			if (langTable != null) {
				ps.setString(1, type.getTable());
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				// pos walks the columns in SELECT order: 1 id, 2 name, 3 description, 4
				// stereotype, 5 order, then additional data at 6 if present, then the two
				// translated texts at 6 and 7, or 7 and 8.
				int pos = 1;
				GenericTypePOJO code = new GenericTypePOJO();
				code.setId(DBManager.getLong(rs, pos++));
				code.setName(DBManager.getString(rs, pos++));
				code.setDescription(DBManager.getString(rs, pos++));
				code.setStereotype(DBManager.getString(rs, pos++));
				code.setOrder(DBManager.getInt(rs, pos++));
				if (type.getAdditionalField() != null) {
					code.setAdditionalData(DBManager.getString(rs, pos++));
				}
				if (langTable != null) {
					String name = DBManager.getString(rs, pos++);
					String description = DBManager.getString(rs, pos++);
					// Blank translations are skipped so that the base text remains, which means a
					// translation made only of spaces cannot override it.
					if (!StringUtils.isBlank(name)) {
						code.setName(name);
					}
					if (!StringUtils.isBlank(description)) {
						code.setDescription(description);
					}
				}
				result.add(code);
			}
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
		}
		return result;
	}

	private static int setValues(PreparedStatement ps, StereotypeLookupType type, GenericTypePOJO code) throws SQLException {
		// Binds from index 1 in the column order of the INSERT and UPDATE statements and returns
		// the next free index. Name and description are cut to their maximum lengths and the
		// stereotype is trimmed, so the stored values can differ from the list that insertOrUpdate
		// returns.
		int pos = 1;
		DBManager.setString(ps, pos++, StringUtils.truncate(code.getName(), CFConstants.NAME_MAX_LENGTH));
		DBManager.setString(ps, pos++, StringUtils.truncate(code.getDescription(), CFConstants.DESCRIPTION_MAX_LENGTH));
		DBManager.setString(ps, pos++, code.getStereotype() == null ? null : code.getStereotype().trim());
		DBManager.setInt(ps, pos++, code.getOrder());
		if (type.getAdditionalField() != null) {
			DBManager.setString(ps, pos++, code.getAdditionalData());
		}
		return pos;
	}

	/**
	 * A locale label becomes part of a table name, so only letters, digits and '_' are taken.
	 */
	private static String checkedName(String label) throws DAOInputException {
		// The whole label must match, and "+" makes an empty label fail. "fr_CA" passes, while
		// "fr-CA" throws.
		if (!label.matches("[A-Za-z0-9_]+")) {
			throw new DAOInputException(CFReason.INVALID_LANGUAGE, label);
		}
		return label;
	}
}
