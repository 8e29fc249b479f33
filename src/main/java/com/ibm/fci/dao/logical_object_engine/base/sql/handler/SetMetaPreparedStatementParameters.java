package com.ibm.fci.dao.logical_object_engine.base.sql.handler;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Sets the parameters of a prepared statement one after another: setValue gives the value of the
 * next parameter, and MetadataTypeHandler sets it with the type of its column.
 */
public class SetMetaPreparedStatementParameters {

	private final PreparedStatement ps;
	private int index = 1;
	private Object value;

	public SetMetaPreparedStatementParameters(PreparedStatement ps) {
		this.ps = ps;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	void setNull(int sqlType) throws SQLException {
		ps.setNull(index++, sqlType);
	}

	void setInt(int v) throws SQLException {
		ps.setInt(index++, v);
	}

	void setLong(long v) throws SQLException {
		ps.setLong(index++, v);
	}

	void setDouble(double v) throws SQLException {
		ps.setDouble(index++, v);
	}

	void setString(String v) throws SQLException {
		ps.setString(index++, v);
	}

	void setTimestamp(Timestamp v) throws SQLException {
		ps.setTimestamp(index++, v);
	}
}
