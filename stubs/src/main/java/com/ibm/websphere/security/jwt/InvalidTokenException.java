// Stand-in for the maker's application server JWT API (com.ibm.websphere.security.jwt): thrown when
// a JWT is missing, malformed, badly signed, from another issuer or expired.
package com.ibm.websphere.security.jwt;

public class InvalidTokenException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidTokenException(String message) {
        super(message);
    }

    public InvalidTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
