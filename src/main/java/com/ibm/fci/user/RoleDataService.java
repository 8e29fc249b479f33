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
 * Role data service
 */
public class RoleDataService extends DataServiceImpl
{
  /** copyright statement */
  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Examplesoft\n\nExamplesoft Compliance Suite PID 5900-A0H\n\nExamplesoft Compliance Suite, Private PID 5737-E41\n\n(C) Copyright Examplesoft Ltd. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExamplesoft Ltd.\n\n";

  /** singleton logger */
  private static final ISSLogger logger = SecurityLogger.singleton();

  /** class reference for this class */
  private static final Class<RoleDataService> thisClass = RoleDataService.class;

  /** singleton instance */
  private static volatile RoleDataService singleton = null;

  /**
   * Get the singleton instance.
   * 
   * @return the singleton instance
   */
  public static RoleDataService singleton()
  {
    final String methodName = "singleton"; //$NON-NLS-1$
    // Double-checked locking: only the first callers take the class lock, and the volatile field
    // lets the unlocked check see a fully built instance.
    try
    {
      logger.traceEntry(thisClass, methodName);

      // check for uninitialized singleton
      if (singleton == null)
      {
        // synchronize on the class
        synchronized (RoleDataService.class)
        {
          // check for uninitialized singleton
          if (singleton == null)
          {
            // initialize the singleton
            singleton = new RoleDataService();
          }
        }
      }

      // return the singleton
      return singleton;
    }
    finally
    {
      logger.traceExit(thisClass, methodName);
    }
  }

  /**
   * Get all roles.
   */
  @Override
  public List<IData> get(ULocale locale, Principal user) throws BadRequestException, ForbiddenException, InternalServerErrorException
  {
    final String methodName = "get"; //$NON-NLS-1$
    try
    {
      logger.traceEntry(this, methodName);

      // get roles from the security data service
      return SecurityDataService.singleton().getRoles();
    }
    catch (Exception e)
    {
      // There is no separate BadRequestException branch, so any exception from getRoles, of
      // whatever type, reaches the caller as an InternalServerErrorException.
      throw new InternalServerErrorException(e);
    }
    finally
    {
      // Runs on both the return and the thrown path, so each traced entry has a matching exit.
      logger.traceExit(this, methodName);
    }
  }
}
