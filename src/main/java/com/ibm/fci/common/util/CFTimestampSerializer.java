/*
 * Jackson serializer that writes a Timestamp as ISO-format text. It uses the same
 * StringUtils.convertToISOFormat that CFTimestampFormatterAdapter uses for XML, so both formats
 * share one text form.
 */
package com.ibm.fci.common.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.sql.Timestamp;

public class CFTimestampSerializer extends JsonSerializer<Timestamp> {
	public static final String COPYRIGHT =
		    "\n\n" //$NON-NLS-1$
		  + "Licensed Materials - Property of Example Vendor\n\n" //$NON-NLS-1$
		  + "Example Vendor Financial Crimes Insight with Watson PID 5900-A0H\n\n" //$NON-NLS-1$
		  + "Example Vendor Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" //$NON-NLS-1$
		  + "(C) Copyright Example Vendor Inc. 2017  All Rights Reserved\n\n" //$NON-NLS-1$
		  + "US Government Users Restricted Rights - Use, duplication or\n" //$NON-NLS-1$
		  + "disclosure restricted by GSA ADP Schedule Contract with\n" //$NON-NLS-1$
		  + "Example Vendor Inc.\n\n"; //$NON-NLS-1$
		  
	@Override
	public void serialize(Timestamp value, JsonGenerator gen, SerializerProvider provider)
			throws IOException, JsonProcessingException {
		// A null timestamp produces a JSON null instead of calling the formatter.
		if (value == null) {
			gen.writeNull();
		}
		else {
			gen.writeString(StringUtils.convertToISOFormat(value));
		}
	}
}
