/*
 * Jackson serializer that writes a BigDecimal as a JSON string instead of a JSON number. The text
 * comes from BigDecimal.toString, so scale is kept and exponent form can appear: new
 * BigDecimal("1.50") gives "1.50", and new BigDecimal("1E+3") gives "1E+3".
 */
package com.ibm.fci.common.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.math.BigDecimal;

public class CFBigDecimalSerializer extends JsonSerializer<BigDecimal> {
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
	 * @see com.fasterxml.jackson.databind.JsonSerializer#serialize(java.lang.Object, com.fasterxml.jackson.core.JsonGenerator, com.fasterxml.jackson.databind.SerializerProvider)
	 */
	@Override
	public void serialize(BigDecimal value, JsonGenerator gen, SerializerProvider provider)
			throws IOException, JsonProcessingException {
		// A null value produces a JSON null rather than a quoted string.
		if (value == null) {
			gen.writeNull();
		}
		else {
			gen.writeString(value.toString());
		}
	}
}
