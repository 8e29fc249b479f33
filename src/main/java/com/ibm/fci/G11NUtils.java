/*
 * Looks up message texts in the com.ibm.fci.resources.Messages resource bundle through ICU,
 * loading it with this class's class loader. The list variant uses only the first locale given, or
 * the ICU default when the list is null or empty. It prefixes the text with the key and ": " and
 * fills in the inserts with ICU MessageFormat. The two single-text variants return the raw pattern
 * without formatting it. On a missing key they return the key prefixed by "!! " instead of
 * throwing.
 */
package com.ibm.fci;

import com.ibm.icu.text.MessageFormat;
import com.ibm.icu.util.ULocale;
import com.ibm.icu.util.UResourceBundle;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Class containing methods intended to deal with G11N (globalization) 
 */
public class G11NUtils {

	public static final String COPYRIGHT = 
			"\n\n" +
			"Licensed Materials - Property of Acme\n\n" +
			"Acme Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
			"Acme Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
			"(C) Copyright Acme Ltd. 2017, 2018  All Rights Reserved\n\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with\n" +
			"Acme Ltd.\n\n";
	
	public static String getMessage(List<Locale> locales, 
							        String key, 
							        Object[] args)
	{
		UResourceBundle rb = null;
		// Only get(0) is used; later locales in the list are never tried as fallbacks.
		if (locales != null && locales.size() > 0) {
           rb = UResourceBundle.getBundleInstance("com.ibm.fci.resources.Messages", 
                                                  locales.get(0), 
                                                  G11NUtils.class.getClassLoader());
		} else {
           rb = UResourceBundle.getBundleInstance("com.ibm.fci.resources.Messages", 
                                                  ULocale.getDefault(), 
                                                  G11NUtils.class.getClassLoader());
		}
		// Example: key "K1" with text "Hello {0}" and args {"x"} gives "K1: Hello x".
		StringBuffer sb = new StringBuffer(key);
		sb.append(": ");

		String msgText = null; 
		try {  
		   msgText = rb.getString(key);  
		} catch(MissingResourceException mre) {
			// The fallback still goes through MessageFormat below, so an unknown "K1" yields "K1:
			// UNKNOWN KEY:K1".
			msgText = new StringBuilder ("UNKNOWN KEY:").append(key).toString();
		}
		sb.append(MessageFormat.format(msgText, args));
		return sb.toString();
	}
	
	/**
	 * Return the message identified by the given key
	 * @param key
	 * @return
	 */
	public static String getMessage(String key) 
	{
		UResourceBundle rb = UResourceBundle.getBundleInstance("com.ibm.fci.resources.Messages", 
				                                               ULocale.getDefault(), 
				                                               G11NUtils.class.getClassLoader());

		String msgText = null; 
		try {  
		   msgText = rb.getString(key);  
		} catch(MissingResourceException mre) {
			// A missing key "K1" comes back as "!! K1", with no key prefix and no formatting.
			msgText =  new StringBuilder("!! ").append(key).toString();
		}
		return msgText;
	}
	
	/**
	 * Return the message identified by the given key, using the given locale
	 * @param locale
	 * @param key
	 * @return
	 */
	public static String getMessage(ULocale locale, String key)
	{
		// A null locale falls back to the ICU default locale, as in the no-locale variant.
		UResourceBundle rb = UResourceBundle.getBundleInstance("com.ibm.fci.resources.Messages", 
				                                               locale == null ? ULocale.getDefault() : locale , 
				                                               G11NUtils.class.getClassLoader());

		String msgText = null; 
		try {  
		   msgText = rb.getString(key);  
		} catch(MissingResourceException mre) {
			msgText =  new StringBuilder("!! ").append(key).toString();
		}
		return msgText;
	}

}
