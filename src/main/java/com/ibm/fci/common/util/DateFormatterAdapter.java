package com.ibm.fci.common.util;

import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Maps Dates to ISO 8601 date text ("yyyy-MM-dd") in XML, the format CFDateSerializer writes to JSON.
 */
public class DateFormatterAdapter extends XmlAdapter<String, Date> {

	@Override
	public Date unmarshal(String v) throws Exception {
		if (StringUtils.isBlank(v)) {
			return null;
		}
		return StringUtils.convertFromDateFormat("date", v.trim()).getTime(); //$NON-NLS-1$
	}

	@Override
	public String marshal(Date v) throws Exception {
		return StringUtils.convertToISOFormat(v);
	}
}
