/*
 * Plain data holder for one row of the strings table, filled by I18nJdbcUtils.query and validated
 * by I18nDataService, which normalizes its locale before storing.
 */
package com.ibm.fci.i18n;

import com.ibm.fci.json.JSONUtils;
import com.ibm.fci.rest.DataImpl;

import java.io.IOException;

/**
 * One localized UI string: the text (value) of a key of a group in one locale (e.g. "en", "pt-br"), as
 * stored in CFCONFIG.I18N_RESOURCE.
 */
public class Resource extends DataImpl {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until the row is stored; I18nDataService.update rejects a resource without id as a bad
	 * request.
	 */
	public Integer id;
	public String locale;
	public String group;
	public String key;
	public String value;

	public Resource() {
		super();
	}

	public String getLocale() {
		return locale;
	}

	public String getGroup() {
		return group;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public String toJsonString() throws IOException {
		return JSONUtils.objectMapper.writeValueAsString(this);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(super.hashCode(), id, locale, group, key, value);
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		Resource other = (Resource) obj;
		// The id is compared too, so two rows with the same locale, group, key and value are not
		// equal.
		return java.util.Objects.equals(id, other.id) && java.util.Objects.equals(locale, other.locale)
				&& java.util.Objects.equals(group, other.group) && java.util.Objects.equals(key, other.key)
				&& java.util.Objects.equals(value, other.value);
	}

	@Override
	public String toString() {
		return "Resource:" + id + "," + locale + "," + group + "," + key + "," + value;
	}
}
