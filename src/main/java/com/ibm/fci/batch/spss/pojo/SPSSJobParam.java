package com.ibm.fci.batch.spss.pojo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One parameter of an SPSS job: the parameter name the job defines and the value it runs with.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SPSSJobParam", propOrder = { "paramKey", "paramValue" })
public class SPSSJobParam {

	protected String paramKey;
	protected String paramValue;

	public String getParamKey() {
		return paramKey;
	}

	public void setParamKey(String value) {
		this.paramKey = value;
	}

	public String getParamValue() {
		return paramValue;
	}

	public void setParamValue(String value) {
		this.paramValue = value;
	}

}
