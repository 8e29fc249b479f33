// Stand-in for the maker's application server security API (com.ibm.websphere.security): thrown when a security function is not available.
package com.ibm.websphere.security;

public class NotImplementedException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotImplementedException(String message) {
        super(message);
    }

    public NotImplementedException(String message, Throwable cause) {
        super(message, cause);
    }
}
