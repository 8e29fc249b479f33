/*
 * Holds a logical type's subscribe definition, its id, name, description, target, audit setting,
 * init string, auto-start flag and list of alert steps, for Jackson binding. Fields use camelCase,
 * while every accessor pair is annotated with a snake_case JSON name. The JSON keys therefore
 * match the accessor names rather than the fields. Each alert in the list is a SubscribeAlertPOJO.
 */
package com.ibm.fci.dao.config.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * The POJO object that holds a logical type's definition of a logical subscribe
 */
public class SubscribePOJO {
    private Long subscribeId;
    private String name;
    private String description;
    private String subscribeTarget;
    /**
     * Boxed types let audit and autoStart stay null when the JSON omits them, which is distinct
     * from 0 or false.
     */
    private Integer audit;
    private String initString;
    private Boolean autoStart;
    private List<SubscribeAlertPOJO> subscribeAlerts;

    @Override
    @JsonIgnore
    public String toString() {
        // The alert list is left out of this text, so logging a subscribe does not print every
        // alert.
        StringBuilder sb = new StringBuilder("SubscribePOJO [subscribeId=").append(subscribeId)
                                .append(", name=").append(name)
                                .append(", description=").append(description)
                                .append(", subscribeTarget=").append(subscribeTarget)
                                .append(", audit=").append(audit)
                                .append(", init_string=").append(initString)
                                .append(", autostart=").append(autoStart)
                                .append("]");
        return sb.toString();
    }

    @JsonProperty("subscribe_id")
    public Long getSubscribe_id() {
        return subscribeId;
    }

    @JsonProperty("subscribe_id")
    public void setSubscribe_id(Long subscribe_id) {
        this.subscribeId = subscribe_id;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("description")
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * subscribe_target is kept as free text; no value check is done here.
     */
    @JsonProperty("subscribe_target")
    public String getSubscribe_target() {
        return subscribeTarget;
    }

    @JsonProperty("subscribe_target")
    public void setSubscribe_target(String subscribe_target) {
        this.subscribeTarget = subscribe_target;
    }

    @JsonProperty("audit")
    public Integer getAudit() {
        return audit;
    }

    @JsonProperty("audit")
    public void setAudit(Integer mode) {
        this.audit = mode;
    }

    @JsonProperty("init_string")
    public String getInit_string() {
        return initString;
    }

    @JsonProperty("init_string")
    public void setInit_string(String init_string) {
        this.initString = init_string;
    }

    @JsonProperty("auto_start")
    public Boolean getAutoStart() {
        return autoStart;
    }

    @JsonProperty("auto_start")
    public void setAutoStart(Boolean inputAutoStart) {
        this.autoStart = inputAutoStart;
    }

    /**
     *  The subscribe's alerts (finite state m/c elements). Each alert has a relationship to a resulting event.
     *
     * @return the alerts, never null
     */
	@JsonProperty("subscribe_alerts")
	public List<SubscribeAlertPOJO> getSubscribe_alerts() {
		// Lazy creation backs the never-null promise above. The returned list is the stored one,
		// so adding to it changes this subscribe, and an unset list serializes as [].
		if (subscribeAlerts == null) {
			subscribeAlerts = new ArrayList<SubscribeAlertPOJO>();
		}
		return subscribeAlerts;
	}

	@JsonProperty("subscribe_alerts")
	public void setSubscribe_alerts(List<SubscribeAlertPOJO> subscribe_alerts) {
		// Stores the given list reference as is; passing null makes the next get create a fresh
		// empty list.
		this.subscribeAlerts = subscribe_alerts;
	}

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\n(C) Copyright Example Corp.  All Rights Reserved\n\n";
}
