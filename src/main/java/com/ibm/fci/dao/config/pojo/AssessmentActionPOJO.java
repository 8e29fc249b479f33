package com.ibm.fci.dao.config.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * An action to run for the results of a fraud assessment context that have a given fraud assessment
 * value (CFCONFIG.ASSESSMENT_ACTION): its type is an assessment action type stereotype, whose
 * handlers (CFCONFIG.ASSESSMENT_ACTION_HANDLER) run it with the action's values.
 */
public class AssessmentActionPOJO {

	private String context;
	private String value;
	private String type;
	private List<AssessmentActionValue> values;

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	/**
	 * Stereotype of the fraud assessment value the action runs for.
	 */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Never null.
	 */
	public List<AssessmentActionValue> getValues() {
		if (values == null) {
			values = new ArrayList<AssessmentActionValue>();
		}
		return values;
	}

	public void setValues(List<AssessmentActionValue> values) {
		this.values = values;
	}

	@Override
	public String toString() {
		return "AssessmentActionPOJO [context=" + context + ", value=" + value + ", type=" + type + ", values=" + values + "]";
	}
}
