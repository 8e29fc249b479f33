/*
 * Carries four ids that tie an analysis run, an assessment result, a folio and a reference type
 * together as one record, with no behaviour beyond get, set and toString. JAXB reads and writes
 * the fields directly under the names in their XmlElement annotations. Jackson goes through the
 * annotated getters and setters instead, so each value has separate XML and JSON names, such as
 * AnalysisRunId and analysisRunId.
 */
package com.ibm.fci.dao.folio.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Links a folio to the analysis run and assessment result that created or updated it (CFAUDIT.ANALYSIS_RUN_FOLIO_REFERENCE).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "AnalysisRunFolioReference")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/folio/pojo")
public class AnalysisRunFolioReference {

	@XmlElement(name = "AnalysisRunId")
	private Long analysisRun;

	@XmlElement(name = "AssessmentResultId")
	private Long assessmentResult;

	@XmlElement(name = "FolioId")
	private Long folioId;

	@XmlElement(name = "AnalysisRunFolioReferenceTypeId")
	private Long analysisRunFolioReferenceType;

	/**
	 * In JSON the three object ids go out through CFIdSerializer and come back through
	 * CFIdDeserializer on the matching setter. NON_NULL drops a null id from the output instead of
	 * writing null.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	@JsonProperty("analysisRunId")
	public Long getAnalysisRun() {
		return analysisRun;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	@JsonProperty("analysisRunId")
	public void setAnalysisRun(Long analysisRun) {
		this.analysisRun = analysisRun;
	}

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	@JsonProperty("assessmentResultId")
	public Long getAssessmentResult() {
		return assessmentResult;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	@JsonProperty("assessmentResultId")
	public void setAssessmentResult(Long assessmentResult) {
		this.assessmentResult = assessmentResult;
	}

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	@JsonProperty("folioId")
	public Long getFolioId() {
		return folioId;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	@JsonProperty("folioId")
	public void setFolioId(Long folioId) {
		this.folioId = folioId;
	}

	/**
	 * Unlike the three ids above, the type id has no custom serializer or NON_NULL rule. Jackson
	 * therefore writes it with the mapper's default handling for a Long, and a null is written or
	 * left out as the mapper's settings decide.
	 */
	@JsonProperty("analysisRunFolioReferenceTypeId")
	public Long getAnalysisRunFolioReferenceType() {
		return analysisRunFolioReferenceType;
	}

	@JsonProperty("analysisRunFolioReferenceTypeId")
	public void setAnalysisRunFolioReferenceType(Long analysisRunFolioReferenceType) {
		this.analysisRunFolioReferenceType = analysisRunFolioReferenceType;
	}

	@Override
	public String toString() {
		// Prints all four fields in declaration order, with a null one shown as the text null.
		return new StringBuilder("analysisRunFolioReference:{").append("analysisRun:").append(analysisRun).append(",assessmentResult:").append(assessmentResult).append(",folioId:").append(folioId).append(",analysisRunFolioReferenceType:").append(analysisRunFolioReferenceType).append("}").toString();
	}
}
