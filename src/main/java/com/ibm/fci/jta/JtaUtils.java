package com.ibm.fci.jta;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * This utility class provides methods for processing transactions using the JEE
 * {@linkplain UserTransaction} object.
 *
 */
public class JtaUtils {

  /**
   * Identifies the conditions under which this software may be used.
   */
  public static final String COPYRIGHT =
      "\n\n" +
          "Licensed Materials - Property of Example Corp\n" +
          "\n" +
          "Example Corp Financial Crimes Insight with Watson PID 5900-A0H\n" +
          "\n" +
          "Example Corp Financial Crimes Insight with Watson, Private PID 5737-E41\n" +
          "\n" +
          "(C) Copyright Example Corp. 2017  All Rights Reserved\n" +
          "\n" +
          "US Government Users Restricted Rights - Use, duplication or\n" +
          "disclosure restricted by GSA ADP Schedule Contract with\n" +
          "Example Corp.\n" +
          "\n";

  /**
   * The following key defines the JNDI name used to obtain the JEE
   * user transaction object.
   */
  public static final String JNDI_USER_TRANSACTION = "java:comp/UserTransaction";
  /**
   * volatile so that a thread passing the unlocked null check in getUserTransaction sees a fully
   * constructed instance.
   */
  private static volatile JtaUtils singleton;
  private InitialContext ctx;

  /**
   * Creates the JtaUtils instance and initialize the context to be used for
   * jndi lookup calls.
   */
  protected JtaUtils() throws Exception {
    ctx = new InitialContext();
  }

  /**
   * Get the JEE UserTransaction Object using the {@linkplain InitialContext}.
   *
   * @return the UserTransaction object.
   * @throws Exception
   */
  public static UserTransaction getUserTransaction() throws Exception {
    // The second check inside the lock keeps threads that race here from each building an
    // instance. Only the first one is stored.
    if (singleton == null) {
      synchronized (JtaUtils.class) {
        if (singleton == null) {
          singleton = new JtaUtils();
        }
      }
    }

    UserTransaction ut = null;
    try {
      // Only the context is cached. The UserTransaction is looked up again on every call.
      ut = (UserTransaction) singleton.ctx.lookup(JNDI_USER_TRANSACTION);
    }
    catch (NameNotFoundException e) {
      //
      // Reinitialize the InitialContext
      // and try the lookup again.
      //
      singleton = new JtaUtils();
      // If this second lookup also fails, the exception goes to the caller.
      ut = (UserTransaction) singleton.ctx.lookup(JNDI_USER_TRANSACTION);
    }
    return ut;
  }

  /**
   * Tests to see if the current thread is running within the context of a
   * user transaction.
   *
   * @return true if no user transaction is active otherwise false.
   */
  public static boolean isStatusNoTransaction() {
    try {
      UserTransaction ut = getUserTransaction();
      return ut.getStatus() == Status.STATUS_NO_TRANSACTION;
    }
    catch (Exception e) {
      // Any failure, whether in the lookup or in getStatus, is reported as no transaction.
      return true;
    }
  }

}
