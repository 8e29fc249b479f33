/*
 * Sort direction whose JSON form is the short code ASC or DESC, read back through fromValue.
 */
package com.ibm.fci.dao.common.pojo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum Direction {
	ASCENDING("ASC"), DESCENDING("DESC");
	private String direction;
	
	private Direction(String direction) {
		this.direction = direction;
	}
	
	@JsonValue
	public String getDirection() {
		return this.direction;
	}
	
	@JsonCreator
	public static Direction fromValue(String value) {
        // Matching is exact and case-sensitive, so "asc", "ASCENDING" or null all throw
        // IllegalArgumentException.
        for (Direction dir : Direction.values()) {
			if (dir.direction.equals(value)) {
				return dir;
			}
		}
        throw new IllegalArgumentException(value);
	}
}
