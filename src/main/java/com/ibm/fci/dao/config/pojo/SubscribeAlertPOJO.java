/*
 * Describes one alert step of a subscribe: the subscribe id, the alert type and the event type it
 * results in, each type given both as an id and as a stereotype. Both accessors of each type id
 * carry JsonIgnore, so JSON carries only subscribe_id and the two stereotypes, and the numeric
 * type ids can only be set through the setters in code.
 */
package com.ibm.fci.dao.config.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 *
 * The POJO object that declares a single Subscribe Alert Event finite state m/c element
 */
public class SubscribeAlertPOJO {
	private Long subscribe_id;
	private Long alert_type_id;
	private Long resulting_event_type_id;
    private String alert_stereotype;
    private String resulting_event_stereotype;

    @Override
    @JsonIgnore
    public String toString() {
        // Includes the numeric type ids that JSON leaves out, so log output still shows them next
        // to their stereotypes.
        StringBuilder sb = new StringBuilder("SubscribePOJO [subscribe_id=").append(subscribe_id)
                                .append(", alert_type_id=").append(alert_type_id)
                                .append(", alert_stereotype=").append(alert_stereotype)
                                .append(", resulting_event_type_id=").append(resulting_event_type_id)
                                .append(", resulting_event_stereotype=").append(resulting_event_stereotype)
                                .append("]");
		return sb.toString();
	}

    @JsonProperty("alert_stereotype")
    public String getAlert_stereotype() {
        return alert_stereotype;
    }

    @JsonProperty("alert_stereotype")
    public void setAlert_stereotype(String alert_stereotype) {
        this.alert_stereotype = alert_stereotype;
    }

    @JsonProperty("resulting_event_stereotype")
    public String getResulting_event_stereotype() {
        return resulting_event_stereotype;
    }

    @JsonProperty("resulting_event_stereotype")
    public void setResulting_event_stereotype(String resulting_event_stereotype) {
        this.resulting_event_stereotype = resulting_event_stereotype;
    }

	@JsonProperty("subscribe_id")
	public Long getSubscribe_id() {
		return subscribe_id;
	}

	@JsonProperty("subscribe_id")
	public void setSubscribe_id(Long subscribe_id) {
		this.subscribe_id = subscribe_id;
	}

    /**
     * JsonIgnore on both getter and setter takes precedence over the JsonProperty name, keeping
     * alert_type_id out of both reading and writing.
     */
    @JsonIgnore
	@JsonProperty("alert_type_id")
	public Long getAlert_type_id() {
		return alert_type_id;
	}

	@JsonIgnore
	@JsonProperty("alert_type_id")
	public void setAlert_type_id(Long alert_event_type_id) {
		this.alert_type_id = alert_event_type_id;
	}

    /**
     * Same exclusion as the alert type id: resulting_event_type_id is neither written nor read.
     */
    @JsonIgnore
	@JsonProperty("resulting_event_type_id")
	public Long getResulting_event_type_id() {
		return resulting_event_type_id;
	}

	@JsonIgnore
	@JsonProperty("resulting_event_type_id")
	public void setResulting_event_type_id(Long resulting_event_type_id) {
		this.resulting_event_type_id = resulting_event_type_id;
	}

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\n(C) Copyright Example Corp.  All Rights Reserved\n\n";
}
