package com.ibm.fci.export.fop;

/**
 * FopLoopIndex.java
 * 
 * Simply return a number - incrementing if a number is passed in (assumes a for loop with a looping index variable)
 *
 */
public class FopLoopIndex extends FopBaseModule implements FopModuleInterface {

	@Override
	public String getFopContent(String data, String path) {
		
		int cnt = 0;
		try {
			// Null or non-numeric input starts again at 0; otherwise the result is one more than
			// the input, so 4 gives 5.
			cnt = Integer.parseInt(data) + 1;
		} catch (Exception e) {}
		
		return Integer.toString(cnt);
	}
	
	@Override
	public String getDataType() {
		return "number";
	}

}
