/*
 * Sort request of a network search, deserialized from the "field" and "direction" JSON keys. Both
 * stay null when the request leaves them out.
 */
package com.ibm.fci.dao.networksearch.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.fci.dao.common.pojo.Direction;

/**
 * Sort order of network search results: the field and its direction.
 */
public class OrderPOJO {

	private String field;

	private Direction direction;

	@JsonProperty("field")
	public String getField() {
		return field;
	}

	@JsonProperty("field")
	public void setField(String field) {
		this.field = field;
	}

	@JsonProperty("direction")
	public Direction getDirection() {
		return direction;
	}

	@JsonProperty("direction")
	public void setDirection(Direction direction) {
		this.direction = direction;
	}
}
