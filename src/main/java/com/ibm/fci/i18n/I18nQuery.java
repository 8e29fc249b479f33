package com.ibm.fci.i18n;

import com.ibm.fci.rest.DataImpl;

import java.util.List;

/**
 * A query for localized strings: any of the groups (all when empty), the key and the locale, each
 * only when given.
 */
public class I18nQuery extends DataImpl {

	private static final long serialVersionUID = 1L;

	public List<String> groups;
	public String key;
	public String locale;

	public I18nQuery() {
		super();
	}
}
