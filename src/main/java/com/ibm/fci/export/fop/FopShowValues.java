/*
 * Returns "true" or "false" depending on whether the data JSON array is empty. Normally true when
 * it has elements; with loopEmpty=true in the path the test flips, true only when it is empty.
 */
package com.ibm.fci.export.fop;

import com.ibm.json.java.JSONArray;

public class FopShowValues extends FopBaseModule implements FopModuleInterface {

	@Override
	public String getFopContent(String data, String path) {
		boolean show = true;
		
		String loopEmpty = "false";
		
		try {				
			loopEmpty = getSubString(path, "loopEmpty=", "\"");
			if (loopEmpty == null) loopEmpty = "false";
			
			JSONArray jsonarry = JSONArray.parse(data);
			int cnt = jsonarry.size();
			
			show = ((loopEmpty.trim().equalsIgnoreCase("true") && cnt < 1) || (!loopEmpty.trim().equalsIgnoreCase("true") && cnt > 0));
		} catch (Exception e1) {
			logException("FopShowValues", "getFopContent", "FopShowValues Exception getting array length. Error: "+e1.toString());
			// When the array cannot be read the normal case gives true and loopEmpty=true gives
			// false.
			show = !(loopEmpty.trim().equalsIgnoreCase("true"));
		}
		
		return Boolean.toString(show);
	}

	@Override
	public String getDataType() {
		return "boolean";
	}

}
