/*
 * Describes one typed link from a source element to a target element, exchanged in JSON as
 * element_id, target_element_id, relationship_type and timestamp. Both ids pass through the CF id
 * serializer and deserializer. The numeric relation type id is ignored by JSON and is only set and
 * read from code.
 */
package com.ibm.fci.dao.config.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;

public class AnalysisElementRelationPOJO 
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Northwind\n\nNorthwind Risk Monitor PID 5900-A0H\n\nNorthwind Risk Monitor, Private PID 5737-E41\n\n(C) Copyright Northwind Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nNorthwind Corp.\n\n";
    
    private Long sourceElemtId;
	private Long targetElemtId;
	@JsonIgnore
	private Long relTypeId;
	/**
	 * Holds the relation type name as text and is not derived from relTypeId, so the two can
	 * disagree if only one is set.
	 */
	private String relationType;
	private String updated;
	
	@JsonProperty("element_id")
	@JsonSerialize(using=CFIdSerializer.class)
	public Long getSourceId() {
		return sourceElemtId;
	}
	
	/**
	 * The explicit element_id name pairs this setter with getSourceId for both reading and
	 * writing.
	 */
	@JsonProperty("element_id")
	@JsonDeserialize(using=CFIdDeserializer.class)
	public void setsourceId(Long id) {
		this.sourceElemtId = id;
	}
	
	@JsonProperty("target_element_id")
	@JsonSerialize(using=CFIdSerializer.class)
	public Long getTargetId() {
		return targetElemtId;
	}
	
	@JsonProperty("target_element_id")
	@JsonDeserialize(using=CFIdDeserializer.class)
	public void setTargetId(Long id) {
		this.targetElemtId = id;
	}
	
	@JsonIgnore
	public Long getRelationTypeId() {
		return relTypeId;
	}
	
	@JsonIgnore
	public void setRelationTypeId(Long id) {
		this.relTypeId = id;
	}
	
	@JsonProperty("relationship_type")
	public String getRelationType() {
		return relationType;
	}
	
	@JsonProperty("relationship_type")
	public void setRelationType(String type) {
		this.relationType = type;
	}
	
	/**
	 * Kept as a string exactly as supplied; nothing here parses or checks its format.
	 */
	@JsonProperty("timestamp")
	public String getUpdated(){
	    return updated;
	}
	
	@JsonProperty("timestamp")
    public void setUpdated(String d){
        updated = d;
    }
}
