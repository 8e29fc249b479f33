/*
 * Servlet filter that authenticates each request from a JWT in the x-access-token header, checked
 * by the server's JWT consumer configured as "defaultJWTConsumer". The token's id claim becomes
 * the user and its roles claim the role list. When a user is found, the request goes down the
 * chain wrapped so that getUserPrincipal and isUserInRole answer from the token, and an
 * AUDIT_REST_SEARCH_CALL message follows. Otherwise an AUDIT_REST_AUTH_FAIL message is sent and
 * the client gets 401 without the chain running. init and destroy do nothing.
 */
package com.ibm.fci.sec.audit.filters;

import com.ibm.fci.sec.auditsystem.AuditSystem;
import com.ibm.websphere.security.jwt.Claims;
import com.ibm.websphere.security.jwt.InvalidConsumerException;
import com.ibm.websphere.security.jwt.InvalidTokenException;
import com.ibm.websphere.security.jwt.JwtConsumer;
import com.ibm.websphere.security.jwt.JwtToken;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class AuthenticationFilter implements Filter {
    private static final String HEADER_X_ACCESS_TOKEN = "x-access-token";
    private static final String JWT_CONSUMER_ID = "defaultJWTConsumer";
    private static final String JWT_ROLES = "roles";
    private static final String JWT_ID = "id";
    private static final String CLS = AuthenticationFilter.class.getName();
    private static final Logger logger = Logger.getLogger(AuthenticationFilter.class.getPackage().getName());

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException {
        String methodName = "postAuditRecord";
        logger.entering(CLS, methodName, new Object[0]);
        boolean authenticated = false;
        String jwtTokenEncoded = getJwtToken(req);
        List<String> roles = new ArrayList<String>();
        String user = null;

        try {
            // Looks up the named consumer configuration; createJwt then parses and validates the
            // token against it, throwing InvalidTokenException when it does not pass.
            JwtConsumer jwtConsumer = JwtConsumer.create(JWT_CONSUMER_ID);
            JwtToken jwtToken = jwtConsumer.createJwt(jwtTokenEncoded);
            Claims claims = jwtToken.getClaims();
            roles.addAll(getRolesFromClaims(claims));
            user = getUserFromClaims(claims);
            // Reached only when the consumer and the token succeed; a token without an id claim, or
            // either caught exception, leaves this false, and the request is rejected with 401.
            authenticated = user != null;
        } catch (InvalidConsumerException e) {
            e.printStackTrace();
        } catch (InvalidTokenException e) {
            e.printStackTrace();
        }

        if (authenticated) {
            // The audit message is sent only after all downstream processing has returned.
            chain.doFilter(new JwtRequestWrapper(user, roles, (HttpServletRequest) req), resp);
            AuditSystem.sendMsgKafka(AuditSystemEnum.AUDIT_REST_SEARCH_CALL, (HttpServletResponse) resp, null, null,
                    user);
        } else {
            HttpServletResponse response = (HttpServletResponse) resp;
            // user is always null in this branch, because authenticated is true exactly when user
            // was set.
            AuditSystem.sendMsgKafka(AuditSystemEnum.AUDIT_REST_AUTH_FAIL, response, null, null, user);
            // The chain is never called here, so nothing downstream sees a rejected request.
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }

        logger.exiting(CLS, methodName);
    }

    private String getUserFromClaims(Claims claims) {
        String methodName = "getUserFromClaims";
        logger.entering(CLS, methodName, new Object[0]);
        // A token without an id claim gives null.
        Object id = claims.getAllClaims().get(JWT_ID);
        // toString lets a numeric id claim such as 42 become the user "42".
        String user = id == null ? null : id.toString();
        logger.exiting(CLS, methodName, user);
        return user;
    }

    private List<String> getRolesFromClaims(Claims claims) {
        String methodName = "getRolesFromClaims";
        logger.entering(CLS, methodName, new Object[0]);
        List<String> roles = (List<String>) claims.getAllClaims().get(JWT_ROLES);
        // A missing roles claim gives an empty list, so a token with only an id still
        // authenticates, but with no roles.
        if (roles == null) {
            roles = new ArrayList<String>();
        }
        logger.exiting(CLS, methodName, roles);
        return roles;
    }

    @Override
    public void init(FilterConfig arg0) throws ServletException {

    }

    private String getJwtToken(ServletRequest req) {
        String methodName = "getJwtToken";
        logger.entering(CLS, methodName, new Object[0]);
        HttpServletRequest httpRequest = (HttpServletRequest) req;
        // getHeader returns null when the header is absent.
        String result = httpRequest.getHeader(HEADER_X_ACCESS_TOKEN);
        logger.exiting(CLS, methodName, result);
        return result;
    }

    /**
     * Presents the token's identity as the request's identity to everything after this filter.
     */
    private class JwtRequestWrapper extends HttpServletRequestWrapper {
        String user;
        List<String> roles = null;
        HttpServletRequest realRequest;

        public JwtRequestWrapper(String user, List<String> roles, HttpServletRequest request) {
            super(request);
            this.user = user;
            this.roles = roles;
            this.realRequest = request;
            // A null list becomes empty, so roles is never null after construction and
            // isUserInRole then answers false for every role.
            if (this.roles == null) {
                this.roles = new ArrayList<String>();
            }
        }

        @Override
        public boolean isUserInRole(String role) {
            if (roles == null) {
                return realRequest.isUserInRole(role);
            }
            // Exact, case-sensitive match against the token's role strings.
            return roles.contains(role);
        }

        @Override
        public Principal getUserPrincipal() {
            if (user == null) {
                return realRequest.getUserPrincipal();
            }
            // A principal whose name is the token's id claim value.
            return new Principal() {
                @Override
                public String getName() {
                    return user;
                }
            };
        }
    }
}
