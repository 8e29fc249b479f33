/*
 * Converts one pending value to the JDBC type its column's datatype id belongs to, and sets it as
 * the next statement parameter. It finds the type by looking the id up in the datatype sets held
 * by the metadata cache. Each successful call sets exactly one parameter position, whether with a
 * value or a typed null. So callers must call it once per placeholder, in placeholder order.
 */
package com.ibm.fci.dao.logical_object_engine.base.sql.handler;

import com.ibm.fci.CFException;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.data_import.DataTypeSetHelper;
import com.ibm.fci.dao.logical_object_engine.base.exceptions.LogicalObjectPrepareException;
import com.ibm.fci.dao.metadatacache.MetadataCache;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;

/**
 * Sets the pending value of a SetMetaPreparedStatementParameters as the datatype of its column
 * asks: whole numbers from numbers or their text, decimals likewise, text as text, times from
 * ISO 8601 text. Other datatypes cannot be written.
 */
public class MetadataTypeHandler {

	private final MetadataCache metadataCache;

	public MetadataTypeHandler(MetadataCache metadataCache) {
		this.metadataCache = metadataCache;
	}

	public void handleType(SetMetaPreparedStatementParameters parameters, GenericTypePOJO datatype) throws SQLException, CFException {
		DataTypeSetHelper types = metadataCache.getDataTypeSetHelper();
		long id = datatype.getId();
		Object value = parameters.getValue();
		try {
			// The sets are tested in this order, so an id found in more than one set takes the
			// first matching branch. A Number is narrowed as Java does (3.7 becomes 3), and text
			// is trimmed before parsing (" 42 " becomes 42).
			if (types.getSetIntIds().contains(id)) {
				if (value == null) {
					parameters.setNull(Types.INTEGER);
				} else {
					parameters.setInt(value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim()));
				}
			} else if (types.getSetLongIds().contains(id)) {
				if (value == null) {
					parameters.setNull(Types.BIGINT);
				} else {
					parameters.setLong(value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim()));
				}
			} else if (types.getSetCharIds().contains(id)) {
				if (value == null) {
					parameters.setNull(Types.VARCHAR);
				} else {
					parameters.setString(value.toString());
				}
			} else if (types.getSetDecimalIds().contains(id)) {
				if (value == null) {
					parameters.setNull(Types.DOUBLE);
				} else {
					parameters.setDouble(value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim()));
				}
			} else if (types.getSetTimeIds().contains(id)) {
				if (value == null) {
					parameters.setNull(Types.TIMESTAMP);
				} else if (value instanceof Date) {
					parameters.setTimestamp(new Timestamp(((Date) value).getTime()));
				} else {
					Calendar c = StringUtils.convertFromISOFormat(datatype.getStereotype(), value.toString());
					parameters.setTimestamp(new Timestamp(c.getTimeInMillis()));
				}
			} else {
				// An unsupported datatype fails before any parameter is set, so the parameter
				// position does not move.
				throw new LogicalObjectPrepareException(CFReason.NOT_IMPLEMENTED, "(support for DataType=" + datatype.getStereotype() + ")");
			}
		} catch (NumberFormatException e) {
			throw new LogicalObjectPrepareException(CFReason.LOGOBJ_INV_CREATE_INSTANCE_FIELD, new Object[] { value, datatype.getStereotype() }, e);
		}
	}
}
