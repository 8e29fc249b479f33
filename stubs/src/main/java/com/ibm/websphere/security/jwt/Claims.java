// Stand-in for the maker's application server JWT API (com.ibm.websphere.security.jwt.Claims): the claims of
// a checked token as JSON values (strings, numbers, lists, maps).
package com.ibm.websphere.security.jwt;

import java.util.Collections;
import java.util.Map;

public class Claims {

    private final Map<String, Object> claims;

    Claims(Map<String, Object> claims) {
        this.claims = Collections.unmodifiableMap(claims);
    }

    public Map<String, Object> getAllClaims() {
        return claims;
    }

    /** The "exp" claim in seconds since the epoch, 0 when the token has none. */
    public long getExpiration() {
        Object exp = claims.get("exp");
        return exp instanceof Number ? ((Number) exp).longValue() : 0L;
    }
}
