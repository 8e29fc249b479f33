/*
 * Finds the MQ and MQSI installation directories and builds paths from them. The defaults depend
 * on OperatingSystem.isWindows(). setupMQPath resolves an MQ home from the given path or the
 * default and writes java.library.path as that home's java/lib64 followed by the caller's libPath.
 * It throws CFException when neither path exists. getMQSIClassPath builds a fixed, ordered list of
 * jar and directory paths under an MQ home and an MQSI home, keeping only entries present on disk.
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

public class MQUtils10 {

    /** Description of the Copyright */
    public final static String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n"
            + "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
            + "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
            + "(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\n"
            + "US Government Users Restricted Rights - Use, duplication or\n"
            + "disclosure restricted by GSA ADP Schedule Contract with\n"
            + "IBM Corp.\n\n";

    // Class
    private static final String CLS = MQUtils10.class.getName();

    // Trace/message logger
    private static final CFMLogger _logger = CFMLogger.getLogger(MQUtils10.class.getPackage().getName());

    /**
     * Used both when no MQ home is given and when the given one does not exist.
     */
    private static String getDefaultMQHome() {
        return OperatingSystem.isWindows() ? "C:/Program Files (x86)/IBM/WebSphere MQ" : "/opt/mqm";
    }

    /**
     * Returns the resolved home, always ending in "/". For example, on Unix with "/opt/mqm" and
     * libPath "/x" it returns "/opt/mqm/" and sets java.library.path to "/opt/mqm/java/lib64:/x".
     */
    @SuppressSecurityTrace
    public static String setupMQPath(String pathMQHome, String libPath) throws CFException {
        final String methodName = "setupMQPath";
        
        // The guard keeps the argument array from being built unless FINEST is enabled; the
        // exiting trace below is not guarded.
        if(_logger.isLoggable(Level.FINEST)) {
            _logger.entering(CLS, methodName, new String[] { pathMQHome, libPath });
        }
        
        String realPathMQHome;
        if(pathMQHome == null) {
            realPathMQHome = getDefaultMQHome();
        } else {
            realPathMQHome = pathMQHome;
        }
        
        // if the path does not exist, try the defaults
        if (!(new File(realPathMQHome)).exists()) {
            // A given path that does not exist is silently replaced by the default, and no message
            // records the substitution. The default is then checked by the next test.
            realPathMQHome = getDefaultMQHome();
        }
        
        // Only set the path if it is available
        if ((new File(realPathMQHome)).exists()) {
            
            // The trailing "/" lets "java/lib64" be appended directly. It is added even to a
            // Windows path ending in a backslash.
            if (!realPathMQHome.endsWith("/")) {
                realPathMQHome += "/";
            }
            final String tempLibPath = realPathMQHome + "java/lib64"
                    + File.pathSeparator + libPath;
            // This replaces the whole property. Any earlier value survives only if the caller
            // includes it in libPath.
            System.setProperty("java.library.path", tempLibPath);
            _logger.finest("Temporarily setting java.library.path=" + tempLibPath);

            _logger.exiting(CLS, methodName, realPathMQHome);
        } else {
            // Reaching here means the default home is missing too, so the reported path is always
            // the default.
            CFReason.MQ_HOME_NOT_DETECTED.log(new String[] { realPathMQHome }, _logger, CLS, methodName);
            throw new CFException(CFReason.MQ_HOME_NOT_DETECTED, new String[] { realPathMQHome });
        }
        return realPathMQHome;
    }

    
    public static String getDefaultMQSIPath() {
        return OperatingSystem.isWindows() ? "C:/Program Files/IBM/MQSI/9.0.0.1" :
                                             "/opt/ibm/mqsi/9.0.0.1";
    }

    /**
     * Missing files are logged at FINER and skipped, so the list holds only paths that existed at
     * call time and may be shorter than requested or empty.
     */
    private static void addFileName(List<String> cpFiles, File f) {
        String fName = f.getAbsolutePath();

        if (!f.exists()) {
            _logger.finer(String.format("%s does not exist", fName));
        } else {
            cpFiles.add(fName);
        }
    }

    public static List<String> getMQSIClassPath(String pathMQHome, String pathMQSIHome) {
        // The MQ path is built by string concatenation, so a null pathMQHome becomes the text
        // "null". The MQSI paths use File(parent, child), where a null pathMQSIHome makes them
        // resolve from the filesystem root.
        File mqJavaLibHome = new File(pathMQHome + File.separator + "java" + File.separator + "lib");
        File mqsiServerHome = new File(pathMQSIHome, File.separator + "server");
        File mqsiCommonClassesHome = new File(pathMQSIHome,
                File.separator + "common" + File.separator + "classes");
        File mqsiServerClassesHome = new File(pathMQSIHome,
                File.separator + "server" + File.separator + "classes");
        File mqsiJettyClassesHome = new File(pathMQSIHome,
                File.separator + "common" + File.separator + "jetty" + File.separator + "lib");

        // A capacity of 20 covers the 17 candidate entries added below.
        List<String> cpFiles = new ArrayList<String>(20);
        addFileName(cpFiles, new File(mqJavaLibHome, "com.ibm.mq.jar"));
        addFileName(cpFiles, new File(mqJavaLibHome, "com.ibm.mqjms.jar"));
        addFileName(cpFiles, new File(mqJavaLibHome, "connector.jar"));
        addFileName(cpFiles, new File(mqJavaLibHome, "com.ibm.mq.pcf.jar"));
        addFileName(cpFiles, new File(mqJavaLibHome, "com.ibm.mq.jmqi.jar"));
        addFileName(cpFiles, new File(mqJavaLibHome, "com.ibm.mq.headers.jar"));
        addFileName(cpFiles, new File(mqJavaLibHome, "com.ibm.mq.commonservices.jar"));
        // Class directories are added as entries themselves, alongside jars inside them. The list
        // order follows the order of these calls.
        addFileName(cpFiles, mqsiCommonClassesHome);
        addFileName(cpFiles, mqsiServerClassesHome);
        addFileName(cpFiles, new File(mqsiServerHome, "messages"));
        addFileName(cpFiles, new File(mqsiCommonClassesHome, "IntegrationAPI.jar"));
        addFileName(cpFiles, new File(mqsiServerClassesHome, "brokerutil.jar"));
        addFileName(cpFiles, new File(mqsiJettyClassesHome, "websocket-api.jar"));
        addFileName(cpFiles, new File(mqsiJettyClassesHome, "jetty-io.jar"));
        addFileName(cpFiles, new File(mqsiJettyClassesHome, "jetty-util.jar"));
        addFileName(cpFiles, new File(mqsiJettyClassesHome, "websocket-client.jar"));
        addFileName(cpFiles, new File(mqsiJettyClassesHome, "websocket-common.jar"));

        return cpFiles;
    }

}
