/*
 * Extracts one element from a JSON array. data is an object with a data array and an index, and
 * the element at that index is returned serialized as JSON, which is why getDataType reports
 * object.
 */
package com.ibm.fci.export.fop;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;

public class FopCopyCurrentFolio extends FopBaseModule implements FopModuleInterface{
	private int arrayLength=1;
	private String dataType="object";
	
	public FopCopyCurrentFolio() {

	}

	public String getFopContent(String data, String path) {
		String rslt=null;
		try {
	        ObjectMapper mapper = new ObjectMapper();
	        ObjectWriter writer = mapper.writer(); 	
	        JSONObject json = JSONObject.parse(data);
	        JSONArray jsonarry=(JSONArray) json.get("data");
	        // E.g. {"data":[{"a":1},{"b":2}],"index":1} returns {"b":2}; a missing key or
	        // out-of-range index is logged and gives null.
	        int indx=Integer.parseInt(json.get("index").toString());
			json=(JSONObject) jsonarry.get(indx);
			rslt=writer.writeValueAsString(json);
		}catch(Exception e1){
			logException("FopCopyCurrentFolio", "getFopContent", "FopCopyCurrentFolio parsing error: " + e1.toString());
		}
		return rslt;
	}

	public String getDataType(){
		return dataType;
	}
	
	public int getArrayLength(){
		return arrayLength;
	}
}
