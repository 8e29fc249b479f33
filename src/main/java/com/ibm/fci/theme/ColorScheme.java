package com.ibm.fci.theme;

import com.ibm.fci.i18n.I18nCollection;
import com.ibm.fci.rest.BaseDataImpl;

import java.util.List;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A colour scheme of the theme (CFCONFIG.THEME_COLOR_SCHEME): its label, the style sheets (CSS URIs) the
 * pages that use it load, the CSS class of their body and its thumbnail. The underscore fields hold the
 * stored JSON (the label's {"group", "key"}, the style sheets as a JSON array); ColorSchemeDataService
 * turns them into the public fields and back.
 */
@JsonIgnoreProperties({ "_label", "_uncompressedDojoCss", "_compressedDojoCss", "_pageLoadStyle" })
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ColorScheme extends BaseDataImpl {

	private static final long serialVersionUID = 1L;

	public String name;
	public Boolean available;
	public I18nCollection label;
	public List<String> uncompressedDojoCss;
	public List<String> compressedDojoCss;
	public String bodyCssClass;
	public String thumbnailUrl;
	public String pageLoadStyle;
	/** Time of the last change (ms), set by the database; an update must give the one it read. */
	public Long lastUpdateDate;

	protected String _label;
	protected String _uncompressedDojoCss;
	protected String _compressedDojoCss;
	protected String _pageLoadStyle;

	public ColorScheme() {
		super();
	}

	/**
	 * A scheme can be stored when it has its name, availability, label and style sheets.
	 */
	public static boolean isValid(ColorScheme scheme) {
		return scheme != null && scheme.name != null && scheme.available != null && scheme._label != null
				&& scheme._uncompressedDojoCss != null && scheme._compressedDojoCss != null;
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), name, available, label, uncompressedDojoCss, compressedDojoCss, bodyCssClass,
				thumbnailUrl, pageLoadStyle, lastUpdateDate);
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		ColorScheme other = (ColorScheme) obj;
		return Objects.equals(name, other.name) && Objects.equals(available, other.available)
				&& Objects.equals(label, other.label) && Objects.equals(uncompressedDojoCss, other.uncompressedDojoCss)
				&& Objects.equals(compressedDojoCss, other.compressedDojoCss)
				&& Objects.equals(bodyCssClass, other.bodyCssClass) && Objects.equals(thumbnailUrl, other.thumbnailUrl)
				&& Objects.equals(pageLoadStyle, other.pageLoadStyle) && Objects.equals(lastUpdateDate, other.lastUpdateDate);
	}

	@Override
	public String toString() {
		return String.format("ColorScheme [name=%s, available=%s, label=%s, lastUpdateDate=%s]", name, available, _label,
				lastUpdateDate);
	}
}
