/*
 * Result object that the handlers fill and return: an error code, counts of analytics, records and
 * errors, and the analysis responses gathered. All fields are boxed and start as null, and the
 * response list exists only after the first addAnalysisResponse or an explicit set. toString
 * prints every field, including the list, for logging.
 */
package com.ibm.fci.handlers;

import com.ibm.fci.analysis.message.AnalysisResponse;

import java.util.ArrayList;
import java.util.List;

public class HttpAnalysisResponse {
    public static final String COPYRIGHT = "\n\n" +
                                            "Licensed Materials - Property of Examplesoft\n\n" +
                                            "Examplesoft Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
                                            "Examplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
                                            "(C) Copyright Examplesoft 2017, 2018  All Rights Reserved\n\n" +
                                            "US Government Users Restricted Rights - Use, duplication or\n" +
                                            "disclosure restricted by GSA ADP Schedule Contract with\n" +
                                            "Examplesoft.\n\n";
    
    /**
     * In the shown handlers this is 0 on success, 1 while gatherResponses has no acknowledgement,
     * or the value copied from the acknowledgement.
     */
    private Integer errorCode;
    /**
     * gatherResponses sets this to the number of results it counted, not to the number the
     * acknowledgement expected.
     */
    private Integer analyticCount;
    private Long recordCount;
    private Long errorCount;
    private List<AnalysisResponse> analysisResponses;

    public HttpAnalysisResponse() {
        super();
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public Integer getAnalyticCount() {
        return analyticCount;
    }

    public void setAnalyticCount(Integer analyticCount) {
        this.analyticCount = analyticCount;
    }

    /**
     * Returns null when no response was ever added or set, so callers must check before iterating.
     */
    public List<AnalysisResponse> getAnalysisResponses() {
        return analysisResponses;
    }

    public void setAnalysisResponses(List<AnalysisResponse> analysisResponses) {
        this.analysisResponses = analysisResponses;
    }

    /**
     * Creates the list on the first call, so a response built only through this method never holds
     * a null list.
     */
    public void addAnalysisResponse(AnalysisResponse analysisResponse) {
        if (analysisResponses == null) {
            analysisResponses = new ArrayList<AnalysisResponse>();
        }
        analysisResponses.add(analysisResponse);
    }

    public Long getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(Long recordCount) {
        this.recordCount = recordCount;
    }

    public Long getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(Long errorCount) {
        this.errorCount = errorCount;
    }

    @Override
    public String toString() {
        // 400 is only an initial capacity; the builder grows if the response list prints longer.
        StringBuilder sb = new StringBuilder(400);
        sb.append("[HttpAnalysisResponse: errorCode = ").append(errorCode)
          .append(", analyticCount = ").append(analyticCount)
          .append(", recordCount = ").append(recordCount)
          .append(", errorCount = ").append(errorCount);
        sb.append(", analysisResponses = ").append(analysisResponses).append("]");
        return sb.toString();
    }
}
