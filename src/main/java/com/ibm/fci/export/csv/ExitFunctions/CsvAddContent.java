/*
 * Cleans one CSV field value and drives the cleaning from key=value settings in path. It trims the
 * value, and a null or blank value becomes empty. It replaces commas with spaces and can add a
 * separator comma before or after the value.
 */
package com.ibm.fci.export.csv.ExitFunctions;

import com.ibm.fci.export.fop.FopBaseModule;
import com.ibm.fci.export.fop.FopModuleInterface;

public class CsvAddContent extends FopBaseModule implements FopModuleInterface{
	private String dataType = "string";	
	private int arrayCount=1;
	
	public String getFopContent(String data,String path){
		String rslt=data;
		rslt = (rslt!=null&&rslt.trim().length()>0)?rslt.trim():"";
		String commaStr = getSubString(path+",","comma=",",");
		String replaceStr = getSubString(path+",","replaceComma=",",");
		// Commas are replaced unless replaceComma is exactly false, case ignored; e.g. data " a,b
		// " with path "replaceComma=false,comma=after" gives "a,b,", while the default settings
		// give "a b".
		if(replaceStr==null||replaceStr.trim().length()<1||(replaceStr.trim().length()>0&&!replaceStr.trim().equalsIgnoreCase("false"))){
			rslt = rslt.replaceAll(",", " ");
		}
		if(commaStr!=null&&commaStr.trim().length()>0){
			if(commaStr.trim().equalsIgnoreCase("before")){
				rslt = "," + rslt;
			}else if(commaStr.trim().equalsIgnoreCase("after")){
				rslt = rslt + ",";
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
}
