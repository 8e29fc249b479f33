package com.ibm.fci.dao.common;

import com.ibm.fci.dao.utils.DBManager;
import com.ibm.fci.test.TestEnv;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Rows the fact tests start from, written with plain SQL on the test database.
 */
public final class FactTestData {

	private FactTestData() {
	}

	/**
	 * Runs the statement and returns the generated key of the row it inserted (0 when none).
	 */
	public static long insert(String sql, Object... params) throws Exception {
		TestEnv.init();
		Connection conn = DBManager.getConnection();
		try (PreparedStatement st = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			st.executeUpdate();
			ResultSet rs = st.getGeneratedKeys();
			return rs.next() ? rs.getLong(1) : 0;
		} finally {
			DBManager.returnConnection(conn);
		}
	}

	/**
	 * A party (individual or not) with the given names, each "type:text" (type a PARTY_NAME_TYPE
	 * stereotype).
	 */
	public static long party(boolean individual, String... names) throws Exception {
		long id = insert("INSERT INTO CFFACT.PARTY (IS_INDIVIDUAL) VALUES (?)", individual);
		for (String name : names) {
			String[] n = name.split(":", 2);
			insert("INSERT INTO CFFACT.PARTY_NAME (PARTY_ID, TEXT, PARTY_NAME_TYPE_ID) "
					+ "SELECT ?, ?, PARTY_NAME_TYPE_ID FROM CFFACT.PARTY_NAME_TYPE WHERE STEREOTYPE = ?", id, n[1], n[0]);
		}
		return id;
	}

	/**
	 * The id of the system reference with this stereotype.
	 */
	public static long systemId(String stereotype) throws Exception {
		TestEnv.init();
		Connection conn = DBManager.getConnection();
		try (PreparedStatement st = conn.prepareStatement("SELECT SYSTEM_ID FROM CFFACT.SYSTEM_REF WHERE STEREOTYPE = ?")) {
			st.setString(1, stereotype);
			ResultSet rs = st.executeQuery();
			rs.next();
			return rs.getLong(1);
		} finally {
			DBManager.returnConnection(conn);
		}
	}
}
