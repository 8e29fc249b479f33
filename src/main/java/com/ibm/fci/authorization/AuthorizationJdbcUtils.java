/*
 * Reads rows of the resource authorization table into Authorization objects. The fixed select, the
 * caller's where clause and an id ordering are joined into one statement, prepare binds the
 * parameters in order, and each row is mapped column by column. Connection, statement and result
 * set are closed on every exit.
 */
package com.ibm.fci.authorization;

import com.ibm.fci.jdbc.utils.JdbcUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The SQL of the authorizations (CFCONFIG.RESOURCE_AUTHORIZATION).
 */
class AuthorizationJdbcUtils extends JdbcUtils {

	private static volatile AuthorizationJdbcUtils singleton;

	static final String SQL_SELECT =
		"select id, identity_name, identity_type, resource_type, resource_id, write_access from cfconfig.resource_authorization a";

	private AuthorizationJdbcUtils() {
	}

	static AuthorizationJdbcUtils singleton() {
		if (singleton == null) {
			synchronized (AuthorizationJdbcUtils.class) {
				if (singleton == null) {
					singleton = new AuthorizationJdbcUtils();
				}
			}
		}
		return singleton;
	}

	/**
	 * The authorizations that the where clause (empty for all, else starting with " where") finds with
	 * the parameters, in id order.
	 */
	List<Authorization> query(String where, Object... params) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = iocdbDataSource.getConnection();
			// The where text is concatenated unchanged, so values must come in only as ?
			// placeholders bound from params.
			stmt = prepare(conn, SQL_SELECT + where + " order by id", params);
			rs = stmt.executeQuery();
			List<Authorization> auths = new ArrayList<Authorization>();
			while (rs.next()) {
				Authorization auth = new Authorization();
				auth.id = rs.getInt(1);
				auth.identity = rs.getString(2);
				auth.identityType = rs.getString(3);
				auth.resourceType = rs.getString(4);
				// getInt gives 0 for an SQL null resource_id.
				auth.resourceId = rs.getInt(5);
				// The service filters this column with "Y" and "N", and stringToBoolean turns it
				// into the flag.
				auth.writeAccess = stringToBoolean(rs.getString(6)).booleanValue();
				auths.add(auth);
			}
			return auths;
		} finally {
			close(rs, stmt, conn);
		}
	}
}
