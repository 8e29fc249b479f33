package com.ibm.fci.export.fop;

import com.ibm.fci.logger.ExportLogger;
import com.ibm.fci.logger.ISSLogger;

public class FopBaseModule implements FopModuleInterface {
	private static final ISSLogger logger = ExportLogger.singleton();

	// returns the text between startStr and the next endStr, or null if startStr is absent
	protected String getSubString(String data,String startStr,String endStr){
		String str=null;
		// data must not be null. For example, getSubString("a=1,b=2,", "b=", ",") gives "2". When
		// endStr is absent, the rest of data is returned. Matching is case-sensitive.
		int cnt=data.indexOf(startStr);
		if(cnt>-1){
			int cnt1=data.substring(cnt+startStr.length()).indexOf(endStr);
			if(cnt1>-1){
				str=data.substring(cnt+startStr.length(),cnt+startStr.length()+cnt1);
			}else{
				str = data.substring(cnt+startStr.length());
			}
		}
		return str;
	}

	// escapes s for use inside a JSON string literal; null stays null
	protected static String escapeJson(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

    protected void logException(String className, String methodName, String errorStr) {
        logger.exception(this, className + ":" + methodName, errorStr);
    }
	
	/**
	 * Returns null; subclasses override this with their own content.
	 */
	public String getFopContent(String data, String path) {
		return null;
	}
	
	public String getDataType(){
		return "string";
	}
	
	public int getArrayLength(){
		return 1;
	}

}
