package com.ibm.fci.junit;

import com.ibm.fci.http.Credentials;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * This class provides methods which can be used in writing new tests.
 *
 */
public abstract class TestCase {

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
   * The name of a JVM System Property used to identify a host name to be used in the
   * different JUnit tests.
   */
  public static final String JVM_CFM_HOSTNAME = "cfm.hostname";
  /**
   * The name of a JVM System Property used to identify a port number to be used in the
   * different JUnit tests.
   */
  public static final String JVM_CFM_PORT = "cfm.port";
  /**
   * The port number to be used in the
   * different JUnit tests if the port number is not set in the JVM.
   */
  public static final String JVM_CFM_PORT_DEFAULT = "9443";
  /**
   * The name of a JVM System Property with the name of directory containing test files.
   */
  public static final String JVM_CFM_JUNIT_DIR = "cfm.junit.dir";
  /**
   * The name of the directory containing the test files
   * if the name is not set in the JVM.
   */
  public static final String JVM_CFM_JUNIT_DIR_DEFAULT = "/home/cfmadmin/git/fci-platform/dev_fci_install/fci/junit";
  /**
   * The name of the JVM System Property with the password to use in the different tests.
   * 
   * For tests that use passwords, the password will be used for all the userids that are
   * used in the test.  If this JVM System Property is set, the System Property value
   * will be used for the password.
   */
  public static final String JVM_CFM_PASSWORD = "cfm.password";
  public static final String PROP_EXTENSION = ".properties";
  public static final String PROP_PASSWORD = "password";
  /**
   * The name of a JVM System Property with the name of a property file to be used to
   * store configuration parmaters used by the JUnit tests.
   */
  public static final String JVM_CFM_CONFIG = "cfm.config";
  /**
   * The name of a property file to be used to store configuration parmaters used
   * by the JUnit tests if the name is not set in the JVM.
   */
  public static final String JVM_CFM_CONFIG_DEFAULT = "/home/cfmadmin/git/fci-platform/dev_fci_install/fci/junit/config.properties";

  /**
   * Shared by all tests and loaded once, when the class is initialized.
   */
  private static final Properties config = new Properties();

  static {
    try (FileReader reader = new FileReader(getConfig())) {
      // Any failure to read the file is swallowed. The config then stays empty, so
      // getConfigProperty returns null or the supplied default.
      config.load(reader);
    } catch (Exception e) {
    }
  }

  public static String getConfigProperty(String name) throws IOException {
    return config.getProperty(name);
  }

  public static String getConfigProperty(String name, String defaultValue) throws IOException {
    return config.getProperty(name, defaultValue);
  }

  public static String getConfig() {
    return System.getProperty(JVM_CFM_CONFIG, JVM_CFM_CONFIG_DEFAULT);
  }

  /**
   * Gets the hostname used in the different FCI REST calls.
   *
   * @return the fully qualified domain name of the machine where
   * FCI is located
   * @throws UnknownHostException
   */
  public static String getHostname() throws UnknownHostException {
    // The local host lookup runs only when cfm.hostname is not set. An
    // unresolvable local host then throws UnknownHostException.
    String hostname = System.getProperty(JVM_CFM_HOSTNAME);
    return hostname != null ? hostname : InetAddress.getLocalHost().getCanonicalHostName();
  }

  /**
   * Gets the port number used in the different FCI REST calls.
   *
   * @return the port number as a String
   */
  public static String getPort() {
    // The value is returned as text and is not checked to be numeric.
    return System.getProperty(JVM_CFM_PORT,
        JVM_CFM_PORT_DEFAULT);
  }

  /**
   * Gets the name of the directory containing the test files.
   *
   * @return the name of the test directory
   */
  public static String getJunitDir() {
    return System.getProperty(JVM_CFM_JUNIT_DIR,
        JVM_CFM_JUNIT_DIR_DEFAULT);
  }

  /**
   * Gets the password to use in the different tests.
   */
  public static String getPassword(String userid) throws IOException {
    // A null userid returns null. The two sources return different forms. With cfm.password set,
    // the result is "userid:password" passed through Credentials.base64Encode. Otherwise it is the
    // raw "password" entry of the user's file.
    String password = null;
    if (userid != null) {
      password = System.getProperty(JVM_CFM_PASSWORD, null);
      if (password != null) {
        password = Credentials.base64Encode(userid + ":" + password);
      } else {
        String propsDir = getJunitDir();
        if (propsDir != null) {
          Properties props = new Properties();
          // For example, junit dir /x and userid alice read /x/alice.properties. A missing file
          // throws IOException. A file without a password entry returns null.
          try (FileReader reader = new FileReader(propsDir + "/" + userid + PROP_EXTENSION)) {
            props.load(reader);
          }
          password = props.getProperty(PROP_PASSWORD);
        }
      }
    }
    return password;
  }

}
