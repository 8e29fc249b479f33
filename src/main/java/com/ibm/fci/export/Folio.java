package com.ibm.fci.export;

import java.util.Arrays;

/**
 * One node of an export, with score and severity values, their styles, counts, and attached notes,
 * properties, logic objects and documents. Child, parent and related links point to further Folio
 * objects.
 */
public class Folio {
	public String folioLabel;
	public String id;
	public String score;
	public String scoreStyle;		
	public String severity;
	public String severityStyle;
	/**
	 * The counts are Integer, so an unset count stays null, which is distinct from 0.
	 */
	public Integer linkedNodeCount;
	public String linkedNodeCountStyle;
	public Integer openTaskNodeCount;
	public String openTaskNodeCountStyle;
	public Note [] notes;
	public PropertyValue [] properties; 
	public LogicObj [] logicObjs;
	public Document [] documents;
	public Folio [] childFolioObjs;
	public Folio [] parentFolioObjs;
	public Folio [] relatedFolioObjs;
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
	 * @return the childFolios
	 */
	public Folio[] getChildFolioObjs() {
		return childFolioObjs;
	}
	
	
	/**
	 * @param childFolios the childFolios to set
	 */
	public void setChildFolioObjs(Folio[] childFolios) {
		this.childFolioObjs = childFolios;
	}
	/**
	 * @return the parentFolios
	 */
	public Folio[] getParentFolioObjs() {
		return parentFolioObjs;
	}
	/**
	 * @param parentFolios the parentFolios to set
	 */
	public void setParentFolioObjs(Folio[] parentFolios) {
		this.parentFolioObjs = parentFolios;
	}
	/**
	 * @return the relatedFolios
	 */
	public Folio[] getRelatedFolioObjs() {
		return relatedFolioObjs;
	}	
	/**
	 * @param relatedFolios the relatedFolios to set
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
	 * @param linkedNodeCount the linkedNodeCount to set
	 */
	public void setLinkedNodeCount(Integer linkedNodeCount) {
		this.linkedNodeCount = linkedNodeCount;
	}
	/**
	 * @return the relationshipCountStyle
	 */
	public String getRelationshipCountStyle() {
		return linkedNodeCountStyle;
	}
	/**
	 * @param relationshipCountStyle the relationshipCountStyle to set
	 */
	public void setRelationshipCountStyle(String relationshipCountStyle) {
		this.linkedNodeCountStyle = relationshipCountStyle;
	}
	/**
	 * @return the openTaskNodeCount
	 */
	public Integer getOpenTaskNodeCount() {
		return  openTaskNodeCount;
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
		return openTaskNodeCountStyle;
	}
	/**
	 * @param taskCountStyle the taskCountStyle to set
	 */
	public void setTaskCountStyle(String taskCountStyle) {
		this.openTaskNodeCountStyle = taskCountStyle;
	}
	
	@Override
	public String toString() {
		// folioLabel and severity are left out. Child, parent and related folios print by id
		// only, so cycles among them are safe.
		return "Folio [id=" + id + ", score=" + score + ", scoreStyle=" + scoreStyle + ", severityStyle=" + severityStyle + ", linkedNodeCount=" + linkedNodeCount + ", linkeNodeCountStyle=" +
	    linkedNodeCountStyle + ", openTaskNodeCount=" + openTaskNodeCount + ", openTaskNodeCountStyle=" +openTaskNodeCountStyle + ", notes=" + Arrays.toString(notes)
		+ ", properties=" + Arrays.toString(properties) + ", logicObjs=" + Arrays.toString(logicObjs)
		+ ", documents=" + Arrays.toString(documents)
		+", childfolios=" + folioIds(childFolioObjs) 
		+", parentfolios=" + folioIds(parentFolioObjs) 
		+", relatedfolios=" + folioIds(relatedFolioObjs) 
		+ "]";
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
