package com.ibm.fci.export.fop;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * FopDocBelongsToNote.java
 * 
 * Used in a XSL/FOP "when" clause. Determines if the incoming id is in the desired folder
 * Comparing two id's (note id and document id)
 */
public class FopDocBelongsToNote extends FopBaseModule implements FopModuleInterface {

	private int memberCnt = 1;
	private String dataType = "boolean";
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public String getFopContent(String data, String path) {
		
		boolean result = false;
		
//		the data passed in is expected to be a JSON array, with elements 0 and 1 having id's to be compared
//		get each and return true/false
		try {
			
			// Needs at least two elements, each an object with a data field. Fewer elements, a
			// non-object element or a missing data field throws, is logged, and the result stays
			// false.
			JSONArray jsonarry = JSONArray.parse(data);
			JSONObject json = (JSONObject) jsonarry.get(0);
			String noteId = json.get("data").toString().trim();
			json = (JSONObject) jsonarry.get(1);
			String otherId = json.get("data").toString().trim();
			// Ignores case and surrounding whitespace, so two blank ids also count as equal.
			result = otherId.equalsIgnoreCase(noteId);
						
		} catch (Exception e) {
			logException("FopDocBelongsToNote", "getFopContent", "Exception in FopDocBelongsToNote seeing if note and document id are equal. "+e.toString());
		}
		
		return Boolean.toString(result);
		
	}

	/**
	 * Return the data type
	 * @return String Data type
	 */
	@Override
	public String getDataType() {
		return dataType;
	}

	/**
	 * Return the number of array elements - 1 or greater. This module sets the size statically.
	 * @return int Array size
	 */
	@Override
	public int getArrayLength() {
		return memberCnt;
	}

}
