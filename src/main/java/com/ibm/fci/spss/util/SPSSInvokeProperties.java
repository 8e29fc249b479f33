package com.ibm.fci.spss.util;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.J2CAuthAlias;
import com.ibm.fci.dao.config.SystemPropertyDAO;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.logging.Level;

import javax.resource.spi.security.PasswordCredential;

/**
 * This enum reads the SPSS connection settings from the system properties and passes
 * this information to the caller upon request.
 * <p>
 * The following properties are defined in this enum and can be retrieved:
 * <ul>
 *   <li>SPSS Server URL
 *   <li>SPSS Server user password (<em>basic authentication</em>)
 * </ul>
 */
public enum SPSSInvokeProperties {
   /**
    * Singleton access to instance.
    */
   INSTANCE;
   public static final String COPYRIGHT =
      "\n\nLicensed Materials - Property of IBM\n\n" +
         "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
         "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
         "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" +
         "US Government Users Restricted Rights - Use, duplication or\n" +
         "disclosure restricted by GSA ADP Schedule Contract with\n" +
         "IBM Corp.\n\n";

   protected final String CLS = getClass().getName();
   protected CFMLogger _logger =
      CFMLogger.getLogger(getClass().getPackage().getName());
   private boolean initialized = false;
   private URL spssURL = null;
   private String spssJ2CAlias = null;
   /**
    * Stays 1000 ms unless the property holds a non-zero number; see initializeProperties.
    */
   private long spssPollInterval = 1000; // default = 1s
   private String spssWorkFolder = null;
   private String spssKeyWorkFolder = null;

   /**
    * Runs once, when the JVM creates the enum constant on first use. The initialized flag also
    * turns any repeat call into a no-op.
    */
   private SPSSInvokeProperties() {
      initializeProperties();
   }

   /**
    * Gets the complete <em>URL</em> to the <strong>SPSS Analytics Service</strong>,
    * built from the configured base URL.
    *
    * @see java.net.URL#URL
    *
    * @return URL full URL to <strong>SPSS Analytics Service</strong>, <code>null</code> for any issues
    */
   public URL getSPSSURL() {
      return spssURL;
   }

   /**
    * Gets the <strong>SPSS Analytics Service URL</strong> poll interval in milliseconds
    * as specified in the system properties.
    *
    * @return long poll interval or 1s as default
    */
   public long getSPSSPollInterval() {
      return spssPollInterval;
   }

   /**
    * Gets the work folder for <strong>SPSS Analytics Service</strong>,
    * as specified in the system properties.
    *
    * @return String work folder directory
    */
   public String getSPSSWorkFolder() {
      return spssWorkFolder;
   }

   /**
    * Gets key work folder for job parameter.
    *
    * @return
    */
   public String getSPSSKeyWorkFolder() {
      return spssKeyWorkFolder;
   }

   /**
    * Gets the <strong>SPSS Analytics Service</strong> user and login password.
    *
    * @return String array user / password both
    */
   public String[] getSPSSUserPassToken() {
      String METHOD_NAME = "getSPSSUserPassToken";
      _logger.entering(CLS, METHOD_NAME, new Object[0]);

      // construct J2CAlias
      J2CAuthAlias alias = new J2CAuthAlias(spssJ2CAlias);
      PasswordCredential creds = null;
      // Never returns null. When the credential lookup fails, both entries are empty strings, so
      // callers always get a two-element array.
      String[] userPassToken = new String[] {};

      try {
         // Every exception from the lookup is caught and logged at SEVERE, and a missing alias
         // then yields an empty user name and password.
         creds = alias.getCredentials();
      } catch (Exception ex) {
         // Log exception
         _logger.logp(Level.SEVERE, CLS, METHOD_NAME, CFReason.UNKNOWN_ERROR
            .getLocalizedMessage(Locale.getDefault(), new Object[] {
               ex.getLocalizedMessage() }), ex);
      }

      // set username and password token
      String userName = (creds == null) ? "" : creds.getUserName();
      String password = (creds == null) ? "" : new String(creds.getPassword());
      userPassToken = new String[] { userName, password };

      _logger.exiting(CLS, METHOD_NAME);

      return userPassToken;
   }

   /**
    * This method reads the specified <strong>SPSS Analytics Service</strong>
    * details from the system properties and initializes the internal storage fields
    */
   private synchronized void initializeProperties() {
      String METHOD_NAME = "initializeProperties";

      // The flag is set only after all fields are read, even when the URL or poll interval failed
      // to parse, so a failed read is not retried.
      if (!initialized) {
         // get the basic values from SystemPropertyDAO
         String spssBaseURL = SystemPropertyDAO.getAsString("CF.SPSS.CONN.CADSBaseURL", "https://localhost:9443/");

         // Ensures exactly one slash before the fixed service path. Without it, a base lacking the
         // trailing slash would run its last segment straight into process.
         if (!spssBaseURL.endsWith("/")) {
            spssBaseURL = spssBaseURL.concat("/");
         }

         try {
            // On MalformedURLException spssURL stays null, and getSPSSURL returns that null.
            spssURL = new URL(spssBaseURL + "process/services/ProcessManagement");
         } catch (MalformedURLException ex) {
            _logger.logp(Level.FINEST, CLS, METHOD_NAME, CFReason.UNKNOWN_ERROR
               .getLocalizedMessage(Locale.getDefault(), new Object[] {
                  ex.getLocalizedMessage() }), ex);
         }

         spssJ2CAlias = SystemPropertyDAO.getAsString("CF.SPSS.CONN.J2CAlias", "CFSPSSUser");
         // With the empty default, SPSSInvokeHandler adds no work-folder parameter. The parameter
         // key defaults to workFolder.
         spssWorkFolder = SystemPropertyDAO.getAsString("CF.WORK.FOLDER", "");
         spssKeyWorkFolder = SystemPropertyDAO.getAsString("CF.SPSS.JOB.WORK.FOLDER", "workFolder");


         try {
            spssPollInterval = SystemPropertyDAO
               .getAsLong("CF.SPSS.ADAPTER.JobPollInterval");
            // Zero is treated as unset and replaced by the 1000 ms default. Any other value,
            // negative ones included, is kept.
            if (spssPollInterval == 0L) {
               spssPollInterval = Long.parseLong("1000");
            }
         } catch (NumberFormatException ex) {
            // Log exception
            _logger.logp(Level.FINEST, CLS, METHOD_NAME, CFReason.UNKNOWN_ERROR
               .getLocalizedMessage(Locale.getDefault(), new Object[] {
                  ex.getLocalizedMessage() }), ex);
         }

         initialized = true;
      }

   }
}
