package com.ibm.fci.export.fop;

/**
 * FopDefaultStyle.java
 * 
 * Sets default FOP style characteristics, based on variables in this class.
 *   Looks for type=loLabelStyle or type=loValueStyle in the path
 *   Set the datatype variable to "string"
 *   Set the memberCnt (array length) to 1
 */
public class FopDefaultStyle extends FopBaseModule implements FopModuleInterface {

//	Default pt (point) sizes for label and value text
	public static int PROPERTY_LABEL_FONT_SIZE = 7;
	public static int PROPERTY_VALUE_FONT_SIZE = 9;
	
//	Default font to use for label and value text
	public static String DEFAULT_FONT_FAMILY = "Helvetica";
	
	/**
	 * Built when the instance is created from the static sizes and font, so later changes to those
	 * public statics only reach instances created afterwards.
	 */
	private final String defaultLabelStyle = " font-weight=\"bold\" font-style=\"italic\" font-size=\"" + PROPERTY_LABEL_FONT_SIZE + "pt\" " + "font-family=\"" + DEFAULT_FONT_FAMILY + "\" " + "text-align=\"start\"";
	private final String defaultValueStyle = " font-size=\"" + PROPERTY_VALUE_FONT_SIZE + "pt\" " + "font-family=\"" + DEFAULT_FONT_FAMILY + "\" " + "text-align=\"start\"";
	/**
	 * Fixed values reported through getArrayLength and getDataType; this module never changes
	 * them.
	 */
	private int memberCnt = 1;
	private String dataType = "string";
	
	@Override
	public String getFopContent(String data, String path) {
		
		String rslt = "";
		
//		Note that type=loLabelStyle is within the FOP variable name. It begins with "loLabelStyle" or "loValueStyle".
		String atype = getSubString(path+",","type=", ",");
		
		// The path gets a trailing comma so a type= entry at the end still has the ',' terminator
		// the lookup uses. A missing or unknown type returns an empty string, never null.
		if (atype!=null) {
//			See if this is the label style
			atype = atype.trim();
			if (atype.equalsIgnoreCase("loLabelStyle")) {
//				return the default label style, bold italics
				rslt = defaultLabelStyle;
				
			} else if (atype.equalsIgnoreCase("loValueStyle")) {
//				return the default value style, font-weight is normal
				rslt = defaultValueStyle;
			}
			
		}
		
		return rslt;
		
	}

	/**
	 * Return the data type
	 * @return String Data type
	 */
	@Override
	public String getDataType() {
		return dataType;
	}

	/**
	 * Return the number of array elements - 1 or greater. This module sets the size statically.
	 * @return int Array size
	 */
	@Override
	public int getArrayLength() {
		return memberCnt;
	}


}
