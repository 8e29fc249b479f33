/*
 * Holds the parameters of one data import run as a Jackson-bound bean: mapping id, error limit,
 * batch size, commit mode, source system reference, the related audit record and user id. Three
 * numeric fields carry snake_case JSON names through @JsonProperty on both getter and setter; the
 * rest use Jackson's default bean names, e.g. the isBatchCommit getter gives the property
 * batchCommit. toString renders the whole object as JSON.
 */
package com.ibm.fci.dao.data_import.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.ibm.fci.dao.audit.pojo.DataImportPOJO;

public class DataImportInvoke {
	public static final String COPYRIGHT = "\n\n" + 
			"Licensed Materials - Property of IBM\n\n" + 
			"IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" + 
			"IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" + 
			"(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\n" +  
			"US Government Users Restricted Rights - Use, duplication or\n" + 
			"disclosure restricted by GSA ADP Schedule Contract with\n" + 
			"IBM Corp.\n\n";

	private boolean isBatchCommit;
	private long mappingId;
	private long maxErrorCount;
	private long batchSize;
	private SystemRefPOJO srcSystemRef;
	private DataImportPOJO dataImportPojo;

	private String userId;

	public DataImportPOJO getDataImportPojo() {
		return dataImportPojo;
	}

	public void setDataImportPojo(DataImportPOJO dataImportPojo) {
		this.dataImportPojo = dataImportPojo;
	}

	/**
	 * Builds a fresh ObjectMapper on each call and serializes this bean together with its nested
	 * objects; a JsonProcessingException is not thrown on but turned into the text
	 * JsonProcessingException: followed by its message, so toString does not fail for that reason.
	 */
	@Override
	public String toString() {
		ObjectMapper mapper = new ObjectMapper();
		ObjectWriter writer = mapper.writer();
		String result = null;

		try { 
			return writer.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			result = new StringBuilder("JsonProcessingException:").append(e.getMessage()).toString();
		}

		return result;
	}

	/**
	 * Putting the annotation on both accessors keeps the JSON name mapping_id for reading and
	 * writing alike.
	 */
	@JsonProperty("mapping_id")
	public long getMappingId() {
		return mappingId;
	}

	@JsonProperty("mapping_id")
	public void setMappingId(long mappingId) {
		this.mappingId = mappingId;
	}

	@JsonProperty("max_error_count")
	public long getMaxErrorCount() {
		return maxErrorCount;
	}

	@JsonProperty("max_error_count")
	public void setMaxErrorCount(long maxErrorCount) {
		this.maxErrorCount = maxErrorCount;
	}

	@JsonProperty("batch_size")
	public long getBatchSize() {
		return batchSize;
	}

	@JsonProperty("batch_size")
	public void setBatchSize(long batchSize) {
		this.batchSize = batchSize;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public SystemRefPOJO getSrcSystemRef() {
		return srcSystemRef;
	}

	public void setSrcSystemRef(SystemRefPOJO srcSystemRef) {
		this.srcSystemRef = srcSystemRef;
	}

	public boolean isBatchCommit() {
		return isBatchCommit;
	}

	public void setBatchCommit(boolean isBatchCommit) {
		this.isBatchCommit = isBatchCommit;
	}

}
