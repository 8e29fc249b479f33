// Stand-in for the maker's application server security API (com.ibm.websphere.security): thrown when a user or group is not in the user registry.
package com.ibm.websphere.security;

public class EntryNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public EntryNotFoundException(String message) {
        super(message);
    }

    public EntryNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
