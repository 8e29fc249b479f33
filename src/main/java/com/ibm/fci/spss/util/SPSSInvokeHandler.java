package com.ibm.fci.spss.util;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.batch.spss.pojo.SPSSJob;
import com.ibm.fci.batch.spss.pojo.SPSSJobParam;

/**
 * Shared run flow: add the default work-folder parameter, then hand the job to SPSSInvokeSOAP with
 * the timeout.
 */
public abstract class SPSSInvokeHandler {
   public static final String COPYRIGHT =
      "\n\nLicensed Materials - Property of IBM\n\n" +
         "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
         "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
         "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" +
         "US Government Users Restricted Rights - Use, duplication or\n" +
         "disclosure restricted by GSA ADP Schedule Contract with\n" +
         "IBM Corp.\n\n";

   protected static final String CLS = SPSSInvokeHandler.class.getName();
   protected static CFMLogger _logger =
      CFMLogger.getLogger(SPSSInvokeHandler.class.getPackage().getName());

   /**
    * Executes SPSS job without timeout
    *
    * @param spssJob SPSSJob instance containing the parameters for the job
    * @return true if the job was successful, otherwise false
    */
   public static boolean runSPSSJob(SPSSJob spssJob){
      // Passes 0 as the value for no timeout. SPSSInvokeSOAP receives it unchanged.
      return runSPSSJob(spssJob, 0);
   }
   /**
    * Executes SPSS job for the given timeout
    *
    * @param spssJob SPSSJob instance containing the parameters for the job
    * @param timeout job timeout
    * @return true if the job was successful, otherwise false
    */
   public static boolean runSPSSJob(SPSSJob spssJob, long timeout) {
      // Add default SPSS work folder job parameter
      spssJob = addDefaultJobParam(spssJob, SPSSInvokeProperties.INSTANCE.getSPSSKeyWorkFolder(),
         SPSSInvokeProperties.INSTANCE.getSPSSWorkFolder());

      // The timeout is set before executeSPSSJob so that the run uses it.
      SPSSInvokeSOAP spssInvokeJob = new SPSSInvokeSOAP(spssJob);
      spssInvokeJob.setTimeout(timeout);
      return spssInvokeJob.executeSPSSJob();
   }

   /**
    * Adds default SPSS work folder job parameter if not provided by scenario
    *
    * @param spssJob
    * @param paramKey
    * @param paramValue
    * @return
    */
   private static SPSSJob addDefaultJobParam(SPSSJob spssJob, String paramKey, String paramValue) {
      // Adds nothing when the job is null, the configured value is empty, or the key is already
      // present. A scenario's own value therefore always wins, and the key is never added twice.
      if (spssJob != null && !paramValue.isEmpty() && !checkIfJobParamExists(spssJob, paramKey)) {
         SPSSJobParam defaultParam = new SPSSJobParam();
         defaultParam.setParamKey(paramKey);
         defaultParam.setParamValue(paramValue);
         // Changes the caller's job in place; the returned object is the same instance.
         spssJob.getJobParams().add(defaultParam);
      }

      return spssJob;
   }

   /**
    * Checks whether the job already has a parameter with the given key.
    *
    * @param spssJob
    * @param paramKey
    * @return
    */
   private static boolean checkIfJobParamExists(SPSSJob spssJob, String paramKey) {

      // Case-sensitive linear scan. Every parameter must have a non-null key.
      for (SPSSJobParam spssJobParam : spssJob.getJobParams()) {
         if (spssJobParam.getParamKey().equals(paramKey)) {
            return true;
         }
      }

      return false;
   }
}
