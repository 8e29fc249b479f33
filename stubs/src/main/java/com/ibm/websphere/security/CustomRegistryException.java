// Stand-in for the maker's application server security API (com.ibm.websphere.security): thrown when the user registry could not be read.
package com.ibm.websphere.security;

public class CustomRegistryException extends Exception {

    private static final long serialVersionUID = 1L;

    public CustomRegistryException(String message) {
        super(message);
    }

    public CustomRegistryException(String message, Throwable cause) {
        super(message, cause);
    }
}
