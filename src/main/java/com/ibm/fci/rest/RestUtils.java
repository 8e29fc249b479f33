package com.ibm.fci.rest;

import com.ibm.icu.util.ULocale;
import com.ibm.json.java.JSONArray;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers of the data services: the messages of their exceptions, and JSON lists.
 */
public class RestUtils {

	/**
	 * A message for an exception's answer. Its text names the message's group and key (e.g.
	 * "Theme.COVUI0012E") followed by the parameters.
	 */
	public static RestMessage createRestMessage(ULocale locale, Principal principal, String messageId, String group,
			String key, Object... params) {
		RestMessage message = new RestMessage();
		message.messageId = messageId;
		message.messageText = group + "." + key
				+ ((params == null || params.length == 0) ? "" : " " + Arrays.toString(params));
		message.i18nMessageText = message.messageText;
		return message;
	}

	/**
	 * The elements of a JSON array text as strings.
	 */
	public static List<String> toList(String jsonArray) throws IOException {
		List<String> list = new ArrayList<String>();
		for (Object element : JSONArray.parse(jsonArray)) {
			list.add(String.valueOf(element));
		}
		return list;
	}
}
