package com.ibm.fci.spss.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}analysis-run-id" minOccurs="0"/>
 *         &lt;element ref="{}context" minOccurs="0"/>
 *         &lt;element name="run-timeout" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element ref="{}path" minOccurs="0"/>
 *         &lt;element ref="{}job-params" minOccurs="0"/>
 *         &lt;element ref="{}result" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "analysisRunId",
    "context",
    "runTimeout",
    "path",
    "jobParams",
    "result"
})
@XmlRootElement(name = "spss-invoke")
public class SPSSInvoke {

    // Every element is optional in the schema fragment, so any of these fields may be null after
    // unmarshalling. The propOrder above fixes the order in which they are written.
    @XmlElement(name = "analysis-run-id")
    protected String analysisRunId;
    @XmlElement(name = "context")
    protected String context;
    // Held as text exactly as it appears in the XML. No number conversion or range check happens
    // in this class.
    @XmlElement(name = "run-timeout")
    protected String runTimeout;
    @XmlElement(name = "path")
    protected String path;
    // Unlike JobParams.getParams, getJobParams creates nothing, so it returns null when the
    // element was absent.
    @XmlElement(name = "job-params")
    protected JobParams jobParams;
    // Has no annotation, so with field access the element name defaults to the field name, result,
    // which matches the result reference in the schema.
    protected Result result;

    /**
     * Gets the value of the analysisRunId property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getAnalysisRunId() {
        return analysisRunId;
    }

    /**
     * Sets the value of the analysisRunId property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setAnalysisRunId(String value) {
        this.analysisRunId = value;
    }

    /**
     * Gets the value of the context property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getContext() {
        return context;
    }

    /**
     * Sets the value of the context property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setContext(String value) {
        this.context = value;
    }

    /**
     * Gets the value of the runTimeout property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getRunTimeout() {
        return runTimeout;
    }

    /**
     * Sets the value of the runTimeout property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setRunTimeout(String value) {
        this.runTimeout = value;
    }

    /**
     * Gets the value of the path property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the value of the path property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPath(String value) {
        this.path = value;
    }

    /**
     * Gets the value of the jobParams property.
     *
     * @return possible object is
     * {@link JobParams }
     */
    public JobParams getJobParams() {
        return jobParams;
    }

    /**
     * Sets the value of the jobParams property.
     *
     * @param value allowed object is
     *              {@link JobParams }
     */
    public void setJobParams(JobParams value) {
        // Stores the reference itself, so later changes to the given JobParams show up here and in
        // the marshalled output.
        this.jobParams = value;
    }

    /**
     * Gets the value of the result property.
     *
     * @return possible object is
     * {@link Result }
     */
    public Result getResult() {
        return result;
    }

    /**
     * Sets the value of the result property.
     *
     * @param value allowed object is
     *              {@link Result }
     */
    public void setResult(Result value) {
        this.result = value;
    }

}
