package com.ibm.fci.export.fop;

/**
 * FopModuleInterface.java
 * 
 */
public interface FopModuleInterface {

	/**
	 * Create the FOP output from the path and data feeds
	 * @param data JSON data to operate on
	 * @param path Path as passed from the FOP service
	 * @return FOP output
	 */
	String getFopContent(String data, String path);

	/**
	 * Return the data type
	 * @return String Data type
	 */
	String getDataType();
	
	/**
	 * Return the number of array elements - 1 or greater
	 * @return int Array size
	 */
	int getArrayLength();

}
