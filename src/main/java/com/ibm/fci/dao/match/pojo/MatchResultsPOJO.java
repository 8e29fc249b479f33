package com.ibm.fci.dao.match.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Result of matching two objects: the match score and whether it reaches the configured
 * threshold.
 */
public class MatchResultsPOJO {

	private int score;

	private boolean result;

	@JsonProperty("score")
	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	@JsonProperty("match")
	public boolean isMatch() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}
}
