/*
 * Renders the millisecond count in data as a 12-hour clock time with an AM/PM marker, using the
 * JVM default time zone and locale.
 */
package com.ibm.fci.export.csv.ExitFunctions;

import com.ibm.fci.export.fop.FopBaseModule;
import com.ibm.fci.export.fop.FopModuleInterface;

import java.text.SimpleDateFormat;
import java.util.Date;

/*	
	This Class formats a millisecond timestamp as a time of day
*/
public class CsvFormatTime extends FopBaseModule implements FopModuleInterface{

	public CsvFormatTime() {
	}


	public String getFopContent(String data,String path){
		String rslt="";
		try{
			long millis = Long.parseLong(data.trim());
			Date dte = new Date(millis);
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss a");
			rslt = sdf.format(dte);
		}catch (Exception e1){
			System.out.println("CsvFormatTime Error parsing date: " + data + " error: " + e1.toString());
		}
		return rslt;
	}
}
