/*
 * Jackson deserializer for Long ids that accepts the value as a JSON number or as a quoted string,
 * such as the one CFIdSerializer writes.
 */
package com.ibm.fci.common.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class CFIdDeserializer extends JsonDeserializer<Long> {
	public static final String COPYRIGHT =
		    "\n\n" //$NON-NLS-1$
		  + "Licensed Materials - Property of Example Vendor\n\n" //$NON-NLS-1$
		  + "Example Vendor Financial Crimes Insight with Watson PID 5900-A0H\n\n" //$NON-NLS-1$
		  + "Example Vendor Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" //$NON-NLS-1$
		  + "(C) Copyright Example Vendor Inc. 2017  All Rights Reserved\n\n" //$NON-NLS-1$
		  + "US Government Users Restricted Rights - Use, duplication or\n" //$NON-NLS-1$
		  + "disclosure restricted by GSA ADP Schedule Contract with\n" //$NON-NLS-1$
		  + "Example Vendor Inc.\n\n"; //$NON-NLS-1$

	/* (non-Javadoc)
	 * @see com.fasterxml.jackson.databind.JsonDeserializer#deserialize(com.fasterxml.jackson.core.JsonParser, com.fasterxml.jackson.databind.DeserializationContext)
	 */
	@Override
	public Long deserialize(JsonParser parser, DeserializationContext ctx)
			throws IOException, JsonProcessingException {
		// getValueAsLong converts the current token: "42" and 42 both give 42. Text that cannot be
		// parsed as a number, and tokens that cannot be converted, give 0 rather than an error.
		return parser.getValueAsLong();
	}
}
