/*
 * Jackson deserializer for a CFObject that arrives as a JSON string holding XML. It hands that XML
 * to CFXmlObject.unmarshal. Any failure is logged at SEVERE and rethrown as a
 * CFObjectDeserializationException that wraps a CFException carrying XML_PARSING_ERROR and the XML
 * text.
 */
package com.ibm.fci.common.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.dao.common.pojo.CFObject;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;

public class CFObjectDeserializer extends JsonDeserializer<CFObject> {
	public static final String COPYRIGHT =
		    "\n\n" //$NON-NLS-1$
		  + "Licensed Materials - Property of Example Vendor\n\n" //$NON-NLS-1$
		  + "Example Vendor Financial Crimes Insight with Watson PID 5900-A0H\n\n" //$NON-NLS-1$
		  + "Example Vendor Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" //$NON-NLS-1$
		  + "(C) Copyright Example Vendor Inc. 2017  All Rights Reserved\n\n" //$NON-NLS-1$
		  + "US Government Users Restricted Rights - Use, duplication or\n" //$NON-NLS-1$
		  + "disclosure restricted by GSA ADP Schedule Contract with\n" //$NON-NLS-1$
		  + "Example Vendor Inc.\n\n"; //$NON-NLS-1$
	
	private static final String CLS = CFObjectDeserializer.class.getName();
	private static final CFMLogger logger = CFMLogger.getLogger(CFObjectDeserializer.class.getPackage().getName());

	/* (non-Javadoc)
	 * @see com.fasterxml.jackson.databind.JsonDeserializer#deserialize(com.fasterxml.jackson.core.JsonParser, com.fasterxml.jackson.databind.DeserializationContext)
	 */
	@Override
	public CFObject deserialize(JsonParser parser, DeserializationContext context)
			throws IOException, JsonProcessingException {
		String methodName = "deserialize"; //$NON-NLS-1$
		// The whole XML document must sit in this one JSON string value.
		String xml = parser.getValueAsString();
		try {
			return CFXmlObject.unmarshal(xml, CFObject.class);
		}
		catch (Throwable t) {
			logger.logp(Level.SEVERE, CLS, methodName, CFReason.XML_PARSING_ERROR.getLocalizedMessage(Locale.getDefault(), new String[]{xml}), t);
			throw new CFObjectDeserializationException(new CFException(CFReason.XML_PARSING_ERROR, new Object[]{xml}, t));
		}
	}
	
	/**
	 * Extends JsonProcessingException so that the failure can leave deserialize through its
	 * declared throws clause and reach Jackson's caller.
	 */
	public static class CFObjectDeserializationException extends JsonProcessingException {
		private static final long serialVersionUID = 1L;
		
		public CFObjectDeserializationException( Throwable t )
		{
			super(t);
		}
		@Override
		public String getLocalizedMessage()
		{
			// The message comes from the wrapped CFException. If that is null, the message of the
			// exception it wraps is used, such as the JAXBException from unmarshalling.
			String result = getCause().getLocalizedMessage();
			if ( result == null && getCause().getCause() != null )
			{
				result = getCause().getCause().getLocalizedMessage();
			}
			return result;
		}
	}

}
