package com.ibm.fci.export.fop;

import com.ibm.json.java.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * FopDocUserTimeContent.java
 * 
 * The userId and the timestamp are passed in from a document.
 * A string is returned with the userId (or n/a) followed by the time.
 * The timestamp is parsed and a string is returned showing the time.
 */
public class FopDocUserTimeContent extends FopBaseModule implements FopModuleInterface {

	@Override
	public String getFopContent(String data, String path) {
		
		String rslt = "";
		
//		Data is a JSON object with a userId and a timestamp
//		The timestamp is in milliseconds since the epoch
		try {

			JSONObject json = JSONObject.parse(data.trim());
			Object obj = json.get("userId");
			if (obj!=null && obj.toString().trim().length()>0) {
				rslt = rslt + obj.toString().trim() + ":  ";
			} else {
				// An absent or blank userId shows as n/a.
				rslt = rslt + "n/a:  ";
			}
			
			// A missing or non-numeric timestamp throws after the user prefix is built, so text
			// such as "n/a:  " is still returned.
			String timestamp = json.get("timestamp").toString();
			long millis = Long.parseLong(timestamp);
			Date date = new Date(millis);
			// Shows only the time of day in the default time zone; the date part of the timestamp
			// is dropped.
			SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
			rslt = rslt + sdf.format(date);
							
		} catch (Exception e) {
			logException("FopDocUserTimeContent", "getFopContent", "FopDocUserTimeContent Error parsing data: "+(data == null ? null : data.trim())+" error: "+e.toString());
		}
		
		return rslt;
	}

}
