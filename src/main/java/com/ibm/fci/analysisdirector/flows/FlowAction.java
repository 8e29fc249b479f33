package com.ibm.fci.analysisdirector.flows;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFException;
import com.ibm.fci.analysisdirector.FlowContext;

/**
 * One step of a flow of the analysis director. A step works on the flow's context and throws
 * CFException when the flow must stop.
 *
 * @param <T> the context of the flow
 */
public abstract class FlowAction<T extends FlowContext> {

	/**
	 * Runs the step on the context.
	 */
	public abstract void run(T ctx) throws CFException;

	/**
	 * The JSON of an object, as a step sends it on a queue; null fields are left out.
	 */
	protected String toString(Object o) throws Exception {
		ObjectMapper om = new ObjectMapper();
		om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		return om.writeValueAsString(o);
	}
}
