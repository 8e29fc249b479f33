/*
 * Resolves an MQ installation directory and builds native-library and classpath settings from it.
 * setupMQPath takes the caller's home path, falls back to the platform default from
 * getDefaultMQHome when that path is null or missing, and throws MQ_HOME_NOT_DETECTED if neither
 * exists. It then overwrites java.library.path with the home's java/lib64 followed by the caller's
 * libPath. getMQSIClassPath builds a classpath list from an MQ home and an MQSI home, using
 * addFileName to keep only entries that exist on disk. Apart from the logger, the methods share no
 * state.
 */
package com.ibm.fci.mq;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.OperatingSystem;
import com.ibm.security.annotation.SuppressSecurityTrace;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class MQUtils10
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
    /**
     * Source-class name passed to entering, exiting and reason logging.
     */
    private static final String CLS = MQUtils10.class.getName();
    /**
     * The logger is looked up by package name rather than by class name.
     */
    private static final CFMLogger _logger = CFMLogger.getLogger(MQUtils10.class.getPackage().getName());

    /**
     * The Windows default is written with forward slashes, which java.io.File accepts on Windows.
     */
    private static String getDefaultMQHome()
    {
        return OperatingSystem.isWindows() ? "C:/Program Files (x86)/IBM/WebSphere MQ" : "/opt/mqm";
    }

    /**
     * Returns the resolved home, always ending in "/". A null libPath is appended by StringBuilder
     * as the text "null".
     */
    @SuppressSecurityTrace
    public static String setupMQPath(String pathMQHome, String libPath) throws CFException
    {
        String methodName = "setupMQPath";
        // The guard avoids building the argument array when FINEST logging is off.
        if (_logger.isLoggable(Level.FINEST))
        {
            _logger.entering(CLS, "setupMQPath", new String[] { pathMQHome, libPath });
        }

        String realPathMQHome = pathMQHome != null ? pathMQHome : getDefaultMQHome();
        // A given path that does not exist falls back silently to the default; for example, a
        // missing "/x/mq" on Linux resolves to "/opt/mqm".
        if (!new File(realPathMQHome).exists())
        {
            realPathMQHome = getDefaultMQHome();
        }
        // Reached only when the default is also missing, so the logged and thrown path is the
        // default, not the caller's value.
        if (!new File(realPathMQHome).exists())
        {
            CFReason.MQ_HOME_NOT_DETECTED.log(new String[] { realPathMQHome }, _logger, CLS, "setupMQPath");
            throw new CFException(CFReason.MQ_HOME_NOT_DETECTED, new String[] { realPathMQHome });
        }
        // The trailing slash lets "java/lib64" be appended directly to form a valid path.
        if (!realPathMQHome.endsWith("/"))
        {
            realPathMQHome = new StringBuilder(String.valueOf(realPathMQHome)).append("/").toString();
        }
        // Example on Linux: "/opt/mqm" becomes "/opt/mqm/java/lib64:" followed by libPath. On
        // Windows, File.pathSeparator is ";" instead.
        String tempLibPath = new StringBuilder(String.valueOf(realPathMQHome)).append("java/lib64").append(File.pathSeparator).append(libPath).toString();
        // This replaces any existing value rather than adding to it, and the change applies to the
        // whole JVM.
        System.setProperty("java.library.path", tempLibPath);
        _logger.finest(new StringBuilder("Temporarily setting java.library.path=").append(tempLibPath).toString());
        // Unlike the entering call, this exit log is not guarded by a level check.
        _logger.exiting(CLS, "setupMQPath", realPathMQHome);
        return realPathMQHome;
    }

    /**
     * Unlike setupMQPath, this returns the fixed platform path without checking that it exists.
     */
    public static String getDefaultMQSIPath()
    {
        return OperatingSystem.isWindows() ? "C:/Program Files/IBM/MQSI/9.0.0.1" : "/opt/ibm/mqsi/9.0.0.1";
    }

    /**
     * Entries that do not exist are logged at FINER and skipped, so the list length depends on
     * what is installed.
     */
    private static void addFileName(List<String> cpFiles, File f)
    {
        // The absolute path is computed first so that the log message shows the full path.
        String fName = f.getAbsolutePath();
        if (f.exists()) {
            cpFiles.add(fName);
        }
        else {
            _logger.finer(String.format("%s does not exist", new Object[] { fName }));
        }
    }

    /**
     * Neither home path is checked here; a null pathMQHome turns into "null/java/lib" through
     * String.valueOf. For example, "/opt/mqm" yields "/opt/mqm/java/lib/com.ibm.mq.jar" when that
     * file exists.
     */
    public static List<String> getMQSIClassPath(String pathMQHome, String pathMQSIHome)
    {
        File mqJavaLibHome = new File(new StringBuilder(String.valueOf(pathMQHome)).append(File.separator).append("java").append(File.separator).append("lib").toString());
        // A child path that starts with a separator is joined to the parent, so "/opt/x" and
        // "/server" give "/opt/x/server".
        File mqsiServerHome = new File(pathMQSIHome, new StringBuilder(String.valueOf(File.separator)).append("server").toString());
        File mqsiCommonClassesHome = new File(pathMQSIHome, new StringBuilder(String.valueOf(File.separator)).append("common").append(File.separator).append("classes").toString());
        File mqsiServerClassesHome = new File(pathMQSIHome, new StringBuilder(String.valueOf(File.separator)).append("server").append(File.separator).append("classes").toString());
        File mqsiJettyClassesHome = new File(pathMQSIHome, new StringBuilder(String.valueOf(File.separator)).append("common").append(File.separator).append("jetty").append(File.separator).append("lib").toString());

        // There are 17 candidate entries, so a capacity of 20 avoids resizing.
        List<String> cpFiles = new ArrayList<>(20);
        // The order is fixed: MQ jars first, then MQSI class directories, then MQSI jars.
        addFileName(cpFiles, new File(mqJavaLibHome, "com.ibm.mq.jar"));
        addFileName(cpFiles, new File(mqJavaLibHome, "com.ibm.mqjms.jar"));
        addFileName(cpFiles, new File(mqJavaLibHome, "connector.jar"));
        addFileName(cpFiles, new File(mqJavaLibHome, "com.ibm.mq.pcf.jar"));
        addFileName(cpFiles, new File(mqJavaLibHome, "com.ibm.mq.jmqi.jar"));
        addFileName(cpFiles, new File(mqJavaLibHome, "com.ibm.mq.headers.jar"));
        addFileName(cpFiles, new File(mqJavaLibHome, "com.ibm.mq.commonservices.jar"));
        // Class directories are added as classpath entries themselves; the existence check in
        // addFileName works for directories too.
        addFileName(cpFiles, mqsiCommonClassesHome);
        addFileName(cpFiles, mqsiServerClassesHome);
        addFileName(cpFiles, new File(mqsiServerHome, "messages"));
        addFileName(cpFiles, new File(mqsiCommonClassesHome, "IntegrationAPI.jar"));
        addFileName(cpFiles, new File(mqsiServerClassesHome, "brokerutil.jar"));
        // mqsiJettyClassesHome points at common/jetty/lib.
        addFileName(cpFiles, new File(mqsiJettyClassesHome, "websocket-api.jar"));
        addFileName(cpFiles, new File(mqsiJettyClassesHome, "jetty-io.jar"));
        addFileName(cpFiles, new File(mqsiJettyClassesHome, "jetty-util.jar"));
        addFileName(cpFiles, new File(mqsiJettyClassesHome, "websocket-client.jar"));
        addFileName(cpFiles, new File(mqsiJettyClassesHome, "websocket-common.jar"));
        return cpFiles;
    }
}
