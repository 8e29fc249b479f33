/*
 * Creates, reads, changes and deletes document records; each public method runs its SQL as a Work
 * under execute, in the caller's transaction or its own. SELECT, ROW and read are static and
 * package-visible, so other DAOs of this package can load a document with a connection they
 * already hold, as DocumentReferenceDAO does for each reference row.
 */
package com.ibm.fci.dao.folios;

import com.ibm.fci.dao.folio.pojo.Document;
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
 * The stored documents (CFFOLIO.DOCUMENT): file name, the URI the document is served under, who added
 * it and when.
 */
public class DocumentDAO extends FolioBaseDAO<Document> {

	/**
	 * ROW reads these columns by position, so their order must not change.
	 */
	static final String SELECT = "SELECT D.DOCUMENT_ID, D.FILE_NAME, D.URI, D.USER_ID, D.TIMESTAMP";

	static final Row<Document> ROW = new Row<Document>() {
		public Document read(ResultSet rs) throws SQLException {
			Document pojo = new Document();
			pojo.setId(rs.getLong(1));
			pojo.setFileName(rs.getString(2));
			pojo.setUri(rs.getString(3));
			pojo.setUserId(rs.getString(4));
			// create does not bind TIMESTAMP, so this value is whatever the table gives a new row.
			pojo.setTimestamp(rs.getTimestamp(5));
			return pojo;
		}
	};

	/**
	 * Returns null when no document has the id; callers decide whether that is an error.
	 */
	static Document read(Connection conn, Long id) throws SQLException, DAOException, DAOInputException {
		List<Document> found = query(conn, SELECT + " FROM CFFOLIO.DOCUMENT D WHERE D.DOCUMENT_ID = ?", params(id), ROW);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public Long create(final Document pojo, UUID transactionId) throws DAOException, DAOInputException {
		return execute("create", transactionId, new Work<Long>() {
			public Long run(Connection conn) throws SQLException {
				// Only file name, URI and user are inserted; the generated key is set on the pojo
				// and returned.
				Long id = insert(conn, "INSERT INTO CFFOLIO.DOCUMENT (FILE_NAME, URI, USER_ID) VALUES (?, ?, ?)",
						params(pojo.getFileName(), pojo.getUri(), pojo.getUserId()));
				pojo.setId(id);
				return id;
			}
		});
	}

	@Override
	public Document get(final Long id, MultivaluedMap<String, String> queryParms, boolean isSummary, UUID transactionId)
			throws DAOException, DAOInputException {
		return execute("get", transactionId, new Work<Document>() {
			public Document run(Connection conn) throws SQLException, DAOException, DAOInputException {
				Document document = read(conn, id);
				if (document == null) {
					throw notFound(id);
				}
				return document;
			}
		});
	}

	/**
	 * Changes the file name and URI that are given.
	 */
	@Override
	public void update(final Long id, final Document pojo, MultivaluedMap<String, String> queryParms, UUID transactionId)
			throws DAOException, DAOInputException {
		execute("update", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// COALESCE leaves a field unchanged when its new value is null, and user and
				// timestamp are not changed here. Zero updated rows means there is no such
				// document.
				if (update(conn, "UPDATE CFFOLIO.DOCUMENT SET FILE_NAME = COALESCE(?, FILE_NAME), URI = COALESCE(?, URI) WHERE DOCUMENT_ID = ?",
						params(pojo.getFileName(), pojo.getUri(), id)) == 0) {
					throw notFound(id);
				}
				return null;
			}
		});
	}

	@Override
	public void delete(final Long id, MultivaluedMap<String, String> queryParms, UUID transactionId) throws DAOException, DAOInputException {
		execute("delete", transactionId, new Work<Void>() {
			public Void run(Connection conn) throws SQLException, DAOException, DAOInputException {
				// Only the document row is deleted by this statement; this method issues no delete
				// for references to it.
				if (update(conn, "DELETE FROM CFFOLIO.DOCUMENT WHERE DOCUMENT_ID = ?", params(id)) == 0) {
					throw notFound(id);
				}
				return null;
			}
		});
	}

	/**
	 * Documents by file name and URI (query parameters fileName, uri).
	 */
	@Override
	public SearchResponse<Document> search(final MultivaluedMap<String, String> queryParms, final SearchRequest request, boolean isSummary,
			UUID transactionId) throws DAOException, DAOInputException {
		return execute("search", transactionId, new Work<SearchResponse<Document>>() {
			public SearchResponse<Document> run(Connection conn) throws SQLException, DAOException, DAOInputException {
				StringBuilder where = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				// Both parameters match exactly, and several values of one parameter combine with
				// IN. Results sort by id.
				addCondition(where, params, queryParms, "fileName", "D.FILE_NAME", false);
				addCondition(where, params, queryParms, "uri", "D.URI", false);
				return search(conn, SELECT, "CFFOLIO.DOCUMENT D", where, params, request, "D.DOCUMENT_ID", ROW);
			}
		});
	}
}
