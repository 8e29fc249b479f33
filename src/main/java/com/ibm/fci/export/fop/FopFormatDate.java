package com.ibm.fci.export.fop;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * FopFormatDate.java
 * 
 * The incoming date is assumed to be in milliseconds since the epoch
 * Return string format is MM/dd/yy
 *
 */
public class FopFormatDate extends FopBaseModule implements FopModuleInterface {

	@Override
	public String getFopContent(String data, String path) {
		
		String rslt = "";

		try {
			// Null or non-numeric data is logged and an empty string returned. Example: 0 gives
			// 01/01/70 when the default zone is UTC.
			long millis = Long.parseLong(data.trim());
			Date date = new Date(millis);
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
			rslt = sdf.format(date);
			
		} catch (Exception e) {
			logException("FopFormatDate", "getFopContent", "FopFormatDate Error parsing date: "+(data == null ? null : data.trim())+" error: "+e.toString());
		}
		
		return rslt;
	}

}
