/*
 * Lists fact sets or fact types as GenericTypePOJO entries, either all of them or only those of
 * one metadata element, ordered by ORDER and then by stereotype. Both public methods pass a table
 * name to get. get builds the SQL from that name, maps each row, and puts the metadata element id
 * into additionalData as a string.
 */
package com.ibm.fci.dao.referenceFact;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The reference fact types (CFREFFACT.REFERENCE_FACT_TYPE) and fact sets (CFREFFACT.REFERENCE_FACT_SET)
 * whose facts a logical object (metadata element) describes; all of them when no logical object is
 * given. The logical object's id is the entry's additional data.
 */
public class ReferenceFactTypeDAO {

	private static final String CLS = ReferenceFactTypeDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(ReferenceFactTypeDAO.class.getPackage().getName());

	public static List<GenericTypePOJO> getSetsByFactMetadataElement(ULocale locale, Long metadataElementId) throws DAOException {
		return get("getSetsByFactMetadataElement", "CFREFFACT.REFERENCE_FACT_SET", metadataElementId);
	}

	public static List<GenericTypePOJO> getTypesByFactMetadataElement(ULocale locale, Long metadataElementId) throws DAOException {
		return get("getTypesByFactMetadataElement", "CFREFFACT.REFERENCE_FACT_TYPE", metadataElementId);
	}

	private static List<GenericTypePOJO> get(String methodName, String table, Long metadataElementId) throws DAOException {
		// The id column comes from the table name, so "CFREFFACT.REFERENCE_FACT_TYPE" selects
		// REFERENCE_FACT_TYPE_ID. The WHERE is added only for a non-null id, which keeps the
		// placeholder count in step with the binding below.
		String query = "SELECT A." + table.substring(table.indexOf('.') + 1) + "_ID, A.NAME, A.DESCRIPTION, A.STEREOTYPE, A.\"ORDER\", A.METADATA_ELEMENT_ID FROM "
				+ table + " A" + (metadataElementId == null ? "" : " WHERE A.METADATA_ELEMENT_ID = ?") + " ORDER BY A.\"ORDER\", A.STEREOTYPE";
		List<GenericTypePOJO> result = new ArrayList<GenericTypePOJO>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DBManager.getConnection();
			_logger.fine(query);
			ps = conn.prepareStatement(query);
			// A parameter is bound only when the WHERE was added. Without it, every row of the
			// table is listed.
			if (metadataElementId != null) {
				ps.setLong(1, metadataElementId);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				GenericTypePOJO gtp = new GenericTypePOJO();
				gtp.setId(DBManager.getLong(rs, 1));
				gtp.setName(DBManager.getString(rs, 2));
				gtp.setDescription(DBManager.getString(rs, 3));
				gtp.setStereotype(DBManager.getString(rs, 4));
				gtp.setOrder(DBManager.getInt(rs, 5));
				Long mid = DBManager.getLong(rs, 6);
				// A null element id stays null. Otherwise it becomes its decimal text, so 42
				// becomes "42".
				gtp.setAdditionalData(mid == null ? null : String.valueOf(mid));
				result.add(gtp);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(ps);
			DBManager.returnConnection(conn);
		}
		return result;
	}
}
