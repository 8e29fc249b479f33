package com.ibm.fci.theme;

import com.ibm.fci.i18n.I18nCollection;
import com.ibm.fci.i18n.Resource;
import com.ibm.fci.json.JSONUtils;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.ThemeLogger;
import com.ibm.fci.rest.BaseDataImpl;
import com.ibm.json.java.JSONArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A user menu entry: a localized label plus the widget it opens. Null fields are left out of the
 * JSON output.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class UserMenu extends BaseDataImpl
{
	private static final long serialVersionUID = 1L;

	public static final String COPYRIGHT = "\n" + "\n" + 
				"Licensed Materials - Property of Example Vendor\n" + 
			     "\n" + 
			     "Example Vendor Financial Crimes Insight with Watson PID 5900-A0H\n" + 
			     "\n" + 
			     "Example Vendor Financial Crimes Insight with Watson, Private PID 5737-E41\n" + 
			     "\n" + 
			     "(C) Copyright Example Vendor 2017  All Rights Reserved\n" + 
			     "\n" + 
			     "US Government Users Restricted Rights - Use, duplication or\n" + 
			     "disclosure restricted by GSA ADP Schedule Contract with\n" + 
			     "Example Vendor.\n" + 
			     "\n";
    // The logger
	private static final ISSLogger logger = ThemeLogger.singleton();
	private static final Class<UserMenu> thisClass = UserMenu.class;
	// Properties
	/**
	 * <table border="1">
	 * <caption><b>User menu label I18n collection</b></caption>
	 * <tr>
	 * <th>Resource Name</th>
	 * <th>Description</th>
	 * <th>Type</th>
	 * <th>Required</th>
	 * <th>Read Only</th>
	 * <th>Default</th>
	 * <th>Example</th>
	 * </tr>
	 * <tr>
	 * 	<td>label</td>
	 * 	<td>The menu item label</td>
	 * 	<td>I18nCollection</td>
	 * 	<td>Yes</td>
	 * 	<td>No</td>
	 * 	<td></td>
	 * 	<td><code>{
     *               "group": "theme",
     *               "key": "user_menu.account",
     *               "i18nLabel": "Account"
     *   }
     *  </code></td>
	 * </tr>
	 * </table>
	 */
	protected I18nCollection label = new I18nCollection();

	/**
	 * <table border="1">
	 * <caption><b>User menu widget</b></caption>
	 * <tr>
	 * <th>Resource Name</th>
	 * <th>Description</th>
	 * <th>Type</th>
	 * <th>Required</th>
	 * <th>Read Only</th>
	 * <th>Default</th>
	 * <th>Example</th>
	 * </tr>
	 * <tr>
	 * 	<td>widget</td>
	 * 	<td>The menu widget</td>
	 * 	<td>Widget</td>
	 * 	<td>Yes</td>
	 * 	<td>No</td>
	 * 	<td></td>
	 * 	<td><code>{
	 *              "name": "myFeedbackDialog",
	 *              "modulePath": "caf.ui.widget.Button",
	 *              "description": "Widget to open the feedback dialog",
	 *              "authorizationIds": [],
	 *              "showList": [],
	 *              "properties": {
	 *                "label": "Feedback",
	 *                "iconClass": "fa fa-question",
	 *                "caseName": "feedback",
	 *            "options": {
	 *                 "anchor": {
	 *                   "position": "left"
	 *                 }
	 *               }
	 *             }
	 *           }
	 *  </code></td>
	 * </tr>
	 * </table>
	 */
	public Widget widget;

	/**
	 * Returns true if the specified user menu is valid.
	 * 
	 * @param userMenu
	 *            the user menu
	 * @return true if the specified user menu is valid. false, otherwise.
	 */
	public static boolean isValid(UserMenu userMenu)
	{
		// Both label and widget must be present for the menu to count as valid.
		return (userMenu != null && userMenu.label != null && userMenu.widget != null);
	}

	/**
	 * Creates a user menu from the specified JSON string.
	 *
	 * @param s
	 *            the JSON string of the user menu
	 * @return the user menu
	 * @throws IOException
	 *             If an I/O error occurred
	 */
	public static UserMenu toObject(final String s) throws IOException
	{
		final String fn = "toObject";
		boolean isTraceEnabled = logger.isTraceEnabled();

		try
		{
			logger.traceEntry(thisClass, fn);
			if (isTraceEnabled)
			{
				logger.trace(thisClass, fn, "s=" + s);
			}

			// The whole string must hold one JSON object, not an array.
			return JSONUtils.objectMapper.readValue(s, UserMenu.class);
		}
		finally
		{
			logger.traceExit(thisClass, fn);
		}
	}

	/**
	 * Creates a list of user menus from the specified JSON string.
	 *
	 * @param s
	 *            the JSON string of the user menu
	 * @return the list of user menus or an empty list if the string is null.
	 * @throws IOException
	 *             If an I/O error occurred
	 */
	public static List<UserMenu> toList(final String s) throws IOException
	{
		List<UserMenu> list = new ArrayList<>();

		if (s != null)
		{
			// The string must be a JSON array. Each element is written back to a string and read
			// through the object mapper, so the class's Jackson mapping applies to every entry.
			// For example, a two-element array gives two menus, and null gives an empty list.
			JSONArray jsonArray = JSONArray.parse(s);
			for (Object obj : jsonArray)
			{
				list.add(JSONUtils.objectMapper.readValue(JSONUtils.objectMapper.writeValueAsString(obj), UserMenu.class));
			}
		}

		return list;
	}

	/**
	 * Returns the label I18n collection.
	 * 
	 * @return the label I18n collection
	 */
	public I18nCollection getLabel()
	{
		return label;
	}

	/**
	 * Sets the label I18n collection.
	 * 
	 * @param label
	 *            the label I18n collection
	 */
	public void setLabel(final I18nCollection label)
	{
		// Null clears the current collection in place, so label never becomes null through this
		// setter. Because the setter stores the reference it is given, clearing also empties a
		// collection passed in by an earlier call.
		if (label != null)
		{
			this.label = label;
		}
		else
		{
			// Clear if null is set
			this.label.clear();
		}
	}

	/**
	 * Adds an I18n resource.
	 * 
	 * @param resource
	 *            the I18n resource
	 */
	public void addI18nLabel(final Resource resource)
	{
		// A null resource is ignored.
		if (resource != null)
		{
			label.addResource(resource);
		}
	}
	
	/**
	 * Returns the widget.
	 * 
	 * @return the widget
	 */
	public Widget getWidget()
	{
		return widget;
	}

	/**
	 * Sets the widget.
	 * 
	 * @param widget
	 *            the widget
	 */
	public void setWidget(final Widget widget)
	{
		this.widget = widget;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Includes the superclass hash to stay consistent with equals, which also requires
		// super.equals.
		int result = super.hashCode();
		result = prime * result + ((label == null) ? 0 : label.hashCode());
		result = prime * result + ((widget == null) ? 0 : widget.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!super.equals(obj))
		{
			return false;
		}
		// Exact class match, so a subclass instance is never equal to a UserMenu.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		UserMenu other = (UserMenu) obj;
		if (label == null)
		{
			if (other.label != null)
			{
				return false;
			}
		}
		else if (!label.equals(other.label))
		{
			return false;
		}
		if (widget == null)
		{
			if (other.widget != null)
			{
				return false;
			}
		}
		else if (!widget.equals(other.widget))
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		return String.format("UserMenu [label=%s, widget=%s]", label, widget);
	}
}
