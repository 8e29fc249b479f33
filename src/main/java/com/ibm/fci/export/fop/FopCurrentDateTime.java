package com.ibm.fci.export.fop;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * FopCurrentDateTime.java
 * 
 * Returns the current date and time as a formatted string.
 */
public class FopCurrentDateTime extends FopBaseModule implements FopModuleInterface {
	
	@Override
	public String getFopContent(String data, String path) {

		// Taken at call time, so every call returns a fresh value in the JVM's default time zone.
		Date dte = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
		
		return sdf.format(dte);
	}

}
