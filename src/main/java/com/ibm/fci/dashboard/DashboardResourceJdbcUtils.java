/*
 * Reads dashboard statistics from the database over JDBC and turns each result row into a business
 * object or a list of them. Each public method takes a connection from the inherited
 * iocdbDataSource, prepares one of the static SQL strings, binds its parameters, walks the result
 * set and releases everything in a finally block through the inherited close helper. One lazily
 * created instance is shared through singleton(). This class declares no instance fields, so each
 * call keeps its state in local variables. Date-range methods take epoch milliseconds and bind
 * them as java.sql.Timestamp values, and any SQLException is passed on to the caller unchanged.
 */
package com.ibm.fci.dashboard;

import com.ibm.fci.jdbc.utils.JdbcUtils;
import com.ibm.fci.logger.DashboardLogger;
import com.ibm.fci.logger.ISSLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Jdbc utilities.
 */
public class DashboardResourceJdbcUtils extends JdbcUtils {

   /********************************************/
   /* Constants                                */
   /********************************************/
   
   public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example\n\n" +
       "Example Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
       "Example Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
       "(C) Copyright Example Corp." +
       " " + "2017" +
       "  All Rights Reserved\n\n" +
       "US Government Users Restricted Rights - Use, duplication or\n" +
       "disclosure restricted by GSA ADP Schedule Contract with\n" +
       "Example Corp.\n\n";

   /**
    * One logger shared by every method. Each method pairs traceEntry with traceExit in try/finally
    * so the trace stays balanced even when a query throws.
    */
   private static final ISSLogger logger = DashboardLogger.singleton();
   /**
    * The static singleton() has no instance to hand the logger, so it passes this class object
    * where the instance methods pass this.
    */
   private static final Class<DashboardResourceJdbcUtils> thisClass = DashboardResourceJdbcUtils.class;

   

   /********************************************/
   /* Constructor                              */
   /********************************************/
   
   private DashboardResourceJdbcUtils() {
   }

   
   
   /********************************************/
   /* Singleton                                */
   /********************************************/
   
   private static volatile DashboardResourceJdbcUtils singleton;

   /**
    * @return The singleton instance for this class.
    */
   public static DashboardResourceJdbcUtils singleton() {
      // Name under which entry, exit and trace lines are logged for this method.
      final String fn = "singleton";
      // The finally block logs the exit whether the instance already existed, was just built, or
      // its construction threw.
      try {
         logger.traceEntry(thisClass, fn);
         // Double-checked locking. The outer test skips the lock once the instance exists. The
         // inner test stops two threads that both saw null from each building an instance. The
         // volatile field makes the fully constructed object visible to other threads.
         if (singleton == null) {
            synchronized (DashboardResourceJdbcUtils.class) {
               if (singleton == null)
                  singleton = new DashboardResourceJdbcUtils();
            }
         }
         // Every caller gets the same instance. Because this class holds no per-call state in
         // fields, one instance can serve concurrent requests.
         return singleton;
      }
      finally {
         logger.traceExit(thisClass, fn);
      }
   }



   /********************************************/
   /* Get                                      */
   /********************************************/

