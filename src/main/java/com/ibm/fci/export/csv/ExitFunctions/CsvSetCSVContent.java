/*
 * Builds a CSV line step by step according to the action named in path. initialize starts empty,
 * newLine ends the current line and staticValue appends a fixed field. update and updateExtended
 * append the output of another module class loaded by name. Except for initialize, data is a JSON
 * array of objects whose data member holds text, and element 0 holds the CSV text built so far,
 * which each action returns extended. A missing or unknown action, or an update without className,
 * is logged and gives an empty string.
 */
package com.ibm.fci.export.csv.ExitFunctions;

import com.ibm.fci.export.fop.FopBaseModule;
import com.ibm.fci.export.fop.FopModuleInterface;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class CsvSetCSVContent extends FopBaseModule implements FopModuleInterface{
	/**
	 * Update actions load their module classes by name through the loader of this class.
	 */
	private ClassLoader classLoader = this.getClass().getClassLoader();
	private String dataType = "string";	
	private int arrayCount=1;
	
	public String getFopContent(String data,String path){
		String rslt="";
		String actionStr = getSubString(path+",","action=",",");
		String classNameStr = getSubString(path+",","className=",",");
		if(actionStr!=null&&actionStr.trim().length()>0){
			if(actionStr.equalsIgnoreCase("initialize")){
				rslt="";
			}else if(actionStr.equalsIgnoreCase("newLine")){
				try{
					JSONArray jsonarry = JSONArray.parse(data);
					JSONObject json = (JSONObject) jsonarry.get(0);
					String currentCsvContent = json.get("data").toString();
					rslt=currentCsvContent+System.lineSeparator();
				}catch(Exception e1){
					System.out.println("Error in CsvSetCSVContent adding new line. error: " + e1.toString());
				}
			}else if(actionStr.equalsIgnoreCase("staticValue")){
				try{
					String staticValueStr = getSubString(path+",","staticValue=",",");
					JSONArray jsonarry = JSONArray.parse(data);
					JSONObject json = (JSONObject) jsonarry.get(0);
					String currentCsvContent = json.get("data").toString();
					if(staticValueStr!=null&&staticValueStr.length()>0){
						rslt=currentCsvContent+staticValueStr+",";
					}else{
						rslt=currentCsvContent;
					}
				}catch(Exception e1){
					System.out.println("Error in CsvSetCSVContent adding new line. error: " + e1.toString());
				}
			}else if(actionStr.equalsIgnoreCase("update")){
				if(classNameStr!=null&&classNameStr.trim().length()>0){
					try{
						JSONArray jsonarry = JSONArray.parse(data);
						JSONObject json = (JSONObject) jsonarry.get(0);
						String currentCsvContent = json.get("data").toString();
						json = (JSONObject) jsonarry.get(1);
						String str = json.get("data").toString();
						Class<?> serviceClass = classLoader.loadClass(classNameStr);
						// The named class needs an accessible no-argument constructor and must
						// implement FopModuleInterface, or the call fails and is rethrown.
						FopModuleInterface service = (FopModuleInterface) serviceClass.newInstance();
						rslt=currentCsvContent+service.getFopContent(str,path).trim();
					}catch(Exception e1){
						throw new RuntimeException("Error in CsvSetCSVContent calling action class: " + classNameStr + " error: " + e1.toString(), e1);
					}
				}else{
					System.out.println("Not valid className specified for CsvSetCSVContent. className: " + classNameStr);
				}
			}else	if(actionStr.equalsIgnoreCase("updateExtended")){
				if(classNameStr!=null&&classNameStr.trim().length()>0){
					try{
						JSONArray jsonarry = JSONArray.parse(data);
						JSONObject json = (JSONObject) jsonarry.get(0);
						String currentCsvContent = json.get("data").toString();
						String str="";
						for(int i=1;i<jsonarry.size();i++) {
							json = (JSONObject) jsonarry.get(i);
							if(i>1){
								str+=" ";
							}
							str+=json.get("data").toString();
						}
						
						Class<?> serviceClass = classLoader.loadClass(classNameStr);
						FopModuleInterface service = (FopModuleInterface) serviceClass.newInstance();
						rslt=currentCsvContent+service.getFopContent(str,path).trim();
					}catch(Exception e1){
						throw new RuntimeException("Error in CsvSetCSVContent calling action class: " + classNameStr + " error: " + e1.toString(), e1);
					}
				}else{
					System.out.println("Not valid className specified for CsvSetCSVContent. className: " + classNameStr);
				}
			}else{
				System.out.println("Not valid action specified for CsvSetCSVContent. action: " + actionStr);
			}
		}else{
			System.out.println("No action specified for CsvSetCSVContent");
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
