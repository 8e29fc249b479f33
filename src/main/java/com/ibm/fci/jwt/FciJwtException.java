/*
 * Checked exception for failures while generating a JWT; its constructors pass straight to
 * Exception, and FciJwt's property loading throws it with a message naming the file that could not
 * be opened or closed.
 */
package com.ibm.fci.jwt;

/**
 * FciJwtException represents errors that occur when generating the JWT.
 */
class FciJwtException extends Exception {

  public static final String COPYRIGHT = 
      "\n\nLicensed Materials - Property of IBM\n\n" + 
          "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" + 
          "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
          "(C) Copyright IBM Corp. 2018, 2019" + "  All Rights Reserved\n\n" +
          "US Government Users Restricted Rights - Use, duplication or\n" +
          "disclosure restricted by GSA ADP Schedule Contract with\n" +
          "IBM Corp.\n\n";

  public FciJwtException() {
    super();
  }

  public FciJwtException(String message) {
    super(message);
  }

  public FciJwtException(Throwable cause) {
    super(cause);
  }

  public FciJwtException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * The two flags go to Throwable: one decides whether suppressed exceptions are recorded, the
   * other whether a stack trace is filled in.
   */
  public FciJwtException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

}