   private static final String SQL_GET_BY_START_DATE = "SELECT AE.ANALYSIS_ELEMENT_ID, AE.NAME, AE.ELEMENT_SYSTEM_TYPE_ID, AR.RUNS, AR.FAILED_RUNS," +
   "AR.ASSESSMENTS, AR.RUN_START, DM.VERSION_STRING, AR.RUN_MAXTIME FROM CFCONFIG.ANALYSIS_ELEMENT AE INNER JOIN CFCONFIG.DEPLOYMENT_METADATA DM ON (" +
   " AE.ANALYSIS_ELEMENT_ID = DM.ANALYSIS_ELEMENT_ID ) INNER JOIN ( SELECT VERSION, RUN_START AS RUN_MAXTIME, COUNT_BIG( A_RUNS.ANALYSIS_RUN_ID )" +
   "OVER( PARTITION BY A_RUNS.ANALYSIS_RUN_ID ) AS RUNS, ( COUNT_BIG( A_RUNS.ANALYSIS_RUN_ID ) OVER( PARTITION BY A_RUNS.ANALYSIS_RUN_ID ) *" +
   " ( A_RUNS.RUN_SUCCEEDED - 1 ) ) * -1 AS FAILED_RUNS, ROW_NUMBER() OVER( PARTITION BY VERSION ORDER BY A_RUNS.RUN_START DESC )" + 
   " AS RUN_START, RESULTS.ASSESSMENTS  FROM CFAUDIT.ANALYSIS_RUN A_RUNS INNER JOIN ( SELECT ANALYSIS_RUN_ID, SUM(1) AS ASSESSMENTS  " +
   "FROM CFAUDIT.ASSESSMENT_RESULTS  GROUP BY ANALYSIS_RUN_ID) RESULTS ON ( A_RUNS.ANALYSIS_RUN_ID = RESULTS.ANALYSIS_RUN_ID ) )" +
   " AR ON ( DM.VERSION = AR.VERSION ) WHERE DM.DEPLOYMENT_STATUS_ID = ( SELECT DEPLOYMENT_STATUS_ID FROM CFCONFIG.DEPLOYMENT_STATUS " +
   "WHERE stereotype = 'approved' ) AND ( DM.DEPLOYED_TIMESTAMP BETWEEN ? AND CURRENT_TIMESTAMP )";
   /**
    * Takes four parameters: 1 and 3 are the start, 2 and 4 the end, and both pairs set the same
    * window. The window runs from the start truncated with 'ddd' up to the truncated end plus one,
    * so all of the end day is covered. RUN_AGGR_QRY groups runs by element and deployed version,
    * for approved or suspended deployments only. FAILED_RUNS is SUM(RUN_SUCCEEDED - 1) * -1: for
    * RUN_SUCCEEDED values 1, 0, 0 the sum is -2, which gives 2. The outer query rejoins the runs
    * in the window and counts their assessment rows, with newest RUN_MAXTIME first and then name.
    */
   private static final String SQL_GET_BY_STARTEND_DATE = "WITH RUN_AGGR_QRY AS (SELECT AE.ANALYSIS_ELEMENT_ID AS ANALYSIS_ELEMENT_ID, AE.NAME AS NAME, " +
   "AE.ELEMENT_SYSTEM_TYPE_ID AS ELEMENT_SYSTEM_TYPE_ID, EST.NAME AS ELEMENT_SYSTEM_TYPE, DM.VERSION AS VERSION, DM.VERSION_STRING AS VERSION_STRING, " +
   "COUNT (AR.ANALYSIS_RUN_ID) AS RUNS, (SUM (AR.RUN_SUCCEEDED - 1) * -1) AS FAILED_RUNS, MIN (AR.RUN_START) AS RUN_MINTIME, MAX (AR.RUN_START) AS " +
   "RUN_MAXTIME FROM CFCONFIG.ANALYSIS_ELEMENT AE INNER JOIN CFCONFIG.ELEMENT_SYSTEM_TYPE EST ON (EST.ELEMENT_SYSTEM_TYPE_ID = AE.ELEMENT_SYSTEM_TYPE_ID)" +
   " INNER JOIN CFCONFIG.DEPLOYMENT_METADATA DM ON (DM.ANALYSIS_ELEMENT_ID = AE.ANALYSIS_ELEMENT_ID) INNER JOIN CFCONFIG.DEPLOYMENT_STATUS DS ON " +
   "(DS.DEPLOYMENT_STATUS_ID = DM.DEPLOYMENT_STATUS_ID AND DS.STEREOTYPE IN ('approved', 'suspended')) INNER JOIN CFAUDIT.ANALYSIS_RUN AR ON " +
   "(AR.VERSION = DM.VERSION) WHERE AR.RUN_START >= TRUNC (CAST (? AS TIMESTAMP), 'ddd') AND AR.RUN_START < (TRUNC (CAST (? AS TIMESTAMP), 'ddd') + 1) GROUP BY " + 
   "AE.ANALYSIS_ELEMENT_ID, AE.NAME, AE.ELEMENT_SYSTEM_TYPE_ID, EST.NAME, DM.VERSION, DM.VERSION_STRING) SELECT RAQ.ANALYSIS_ELEMENT_ID, RAQ.NAME, " +
   "RAQ.ELEMENT_SYSTEM_TYPE_ID, RAQ.ELEMENT_SYSTEM_TYPE, RAQ.VERSION, RAQ.VERSION_STRING, RAQ.RUNS, RAQ.FAILED_RUNS, RAQ.RUN_MINTIME, RAQ.RUN_MAXTIME, " +
   "COUNT (ASR.ANALYSIS_RUN_ID) AS ASSESSMENTS FROM RUN_AGGR_QRY RAQ INNER JOIN CFAUDIT.ANALYSIS_RUN AR1 ON (AR1.VERSION = RAQ.VERSION) LEFT OUTER JOIN " +
   "CFAUDIT.ASSESSMENT_RESULTS ASR ON (ASR.ANALYSIS_RUN_ID = AR1.ANALYSIS_RUN_ID) WHERE AR1.RUN_START >= TRUNC (CAST (? AS TIMESTAMP), 'ddd') AND " +
   "AR1.RUN_START < (TRUNC (CAST (? AS TIMESTAMP), 'ddd') + 1) GROUP BY RAQ.ANALYSIS_ELEMENT_ID, RAQ.NAME, RAQ.ELEMENT_SYSTEM_TYPE_ID, RAQ.ELEMENT_SYSTEM_TYPE, " +
   "RAQ.VERSION, RAQ.VERSION_STRING, RAQ.RUNS, RAQ.FAILED_RUNS, RAQ.RUN_MINTIME, RAQ.RUN_MAXTIME ORDER BY RAQ.RUN_MAXTIME DESC, RAQ.NAME ASC";
   /**
    * Takes two parameters, start and end, over the same day-truncated window. DAY_AGGR_QRY gives
    * one row per day that has runs, with the run and failure counts. The outer query joins back
    * every run on that day, without a version or status filter, and counts the assessment rows
    * left-joined to them. A run with no results adds nothing, because COUNT skips the null
    * ANALYSIS_RUN_ID. Days with no runs produce no row, and rows come in ascending day order.
    */
   private static final String SQL_GET_CHART_DATA_BY_STARTEND_DATE = "WITH DAY_AGGR_QRY AS (SELECT TRUNC (AR.RUN_START, 'ddd') AS RUN_DAY, COUNT (AR.ANALYSIS_RUN_ID) AS RUNS, " +
   "(SUM (AR.RUN_SUCCEEDED - 1) * -1) AS FAILED_RUNS FROM CFAUDIT.ANALYSIS_RUN AR WHERE AR.RUN_START >= TRUNC (CAST (? AS TIMESTAMP), 'ddd') AND AR.RUN_START < " +
   "(TRUNC (CAST (? AS TIMESTAMP), 'ddd') + 1) GROUP BY TRUNC (AR.RUN_START, 'ddd')) SELECT DAQ.RUN_DAY, DAQ.RUNS, DAQ.FAILED_RUNS, COUNT (ASR.ANALYSIS_RUN_ID) " +
   "AS ASSESSMENTS FROM DAY_AGGR_QRY DAQ INNER JOIN CFAUDIT.ANALYSIS_RUN AR ON (AR.RUN_START >= DAQ.RUN_DAY AND AR.RUN_START < DAQ.RUN_DAY + 1) LEFT OUTER JOIN " +
   "CFAUDIT.ASSESSMENT_RESULTS ASR ON (ASR.ANALYSIS_RUN_ID = AR.ANALYSIS_RUN_ID) GROUP BY DAQ.RUN_DAY, DAQ.RUNS, DAQ.FAILED_RUNS ORDER BY DAQ.RUN_DAY ASC";
   /**
    * Reads the whole table with no parameters and no filter, so the list returned has one entry
    * per stored system type.
    */
   private static final String SQL_GET_SYSTEMTYPEDATA = "SELECT ELEMENT_SYSTEM_TYPE_ID, STEREOTYPE, NAME, DESCRIPTION FROM CFCONFIG.ELEMENT_SYSTEM_TYPE";
   /**
    * Reads every deployment row without a filter, so one element can appear once for each version
    * it was deployed with.
    */
   private static final String SQL_GET_DEPLOYMENTDATA = "SELECT DEPLOYED_TIMESTAMP, VERSION, VERSION_STRING, USERID, ANALYSIS_ELEMENT_ID FROM CFCONFIG.DEPLOYMENT_METADATA";
   /**
    * Reads every fraud assessment value with no parameters. IS_DETECTION is read as an integer
    * column.
    */
   private static final String SQL_GET_FRAUDASSESSMENTDATA = "SELECT FRAUD_ASSESSMENT_VALUE_ID, STEREOTYPE, IS_DETECTION FROM CFFACT.FRAUD_ASSESSMENT_VALUE";
   /**
    * Takes the element id, then start, then end. RUN_AGGR_QRY builds per-version, per-day run
    * totals for that element. DAILY_SUM_QUERY adds each day's assessment count. The final select
    * returns one row per run, repeating its day's totals on each run of that day.
    * ASSESSMENTS_PROCESSED counts result rows whose PROCESSED is 'P'. ASSESSMENTS_NOT_PROCESSED
    * counts rows with any other non-null value. A run with no results comes in through the left
    * join with PROCESSED null and adds to neither count.
    */
   private static final String SQL_GET_FLOWINSTANCEDATA = "WITH RUN_AGGR_QRY AS (SELECT AE.ANALYSIS_ELEMENT_ID AS ANALYSIS_ELEMENT_ID, AE.NAME AS NAME, " + 
   "AE.ELEMENT_SYSTEM_TYPE_ID AS ELEMENT_SYSTEM_TYPE_ID, EST.NAME AS ELEMENT_SYSTEM_TYPE, DM.VERSION AS VERSION, DM.VERSION_STRING AS VERSION_STRING, " +
   "TRUNC (AR.RUN_START, 'ddd') AS RUN_DAY, COUNT (AR.ANALYSIS_RUN_ID) AS DAILY_RUNS, (SUM (AR.RUN_SUCCEEDED - 1) * -1) AS DAILY_FAILED_RUNS " +
   "FROM CFCONFIG.ANALYSIS_ELEMENT AE INNER JOIN CFCONFIG.ELEMENT_SYSTEM_TYPE EST ON (EST.ELEMENT_SYSTEM_TYPE_ID = AE.ELEMENT_SYSTEM_TYPE_ID) " +
   "INNER JOIN CFCONFIG.DEPLOYMENT_METADATA DM ON (DM.ANALYSIS_ELEMENT_ID = AE.ANALYSIS_ELEMENT_ID) INNER JOIN CFCONFIG.DEPLOYMENT_STATUS DS " +
   "ON (DS.DEPLOYMENT_STATUS_ID = DM.DEPLOYMENT_STATUS_ID AND DS.STEREOTYPE IN ('approved', 'suspended')) INNER JOIN CFAUDIT.ANALYSIS_RUN AR " +
   "ON (AR.VERSION = DM.VERSION) WHERE AE.ANALYSIS_ELEMENT_ID = ? AND AR.RUN_START >= TRUNC (CAST (? AS TIMESTAMP), 'ddd') AND AR.RUN_START < " +
   "(TRUNC (CAST (? AS TIMESTAMP), 'ddd') + 1) GROUP BY AE.ANALYSIS_ELEMENT_ID, AE.NAME, AE.ELEMENT_SYSTEM_TYPE_ID, EST.NAME, DM.VERSION, " +
   "DM.VERSION_STRING, TRUNC (AR.RUN_START, 'ddd')), DAILY_SUM_QUERY AS (SELECT RAQ.ANALYSIS_ELEMENT_ID, RAQ.NAME, RAQ.ELEMENT_SYSTEM_TYPE_ID, " +
   "RAQ.ELEMENT_SYSTEM_TYPE, RAQ.VERSION, RAQ.VERSION_STRING, RAQ.RUN_DAY, RAQ.DAILY_RUNS, RAQ.DAILY_FAILED_RUNS, COUNT (ASR1.ANALYSIS_RUN_ID) AS " +
   "DAILY_ASSESSMENTS FROM RUN_AGGR_QRY RAQ INNER JOIN CFAUDIT.ANALYSIS_RUN AR1 ON (AR1.VERSION = RAQ.VERSION AND AR1.RUN_START >= RAQ.RUN_DAY AND" + 
   " AR1.RUN_START < (RAQ.RUN_DAY + 1)) LEFT OUTER JOIN CFAUDIT.ASSESSMENT_RESULTS ASR1 ON (ASR1.ANALYSIS_RUN_ID = AR1.ANALYSIS_RUN_ID) " +
   "GROUP BY RAQ.ANALYSIS_ELEMENT_ID, RAQ.NAME, RAQ.ELEMENT_SYSTEM_TYPE_ID, RAQ.ELEMENT_SYSTEM_TYPE, RAQ.NAME, RAQ.VERSION, RAQ.VERSION_STRING, " +
   "RAQ.RUN_DAY, RAQ.DAILY_RUNS, RAQ.DAILY_FAILED_RUNS) SELECT DSQ.NAME, DSQ.ELEMENT_SYSTEM_TYPE, DSQ.VERSION_STRING, DSQ.RUN_DAY, DSQ.DAILY_RUNS, " +
   "DSQ.DAILY_FAILED_RUNS, DSQ.DAILY_ASSESSMENTS, AR2.ANALYSIS_RUN_ID, AR2.RUN_START, AR2.RUN_END, AR2.RUN_SUCCEEDED, COUNT (ASR2.ANALYSIS_RUN_ID) " +
   "AS DETAIL_ASSESSMENTS, SUM (CASE ASR2.PROCESSED WHEN 'P' THEN 1 ELSE 0 END) AS ASSESSMENTS_PROCESSED, SUM (CASE WHEN ASR2.PROCESSED ='P' OR " +
   "ASR2.PROCESSED IS NULL THEN 0 ELSE 1 END) AS ASSESSMENTS_NOT_PROCESSED FROM DAILY_SUM_QUERY DSQ INNER JOIN CFAUDIT.ANALYSIS_RUN AR2 ON " +
   "(AR2.VERSION = DSQ.VERSION AND AR2.RUN_START >= DSQ.RUN_DAY AND AR2.RUN_START < (DSQ.RUN_DAY + 1)) LEFT OUTER JOIN CFAUDIT.ASSESSMENT_RESULTS " +
   "ASR2 ON (ASR2.ANALYSIS_RUN_ID = AR2.ANALYSIS_RUN_ID) GROUP BY DSQ.NAME, DSQ.ELEMENT_SYSTEM_TYPE, DSQ.VERSION_STRING, DSQ.RUN_DAY, DSQ.DAILY_RUNS, " +
   "DSQ.DAILY_FAILED_RUNS, DSQ.DAILY_ASSESSMENTS, AR2.ANALYSIS_RUN_ID, AR2.RUN_START, AR2.RUN_END, AR2.RUN_SUCCEEDED";
   /**
    * Takes two parameters, bound as given with no truncation, so runs count when start <=
    * run_start < end. q0 counts runs per element, version and day, where day_end_ts is the day's
    * last microsecond. q1 keeps each folio's MAX reference stereotype for that day. Since
    * 'updated' sorts after 'created', a folio with both counts only as updated. q3 is every
    * distinct run day in the whole table. Crossing it with every analysis element gives a row for
    * each element and day, and days without a matching q2 row get zero counts.
    */
   private static final String SQL_GET_FOLIO_GEN_DATA = "WITH q0 as (  SELECT t1.analysis_element_id, t1.version, TRUNC (t1.run_start) AS day_start_ts, " +
   "TRUNC (t1.run_start) + 1 days - 1 microseconds AS day_end_ts, COUNT (1) AS evaluations  FROM cfaudit.analysis_run t1 INNER JOIN cfconfig.deployment_metadata t2 " +
   "ON (t2.version = t1.version) INNER JOIN cfconfig.deployment_status t3 ON (t3.deployment_status_id = t2.deployment_status_id AND t3.stereotype IN ('approved', " +
   "'suspended', 'deprecated')) WHERE t1.run_start >= ? AND t1.run_start < ? GROUP BY t1.analysis_element_id, t1.version, TRUNC (t1.run_start), TRUNC (t1.run_start) " +
   "+ 1 days - 1 microseconds), q1 AS (  SELECT q0.analysis_element_id, q0.version, q0.evaluations, q0.day_start_ts, q0.day_end_ts, t5.folio_id, MAX (t6.stereotype) " +
   "AS folio_ref_type FROM q0 INNER JOIN cfaudit.analysis_run t4 ON (t4.version = q0.version AND t4.run_start >= q0.day_start_ts AND t4.run_start <= q0.day_end_ts) " +
   "INNER JOIN cfaudit.analysis_run_folio_reference t5 ON (t5.analysis_run_id = t4.analysis_run_id) INNER JOIN cfaudit.analysis_run_folio_reference_type t6 ON " +
   "(t6.analysis_run_folio_ref_type_id = t5.analysis_run_folio_ref_type_id) GROUP BY q0.analysis_element_id, q0.version, q0.evaluations, q0.day_start_ts, " +
   "q0.day_end_ts, t5.folio_id), q2 AS (  SELECT q0.analysis_element_id, q0.version, q0.evaluations, q0.day_start_ts AS run_day,  SUM(CASE q1.folio_ref_type " +
   "WHEN 'created' THEN 1 ELSE 0 END) AS opened_cnt,  SUM(CASE q1.folio_ref_type WHEN 'updated' THEN 1 ELSE 0 END) AS updated_cnt FROM q0 INNER JOIN q1 ON " +
   "(q1.version = q0.version AND q1.day_start_ts = q0.day_start_ts AND q1.day_end_ts = q0.day_end_ts) GROUP BY q0.analysis_element_id, q0.version,  " + 
   "q0.evaluations, q0.day_start_ts), q3 AS (SELECT DISTINCT TRUNC (run_start) AS run_day FROM cfaudit.analysis_run) SELECT t7.name as flow, q3.run_day, " + 
   "q2.analysis_element_id, COALESCE (q2.evaluations, 0) AS evaluations, COALESCE (q2.opened_cnt, 0) as opened, COALESCE (q2.updated_cnt, 0) as updated " +
   "FROM cfconfig.analysis_element t7 CROSS JOIN q3 LEFT OUTER JOIN q2 ON (q2.analysis_element_id = t7.analysis_element_id AND q2.run_day = q3.run_day) ";
   /**
    * Takes start and end over the day-truncated window. flow_assignee_info groups runs that have
    * folio references by element, version and assignee, keeping the distinct run count and the
    * first and last run start. flow_run_folio_details matches folios on assignee, comparing a null
    * assignee as 'Unassigned'. It marks a folio closed when its state stereotype contains 'closed'
    * and opened otherwise. The final left join keeps every analysis element, so an element with no
    * activity gets flow_run_cnt 0 and a null lastdate. Rows are ordered by flow name, then
    * investigator.
    */
   private static final String SQL_GET_FOLIO_FEEDBACK_DATA = "WITH flow_assignee_info AS (SELECT ae.analysis_element_id, dm.version as version, fo.assignee, " +
   "COUNT (DISTINCT ar.analysis_run_id) AS flow_run_cnt, MIN (ar.run_start) AS firstdate, MAX (ar.run_start) AS lastdate FROM cfconfig.analysis_element ae " +
   "INNER JOIN cfaudit.analysis_run ar ON (ar.analysis_element_id = ae.analysis_element_id) INNER JOIN cfconfig.deployment_metadata dm ON (dm.analysis_element_id" +
   " = ar.analysis_element_id) INNER JOIN cfconfig.deployment_status ds ON (ds.deployment_status_id = dm.deployment_status_id AND ds.stereotype IN ('approved', " +
   "'suspended', 'deprecated')) INNER JOIN cfaudit.analysis_run_folio_reference arfr ON (arfr.analysis_run_id = ar.analysis_run_id) INNER JOIN cffolio.folio fo " +
   "ON (fo.folio_id = arfr.folio_id) WHERE ar.run_start >= TRUNC (CAST (? AS TIMESTAMP), 'ddd') AND ar.run_start < (TRUNC (CAST (? AS TIMESTAMP), 'ddd') + 1) " +
   "GROUP BY ae.analysis_element_id, dm.version, fo.assignee), flow_run_folio_details AS (SELECT fai.analysis_element_id, fai.assignee, fai.flow_run_cnt, " +
   "fai.lastdate, fo1.folio_id, CAST (CASE WHEN fs.stereotype LIKE '%closed%' THEN 'closed' ELSE 'opened' END AS VARCHAR (6)) AS folio_status FROM " +
   "flow_assignee_info fai INNER JOIN cfaudit.analysis_run ar1 ON (ar1.version = fai.version AND ar1.run_start >= fai.firstdate AND ar1.run_start <= fai.lastdate) " +
   "INNER JOIN cfaudit.analysis_run_folio_reference arfr1 ON (arfr1.analysis_run_id = ar1.analysis_run_id) INNER JOIN cffolio.folio fo1 ON " +
   "(fo1.folio_id = arfr1.folio_id AND COALESCE (fo1.assignee, 'Unassigned') = COALESCE (fai.assignee, 'Unassigned')) INNER JOIN cffolio.folio_state fs ON " +
   "(fs.folio_state_id = fo1.folio_state_id) GROUP BY fai.analysis_element_id, fai.assignee, fai.flow_run_cnt, fai.lastdate, fo1.folio_id, " + 
   "fs.stereotype), flow_run_folio_stats AS (SELECT analysis_element_id, assignee, flow_run_cnt, lastdate, SUM (CASE WHEN folio_status LIKE '%closed%' " + 
   "THEN 1 ELSE 0 END) AS closed_cnt, SUM (CASE WHEN folio_status NOT LIKE '%closed%' THEN 1 ELSE 0 END) AS opened_cnt FROM flow_run_folio_details GROUP BY " +
   "analysis_element_id, assignee, flow_run_cnt, lastdate) SELECT ae.analysis_element_id, ae.name AS flow, COALESCE (frfs.assignee, 'Unassigned') AS investigator, " +
   "COALESCE (frfs.opened_cnt, 0) AS opened, COALESCE (frfs.closed_cnt,0) AS closed, frfs.lastdate, COALESCE (frfs.flow_run_cnt, 0) AS flow_run_cnt FROM " +
   "cfconfig.analysis_element ae LEFT OUTER JOIN flow_run_folio_stats frfs ON (frfs.analysis_element_id = ae.analysis_element_id) ORDER BY ae.name, " +
   "COALESCE (frfs.assignee, 'Unassigned')";
   /**
    * Takes one parameter, a data source name or NULL. It builds every combination of source
    * (system_ref rows with a stereotype, plus 'No data source') with object type and subtype, then
    * left-joins the real objects so empty combinations count 0. An object without a reference key
    * is counted under 'No data source', and a party without a type under 'Not assigned'. Each
    * source and type gets subtype rows (sort_order 1) followed by a 'Total' row (sort_order 2).
    * COALESCE(?, data_source) = data_source keeps every source when the parameter is NULL. Rows
    * whose source is 'Not applicable' are always kept.
    */
   private static final String SQL_GET_FOLIO_BASE_DATA = "WITH source_obtype_qry AS ( SELECT sr.name AS data_source, ot.name AS object_type FROM cffact.system_ref sr " +
   "CROSS JOIN cffact.object_type ot WHERE ot.name IN ('Account', 'Event', 'Party', 'Transaction') AND sr.stereotype IS NOT NULL UNION ALL SELECT CAST " +
   "('No data source' AS VARCHAR (100)) AS data_source, ot.name AS object_type FROM cffact.object_type ot WHERE ot.name IN ('Account', 'Event', 'Party', " +
   "'Transaction')), source_acct_type_qry AS ( SELECT soq.data_source, soq.object_type, aty.name AS object_subtype FROM cffact.account_type aty CROSS JOIN " +
   "source_obtype_qry soq WHERE soq.object_type = 'Account'), source_evt_type_qry AS ( SELECT soq.data_source, soq.object_type, ety.name AS object_subtype FROM " +
   "cffact.event_type ety CROSS JOIN source_obtype_qry soq WHERE soq.object_type = 'Event'), source_pty_type_qry AS ( SELECT soq.data_source, soq.object_type, " +
   "pty.name AS object_subtype FROM cffact.party_type pty CROSS JOIN source_obtype_qry soq WHERE soq.object_type = 'Party' UNION ALL SELECT soq.data_source, " +
   "soq.object_type, CAST ('Not assigned' AS VARCHAR (100)) AS object_subtype FROM source_obtype_qry soq WHERE soq.object_type = 'Party'), ref_key_qry AS ( " +
   "SELECT sr.name AS data_source, ot.name AS object_type, rk.object_id FROM cffact.reference_key rk INNER JOIN cffact.object_type ot ON (ot.object_type_id = " +
   "rk.object_type_id) INNER JOIN cffact.system_ref sr ON (sr.system_id = rk.system_id) WHERE ot.name IN ('Account', 'Event', 'Party', 'Transaction') AND " +
   "sr.stereotype IS NOT NULL), source_trx_type_qry AS ( SELECT soq.data_source, soq.object_type, tty.name AS object_subtype FROM cffact.transaction_type tty " +
   "CROSS JOIN source_obtype_qry soq WHERE soq.object_type = 'Transaction'), acct_qry AS ( SELECT CAST ('Account' AS VARCHAR (100)) AS object_type, " +
   "COALESCE (rk1.data_source, 'No data source') AS data_source, aty.name AS object_subtype, COALESCE (rk1.object_id, act.account_id) AS object_id FROM " +
   "cffact.account act INNER JOIN cffact.account_type aty ON (aty.account_type_id = act.account_type_id) LEFT OUTER JOIN ref_key_qry rk1 ON " +
   "(rk1.object_id = act.account_id AND rk1.object_type = 'Account')), event_qry AS ( SELECT CAST ('Event' AS VARCHAR (100)) AS object_type, COALESCE " +
   "(rk1.data_source, 'No data source') AS data_source, ety.name AS object_subtype, COALESCE (rk1.object_id, ev.event_id) AS object_id FROM cffact.event ev " +
   "INNER JOIN cffact.event_type ety ON (ety.event_type_id = ev.event_type_id) LEFT OUTER JOIN ref_key_qry rk1 ON (rk1.object_id = ev.event_id AND rk1.object_type " +
   "= 'Event')), party_qry AS ( SELECT CAST ('Party' AS VARCHAR (100)) AS object_type, COALESCE (rk1.data_source, 'No data source') AS data_source, COALESCE " +
   "(pty.name, 'Not assigned') AS object_subtype, COALESCE (rk1.object_id, pt.party_id) AS object_id FROM cffact.party pt LEFT OUTER JOIN cffact.party_type " +
   "pty ON (pty.party_type_id = pt.party_type_id) LEFT OUTER JOIN ref_key_qry rk1 ON (rk1.object_id = pt.party_id AND rk1.object_type = 'Party')), trx_qry AS ( " +
   "SELECT CAST ('Transaction' AS VARCHAR (100)) AS object_type, COALESCE (rk1.data_source, 'No data source') AS data_source, tty.name AS object_subtype, " +
   "COALESCE (rk1.object_id, tr.transaction_id) AS object_id FROM cffact.transaction_records tr INNER JOIN cffact.transaction_type tty ON " +
   "(tty.transaction_type_id = tr.transaction_type_id) LEFT OUTER JOIN ref_key_qry rk1 ON (rk1.object_id = tr.transaction_id AND rk1.object_type = " +
   "'Transaction')),  aggr_qry AS ( SELECT aty.data_source, aty.object_type, 1 AS sort_order, aty.object_subtype, COUNT (ac.object_id) AS record_cnt FROM " +
   "source_acct_type_qry aty LEFT OUTER JOIN acct_qry ac ON (ac.data_source = aty.data_source AND ac.object_type = aty.object_type AND ac.object_subtype = " +
   "aty.object_subtype) GROUP BY aty.data_source, aty.object_type, aty.object_subtype UNION ALL   SELECT aty.data_source, aty.object_type, 2 AS sort_order, " +
   "CAST ('Total' AS VARCHAR (100)) AS object_subtype, COUNT (ac.object_id) AS record_cnt FROM source_acct_type_qry aty LEFT OUTER JOIN acct_qry ac ON " +
   "(ac.data_source = aty.data_source AND ac.object_type = aty.object_type AND ac.object_subtype = aty.object_subtype) GROUP BY aty.data_source, " +
   "aty.object_type UNION ALL   SELECT ety.data_source, ety.object_type, 1 AS sort_order, ety.object_subtype, COUNT (ev.object_id) AS record_cnt FROM " +
   "source_evt_type_qry ety LEFT OUTER JOIN  event_qry ev ON (ev.data_source = ety.data_source AND ev.object_type = ety.object_type AND ev.object_subtype = " +
   "ety.object_subtype) GROUP BY ety.data_source, ety.object_type, ety.object_subtype UNION ALL   SELECT ety.data_source, ety.object_type, 2 AS sort_order, " +
   "CAST ('Total' AS VARCHAR (100)) AS object_subtype, COUNT (ev.object_id) AS record_cnt FROM source_evt_type_qry ety LEFT OUTER JOIN  event_qry ev ON " +
   "(ev.data_source = ety.data_source AND ev.object_type = ety.object_type AND ev.object_subtype = ety.object_subtype) GROUP BY ety.data_source, ety.object_type " +
   "UNION ALL   SELECT pty.data_source, pty.object_type, 1 AS sort_order, pty.object_subtype, COUNT (pt.object_id) AS record_cnt FROM source_pty_type_qry pty " +
   "LEFT OUTER JOIN party_qry pt ON (pt.data_source = pty.data_source AND pt.object_type = pty.object_type AND pt.object_subtype = pty.object_subtype) GROUP BY " +
   "pty.data_source, pty.object_type, pty.object_subtype UNION ALL   SELECT pty.data_source, pty.object_type, 2 AS sort_order, CAST ('Total' AS VARCHAR (100)) " +
   "AS object_subtype, COUNT (pt.object_id) AS record_cnt FROM source_pty_type_qry pty LEFT OUTER JOIN party_qry pt ON (pt.data_source = pty.data_source AND " +
   "pt.object_type = pty.object_type AND pt.object_subtype = pty.object_subtype) GROUP BY pty.data_source, pty.object_type UNION ALL   SELECT tty.data_source, " +
   "tty.object_type, 1 AS sort_order, tty.object_subtype, COUNT (tr.object_id) AS record_cnt FROM source_trx_type_qry tty LEFT OUTER JOIN  trx_qry tr ON " +
   "(tr.data_source = tty.data_source AND tr.object_type = tty.object_type AND tr.object_subtype = tty.object_subtype) GROUP BY tty.data_source, tty.object_type, " +
   "tty.object_subtype UNION ALL   SELECT tty.data_source, tty.object_type, 2 AS sort_order, CAST ('Total' AS VARCHAR (100)) AS object_subtype, COUNT " +
   "(tr.object_id) AS record_cnt FROM source_trx_type_qry tty LEFT OUTER JOIN  trx_qry tr ON (tr.data_source = tty.data_source AND tr.object_type = " +
   "tty.object_type AND tr.object_subtype = tty.object_subtype) GROUP BY tty.data_source, tty.object_type UNION ALL   SELECT CAST ('Not applicable' AS VARCHAR " +
   "(100)) AS data_source, CAST ('Investigation' AS VARCHAR (100))  AS object_type, 1 AS sort_order, fst.name AS object_subtype, COUNT (fo.folio_id) AS " +
   "record_cnt FROM cffolio.folio_state fst LEFT OUTER JOIN cffolio.folio fo ON (fo.folio_state_id = fst.folio_state_id) GROUP BY fst.name UNION ALL   SELECT " +
   "CAST ('Not applicable' AS VARCHAR (100)) AS data_source, CAST ('Investigation' AS VARCHAR (100)) AS object_type, 2 AS sort_order, CAST ('Total' AS VARCHAR " +
   "(100)) AS object_subtype, COUNT (1) AS record_cnt FROM cffolio.folio UNION ALL   SELECT CAST ('Not applicable' AS VARCHAR (100)) AS data_source, 'Flow' AS " +
   "object_type, 1 AS sort_order, CAST ('Total' AS VARCHAR (100)) AS object_subtype, COUNT (1) AS record_cnt FROM cfconfig.analysis_element UNION ALL   SELECT " +
   "sr.data_source, CAST ('Data Source' AS VARCHAR (100)) AS object_type, 1 AS sort_order, CAST ('Not applicable' AS VARCHAR (100)) AS object_subtype, " +
   "COUNT (rk.object_id) AS record_cnt FROM source_obtype_qry sr LEFT OUTER JOIN ref_key_qry rk ON (rk.data_source = sr.data_source AND rk.object_type = " +
   "sr.object_type) GROUP BY sr.data_source UNION ALL  SELECT sr.data_source, CAST ('Data Source' AS VARCHAR (100)) AS object_type, 2 AS sort_order, " +
   "CAST ('Total' AS VARCHAR (100)) AS object_subtype, COUNT (rk.object_id) AS record_cnt FROM source_obtype_qry sr LEFT OUTER JOIN ref_key_qry rk ON " +
   "(rk.data_source = sr.data_source AND rk.object_type = sr.object_type) GROUP BY sr.data_source) SELECT data_source, object_type, object_subtype, " +
   "record_cnt FROM aggr_qry WHERE COALESCE (?, data_source) = data_source OR data_source = 'Not applicable' ORDER BY data_source, object_type, sort_order, object_subtype";
   /**
    * Takes no parameters and covers all time. q0 counts assessment result rows per element and
    * version for approved, suspended or deprecated deployments. q1 and q2 count folios whose
    * latest reference type is 'created' or 'updated', as in the case generation query. A version
    * whose runs have no folio references has no q2 row. The outer left join keeps every analysis
    * element, so such elements show zero counts and a null ANALYSIS_ELEMENT_ID.
    */
   private static final String SQL_GET_ASSESSMENT_BY_FLOW = "WITH q0 as (  SELECT t1.analysis_element_id, t1.version, COUNT (1) AS assessments FROM cfaudit.analysis_run t1 " +
   "INNER JOIN cfconfig.deployment_metadata t2 ON (t2.version = t1.version) INNER JOIN cfconfig.deployment_status t3 ON (t3.deployment_status_id = t2.deployment_status_id AND t3.stereotype " + 
   "IN ('approved', 'suspended', 'deprecated')) INNER JOIN cfaudit.assessment_results t4 ON (t4.analysis_run_id = t1.analysis_run_id) GROUP BY t1.analysis_element_id, t1.version), q1 AS (  " +
   "SELECT q0.analysis_element_id, q0.version, q0.assessments, t6.folio_id, MAX (t7.stereotype) AS folio_ref_type FROM q0 INNER JOIN cfaudit.analysis_run t5 ON (t5.version = q0.version) INNER " +
   "JOIN cfaudit.analysis_run_folio_reference t6 ON (t6.analysis_run_id = t5.analysis_run_id) INNER JOIN cfaudit.analysis_run_folio_reference_type t7 ON (t7.analysis_run_folio_ref_type_id = " +
   "t6.analysis_run_folio_ref_type_id) GROUP BY q0.analysis_element_id, q0.version, q0.assessments, t6.folio_id), q2 AS (  SELECT q0.analysis_element_id, q0.version, q0.assessments, " +
   "SUM(CASE q1.folio_ref_type WHEN 'created' THEN 1 ELSE 0 END) AS opened_cnt, SUM(CASE q1.folio_ref_type WHEN 'updated' THEN 1 ELSE 0 END) AS updated_cnt FROM q0 INNER JOIN q1 ON " +
   "(q1.version = q0.version) GROUP BY q0.analysis_element_id, q0.version,  q0.assessments) SELECT t8.name as flow, q2.analysis_element_id, COALESCE (q2.assessments, 0) AS assessments, " +
   "COALESCE (q2.opened_cnt, 0) as opened, COALESCE (q2.updated_cnt, 0) as updated FROM cfconfig.analysis_element t8 LEFT OUTER JOIN q2 ON (q2.analysis_element_id = t8.analysis_element_id)";
   
