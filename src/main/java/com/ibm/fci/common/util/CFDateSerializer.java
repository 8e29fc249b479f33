package com.ibm.fci.common.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Date;

/**
 * Writes a Date as an ISO 8601 date ("yyyy-MM-dd"), the same text DateFormatterAdapter uses in XML.
 */
public class CFDateSerializer extends JsonSerializer<Date> {

	@Override
	public void serialize(Date value, JsonGenerator gen, SerializerProvider provider)
			throws IOException, JsonProcessingException {
		if (value == null) {
			gen.writeNull();
		}
		else {
			gen.writeString(StringUtils.convertToISOFormat(value));
		}
	}
}
