package com.ibm.fci.dao.bulk_load;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The spatial function DB2GSE.ST_PointFromText(wkt, srsId) that SpatialLocationBulkInsertDAO calls, bound as an H2
 * Java alias. SPATIAL.SPATIAL_LOCATION keeps its geometry as well-known text, so the point is given back as such
 * ("POINT (x y)"); text that is not a point fails.
 */
public class SpatialFunctions {

	private static final Pattern POINT = Pattern.compile("\\s*point\\s*\\(\\s*(\\S+)\\s+(\\S+)\\s*\\)\\s*", Pattern.CASE_INSENSITIVE);

	public static String pointFromText(String wkt, int srsId) throws SQLException {
		if (wkt == null) {
			return null;
		}
		Matcher m = POINT.matcher(wkt);
		try {
			if (m.matches()) {
				Double.parseDouble(m.group(1));
				Double.parseDouble(m.group(2));
				return "POINT (" + m.group(1) + " " + m.group(2) + ")";
			}
		} catch (NumberFormatException e) {
			// not a number: reported below
		}
		throw new SQLException("Not a point in well-known text: " + wkt, "22023");
	}
}
