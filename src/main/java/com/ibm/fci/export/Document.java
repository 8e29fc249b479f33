package com.ibm.fci.export;

/**
 * A document attached to a folio, or to one of its notes (noteId). uri is the document's path on
 * the server, relative to the export's pathuri.
 */
public class Document {
	public String fileName;
	public String uri;
	public String noteId;
	public String userId;
	public long timestamp;
	public Integer offSetInMinutes;

	public String getUri() {
		return uri;
	}

	public String getNoteId() {
		return noteId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Integer getOffSetInMinutes() {
		return offSetInMinutes;
	}

	@Override
	public String toString() {
		return "Document [fileName=" + fileName + ", uri=" + uri + ", noteId=" + noteId + ", userId=" + userId + ", timestamp=" + timestamp + "]";
	}
}
