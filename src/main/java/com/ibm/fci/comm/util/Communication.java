/*
 * Holds one communication as a serializable bean and renders it as a JSON string whose keys are
 * the same strings as the columns CommProcessor reads, with participants written as a JSON array.
 * generateMetaFeatures turns a key/value map into JSON text that callers can store through
 * setMetaFeatures; it does not set the field itself.
 */
package com.ibm.fci.comm.util;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Communication implements Serializable {

	
	private static final long serialVersionUID = 1L;
	private String commType;
	private String commChannel;
	private String commText;
	private String commStartTime;
	private String commEndTime;
	private String commSubject;
	private String globalCommId;
	private String metaFeatures;
	
	private String initiator;
	private List<String> participants;
	
	public String getCommType() {
		return commType;
	}
	public void setCommType(String commType) {
		this.commType = commType;
	}
	public String getCommChannel() {
		return commChannel;
	}
	public void setCommChannel(String commChannel) {
		this.commChannel = commChannel;
	}
	public String getCommText() {
		return commText;
	}
	public void setCommText(String commText) {
		this.commText = commText;
	}
	public String getCommStartTime() {
		return commStartTime;
	}
	public void setCommStartTime(String commStartTime) {
		this.commStartTime = commStartTime;
	}
	public String getCommEndTime() {
		return commEndTime;
	}
	public void setCommEndTime(String commEndTime) {
		this.commEndTime = commEndTime;
	}
	public String getCommSubject() {
		return commSubject;
	}
	public void setCommSubject(String commSubject) {
		this.commSubject = commSubject;
	}
	public String getGlobalCommId() {
		return globalCommId;
	}
	public void setGlobalCommId(String globalCommId) {
		this.globalCommId = globalCommId;
	}
	public String getMetaFeatures() {
		return metaFeatures;
	}
	public void setMetaFeatures(String metaFeatures) {
		this.metaFeatures = metaFeatures;
	}
	public String getInitiator() {
		return initiator;
	}
	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}
	public List<String> getParticipants() {
		return participants;
	}
	public void setParticipants(List<String> participants) {
		this.participants = participants;
	}
	
	
	
	/**
	 * org.json removes a key whose value is null, so unset fields are absent from the output,
	 * while a null participants list still produces an empty array.
	 */
	public String toJSON() {
		JSONObject commObject = new JSONObject();
		
		commObject.put("globalCommId", globalCommId);
		commObject.put("commType",commType);
		commObject.put("commChannel",commChannel);
		commObject.put("commSubject",commSubject);
		commObject.put("commText",commText);
		commObject.put("commStartTime", commStartTime);
		commObject.put("commEndTime",commEndTime);
		commObject.put("initiator",initiator);
		
		JSONArray participantArray = new JSONArray();
		if(participants != null){
			for(String participant:participants ){
				participantArray.put(participant);
			}
		}
		commObject.put("participants",participantArray);
		
		// metaFeatures is put as a string, so JSON text from generateMetaFeatures appears escaped
		// inside a string value rather than as a nested object.
		commObject.put("metaFeatures", metaFeatures);
		return commObject.toString();
	}

	
	
	//Generating JSON values for the meta features
	public String generateMetaFeatures(Map<String, String> metaFeatureMap){
	
	    // A null map gives {"features":[]}; otherwise each entry becomes its own one-key object,
	    // so {a=1, b=2} yields {"features":[{"a":"1"},{"b":"2"}]} in the map's iteration order.
	    JSONObject metaJSONObject = new JSONObject();
	    JSONArray metaFeatureArray = new JSONArray(); 
	    
	    if(metaFeatureMap != null){
	    		Set<String> featureKeys = metaFeatureMap.keySet();
	    		for(String key:featureKeys){
	    			JSONObject featureObj = new JSONObject();
	    			featureObj.put(key, metaFeatureMap.get(key));
	    			metaFeatureArray.put(featureObj);
	    		}
	     }
	    metaJSONObject.put("features", metaFeatureArray);
	
	    return metaJSONObject.toString();
	    
	}
	
}
