package com.ibm.fci.analysis.message;

import com.ibm.fci.dao.common.pojo.ObjectRef;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface in the com.ibm.fci.analysis.message package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory
{
	/**
	 * Static, so JAXB does not bind it. Only serves as an embedded constant.
	 */
	public static final String COPYRIGHT = "\n\n" + "Licensed Materials - Property of IBM\n\n"
			+ "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
			+ "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
			+ "(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with\n"
			+ "IBM Corp.\n\n";
	/**
	 * The empty namespace makes these elements unqualified. The URIs must stay equal to
	 * namespace="" in the XmlElementDecl annotations below.
	 */
	private final static QName _AssessmentResult_QNAME = new QName("", "AssessmentResult");
	private final static QName _ResultDetailsResultObjects_QNAME = new QName("", "resultObjects");
	private final static QName _ResultFolioList_QNAME = new QName("", "ResultFolioList");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package: com.ibm.fci.analysis.message
	 * 
	 */
	public ObjectFactory()
	{
	}

	/**
	 * Create an instance of {@link AnalysisRunDetails }
	 * 
	 */
	public AnalysisRunDetails createAnalysisRunDetails()
	{
		return new AnalysisRunDetails();
	}

	/**
	 * Create an instance of {@link AssessmentResult }
	 * 
	 */
	public AssessmentResult createAssessmentResult()
	{
		return new AssessmentResult();
	}

	/**
	 * Create an instance of {@link AnalysisRunParameters }
	 * 
	 */
	public AnalysisRunParameters createAnalysisRunParameters()
	{
		return new AnalysisRunParameters();
	}

	/**
	 * Create an instance of {@link InteractiveAcknowledgement }
	 * 
	 */
	public InteractiveAcknowledgement createInteractiveAcknowledgement()
	{
		return new InteractiveAcknowledgement();
	}

	/**
	 * Create an instance of {@link ResultProperty }
	 * 
	 */
	public ResultProperty createResultProperty()
	{
		return new ResultProperty();
	}

	/**
	 * Create an instance of {@link ObjectRef }
	 * 
	 */
	public ObjectRef createObjectRef()
	{
		// ObjectRef lives in another package. Returning it from this registry makes it known to a
		// JAXB context built from this factory.
		return new ObjectRef();
	}

	public AnalysisRequest createAnalysisRequest()
	{
		return new AnalysisRequest();
	}

	public AnalysisResponse createAnalysisResponse()
	{
		return new AnalysisResponse();
	}

	/**
	 * Factory for MessageObject, the item type of AnalysisRunParameters.messageData.
	 */
	public MessageObject createObject()
	{
		return new MessageObject();
	}

	public ResultDetails createResultDetails()
	{
		return new ResultDetails();
	}

	public AnalysisAssessedResults createAnalysisAssessedResults()
	{
		return new AnalysisAssessedResults();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link AssessmentResult }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "AssessmentResult")
	public JAXBElement<AssessmentResult> createAssessmentResult(AssessmentResult value)
	{
		// A null scope makes this a global element. The wrapper lets an AssessmentResult be
		// marshalled as a root element named AssessmentResult.
		return new JAXBElement<AssessmentResult>(_AssessmentResult_QNAME, AssessmentResult.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link Object }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "resultObjects", scope = ResultDetails.class)
	@XmlIDREF
	public JAXBElement<Object> createResultDetailsResultObjects(Object value)
	{
		// The scope limits this declaration to resultObjects inside ResultDetails. Because of
		// XmlIDREF, the value is written as the ID of the referenced object rather than inlined,
		// so that object needs an XmlID property.
		return new JAXBElement<Object>(_ResultDetailsResultObjects_QNAME, Object.class, ResultDetails.class, value);
	}

	public ResultFolioList createResultFolioList()
	{
		return new ResultFolioList();
	}

}
