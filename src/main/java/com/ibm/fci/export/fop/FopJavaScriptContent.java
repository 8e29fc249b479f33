package com.ibm.fci.export.fop;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * FopJavaScriptContent.java
 * 
 * Used in a XSL/FOP "block" clause. Use Javascript, since its assumed to be easier to modify - the script is read from the configured file path
 */
public class FopJavaScriptContent extends FopBaseModule implements FopModuleInterface {

//	The Javascript used to compute the FOP content
	private static String jsf = null;
	
    /**
     * Per-instance state. dataType and arrayCount are overwritten by each getFopContent call, so
     * the getters report the most recent call.
     */
    private ScriptEngineManager sem;
    private ScriptEngine se;
    private Invocable inv = null;
    
    private String dataType = "string";
    private int arrayCount = 1;
	
//	Path of the Javascript file
	private static String jsFilePath = null;
	
	public static String getJsFilePath() {
		return jsFilePath;
	}

	public static void setJsFilePath(String jsFilePath) {
		FopJavaScriptContent.jsFilePath = jsFilePath;
	}

	/**
	 * Build the FOP output by invoking the Javascript functions for the class named in the path
	 * @param data String to create a FO (from) XML string
	 * @param path Path parameter
	 * @return String FO (from representation)
	 */
	@Override
	public String getFopContent(String data, String path) {
		
		String rslt = "";

//		The Javascript is reloaded on every call
		jsf = getJavascript();

//		Create an engine via javax.script for execution of the Javascript
	    this.sem = new ScriptEngineManager();
	    // Returns null when no JavaScript engine is registered. The eval below then throws into
	    // the catch.
	    this.se = sem.getEngineByName("JavaScript");
	    inv = null;

		try {
			
            se.eval(jsf);
            inv = (Invocable)se;
			
		} catch (Exception e) {
			logException("FopJavaScriptContent","getFopContent","Error processing Javascript: "+jsf+" error: "+e.toString());
		}
		
		if (inv!=null) {
//			Process the Javascript using classname_getFopContent(data,path). Note that classname_ is part of the path parameter.
			String classNme = getSubString(path+",","className=", ",");
			try {
//				Invoke Javascript functions to get the FOP content, the data type and the array (length) count
				String funcNme = classNme + "_getFopContent";
				// The content is fetched first. If a later function fails, the content is still
				// returned and dataType or arrayCount keep their earlier values.
				rslt = inv.invokeFunction(funcNme, data, path).toString();
				
	        	funcNme = classNme + "_getDataType";
	        	this.dataType = inv.invokeFunction(funcNme).toString();
	        	
	        	funcNme = classNme + "_getArrayLength";
	        	// The script's result must be integer text, or parsing throws into the catch.
	        	this.arrayCount = Integer.parseInt(inv.invokeFunction(funcNme).toString());
				
			} catch (Exception e) {
				logException("FopJavaScriptContent", "getFopContent", "Error executing Javascript: error: "+e.toString());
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
		return this.dataType;
	}

	/**
	 * Return the number of array elements - 1 or greater
	 * @return Array size
	 */
	@Override
	public int getArrayLength() {
		return this.arrayCount;
	}
	
    /**
     * Get the javascript from the configured file path
     * @return Javascript string
     */
    private String getJavascript() {
    	
    	String result = "";
    	
    	String fileName = getJsFilePath();
    	
    	FileInputStream fis = null;
    	try {
        	// Read in 4096-byte chunks. Any read failure is logged and returns an empty script.
        	fis = new FileInputStream(fileName);
        	byte[] data = new byte[4096];
        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
        	int cnt;
        	while ((cnt = fis.read(data)) != -1) {
        		bos.write(data, 0, cnt);
        	}
        	result = new String(bos.toByteArray());
        	
    	} catch (Exception e) {
    		logException("FopJavaScriptContent", "getJavascript", "Error processing file named: "+fileName+" error: "+e.toString());
    		
    	} finally {
    		try {
    			// Closed in finally so the stream is released even when reading fails.
    			if (fis!=null) fis.close();
    		} catch (Exception e) {
    			logException("FopJavaScriptContent", "getJavascript", "Error closing file named: "+fileName+" error: "+e.toString());
    		}
    	}
    	
    	return result;
    }

}
