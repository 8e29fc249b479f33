/*
 * Holds a source metadata element, a destination metadata element and the mapping element that
 * links them. The constructor sets all three, and each has a plain getter and setter with no
 * checks, so any of them may be null or be replaced later.
 */
package com.ibm.fci.dao.data_import;

import com.ibm.fci.dao.data_import.pojo.MappingElementPOJO;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;

public class DataImportTuple {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind\n\n" + "Northwind Financial Crimes Insight with Watson PID 5900-A0H\n\n"
            + "Northwind Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" + "(C) Copyright Northwind Ltd. 2017, 2018  All Rights Reserved\n\n"
            + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with\n"
            + "Northwind Ltd.\n\n";

	private MetadataElementPOJO srcPojo;
	private MetadataElementPOJO destPojo;
	private MappingElementPOJO mappingElement;

	/**
	 * Stores the three references as given, in the order source, destination, mapping; the passed
	 * objects themselves are kept, so later changes to them show through the getters.
	 */
	public DataImportTuple(MetadataElementPOJO pojo, MetadataElementPOJO destPojo, MappingElementPOJO map) {
		srcPojo = pojo;
		this.destPojo = destPojo;
		mappingElement = map;
	}


	public MappingElementPOJO getMappingElement() {
		return mappingElement;
	}


	/**
	 * This replaces only the mapping and leaves both metadata elements as they were.
	 */
	public void setMappingElement(MappingElementPOJO mappingElement) {
		this.mappingElement = mappingElement;
	}


	public MetadataElementPOJO getSrcPojo() {
		return srcPojo;
	}


	public void setSrcPojo(MetadataElementPOJO srcPojo) {
		this.srcPojo = srcPojo;
	}


	public MetadataElementPOJO getDestPojo() {
		return destPojo;
	}


	public void setDestPojo(MetadataElementPOJO destPojo) {
		this.destPojo = destPojo;
	}
}
