/*
 * Builds a one-line note header from a JSON string, joining a formatted timestamp, the user id (or
 * n/a) and the type with " | ".
 */
package com.ibm.fci.export.fop;

import com.ibm.json.java.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FopNoteHeaderContent extends FopBaseModule implements FopModuleInterface {

	@Override
	public String getFopContent(String data, String path) {
		String rslt = "";
		
		try {
			JSONObject json = JSONObject.parse(data.trim());
			
			String timestamp = json.get("timestamp").toString();
			long millis = Long.parseLong(timestamp);
			Date dte = new Date(millis);
			
			// hh with a gives a 12-hour clock in the default time zone, e.g. millis 0 in UTC
			// formats as 1970-01-01 12:00:00 AM.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
			rslt = sdf.format(dte)+" | ";
			
			Object obj = json.get("userId");
			if (obj != null && obj.toString().trim().length()>0) {
				rslt += obj.toString().trim()+" | ";
			} else {
				rslt += "n/a | ";
			}
			
			obj = json.get("type");
			rslt += obj.toString().trim();
		} catch (Exception e1) {
			// Failures are logged and the text built before the failing step is returned, empty if
			// parsing or the timestamp failed.
			logException("FopNoteHeaderContent", "getFopContent", "FopNoteHeaderContent Error parsing data: "+(data == null ? "null" : data.trim())+" error: "+e1.toString());
		}
		
		return rslt;
	}

}
