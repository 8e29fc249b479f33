/*
 * Turns the parameters of an analysis run into an SPSSJob and runs it through the inherited
 * runSPSSJob(SPSSJob, long). The job gets the run id and context as parameters, plus the last run
 * time in SPSS date format when that value converts. The inherited method then adds the
 * work-folder default and submits the job over SOAP.
 */
package com.ibm.fci.spss.util;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.analysis.message.AnalysisRunParameters;
import com.ibm.fci.batch.spss.pojo.SPSSJob;
import com.ibm.fci.batch.spss.pojo.SPSSJobParam;
import com.ibm.fci.common.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

public class SPSSInvokeHelper extends SPSSInvokeHandler {
   public static final String COPYRIGHT =
      "\n\nLicensed Materials - Property of IBM\n\n" +
         "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
         "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
         "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n" +
         "US Government Users Restricted Rights - Use, duplication or\n" +
         "disclosure restricted by GSA ADP Schedule Contract with\n" +
         "IBM Corp.\n\n";

   /**
    * These hide the parent's CLS and _logger, so log records from this class carry its own name.
    */
   private static final String CLS = SPSSInvokeHelper.class.getName();
   private static final CFMLogger _logger =
      CFMLogger.getLogger(SPSSInvokeHelper.class.getPackage().getName());

   /**
    * Key names of the parameters sent to the SPSS job.
    */
   private static final String ANALYSIS_RUN_ID = "analysisRunID";
   private static final String CONTEXT_STEREOTYPE = "contextStereotype";
   private static final String LASTRUNTIMESTAMP = "lastRunTimeStamp";

   /**
    * @param runParameters
    * @return
    */
   public static boolean runSPSSJob(AnalysisRunParameters runParameters, String jobPath, Long timeout) {
      SPSSJob job = buildSPSSJob(runParameters, jobPath);

      // This resolves to the parent's SPSSJob overload, and a null timeout throws
      // NullPointerException during unboxing.
      return runSPSSJob(job, timeout);
   }


   /**
    * @param runParameters
    * @return
    */
   private static SPSSJob buildSPSSJob(AnalysisRunParameters runParameters, String jobPath) {
      SPSSJob spssJob = new SPSSJob();

      spssJob.setJobPath(jobPath);
      // Parameters are added in order: run id, context, then the timestamp when present.
      spssJob.getJobParams().addAll(buildSPSSJobParams(runParameters));

      return spssJob;
   }

   /**
    * @param runParameters
    * @return
    */
   private static List<SPSSJobParam> buildSPSSJobParams(AnalysisRunParameters runParameters) {
      String METHOD_NAME = "buildSPSSJobParams";
      List<SPSSJobParam> jobParams = new ArrayList<SPSSJobParam>();

      SPSSJobParam analysisRunId = new SPSSJobParam();
      analysisRunId.setParamKey(ANALYSIS_RUN_ID);
      analysisRunId.setParamValue(String.valueOf(runParameters.getAnalysisRunID()));
      jobParams.add(analysisRunId);

      SPSSJobParam runContext = new SPSSJobParam();
      runContext.setParamKey(CONTEXT_STEREOTYPE);
      // The context is passed through unchanged, including null.
      runContext.setParamValue(runParameters.getContext());
      jobParams.add(runContext);

      // If the ISO conversion throws CFException, the timestamp parameter is left out and the
      // fault is logged only at FINEST. The job still runs with the other two parameters.
      try {
         SPSSJobParam lastRunTimestamp = new SPSSJobParam();
         lastRunTimestamp.setParamKey(LASTRUNTIMESTAMP);
         Calendar cfmDate = StringUtils.convertFromISOFormat(LASTRUNTIMESTAMP, runParameters.getLastRunTimeStamp());

         // convert for SPSS date format - for example: 2018-03-21 11:21:58
         String spssDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cfmDate.getTime());
         lastRunTimestamp.setParamValue(spssDate);
         jobParams.add(lastRunTimestamp);
      } catch (CFException ex) {
         _logger.logp(Level.FINEST, CLS, METHOD_NAME, CFReason.UNKNOWN_ERROR
            .getLocalizedMessage(Locale.getDefault(), new Object[] { ex.getLocalizedMessage() }), ex);
      }

      // Holds two or three parameters, depending on whether the timestamp converted.
      return jobParams;
   }
}
