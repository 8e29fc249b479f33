/*
 * Stores and reads folio notes. row builds a mapper for any Note subclass, which getAll uses to
 * return a folio's notes, or RelatedNote objects for a related folio, filtered by what a role may
 * see. The package-level create and getAll take the caller's connection, so FolioDAO can run them
 * inside its own work. The public methods get their connection through execute.
 */
package com.ibm.fci.dao.folios;

import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.Note;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.core.MultivaluedMap;

/**
 * The notes of folios (CFFOLIO.FOLIO_NOTE). get returns null for an unknown note.
 */
public class NoteDAO extends FolioBaseDAO<Note> {

	static final String SELECT = "SELECT N.FOLIO_NOTE_ID, N.FOLIO_ID, N.PARENT_ID, N.TEXT, N.FOLIO_NOTE_TYPE_ID, N.USER_ID, N.TIMESTAMP";

	/**
	 * noteClass needs an accessible no-argument constructor; a reflection failure is raised as an
	 * SQLException wrapping the cause.
	 */
	static <N extends Note> Row<N> row(final Connection conn, final Class<N> noteClass) {
		return new Row<N>() {
			public N read(ResultSet rs) throws SQLException, DAOException {
				N note;
				try {
					note = noteClass.newInstance();
				} catch (ReflectiveOperationException e) {
					throw new SQLException(e);
				}
				note.setId(rs.getLong(1));
				note.setFolioId(rs.getLong(2));
				// PARENT_ID and the note type id are read by name through getLong; the other
				// columns are read by position in SELECT order.
				note.setParentId(getLong(rs, "PARENT_ID"));
				note.setText(rs.getString(4));
				note.setType(lookup(conn, StereotypeLookupType.FOLIO_NOTE_TYPE, getLong(rs, "FOLIO_NOTE_TYPE_ID")));
				note.setUserId(rs.getString(6));
				note.setTimestamp(rs.getTimestamp(7));
				return note;
			}
		};
	}

	/**
	 * The notes of a folio whose type the role may see (all notes when role is null).
	 */
	static <N extends Note> List<N> getAll(Connection conn, Long folioId, String role, Class<N> noteClass)
			throws SQLException, DAOException, DAOInputException {
		StringBuilder sql = new StringBuilder(SELECT).append(" FROM CFFOLIO.FOLIO_NOTE N WHERE N.FOLIO_ID = ?");
		List<Object> params = params(folioId);
		// With a role, a note is returned when it has no type, or when its type has a row for that
		// role with IS_VISIBLE true. A type with no such row, or with a false one, hides the note.
		// The role is appended after folioId, matching the placeholder order.
		if (role != null) {
			sql.append(" AND (N.FOLIO_NOTE_TYPE_ID IS NULL OR EXISTS (SELECT 1 FROM CFFOLIO.FOLIO_NOTE_TYPE_ROLE V")
					.append(" WHERE V.FOLIO_NOTE_TYPE_ID = N.FOLIO_NOTE_TYPE_ID AND V.ROLE = ? AND V.IS_VISIBLE = TRUE))");
			params.add(role);
		}
		// Notes come in id order.
		return query(conn, sql.append(" ORDER BY N.FOLIO_NOTE_ID").toString(), params, row(conn, noteClass));
	}

	/**
	 * Inserts the note for its folio; the note type is given by id or stereotype.
	 */
	static Long create(Connection conn, Note pojo) throws SQLException, DAOException, DAOInputException {
		// A parentId of null or 0 is stored as NULL, so 0 means no parent note. The type, given by
		// id or stereotype, is turned into its id first.
		return insert(conn, "INSERT INTO CFFOLIO.FOLIO_NOTE (FOLIO_ID, PARENT_ID, TEXT, FOLIO_NOTE_TYPE_ID, USER_ID) VALUES (?, ?, ?, ?, ?)",
				params(pojo.getFolioId(), pojo.getParentId() == null || pojo.getParentId() == 0 ? null : pojo.getParentId(), pojo.getText(),
						resolveId(conn, StereotypeLookupType.FOLIO_NOTE_TYPE, pojo.getType()), pojo.getUserId()));
	}

	@Override
	public Long create(final Note pojo, UUID transactionId) throws DAOException, DAOInputException {
		return execute("create", transactionId, new Work<Long>() {
			public Long run(Connection conn) throws SQLException, DAOException, DAOInputException {
				return create(conn, pojo);
			}
		});
	}

	@Override
	public Note get(final Long id, MultivaluedMap<String, String> queryParms, boolean isSummary, UUID transactionId)
			throws DAOException, DAOInputException {
		return execute("get", transactionId, new Work<Note>() {
			public Note run(Connection conn) throws SQLException, DAOException, DAOInputException {
				List<Note> found = query(conn, SELECT + " FROM CFFOLIO.FOLIO_NOTE N WHERE N.FOLIO_NOTE_ID = ?", params(id), row(conn, Note.class));
				// An unknown id yields null here, while update and delete raise not-found.
				return found.isEmpty() ? null : found.get(0);
			}
		});
	}

	/**
	 * Changes the text and the type that are given.
	 */
	@Override
	public void update(final Long id, final Note pojo, MultivaluedMap<String, String> queryParms, UUID transactionId)
			throws DAOException, DAOInputException {
		execute("update", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// Null text, or a type that resolves to null, keeps the stored value. The folio,
				// parent and user are never changed.
				if (update(conn, "UPDATE CFFOLIO.FOLIO_NOTE SET TEXT = COALESCE(?, TEXT), FOLIO_NOTE_TYPE_ID = COALESCE(?, FOLIO_NOTE_TYPE_ID)"
						+ " WHERE FOLIO_NOTE_ID = ?", params(pojo.getText(), resolveId(conn, StereotypeLookupType.FOLIO_NOTE_TYPE, pojo.getType()), id)) == 0) {
					throw notFound(id);
				}
				return null;
			}
		});
	}

	/**
	 * Deletes the note and the document references made through it.
	 */
	@Override
	public void delete(final Long id, MultivaluedMap<String, String> queryParms, UUID transactionId) throws DAOException, DAOInputException {
		execute("delete", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// References made through the note are deleted first and their count is not
				// checked. Only a note delete of zero rows means not found.
				update(conn, "DELETE FROM CFFOLIO.FOLIO_DOCUMENT_REFERENCE WHERE FOLIO_NOTE_ID = ?", params(id));
				if (update(conn, "DELETE FROM CFFOLIO.FOLIO_NOTE WHERE FOLIO_NOTE_ID = ?", params(id)) == 0) {
					throw notFound(id);
				}
				return null;
			}
		});
	}

	/**
	 * Notes by folio and user (query parameters folioId, userId).
	 */
	@Override
	public SearchResponse<Note> search(final MultivaluedMap<String, String> queryParms, final SearchRequest request, boolean isSummary,
			UUID transactionId) throws DAOException, DAOInputException {
		return execute("search", transactionId, new Work<SearchResponse<Note>>() {
			public SearchResponse<Note> run(Connection conn) throws SQLException, DAOException, DAOInputException {
				StringBuilder where = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				addCondition(where, params, queryParms, "folioId", "N.FOLIO_ID", true);
				addCondition(where, params, queryParms, "userId", "N.USER_ID", false);
				// Ordered by note id; results are read as plain Note objects.
				return search(conn, SELECT, "CFFOLIO.FOLIO_NOTE N", where, params, request, "N.FOLIO_NOTE_ID", row(conn, Note.class));
			}
		});
	}
}
