/*
 * Holds one user's settings map under a namespace as a Jackson-bound data object, and can turn
 * that map into a JSON string and back. Equality and hashing use uid, namespace, settings and the
 * superclass state, but not id, so two stored entries with the same content compare equal. The
 * JSON helpers log failures instead of throwing, so callers must check their results.
 */
package com.ibm.fci.session;

import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.SessionLogger;
import com.ibm.fci.rest.DataImpl;
import com.ibm.icu.text.MessageFormat;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Unknown JSON properties in incoming data are skipped rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown=true) 
public class SessionSettings extends DataImpl {

	private static final long serialVersionUID = 1L;

	public static final String COPYRIGHT = "\n"
			+"\nLicensed Materials - Property of IBM"
			+"\n"
			+"\nIBM Financial Crimes Insight with Watson PID 5900-A0H"
			+"\n"
			+"\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41"
			+"\n"
			+"\n(C) Copyright IBM Corp. 2017  All Rights Reserved"
			+"\n"
			+"\nUS Government Users Restricted Rights - Use, duplication or"
			+"\ndisclosure restricted by GSA ADP Schedule Contract with"
			+"\nIBM Corp."
			+"\n"
			+"\n"
			;

	private static final ISSLogger logger = SessionLogger.singleton();
	
	public Integer id = null;
	public String uid = null;
	public String namespace = null;
	public Map<String,Object> settings;
	
	/**
	 * Starts with an empty map so callers can add settings without a null check.
	 */
	public SessionSettings() {
		
		this.settings = new HashMap<String,Object>();
	}
	
	/**
	 * Copies uid and namespace but leaves id null. The map reference itself is shared, so later
	 * changes to its entries show in both objects.
	 */
	public SessionSettings(SessionSettings se) {
		
		this.uid = se.getUid();
		this.namespace = se.getNamespace();
		this.settings = se.getSettings();
	}

	/**
	 * Id of the stored entry.
	 * 
	 * @return
	 */
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * User for which the settings are defined.
	 * 
	 * @return
	 */
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	
	/**
	 * Namespace under which settings are defined.
	 * 
	 * @return
	 */
	public String getNamespace() {
		return namespace;
	}
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	/**
	 * Map of settings to persist.
	 * 
	 * @return
	 */
	public Map<String, Object> getSettings() {
		return settings;
	}
	
	/**
	 * Kept out of JSON binding so the string form is not written as an extra property. Returns
	 * null if serialization fails, since the exception is only logged.
	 */
	@JsonIgnore
	public String settingsToString() {
		
		String fn = "settingsToString";
		try {
			
			logger.traceEntry(this, fn);
			
			ObjectMapper mapper = new ObjectMapper();
			return mapper.writeValueAsString(this.settings);
		}
		catch(Exception err) {
			
			logger.exception(this, fn, err);
		}
		finally {
			
			logger.traceExit(this, fn);
		}
		
		return null;
	}
	
	/**
	 * On a parse failure the exception is logged and the current map is kept, because the
	 * assignment runs only after readValue succeeds.
	 */
	@JsonIgnore
	public void setSettingsFromString(String settings) {
		
		String fn = "setSettingsFromString";
		try {
			
			logger.traceEntry(this, fn);
			
			ObjectMapper mapper = new ObjectMapper();
			this.settings = mapper.readValue(settings, Map.class);
		}
		catch(Exception err) {
			
			logger.exception(this, fn, err);
		}
		finally {
			
			logger.traceExit(this, fn);
		}
	}

	public void setSettings(Map<String, Object> settings) {
		this.settings = settings;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Seeding with the superclass hash keeps this consistent with equals, which checks
		// super.equals first.
		int result = super.hashCode();
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		result = prime * result + ((namespace == null) ? 0 : namespace.hashCode());
		result = prime * result  + ((settings == null) ? 0 : settings.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Exact class comparison means a subclass instance never equals a SessionSettings, even
		// with the same fields.
		if (getClass() != obj.getClass())
			return false;
		
		SessionSettings se = (SessionSettings) obj;
		if(this.uid == null ? se.uid != null : ! this.uid.equals(se.uid))
			return false;
		
		if(this.namespace == null ? se.namespace != null : ! this.namespace.equals(se.namespace))
			return false;
		
		if(this.settings == null ? se.settings != null : ! this.settings.equals(se.settings))
			return false;
		
		return true;
	}

	@Override
	public String toString() {
		return MessageFormat.format(
				"SessionSettings [uid={0}, namespace={1}, settings={2}]",
				uid, namespace, settings);
	}
}
