/*
 * Carries one system property, its id, stereotype, name, description, value and timestamp string,
 * for JSON exchange filtered by the SystemPropertyJSONViews classes. Name, description and value
 * are tagged CreateView and so take part under all three views. Id, stereotype and timestamp are
 * tagged RecordView and are skipped when CreateView or UpdateView is active.
 */
package com.ibm.fci.dao.config.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;

public class SystemPropertyPOJO {

    /**
     * A primitive long, so an id that was never set reads as 0 rather than null.
     */
    private long id;

    private String stereotype;

    private String name;

    /**
     * The optional description
     */
    private String description;

    /**
     * The default value
     */
    private String value;
    /**
     * Kept as plain text; nothing here parses or checks its format.
     */
    private String timestamp;

    /**
     * Calls Object's constructor only; every field keeps its default, id 0 and the strings null.
     */
    public SystemPropertyPOJO() {
        super();
    }

    @JsonView(SystemPropertyJSONViews.RecordView.class)
    @JsonProperty("id")
    @JsonSerialize(using = CFIdSerializer.class)
    public long getId() {
        return id;
    }

    /**
     * The setter repeats the view, so an incoming id is only bound when reading under RecordView.
     */
    @JsonView(SystemPropertyJSONViews.RecordView.class)
    @JsonProperty("id")
    @JsonDeserialize(using = CFIdDeserializer.class)
    public void setId(long id) {
        this.id = id;
    }

    @JsonView(SystemPropertyJSONViews.RecordView.class)
    @JsonProperty("stereotype")
    public String getStereotype() {
        return stereotype;
    }

    @JsonView(SystemPropertyJSONViews.RecordView.class)
    @JsonProperty("stereotype")
    public void setStereotype(String inputStereotype) {
        stereotype = inputStereotype;
    }

    @JsonView(SystemPropertyJSONViews.CreateView.class)
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonView(SystemPropertyJSONViews.CreateView.class)
    @JsonProperty("name")
    public void setName(String inputName) {
        name = inputName;
    }

    @JsonView(SystemPropertyJSONViews.CreateView.class)
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonView(SystemPropertyJSONViews.CreateView.class)
    @JsonProperty("description")
    public void setDescription(String inputDescription) {
        description = inputDescription;
    }


    @JsonView(SystemPropertyJSONViews.CreateView.class)
    @JsonProperty("value")
    public String getValue() {
        return value;
    }

    @JsonView(SystemPropertyJSONViews.CreateView.class)
    @JsonProperty("value")
    public void setValue(String inputValue) {
        value = inputValue;
    }

    @JsonView(SystemPropertyJSONViews.RecordView.class)
    @JsonProperty("timestamp")
    public String getTimestamp() {
        return timestamp;
    }

    @JsonView(SystemPropertyJSONViews.RecordView.class)
    @JsonProperty("timestamp")
    public void setTimestamp(String timestampString) {
        timestamp = timestampString;
    }

    @Override
    public String toString() {
		// Joins the fields with commas in a fixed order; for id 7, name a and everything else
		// unset it yields SysProp:7,a,null,null,null,null.
		StringBuilder sb = new StringBuilder("SysProp:").append(id)
				.append(",").append(name)
				.append(",").append(description)
				.append(",").append(value)
				.append(",").append(stereotype)
				.append(",").append(timestamp);
		return sb.toString();
    }

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\n(C) Copyright Example Corp.  All Rights Reserved\n\n";
}
