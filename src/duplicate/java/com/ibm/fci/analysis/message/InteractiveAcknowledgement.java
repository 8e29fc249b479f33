package com.ibm.fci.analysis.message;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class describes the analysis acknowledgement. Used to inform interactive applications that their request has
 * been received and the analysis run has been created. The id of the analysis run is part of this response to track information related to
 * this request.
 * 
 */

@XmlRootElement(name = "InteractiveAcknowledgement")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InteractiveAcknowledgement", propOrder = {
    "analysisRunIDs"
})
public class InteractiveAcknowledgement {

    // Static, so JAXB field access does not bind it into the XML.
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example\n\n"
           + "Example Financial Crimes Insight with Watson PID 5900-A0H\n\nExample Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
           + "(C) Copyright Example Corp. 2017  All Rights Reserved\n\n"
           + "US Government Users Restricted Rights - Use, duplication or\n"
           + "disclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

    // Each id becomes its own element holding a Long. The list has no setter and is filled through
    // the getter.
    @XmlElement(type = Long.class)
    private List<Long> analysisRunIDs;

    // Wrapper types, so an unset attribute stays null and is left out of the XML. Callers must
    // check before unboxing.
    @XmlAttribute
    private Integer errorCode;

    @XmlAttribute
    private Integer analyticCount;

    @XmlAttribute
    private Long recordCount;

    @XmlAttribute
    private Long errorCount;

    /**
     * @return the analysisRunIds
     */
    public List<Long> getAnalysisRunIDs() {
        // Created on first access, so callers can add run ids directly.
        if (analysisRunIDs == null) {
            analysisRunIDs = new ArrayList<>();
        }
        return this.analysisRunIDs;
    }

    /**
     * @return the errorCode
     */
    public Integer getErrorCode() {
        return errorCode;
    }

    /**
     * @param errorCode the errorCode to set
     */
    public void setErrorCode(final Integer errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * @return the analyticCount
     */
    public Integer getAnalyticCount() {
        return analyticCount;
    }

    /**
     * @param analyticCount the analyticCount to set
     */
    public void setAnalyticCount(final Integer analyticCount) {
        this.analyticCount = analyticCount;
    }

    /**
     * @return the recordCount
     */
    public Long getRecordCount() {
        return recordCount;
    }

    /**
     * @param recordCount the recordCount to set
     */
    public void setRecordCount(Long recordCount) {
        this.recordCount = recordCount;
    }

    /**
     * @return the errorCount
     */
    public Long getErrorCount() {
        return errorCount;
    }

    /**
     * @param errorCount the errorCount to set
     */
    public void setErrorCount(Long errorCount) {
        this.errorCount = errorCount;
    }

}
