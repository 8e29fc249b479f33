package com.ibm.fci.spss.model;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in the com.ibm.fci.spss.model package.
 * <p>An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type definitions, element declarations and model groups.  Factory methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Both names use the empty namespace, matching the unqualified element names in the schema
     * fragments of the model classes.
     */
    private static final QName _JobPath_QNAME = new QName("", "job-path");
    private static final QName _AnalysisRunId_QNAME = new QName("", "analysis-run-id");

    public JobParams createJobParams() {
        return new JobParams();
    }

    public Params createParams() {
        return new Params();
    }

    public Result createResult() {
        return new Result();
    }

    public SPSSInvoke createSpssJobInvoke() {
        return new SPSSInvoke();
    }

    /**
     * Wraps a plain string as a top-level job-path element. The null scope makes JAXBElement treat
     * it as a global declaration rather than one local to a type.
     */
    @XmlElementDecl(namespace = "", name = "job-path")
    public JAXBElement<String> createJobPath(String value) {
        return new JAXBElement<String>(_JobPath_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "analysis-run-id")
    public JAXBElement<String> createAnalysisRunId(String value) {
        return new JAXBElement<String>(_AnalysisRunId_QNAME, String.class, null, value);
    }

}
