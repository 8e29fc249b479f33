/*
 * Holds two lookup maps of MetadataElementPOJO, one keyed by String and one by Long ID, and
 * exposes both as named Jackson properties. toJSON serialises the whole object. Both maps start
 * null, and the class does nothing to keep them consistent with each other.
 */
package com.ibm.fci.logicalobject;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.ibm.fci.dao.data_import.pojo.MetadataElementPOJO;

import java.util.HashMap;

public class MetadataCacheSimple 
{

    private HashMap<String, MetadataElementPOJO> metadataMapByQI = null;
    private HashMap<Long, MetadataElementPOJO>    metadataMapByID = null;
    
    @JsonProperty(value="metadataMapByQI")
    public HashMap<String, MetadataElementPOJO> getMetadataMapByQI() {
        
        return metadataMapByQI;
    }
    
    @JsonProperty(value="metadataMapByQI")
    public void setMetadataMapByQI(HashMap<String, MetadataElementPOJO> metadataMapByQI) {
        
        this.metadataMapByQI = metadataMapByQI;
    }
    
    @JsonProperty(value="metadataMapByID")
    public HashMap<Long, MetadataElementPOJO> getMetadataMapByID() {
        
        return metadataMapByID;
    }

    @JsonProperty(value="metadataMapByID")
    public void setMetadataMapByID(HashMap<Long, MetadataElementPOJO> metadataMapByID) {
    
        this.metadataMapByID = metadataMapByID;
    }

    /**
     * A new ObjectMapper is created on every call. A failure is returned as text starting with
     * "JsonProcessingException:" instead of being thrown. The method is not named like a getter,
     * so Jackson leaves it out of the output.
     */
    public String toJSON() {
        
        ObjectMapper om = new ObjectMapper();
        ObjectWriter ow = om.writer();
        String result=null;
        
        try {
        
            result= ow.writeValueAsString(this);
        }
        catch (JsonProcessingException jpe) {
        
            result = "JsonProcessingException:"+jpe.getMessage();
        }
        
        return result;
    }
}
