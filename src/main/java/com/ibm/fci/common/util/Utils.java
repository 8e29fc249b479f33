package com.ibm.fci.common.util;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Miscellaneous utility methods.
 */
public class Utils
{

  /**
   * Log SQL Exception information to the log provided as a parameter.
   *
   * @param logger the CFMLogger that the message is to be logged with.
   * @param className the name of the class that is making this logging call.
   * @param method the name of the method that is making this logging call.
   * @param query the query that was being executed when the SQLException was
   *        thrown.
   * @param sqlException the SQLException to be logged.
   */
  public static void logException(CFMLogger logger, String className, String method, 
                                  String query, SQLException sqlException)
  {
    // The order must match the message placeholders of LOG_ONLY_SQL_EXCEPTION: query, vendor error
    // code, SQLState, message.
    Object[] args = {query,
                     sqlException.getErrorCode(),
                     sqlException.getSQLState(),
                     sqlException.getMessage()};
    // The level comes from the reason, not the caller. The exception itself is attached so its
    // stack trace is logged.
    logger.logp(CFReason.getReasonLogLevel(CFReason.LOG_ONLY_SQL_EXCEPTION),
                className,
                method,
                CFReason.LOG_ONLY_SQL_EXCEPTION.
                  getLocalizedMessage(Locale.getDefault(),
                                      args),
                                      sqlException);
  }

  /**
   * Compare two objects which may both be null; if they're both null, they are
   * equivalent.
   *
   * @param objA first object to compare
   * @param objB second object to compare
   * @return true if they're both null or equal(); false otherwise
   */
  public static boolean equivalent(Object objA, Object objB)
  {
    if( objA == null )
      {
        if( objB == null ) {return true;}
        return false;
      }
    // A non-null objA decides through its own equals, so the result is only as symmetric as that
    // equals.
    return objA.equals(objB);
  }
  
  /**
   * Check that the integer part of a value fits within leftOfDecimal digits.
   * rightOfDecimal is not checked.
   */
  public static boolean checkValue(BigDecimal value,
                                   int leftOfDecimal,
                                   int rightOfDecimal)
  {
    // The value must be less than 10^leftOfDecimal
    return  value == null ||
            value.abs().compareTo( BigDecimal.valueOf( Math.pow(10,leftOfDecimal) ) ) < 0;
  }

}
