package com.ibm.fci.export.fop;

/**
 * FopDocDoesNotBelongToNote.java
 * 
 * Used in a XSL/FOP "when" clause. Determines if the incoming id is not used for a note
 * 
 */
public class FopDocDoesNotBelongToNote extends FopBaseModule implements FopModuleInterface {

	private String dataType = "boolean";
	
	@Override
	public String getFopContent(String data, String path) {
		
		boolean result = false;
		
//		the data passed in is the note id - true when it is missing or blank
		try {
			
			// Whitespace-only counts as missing; the null test comes first so trim is never
			// reached on null.
			result = data==null || data.trim().length()<1;
						
		} catch (Exception e) {
			logException("FopDocDoesNotBelongToNote", "getFopContent", "Exception in FopDocDoesNotBelongToNote seeing if note id is not null. "+e.toString());
		}
		
		return Boolean.toString(result);
		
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
