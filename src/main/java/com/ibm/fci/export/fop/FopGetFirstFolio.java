/*
 * Parses the incoming export JSON with the shared mapper into an ExportContent, then serializes
 * its first folio back to JSON inside square brackets, giving a one-element array. A missing or
 * empty folio list, a null first folio, or any parse or write failure leaves the result as an
 * empty string.
 */
package com.ibm.fci.export.fop;

import com.ibm.fci.export.ExportContent;
import com.ibm.fci.export.Folio;
import com.ibm.fci.json.JSONUtils;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;

/**
 * FopGetFirstFolio.java
 * 
 * The incoming ExportContent has an array of folios. Return the first one wrapped in an array.
 *
 */
public class FopGetFirstFolio extends FopBaseModule implements FopModuleInterface {

	/**
	 * Reports "array" because the content returned is wrapped in brackets.
	 */
	private String dataType = "array";
	
	private ObjectMapper jsonMapper = JSONUtils.objectMapper;

	@Override
	public String getFopContent(String data, String path) {
		
		String rslt = "";
		
		try {

			ExportContent exportContent = jsonMapper.readValue(data,ExportContent.class);
			
			if (exportContent!=null && exportContent.getFolios()!=null && exportContent.getFolios().length>0) {
				
				Folio folio = exportContent.getFolios()[0];
				
				if (folio!=null) {
					ObjectMapper mapper = new ObjectMapper();

					ObjectWriter writer = mapper.writer();
					// Example: a folio serialized as {...} is returned as [{...}].
					rslt = "[" + writer.writeValueAsString(folio) + "]";
				}				
				
			}
			

		} catch (Exception e) {
			logException("FopGetFirstFolio", "getFopContent", "Exception in FopTableOfContents getting fop content. "+e.toString());
		}
		
		return rslt;
	}

	/**
	 * Return the data type
	 * @return String Data type
	 */
	@Override
	public String getDataType() {
		return this.dataType ;
	}

}
