package com.ibm.fci.export.fop;

import com.ibm.fci.export.Folio;
import com.ibm.fci.json.JSONUtils;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * FopGetRelatedFolioCount.java
 * 
 * The incoming data is a JSON string of a Folio. Return the openTaskNodeCount or linkedNodeCount as the number of elements
 *
 */
public class FopGetRelatedFolioCount extends FopBaseModule implements FopModuleInterface {

	private String dataType = "number";
	
	private ObjectMapper jsonMapper = JSONUtils.objectMapper;

	@Override
	public String getFopContent(String data, String path) {
		
		// Returns "0" when parsing fails or nodeCount is missing or blank.
		String rslt = "0";
		int cnt = 0;
		
		try {

//			The path should have a nodeCount= parameter with a value of linkedNodeCount or openTaskNodeCount
			String nodeCountVar = getSubString(path, "nodeCount=", "\"");
			
			Folio afolio = jsonMapper.readValue(data, Folio.class);
			// The nodeCount value ends at a double quote. Any value other than openTaskNodeCount,
			// in any case, selects linkedNodeCount.
			if (afolio!=null && nodeCountVar!=null && nodeCountVar.trim().length()>0) {
				cnt = nodeCountVar.trim().equalsIgnoreCase("openTaskNodeCount")?afolio.getOpenTaskNodeCount():afolio.getLinkedNodeCount();
			}
			rslt = Integer.toString(cnt);
			
		} catch (Exception e) {
			logException("FopGetRelatedFolioCount", "getFopContent", "Exception in FopGetRelatedFolioCount getting fop content. "+e.toString());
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
