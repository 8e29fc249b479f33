package com.ibm.fci.analysisdirector;

import com.ibm.fci.analysis.message.InteractiveAcknowledgement;

/**
 * Abstract class that provides generic attributes for the concrete flow context java bean.
 *
 */
public abstract class FlowContext {

	/**
	 * Enum for the work flow state
	 */
	static public enum State {SUCCESS, PARTIAL_SUCCESS, FAILURE};

	/**
	 * The request receiver sets the endpoint, conversation id and acknowledgement only for
	 * interactive requests; otherwise they stay null.
	 */
	private String responseEndpoint;
	private String conversationId;
	private InteractiveAcknowledgement interactiveAck;
	/**
	 * Null until set. The receivers set SUCCESS before running a flow and act only on FAILURE.
	 */
	private State errorState;
	/**
	 * Passed unchanged to the error message's CFException property; null means the property is
	 * left out.
	 */
	private String errorReason;

	/**
	 * Returns the response endpoint for the incoming message.
	 * @return
	 */
	public String getResponseEndpoint() {
		return responseEndpoint;
	}
	/**
	 * Sets the response endpoint for the incoming message.
	 * @param responseEndpoint
	 */
	public void setResponseEndpoint(String responseEndpoint) {
		this.responseEndpoint = responseEndpoint;
	}

	/**
	 * Returns the conversation id from the incoming message.
	 * @return
	 */
	public String getConversationId() {
		return conversationId;
	}
	/**
	 * Set the conversation id from the incoming message.
	 * @param conversationId
	 */
	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	/**
	 * Returns the interactive acknowledgement
	 * @return
	 */
	public InteractiveAcknowledgement getInteractiveAck() {
		return interactiveAck;
	}
	/**
	 * Sets the interactive acknowledgement.
	 * @param interactiveAck
	 */
	public void setInteractiveAck(InteractiveAcknowledgement interactiveAck) {
		this.interactiveAck = interactiveAck;
	}

	/**
	 * Returns the error state
	 * @return
	 */
	public State getErrorState() {
		return errorState;
	}
	/**
	 * Sets the error state
	 * @param errorState
	 */
	public void setErrorState(State errorState) {
		this.errorState = errorState;
	}

	/**
	 * Returns the error reason.
	 * @return
	 */
	public String getErrorReason() {
		return errorReason;
	}
	/**
	 * Sets the error reason.
	 * @param errorReason
	 */
	public void setErrorReason(String errorReason) {
		this.errorReason = errorReason;
	}
}
