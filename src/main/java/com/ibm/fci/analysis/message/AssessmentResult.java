package com.ibm.fci.analysis.message;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFBigDecimalSerializer;
import com.ibm.fci.dao.common.pojo.ObjectRef;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AssessmentResult complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AssessmentResult">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="focalObject" type="{}XmlReference" minOccurs="0"/>
 *         &lt;element name="focalObjectRef" type="{}ObjectRef" minOccurs="0"/>
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="score" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/>
 *         &lt;element name="context" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="value" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="timestamp" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="resultDetails" type="{}ResultDetails" minOccurs="0"/>
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="children" type="{}AssessmentResult" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AssessmentResult", propOrder = {
    "focalObject",
    "focalObjectRef",
    "name",
    "description",
    "score",
    "context",
    "value",
    "timestamp",
    "resultDetails",
    "id",
    "children"
})
public class AssessmentResult {

    // Both focal references are optional elements. Either, both or neither may be null.
    protected XmlReference focalObject;
    protected ObjectRef focalObjectRef;
    @XmlElement(required = true)
    protected String name;
    @XmlElement(required = true)
    protected String description;
    // An optional score. When it is null, the element is left out of the XML, and the NON_NULL
    // rule on getScore() leaves it out of the JSON too.
    protected BigDecimal score;
    @XmlElement(required = true)
    protected String context;
    @XmlElement(required = true)
    protected String value;
    @XmlElement(required = true)
    protected String timestamp;
    protected ResultDetails resultDetails;
    // Kept out of XML by @XmlTransient but still in JSON, where the accessors name it
    // processed_status.
    @XmlTransient
    private ProcessStatus processedStatus; // This field is ignored by JAXB/XML
    // Marked required in the schema, but a Long wrapper. An absent element unmarshals as null, so
    // callers must check before unboxing.
    @XmlElement(required = true)
    private Long id; // ID of this result
    // Results nest recursively through this list. It is not created lazily.
    protected List<AssessmentResult> children;

    /**
     * Gets the value of the focalObject property.
     * 
     * @return possible object is {@link XmlReference }
     */
    public XmlReference getFocalObject() {
        return focalObject;
    }

    /**
     * Sets the value of the focalObject property.
     * 
     * @param value allowed object is {@link XmlReference }
     */
    public void setFocalObject(XmlReference value) {
        this.focalObject = value;
    }

    /**
     * Gets the value of the focalObjectRef property.
     * 
     * @return possible object is {@link ObjectRef }
     */
    public ObjectRef getFocalObjectRef() {
        return focalObjectRef;
    }

    /**
     * Sets the value of the focalObjectRef property.
     * 
     * @param value allowed object is {@link ObjectRef }
     */
    public void setFocalObjectRef(ObjectRef value) {
        this.focalObjectRef = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is {@link String }
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return possible object is {@link String }
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the score property.
     * 
     * @return possible object is {@link BigDecimal }
     */

    @JsonSerialize(using = CFBigDecimalSerializer.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public BigDecimal getScore() {
        return score;
    }

    /**
     * Sets the value of the score property.
     * 
     * @param value allowed object is {@link BigDecimal }
     */
    public void setScore(BigDecimal value) {
        this.score = value;
    }

    /**
     * Gets the value of the context property.
     * 
     * @return possible object is {@link String }
     */
    public String getContext() {
        return context;
    }

    /**
     * Sets the value of the context property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setContext(String value) {
        this.context = value;
    }

    /**
     * Gets the value of the value property.
     * 
     * @return possible object is {@link String }
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the timestamp property.
     * 
     * @return possible object is {@link String }
     */
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the value of the timestamp property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setTimestamp(String value) {
        this.timestamp = value;
    }

    /**
     * Gets the value of the resultDetails property.
     * 
     * @return possible object is {@link ResultDetails }
     */
    public ResultDetails getResultDetails() {
        return resultDetails;
    }

    /**
     * Sets the value of the resultDetails property.
     * 
     * @param value allowed object is {@link ResultDetails }
     */
    public void setResultDetails(ResultDetails value) {
        this.resultDetails = value;
    }

    // The JSON name differs from the field name. Both accessors must keep the same name so that
    // reading and writing match.
    @JsonProperty("processed_status")
    public ProcessStatus getProcessedStatus() {
        return processedStatus;
    }

    @JsonProperty("processed_status")
    public void setProcessedStatus(ProcessStatus processedStatus) {
        this.processedStatus = processedStatus;
    }

    /**
     * @return the id
     */
    public Long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Gets the value of the children property.
     * 
     * @return possible object is a list of {@link AssessmentResult }
     */
    public List<AssessmentResult> getChildren() {
        // May return null until addResult or setChildren is called.
        return children;
    }

    public void addResult(AssessmentResult result) {
        // Creates the list on the first add, so addResult works on a new result.
        if (children == null) {
            children = new ArrayList<AssessmentResult>();
        }

        this.children.add(result);
    }

    /**
     * @param children AssessmentResults
     */
    public void setChildren(List<AssessmentResult> children) {
        // Stores the caller's list itself, and null is accepted. Later addResult calls append to
        // that same list.
        this.children = children;
    }

    /**
     * Processing status of an assessment result, serialized by its code value.
     */
    public enum ProcessStatus {

        /**
         * The single status. It is written to and read from JSON by its code "P", not by its
         * constant name.
         */
        PROCESSED("P");
        private final String value;

        ProcessStatus(String v) {
            value = v;
        }

        /**
         * Makes JSON write the code, for example "P" rather than "PROCESSED".
         */
        @JsonValue
        public String value() {
            return value;
        }

        /**
         * Used by JSON reading. "P" maps to PROCESSED, and any other value, including null, throws
         * IllegalArgumentException.
         */
        @JsonCreator
        public static ProcessStatus fromValue(String v) {
            for (ProcessStatus c : ProcessStatus.values()) {
                if (c.value.equals(v)) {
                    return c;
                }
            }
            throw new IllegalArgumentException(v);
        }
    }
}
