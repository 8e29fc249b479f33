package com.ibm.fci.dao.folios;

import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.GenericType;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.sql.Connection;
import java.sql.ResultSet;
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
				return query(conn, "SELECT T.FOLIO_NOTE_TYPE_ID, T.NAME, T.DESCRIPTION, T.STEREOTYPE, T.\"ORDER\" FROM CFFOLIO.FOLIO_NOTE_TYPE T"
						+ " WHERE " + (visible ? "" : "NOT ") + "EXISTS (SELECT 1 FROM CFFOLIO.FOLIO_NOTE_TYPE_ROLE V WHERE V.FOLIO_NOTE_TYPE_ID = T.FOLIO_NOTE_TYPE_ID"
						+ " AND V.ROLE = ? AND V.IS_VISIBLE = TRUE) ORDER BY T.\"ORDER\", T.FOLIO_NOTE_TYPE_ID", params(role), new Row<GenericType>() {
							public GenericType read(ResultSet rs) throws SQLException {
								GenericType type = new GenericType();
								type.setId(rs.getLong(1));
								type.setName(rs.getString(2));
								type.setDescription(rs.getString(3));
								type.setStereotype(rs.getString(4), StereotypeLookupType.FOLIO_NOTE_TYPE);
								type.setOrder((Integer) rs.getObject(5, Integer.class));
								return type;
							}
						});
			}
		});
	}
}
