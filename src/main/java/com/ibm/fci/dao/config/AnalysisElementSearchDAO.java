/*
 * Searches analysis elements joined to their deployment metadata and deployment status, filtering
 * by element system stereotypes, status stereotypes and deployment lookups. Any of these filters
 * may be absent. getAnalysisElements builds the SQL and its bind list side by side, with appendIn
 * handling the IN filters. It resolves lookup types on the same connection, then folds the rows
 * into one AnalysisElementPOJO per element id. Each element carries one DeploymentMetadataPOJO per
 * version that matched.
 */
package com.ibm.fci.dao.config;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.config.pojo.AnalysisElementPOJO;
import com.ibm.fci.dao.config.pojo.AnalysisElementSearchCriteriaPOJO;
import com.ibm.fci.dao.config.pojo.DeploymentLookupPOJO;
import com.ibm.fci.dao.config.pojo.DeploymentMetadataPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Search of the analysis elements by the criteria of AnalysisElementSearchCriteriaPOJO: the element
 * system types (analysis_types), the deployment statuses and the deployment lookups of their
 * versions. Criteria left out (null or empty) do not filter. An element is returned with those of
 * its versions that meet the criteria.
 */
public class AnalysisElementSearchDAO {

	private static final String CLS = AnalysisElementSearchDAO.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(AnalysisElementSearchDAO.class.getPackage().getName());

