/*
 * Orders MetadataElementPOJO objects by ascending sequence number.
 */
package com.ibm.fci.dao.data_import.pojo;

import java.util.Comparator;

public class SequenceComparator implements Comparator<MetadataElementPOJO> {
	
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\nExample Product PID 0000-000\n\n(C) Copyright Example Corp. 2017  All Rights Reserved\n\n";
	
	@Override
	public int compare(MetadataElementPOJO object1, MetadataElementPOJO object2) {
		// A negative result puts object1 first, for example 2 minus 7 gives -5, so sequence 2
		// sorts ahead of 7.
		return object1.getSequence() - object2.getSequence();
	}
}
