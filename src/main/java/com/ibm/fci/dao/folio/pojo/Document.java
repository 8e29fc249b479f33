/*
 * Describes one stored file by id, name, serving URI, user and time, as a holder for both XML and
 * JSON. The id and the timestamp each take a custom path. The id goes through CFIdSerializer and
 * CFIdDeserializer in JSON. The timestamp goes through CFTimestampFormatterAdapter in XML and
 * CFTimestampSerializer in JSON. Both are left out of JSON when null.
 */
package com.ibm.fci.dao.folio.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.CFTimestampFormatterAdapter;
import com.ibm.fci.common.util.CFTimestampSerializer;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A stored document (CFFOLIO.DOCUMENT): its file name and the URI it is served under. The file
 * itself is kept by the FileServices plug-in.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "Document")
@XmlType(namespace = "http://www.vendor.example/cfm/dao/folio/pojo")
public class Document {

	@XmlElement(name = "Id")
	private Long id;

	@XmlElement(name = "FileName")
	private String fileName;

	@XmlElement(name = "Uri")
	private String uri;

	@XmlElement(name = "UserId")
	private String userId;

	/**
	 * Two formatters govern this one value: the adapter here for XML and the serializer on the
	 * getter for JSON. Changing one leaves the other format as it was.
	 */
	@XmlElement(name = "TimeStamp")
	@XmlJavaTypeAdapter(value = CFTimestampFormatterAdapter.class)
	private Timestamp timestamp;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFIdSerializer.class)
	@JsonProperty("id")
	public Long getId() {
		return id;
	}

	@JsonDeserialize(using = CFIdDeserializer.class)
	@JsonProperty("id")
	public void setId(Long id) {
		this.id = id;
	}

	@JsonProperty("fileName")
	public String getFileName() {
		return fileName;
	}

	@JsonProperty("fileName")
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@JsonProperty("uri")
	public String getUri() {
		return uri;
	}

	@JsonProperty("uri")
	public void setUri(String uri) {
		this.uri = uri;
	}

	@JsonProperty("userId")
	public String getUserId() {
		return userId;
	}

	@JsonProperty("userId")
	public void setUserId(String userId) {
		this.userId = userId;
	}

	@JsonProperty("timestamp")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonSerialize(using = CFTimestampSerializer.class)
	public Timestamp getTimestamp() {
		return timestamp;
	}

	/**
	 * No deserializer is named here, so reading JSON uses Jackson's default conversion for
	 * Timestamp.
	 */
	@JsonProperty("timestamp")
	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		// Prints only id, fileName and uri, so userId and timestamp never appear in the log text.
		return new StringBuilder("document:{id:").append(id).append(",fileName:").append(fileName).append(",uri:").append(uri)
				.append("}").toString();
	}
}
