/*
 * A servlet filter that lets a request through only when its x-access-token header holds a JWT
 * accepted by the consumer configuration named defaultJWTConsumer. doFilter reads the header
 * through getJwtToken and has the consumer parse the token. It takes the user from the id claim
 * and the roles from the roles claim, then passes a JwtRequestWrapper down the chain so later code
 * sees that user and those roles. Otherwise it answers 401 and the chain does not run.
 */
package com.ibm.fci.filters;

import com.ibm.websphere.security.jwt.Claims;
import com.ibm.websphere.security.jwt.InvalidConsumerException;
import com.ibm.websphere.security.jwt.InvalidTokenException;
import com.ibm.websphere.security.jwt.JwtConsumer;
import com.ibm.websphere.security.jwt.JwtToken;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class AuthenticationFilter implements Filter {

    private final static String HEADER_X_ACCESS_TOKEN = "x-access-token";
    private final static String JWT_CONSUMER_ID = "defaultJWTConsumer";
    private final static String JWT_ROLES = "roles";
    private final static String JWT_ID = "id";
    static final Logger logger = Logger.getLogger(AuthenticationFilter.class);

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp,
            FilterChain chain) throws IOException, ServletException {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering Authentication Filter");
        }
        // This becomes true only when an id claim is present, so a token that parses but has no id
        // still gets a 401.
        boolean authenticated = false;
        String jwtTokenEncoded = getJwtToken(req);
        String user = null;
        // Roles start empty, so a token without a roles claim yields a user who is in no role.
        List<String> roles = new ArrayList<>();
        
        try {
            // The consumer is looked up on each request; an unknown configuration id throws
            // InvalidConsumerException, which is caught below.
            JwtConsumer jwtConsumer = JwtConsumer.create(JWT_CONSUMER_ID);
            JwtToken jwtToken = jwtConsumer.createJwt(jwtTokenEncoded);
            Claims claims = jwtToken.getClaims();
            Object rolesClaim = claims.getAllClaims().get(JWT_ROLES);
            if (rolesClaim != null) {
                // The claim is treated as a List of role names, and its elements are copied into
                // the local list.
                roles.addAll((List<String>) rolesClaim);
            }
            Object idClaim = claims.getAllClaims().get(JWT_ID);
            // toString also turns a numeric id claim into text.
            user = idClaim == null ? null : idClaim.toString();
            authenticated = user != null;
            if (logger.isDebugEnabled()) {
                logger.debug("User: " + user);
                logger.debug("Roles: " + roles);
            }
        } catch (InvalidTokenException | InvalidConsumerException e) {
            // The failure is logged and authenticated stays false, so the request ends in the 401
            // branch below.
            logger.error("Invalid JWT Token", e);
        }

        if (authenticated) {
            // Downstream filters and resources see the wrapper rather than the original request,
            // and so the token's user and roles.
            chain.doFilter(new JwtRequestWrapper(user, roles, (HttpServletRequest)req), resp);
        } else {
            HttpServletResponse response = (HttpServletResponse) resp;
            // The chain is not called, so nothing downstream handles the request.
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Exiting Authentication Filter");
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    private String getJwtToken(ServletRequest req) {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering getJwtToken");
        }
        HttpServletRequest  httpRequest = (HttpServletRequest)req;
        String result = httpRequest.getHeader(HEADER_X_ACCESS_TOKEN);
        if (logger.isDebugEnabled()) {
            // Only the presence of the token is logged, never its value.
            logger.debug("Token present: " + (result != null));
            logger.debug("Exiting getJwtToken");
        }
        return result;
    }

    /**
     * Only the principal and role checks are overridden; every other request method goes to the
     * wrapped request.
     */
    private class JwtRequestWrapper extends HttpServletRequestWrapper {
        String user;
        List<String> roles = null;
        HttpServletRequest realRequest;

        public JwtRequestWrapper(String user, List<String> roles, HttpServletRequest request) {
            super(request);
            this.user = user;
            this.roles = roles;
            realRequest = request;
            if (this.roles == null) {
                this.roles = new ArrayList<String>();
            }
        }

        @Override
        public boolean isUserInRole(String role) {
            if (roles == null) {
                return realRequest.isUserInRole(role);
            }
            // The match is exact and case-sensitive, so "Admin" does not match a token role
            // "admin".
            return roles.contains(role);
        }

        @Override
        public Principal getUserPrincipal() {
            if (this.user == null) {
                return realRequest.getUserPrincipal();
            }
            // Each call builds a new Principal whose getName returns the token's id. It does not
            // override equals, so two returned principals never compare equal.
            return new Principal() {
               @Override
               public String getName() {
                    return user;
               }               
            };
        }
    }

}
