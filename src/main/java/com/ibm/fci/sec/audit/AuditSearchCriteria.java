/*
 * Holds one search condition as three strings, field, operator and value, and can serialize itself
 * to JSON. The constants list the field keys and operator words it names, but the setters accept
 * any string, including null. The value stays a string whatever the field's type, so a number or a
 * time is passed as text. toJson writes the object as {"field":...,"operator":...,"value":...},
 * with nulls written as JSON null.
 */
package com.ibm.fci.sec.audit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

public class AuditSearchCriteria {
    public static final String COPYRIGHT =
            "\n\n" +
            "Licensed Materials - Property of Example Vendor\n\n" +
            "Example Product PID 0000-000\n\n" +
            "(C) Copyright Example Vendor 2018  All Rights Reserved\n\n";
    
    public static final String FIELD_PRODUCT_ID = "productId";
    public static final String FIELD_LEVEL = "level";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_SUB_TYPE = "subtype";
    public static final String FIELD_TIME = "time";
    public static final String FIELD_UID = "uid";
    /**
     * This key is "objectId", while AuditRecord's JSON output names the same value "object_id".
     */
    public static final String FIELD_OBJECT_ID="objectId";
    
    public static final String SEARCH_OP_LT = "less_than";
    public static final String SEARCH_OP_LE = "less_than_equal";
    public static final String SEARCH_OP_EQ = "equal";
    public static final String SEARCH_OP_GE = "greater_than_equal";
    public static final String SEARCH_OP_GT = "greater_than";
    public static final String SEARCH_OP_NE = "not_equal";
    
    private String field;
    private String operator;
    private String value;

    public String getField() {
        return field;
    }
    
    public void setField(String field) {
        this.field = field;
    }
    
    public String getOperator() {
        return operator;
    }
    
    public void setOperator(String operator) {
        this.operator = operator;
    }
    
    public String getValue() {
        return value;
    }
    
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Builds a new ObjectMapper on each call and returns the error text instead of throwing, so
     * callers always get a string.
     */
    public String toJson() {
        // instantiate ObjectMapper
        ObjectMapper mapper = new ObjectMapper();
        ObjectWriter writer = mapper.writer();

        String result = null;
        try {
            // convert this criteria to String using ObjectWriter instance
            result = writer.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            result = "JsonProcessingException:"+ e.getMessage();
        }

        return result;
    }
}
