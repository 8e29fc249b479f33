/*
 * Emits an opening or closing fo:table-row tag so loop items are grouped count per row, with count
 * taken from count= in the path or 4 when that fails to parse. The data JSON supplies the loop
 * index and total length; start=true selects the opening check and any other start value the
 * closing one.
 */
package com.ibm.fci.export.fop;

import com.ibm.json.java.JSONObject;

public class FopPropertyTableRowInsert extends FopBaseModule implements FopModuleInterface {

	@Override
	public String getFopContent(String data, String path) {
		String rslt = "";
		int count = 4;
		
		String countData = "n/a";
		try {
			countData = getSubString(path, "count=", "\"");
			count = Integer.parseInt(countData);
		} catch (Exception e1) {
			logException("FopPropertyTableRowInsert", "getFopContent", "Exception in FopPropertyTableRowInsert parsing count, going to use default of 4. Error: "+e1.toString());
		}
		
		try {
			JSONObject json = JSONObject.parse(data);			
			int loopIndex = ((Number)json.get("index")).intValue();
			int arrayLength = ((Number)json.get("length")).intValue();
			
			String startStr = getSubString(path+",", "start=", ",");
			
			if (startStr != null) {
				if (startStr.trim().equalsIgnoreCase("true")) {
					// With count 4, indices 0, 4 and 8 open rows.
					if ((loopIndex % count) == 0) {
						rslt = "<fo:table-row>";
					}
				} else {
					// This is the end
					if (loopIndex !=0 && ((loopIndex % count) == 0 || loopIndex >= arrayLength)) {
						rslt = "</fo:table-row>";
					}
				}
			}
		} catch (Exception e1) {
			logException("FopPropertyTableRowInsert", "getFopContent", "Exception in FopPropertyTableRowInsert. Error: "+e1.toString());
		}
		
		return rslt;
	}

}
