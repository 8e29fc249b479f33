/*
 * Serves user records by delegating to SecurityDataService: lists through get with a UserQuery,
 * one user by uid or by the session principal, and updates of a User object. singleton() lazily
 * creates one shared instance using double-checked locking. SecurityUtils uses getByUid to find
 * the caller's current role during its access checks.
 */
package com.ibm.fci.user;

import com.ibm.fci.i18n.I18nDataService;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.SecurityLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.DataServiceImpl;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.fci.rest.NotFoundException;
import com.ibm.icu.util.ULocale;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

/**
 * Concrete class extends DataServiceImpl for getting users or a specific user.
 * 
 */
public class UserDataService extends DataServiceImpl
{
    public final static String COPYRIGHT = Constants.COPYRIGHT;
    private static final ISSLogger logger = SecurityLogger.singleton();
    private static final Class<UserDataService> thisClass = UserDataService.class;
    /**
     * Volatile lets the double-checked locking in singleton() publish the new instance safely to
     * other threads.
     */
    private static volatile UserDataService singleton;

    public static UserDataService singleton()
    {
        final String methodName = "singleton";
        try
        {
            logger.traceEntry(thisClass, methodName);

            if (singleton == null)
            {
                synchronized (UserDataService.class)
                {
                    if (singleton == null)
                        singleton = new UserDataService();
                }
            }

            return singleton;
        }
        finally
        {
            logger.traceExit(thisClass, methodName);
        }
    }

    // Get Users of a specific team or all.
    @Override
    public List<IData> get(ULocale locale, Principal principal, IData query) throws InternalServerErrorException, BadRequestException
    {
        final String methodName = "get";
        try
        {
            logger.traceEntry(this, methodName);
            // Any query that is not a UserQuery, including null, is rejected as a bad request.
            if (!(query instanceof UserQuery))
                throw new BadRequestException();

            // The list starts empty and is returned unchanged when the lookup below is skipped.
            List<IData> users = new ArrayList<>();
            // Only the first uid is read. uids must be non-null, non-empty and start with a
            // non-null value, or this line or the check below throws. Example: uids ["*"] with
            // team "risk" is passed to SecurityDataService, ["*"] with no team returns empty, and
            // ["bob"] is always passed on.
            String uid = ((UserQuery) query).getUids().get(0);
            String team = ((UserQuery) query).getTeam();
            // A query for uid '*' without a team returns an empty list.
            if (!uid.equals("*") || team != null)
                users = SecurityDataService.singleton().getUsers(locale, principal, query);
            return users;
        }
        finally
        {
            logger.traceExit(this, methodName);
        }
    }

    // Get a specific user by uid.
    public User getByUid(ULocale locale, Principal principal, String uid) throws NotFoundException, InternalServerErrorException
    {
        // This method logs its trace entry and exit under the name "get", the same name as the
        // list query.
        final String methodName = "get";
        try
        {
            logger.traceEntry(this, methodName);
            // The cast assumes that SecurityDataService.getUser returns a User for a uid.
            return (User) SecurityDataService.singleton().getUser(locale, principal, uid);
        }
        finally
        {
            logger.traceExit(this, methodName);
        }
    }

    // Get user corresponding to current session
    public User get(Principal principal) throws NotFoundException, InternalServerErrorException
    {
        // use default locale
        ULocale locale = new ULocale(I18nDataService.singleton().getI18nDefaultLocale());
        // The principal's name serves as the uid, and the locale is the application default
        // because this overload takes none. Unlike the other methods, this one writes no trace
        // entries.
        String name = principal.getName();
        return (User) SecurityDataService.singleton().getUser(locale, principal, name);
    }

    @Override
    public IData update(ULocale locale, Principal principal, IData obj) throws BadRequestException, InternalServerErrorException
    {
        final String methodName = "update";
        final boolean isTraceEnabled = logger.isTraceEnabled();
        try
        {
            logger.traceEntry(this, methodName);
            if (isTraceEnabled)
            {
                logger.trace(this, methodName, "locale=" + locale);
                logger.trace(this, methodName, "principal=" + principal);
                logger.trace(this, methodName, "obj=" + obj);
            }

            // Only User instances are accepted; null or any other type is refused before reaching
            // SecurityDataService.
            if ((obj == null) || !(obj instanceof User))
                throw new BadRequestException();

            // The result is whatever SecurityDataService returns for the update, passed back
            // unchanged.
            IData result = SecurityDataService.singleton().update(locale, principal, obj);
            if (isTraceEnabled)
                logger.trace(this, methodName, "result=" + result);
            return result;
        }
        finally
        {
            logger.traceExit(this, methodName);
        }
    }
}
