/*
 * Holds the definition of one UI page: its name, required authorization ids, visibility, color
 * scheme, titles, icons, menus, two Dojo definitions, five layout widgets, a resource id and a
 * last update value. toObject builds a Page from JSON by converting the two Dojo definitions
 * separately and letting Jackson map everything else, and isValid checks the fields a usable page
 * must have. Setters mostly guard against null: title collections are cleared rather than set to
 * null, and several scalar setters ignore null. equals and hashCode compare the same twenty fields
 * on top of the superclass and leave the underscore-prefixed strings out.
 */
package com.ibm.fci.theme;

import com.ibm.fci.i18n.I18nCollection;
import com.ibm.fci.i18n.Resource;
import com.ibm.fci.json.JSONUtils;
import com.ibm.fci.rest.BaseDataImpl;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Jackson leaves the underscore-prefixed string fields out of both reading and writing, and
 * NON_NULL drops any null property from the JSON it writes, so an unset widget or color scheme is
 * simply absent from the output.
 */
@JsonIgnoreProperties({
	"_colorSchemeName", "_title", "_bannerTitle", "_userMenus", "_helpMenus",
	"_uncompressedDojoDefinition", "_compressedDojoDefinition", "_topWidget",
	"_bottomWidget", "_leadingWidget", "_trailingWidget", "_centerWidget"
})
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Page extends BaseDataImpl {

	private static final long serialVersionUID = 1L;

	public static final String COPYRIGHT =
		"\n\nLicensed Materials - Property of Examplesoft\n\n" +
		"Examplesoft Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
		"Examplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
		"(C) Copyright Examplesoft 2017  All Rights Reserved\n\n" +
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with\n" +
		"Examplesoft\n\n";

	public static final String DEFAULT_COLORSCHEME_NAME = "dlBlue";

	public String name;

	/**
	 * A collection of authorization ids.
	 */
	protected Set<String> authorizations;

	// Starts as false rather than null, and setHidden turns null into false, so the hidden check
	// in isValid passes unless this public field is assigned null directly.
	public Boolean hidden = false;

	protected ColorScheme colorScheme;

	public String bodyCssClass;

	protected I18nCollection title;

	public String favIcon;

	public I18nCollection bannerTitle;

	public String bannerIcon;

	protected List<UserMenu> userMenus;

	protected List<HelpMenu> helpMenus;

	protected DojoDefinition uncompressedDojoDefinition;

	protected DojoDefinition compressedDojoDefinition;

	public Widget topWidget;

	public Widget bottomWidget;

	public Widget leadingWidget;

	public Widget trailingWidget;

	public Widget centerWidget;

	public Integer resourceId;

	public Long lastUpdateDate;

	// These string fields are not part of the JSON form, equals or hashCode; of the code here,
	// only toString reads them.
	protected String _colorSchemeName;

	protected String _title;

	protected String _bannerTitle;

	protected String _userMenus;

	protected String _helpMenus;

	protected String _uncompressedDojoDefinition;

	protected String _compressedDojoDefinition;

	protected String _topWidget;

	protected String _bottomWidget;

	protected String _leadingWidget;

	protected String _trailingWidget;

	protected String _centerWidget;

	// The collections are created up front so the add methods and the null-clearing title setters
	// can use them without null checks. Color scheme, Dojo definitions and widgets start null, so
	// a new Page fails isValid until they and the name are set.
	public Page() {
		this.authorizations = new HashSet<>();
		this.title = new I18nCollection();
		this.bannerTitle = new I18nCollection();
		this.userMenus = new ArrayList<>();
		this.helpMenus = new ArrayList<>();
	}

	/**
	 * This method takes a JSON string and adopts it to a Java object.
	 *
	 * @param s - json object in string format
	 *
	 * @return - Page object
	 */
	public static Page toObject(String s) throws IOException {
		// Both keys must hold JSON objects: each is cast, serialized back to a string, and parsed
		// by DojoDefinition.toObject into its own type.
		JSONObject jsonObject = JSONObject.parse(s);

		DojoDefinition compressedDojoDefinition =
			DojoDefinition.toObject(((JSONObject)jsonObject.get(
				"compressedDojoDefinition")).serialize());

		DojoDefinition uncompressedDojoDefinition =
			DojoDefinition.toObject(((JSONObject)jsonObject.get(
				"uncompressedDojoDefinition")).serialize());

		// The keys are removed before Jackson maps the rest, so the two definitions come only from
		// DojoDefinition.toObject and not from Jackson's own mapping of the same properties.
		jsonObject.remove("compressedDojoDefinition");
		jsonObject.remove("uncompressedDojoDefinition");

		return toObject(
			jsonObject.serialize(), compressedDojoDefinition,
			uncompressedDojoDefinition);
	}

	/**
	 * This method takes a string to convert to a Page object
	 */
	private static Page toObject(
			String s, DojoDefinition compressedDojoDefinition,
			DojoDefinition uncompressedDojoDefinition)
		throws IOException {

		// The prebuilt definitions are assigned after Jackson has finished, so nothing Jackson
		// reads can overwrite them.
		Page page = JSONUtils.objectMapper.readValue(s, Page.class);
		page.compressedDojoDefinition = compressedDojoDefinition;
		page.uncompressedDojoDefinition = uncompressedDojoDefinition;
		return page;
	}

	/**
	 * This method validates a page against the minimum fields that it needs to
	 * have.
	 *
	 * @param page - the page to validate
	 *
	 * @return true if the page is valid, false - otherwise.
	 */
	public static boolean isValid(Page page) {
		// Only name, hidden, title, color scheme and both Dojo definitions are checked;
		// authorizations, menus and widgets may be empty or null. Example: a new Page with only
		// its name set returns false, because colorScheme and both definitions are still null.
		return page != null && page.name != null && page.hidden != null &&
			   page.title != null && page.colorScheme != null &&
			   page.uncompressedDojoDefinition != null &&
			   page.compressedDojoDefinition != null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Set<String> getAuthorizations() {
		return authorizations;
	}

	public void setAuthorizations(Set<String> authorizations) {
		// Copies the entries into the set this page already owns instead of keeping the caller's
		// set, so later changes to the argument do not reach the page; null leaves the set empty.
		this.authorizations.clear();

		if (authorizations != null) {
			this.authorizations.addAll(authorizations);
		}
	}

	public void addAuthorization(String authorization) {
		// Null ids are skipped, and adding an id already present leaves the HashSet unchanged.
		if (authorization != null) {
			authorizations.add(authorization);
		}
	}

	public Boolean getHidden() {
		return hidden;
	}

	public void setHidden(Boolean hidden) {
		if (hidden == null) {
			this.hidden = false;
		}
		else {
			this.hidden = hidden;
		}
	}

	public String getBodyCssClass() {
		return bodyCssClass;
	}

	public void setBodyCssClass(String bodyCssClass) {
		this.bodyCssClass = bodyCssClass;
	}

	public I18nCollection getTitle() {
		return title;
	}

	public void setTitle(I18nCollection title) {
		// A non-null collection replaces the current one by reference; null empties the current
		// collection in place, so getTitle still returns a collection after this call.
		if (title != null) {
			this.title = title;
		}
		else {
			this.title.clear();
		}
	}

	public void addI18nTitle(Resource resource) {
		// Adds to whichever collection title currently holds, which after setTitle may be the
		// caller's own collection.
		if (resource != null) {
			this.title.addResource(resource);
		}
	}

	public String getFavIcon() {
		return favIcon;
	}

	public void setFavIcon(String favIcon) {
		this.favIcon = favIcon;
	}

	/**
	 * This method get the collection of user menus.
	 */
	public List<UserMenu> getUserMenus() {
		// Returns the page's own list rather than a copy, so changes made through it alter this
		// page and what equals and hashCode see.
		return this.userMenus;
	}

	/**
	 * This method retrieves the i18n banner title collection.
	 */
	public I18nCollection getBannerTitle() {
		return this.bannerTitle;
	}

	/**
	 * This method sets the i18n banner title collection.
	 */
	public void setBannerTitle(I18nCollection bannerTitle) {
		// Same rule as setTitle: replace by reference, or clear the current collection in place
		// when given null.
		if (bannerTitle != null) {
			this.bannerTitle = bannerTitle;
		}
		else {
			this.bannerTitle.clear();
		}
	}

	/**
	 * This method add an i18n resource to the banner title.
	 */
	public void addI18nBannerTitle(Resource resource) {
		if (resource != null) {
			this.bannerTitle.addResource(resource);
		}
	}

	/**
	 * This method sets the list of user menus.
	 */
	public void setUserMenus(List<UserMenu> userMenus) {
		// The current list is replaced by a new empty one first, then the given list is kept by
		// reference rather than copied. Passing null leaves the new empty list in place.
		this.userMenus = new ArrayList<>();

		if (userMenus != null) {
			this.userMenus = userMenus;
		}
	}

	/**
	 * This method add a single user menu to the user menus list.
	 */
	public void addUserMenu(UserMenu userMenu) {
		// Null menus are skipped; duplicates are kept, since nothing checks the list for them.
		if (userMenu != null) {
			this.userMenus.add(userMenu);
		}
	}

	/**
	 * This method retrieves the help menus list.
	 */
	public List<HelpMenu> getHelpMenus() {
		return this.helpMenus;
	}

	/**
	 * This method sets the help menus list.
	 */
	public void setHelpMenus(List<HelpMenu> helpMenus) {
		// This follows the same rule as setUserMenus: replace with a new empty list first, then
		// keep the given list by reference; null leaves an empty list.
		this.helpMenus = new ArrayList<>();

		if (helpMenus != null) {
			this.helpMenus = helpMenus;
		}
	}

	/**
	 * This method adds a single help menu to the help menus list.
	 */
	public void addHelpMenu(HelpMenu helpMenu) {
		if (helpMenu != null) {
			this.helpMenus.add(helpMenu);
		}
	}

	public ColorScheme getColorScheme() {
		return colorScheme;
	}

	public void setColorScheme(ColorScheme colorScheme) {
		this.colorScheme = colorScheme;
	}

	public DojoDefinition getUncompressedDojoDefinition() {
		return uncompressedDojoDefinition;
	}

	public void setUncompressedDojoDefinition(
		DojoDefinition uncompressedDojoDefinition) {

		// Null is ignored, so a definition cannot be cleared through this setter once set;
		// setCompressedDojoDefinition, setResourceId and setLastUpdateDate follow the same rule.
		if (uncompressedDojoDefinition != null) {
			this.uncompressedDojoDefinition = uncompressedDojoDefinition;
		}
	}

	public DojoDefinition getCompressedDojoDefinition() {
		return compressedDojoDefinition;
	}

	public void setCompressedDojoDefinition(
		DojoDefinition compressedDojoDefinition) {

		if (compressedDojoDefinition != null) {
			this.compressedDojoDefinition = compressedDojoDefinition;
		}
	}

	/**
	 * This method retrieves the top widget.
	 */
	public Widget getTopWidget() {
		return this.topWidget;
	}

	/**
	 * This method sets the top widget.
	 * 
	 * @param topWidget - widget
	 */
	public void setTopWidget(Widget topWidget) {
		this.topWidget = topWidget;
	}

	/**
	 * This method retrieves the bottom widget.
	 */
	public Widget getBottomWidget() {
		return this.bottomWidget;
	}

	/**
	 * This method sets the bottom widget.
	 * 
	 * @param bottomWidget - widget
	 */
	public void setBottomWidget(Widget bottomWidget) {
		this.bottomWidget = bottomWidget;
	}

	/**
	 * This method retrieves the leading widget (left side)
	 */
	public Widget getLeadingWidget() {
		return this.leadingWidget;
	}

	/**
	 * This method sets the leading widget (left side)
	 * 
	 * @param leadingWidget
	 */
	public void setLeadingWidget(Widget leadingWidget) {
		this.leadingWidget = leadingWidget;
	}

	/**
	 * This method retrieves the trailing widget (right side)
	 */
	public Widget getTrailingWidget() {
		return this.trailingWidget;
	}

	/**
	 * This method sets the trailing widget (right side)
	 * 
	 * @param trailingWidget
	 */
	public void setTrailingWidget(Widget trailingWidget) {
		this.trailingWidget = trailingWidget;
	}

	/**
	 * This method retrieves the center widget
	 */
	public Widget getCenterWidget() {
		return this.centerWidget;
	}

	/**
	 * This method sets the center widget
	 * 
	 * @param centerWidget
	 */
	public void setCenterWidget(Widget centerWidget) {
		this.centerWidget = centerWidget;
	}

	public Integer getResourceId() {
		return resourceId;
	}

	public void setResourceId(Integer resourceId) {
		if (resourceId != null) {
			this.resourceId = resourceId;
		}
	}

	public Long getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Long lastUpdateDate) {
		if (lastUpdateDate != null) {
			this.lastUpdateDate = lastUpdateDate;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the superclass hash and folds in each field as result = 31 * result +
		// fieldHash, using 0 for a null field; for example, a running result of 1 and a field hash
		// of 5 give 36. Because the fields are mutable, changing a page after putting it in a
		// hash-based collection changes its hash.
		int result = super.hashCode();
		result =
			prime * result + ((authorizations == null) ? 0 :
				authorizations.hashCode());
		result =
			prime * result + ((bannerIcon == null) ? 0 : bannerIcon.hashCode());
		result =
			prime * result + ((bannerTitle == null) ? 0 :
				bannerTitle.hashCode());
		result =
			prime * result + ((bodyCssClass == null) ? 0 :
				bodyCssClass.hashCode());
		result =
			prime * result +
				((bottomWidget == null) ? 0 : bottomWidget.hashCode());
		result =
			prime * result +
				((centerWidget == null) ? 0 : centerWidget.hashCode());
		result =
			prime * result + ((colorScheme == null) ? 0 : colorScheme.hashCode());
		result =
			prime * result + ((compressedDojoDefinition == null) ? 0 :
				compressedDojoDefinition.hashCode());
		result =
			prime * result + ((favIcon == null) ? 0 : favIcon.hashCode());
		result =
			prime * result + ((helpMenus == null) ? 0 : helpMenus.hashCode());
		result =
			prime * result + ((hidden == null) ? 0 : hidden.hashCode());
		result =
			prime * result +
				((lastUpdateDate == null) ? 0 : lastUpdateDate.hashCode());
		result =
			prime * result +
				((leadingWidget == null) ? 0 : leadingWidget.hashCode());
		result =
			prime * result + ((name == null) ? 0 : name.hashCode());
		result =
			prime * result +
				((resourceId == null) ? 0 : resourceId.hashCode());
		result =
			prime * result + ((title == null) ? 0 : title.hashCode());
		result =
			prime * result + ((topWidget == null) ? 0 : topWidget.hashCode());
		result =
			prime * result +
				((trailingWidget == null) ? 0 : trailingWidget.hashCode());
		result =
			prime * result + ((uncompressedDojoDefinition == null) ? 0 :
				uncompressedDojoDefinition.hashCode());
		result =
			prime * result + ((userMenus == null) ? 0 : userMenus.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		// The superclass comparison runs first, so pages whose inherited state differs are unequal
		// before any field here is checked.
		if (!super.equals(obj)) {
			return false;
		}

		// An exact class match is required, so an instance of a subclass never equals a plain
		// Page.
		if (getClass() != obj.getClass()) {
			return false;
		}

		Page other = (Page)obj;

		// Each field is compared null-safely: two nulls count as equal, one null as unequal, and
		// otherwise the field's own equals decides. The fields match those in hashCode, so equal
		// pages hash alike.
		if (authorizations == null) {

			if (other.authorizations != null) {
				return false;
			}
		}
		else if (!authorizations.equals(other.authorizations)) {
			return false;
		}

		if (bannerIcon == null) {

			if (other.bannerIcon != null) {
				return false;
			}
		}
		else if (!bannerIcon.equals(other.bannerIcon)) {
			return false;
		}

		if (bannerTitle == null) {

			if (other.bannerTitle != null) {
				return false;
			}
		}
		else if (!bannerTitle.equals(other.bannerTitle)) {
			return false;
		}

		if (bodyCssClass == null) {

			if (other.bodyCssClass != null) {
				return false;
			}
		}
		else if (!bodyCssClass.equals(other.bodyCssClass)) {
			return false;
		}

		if (bottomWidget == null) {

			if (other.bottomWidget != null) {
				return false;
			}
		}
		else if (!bottomWidget.equals(other.bottomWidget)) {
			return false;
		}

		if (centerWidget == null) {

			if (other.centerWidget != null) {
				return false;
			}
		}
		else if (!centerWidget.equals(other.centerWidget)) {
			return false;
		}

		if (colorScheme == null) {

			if (other.colorScheme != null) {
				return false;
			}
		}
		else if (!colorScheme.equals(other.colorScheme)) {
			return false;
		}

		if (compressedDojoDefinition == null) {

			if (other.compressedDojoDefinition != null) {
				return false;
			}
		}
		else if (!compressedDojoDefinition.equals(
				other.compressedDojoDefinition)) {

			return false;
		}

		if (favIcon == null) {

			if (other.favIcon != null) {
				return false;
			}
		}
		else if (!favIcon.equals(other.favIcon)) {
			return false;
		}

		// Help and user menus are lists, so the same menus in a different order make two pages
		// unequal, unlike authorizations, which is compared as a set.
		if (helpMenus == null) {

			if (other.helpMenus != null) {
				return false;
			}
		}
		else if (!helpMenus.equals(other.helpMenus)) {
			return false;
		}

		if (hidden == null) {

			if (other.hidden != null) {
				return false;
			}
		}
		else if (!hidden.equals(other.hidden)) {
			return false;
		}

		if (lastUpdateDate == null) {

			if (other.lastUpdateDate != null) {
				return false;
			}
		}
		else if (!lastUpdateDate.equals(other.lastUpdateDate)) {
			return false;
		}

		if (leadingWidget == null) {

			if (other.leadingWidget != null) {
				return false;
			}
		}
		else if (!leadingWidget.equals(other.leadingWidget)) {
			return false;
		}

		if (name == null) {

			if (other.name != null) {
				return false;
			}
		}
		else if (!name.equals(other.name)) {
			return false;
		}

		if (resourceId == null) {

			if (other.resourceId != null) {
				return false;
			}
		}
		else if (!resourceId.equals(other.resourceId)) {
			return false;
		}

		if (title == null) {

			if (other.title != null) {
				return false;
			}
		}
		else if (!title.equals(other.title)) {
			return false;
		}

		if (topWidget == null) {

			if (other.topWidget != null) {
				return false;
			}
		}
		else if (!topWidget.equals(other.topWidget)) {
			return false;
		}

		if (trailingWidget == null) {

			if (other.trailingWidget != null) {
				return false;
			}
		}
		else if (!trailingWidget.equals(other.trailingWidget)) {
			return false;
		}

		if (uncompressedDojoDefinition == null) {

			if (other.uncompressedDojoDefinition != null) {
				return false;
			}
		}
		else if (!uncompressedDojoDefinition.equals(
				other.uncompressedDojoDefinition)) {

			return false;
		}

		if (userMenus == null) {

			if (other.userMenus != null) {
				return false;
			}
		}
		else if (!userMenus.equals(other.userMenus)) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		// Includes the underscore-prefixed fields as well. The arguments must stay in the same
		// order as the placeholders, since String.format fills them by position.
		return String.format(
			"Page [name=%s, authorizations=%s, hidden=%s, colorScheme=%s, " +
			"bodyCssClass=%s, title=%s, favIcon=%s, bannerTitle=%s, " +
			"bannerIcon=%s, userMenus=%s, helpMenus=%s, " +
			"uncompressedDojoDefinition=%s, compressedDojoDefinition=%s, " +
			"topWidget=%s, bottomWidget=%s, leadingWidget=%s, " +
			"trailingWidget=%s, centerWidget=%s, resourceId=%s, " +
			"lastUpdateDate=%s, _colorSchemeName=%s, _title=%s, _bannerTItle=%s, " +
			"_userMenus=%s, _helpMenus=%s, _uncompressedDojoDefinition=%s, " +
			"_compressedDojoDefinition=%s, _topWidget=%s, _bottomWidget=%s, " +
			"_leadingWidget=%s, _trailingWidget=%s, _centerWidget=%s]",
			name, authorizations, hidden, colorScheme,
			bodyCssClass, title, favIcon, bannerTitle, bannerIcon, userMenus, helpMenus,
			uncompressedDojoDefinition, compressedDojoDefinition, topWidget,
			bottomWidget, leadingWidget, trailingWidget, centerWidget, resourceId,
			lastUpdateDate, _colorSchemeName, _title, _bannerTitle,
			_userMenus, _helpMenus, _uncompressedDojoDefinition,
			_compressedDojoDefinition, _topWidget, _bottomWidget,
			_leadingWidget, _trailingWidget, _centerWidget);
	}

}
