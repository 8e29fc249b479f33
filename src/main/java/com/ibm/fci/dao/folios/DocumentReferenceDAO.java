/*
 * Links folios to documents; each link is keyed by folio id and document id and may be tied to a
 * folio note. Reads go through row, which builds a pojo of a given DocumentReference class by
 * reflection and loads the full document through DocumentDAO.read on the same connection, so each
 * row costs one extra query. getAll serves callers that already hold a connection and want a
 * subclass of DocumentReference, while the public methods wrap their SQL in execute.
 */
package com.ibm.fci.dao.folios;

import com.ibm.fci.dao.folio.pojo.DocumentReference;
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
 * The references from folios to documents (CFFOLIO.FOLIO_DOCUMENT_REFERENCE), optionally made
 * through a note of the folio. A reference is addressed by its folio (the id of get, update and
 * delete) and the query parameter documentId.
 */
public class DocumentReferenceDAO extends FolioBaseDAO<DocumentReference> {

	static final String SELECT = "SELECT R.FOLIO_ID, R.DOCUMENT_ID, R.FOLIO_NOTE_ID";

	/**
	 * referenceClass needs an accessible no-argument constructor. A reflection failure is wrapped
	 * in SQLException, so execute reports it as a database error.
	 */
	static <D extends DocumentReference> Row<D> row(final Connection conn, final Class<D> referenceClass) {
		return new Row<D>() {
			public D read(ResultSet rs) throws SQLException, DAOException, DAOInputException {
				D pojo;
				try {
					pojo = referenceClass.newInstance();
				} catch (ReflectiveOperationException e) {
					throw new SQLException(e);
				}
				pojo.setFolioId(rs.getLong(1));
				// The document is null when no document row has this id.
				pojo.setDocument(DocumentDAO.read(conn, rs.getLong(2)));
				pojo.setNoteId(getLong(rs, "FOLIO_NOTE_ID"));
				return pojo;
			}
		};
	}

	static <D extends DocumentReference> List<D> getAll(Connection conn, Long folioId, Class<D> referenceClass)
			throws SQLException, DAOException, DAOInputException {
		// References come back in document id order.
		return query(conn, SELECT + " FROM CFFOLIO.FOLIO_DOCUMENT_REFERENCE R WHERE R.FOLIO_ID = ? ORDER BY R.DOCUMENT_ID", params(folioId),
				row(conn, referenceClass));
	}

	@Override
	public Long create(final DocumentReference pojo, UUID transactionId) throws DAOException, DAOInputException {
		return execute("create", transactionId, new Work<Long>() {
			public Long run(Connection conn) throws SQLException {
				// The pojo must carry a document with an id; the note id may be null.
				update(conn, "INSERT INTO CFFOLIO.FOLIO_DOCUMENT_REFERENCE (FOLIO_ID, DOCUMENT_ID, FOLIO_NOTE_ID) VALUES (?, ?, ?)",
						params(pojo.getFolioId(), pojo.getDocument().getId(), pojo.getNoteId()));
				// The document id is returned as the key, because the row has no id of its own.
				return pojo.getDocument().getId();
			}
		});
	}

	@Override
	public DocumentReference get(final Long id, final MultivaluedMap<String, String> queryParms, boolean isSummary, UUID transactionId)
			throws DAOException, DAOInputException {
		return execute("get", transactionId, new Work<DocumentReference>() {
			public DocumentReference run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// A missing or non-numeric documentId is an input error, raised while the
				// parameters are built and before the query runs.
				List<DocumentReference> found = query(conn, SELECT + " FROM CFFOLIO.FOLIO_DOCUMENT_REFERENCE R WHERE R.FOLIO_ID = ? AND R.DOCUMENT_ID = ?",
						params(id, toLong("documentId", first(queryParms, "documentId"))), row(conn, DocumentReference.class));
				if (found.isEmpty()) {
					// The message pairs folio and document, for example "7 42".
					throw notFound(id + " " + first(queryParms, "documentId"));
				}
				return found.get(0);
			}
		});
	}

	/**
	 * Links the folio's reference to the document (query parameter documentId) to the note of the
	 * given reference.
	 */
	@Override
	public void update(final Long id, final DocumentReference pojo, final MultivaluedMap<String, String> queryParms, UUID transactionId)
			throws DAOException, DAOInputException {
		execute("update", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// The note id is overwritten, so a null note id unlinks the note.
				if (update(conn, "UPDATE CFFOLIO.FOLIO_DOCUMENT_REFERENCE SET FOLIO_NOTE_ID = ? WHERE FOLIO_ID = ? AND DOCUMENT_ID = ?",
						params(pojo.getNoteId(), id, toLong("documentId", first(queryParms, "documentId")))) == 0) {
					throw notFound(id + " " + first(queryParms, "documentId"));
				}
				return null;
			}
		});
	}

	/**
	 * Deletes the folio's references to the documents given by the query parameter documentId (all
	 * its references when none is given); there may be none.
	 */
	@Override
	public void delete(final Long id, final MultivaluedMap<String, String> queryParms, UUID transactionId) throws DAOException, DAOInputException {
		execute("delete", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// Starting from the folio keeps the delete limited to that folio. For example,
				// documentId=3&documentId=4 gives FOLIO_ID = ? AND DOCUMENT_ID IN (?, ?) with the
				// parameters id, 3 and 4.
				StringBuilder where = new StringBuilder("FOLIO_ID = ?");
				List<Object> params = params(id);
				addCondition(where, params, queryParms, "documentId", "DOCUMENT_ID", true);
				// Unlike the other deletes, zero deleted rows is not an error here.
				update(conn, "DELETE FROM CFFOLIO.FOLIO_DOCUMENT_REFERENCE WHERE " + where, params);
				return null;
			}
		});
	}

	/**
	 * References by folio, document and note (query parameters folioId, documentId, noteId).
	 */
	@Override
	public SearchResponse<DocumentReference> search(final MultivaluedMap<String, String> queryParms, final SearchRequest request, boolean isSummary,
			UUID transactionId) throws DAOException, DAOInputException {
		return execute("search", transactionId, new Work<SearchResponse<DocumentReference>>() {
			public SearchResponse<DocumentReference> run(Connection conn) throws SQLException, DAOException, DAOInputException {
				StringBuilder where = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				// All three parameters must be numeric. With none given, every reference is
				// listed, sorted by folio and then by document.
				addCondition(where, params, queryParms, "folioId", "R.FOLIO_ID", true);
				addCondition(where, params, queryParms, "documentId", "R.DOCUMENT_ID", true);
				addCondition(where, params, queryParms, "noteId", "R.FOLIO_NOTE_ID", true);
				return search(conn, SELECT, "CFFOLIO.FOLIO_DOCUMENT_REFERENCE R", where, params, request, "R.FOLIO_ID, R.DOCUMENT_ID",
						row(conn, DocumentReference.class));
			}
		});
	}
}
