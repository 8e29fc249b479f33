/*
 * Holds a reference to a system record as a Jackson-mapped bean with an id, a typed system
 * stereotype, a name, a description and resource details. Jackson reads and writes the bean
 * through its annotated getters and setters. The id goes through CFIdSerializer and
 * CFIdDeserializer. The "type" value is written from getTypeStereotype, getType is excluded from
 * JSON, and setType is annotated to read its input through CFStereotypeToStringDeserializer.
 * toString renders the object with Jackson, so its text uses the same property names and custom
 * serializers as the JSON.
 */
package com.ibm.fci.dao.data_import.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.CFStereotypeToStringDeserializer;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;

public class SystemRefPOJO 
{
	/**
    * This variable contains the copyright.
    */
    public static final String COPYRIGHT =

       ("\n\nLicensed Materials - Property of Examplesoft\n\nExamplesoft Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
        "Examplesoft Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
        "(C) Copyright Examplesoft Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - " +
        "Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExamplesoft Corp.\n\n");
	
    private Long id;
    /**
     * Created at construction with the SYSTEM_TYPE lookup type and never reassigned here, so
     * setType and both type getters always work on this one Stereotype instance and need no null
     * check.
     */
    private Stereotype type = new Stereotype(StereotypeLookupType.SYSTEM_TYPE);
    private String name;
    private String description;
    /**
     * A plain string kept apart from the Stereotype in type; the two are not linked.
     */
    private String stereotype;
    private String local_schema;
    private String resource_location;		
    private String resource_provider;
    private String resource_version;
    
    /**
     * Builds a new ObjectMapper on each call, so output follows the annotated getters, for example
     * a custom-serialized id and a single "type" entry.
     */
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        ObjectWriter writer = mapper.writer();
        String s = null;
        try {
            s = writer.writeValueAsString(this);
        } catch (JsonProcessingException x) {
            // A JsonProcessingException is turned into readable text rather than thrown, so
            // logging a bean whose serialization fails still yields a string.
            s = "JsonProcessingException:" + x.getMessage();
        }

        return s;
    }
    
    @JsonProperty("id")
    @JsonSerialize(using = CFIdSerializer.class)
    public Long getId()
    {
    	return id;
    }
    
    @JsonProperty("id")
    @JsonDeserialize(using = CFIdDeserializer.class)
    public void setId(Long system_id)
    {
    	id = system_id;
    }
    
    /**
     * Returns the same value as getTypeStereotype; this accessor is for Java callers only.
     */
    @JsonIgnore
    public String getType() 
    {
    	return type.getValue();
    }
    
    /**
     * Supplies the JSON "type" output in place of getType, which is ignored.
     */
    @JsonProperty("type")
    public String getTypeStereotype() 
    {
    	return type.getValue();
    }
    
    @JsonDeserialize(using = CFStereotypeToStringDeserializer.class)
    public void setType(String value) 
    {
    	type.setValue(value);
    }

    @JsonProperty("name")
    public String getName()
    {
    	return name;
    }
    
    @JsonProperty("name")
    public void setName(String name)
    {
    	this.name = name;
    }
    
    @JsonProperty("description")
    public String getDescription()
    {
    	return description;
    }
    
    @JsonProperty("description")
    public void setDescription(String description)
    {
    	this.description = description;
    }	
    
    @JsonProperty("local_schema")
    public String getLocal_schema()
    {
    	return local_schema;
    }
    
    @JsonProperty("local_schema")
    public void setLocal_schema(String local_schema)
    {
    	this.local_schema = local_schema;
    }	
    
    @JsonProperty("resource_location")
    public String getResource_location()
    {
    	return resource_location;
    }
    
    @JsonProperty("resource_location")
    public void setResource_location(String location)
    {
    	this.resource_location = location;
    }
    
    @JsonProperty("stereotype")
    public String getStereotype()
    {
    	return stereotype;
    }
    
    @JsonProperty("stereotype")
    public void setStereotype(String stereotype)
    {
    	this.stereotype = stereotype;
    }
    
    @JsonProperty("resource_version")
    public String getResource_version()
    {
    	return resource_version;
    }
    
    @JsonProperty("resource_version")
    public void setResource_version(String resource_version)
    {
    	this.resource_version = resource_version;
    }
    
    @JsonProperty("resource_provider")
    public String getResource_provider()
    {
    	return resource_provider;
    }
    
    @JsonProperty("resource_provider")
    public void setResource_provider(String resource_provider)
    {
    	this.resource_provider = resource_provider;
    }

}
