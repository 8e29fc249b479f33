/*
 * Holds a Dojo loader setup: a dojoConfig JSON object plus lists of script and CSS URIs, in the
 * shape shown in the block comment. toObject builds one from JSON text. The getters that take
 * arguments return request-specific copies: the config with a browser locale substituted and a
 * cacheBust stamp added, and the CSS list with a colour scheme's stylesheets spliced in at a
 * marker. The constructor initialises all three fields, and the setters ignore or replace null, so
 * the fields stay non-null through these methods.
 */
package com.ibm.fci.theme;

import com.ibm.fci.json.JSONUtils;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.ThemeLogger;
import com.ibm.fci.rest.BaseDataImpl;
import com.ibm.fci.rest.RestUtils;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/*
{
    "dojoConfig": {},
    "scripts": [
        "script-uri-1",
        "script-uri-2",
		...
    ],
    "css": [
          "css-uri-1",
          "css-uri-2",
	...

    ]
}
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class DojoDefinition extends BaseDataImpl {

	private static final long serialVersionUID = 1L;
	
	public final static String COPYRIGHT =
            "\n\nLicensed Materials - Property of Example Corp\n\n"+ 
            "Example Compliance Suite PID 5900-A0H\n\n"+
            "Example Compliance Suite, Private PID 5737-E41\n\n"+ 
            "(C) Copyright Example Corp. 2017  All Rights Reserved\n\n"+ 
            "US Government Users Restricted Rights - Use, duplication or\n"+
            "disclosure restricted by GSA ADP Schedule Contract with\n"+
            "Example Corp.\n\n"; 
	//--------------------------------------------------------------------------
	private static final ISSLogger logger = ThemeLogger.singleton();
	private static final Class<DojoDefinition> thisClass = DojoDefinition.class;

	//--------------------------------------------------------------------------
	
	protected JSONObject dojoConfig = new JSONObject();
	protected List<String> scripts = new ArrayList<String>();
	protected List<String> css = new ArrayList<String>();

	//--------------------------------------------------------------------------

	public static boolean isValid(DojoDefinition defn) {
		// Valid only when the object and all three of its fields are non-null.
		return (
			(defn != null) &&
			(defn.dojoConfig != null) &&
			(defn.scripts != null) &&
			(defn.css != null)
					);
	}
	
	//--------------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	public static DojoDefinition toObject(String s) throws IOException {
		String fn = "toObject";
		boolean isTraceEnabled = logger.isTraceEnabled();
		try {
			logger.traceEntry(thisClass, fn);

			if (isTraceEnabled) {
				logger.trace(thisClass, fn, "s=" + s);
			}
			// A missing "scripts" or "css" key makes get return null, and the serialize call then
			// throws. A missing "dojoConfig" is ignored by the setter and leaves the empty default
			// object.
			JSONObject jsonObject = JSONObject.parse(s);
			DojoDefinition defn = new DojoDefinition();
			defn.setDojoConfig((JSONObject) jsonObject.get("dojoConfig"));
			// Each array is converted to a string list from its serialized JSON text.
			defn.setScripts(RestUtils.toList(((JSONArray) jsonObject.get("scripts")).serialize()));
			defn.setCss(RestUtils.toList(((JSONArray) jsonObject.get("css")).serialize()));
			return defn;
		} finally {
			logger.traceExit(thisClass, fn);
		}
	}

	//--------------------------------------------------------------------------

	public DojoDefinition() {
		super();
	}
	
	//--------------------------------------------------------------------------

	public JSONObject getDojoConfig() {
		return dojoConfig;
	}
	
	public JSONObject getDojoConfig(String browserLocale) throws IOException {
		if (browserLocale != null) {
			// The clone keeps the stored config free of the substitution, so each call starts from
			// the untouched template. When browserLocale is null, the stored object itself is
			// returned, not a copy.
			JSONObject dojoConfig = (JSONObject) JSONUtils.clone(this.dojoConfig);
			return JSONUtils.substitute(dojoConfig, "\\$\\{browserLocale\\}", browserLocale);
		}
		return getDojoConfig();
	}
	
	public JSONObject getDojoConfig(String browserLocale, String cacheBustVersion) throws IOException {
		// Cloning again matters for a null locale, where getDojoConfig(browserLocale) returns the
		// stored object and the put below would otherwise alter it.
		JSONObject dojoConfig = (JSONObject) JSONUtils.clone(getDojoConfig(browserLocale));
		// check if a cacheBustVersion is known and put the relevant stamp in the config
		long version = 0l;
		try {
			// A version string in yyyyMMdd-HHmm form becomes epoch milliseconds. A null or
			// unparseable one falls back to the current time, so the stamp then differs on each
			// call. The result is written as "v=" followed by that number.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmm");
			version = (cacheBustVersion != null) ? sdf.parse(cacheBustVersion).getTime() : System.currentTimeMillis();

		} catch (ParseException e) {
			version = System.currentTimeMillis();
		}
		dojoConfig.put("cacheBust", "v=" + version);
		return dojoConfig;
	}
	
	public void setDojoConfig(JSONObject dojoConfig) {
		if (dojoConfig != null) {
			this.dojoConfig = dojoConfig;
		}
	}
	
	//--------------------------------------------------------------------------

	public List<String> getScripts() {
		return scripts;
	}

	/**
	 * The current list is replaced by an empty one first, so null leaves scripts empty. A non-null argument is
	 * adopted as is, so later changes by the caller show here.
	 */
	public void setScripts(List<String> scripts) {
		this.scripts = new ArrayList<String>();
		if (scripts != null) {
			this.scripts = scripts;
		}
	}
	
	//--------------------------------------------------------------------------

	public List<String> getCss() {
		return css;
	}

	/**
	 * Each "${colorSchemeCss}" entry is replaced by all of colorSchemeCss in order; for example,
	 * [a, ${colorSchemeCss}, b] with [x, y] gives [a, x, y, b]. Several markers each get the full
	 * list, and with no marker the scheme CSS is not added. A null argument returns the stored
	 * list itself.
	 */
	public List<String> getCss(List<String> colorSchemeCss) {
		if (colorSchemeCss != null) {
			List<String> css = new ArrayList<String>();
			boolean markerFound = false;
			String s;
			for (Iterator<String> i = getCss().iterator(); i.hasNext(); ) {
				s = i.next();
				if (s.equals("${colorSchemeCss}")) {
					markerFound = true;
					css.addAll(colorSchemeCss);
				} else {
					css.add(s);
				}
			}
			if (!markerFound) {
				// remove the marker
				for (ListIterator<String> i = css.listIterator(); i.hasNext(); ) {
					s = i.next();
					if ("${colorSchemeCss}".equals(s)) {
						i.remove();
					}
				}
			}
			return css;
		} else {
			return getCss();
		}
	}
	
	/**
	 * Same rule as setScripts: null leaves an empty list, and a non-null list is adopted as is.
	 */
	public void setCss(List<String> css) {
		this.css = new ArrayList<String>();
		if (css != null) {
				this.css = css;
		}
	}

	/**
	 * Appends to the current list, which may be the caller's own list adopted by setCss; a null
	 * entry is ignored.
	 */
	public void addCss(String css) {
		if (css != null) {
			this.css.add(css);
		}
	}
	
	//--------------------------------------------------------------------------

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Combines the superclass hash with the three fields that equals compares, keeping equal
		// objects' hashes equal.
		result = prime * result + ((css == null) ? 0 : css.hashCode());
		result = prime * result + ((dojoConfig == null) ? 0 : dojoConfig.hashCode());
		result = prime * result + ((scripts == null) ? 0 : scripts.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// The exact-class test means an instance never equals an instance of a subclass, even one
		// with the same fields.
		if (getClass() != obj.getClass())
			return false;
		DojoDefinition other = (DojoDefinition) obj;
		if (css == null) {
			if (other.css != null)
				return false;
		} else if (!css.equals(other.css))
			return false;
		if (dojoConfig == null) {
			if (other.dojoConfig != null)
				return false;
		} else if (!dojoConfig.equals(other.dojoConfig))
			return false;
		if (scripts == null) {
			if (other.scripts != null)
				return false;
		} else if (!scripts.equals(other.scripts))
			return false;
		return true;
	}
	//--------------------------------------------------------------------------

	@Override
	public String toString() {
		return String.format(
			"DojoDefinition [dojoConfig=%s, scripts=%s, css=%s]",
			dojoConfig,
			scripts,
			css
				);
	}
	
	//--------------------------------------------------------------------------

}
