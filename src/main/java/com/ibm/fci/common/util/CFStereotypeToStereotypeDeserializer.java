/*
 * Jackson deserializer that reads a Stereotype from either of two JSON forms. A plain string such
 * as "Person" becomes a new Stereotype whose value is "Person". A JSON object is bound to
 * Stereotype through the parser's normal object mapping.
 */
package com.ibm.fci.common.util;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.ibm.fci.dao.common.pojo.Stereotype;

import java.io.IOException;

public class CFStereotypeToStereotypeDeserializer extends JsonDeserializer<Stereotype> {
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
	public Stereotype deserialize(JsonParser parser, DeserializationContext ctx)
			throws IOException, JsonProcessingException {
		// Only a string or an object start is accepted. A number, array, boolean, or a parser with
		// no current token falls through to the JsonParseException at the end.
		if (parser.hasCurrentToken()) {
			JsonToken token = parser.getCurrentToken();
			if (JsonToken.VALUE_STRING.equals(token)) {
				Stereotype stereotype = new Stereotype();
				stereotype.setValue(parser.getValueAsString());
				return stereotype;
			}
			else if (JsonToken.START_OBJECT.equals(token)) {
				// readValueAs consumes the whole object, leaving the parser at its closing brace
				// as Jackson expects.
				return parser.readValueAs(Stereotype.class);
			}
		}
		throw new JsonParseException("Unable to deserialize an expected stereotype", parser.getCurrentLocation()); //$NON-NLS-1$
	}
	
}
