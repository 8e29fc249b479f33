/*
 * Static helpers that read the caller's identity and decide whether it may access a resource.
 * checkAuth and checkWriteAccess each load the authorization entries for a resource type and id
 * through AuthorizationDataService, then fetch the caller's User through UserDataService.getByUid
 * to learn their current role. They return normally when an entry matches and otherwise throw
 * ForbiddenException. NotFound, BadRequest and InternalServerError failures from those lookups are
 * rethrown wrapped in InternalServerErrorException. IdentityType holds the codes "U" and "R",
 * which are compared against Authorization.getIdentityType() to tell user entries from role
 * entries.
 */
package com.ibm.fci.user;

import com.ibm.fci.authorization.Authorization;
import com.ibm.fci.authorization.AuthorizationDataService;
import com.ibm.fci.authorization.AuthorizationQuery;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.SecurityLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.ForbiddenException;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.fci.rest.NotFoundException;
import com.ibm.icu.util.ULocale;

import java.security.Principal;
import java.util.List;

import javax.ws.rs.core.SecurityContext;

/**
 * 
 * Static Utilities class for authorization data service.
 * 
 */
public class SecurityUtils
{
    public final static String COPYRIGHT = Constants.COPYRIGHT;
    private static final ISSLogger logger = SecurityLogger.singleton();
    /**
     * Enum type for identity
     */
    public enum IdentityType
    {
        /**
         * The string code, not the constant name, is what the checks compare, and toString returns
         * that same code.
         */
        U("U"), // User
        R("R"); // Role

        private String type;

        IdentityType(String type)
        {
            this.type = type;
        }

        @Override
        public String toString()
        {
            return type;
        }
    }

    /**
     * Returns null when no security context or no user principal is given.
     */
    public static String getUserId(SecurityContext securityContext)
    {
        // Both a missing context and a context without a principal give null, so callers must
        // handle null rather than an exception.
        if (securityContext == null || securityContext.getUserPrincipal() == null)
            return null;
        return securityContext.getUserPrincipal().getName();
    }

    /**
     * Check if it is user level authorization
     * 
     * @param auth
     *            authorization
     * @return true if is user level authorization
     */
    public static boolean isUser(Authorization auth)
    {
        // A null authorization or an identity type other than exactly "U" gives false; the
        // comparison is case-sensitive.
        return ((auth != null) && IdentityType.U.type.equals(auth.getIdentityType()));
    }

    /**
     * Check if it is role level authorization
     * 
     * @param auth
     *            authorization
     * @return true if is role level authorization
     */
    public static boolean isRole(Authorization auth)
    {
        return ((auth != null) && IdentityType.R.type.equals(auth.getIdentityType()));
    }

