package com.ibm.fci.batch.spss.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SPSSJob", propOrder = { "jobPath", "jobParams" })
public class SPSSJob {

	// Required only in the schema. Marshalling a null jobPath just omits the element, and reading
	// does not reject its absence.
	@XmlElement(required = true)
	protected String jobPath;
	protected List<SPSSJobParam> jobParams;

	/**
	 * Gets the value of the jobPath property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getJobPath() {
		return jobPath;
	}

	/**
	 * Sets the value of the jobPath property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setJobPath(String value) {
		this.jobPath = value;
	}

	/**
	 * Gets the value of the jobParams property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the jobParams property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getJobParams().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link SPSSJobParam }
	 * 
	 * 
	 * @return the jobParams, <b>never</b> NULL (automatically created during get access)
	 */
	public List<SPSSJobParam> getJobParams() {
		// Created on first access, so this never returns null and the list returned is the one
		// that is marshalled. Parameters are added through it.
		if (jobParams == null) {
			jobParams = new ArrayList<SPSSJobParam>();
		}
		return this.jobParams;
	}

}
