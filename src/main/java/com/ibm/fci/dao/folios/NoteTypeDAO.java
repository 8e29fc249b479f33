package com.ibm.fci.dao.folios;

import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.GenericType;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

/**
 * The note types (CFFOLIO.FOLIO_NOTE_TYPE) and which of them each role may see
 * (CFFOLIO.FOLIO_NOTE_TYPE_ROLE).
 */
public class NoteTypeDAO extends GenericTypeDAO {

	public NoteTypeDAO() {
		super(StereotypeLookupType.FOLIO_NOTE_TYPE);
	}

	/**
	 * The note types the role may see (visible true) or may not see (visible false). A type with no
	 * row for the role is not visible to it.
	 */
	public List<GenericType> getVisibleNoteTypes(final String role, final boolean visible, UUID transactionId) throws DAOException, DAOInputException {
		return execute("getVisibleNoteTypes", transactionId, new Work<List<GenericType>>() {
			public List<GenericType> run(Connection conn) throws SQLException, DAOException, DAOInputException {
				return query(conn, select() + " FROM CFFOLIO.FOLIO_NOTE_TYPE A WHERE " + (visible ? "" : "NOT ")
						+ "EXISTS (SELECT 1 FROM CFFOLIO.FOLIO_NOTE_TYPE_ROLE V WHERE V.FOLIO_NOTE_TYPE_ID = A.FOLIO_NOTE_TYPE_ID"
						+ " AND V.ROLE = ? AND V.IS_VISIBLE = TRUE) ORDER BY A.\"ORDER\", A.FOLIO_NOTE_TYPE_ID", params(role), row);
			}
		});
	}
}
