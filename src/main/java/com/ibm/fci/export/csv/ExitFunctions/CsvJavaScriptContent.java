/*
 * Hands the field value to JavaScript functions loaded from the file at the shared static path,
 * which must be set through setJsFilePath before getFopContent runs. Each call re-reads the file
 * and evaluates it in a fresh engine. It then calls three script functions prefixed by the
 * className setting, for content, data type and array length, in that order. The last two results
 * are cached in fields that getDataType and getArrayLength return.
 */
package com.ibm.fci.export.csv.ExitFunctions;

import com.ibm.fci.export.fop.FopBaseModule;
import com.ibm.fci.export.fop.FopModuleInterface;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class CsvJavaScriptContent extends FopBaseModule implements FopModuleInterface{
	private static String jsf = null;
	private ScriptEngineManager sem;
	private ScriptEngine se;
	private Invocable inv = null;
	private String dataType = "string";	
	private int arrayCount=1;
	/**
	 * Static, so one script path serves every instance.
	 */
	private static String jsFilePath=null;
	
	public static String getJsFilePath() {
		return jsFilePath;
	}

	public static void setJsFilePath(String jsFilePath) {
		CsvJavaScriptContent.jsFilePath = jsFilePath;
	}

	public String getFopContent(String data,String path){
		String rslt="";
		jsf = getJavascript();
		sem = new ScriptEngineManager(); 
	    se = sem.getEngineByName("JavaScript");
	    inv = null;
	    
	    try {  
	       se.eval(jsf);  
	       inv = (Invocable) se;  
	    } catch (Exception e1) { 
			System.out.println("Error processing Javascript: " + jsf + " error: " + e1.toString());  
	    } 
	    
	    // If evaluation failed, no function is called and an empty string is returned with both
	    // fields unchanged.
	    if (inv != null) {
   	        String classNme = getSubString(path+",","className=",",");

   	        try {
   	        	// script functions are named <className>_<method>
   	        	String funcNme=classNme+"_getFopContent";
				rslt = inv.invokeFunction(funcNme,data,path).toString();
				funcNme=classNme+"_getDataType";
				// The fields change only as far as the invocations succeed; if the array-length
				// function fails, this call's content and data type are kept while arrayCount
				// keeps its previous value.
				dataType=inv.invokeFunction(funcNme).toString();
				funcNme=classNme+"_getArrayLength";
				arrayCount=Integer.parseInt(inv.invokeFunction(funcNme).toString());
			} catch (Exception e1) {
				System.out.println("Error executing Javascript: error: " + e1.toString());
			}
	    }
	    return rslt;
	}
	
	public String getDataType(){
		return dataType;
	}
	
	public int getArrayLength(){
		return arrayCount;
	}

	
	/**
	 * Returns the whole script text, or an empty string if the file cannot be opened or read.
	 */
	private String getJavascript(){
		FileInputStream fis = null;
		String str = "", fileName=getJsFilePath();
		try{
			fis = new FileInputStream(fileName);
			byte[] data = new byte[4096];
			ByteArrayOutputStream sb = new ByteArrayOutputStream();
			int cnt;
			// Reads in 4096-byte chunks while bytes are available and decodes them together with
			// the platform default charset.
			while (fis.available()>0 && (cnt = fis.read(data)) >= 0) {
				sb.write(data, 0, cnt);
			}
			str = sb.toString();
		}catch(Exception e1){
			System.out.println("Error processing file named: " + fileName + " error: " + e1.toString());
		}finally{
			if(fis!=null){
				try{
					fis.close();
				}catch(Exception e2){
					System.out.println("Error closing file named: " + fileName + " error: " + e2.toString());
				}
			}
		}
		return str;
	}
}
