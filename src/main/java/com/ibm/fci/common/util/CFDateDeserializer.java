/*
 * Jackson deserializer that reads a JSON date string into a Date through
 * StringUtils.convertFromDateFormat. Blank text gives null, and a parse failure comes back as a
 * JsonMappingException tied to the parser's position.
 */
package com.ibm.fci.common.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.ibm.fci.CFException;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Reads a Date from an ISO 8601 date string ("yyyy-MM-dd"), as CFDateSerializer writes it.
 */
public class CFDateDeserializer extends JsonDeserializer<Date> {

	@Override
	public Date deserialize(JsonParser parser, DeserializationContext context)
			throws IOException, JsonProcessingException {
		String text = parser.getValueAsString();
		if (StringUtils.isBlank(text)) {
			return null;
		}
		try {
			// getCurrentName supplies the JSON field name, which the DATE_PARSING_ERR message
			// carries along with the rejected text.
			Calendar c = StringUtils.convertFromDateFormat(parser.getCurrentName(), text.trim());
			return c.getTime();
		}
		catch (CFException e) {
			throw new JsonMappingException(parser, e.getLocalizedMessage(), e);
		}
	}
}
