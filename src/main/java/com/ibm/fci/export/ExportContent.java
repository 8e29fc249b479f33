package com.ibm.fci.export;

import java.util.Arrays;

/**
 * Carries the input for IFolioExportService.getExportFile. Fields are public and also reachable
 * through the getters, so both routes see the same state.
 */
public class ExportContent {
	public String source;
	public String title;
	/**
	 * Either array may be null; nothing here supplies empty defaults.
	 */
	public Folio[] folios;
	public Label[] labels;
	public String exportSource;
	public String exportType;
	public String templateName;
	/**
	 * Held as a String, not a boolean; this class does no parsing or validation.
	 */
	public String toggleUndefinedProperties;
	public String pathuri;
	/**
	 * Stored as given text; this class neither formats nor parses it.
	 */
	public String fileTimestamp;
	public String outputType;
	
	/**
	 * @return the source
	 */
	public String getSource() {
		return source;
	}
	/**
	 * @param source the source to set
	 */
	public void setSource(String source) {
		this.source = source;
	}
	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * @return the folios
	 */
	public Folio[] getFolios() {
		return folios;
	}
	/**
	 * @param folios the folios to set
	 */
	public void setFolios(Folio[] folios) {
		this.folios = folios;
	}
	/**
	 * @return the labels
	 */
	public Label[] getLabels() {
		return labels;
	}
	/**
	 * @param labels the labels to set
	 */
	public void setLabels(Label[] labels) {
		this.labels = labels;
	}
	/**
	 * @return the exportType
	 */
	public String getExportType() {
		return exportType;
	}
	/**
	 * @param exportType the exportType to set
	 */
	public void setExportType(String exportType) {
		this.exportType = exportType;
	}
	/**
	 * @return the fileTimestamp
	 */
	public String getFileTimestamp() {
		return fileTimestamp;
	}
	/**
	 * @param fileTimestamp the fileTimestamp to set
	 */
	public void setFileTimestamp(String fileTimestamp) {
		this.fileTimestamp = fileTimestamp;
	}
	/**
	 * @return the templateName
	 */
	public String getTemplateName() {
		return templateName;
	}
	/**
	 * @param templateName the templateName to set
	 */
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
	/**
	 * @return the pathuri
	 */
	public String getPathuri() {
		return pathuri;
	}
	/**
	 * @param pathuri the pathuri to set
	 */
	public void setPathuri(String pathuri) {
		this.pathuri = pathuri;
	}

	/**
	 * @return the outputType
	 */
	public String getOutputType() {
		return outputType;
	}
	/**
	 * @param outputType the outputType to set
	 */
	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}
	
	/**
	 * @return the exportSource
	 */
	public String getExportSource() {
		return exportSource;
	}
	/**
	 * @param exportSource the exportSource to set
	 */
	public void setExportSource(String exportSource) {
		this.exportSource = exportSource;
	}
	/**
	 * @return the toggleUndefinedProperties
	 */
	public String getToggleUndefinedProperties() {
		return toggleUndefinedProperties;
	}
	/**
	 * @param toggleUndefinedProperties the toggleUndefinedProperties to set
	 */
	public void setToggleUndefinedProperties(String toggleUndefinedProperties) {
		this.toggleUndefinedProperties = toggleUndefinedProperties;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The printed prefix is ExportEntry, not the class name, so search log output for that
		// text. Arrays.toString prints "null" for an unset array.
		return "ExportEntry [source=" + source + ", title=" + title + ", folios=" + Arrays.toString(folios) + ", labels=" + Arrays.toString(labels) + ", exportType=" + exportType
				+ ", exportSource=" + exportSource	+ ", templateName=" + templateName + ", toggleUndefinedProperties=" + toggleUndefinedProperties + ", pathuri="
				+ pathuri + ", outputType=" + outputType + ", fileTimestamp=" + fileTimestamp + "]";
	}
}
