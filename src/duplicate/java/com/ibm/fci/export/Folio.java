package com.ibm.fci.export;

import java.util.Arrays;

/**
 * One exported folio. The child, parent and related arrays link folios into a graph of Folio
 * objects.
 */
public class Folio {
	public String folioLabel;
	public String id;
	/**
	 * Score and severity are kept as text, and each travels with its own style string.
	 */
	public String score;
	public String scoreStyle;
	public String severity;
	public String severityStyle;
	/**
	 * Counts are Integer, so null means no count was supplied, which is distinct from zero.
	 */
	public Integer linkedNodeCount;
	public String linkedNodeCountStyle;
	public Integer openTaskNodeCount;
	public String openTaskNodeCountStyle;
	public Note notes[];
	public PropertyValue properties[];
	public LogicObj logicObjs[];
	public Document documents[];
	/**
	 * One folio may appear in several of these arrays; nothing here keeps them apart.
	 */
	public Folio childFolioObjs[];
	public Folio parentFolioObjs[];
	public Folio relatedFolioObjs[];
	
	/**
	 * @return the folioLabel
	 */
	public String getFolioLabel() {
		return folioLabel;
	}
	/**
	 * @param folioLabel the folioLabel to set
	 */
	public void setFolioLabel(String folioLabel) {
		this.folioLabel = folioLabel;
	}
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * @return the score
	 */
	public String getScore() {
		return score;
	}
	/**
	 * @param score the score to set
	 */
	public void setScore(String score) {
		this.score = score;
	}
	/**
	 * @return the scoreStyle
	 */
	public String getScoreStyle() {
		return scoreStyle;
	}
	/**
	 * @param scoreStyle the scoreStyle to set
	 */
	public void setScoreStyle(String scoreStyle) {
		this.scoreStyle = scoreStyle;
	}
	/**
	 * @return the severity
	 */
	public String getSeverity() {
		return severity;
	}
	/**
	 * @param severity the severity to set
	 */
	public void setSeverity(String severity) {
		this.severity = severity;
	}
	/**
	 * @return the severityStyle
	 */
	public String getSeverityStyle() {
		return severityStyle;
	}
	/**
	 * @param severityStyle the severityStyle to set
	 */
	public void setSeverityStyle(String severityStyle) {
		this.severityStyle = severityStyle;
	}
	/**
	 * @return the notes
	 */
	public Note[] getNotes() {
		return notes;
	}
	/**
	 * @param notes the notes to set
	 */
	public void setNotes(Note[] notes) {
		this.notes = notes;
	}
	/**
	 * @return the properties
	 */
	public PropertyValue[] getProperties() {
		return properties;
	}
	/**
	 * @param properties the properties to set
	 */
	public void setProperties(PropertyValue[] properties) {
		this.properties = properties;
	}
	/**
	 * @return the logicObjs
	 */
	public LogicObj[] getLogicObjs() {
		return logicObjs;
	}
	/**
	 * @param logicObjs the logicObjs to set
	 */
	public void setLogicObjs(LogicObj[] logicObjs) {
		this.logicObjs = logicObjs;
	}
	/**
	 * @return the documents
	 */
	public Document[] getDocuments() {
		return documents;
	}
	/**
	 * @param documents the documents to set
	 */
	public void setDocuments(Document[] documents) {
		this.documents = documents;
	}
	/**
	 * @return the childFolioObjs
	 */
	public Folio[] getChildFolioObjs() {
		return childFolioObjs;
	}
	/**
	 * @param childFolios the childFolioObjs to set
	 */
	public void setChildFolioObjs(Folio[] childFolios) {
		this.childFolioObjs = childFolios;
	}
	/**
	 * @return the parentFolioObjs
	 */
	public Folio[] getParentFolioObjs() {
		return parentFolioObjs;
	}
	/**
	 * @param parentFolios the parentFolioObjs to set
	 */
	public void setParentFolioObjs(Folio[] parentFolios) {
		this.parentFolioObjs = parentFolios;
	}
	/**
	 * @return the relatedFolioObjs
	 */
	public Folio[] getRelatedFolioObjs() {
		return relatedFolioObjs;
	}
	/**
	 * @param relatedFolios the relatedFolioObjs to set
	 */
	public void setRelatedFolioObjs(Folio[] relatedFolios) {
		this.relatedFolioObjs = relatedFolios;
	}
	/**
	 * @return the linkedNodeCount
	 */
	public Integer getLinkedNodeCount() {
		return linkedNodeCount;
	}
	/**
	 * @param ilinkedNodeCount the linkedNodeCount to set
	 */
	public void setLinkedNodeCount(Integer ilinkedNodeCount) {
		this.linkedNodeCount = ilinkedNodeCount;
	}
	/**
	 * @return the linkedNodeCountStyle
	 */
	public String getRelationshipCountStyle() {
		// The bean property is named relationshipCountStyle, but the value read and written is the
		// linkedNodeCountStyle field.
		return linkedNodeCountStyle;
	}
	/**
	 * @param relationshipCountStyle the linkedNodeCountStyle to set
	 */
	public void setRelationshipCountStyle(String relationshipCountStyle) {
		this.linkedNodeCountStyle = relationshipCountStyle;
	}
	/**
	 * @return the openTaskNodeCount
	 */
	public Integer getOpenTaskNodeCount() {
		return openTaskNodeCount;
	}
	/**
	 * @param openTaskNodeCount the openTaskNodeCount to set
	 */
	public void setOpenTaskNodeCount(Integer openTaskNodeCount) {
		this.openTaskNodeCount = openTaskNodeCount;
	}
	/**
	 * @return the taskCountStyle
	 */
	public String getTaskCountStyle() {
		// The bean property is named taskCountStyle, but it maps to the openTaskNodeCountStyle
		// field.
		return openTaskNodeCountStyle;
	}
	/**
	 * @param taskCountStyle the taskCountStyle to set
	 */
	public void setTaskCountStyle(String taskCountStyle) {
		this.openTaskNodeCountStyle = taskCountStyle;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Child, parent and related folios are printed by id only, so cycles among them are safe.
		// folioLabel and severity are not printed.
		return "Folio [id=" + id + ", score=" + score + ", scoreStyle=" + scoreStyle + ", severityStyle=" + severityStyle + ", linkedNodeCount=" + linkedNodeCount 
				+ ", linkeNodeCountStyle=" + linkedNodeCountStyle + ", openTaskNodeCount=" + openTaskNodeCount 
				+ ", openTaskNodeCountStyle=" + openTaskNodeCountStyle + ", notes=" + Arrays.toString(notes) + ", properties=" + Arrays.toString(properties) + ", logicObjs=" 
				+ Arrays.toString(logicObjs) + ", documents=" + Arrays.toString(documents)  
				+ ", childfolios=" + folioIds(childFolioObjs) + ", parentfolios=" + folioIds(parentFolioObjs) + ", relatedfolios=" + folioIds(relatedFolioObjs) + "]";
	}
	private static String folioIds(Folio[] folios) {
		if (folios == null) {
			return "null";
		}
		String[] ids = new String[folios.length];
		for (int i = 0; i < folios.length; i++) {
			ids[i] = folios[i] == null ? null : folios[i].id;
		}
		return Arrays.toString(ids);
	}
}
