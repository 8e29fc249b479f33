/*
 * Carries the settings of one export as plain String fields plus two arrays of Folio and Label
 * objects, with a getter and setter per field and a one-line toString. No method reads or changes
 * any field other than its own, so fields can be set in any order.
 */
package com.ibm.fci.export;

import java.util.Arrays;

/**
 * Holds export settings only. Nothing is validated or defaulted, so any field, including the
 * arrays, may be null. The fields are public and can be set without the setters.
 */
public class ExportContent {
	public String source;
	public String title;
	/**
	 * The folio and label arrays are held by reference, so the caller who passed an array and any
	 * caller of the getter share it, and element changes show through here.
	 */
	public Folio[] folios;
	public Label[] labels;
	public String exportSource;
	public String exportType;
	public String templateName;
	/**
	 * These flags and settings are kept as free text; any interpretation of their values happens
	 * in code that reads this object.
	 */
	public String toggleUndefinedProperties;
	public String detailsNodeResults;
	public String pathuri;
	/**
	 * The timestamp stays a String, so no date format is parsed or enforced here.
	 */
	public String fileTimestamp;
	public String outputType;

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

	public Folio[] getFolios() {
		return folios;
	}

	/**
	 * The caller's array itself is stored, not a copy, and null is accepted.
	 */
	public void setFolios(Folio[] folios) {
		this.folios = folios;
	}

	public Label[] getLabels() {
		return labels;
	}

	public void setLabels(Label[] labels) {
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
	 * Arrays.toString prints "null" for a missing array and uses each element's toString. pathuri
	 * and outputType appear here alongside the other settings.
	 */
	@Override
	public String toString() {
		// Fields print in a fixed order that differs from declaration order, with fileTimestamp
		// last, under the label ExportEntry.
		return "ExportEntry [source=" + source + ", title=" + title + ", folios=" + Arrays.toString(folios)
				+ ", labels=" + Arrays.toString(labels) + ", exportType=" + exportType + ", exportSource="
				+ exportSource + ", templateName=" + templateName + ", toggleUndefinedProperties="
				+ toggleUndefinedProperties + ", pathuri=" + pathuri + ", outputType=" + outputType
				+ ", detailsNodeResults=" + detailsNodeResults + ", fileTimestamp=" + fileTimestamp + "]";
	}
}
