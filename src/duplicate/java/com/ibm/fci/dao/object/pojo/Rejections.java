/*
 * Collects Rejection objects that JAXB writes as repeated Rejection elements with no wrapper
 * element. getRejections returns null until a list is set or the first rejection is added.
 */
package com.ibm.fci.dao.object.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Rejections {
	
	public static final String COPYRIGHT = 
			 "\n\nLicensed Materials - Property of IBM\n\n" + 
			 "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
			 "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
			 "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" +
			 "US Government Users Restricted Rights - Use, duplication or\n" + 
			 "disclosure restricted by GSA ADP Schedule Contract with\n" + 
			 "IBM Corp.\n\n";
	
	@XmlElement(name = "Rejection")
	private List<Rejection> rejections;

	public List<Rejection> getRejections(){
		return rejections;
	}

	public void setRejections(List<Rejection> inputRejection){
		rejections = inputRejection;
	}

	/**
	 * Creates the list lazily. A list passed to setRejections is kept and appended to directly, so
	 * the caller's list grows too.
	 */
	public void addRejection(Rejection rej){
		if(rejections == null){
			rejections = new ArrayList<Rejection>();
		}

		rejections.add(rej);
	}

}
