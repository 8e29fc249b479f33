/*
 * Base checked exception that keeps a mutable list of RestMessage entries beside Exception's
 * message and cause. Constructors fill the list through addMessage or setMessages, and callers can
 * append more later with either addMessage overload. Each accessor and add method recreates the
 * list when it is null, so the field can be replaced without breaking later calls. toString
 * prefers the standard Throwable form and uses the first entry's i18n text only when there is no
 * cause and no message.
 */
package com.ibm.fci.exceptions;

import com.ibm.fci.rest.RestMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Base exception that can carry a list of RestMessage objects.
 *
 */
public class ISSException extends Exception {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n"
			+ "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
		    + "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" 
		    + "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" 
		    + "US Government Users Restricted Rights - Use, duplication or\n" 
		    + "disclosure restricted by GSA ADP Schedule Contract with\n" 
		    + "IBM Corp.\n\n";

	private static final long serialVersionUID = 5659972984255070769L;

	public ISSException(){
        super();
    }

    public ISSException(String message){
        super(message);
    }

    public ISSException(Throwable cause){
        super(cause);
    }

    public ISSException(String message, Throwable cause){
        super(message, cause);
    }

    /**
     * Passing a cause also sets the detail message to the cause's toString when the cause is
     * non-null, so toString then takes the standard branch even though messages exist.
     */
    public ISSException(Throwable cause, RestMessage message){
        super(cause);
        addMessage(message);
    }

    public ISSException(Throwable cause, List<RestMessage> messages){
        super(cause);
        setMessages(messages);
    }

    public ISSException(RestMessage message){
        addMessage(message);
    }

    public ISSException(List<RestMessage> messages){
        setMessages(messages);
    }

    /**
     * Initialised at declaration, so the list exists before any constructor body calls addMessage
     * or setMessages; setMessages relies on that when it clears on null.
     */
    protected List<RestMessage> messages = new ArrayList<RestMessage>();
    public List<RestMessage> getMessages() {
        if (messages == null) {
            messages = new ArrayList<RestMessage>();
        }
        return messages;
    }
    public void addMessage(RestMessage message) {
        if (messages == null) {
            messages = new ArrayList<RestMessage>();
        }
        messages.add(message);
    }
    /**
     * Builds a RestMessage by setting its three fields directly from the arguments, then appends
     * it.
     */
    public void addMessage(String messageId, String messageText, String i18nMessageText) {
        if (messages == null) {
            messages = new ArrayList<RestMessage>();
        }
        RestMessage rm = new RestMessage();
        rm.messageId = messageId;
        rm.messageText = messageText;
        rm.i18nMessageText = i18nMessageText;
        messages.add(rm);
    }
    /**
     * A non-null list is stored by reference, so the caller's later changes show in this
     * exception; null empties the current list instead of storing null.
     */
    public void setMessages(List<RestMessage> messages) {
        if (messages != null)
            this.messages = messages;
        else
            this.messages.clear();
    }

    public String toString() {
        // Example: new ISSException(restMessage) has neither cause nor message, so toString
        // returns that entry's i18nMessageText rather than the class name.
        if (this.getCause() == null && this.getMessage() == null && this.getLocalizedMessage() == null) {
            if (this.messages != null && !this.messages.isEmpty())
                return this.messages.get(0).i18nMessageText;
            else
                return this.getClass().getName();
        } else {
            return super.toString();
        }
    }
}
