// Stand-in for the maker's application server JWT API (com.ibm.websphere.security.jwt): thrown when
// the JWT consumer is not configured or its configuration cannot be read.
package com.ibm.websphere.security.jwt;

public class InvalidConsumerException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidConsumerException(String message) {
        super(message);
    }

    public InvalidConsumerException(String message, Throwable cause) {
        super(message, cause);
    }
}
