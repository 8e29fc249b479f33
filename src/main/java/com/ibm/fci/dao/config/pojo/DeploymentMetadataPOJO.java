/*
 * Carries one deployment version of an analysis element, with Jackson annotations giving each
 * property a snake_case JSON name. The element id passes through CFIdSerializer and
 * CFIdDeserializer in both directions. The lookup list is included only under the LookupView JSON
 * view. The one accessor with logic is the lookup getter, which creates its list on first read.
 */
package com.ibm.fci.dao.config.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * One deployed version of an analysis element (CFCONFIG.DEPLOYMENT_METADATA). The version is the
 * generated key of the row; the deployment lookups of the version say which objects it analyses.
 */
public class DeploymentMetadataPOJO {

	/**
	 * A Long, so it stays null until set.
	 */
	private Long analysisElementId;
	/**
	 * A primitive long, so an unset version reads as 0, not null.
	 */
	private long version;
	private String versionString;
	private String deployed;
	private String deploymentStatus;
	private String user;
	private String elementSystemReference;
	private String dataHandler;
	private String endpoint;
	private List<DeploymentLookupPOJO> deploymentLookup;

	@JsonProperty("analysis_element_id")
	@JsonSerialize(using = CFIdSerializer.class)
	public Long getAnalysisElementId() {
		return analysisElementId;
	}

	/**
	 * Annotating the setter as well keeps the same JSON name and id conversion when reading JSON.
	 */
	@JsonProperty("analysis_element_id")
	@JsonDeserialize(using = CFIdDeserializer.class)
	public void setAnalysisElementId(Long analysisElementId) {
		this.analysisElementId = analysisElementId;
	}

	/**
	 * Both accessors carry the name so reading and writing use the same key.
	 */
	@JsonProperty("version")
	public long getVersion() {
		return version;
	}

	@JsonProperty("version")
	public void setVersion(long version) {
		this.version = version;
	}

	@JsonProperty("version_string")
	public String getVersionString() {
		return versionString;
	}

	@JsonProperty("version_string")
	public void setVersionString(String versionString) {
		this.versionString = versionString;
	}

	@JsonProperty("deployed")
	public String getDeployed() {
		return deployed;
	}

	@JsonProperty("deployed")
	public void setDeployed(String deployed) {
		this.deployed = deployed;
	}

	@JsonProperty("deployment_status")
	public String getDeploymentStatus() {
		return deploymentStatus;
	}

	@JsonProperty("deployment_status")
	public void setDeploymentStatus(String deploymentStatus) {
		this.deploymentStatus = deploymentStatus;
	}

	@JsonProperty("user")
	public String getUser() {
		return user;
	}

	@JsonProperty("user")
	public void setUser(String user) {
		this.user = user;
	}

	@JsonProperty("element_system_reference")
	public String getElementSystemReference() {
		return elementSystemReference;
	}

	@JsonProperty("element_system_reference")
	public void setElementSystemReference(String elementSystemReference) {
		this.elementSystemReference = elementSystemReference;
	}

	@JsonProperty("data_handler")
	public String getDataHandler() {
		return dataHandler;
	}

	@JsonProperty("data_handler")
	public void setDataHandler(String dataHandler) {
		this.dataHandler = dataHandler;
	}

	@JsonProperty("endpoint")
	public String getEndpoint() {
		return endpoint;
	}

	@JsonProperty("endpoint")
	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	/**
	 * Never null; the lookups are read with the version and written through DeploymentLookupDAO.
	 */
	@JsonView(AnalysisElementJSONViews.LookupView.class)
	@JsonProperty("deployment_lookup")
	public List<DeploymentLookupPOJO> getDeploymentLookup() {
		// Creating the list here lets callers add lookups without a null check. After
		// setDeploymentLookup(null), the next read replaces it with a fresh empty list.
		// Serializing in the lookup view calls this getter, so it writes an empty array, not null.
		if (deploymentLookup == null) {
			deploymentLookup = new ArrayList<DeploymentLookupPOJO>();
		}
		return deploymentLookup;
	}

	/**
	 * The setter takes the same view and name, so lookups are read back from JSON under LookupView
	 * too.
	 */
	@JsonView(AnalysisElementJSONViews.LookupView.class)
	@JsonProperty("deployment_lookup")
	public void setDeploymentLookup(List<DeploymentLookupPOJO> deploymentLookup) {
		this.deploymentLookup = deploymentLookup;
	}

	@Override
	public String toString() {
		// Reads the field directly, not the getter, so it prints null when no list was ever
		// created; deployed and user are left out.
		StringBuilder sb = new StringBuilder("DeploymentMetadataPOJO [analysisElementId=").append(analysisElementId)
				.append(", version=").append(version).append(", versionString=").append(versionString)
				.append(", deploymentStatus=").append(deploymentStatus).append(", elementSystemReference=")
				.append(elementSystemReference).append(", dataHandler=").append(dataHandler).append(", endpoint=")
				.append(endpoint).append(", deploymentLookup=").append(deploymentLookup).append("]");
		return sb.toString();
	}
}
