/*
 * Returns the value= setting from the path wrapped in double quotes, reported as a single string
 * value.
 */
package com.ibm.fci.export.fop;

public class FopSetVariableValue extends FopBaseModule implements FopModuleInterface {

	@Override
	public String getFopContent(String data, String path) {
		String theData = getSubString(path, "value=", "\"");
		
		theData = "\""+theData+"\"";
		
		return theData;
	}

	@Override
	public String getDataType() {
		return "string";
	}
	
	@Override
	public int getArrayLength() {
		return 1;
	}

}
