package com.ibm.fci.ws;

import com.ibm.fci.tuple.param.TupleList;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * Request and response of a rules decision service: the decision id, which the response carries
 * back, and the ruleset parameter tuple_list, the tuples (tag, value, type) the rules read and
 * write.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RulesMessagePayloadBase", propOrder = { "decisionID", "tupleList" })
public class RulesMessagePayloadBase {

	/**
	 * Made once: toXMLString runs on every rules call.
	 */
	private static volatile JAXBContext context;

	@XmlElement(name = "decisionID")
	protected String decisionID;
	@XmlElement(name = "tuple_list")
	protected TupleList tupleList;

	public String getDecisionID() {
		return decisionID;
	}

	public void setDecisionID(String value) {
		this.decisionID = value;
	}

	public TupleList getTupleList() {
		return tupleList;
	}

	public void setTupleList(TupleList value) {
		this.tupleList = value;
	}

	/**
	 * The payload as XML, under an element named after this class.
	 */
	public String toXMLString() {
		try {
			StringWriter sw = new StringWriter();
			if (context == null) {
				context = JAXBContext.newInstance(RulesMessagePayloadBase.class);
			}
			Marshaller m = context.createMarshaller();
			m.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
			m.marshal(new JAXBElement<RulesMessagePayloadBase>(new QName("RulesMessagePayloadBase"), RulesMessagePayloadBase.class, this), sw);
			return sw.toString();
		} catch (JAXBException e) {
			return toString();
		}
	}

	@Override
	public String toString() {
		return "RulesMessagePayloadBase [decisionID=" + decisionID + ", tupleList=" + tupleList + "]";
	}
}
