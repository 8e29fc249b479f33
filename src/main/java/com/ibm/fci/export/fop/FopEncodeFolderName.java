package com.ibm.fci.export.fop;

/**
 * FopEncodeFolderName.java
 * 
 */
public class FopEncodeFolderName extends FopBaseModule implements FopModuleInterface {

	private String dataType = "string";
	
	/**
	 * Remove spaces and '#' characters from the incoming string
	 * @param data Folder name
	 * @param path Path parameter
	 * @return String Folder name without spaces and '#'
	 */
	@Override
	public String getFopContent(String data, String path) {
		String result = data;

		try {

			// ' ' and '#' have no special meaning as regexes, so both are removed literally. Null
			// data is logged and null is returned.
			result = data.replaceAll(" ","").replaceAll("#","");

		} catch (Exception e) {
			logException("FopEncodeFolderName", "getFopContent", "error: "+e.toString());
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
