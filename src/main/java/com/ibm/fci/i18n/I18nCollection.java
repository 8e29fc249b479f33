package com.ibm.fci.i18n;

import com.ibm.fci.json.JSONUtils;
import com.ibm.fci.l10n.L10NUtils;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.BaseDataImpl;
import com.ibm.fci.rest.ForbiddenException;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.fci.rest.ServiceConfiguration;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A localized label: the group and key of a string, its text in the caller's locale (i18nLabel) and,
 * when the request asks for them (header IBM-I18n-Collections: true), its strings in all locales
 * (resources). Stored definitions (e.g. a page title) are the JSON {"group": ..., "key": ...}.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class I18nCollection extends BaseDataImpl {

	private static final long serialVersionUID = 1L;

	/** The request setting (header) that asks for the strings of all locales. */
	public static final String INCLUDE_COLLECTIONS = "IBM-I18n-Collections";

	public String group;
	public String key;
	public String i18nLabel;
	public List<Resource> resources;

	public I18nCollection() {
		super();
	}

	/**
	 * The label of a stored definition ({"group": ..., "key": ...}); an empty label when there is none.
	 */
	public static I18nCollection read(ULocale locale, Principal principal, String definition, ServiceConfiguration config)
			throws BadRequestException, ForbiddenException, InternalServerErrorException, IOException {
		if (definition == null) {
			return new I18nCollection();
		}
		I18nCollection stored = JSONUtils.objectMapper.readValue(definition, I18nCollection.class);
		return read(locale, principal, stored.group, stored.key, config);
	}

	public static I18nCollection read(ULocale locale, Principal principal, String group, String key)
			throws BadRequestException, ForbiddenException, InternalServerErrorException {
		return read(locale, principal, group, key, new ServiceConfiguration());
	}

	/**
	 * The label of the group and key: its string in the locale, else in the locale's language, else in the
	 * default locale (null when it has none). A null group or key matches any; the label is then not set.
	 */
	public static I18nCollection read(ULocale locale, Principal principal, String group, String key,
			ServiceConfiguration config) throws BadRequestException, ForbiddenException, InternalServerErrorException {
		I18nDataService i18nDs = I18nDataService.singleton();
		List<Resource> resources = i18nDs.getResources(group, key);
		I18nCollection collection = new I18nCollection();
		collection.group = group;
		collection.key = key;
		if (group != null && key != null) {
			String name = (locale == null) ? i18nDs.getI18nDefaultLocale() : L10NUtils.getLocaleLanguageName(locale);
			for (String candidate : new String[] { name, L10NUtils.parseLanguageName(name), i18nDs.getI18nDefaultLocale() }) {
				for (Resource resource : resources) {
					if (collection.i18nLabel == null && candidate.equals(resource.locale)) {
						collection.i18nLabel = resource.value;
					}
				}
			}
		}
		if (config != null && Boolean.TRUE.equals(config.get(INCLUDE_COLLECTIONS))) {
			collection.resources = resources;
		}
		return collection;
	}

	public List<Resource> getResources() {
		return resources;
	}

	public void addResource(Resource resource) {
		if (resources == null) {
			resources = new ArrayList<Resource>();
		}
		resources.add(resource);
	}

	/**
	 * Removes the label and its strings; the group and key stay.
	 */
	public void clear() {
		i18nLabel = null;
		resources = null;
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), group, key, i18nLabel, resources);
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		I18nCollection other = (I18nCollection) obj;
		return Objects.equals(group, other.group) && Objects.equals(key, other.key)
				&& Objects.equals(i18nLabel, other.i18nLabel) && Objects.equals(resources, other.resources);
	}

	@Override
	public String toString() {
		return "I18nCollection:" + group + "," + key + "," + i18nLabel + "," + resources;
	}
}
