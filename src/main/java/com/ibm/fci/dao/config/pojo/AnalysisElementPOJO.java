/*
 * Carries an analysis element's id, naming, context, deployment metadata and assessment actions
 * for JSON binding, and its JsonView tags choose which properties each view writes. Id, name and
 * description appear under TerseView and every view built on it, elementSystemStereotype needs
 * DefaultView, the deployment_metadata list needs a view extending ArrayView, and
 * latest_deployment_metadata appears only under SummaryView. The full list and the single latest
 * entry sit in separate fields that never update each other.
 */
package com.ibm.fci.dao.config.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;

import java.util.ArrayList;
import java.util.List;

public class AnalysisElementPOJO 
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind\n\nNorthwind Risk Monitor PID 5900-A0H\n\nNorthwind Risk Monitor, Private PID 5737-E41\n\n(C) Copyright Northwind Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nNorthwind Corp.\n\n";
    
    /**
     * Primitive, so an element never given an id reports 0 rather than null.
     */
    private long id;
	private String name;
	private String description;
	private String context;
	private String contextName;
	private List<DeploymentMetadataPOJO> depMetadata;
	private String elementSystemStereotype;
	private List<AssessmentActionPOJO> assessmentActions;
	
	private DeploymentMetadataPOJO versionMetadata;
		
	@JsonView(AnalysisElementJSONViews.TerseView.class)
	@JsonProperty("id")
	@JsonSerialize(using=CFIdSerializer.class)
	public long getId() {
		return id;
	}
	
	@JsonView(AnalysisElementJSONViews.TerseView.class)
	@JsonProperty("id")
	@JsonDeserialize(using=CFIdDeserializer.class)
	public void setId(long id) {
		this.id = id;
	}
	
	@JsonView(AnalysisElementJSONViews.TerseView.class)
	public String getName() {
		return name;
	}
	
	@JsonView(AnalysisElementJSONViews.TerseView.class)
	public void setName(String name) {
		this.name = name;
	}
	
	@JsonView(AnalysisElementJSONViews.TerseView.class)
	public String getDescription() {
		return description;
	}
	
	@JsonView(AnalysisElementJSONViews.TerseView.class)
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Context and context name carry no JsonView, so whether they appear under an active view
	 * follows the mapper's default view inclusion setting.
	 */
	public String getContext() {
		return context;
	}
	
	public void setContext(String context) {
		this.context = context;
	}
	
    public String getContextName() {
        return contextName;
    }
	
    public void setContextName(String contextName) {
        this.contextName = contextName;
    }
	
	@JsonView(AnalysisElementJSONViews.ArrayView.class)
	@JsonProperty("deployment_metadata")
	public List<DeploymentMetadataPOJO> getDepMetadata() {
		return depMetadata;
	}
	
	@JsonView(AnalysisElementJSONViews.ArrayView.class)
	@JsonProperty("deployment_metadata")
	public void setDepMetadata(List<DeploymentMetadataPOJO> depMetadata) {
		this.depMetadata = depMetadata;
	}
	
	/**
	 * FullView does not extend SummaryView, so full output leaves out this entry, while summary
	 * output leaves out the whole deployment list.
	 */
	@JsonView(AnalysisElementJSONViews.SummaryView.class)
    @JsonProperty("latest_deployment_metadata")
    public void setVersionDepMetadata(DeploymentMetadataPOJO depMetadata){
        versionMetadata = depMetadata;
    }
    
    @JsonView(AnalysisElementJSONViews.SummaryView.class)
    @JsonProperty("latest_deployment_metadata")
    public DeploymentMetadataPOJO getVersionDepMetadata(){
        return versionMetadata;
    }
    
	/**
	 * Creates the list on first use, then appends, adding to any list already passed to
	 * setDepMetadata. JsonIgnore keeps this method out of JSON binding.
	 */
	@JsonIgnore
	public void addDepMetadata(DeploymentMetadataPOJO dm){
	    if(depMetadata == null){
	        depMetadata = new ArrayList<>();
	    }
	    depMetadata.add(dm);
	}
	
	@JsonView(AnalysisElementJSONViews.DefaultView.class)
	public String getElementSystemStereotype() {
		return elementSystemStereotype;
	}
	
	@JsonView(AnalysisElementJSONViews.DefaultView.class)
	public void setElementSystemStereotype(String elementSystemStereotype) {
		this.elementSystemStereotype = elementSystemStereotype;
	}

	/**
	 * Ignored on output while the annotated setter still reads assessment_actions, so actions can
	 * be received from JSON but are not written back.
	 */
	@JsonIgnore
    public List<AssessmentActionPOJO> getAssessmentActions() {
        return assessmentActions;
    }

	@JsonProperty("assessment_actions")
    public void setAssessmentActions(List<AssessmentActionPOJO> assessmentActions) {
        this.assessmentActions = assessmentActions;
    }
	
	@Override
	public String toString()
	{
	    // Prints id, name, context and the deployment list, with each list entry shown by its own
	    // toString. The capacity is only a sizing hint, and the buffer still grows if the text is
	    // longer.
	    StringBuilder sb = new StringBuilder(800);
        
        sb.append("[AnalysisElementPOJO: id = ").append(getId());
        sb.append(", name = ").append(getName());
        sb.append(", context = ").append(getContext());
        sb.append(", deploymentMetadata = ").append(getDepMetadata());
        sb.append("]");

        return sb.toString();
	}
}
