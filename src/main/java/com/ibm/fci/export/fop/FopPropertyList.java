/*
 * Filters a JSON array of property entries into a new JSON array string for one of two sections:
 * expandable entries when the path holds showExpandable=true, otherwise the non-expandable ones
 * except Score and Assessment value. Each kept entry gets the default label and value styles
 * placed before any style it carries. memberCnt adds up kept entries across calls on the same
 * instance and is reported through getArrayLength; a failing call rolls back its own additions.
 */
package com.ibm.fci.export.fop;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;

public class FopPropertyList extends FopBaseModule implements FopModuleInterface {

	public static int PROPERTY_LABEL_FONT_SIZE = 7;
	
	public static int PROPERTY_VALUE_FONT_SIZE = 9;
	
	public static String DEFAULT_FONT_FAMILY = "Helvetica";
	
	/**
	 * Built when the instance is created, so later changes to the static sizes or font family only
	 * reach new instances.
	 */
	private final String defaultLabelStyle = "font-weight=\"bold\" font-style=\"italic\" font-size=\""+PROPERTY_LABEL_FONT_SIZE+"pt\" font-family=\""+DEFAULT_FONT_FAMILY+"\" text-align=\"start\"";

	private final String defaultValueStyle = "font-size=\""+PROPERTY_VALUE_FONT_SIZE+"pt\" font-family=\""+DEFAULT_FONT_FAMILY+"\" text-align=\"start\"";
	
	/**
	 * Running total over every call on this instance, never reset between calls.
	 */
	private int memberCnt = 0;
	
	@Override
	public String getFopContent(String data, String path) {
		// Stays "[]" for null data or an empty array.
		String rslt = "[]";
		// Saved so a failed call can undo the entries it had already counted.
		int startCnt = memberCnt;
		
		ObjectMapper mapper = new ObjectMapper();
		ObjectWriter writer = mapper.writer();
		
		if (data != null) {
			try {			
				String pathData = getSubString(path, "showExpandable=", "\"");
				// Any value starting with true counts, e.g. "True" or "true,x"; a missing setting
				// means false.
				boolean isExpandable = (pathData!= null && pathData.trim().toLowerCase().startsWith("true"));
				
				JSONArray jsonarry = JSONArray.parse(data);
				if (jsonarry.size() > 0) {
					rslt = "[";
					
					for (int i=0; i < jsonarry.size(); i++) {
						// An element that is not an object fails the cast and turns the whole
						// result into "[]".
						JSONObject json = (JSONObject)jsonarry.get(i);
						
						// A present "expandable" must be a Boolean, or the cast throws. The result
						// then falls back to an empty array.
						boolean pvExpandable = json.get("expandable") != null?((Boolean)json.get("expandable")).booleanValue():false;
						
						// A missing label makes toString throw, which also turns the result into
						// "[]".
						String label = json.get("label").toString();
						
						// Entries whose expandable flag does not match the requested section are
						// skipped.
						if (pvExpandable && isExpandable) {
							// A comma is added only once something follows the opening bracket, so
							// the first kept entry has none.
							if (rslt.length()>1) {
								rslt += ",";
							}
							
							Object obj = json.get("labelStyle");
							if (obj != null && obj.toString().trim().length() >= 1) {
								// The caller's style follows the defaults, e.g. labelStyle
								// color="red" becomes the bold italic 7pt Helvetica defaults
								// followed by color="red".
								json.put("labelStyle", defaultLabelStyle+" "+obj.toString().trim());
							} else {
								json.put("labelStyle", defaultLabelStyle);
							} 
							
							obj = json.get("valueStyle");
							if (obj != null && obj.toString().trim().length() >= 1) {
								json.put("valueStyle", defaultValueStyle+" "+obj.toString().trim());
							} else {
								json.put("valueStyle", defaultValueStyle);
							}
							
							rslt += writer.writeValueAsString(json);
							memberCnt++;
						} else if (!pvExpandable && !isExpandable) {
							// Don't show score or assessment value entries
							if (!(label.equalsIgnoreCase("Score") || label.equalsIgnoreCase("Assessment value"))) {
								if (rslt.length()>1) {
									rslt += ",";
								}
								
								Object obj = json.get("labelStyle");
								if (obj != null && obj.toString().trim().length() >= 1) {
									json.put("labelStyle", defaultLabelStyle+" "+obj.toString().trim());
								} else {
									json.put("labelStyle", defaultLabelStyle);
								} 
								
								obj = json.get("valueStyle");
								if (obj != null && obj.toString().trim().length() >= 1) {
									json.put("valueStyle", defaultValueStyle+" "+obj.toString().trim());
								} else {
									json.put("valueStyle", defaultValueStyle);
								}
								
								rslt += writer.writeValueAsString(json);
								memberCnt++;
							}
						}
					}
					
					// If every entry was filtered out the result is "[]" as well.
					rslt += "]";
				}
			} catch (Exception e1) {
				logException("FopPropertyList", "getFopContent", "Exception in FopPropertyList getting fop content. "+e1.toString());
				rslt = "[]";
				// Partial output is dropped and the count rolled back, so getArrayLength matches
				// what was returned.
				memberCnt = startCnt;
			}
		}
		
		return rslt;
	}

	@Override
	public String getDataType() {
		// Paired with getArrayLength, which gives the running count rather than the size of the
		// last result.
		return "array";
	}
	
	@Override
	public int getArrayLength() {
		return memberCnt;
	}
	
}
