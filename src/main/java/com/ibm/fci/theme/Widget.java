package com.ibm.fci.theme;

import com.ibm.fci.json.JSONUtils;
import com.ibm.fci.rest.BaseDataImpl;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/*
{
    "name": "myFeedbackDialog",
    "modulePath": "caf.ui.widget.Button",
    "description": "Widget to open the feedback dialog",
    "authorizationIds": [],
    "showList": [],
    "properties": {}
}
*/
/**
 * A UI widget of a theme page or menu: the module that implements it and the properties it is built with.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Widget extends BaseDataImpl {

	private static final long serialVersionUID = 1L;

	public String name;
	public String modulePath;
	public String description;
	public List<String> authorizationIds;
	public List<String> showList;
	public Map<String, Object> properties;

	public Widget() {
		super();
	}

	public static Widget toObject(String s) throws IOException {
		return JSONUtils.objectMapper.readValue(s, Widget.class);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), name, modulePath, description, authorizationIds, showList, properties);
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		Widget other = (Widget) obj;
		return Objects.equals(name, other.name) && Objects.equals(modulePath, other.modulePath)
				&& Objects.equals(description, other.description) && Objects.equals(authorizationIds, other.authorizationIds)
				&& Objects.equals(showList, other.showList) && Objects.equals(properties, other.properties);
	}

	@Override
	public String toString() {
		return String.format("Widget [name=%s, modulePath=%s]", name, modulePath);
	}
}