   /********************************************/
   /* GET SYSTEM TYPE DATA                     */
   /********************************************/
   /**
    * @return All the system types in CFCONFIG.ELEMENT_SYSTEM_TYPE table
    * @throws SQLException if an error occurs while accessing the database
    */
   public List<SystemTypeBO> getSystemTypeData() throws SQLException {

      // Name used to tag this method's trace output.
      final String fn = "getSystemTypeData";
      // The trace flag is read once, so the string concatenation for the result is only built when
      // tracing is on.
      final boolean isTraceEnabled = logger.isTraceEnabled();

      // Starts as null so the finally block can close only what was actually opened before any
      // failure.
      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         logger.traceEntry(this, fn);

         final List<SystemTypeBO> result = new ArrayList<>();

         // A new connection is taken for each call and released in the finally block. No
         // connection is kept between calls.
         conn = iocdbDataSource.getConnection();
         stmt = conn.prepareStatement(SQL_GET_SYSTEMTYPEDATA);
         rs = stmt.executeQuery();
         SystemTypeBO systemType = null;
         // An empty table gives an empty list, never null.
         while (rs.next()) {

            // Get the column values
            systemType = new SystemTypeBO();
            // Columns are read by label, so the order of the SELECT list does not matter to this
            // mapping.
            systemType.name = rs.getString("NAME");
            systemType.typeId = rs.getInt("ELEMENT_SYSTEM_TYPE_ID");
            systemType.description = rs.getString("DESCRIPTION");
            systemType.stereotype = rs.getString("STEREOTYPE");

            // Add system type to collection
            result.add(systemType);
         }

         // Logs the whole list through its toString, which can be large when the table has many
         // rows.
         if (isTraceEnabled)
            logger.trace(this, fn, "result=" + result);

         return result;
      }
      catch (SQLException e) {
         // The exception goes back to the caller as it is, and the finally block still releases
         // the JDBC objects.
         throw e;
      }
      finally {
         // The result set and statement are passed ahead of the connection they came from, so the
         // cursor and statement are released before the connection is given back.
         close(rs, stmt, conn);
         logger.traceExit(this, fn);
      }
   }

   /********************************************/
   /* GET DEPLOYMENT DATA                      */
   /********************************************/
   /**
    * @return All the deployment metadata in CFCONFIG.DEPLOYMENT_METADATA table
    * @throws SQLException if an error occurs while accessing the database
    */
   public List<DeploymentBO> getDeploymentData() throws SQLException {

      // Name used to tag this method's trace output.
      final String fn = "getDeploymentData";
      final boolean isTraceEnabled = logger.isTraceEnabled();

      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         logger.traceEntry(this, fn);

         final List<DeploymentBO> result = new ArrayList<>();

         // Same pattern as getSystemTypeData, a fresh connection that is released in finally.
         conn = iocdbDataSource.getConnection();
         stmt = conn.prepareStatement(SQL_GET_DEPLOYMENTDATA);
         rs = stmt.executeQuery();
         DeploymentBO deployment = null;
         while (rs.next()) {

            // Get the metadata values
            deployment = new DeploymentBO();
            deployment.userId = rs.getString("USERID");
            // ResultSet.getInt returns 0 for SQL NULL, so a missing version and a version of 0
            // look the same here.
            deployment.version = rs.getInt("VERSION");
            deployment.versionString = rs.getString("VERSION_STRING");
            deployment.elementId = rs.getInt("ANALYSIS_ELEMENT_ID");
            // Stores the deployment time as epoch milliseconds.
            deployment.deployedTime = rs.getTimestamp("DEPLOYED_TIMESTAMP").getTime();

            // Add deployment metadata to collection
            result.add(deployment);
         }

         if (isTraceEnabled)
            logger.trace(this, fn, "result=" + result);

         return result;
      }
      catch (SQLException e) {
         // Passed on unchanged, and the finally block below still closes the result set, the
         // statement and the connection.
         throw e;
      }
      finally {
         close(rs, stmt, conn);
         logger.traceExit(this, fn);
      }
   }
   
   /********************************************/
   /* GET FRAUD ASSESSMENT DATA                */
   /********************************************/
   /**
    * @return All the fraud assessment metadata in CFFACT.FRAUD_ASSESSMENT_VALUE table
    * @throws SQLException if an error occurs while accessing the database
    */
   public List<FraudAssessmentMetaDataBO> getFraudAssessmentData() throws SQLException {

      // Name used to tag this method's trace output.
      final String fn = "getFraudAssessmentData";
      final boolean isTraceEnabled = logger.isTraceEnabled();

      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         logger.traceEntry(this, fn);

         final List<FraudAssessmentMetaDataBO> result = new ArrayList<>();

         // No parameters are bound, because the query reads the whole table.
         conn = iocdbDataSource.getConnection();
         stmt = conn.prepareStatement(SQL_GET_FRAUDASSESSMENTDATA);
         rs = stmt.executeQuery();
         FraudAssessmentMetaDataBO fraudAssessment = null;
         while (rs.next()) {

            // Get the fraud assessment metadata values
            fraudAssessment = new FraudAssessmentMetaDataBO();
            fraudAssessment.assessmentId = rs.getInt("FRAUD_ASSESSMENT_VALUE_ID");
            // The column is copied as an int rather than a boolean. Callers test the number, with
            // SQL NULL read as 0 by getInt.
            fraudAssessment.isDetection = rs.getInt("IS_DETECTION");
            fraudAssessment.stereoType = rs.getString("STEREOTYPE");

            // Add fraud assessment metadata to collection
            result.add(fraudAssessment);
         }

         if (isTraceEnabled)
            logger.trace(this, fn, "result=" + result);

         return result;
      }
      catch (SQLException e) {
         throw e;
      }
      finally {
         // Releases the cursor and statement before the connection, as the other methods do.
         close(rs, stmt, conn);
         logger.traceExit(this, fn);
      }
   }

   /********************************************/
   /* GET USING DATES                          */
   /********************************************/
   /**
    * @return The per-flow run statistics and the daily chart data for the given date range
    * @throws SQLException if an error occurs while accessing the database
    */
   public AFDashboardResourceBO getForStartEndDate(long startDate, long endDate) throws SQLException {

       // Name used to tag this method's trace output.
       final String fn = "getForStartEndDate";
       final boolean isTraceEnabled = logger.isTraceEnabled();

       Connection conn = null;
       PreparedStatement stmt = null;
       // A second statement and result set, for the chart query, are kept apart so both can be
       // closed in finally.
       PreparedStatement chartStmt = null;
       ResultSet rs = null;
       ResultSet chartRs = null;

       try {
          logger.traceEntry(this, fn);

          // Logs the raw epoch-millisecond inputs before they are converted to timestamps.
          if (isTraceEnabled) {
             logger.trace(this, fn, "startDate=" + startDate);
             logger.trace(this, fn, "endDate=" + endDate);
          }

          // tableList gets one entry per element and version, and chartList gets one entry per
          // day. Both start empty, so a window with no runs returns two empty lists.
          final List<DashboardResourceBO> tableList = new ArrayList<>();
          final List<DashboardChartResourceBO> chartList = new ArrayList<>();
          
          // Both queries run on this one connection, one after the other.
          conn = iocdbDataSource.getConnection();
          stmt = conn.prepareStatement(SQL_GET_BY_STARTEND_DATE);
          
          // The four markers come in the order start, end, start, end. The second pair bounds the
          // join that counts assessments, so binding it to other values would count assessments
          // from runs outside the window used for the run totals.
          stmt.setTimestamp(1, new Timestamp(startDate));
          stmt.setTimestamp(2, new Timestamp(endDate));
          stmt.setTimestamp(3, new Timestamp(startDate));
          stmt.setTimestamp(4, new Timestamp(endDate));
          
          rs = stmt.executeQuery();
          DashboardResourceBO resource = null;
          while (rs.next()) {

             // Get the column values
          	 resource = new DashboardResourceBO();
             resource.elementId = rs.getInt("ANALYSIS_ELEMENT_ID");
             resource.name = rs.getString("NAME");
             resource.typeId = rs.getInt("ELEMENT_SYSTEM_TYPE_ID");
             resource.runs = rs.getInt("RUNS");
             resource.failedRuns = rs.getInt("FAILED_RUNS");
             resource.assessments = rs.getInt("ASSESSMENTS");
             // Checked before use so that a null RUN_MAXTIME leaves lastDate at its default
             // instead of calling getTime on null.
             if(rs.getTimestamp("RUN_MAXTIME") != null)
            	 resource.lastDate = rs.getTimestamp("RUN_MAXTIME").getTime();
             // VERSION_STRING is the readable version label, not the numeric VERSION used in the
             // joins.
             resource.version = rs.getString("VERSION_STRING");

             // Add resource to collection
             tableList.add(resource);
          }
          
          // Prepared only after the table results have been read. The first result set stays open
          // until finally.
          chartStmt = conn.prepareStatement(SQL_GET_CHART_DATA_BY_STARTEND_DATE);
          chartStmt.setTimestamp(1, new Timestamp(startDate));
          // Two markers, start then end, matching the two TRUNC bounds of the chart query.
          chartStmt.setTimestamp(2, new Timestamp(endDate));
          
          chartRs = chartStmt.executeQuery();
          DashboardChartResourceBO chartResource = null;
          // Rows come in ascending RUN_DAY order, so chartList is already sorted by date.
          while (chartRs.next()) {
        	  chartResource = new DashboardChartResourceBO();
        	  chartResource.runs = chartRs.getInt("RUNS");
              chartResource.failedRuns = chartRs.getInt("FAILED_RUNS");
              chartResource.assessments = chartRs.getInt("ASSESSMENTS");
              // RUN_DAY is guarded the same way as RUN_MAXTIME, and runDay keeps its default when
              // it is null.
              if(chartRs.getTimestamp("RUN_DAY") != null)
            	  chartResource.runDay = chartRs.getTimestamp("RUN_DAY").getTime();
              
              chartList.add(chartResource);
          }
          
          // Packs the table list and the chart list into one object for the caller.
          AFDashboardResourceBO result = new AFDashboardResourceBO(tableList, chartList);

          if (isTraceEnabled)
             logger.trace(this, fn, "result=" + result);

          return result;
       }
       catch (SQLException e) {
          throw e;
       }
       finally {
          // The chart objects are closed with no connection passed. The connection goes only to
          // the last close call, after both statements are released.
          close(chartRs, chartStmt, (Connection) null);
          close(rs, stmt, conn);
          logger.traceExit(this, fn);
       }
    }
 
   /********************************************/
   /* GET USING DATES                          */
   /********************************************/
   /**
    * @return The daily case generation statistics per flow for the given date range
    * @throws SQLException if an error occurs while accessing the database
    */
   public List<CaseGenResourceBO> getCaseGenForStartEndDate(long startDate, long endDate) throws SQLException {

       // Name used to tag this method's trace output.
       final String fn = "getCaseGenForStartEndDate";
       final boolean isTraceEnabled = logger.isTraceEnabled();

       Connection conn = null;
       PreparedStatement stmt = null;
       ResultSet rs = null;

       try {
          logger.traceEntry(this, fn);

          if (isTraceEnabled) {
             logger.trace(this, fn, "startDate=" + startDate);
             logger.trace(this, fn, "endDate=" + endDate);
          }

          final List<CaseGenResourceBO> result = new ArrayList<>();
          
          conn = iocdbDataSource.getConnection();
          // The query crosses every analysis element with every run day, so the raw result can be
          // much larger than the rows kept below.
          stmt = conn.prepareStatement(SQL_GET_FOLIO_GEN_DATA);
          
          // Bound as exact timestamps, not truncated to days, so the window is start inclusive and
          // end exclusive to the millisecond.
          stmt.setTimestamp(1, new Timestamp(startDate));
          stmt.setTimestamp(2, new Timestamp(endDate));
          
          rs = stmt.executeQuery();
          CaseGenResourceBO cg = null;
          while (rs.next()) {
        	  // Drops the zero rows made by the cross join: element and day pairs with no runs, or
        	  // with runs but no folio references. Their ANALYSIS_ELEMENT_ID is null as well.
        	  if (rs.getInt("EVALUATIONS") > 0) {
        		 cg = new CaseGenResourceBO();
        		 cg.elementId = rs.getInt("ANALYSIS_ELEMENT_ID");
        		 cg.flow = rs.getString("FLOW");
        		 cg.assessments = rs.getInt("EVALUATIONS");
        	     cg.opened = rs.getInt("OPENED");
        	     cg.updated = rs.getInt("UPDATED");
        	     // RUN_DAY is the truncated day taken from q3, stored as epoch milliseconds at the
        	     // start of that day.
        	     cg.runstart = rs.getTimestamp("RUN_DAY").getTime();
        	     result.add(cg);
        	  }
          }
          
          // Kept as double so the later divisions are floating point and do not truncate to whole
          // numbers.
          double invTotal = 0;
          double newCasePercent = 0;
          double overallPercent = 0;
          
          // First pass: the denominator is the total of opened plus updated over all kept rows,
          // across every flow and day together.
          for(int i = 0; i < result.size(); i++) {
        	  invTotal += result.get(i).getOpened();
        	  invTotal += result.get(i).getUpdated();
          }
          
          for(int i = 0; i < result.size(); i++) {
        	  // Example: rows (opened 3, updated 1) and (opened 4, updated 2) give invTotal 10.
        	  // The first row gets nc 30 and o 40, and the second gets nc 40 and o 60. If every
        	  // row has both counts 0, invTotal is 0 and both ratios are set to 0, so "0.00%" is
        	  // stored.
        	  newCasePercent = invTotal == 0 ? 0 : (result.get(i).getOpened()/invTotal)*100;
        	  // Overall share counts both opened and updated folios of this row against that same
        	  // grand total.
        	  overallPercent = invTotal == 0 ? 0 : ((result.get(i).getOpened() + result.get(i).getUpdated())/invTotal)*100;
        	  
        	  // %.2f keeps two decimal places: 33.333 becomes "33.33", 6.25 becomes "6.25", and
        	  // 100 becomes "100.00".
        	  String percentText = String.format("%.2f", newCasePercent);
        	  // Stored as text with a percent sign. String.format with no locale uses the default
        	  // locale, which sets the decimal separator.
        	  result.get(i).setNewCase(percentText + "%");
        	  
        	  percentText = String.format("%.2f", overallPercent);
        	  // The overall text reuses percentText, which by now holds the value formatted in the
        	  // line before.
        	  result.get(i).setOverall(percentText + "%");
          }
          
          if (isTraceEnabled)
             logger.trace(this, fn, "result=" + result);

          return result;
       }
       catch (SQLException e) {
          throw e;
       }
       finally {
          close(rs, stmt, conn);
          logger.traceExit(this, fn);
       }
    }
   
   /********************************************/
   /* GET USING DATES                          */
   /********************************************/
   /**
    * @return The investigator feedback per flow for the given date range
    * @throws SQLException if an error occurs while accessing the database
    */
   public List<InvFeedbackResourceBO> getInvFeedbackForStartEndDate(long startDate, long endDate) throws SQLException {

       // Name used to tag this method's trace output.
       final String fn = "getInvFeedbackForStartEndDate";
       final boolean isTraceEnabled = logger.isTraceEnabled();

       Connection conn = null;
       PreparedStatement stmt = null;
       ResultSet rs = null;

       try {
          logger.traceEntry(this, fn);

          if (isTraceEnabled) {
             logger.trace(this, fn, "startDate=" + startDate);
             logger.trace(this, fn, "endDate=" + endDate);
          }

          final List<InvFeedbackResourceBO> result = new ArrayList<>();
          
          conn = iocdbDataSource.getConnection();
          stmt = conn.prepareStatement(SQL_GET_FOLIO_FEEDBACK_DATA);
          
          // Two markers, start then end. The query truncates both to days, so the time of day in
          // the inputs does not matter.
          stmt.setTimestamp(1, new Timestamp(startDate));
          stmt.setTimestamp(2, new Timestamp(endDate));
          
          rs = stmt.executeQuery();
          InvFeedbackResourceBO ifr = null;
          while (rs.next()) {
        	  // Drops analysis elements with no folio activity in the window, which the final left
        	  // join returns with flow_run_cnt 0.
        	  if (rs.getInt("FLOW_RUN_CNT") > 0) {
        	      ifr = new InvFeedbackResourceBO();
        	      ifr.elementId = rs.getInt("ANALYSIS_ELEMENT_ID");
        		  ifr.flow = rs.getString("FLOW");
        		  // The query replaces a null assignee with 'Unassigned', so this field always
        		  // holds a name.
        		  ifr.investigator = rs.getString("INVESTIGATOR");
        	      ifr.opened = rs.getInt("OPENED");
        	      ifr.closed = rs.getInt("CLOSED");
        	      // LASTDATE is the latest run start for that element and assignee, stored in the
        	      // runstart field.
        	      ifr.runstart = rs.getTimestamp("LASTDATE").getTime();
        	      result.add(ifr);
        	  }
          }

          if (isTraceEnabled)
             logger.trace(this, fn, "result=" + result);

          return result;
       }
       catch (SQLException e) {
          throw e;
       }
       finally {
          close(rs, stmt, conn);
          logger.traceExit(this, fn);
       }
    }
   /********************************************/
   /* GET BASE DATA                            */
   /********************************************/
   /**
    * @return The record counts for the data source, the data source names and the assessments by flow
    * @throws SQLException if an error occurs while accessing the database
    */
   public BDDashboardResourceBO getBaseDataForDataSource(String ds) throws SQLException {

       // Name used to tag this method's trace output.
       final String fn = "getBaseDataForStartEndDate";
       final boolean isTraceEnabled = logger.isTraceEnabled();

       Connection conn = null;
       PreparedStatement stmt = null;
       // Three queries share one connection, but only two statement variables. stmt is reused for
       // the third query.
       PreparedStatement stmt2 = null;
       ResultSet rs = null;
       ResultSet rs2 = null;

       try {
          logger.traceEntry(this, fn);

          if (isTraceEnabled) {
             // The data source name is logged as given and may be null.
             logger.trace(this, fn, "datasource=" + ds);
          }

          final List<BaseDataResourceBO> chartData = new ArrayList<>();
          
          conn = iocdbDataSource.getConnection();
          stmt = conn.prepareStatement(SQL_GET_FOLIO_BASE_DATA);
          
          // When ds is bound as SQL NULL, the query's COALESCE makes the filter true for every
          // source, so all sources are returned.
          stmt.setString(1, ds);
          
          rs = stmt.executeQuery();
          BaseDataResourceBO bdr = null;
          while (rs.next()) {
              bdr = new BaseDataResourceBO();
              bdr.objectType = rs.getString("OBJECT_TYPE");
        	  bdr.objectSubType = rs.getString("OBJECT_SUBTYPE");
        	  // The count of objects for this source, type and subtype. The 'Total' rows hold the
        	  // sum over the subtypes.
        	  bdr.rec_count = rs.getInt("RECORD_CNT");
        	  bdr.datasource = rs.getString("DATA_SOURCE");
              chartData.add(bdr);
          }
          
          // Lists the same set of sources that the base query treats as real: system_ref rows
          // whose stereotype is not null.
          final String SQL_GET_DATASOURCES = "select name from cffact.system_ref where stereotype is not null";
          stmt2 = conn.prepareStatement(SQL_GET_DATASOURCES);
          
          rs2 = stmt2.executeQuery();
          List<String> datasources = new ArrayList<>();
          while(rs2.next()) {
        	  datasources.add(rs2.getString("NAME"));
          }
          
          List<BaseDataAssessmentByFlowBO> assessmentByFlowList = new ArrayList<>();
          // The first result set and statement are closed before stmt is reassigned, since after
          // that only the new ones are reached by the finally block. The connection stays open for
          // the next query.
          close(rs, stmt, (Connection) null);
          stmt = conn.prepareStatement(SQL_GET_ASSESSMENT_BY_FLOW);
          
          // Runs SQL_GET_ASSESSMENT_BY_FLOW with no parameters, so this list does not depend on
          // ds.
          rs = stmt.executeQuery();
          BaseDataAssessmentByFlowBO bdaf = null;
          while (rs.next()) {
        	  bdaf = new BaseDataAssessmentByFlowBO();
        	  bdaf.flow = rs.getString("FLOW");
        	  // Comes from q2 and is null, read as 0 by getInt, for elements with no assessment
        	  // data.
        	  bdaf.analysisElementId = rs.getInt("ANALYSIS_ELEMENT_ID");
        	  bdaf.assessments = rs.getInt("ASSESSMENTS");
        	  bdaf.opened = rs.getInt("OPENED");
        	  bdaf.updated = rs.getInt("UPDATED");
        	  assessmentByFlowList.add(bdaf);
          }
          
          // Bundles the counts, the source names and the assessment-by-flow list into one result.
          BDDashboardResourceBO result = new BDDashboardResourceBO(chartData, datasources, assessmentByFlowList);
          
          if (isTraceEnabled)
             logger.trace(this, fn, "result=" + result);

          return result;
       }
       catch (SQLException e) {
          throw e;
       }
       finally {
          // The source-list objects are closed without the connection, which is released only in
          // the final close call.
          close(rs2, stmt2, (Connection) null);
          close(rs, stmt, conn);
          logger.traceExit(this, fn);
       }
    }
   
   /********************************************/
   /* GET ASSESSMENTS BY FLOW                  */
   /********************************************/
   /**
    * @return The assessments and investigations by flow
    * @throws SQLException if an error occurs while accessing the database
    */
   public BDDashboardAssessmentByFlowBO getBaseDataAssessmentByFlow() throws SQLException {

       // Name used to tag this method's trace output.
       final String fn = "getBaseDataForStartEndDate";
       final boolean isTraceEnabled = logger.isTraceEnabled();

       Connection conn = null;
       PreparedStatement stmt = null;
       PreparedStatement stmt2 = null;
       ResultSet rs = null;
       ResultSet rs2 = null;

       try {
          logger.traceEntry(this, fn);
          
          final List<BaseDataAssessmentByFlowBO> chartData = new ArrayList<>();
          
          conn = iocdbDataSource.getConnection();

          // Runs the same query as the third step of getBaseDataForDataSource, with no parameters.
          stmt = conn.prepareStatement(SQL_GET_ASSESSMENT_BY_FLOW);
          
          rs = stmt.executeQuery();
          BaseDataAssessmentByFlowBO bdaf = null;
          // Yields one row per analysis element, including elements with no assessments, whose
          // counts are 0.
          while (rs.next()) {
        	  bdaf = new BaseDataAssessmentByFlowBO();
        	  bdaf.flow = rs.getString("FLOW");
        	  bdaf.analysisElementId = rs.getInt("ANALYSIS_ELEMENT_ID");
        	  bdaf.assessments = rs.getInt("ASSESSMENTS");
        	  bdaf.opened = rs.getInt("OPENED");
        	  bdaf.updated = rs.getInt("UPDATED");
        	  chartData.add(bdaf);
          }
          
          // Wraps the list in the result object the caller expects.
          BDDashboardAssessmentByFlowBO result = new BDDashboardAssessmentByFlowBO(chartData);
          
          if (isTraceEnabled)
             logger.trace(this, fn, "result=" + result);

          return result;
       }
       catch (SQLException e) {
          throw e;
       }
       finally {
          close(rs, stmt, conn);
          logger.traceExit(this, fn);
       }
    }
   
   /********************************************/
   /* GET USING DATES                          */
   /********************************************/
   /**
    * @return The run statistics of the approved flows deployed since the given start date
    * @throws SQLException if an error occurs while accessing the database
    */
   public List<DashboardResourceBO> getForStartDate(String startDate) throws SQLException {

      // Name used to tag this method's trace output.
      final String fn = "getForStartDate";
      final boolean isTraceEnabled = logger.isTraceEnabled();

      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         logger.traceEntry(this, fn);

         if (isTraceEnabled)
            logger.trace(this, fn, "startDate=" + startDate);

         final List<DashboardResourceBO> result = new ArrayList<>();
         
         conn = iocdbDataSource.getConnection();
         // Selects approved deployments whose DEPLOYED_TIMESTAMP lies between the bound value and
         // CURRENT_TIMESTAMP. It returns one row per joined run: RUN_MAXTIME holds that run's own
         // RUN_START, while the column aliased RUN_START is a ROW_NUMBER rank within the version,
         // newest first.
         stmt = conn.prepareStatement(SQL_GET_BY_START_DATE);
         
         if (startDate != null) {
            // The start is bound as a string, so the database converts it to a timestamp for the
            // BETWEEN comparison. Its text must be in a form the database accepts.
            stmt.setString(1, startDate);
         }

         rs = stmt.executeQuery();
         DashboardResourceBO resource = null;
         while (rs.next()) {

       	  // One object per run row. Repeated rows for the same element are not merged.
       	  resource = new DashboardResourceBO();

            // Get the column values
            resource.elementId = rs.getInt("ANALYSIS_ELEMENT_ID");
            resource.name = rs.getString("NAME");
            resource.typeId = rs.getInt("ELEMENT_SYSTEM_TYPE_ID");
            // Taken from the window counts in the query, which count rows per ANALYSIS_RUN_ID.
            resource.runs = rs.getInt("RUNS");
            resource.failedRuns = rs.getInt("FAILED_RUNS");
            resource.assessments = rs.getInt("ASSESSMENTS");
            // This method fills runstart, while getForStartEndDate fills lastDate, from the
            // same-named RUN_MAXTIME column.
            resource.runstart = rs.getTimestamp("RUN_MAXTIME").getTime();
            resource.version = rs.getString("VERSION_STRING");

            // Add resource to collection
            result.add(resource);
         }

         if (isTraceEnabled)
            logger.trace(this, fn, "result=" + result);

         return result;
      }
      catch (SQLException e) {
         throw e;
      }
      finally {
         close(rs, stmt, conn);
         logger.traceExit(this, fn);
      }
   }


   /********************************************/
   /* GET USING DATES                          */
   /********************************************/
   /**
    * @return The run details of the given flow for the given date range
    * @throws SQLException if an error occurs while accessing the database
    */
   public List<FlowDetailDataBO> getFlowDetailData(int elementId, long startDate, long endDate) throws SQLException {

       // Name used to tag this method's trace output.
       final String fn = "getFlowDetailData";
       final boolean isTraceEnabled = logger.isTraceEnabled();

       Connection conn = null;
       PreparedStatement stmt = null;
       ResultSet rs = null;

       try {
          logger.traceEntry(this, fn);

          if (isTraceEnabled) {
             // Logged with the label assessmentId, though the value is the element id bound as the
             // first query parameter.
             logger.trace(this, fn, "assessmentId=" + elementId);
             logger.trace(this, fn, "startDate=" + startDate);
             logger.trace(this, fn, "endDate=" + endDate);
          }

          final List<FlowDetailDataBO> result = new ArrayList<>();
          
          conn = iocdbDataSource.getConnection();
          stmt = conn.prepareStatement(SQL_GET_FLOWINSTANCEDATA);
          
          // The bind order is the element id, then start, then end, matching the order of the
          // markers in the query.
          stmt.setInt(1, elementId);
          stmt.setTimestamp(2, new Timestamp(startDate));
          stmt.setTimestamp(3, new Timestamp(endDate));
            
          rs = stmt.executeQuery();
          FlowDetailDataBO flowDetail = null;
           
          // Each row is one run, and every run on the same day carries that day's same totals.
          while (rs.next()) {
              flowDetail = new FlowDetailDataBO();
                
              // Any exception while reading RUN_SUCCEEDED makes the run count as not succeeded
              // (0), so the row is still kept.
              try {
                  flowDetail.succeeded = rs.getInt("RUN_SUCCEEDED");    
              }
              catch(Exception ex) {
                  flowDetail.succeeded = 0;
              }
              
              flowDetail.runId = rs.getInt("ANALYSIS_RUN_ID");
              flowDetail.assessments = rs.getInt("DAILY_ASSESSMENTS");
              // A daily total for the version, copied to every run of that day and not specific to
              // this run.
              flowDetail.failures = rs.getInt("DAILY_FAILED_RUNS");
              // Counted per run: result rows marked 'P' and result rows with another non-null
              // value.
              flowDetail.processed = rs.getInt("ASSESSMENTS_PROCESSED");
              flowDetail.notprocessed = rs.getInt("ASSESSMENTS_NOT_PROCESSED");
              flowDetail.runs = rs.getInt("DAILY_RUNS");
              try {
                  // getTimestamp returns null for SQL NULL, and calling getTime on it throws. The
                  // catch turns that into -1, which callers must treat as a missing time rather
                  // than a real instant.
                  flowDetail.runDay = rs.getTimestamp("RUN_DAY").getTime(); 
              }
              catch(Exception ex) {
                  flowDetail.runDay = -1;
              }
              try {
                  // Uses the same -1 fallback for a missing or unreadable run start.
                  flowDetail.startDate = rs.getTimestamp("RUN_START").getTime();
              }
              catch(Exception ex) {
                  flowDetail.startDate = -1;
              }
              try {
                  // Uses the same -1 fallback for the run end, so a run without RUN_END is still
                  // returned.
                  flowDetail.endDate = rs.getTimestamp("RUN_END").getTime();
              }
              catch(Exception ex) {
                  flowDetail.endDate = -1;
              }
              // The readable version label of the deployment this run belongs to.
              flowDetail.version = rs.getString("VERSION_STRING");
              result.add(flowDetail);
          }
          
          if (isTraceEnabled)
          logger.trace(this, fn, "result=" + result);

          // Runs on the element's versions with no rows in the window give an empty list.
          return result;
       }
       catch (SQLException e) {
          throw e;
       }
       finally {
          // Releases the cursor and statement before the connection, as the other methods do.
          close(rs, stmt, conn);
          logger.traceExit(this, fn);
       }
    }
}
