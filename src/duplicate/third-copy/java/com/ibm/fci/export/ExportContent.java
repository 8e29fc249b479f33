/*
 * Carries one export's settings and content as a plain bean. It holds the source and title, the
 * folio and label arrays, and string settings such as export type, template name, output type,
 * path and file timestamp. Every field is public, and each getter and setter only reads or writes
 * its field. Callers can therefore fill the object either way, and toString flattens all of it
 * into one line.
 */
package com.ibm.fci.export;

import java.util.Arrays;

public class ExportContent {

	public String source;
	public String title;
	public Folio[] folios;
	public Label [] labels;
	public String exportType;
	public String templateName;
	/**
	 * Kept as a String rather than a boolean, and this class never parses either flag, so the text
	 * the caller sets is stored and printed unchanged.
	 */
	public String toggleUndefinedProperties; 
	public String detailsNodeResults; 
	public String outputType;
	public String pathuri;
	public String fileTimestamp;
	public String exportSource;
	
	
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * Returns the stored array itself, not a copy, so changes to its elements are visible through
	 * this object and through any other holder of the array.
	 */
	public Folio [] getFolios() {
		return folios;
	}
	public void setFolios(Folio [] folios) {
		this.folios = folios;
	}
	
	public Label [] getLabels() {
		return labels;
	}
	public void setLabels(Label [] labels) {
		this.labels = labels;
	}
	public String getExportType() {
		return exportType;
	}
	public void setExportType(String exportType) {
		this.exportType = exportType;
	}
	
	public String getFileTimestamp() {
		return fileTimestamp;
	}
	public void setFileTimestamp(String fileTimestamp) {
		this.fileTimestamp = fileTimestamp;
	}
	
	public String getTemplateName() {
		return templateName;
	}
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
	public String getPathuri() {
		return pathuri;
	}
	public void setPathuri(String pathuri) {
		this.pathuri = pathuri;
	}
	public String getOutputType() {
		return outputType;
	}
	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}
	public String getExportSource() {
		return exportSource;
	}
	public void setExportSource(String exportSource) {
		this.exportSource = exportSource;
	}
	public String getToggleUndefinedProperties() {
		return toggleUndefinedProperties;
	}
	public void setToggleUndefinedProperties(String toggleUndefinedProperties) {
		this.toggleUndefinedProperties = toggleUndefinedProperties;
	}
	public String getDetailsNodeResults() {
		return detailsNodeResults;
	}
	public void setDetailsNodeResults(String detailsNodeResults) {
		this.detailsNodeResults = detailsNodeResults;
	}
	/**
	 * The output starts with ExportEntry rather than the class name, so log searches must use that
	 * text. Folios and labels expand element by element through Arrays.toString, and a null array
	 * prints as null.
	 */
	@Override
	public String toString() {
		return "ExportEntry [source=" + source + ", title=" + title + ", folios=" + Arrays.toString(folios) +", labels=" +Arrays.toString(labels) +", exportType=" + exportType + ", exportSource=" + exportSource 
				+
				", templateName=" + templateName + ", toggleUndefinedProperties=" + toggleUndefinedProperties+ ", pathuri=" + pathuri+ ", outputType=" + outputType + ", detailsNodeResults=" 
		+ detailsNodeResults + ", fileTimestamp=" + fileTimestamp + "]";
	}	
}
