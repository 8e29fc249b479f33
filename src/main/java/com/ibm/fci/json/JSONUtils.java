package com.ibm.fci.json;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * JSON helpers: the shared Jackson mapper of the data objects, and parsing, writing, copying and
 * text substitution of JSON objects.
 */
public class JSONUtils {

	/** Maps the data objects to and from JSON text. */
	public static ObjectMapper objectMapper = new ObjectMapper();

	public static JSONObject parse(String json) throws IOException {
		return JSONObject.parse(json);
	}

	public static String convertToString(JSONObject json) {
		return json.toString();
	}

	/**
	 * A deep copy: changes to the copy leave the original as it is.
	 */
	public static Object clone(JSONObject json) throws IOException {
		return JSONObject.parse(json.serialize());
	}

	/**
	 * Replaces every match of the regular expression in the string values of the object, at any
	 * depth, and returns the object.
	 */
	public static JSONObject substitute(JSONObject json, String regex, String replacement) {
		substituteValues(json, regex, replacement);
		return json;
	}

	@SuppressWarnings("unchecked")
	private static Object substituteValues(Object value, String regex, String replacement) {
		if (value instanceof String) {
			return ((String) value).replaceAll(regex, replacement);
		}
		if (value instanceof JSONObject) {
			for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
				entry.setValue(substituteValues(entry.getValue(), regex, replacement));
			}
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.size(); i++) {
				array.set(i, substituteValues(array.get(i), regex, replacement));
			}
		}
		return value;
	}
}
