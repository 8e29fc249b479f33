package com.ibm.fci.analysis.message;

import com.ibm.fci.dao.common.pojo.ObjectRef;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java class specified in this schema.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Static, so JAXB field access does not bind it into the XML.
     */
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example\n\n"
            + "Example Financial Crimes Insight with Watson PID 5900-A0H\n\n"
            + "Example Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
            + "(C) Copyright Example Corp. 2017  All Rights Reserved\n\n"
            + "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";
    private final static QName _AssessmentResult_QNAME = new QName("", "AssessmentResult");
    private final static QName _ResultDetailsResultObjects_QNAME = new QName("", "resultObjects");
    private final static QName _ResultFolioList_QNAME = new QName("", "ResultFolioList");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package:
     * com.ibm.fci.analysis.message
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link com.ibm.fci.analysis.message.AnalysisRunDetails }
     */
    public AnalysisRunDetails createAnalysisRunDetails() {
        // Each create method returns a fresh, empty instance. JAXB finds them through @XmlRegistry
        // when this package is in the context.
        return new AnalysisRunDetails();
    }

    /**
     * Create an instance of {@link com.ibm.fci.analysis.message.AssessmentResult }
     */
    public AssessmentResult createAssessmentResult() {
        return new AssessmentResult();
    }

    /**
     * Create an instance of {@link com.ibm.fci.analysis.message.AnalysisRunParameters }
     */
    public AnalysisRunParameters createAnalysisRunParameters() {
        return new AnalysisRunParameters();
    }

    /**
     * Create an instance of {@link com.ibm.fci.analysis.message.InteractiveAcknowledgement }
     */
    public InteractiveAcknowledgement createInteractiveAcknowledgement() {
        return new InteractiveAcknowledgement();
    }

    /**
     * Create an instance of {@link com.ibm.fci.analysis.message.ResultProperty }
     */
    public ResultProperty createResultProperty() {
        return new ResultProperty();
    }

    /**
     * Create an instance of {@link com.ibm.fci.dao.common.pojo.ObjectRef }
     */
    public ObjectRef createObjectRef() {
        return new ObjectRef();
    }

    /**
     * Create an instance of {@link com.ibm.fci.analysis.message.AnalysisRequest }
     */
    public AnalysisRequest createAnalysisRequest() {
        return new AnalysisRequest();
    }

    /**
     * Create an instance of {@link com.ibm.fci.analysis.message.AnalysisResponse }
     */
    public AnalysisResponse createAnalysisResponse() {
        return new AnalysisResponse();
    }

    /**
     * Create an instance of {@link com.ibm.fci.analysis.message.MessageObject }
     */
    public MessageObject createObject() {
        return new MessageObject();
    }

    /**
     * Create an instance of {@link com.ibm.fci.analysis.message.ResultDetails }
     */
    public ResultDetails createResultDetails() {
        return new ResultDetails();
    }

    /**
     * Create an instance of {@link com.ibm.fci.analysis.message.AnalysisAssessedResults }
     */
    public AnalysisAssessedResults createAnalysisAssessedResults() {
        return new AnalysisAssessedResults();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AssessmentResult }{@code >}
     */
    @XmlElementDecl(namespace = "", name = "AssessmentResult")
    public JAXBElement<AssessmentResult> createAssessmentResult(AssessmentResult value) {
        // A null scope makes AssessmentResult a global element that can stand as a document root.
        // This overload wraps an existing value, while the no-arg overload builds a new one.
        return new JAXBElement<AssessmentResult>(_AssessmentResult_QNAME, AssessmentResult.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Object }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "resultObjects", scope = ResultDetails.class)
    @XmlIDREF
    public JAXBElement<Object> createResultDetailsResultObjects(Object value) {
        // Scoped to ResultDetails, so this declaration applies only inside that type. @XmlIDREF
        // means the element holds the referenced object's ID rather than a copy of it, so each
        // referenced object needs an @XmlID property and must be marshalled elsewhere in the same
        // document.
        return new JAXBElement<Object>(_ResultDetailsResultObjects_QNAME, Object.class, ResultDetails.class, value);
    }

    /**
     * Create an instance of {@link com.ibm.fci.analysis.message.ResultFolioList }
     */
    public ResultFolioList createResultFolioList() {
        return new ResultFolioList();
    }

}