    /**
     * Check if the user's current role has authorization to access the resource.
     *
     * @param locale
     * locale
     * @param principal
     * principal
     * @param resourceType
     * resourceType
     * @param resourceId
     * resourceId
     * @throws ForbiddenException
     */
    public static void checkAuth(ULocale locale, Principal principal, String resourceType, int resourceId) throws ForbiddenException,
            InternalServerErrorException
    {
        final String methodName = "checkAuth";
        final boolean isTraceEnabled = logger.isTraceEnabled();
        try
        {
            logger.traceEntry(SecurityUtils.class, methodName);
            // principal must be non-null. A principal whose name is null is refused as Forbidden
            // before any lookup is made.
            String uname = principal.getName();
            if (uname == null)
            {
                throw new ForbiddenException("No user found attached to this request.");
            }

            AuthorizationQuery authQuery = new AuthorizationQuery();
            authQuery.setResourceType(resourceType);
            authQuery.setResourceId(resourceId);
            try
            {
                // The ForbiddenException thrown just below is not one of the caught types, so it
                // reaches the caller unwrapped.
                List<IData> auths = AuthorizationDataService.singleton().get(locale, principal, authQuery);
                if (auths.isEmpty())
                {
                    throw new ForbiddenException("No permissions have been set for " + resourceType + " - " + resourceId);
                }

                // The caller's stored current role, not every role they may hold, is what gets
                // matched against role entries.
                User user = UserDataService.singleton().getByUid(locale, principal, uname);
                String currentRole = user.getCurrentRole();

                // Only role entries are checked in this loop; a user entry naming the caller does
                // not grant access. Example: current role "analyst" with entries [U:alice,
                // R:analyst] returns on the second entry, while [U:alice] alone falls through to
                // Forbidden.
                for (IData idata : auths)
                {
                    // Each element returned for an AuthorizationQuery is cast to Authorization, so
                    // any other element type would fail here with ClassCastException.
                    Authorization auth = (Authorization) idata;
                    // Entries without an identity can never match, so they are skipped rather than
                    // compared against null.
                    if (auth.getIdentity() == null)
                    {
                        if (isTraceEnabled)
                            logger.trace(SecurityUtils.class, methodName, "Not defined identify for " + auth);
                        continue;
                    }

                    // only role level authorizations are checked here
                    if (IdentityType.R.type.equals(auth.getIdentityType()) && auth.getIdentity().equals(currentRole))
                        return;
                }
            }
            catch (NotFoundException e)
            {
                throw new InternalServerErrorException(e);
            }
            catch (BadRequestException e)
            {
                throw new InternalServerErrorException(e);
            }
            catch (InternalServerErrorException e)
            {
                // An InternalServerErrorException is wrapped again, so the original becomes the
                // cause of a new one.
                throw new InternalServerErrorException(e);
            }

            // Reached only when no role entry matched the caller's current role.
            throw new ForbiddenException("User or Role/s not authorized for this resource.");
        }
        finally
        {
            logger.traceExit(SecurityUtils.class, methodName);
        }
    }

    /**
     * Check if the user has authorization to write to resource.
     *
     * @param locale
     * locale
     * @param principal
     * principal
     * @param resourceType
     * resourceType
     * @param resourceId
     * resourceId
     * @throws ForbiddenException
     */
    public static void checkWriteAccess(ULocale locale, Principal principal, String resourceType, int resourceId) throws ForbiddenException,
            InternalServerErrorException
    {
        final String methodName = "checkWriteAccess";
        try
        {
            logger.traceEntry(SecurityUtils.class, methodName);
            String uname = principal.getName();
            if (uname == null)
            {
                throw new ForbiddenException("No user found attached to this request.");
            }

            AuthorizationQuery authQuery = new AuthorizationQuery();
            authQuery.setResourceType(resourceType);
            authQuery.setResourceId(resourceId);
            try
            {
                List<IData> auths = AuthorizationDataService.singleton().get(locale, principal, authQuery);
                if (auths.isEmpty())
                {
                    throw new ForbiddenException("No permissions have been set for " + resourceType + " - " + resourceId);
                }

                User user = UserDataService.singleton().getByUid(locale, principal, uname);
                String currentRole = user.getCurrentRole();

                for (IData idata : auths)
                {
                    Authorization auth = (Authorization) idata;
                    if (auth.getIdentity() == null)
                    {
                        logger.trace(SecurityUtils.class, methodName, "Not defined identify for " + auth);
                        continue;
                    }

                    // A user entry grants write access when its identity equals the caller's name
                    // and its write flag is set. Example: entry U:bob with write access lets bob
                    // write, whatever his role.
                    if (IdentityType.U.type.equals(auth.getIdentityType()) && uname.equals(auth.getIdentity()) && auth.getWriteAccess())
                        return;

                    // A role entry grants write access in the same way when it names the caller's
                    // current role. An entry that matches the caller but has no write flag does
                    // not end the loop, so later entries are still checked.
                    if (IdentityType.R.type.equals(auth.getIdentityType()) && auth.getIdentity().equals(currentRole) && auth.getWriteAccess())
                        return;
                }
            }
            catch (NotFoundException e)
            {
                throw new InternalServerErrorException(e);
            }
            catch (BadRequestException e)
            {
                throw new InternalServerErrorException(e);
            }
            catch (InternalServerErrorException e)
            {
                throw new InternalServerErrorException(e);
            }

            // Reached when no user or role entry that matches the caller carries write access.
            throw new ForbiddenException("User or Group/s not authorized to write access on the resource.");
        }
        finally
        {
            logger.traceExit(SecurityUtils.class, methodName);
        }
    }
}
