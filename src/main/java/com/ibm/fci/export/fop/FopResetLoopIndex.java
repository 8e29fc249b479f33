/*
 * Returns the constant "0" whatever the input, reported as a number.
 */
package com.ibm.fci.export.fop;

public class FopResetLoopIndex extends FopBaseModule implements FopModuleInterface {

	@Override
	public String getFopContent(String data, String path) {
		return "0";
	}

	@Override
	public String getDataType() {
		return "number";
	}

}
