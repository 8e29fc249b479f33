/*
 * JAXB adapter that maps a Timestamp to and from its ISO-format text through StringUtils.
 */
package com.ibm.fci.common.util;

import java.sql.Timestamp;
import java.util.Calendar;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class CFTimestampFormatterAdapter extends XmlAdapter<String, Timestamp> {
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
	public Timestamp unmarshal(String v) throws Exception {
		// StringUtils parses the text into a Calendar; parse failures propagate to JAXB as the
		// thrown Exception.
		Calendar c = StringUtils.convertFromISOFormat("time", v); //$NON-NLS-1$
		// The Timestamp is built from the Calendar's epoch milliseconds, so it has millisecond
		// precision.
		return new Timestamp(c.getTime().getTime());
	}

	@Override
	public String marshal(Timestamp v) throws Exception {
		return StringUtils.convertToISOFormat(v);
	}

}
