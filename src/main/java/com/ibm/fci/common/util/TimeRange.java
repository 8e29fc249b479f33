package com.ibm.fci.common.util;

import java.util.Calendar;

/**
 * A time range whose ends may be open: a null beginning or end is not bounded.
 */
public class TimeRange {

	public Calendar beginning;

	public Calendar end;

	@Override
	public String toString() {
		return new StringBuilder("{beginning:").append(beginning == null ? null : beginning.getTime()).append(",end:")
				.append(end == null ? null : end.getTime()).append("}").toString();
	}
}
