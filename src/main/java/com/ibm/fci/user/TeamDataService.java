/*
 * Returns the list of all teams through the DataServiceImpl get contract by delegating to
 * SecurityDataService.getTeams. singleton() lazily creates one shared instance using
 * double-checked locking on a volatile field.
 */
package com.ibm.fci.user;

import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.SecurityLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.DataServiceImpl;
import com.ibm.fci.rest.ForbiddenException;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.icu.util.ULocale;

import java.security.Principal;
import java.util.List;

/**
 * Concrete class extends DataServiceImpl for getting all teams.
 * 
 */
public class TeamDataService extends DataServiceImpl
{
    public final static String COPYRIGHT = Constants.COPYRIGHT;
    private static final ISSLogger logger = SecurityLogger.singleton();
    private static final Class<TeamDataService> thisClass = TeamDataService.class;
    /**
     * Volatile makes the double-checked locking in singleton() publish a fully constructed
     * instance to other threads.
     */
    private static volatile TeamDataService singleton;

    public static TeamDataService singleton()
    {
        final String methodName = "singleton";
        try
        {
            logger.traceEntry(thisClass, methodName);

            if (singleton == null)
            {
                synchronized (TeamDataService.class)
                {
                    // The check is repeated under the lock so that two racing callers cannot both
                    // create an instance.
                    if (singleton == null)
                        singleton = new TeamDataService();
                }
            }

            return singleton;
        }
        finally
        {
            logger.traceExit(thisClass, methodName);
        }
    }

    // Get All Teams
    @Override
    public List<IData> get(ULocale locale, Principal principal) throws BadRequestException, ForbiddenException, InternalServerErrorException
    {
        final String methodName = "get";
        try
        {
            logger.traceEntry(this, methodName);
            return SecurityDataService.singleton().getTeams(locale, principal);
        }
        catch (Exception excp)
        {
            // Any exception from getTeams, including BadRequestException and ForbiddenException,
            // is wrapped here, so callers only ever receive InternalServerErrorException even
            // though the other two are declared.
            throw new InternalServerErrorException(excp);
        }
        finally
        {
            logger.traceExit(this, methodName);
        }
    }
}
