package com.ibm.fci.style;

import com.ibm.fci.rest.DataImpl;

/**
 * The style configuration (JSON) of a sub-component of a component of a UI page in a folio context
 * (contextId, or the context's stereotype). It is stored as one CFCONFIG.STYLE row per group and key of
 * the configuration.
 */
public class StyleEntry extends DataImpl {

	private static final long serialVersionUID = 1L;

	public String page;
	public String component;
	public String subComponent;
	public Integer contextId;
	public String stereoType;
	public String configuration;

	public StyleEntry() {
		super();
	}

	public StyleEntry(String page) {
		this.page = page;
	}

	public StyleEntry(String page, String component) {
		this(page);
		this.component = component;
	}

	public StyleEntry(String page, String component, String subComponent) {
		this(page, component);
		this.subComponent = subComponent;
	}

	public StyleEntry(String page, String component, String subComponent, int contextId) {
		this(page, component, subComponent);
		this.contextId = contextId;
	}

	/**
	 * An entry can be stored when it names its page, component and sub-component, its context (by id or
	 * stereotype) and has a configuration.
	 */
	public static boolean isValid(StyleEntry entry) {
		return entry != null && entry.page != null && entry.component != null && entry.subComponent != null
				&& (entry.contextId != null || entry.stereoType != null) && entry.configuration != null;
	}

	public String getPage() {
		return page;
	}

	public String getComponent() {
		return component;
	}

	public String getSubComponent() {
		return subComponent;
	}

	public Integer getContextId() {
		return contextId;
	}

	public void setContextId(Integer contextId) {
		this.contextId = contextId;
	}

	public String getStereoType() {
		return stereoType;
	}

	@Override
	public String toString() {
		return "StyleEntry:" + page + "," + component + "," + subComponent + "," + contextId + "," + stereoType + ","
				+ configuration;
	}
}
