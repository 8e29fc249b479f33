/*
 * Joins a folio id to a full Document object and an optional note id, so the document travels
 * nested inside the reference rather than by id alone. The two ids share the id serializer pair
 * and the NON_NULL rule in JSON. The document goes through its own mappings.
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
 * Links a document to a folio (CFFOLIO.FOLIO_DOCUMENT_REFERENCE), optionally through one of the
 * folio's notes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "DocumentReference")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/folio/pojo")
public class DocumentReference {

	@XmlElement(name = "FolioId")
	private Long folioId;

	@XmlElement(name = "Document")
	private Document document;

	/**
	 * May be null, since the link through a note is optional, and a null note id is then dropped
	 * from JSON.
	 */
	@XmlElement(name = "NoteId")
	private Long noteId;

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

	@JsonProperty("document")
	public Document getDocument() {
		return document;
	}

	@JsonProperty("document")
	public void setDocument(Document document) {
		this.document = document;
	}

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	@JsonProperty("noteId")
	public Long getNoteId() {
		return noteId;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	@JsonProperty("noteId")
	public void setNoteId(Long noteId) {
		this.noteId = noteId;
	}

	@Override
	public String toString() {
		// The nested document is printed through Document.toString, so its id, file name and uri
		// appear inside this text, or null when no document is set.
		return new StringBuilder("documentReference:{folioId:").append(folioId).append(",document:").append(document)
				.append(",noteId:").append(noteId).append("}").toString();
	}
}
