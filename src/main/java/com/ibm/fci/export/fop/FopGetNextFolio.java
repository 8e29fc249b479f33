package com.ibm.fci.export.fop;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * FopGetNextFolio.java
 * 
 * The incoming string is a JSON with an array of data, plus an integer value
 * 
 * index: { data: [{...},{...},...], index: n }
 * 
 * The index dictates the element from the data array to return
 * 
 * The FOP XSL component using this logic would have to have an array of folio objects
 * 
 */
public class FopGetNextFolio extends FopBaseModule implements FopModuleInterface {

	@Override
	public String getFopContent(String data, String path) {

		String rslt = null;
		
		try {

			JSONObject json = JSONObject.parse(data);
			// The data value is turned back into JSON text and then parsed as an array, so it must
			// be a JSON array.
			String thedata = json.get("data").toString();
			
			JSONArray jsonarry = JSONArray.parse(thedata);
			
			// The index is zero-based. A missing, non-numeric or out-of-range index is logged and
			// gives "[]".
			int cnt = Integer.parseInt(json.get("index").toString());

			thedata = jsonarry.get(cnt).toString();
			// The selected element is returned wrapped in a one-element array.
			rslt = "["+thedata+"]";
						
		} catch (Exception e) {
			logException("FopGetNextFolio", "getFopContent", "FopGetNextFolio Exception getting next item. Error: "+e.toString());
			rslt = "[]";
		}
		
		return rslt;
	}

	/**
	 * Return the data type
	 * @return String Data type
	 */
	@Override
	public String getDataType() {
		return "array";
	}

}
