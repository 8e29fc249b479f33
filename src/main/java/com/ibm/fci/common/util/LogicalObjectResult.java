/*
 * Carries the outcome of a logical object search: a success flag, an optional error message and a
 * JSON array of results. It uses plain getters and setters with no checks, so unset fields read as
 * false or null.
 */
package com.ibm.fci.common.util;

import com.ibm.json.java.JSONArray;

/**
 * Logical Object Result base POJO class.
 */
public class LogicalObjectResult {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";

    /**
     * This defaults to false, so a result that is never marked successful reads as a failure.
     */
    private boolean success;
        
    // Error message, if any
    private String errMsg;
        
    // The list of search result JSONs
    private JSONArray results;
        
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }

    public String getErrMsg() { return errMsg; }
    public void setErrMsg(String errMsg) { this.errMsg = errMsg; }
        
    /**
     * This returns the stored array itself, so a caller's changes to it show up here.
     */
    public JSONArray getResults() { return results; }
    public void setResults(JSONArray results) { this.results = results; }        
}
