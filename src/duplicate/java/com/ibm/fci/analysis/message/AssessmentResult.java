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

    protected XmlReference focalObject;
    protected ObjectRef focalObjectRef;
    @XmlElement(required = true)
    protected String name;
    @XmlElement(required = true)
    protected String description;
    // In JSON a null score is left out and a set one goes through CFBigDecimalSerializer; XML
    // reads this field and ignores both settings.
    protected BigDecimal score;
    @XmlElement(required = true)
    protected String context;
    @XmlElement(required = true)
    protected String value;
    @XmlElement(required = true)
    protected String timestamp;
    protected ResultDetails resultDetails;
    // Kept out of XML and out of propOrder; JSON still carries it as "processed_status" through
    // the annotated accessors.
    @XmlTransient
    private ProcessStatus processedStatus;
    // required only shapes the XML schema; it does not stop a null id here.
    @XmlElement(required = true)
    private Long id;
    // Null until addResult or setChildren is called, so getChildren can return null.
    protected List<AssessmentResult> children;

    public static enum ProcessStatus {
        PROCESSED("P");

        private final String value;

        private ProcessStatus(String v) {
            value = v;
        }
        
        /**
         * JSON carries the code "P", not the constant name PROCESSED.
         */
        @JsonValue
        public String value() {
            return value;
        }

        @JsonCreator
        public static ProcessStatus fromValue(String v) {
            // Exact, case-sensitive match on the code; anything else, including null, throws
            // IllegalArgumentException.
            for (ProcessStatus c : ProcessStatus.values()) {
                if (c.value.equals(v)) {
                    return c;
                }
            }
            throw new IllegalArgumentException(v);
        }
    }

    /**
     * Gets the value of the focalObject property.
     *
     * @return possible object is
     *     {@link XmlReference }
     *     
     */
    public XmlReference getFocalObject() {
        return focalObject;
    }

    /**
     * Sets the value of the focalObject property.
     *
     * @param value
     *     allowed object is
     *     {@link XmlReference }
     *     
     */
    public void setFocalObject(XmlReference value) {
        this.focalObject = value;
    }
    
    /**
     * Gets the value of the focalObjectRef property.
     *
     * @return possible object is
     *     {@link ObjectRef }
     *     
     */
    public ObjectRef getFocalObjectRef() {
        return this.focalObjectRef;
    }

    /**
     * Sets the value of the focalObjectRef property.
     *
     * @param value
     *     allowed object is
     *     {@link ObjectRef }
     *     
     */
    public void setFocalObjectRef(ObjectRef value) {
        this.focalObjectRef = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the description property.
     *
     * @return possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the score property.
     *
     * @return possible object is
     *     {@link BigDecimal }
     *     
     */
    @JsonSerialize(using= CFBigDecimalSerializer.class)
    @JsonInclude (value=JsonInclude.Include.NON_NULL)
    public BigDecimal getScore() {
        return score;
    }

    /**
     * Sets the value of the score property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setScore(BigDecimal value) {
        this.score = value;
    }

    /**
     * Gets the value of the context property.
     *
     * @return possible object is
     *     {@link String }
     *     
     */
    public String getContext() {
        return context;
    }

    /**
     * Sets the value of the context property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setContext(String value) {
        this.context = value;
    }

    /**
     * Gets the value of the value property.
     *
     * @return possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the timestamp property.
     *
     * @return possible object is
     *     {@link String }
     *     
     */
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the value of the timestamp property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTimestamp(String value) {
        this.timestamp = value;
    }

    /**
     * Gets the value of the resultDetails property.
     *
     * @return possible object is
     *     {@link ResultDetails }
     *     
     */
    public ResultDetails getResultDetails() {
        return resultDetails;
    }

    /**
     * Sets the value of the resultDetails property.
     *
     * @param value
     *     allowed object is
     *     {@link ResultDetails }
     *     
     */
    public void setResultDetails(ResultDetails value) {
        this.resultDetails = value;
    }

	@JsonProperty("processed_status")
	public ProcessStatus getProcessedStatus() {
		return processedStatus;
	}

	@JsonProperty("processed_status")
	public void setProcessedStatus(ProcessStatus processedStatus) {
		this.processedStatus = processedStatus;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<AssessmentResult> getChildren() {
		return children;
	}

	// Creates the list on first use; null and repeated results are added as given.
	public void addResult(AssessmentResult result) {
		if (this.children == null) {
			this.children = new ArrayList<AssessmentResult>();
		}
		this.children.add(result);
	}

	// Stores the caller's list itself, so later addResult calls add to that same list, and an
	// unmodifiable list makes them throw.
	public void setChildren(List<AssessmentResult> children) {
		this.children = children;
	}
}
