package com.ibm.fci.export.fop;

import com.ibm.fci.export.Folio;
import com.ibm.fci.json.JSONUtils;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * FopHasRelatedFolios.java
 * 
 * The incoming data is a JSON string. Return a boolean true if the selected node count>0 else false.
 * The JSON node count is passed in as a nodeCount=openTaskNodeCount or linkedNodeCount parameter.
 * 
 */
public class FopHasRelatedFolios extends FopBaseModule implements FopModuleInterface {

	private String dataType = "boolean";
	
	private ObjectMapper jsonMapper = JSONUtils.objectMapper;

	@Override
	public String getFopContent(String data, String path) {

		// Stays false when nodeCount is missing or blank or the folio cannot be parsed.
		String rslt = "false";
		
		try {

//			The path should have a nodeCount= parameter with a value of linkedNodeCount or openTaskNodeCount
			String nodeCountVar = getSubString(path, "nodeCount=", "\"");
			
			Folio afolio = jsonMapper.readValue(data, Folio.class);
			if (afolio!=null && nodeCountVar!=null && nodeCountVar.trim().length()>0) {
				// Any value other than openTaskNodeCount, in any case, falls back to
				// linkedNodeCount. Only a count above zero gives true.
				int cnt = nodeCountVar.trim().equalsIgnoreCase("openTaskNodeCount")?afolio.getOpenTaskNodeCount():afolio.getLinkedNodeCount();
				if (cnt>0) rslt = "true";
			}
			
		} catch (Exception e) {
			logException("FopHasRelatedFolios", "getFopContent", "Exception in FopHasRelatedFolios getting fop content. "+e.toString());
		}
		
		return rslt;
	}

	/**
	 * Return the data type
	 * @return String Data type
	 */
	@Override
	public String getDataType() {
		return this.dataType;
	}

}