	/**
	 * A deployment lookup criterion of an unknown lookup type gives NO_VALID_DEPLOYMENT_LOOKUP.
	 */
	public static List<AnalysisElementPOJO> getAnalysisElements(AnalysisElementSearchCriteriaPOJO criteria) throws DAOException, CFException {
		final String methodName = "getAnalysisElements";
		_logger.entering(CLS, methodName, criteria);

		// Keyed by element id so that several rows of one element merge into one POJO. Insertion
		// order keeps the elements in the query's ANALYSIS_ELEMENT_ID order.
		Map<Long, AnalysisElementPOJO> elements = new LinkedHashMap<Long, AnalysisElementPOJO>();
		List<Object> params = new ArrayList<Object>();
		StringBuilder sb = new StringBuilder(1000);
		// "WHERE 1 = 1" lets every later filter be appended as " AND ...", whether or not an
		// earlier filter was added.
		sb.append("SELECT AE.ANALYSIS_ELEMENT_ID, TRIM(AE.NAME), AE.DESCRIPTION, TRIM(AE.ELEMENT_SYSTEM_STEREOTYPE), AE.CONTEXT_ID, ")
				.append("DM.VERSION, TRIM(DM.VERSION_STRING), DM.DEPLOYED_TIMESTAMP, TRIM(DS.STEREOTYPE), TRIM(DM.USERID), ")
				.append("TRIM(DM.ELEMENT_SYSTEM_REFERENCE), DM.DATA_HANDLER, DM.ENDPOINT ")
				.append("FROM CFCONFIG.ANALYSIS_ELEMENT AE ")
				.append("INNER JOIN CFCONFIG.DEPLOYMENT_METADATA DM ON DM.ANALYSIS_ELEMENT_ID = AE.ANALYSIS_ELEMENT_ID ")
				.append("INNER JOIN CFCONFIG.DEPLOYMENT_STATUS DS ON DS.DEPLOYMENT_STATUS_ID = DM.DEPLOYMENT_STATUS_ID WHERE 1 = 1");
		// The bind values are added to params in the same order as their placeholders are appended
		// to sb. The element types come first, then the statuses, then each lookup's type id and
		// object id.
		appendIn(sb, params, "AE.ELEMENT_SYSTEM_STEREOTYPE", criteria.getAnalysisTypes());
		appendIn(sb, params, "DS.STEREOTYPE", criteria.getDeploymentStatus());

		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		String query = null;
		try {
			conn = DBManager.getConnection();
			// The lookup type and context lookups below run on this connection inside the same
			// transaction as the search query.
			conn.setAutoCommit(false);
			if (criteria.getDeploymentLookups() != null) {
				for (DeploymentLookupPOJO lookup : criteria.getDeploymentLookups()) {
					// A null stereotype is treated as unknown and also ends in
					// NO_VALID_DEPLOYMENT_LOOKUP. Each lookup adds its own EXISTS clause, so a
					// version must match all of them. For example, two lookups give two EXISTS
					// clauses, and a version that has only one of them is dropped.
					GenericTypePOJO type = lookup.getStereoType() == null ? null
							: GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.DEPLOYMENT_LOOKUP_TYPE, lookup.getStereoType());
					if (type == null) {
						throw new CFException(CFReason.NO_VALID_DEPLOYMENT_LOOKUP, lookup.getStereoType());
					}
					sb.append(" AND EXISTS (SELECT 1 FROM CFCONFIG.DEPLOYMENT_LOOKUP DL WHERE DL.VERSION = DM.VERSION AND DL.DEPLOYMENT_LOOKUP_TYPE_ID = ?");
					params.add(type.getId());
					// Without an object id, any lookup of that type on the version satisfies the
					// clause.
					if (lookup.getObjectId() != null) {
						sb.append(" AND DL.OBJECT_ID = ?");
						params.add(lookup.getObjectId());
					}
					sb.append(")");
				}
			}
			// Sorting by element id keeps the rows of one element together, and its versions come
			// out in ascending order.
			sb.append(" ORDER BY AE.ANALYSIS_ELEMENT_ID, DM.VERSION");
			query = sb.toString();
			_logger.fine(query);
			st = conn.prepareStatement(query);
			for (int i = 0; i < params.size(); i++) {
				st.setObject(i + 1, params.get(i));
			}
			rs = st.executeQuery();
			while (rs.next()) {
				int pos = 1;
				Long id = DBManager.getLong(rs, pos++);
				// Only the first row of an element reads the element columns 2 to 5 and its
				// context. Later rows of that element read only the version columns.
				AnalysisElementPOJO ae = elements.get(id);
				if (ae == null) {
					ae = new AnalysisElementPOJO();
					ae.setId(id);
					ae.setName(DBManager.getString(rs, pos++));
					ae.setDescription(DBManager.getString(rs, pos++));
					ae.setElementSystemStereotype(DBManager.getString(rs, pos++));
					Long contextId = DBManager.getLong(rs, pos++);
					// The context id is resolved to its stereotype and name on the same
					// connection. When no context is found, both stay unset.
					GenericTypePOJO context = GenericTypeDAO.getByID(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, contextId);
					if (context != null) {
						ae.setContext(context.getStereotype());
						ae.setContextName(context.getName());
					}
					elements.put(id, ae);
				} else {
					// Skips the element columns 2 to 5 that were already read for this id, so the
					// version columns start at 6.
					pos = 6;
				}
				DeploymentMetadataPOJO dm = new DeploymentMetadataPOJO();
				dm.setAnalysisElementId(id);
				dm.setVersion(DBManager.getLong(rs, pos++));
				dm.setVersionString(DBManager.getString(rs, pos++));
				dm.setDeployed(StringUtils.convertToISOFormat(DBManager.getGeneratedTimestamp(rs, pos++)));
				dm.setDeploymentStatus(DBManager.getString(rs, pos++));
				dm.setUser(DBManager.getString(rs, pos++));
				dm.setElementSystemReference(DBManager.getString(rs, pos++));
				dm.setDataHandler(DBManager.getString(rs, pos++));
				dm.setEndpoint(DBManager.getString(rs, pos++));
				ae.addDepMetadata(dm);
			}
		} catch (SQLException e) {
			Utils.logException(_logger, CLS, methodName, query, e);
			throw new DAOException(CFReason.DATABASE_ERROR);
		} finally {
			DBManager.close(rs);
			DBManager.close(st);
			DBManager.commitOrRollback(conn, true);
			DBManager.returnConnection(conn);
		}
		List<AnalysisElementPOJO> result = new ArrayList<AnalysisElementPOJO>(elements.values());
		_logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Appends " AND column IN (?, ...)" with one placeholder per value and adds the values to
	 * params in the same order. For example, ["A","B"] on DS.STEREOTYPE gives " AND DS.STEREOTYPE
	 * IN (?, ?)" and params gains A and B. A null or empty list adds nothing, so that criterion
	 * does not filter.
	 */
	private static void appendIn(StringBuilder sb, List<Object> params, String column, List<String> values) {
		if (values == null || values.isEmpty()) {
			return;
		}
		sb.append(" AND ").append(column).append(" IN (");
		for (int i = 0; i < values.size(); i++) {
			sb.append(i == 0 ? "?" : ", ?");
			params.add(values.get(i));
		}
		sb.append(")");
	}
}
