/*
 * Holds one assessment result as a node of a tree, linked through parentId and children, together
 * with the actions and details attached to it; every accessor stores or returns its field with no
 * checks or defaults.
 */
package com.ibm.fci.dao.config.pojo;

import com.ibm.fci.analysis.message.ResultDetails;
import com.ibm.fci.dao.common.pojo.ObjectRef;

import java.math.BigDecimal;
import java.util.List;

/**
 * A stored assessment result (CFAUDIT.ASSESSMENT_RESULTS) as the post-assessment actions see it:
 * its focal object, context, value and score, the actions configured for its context and value,
 * its details and its child results.
 */
public class AssessmentResultEntity {

	private Long assessmentResultId;
	private Long parentId;
	private ObjectRef focalObjectRef;
	private String context;
	private String value;
	/**
	 * BigDecimal keeps the score's decimal digits exact.
	 */
	private BigDecimal assessmentScore;
	/**
	 * Unlike AssessmentActionPOJO.getValues, this getter returns the field as it is, so it is null
	 * until set.
	 */
	private List<AssessmentActionPOJO> actions;
	/**
	 * Nested entities of the same type form the tree; null until set.
	 */
	private List<AssessmentResultEntity> children;
	private ResultDetails analyticDetails;

	public Long getAssessmentResultId() {
		return assessmentResultId;
	}

	public void setAssessmentResultId(Long assessmentResultId) {
		this.assessmentResultId = assessmentResultId;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public ObjectRef getFocalObjectRef() {
		return focalObjectRef;
	}

	public void setFocalObjectRef(ObjectRef focalObjectRef) {
		this.focalObjectRef = focalObjectRef;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public BigDecimal getAssessmentScore() {
		return assessmentScore;
	}

	public void setAssessmentScore(BigDecimal assessmentScore) {
		this.assessmentScore = assessmentScore;
	}

	/**
	 * Callers must check for null before iterating.
	 */
	public List<AssessmentActionPOJO> getActions() {
		return actions;
	}

	public void setActions(List<AssessmentActionPOJO> actions) {
		this.actions = actions;
	}

	public List<AssessmentResultEntity> getChildren() {
		return children;
	}

	public void setChildren(List<AssessmentResultEntity> children) {
		this.children = children;
	}

	public ResultDetails getAnalyticDetails() {
		return analyticDetails;
	}

	public void setAnalyticDetails(ResultDetails analyticDetails) {
		this.analyticDetails = analyticDetails;
	}

	@Override
	public String toString() {
		// Children print through their own toString, so the text grows with the whole subtree;
		// focalObjectRef and analyticDetails are left out.
		return "AssessmentResultEntity [assessmentResultId=" + assessmentResultId + ", parentId=" + parentId + ", context="
				+ context + ", value=" + value + ", score=" + assessmentScore + ", actions=" + actions + ", children=" + children + "]";
	}
}
