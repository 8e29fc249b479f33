/*
 * Holds one help menu entry, a localised label collection plus a widget, and converts it from JSON
 * text through the shared JSONUtils.objectMapper. toList parses a JSON array and turns each
 * element back into text before reading it as a HelpMenu, so every element is mapped the same way
 * toObject maps a single object. isValid requires both label and widget, and because widget starts
 * null, a new HelpMenu is invalid until one is set.
 */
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
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

//{"label":[],"widget":{}}
//==============================================================================
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class HelpMenu extends BaseDataImpl {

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
	private static final Class<HelpMenu> thisClass = HelpMenu.class;

	//--------------------------------------------------------------------------
	
	protected I18nCollection label = new I18nCollection();
	/**
	 * Starts null; isValid fails until a widget is assigned.
	 */
	public Widget widget;

	//--------------------------------------------------------------------------

	public static boolean isValid(HelpMenu helpMenu) {
		return (
			(helpMenu != null) &&
			(helpMenu.label != null) &&
			(helpMenu.widget != null)
					);
	}

	public static HelpMenu toObject(String s) throws IOException {
		String fn = "toObject";
		boolean isTraceEnabled = logger.isTraceEnabled();
		try {
			logger.traceEntry(thisClass, fn);

			if (isTraceEnabled) {
				logger.trace(thisClass, fn, "s=" + s);
			}
			return JSONUtils.objectMapper.readValue(s, HelpMenu.class);
		} finally {
			logger.traceExit(thisClass, fn);
		}
	}

	@SuppressWarnings("unchecked")
	public static List<HelpMenu> toList(String s) throws IOException {
		List<HelpMenu> list = new ArrayList<HelpMenu>();
		// Null input gives an empty list, as does an empty JSON array.
		if (s != null) {
			JSONArray jsonArray = JSONArray.parse(s);
			for (Iterator<Object> i = jsonArray.iterator(); i.hasNext(); ) {
				list.add(
					JSONUtils
						.objectMapper.readValue(
							JSONUtils.objectMapper.writeValueAsString(i.next()),
							HelpMenu.class
									)
						);
			}
		}
		return list;
	}

	//--------------------------------------------------------------------------

	public HelpMenu() {
		super();
	}
	
	//--------------------------------------------------------------------------
	
	public I18nCollection getLabel() {
		return label;
	}

	/**
	 * A null argument empties the current collection in place instead of replacing it, so any
	 * other holder of that same collection sees it emptied too.
	 */
	public void setLabel(I18nCollection label) {
		if (label != null) {
			this.label = label;
		} else {
			this.label.clear();
		}
	}

	/**
	 * Adds to the current collection; a null resource is ignored.
	 */
	public void addI18nLabel(Resource resource) {
		if (resource != null) {
			this.label.addResource(resource);
		}
	}
	
	//--------------------------------------------------------------------------

	public Widget getWidget() {
		return widget;
	}

	public void setWidget(Widget widget) {
		this.widget = widget;
	}


	//--------------------------------------------------------------------------

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Mixes the superclass hash with the same two fields that equals compares.
		result = prime * result + ((label == null) ? 0 : label.hashCode());
		result = prime * result + ((widget == null) ? 0 : widget.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// The exact-class test means a subclass instance never equals a HelpMenu.
		if (getClass() != obj.getClass())
			return false;
		HelpMenu other = (HelpMenu) obj;
		if (label == null) {
			if (other.label != null)
				return false;
		} else if (!label.equals(other.label))
			return false;
		if (widget == null) {
			if (other.widget != null)
				return false;
		} else if (!widget.equals(other.widget))
			return false;
		return true;
	}

	//--------------------------------------------------------------------------

	@Override
	public String toString() {
		return String.format(
			"HelpMenu [label=%s, widget=%s]",
			label,
			widget
				);
	}
	
	//--------------------------------------------------------------------------

}
