package com.ibm.fci.export.fop;

/**
 * FopEncodeString.java
 * 
 */
public class FopEncodeString extends FopBaseModule implements FopModuleInterface {

	private String dataType = "string";
	
	/**
	 * Remove '&' characters and spaces from the incoming string
	 * @param data Incoming string
	 * @param path Path parameter
	 * @return String without '&' and spaces
	 */
	@Override
	public String getFopContent(String data, String path) {
		String result = data;

		try {

			// '&' and ' ' are literal in a regex, so every occurrence is removed. Null data is
			// logged and returned as null.
			result = data.replaceAll("&", "").replaceAll(" ", "");

		} catch (Exception e) {
			logException("FopEncodeString", "getFopContent", "error: "+e.toString());
		}
		
		return result;
	}

	/**
	 * Return the data type
	 * @return String Data type
	 */
	@Override
	public String getDataType() {
		return dataType;
	}

}
