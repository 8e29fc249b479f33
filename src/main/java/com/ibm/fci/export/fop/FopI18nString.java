package com.ibm.fci.export.fop;

import com.ibm.fci.i18n.I18nDataService;
import com.ibm.fci.i18n.Resource;
import com.ibm.fci.rest.IData;

import java.util.Iterator;
import java.util.List;

/**
 * FopI18nString.java
 * 
 * This FOP module should find the i18n string based on a key. The key is passed in the path variable.
 * Incoming path: key=keyname,group=groupName, e.g. key=userId,group=default
 * If found the value is returned, otherwise n/a
 *
 */
public class FopI18nString extends FopBaseModule implements FopModuleInterface {

	private static volatile FopI18nString singleton = null;
	private List<IData> resourceData = null;
	
	/**
	 * Lazily creates the shared instance and loads its resources when it is first created.
	 */
	public static FopI18nString singleton() {
		
		if (singleton==null) {
			synchronized(FopI18nString.class) {
				if (singleton==null) {
					FopI18nString instance = new FopI18nString();
					instance.getI18nResources();
					singleton = instance;
				}
			}
		}
		
		return singleton;
		
	}

	@SuppressWarnings("unchecked")
	private List<IData> getI18nResources() {
		
		// A failed load leaves resourceData null, so the next call tries the load again.
		if (resourceData==null) {
			try {
//				TODO - How do we know the locale is en_US
				resourceData = I18nDataService.singleton().get(null,null);			
			} catch (Exception e) {
				logException("FopI18nString", "getI18nResources", "Exception getting i18nData. "+e.toString());
			}
		}
		
		return resourceData;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public String getFopContent(String data, String path) {
		
		// Returned when key or group is missing or no resource matches.
		String rslt = "n/a";
		
		String key = null;
		String group = null;
		// The lookup uses the shared instance's resources, not this instance's.
		FopI18nString aninstance = FopI18nString.singleton();
		
//		Usual pattern is to have a key and group
		String[] args = path.split(",");
		// Needs at least two comma-separated entries. The loop stops once both key and group are
		// found, so later duplicates are ignored. Example: key=userId,group=default.
		if (args!=null && args.length>1) {
			for (int i = 0;i < args.length && (key==null||group==null); i++) {
				// Only the text between the first and second '=' is kept as the value.
				String[] keyVal = args[i].split("=");
				if (keyVal!=null && keyVal.length>1) {
					if (keyVal[0].equalsIgnoreCase("key")) {
						key = keyVal[1];
					} else if (keyVal[0].equalsIgnoreCase("group")) {
						group = keyVal[1];
					}
				}			
			}
		}
		
		if (key!=null && group!=null && aninstance!=null) {
			List<IData> i18ndata = aninstance.getI18nResources();
			Resource res;

			if (i18ndata!=null && i18ndata.size()>0) {
				for (IData anobj : i18ndata) {
					res = (Resource) anobj;
					// Both fields are matched ignoring case, and the first match wins.
					if (res.getGroup().equalsIgnoreCase(group) && res.getKey().equalsIgnoreCase(key)) {
						rslt = res.getValue();
						break;
					}
				}
			}
		}
				
		return rslt;
	}

}
