/*
 * Finds the index recorded for a named block. data is a JSON array whose data members hold the key
 * name, a JSON string listing blocks, the scope and, optionally, a start block name. Each listed
 * block has data, scope and index members, compared case-insensitively. A miss returns a number
 * from a shared, decreasing counter, and a parse or lookup failure returns "2".
 */
package com.ibm.fci.export.fop;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class FopBlockId extends FopBaseModule implements FopModuleInterface{
	private int memberCnt=1;
	private String dataType = "string";
	/**
	 * Static and shared by all instances: each miss returns the current value and then decrements
	 * it, so successive misses give 1599, 1598 and so on.
	 */
	private static int unfoundNum=1599;
	
	public FopBlockId() {

	}

	public String getFopContent(String data,String path){
		String rslt="2";
		boolean isfound=false;
		try {
			JSONArray jsonarry = JSONArray.parse(data);
			JSONObject json = (JSONObject) jsonarry.get(0);
			String keyName = json.get("data").toString();
			json = (JSONObject) jsonarry.get(1);
			String str = json.get("data").toString();
			json = (JSONObject) jsonarry.get(2);
			String scope = json.get("data").toString();
			
			String investigation=null;
			int startCnt=0;
			// an optional fourth entry names the block from which the search starts
			if(jsonarry.size()>3) {
				json = (JSONObject) jsonarry.get(3);
				investigation = json.get("data").toString();
				if(investigation!=null&&investigation.trim().length()>0) {
					jsonarry = JSONArray.parse(str);
					for(int i=0;!isfound&&i<jsonarry.size();i++) { 
						json = (JSONObject) jsonarry.get(i);
						String akeyName = json.get("data").toString();
						String ascope = json.get("scope").toString();
						if(akeyName.equalsIgnoreCase(investigation)&&ascope.equalsIgnoreCase(scope)) {
							startCnt=i;
							isfound=true;
						}
					}
					// Reset so that the key search below runs.
					isfound=false;
				}
			}
			
			jsonarry = JSONArray.parse(str);
			for(int i=startCnt;!isfound&&i<jsonarry.size();i++) {
				json = (JSONObject) jsonarry.get(i);
				String akeyName = json.get("data").toString();
				String ascope = json.get("scope").toString();
				if(akeyName.equalsIgnoreCase(keyName)&&ascope.equalsIgnoreCase(scope)) {
					rslt=json.get("index").toString();
					isfound=true;
				}
			}
			if(!isfound) {
				rslt=Integer.toString(unfoundNum);
				unfoundNum--;
			}
		}catch (Exception e1) {
			logException("FopBlockId", "getFopContent", "Exception in FopBlockId getting fop content. " + e1.toString());
		}
		return rslt;
	}
	
	public String getDataType(){
		return dataType;
	}
	
	public int getArrayLength(){
		return memberCnt;
	}

}
