package com.ibm.fci.user;

import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.SecurityLogger;
import com.ibm.fci.rest.BadRequestException;
import com.ibm.fci.rest.DataServiceImpl;
import com.ibm.fci.rest.IData;
import com.ibm.fci.rest.InternalServerErrorException;
import com.ibm.icu.util.ULocale;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

/**
 * Group data service
 */
public class GroupDataService extends DataServiceImpl
{
  /** copyright statement */
  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Examplesoft\n\nExamplesoft Compliance Suite PID 5900-A0H\n\nExamplesoft Compliance Suite, Private PID 5737-E41\n\n(C) Copyright Examplesoft Ltd. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExamplesoft Ltd.\n\n";

  /** singleton logger */
  private static final ISSLogger logger = SecurityLogger.singleton();

  /** class reference for this class */
  private static final Class<GroupDataService> thisClass = GroupDataService.class;

  /** singleton instance */
  private static volatile GroupDataService singleton = null;

  /**
   * Get the singleton instance.
   * 
   * @return the singleton instance
   */
  public static GroupDataService singleton()
  {
    final String methodName = "singleton"; //$NON-NLS-1$
    // Double-checked locking: the outer null test skips the lock once the instance exists, and the
    // volatile field lets other threads see a fully built instance.
    try
    {
      logger.traceEntry(thisClass, methodName);

      // check for uninitialized singleton
      if (singleton == null)
      {
        // synchronize on the class
        synchronized (GroupDataService.class)
        {
          // check for uninitialized singleton
          if (singleton == null)
          {
            // initialize the singleton
            singleton = new GroupDataService();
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
   * Get groups for the specified query parameter.
   * <p>
   * Note that only a {@link Group} query parameter is supported.
   */
  @Override
  public List<IData> get(ULocale locale, Principal user, IData queryParam) throws BadRequestException, InternalServerErrorException
  {
    final String methodName = "get"; //$NON-NLS-1$
    try
    {
      logger.traceEntry(this, methodName);

      // validate the input queryParam
      if (!(queryParam instanceof Group))
        throw new BadRequestException();

      // create results list; no groups are added
      List<IData> groups = new ArrayList<IData>();

      // A valid Group query always yields an empty, mutable list. A null or non-Group parameter
      // fails the instanceof test and is rejected as a bad request.
      return groups;
    }
    catch (BadRequestException e)
    {
      // Rethrown unchanged so the generic handler below does not turn a bad request into an
      // internal server error.
      throw e;
    }
    catch (Exception e)
    {
      // Any other failure is wrapped, so callers see only the declared exception types.
      throw new InternalServerErrorException(e);
    }
    finally
    {
      logger.traceExit(this, methodName);
    }
  }
}
