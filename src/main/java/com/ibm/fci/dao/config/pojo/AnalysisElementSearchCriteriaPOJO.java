/*
 * Holds three filter lists bound to analysis_types, deployment_status and deployment_lookups. Any
 * list absent from the input stays null, and nothing here checks for empty or duplicate entries.
 */
package com.ibm.fci.dao.config.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.fci.dao.annotations.DocNote;

import java.util.List;

public class AnalysisElementSearchCriteriaPOJO 
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind\n\nNorthwind Risk Monitor PID 5900-A0H\n\nNorthwind Risk Monitor, Private PID 5737-E41\n\n(C) Copyright Northwind Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nNorthwind Corp.\n\n";
    
    /**
     * Lists are stored and returned as given, not copied, so the caller and this object share
     * them.
     */
    private List<String> analysisTypes;
    private List<String> deploymentStatus;
    private List<DeploymentLookupPOJO> deploymentLookups;
    
    @JsonProperty("analysis_types")
    public List<String> getAnalysisTypes() 
    {
        return analysisTypes;
    }
    
    @JsonProperty("analysis_types")
    @DocNote("<One or more analysis type>")
    public void setAnalysisTypes(List<String> analysisTypes) 
    {
        this.analysisTypes = analysisTypes;
    }
    
    @JsonProperty("deployment_status")
    public List<String> getDeploymentStatus() 
    {
        return deploymentStatus;
    }
    
    @JsonProperty("deployment_status")
    @DocNote("<One or more deployment status>")
    public void setDeploymentStatus(List<String> deploymentStatus) 
    {
        this.deploymentStatus = deploymentStatus;
    }

    /**
     * Marked not required, so the input may omit deployment_lookups, and the field then stays
     * null.
     */
    @JsonProperty(value="deployment_lookups", required=false)
    public List<DeploymentLookupPOJO> getDeploymentLookups(){
        return deploymentLookups;
    }
    
    @JsonProperty(value="deployment_lookups", required=false)
    public void setDeploymentLookups(List<DeploymentLookupPOJO> deploymentLookups){
        this.deploymentLookups = deploymentLookups;
    }
    
    @Override
    public String toString()
    { 
        // Prints each list on its own tab-indented line, with deployment status first. For
        // example, analysis types [A] with the rest unset gives deploymentStatus: null,
        // analysisTypes: [A], deploymentLookups: null, then a closing bracket.
        StringBuilder sb = new StringBuilder(800);
        
        sb.append("[AnalysisElementSearchCriteria:");
        sb.append("\n\tdeploymentStatus: ").append(deploymentStatus);
        sb.append("\n\tanalysisTypes: ").append(analysisTypes);
        sb.append("\n\tdeploymentLookups: ").append(deploymentLookups);
        sb.append("\n]");

        return sb.toString();
    }
   
}
