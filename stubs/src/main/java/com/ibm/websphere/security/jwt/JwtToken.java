// Stand-in for the maker's application server JWT API (com.ibm.websphere.security.jwt.JwtToken): a token that
// a JwtConsumer has checked.
package com.ibm.websphere.security.jwt;

public class JwtToken {

    private final Claims claims;

    JwtToken(Claims claims) {
        this.claims = claims;
    }

    public Claims getClaims() {
        return claims;
    }
}
