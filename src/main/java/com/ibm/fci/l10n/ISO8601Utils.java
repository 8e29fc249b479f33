package com.ibm.fci.l10n;

import com.ibm.icu.util.TimeZone;

/**
 * Time zones named as in ISO 8601: "Z", an offset from UTC ("+05:30", "-0800", "+01"), or a zone
 * id ("GMT", "Europe/Paris").
 */
public class ISO8601Utils {

	public static TimeZone getTimeZone(String timeZone) {
		String id = timeZone.trim();
		if (id.equals("Z")) {
			id = "GMT";
		} else if (id.matches("[+-]\\d{2}(:?\\d{2})?")) {
			id = "GMT" + id;
		}
		return TimeZone.getTimeZone(id);
	}
}
