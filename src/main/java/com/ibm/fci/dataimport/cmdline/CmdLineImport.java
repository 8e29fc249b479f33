/*
 * Parses command-line arguments into connection settings and import options, then runs one command
 * against a REST-backed data import client held in di. The client is built once, after host, port
 * and token are read, and every helper shares it. Most commands list, register, introspect or
 * delete system references, mappings and jobs, then return at once. -csv and -sysref instead fall
 * through to a loop that loads each mapping properties file, runs it as a job, polls until the job
 * ends and may trigger notify processing for it. Text comes from a resource bundle, status goes to
 * stdout, errors to stderr, and main exits with 0 or 1.
 */
package com.ibm.fci.dataimport.cmdline;

import com.ibm.fci.ObjectType;
import com.ibm.fci.dao.audit.pojo.DataImportErrorLogPOJO;
import com.ibm.fci.dao.audit.pojo.DataImportPOJO;
import com.ibm.fci.dao.audit.pojo.SeqStatusPOJO;
import com.ibm.fci.dao.data_import.pojo.DataImportViaREST;
import com.ibm.fci.dao.data_import.pojo.MetadataMappingPOJO;
import com.ibm.fci.dao.data_import.pojo.SystemRefPOJO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 *
 * This is the command-line version of the data import tools.
 *
 * It does things such as:
 *    run a Mapping
 *    list status of a job id
 *    list status of a mapping import
 *    define a data source/mapping in the database
 *    introspect on a data source
 *    load a mapping into the database from a properties file
 *    etc
 *
 */
public class CmdLineImport {

    public static final String COPYRIGHT =
      "\n" +
      "\n" +
      "Licensed Materials - Property of Exemplar\n" +
      "\n" +
      "Exemplar Data Suite PID 5900-A0H\n" +
      "\n" +
      "Exemplar Data Suite, Private PID 5737-E41\n" +
      "\n" +
      "(C) Copyright Exemplar Corp. 2017, 2018  All Rights Reserved\n" +
      "\n" +
      "US Government Users Restricted Rights - Use, duplication or\n" +
      "disclosure restricted by GSA ADP Schedule Contract with\n" +
      "Exemplar Corp.\n" +
      "\n";

    /**
     * Loaded once when the class initializes. If the bundle itself cannot be found, getBundle
     * throws MissingResourceException, the class fails to initialize and no command runs. A single
     * missing key is handled more gently by getMessage.
     */
    private static ResourceBundle rb = ResourceBundle.getBundle("com.ibm.fci.dataimport.cmdline.DataImport_messages-EclipseDebugOnly");

    /**
     * Keys into the resource bundle. Each value is used as a MessageFormat pattern, with its
     * placeholders filled by makeMessage or by the usage helpers.
     */
    private static final String MSG_USAGE = "usage";
    private static final String MSG_USAGE_SHORT = "usage_short";
    private static final String MSG_MISSING_PARAM = "usage_missing_param";
    private static final String MSG_USAGE_ERRORLOG = "usage_listErrorLog";
    private static final String MSG_USAGE_JOBSTATUS = "usage_listJobStatus";
    private static final String MSG_USAGE_SEQSTATUS = "usage_listSeqStatus";
    private static final String MSG_USAGE_REG_JNDI = "usage_regJNDISysRef";
    private static final String MSG_USAGE_REG_CSV = "usage_regCsvSysRef";
    private static final String MSG_USAGE_REG_MAP = "usage_regMapping";
    private static final String MSG_USAGE_INTROSPECT = "usage_introspect";
    private static final String MSG_USAGE_SYS_REF = "usage_sysRef";
    private static final String MSG_USAGE_MAPPING = "usage_mapping";
    private static final String MSG_USAGE_CSV = "usage_csv";
    private static final String MSG_USAGE_DEL_JOB = "usage_delJob";
    private static final String MSG_USAGE_DEL_MAP = "usage_delMapping";
    private static final String MSG_USAGE_DEL_SYS = "usage_delSysRef";
    private static final String MSG_USAGE_DISPMAP = "usage_dispMap";
    private static final String MSG_FILE_NOT_FOUND = "file_not_found";
    private static final String MSG_CSV_FILE_NOT_FOUND = "file_csv_not_found";
    private static final String MSG_EXCPT_FILE = "exception_file";
    private static final String MSG_FIRST_ERR_MSGS = "first_err_msgs";
    private static final String MSG_NO_ERR_MSGS = "no_err_msgs";
    private static final String MSG_DEFINED_MAPPINGS = "defined_mappings";
    private static final String MSG_NAME = "name";
    private static final String MSG_DESC = "desc";
    private static final String MSG_NO_MAPPINGS = "no_mappings";
    private static final String MSG_SEQ_COUNT = "msg_seq_count";
    private static final String MSG_IMPORT_ID = "import_id";
    private static final String MSG_MAPPING_ID = "mapping_id";
    private static final String MSG_SEQ_BAND = "seq_band";
    private static final String MSG_COUNT = "count";
    private static final String MSG_BATCH_COUNT = "batch_count";
    private static final String MSG_BATCH_SIZE = "batch_size";
    private static final String MSG_STATUS = "status";
    private static final String MSG_START = "start";
    private static final String MSG_END = "end";
    private static final String MSG_NO_SYSREFS = "no_sysrefs";
    private static final String MSG_ID = "id";
    private static final String MSG_SCHEMAS = "schemas";
    private static final String MSG_RESOURCE_LOC = "resource_location";
    private static final String MSG_SYSREF_NOT_FOUND = "sys_ref_not_found";
    private static final String MSG_SYSREF_COUNT = "sys_ref_count";
    private static final String MSG_CREATING = "creating";
    private static final String MSG_SYS_REF_JNDI_EXISTS = "sys_ref_jndi_exists";
    private static final String MSG_INTRO_SYSREF = "intro_sysref";
    private static final String MSG_SYS_REF_CSV_EXISTS = "sys_ref_csv_exists";
    private static final String MSG_FAIL_NOT_ENUF_ARGS = "fail_not_enuf_args";
    private static final String MSG_VERSION = "version";
    private static final String MSG_INV_PORT_NUM = "invalid_port_num";
    private static final String MSG_MISSING_BATCHSIZE = "missing_batchsize";
    private static final String MSG_INVALID_BATCHSIZE = "invalid_batchsize";
    private static final String MSG_MISSING_NOTIFY_TYPES = "missing_notify_types";
    private static final String MSG_INVALID_NOTIFY_TYPES = "invalid_notify_types";
    private static final String MSG_MISSING_SEPCHAR = "missing_sep_char";
    private static final String MSG_SEPCHAR_SINGLE = "sep_char_single_char";
    private static final String MSG_CFDB_SYSREF_MISSING = "cfdb_sysref_missing";
    private static final String MSG_FAIL_CREATE_CFDB_SYSREF = "fail_create_cfdb_sysref";
    private static final String MSG_INTROSPECTING = "introspecting";
    private static final String MSG_FAIL_BAD_CFDB_SYSREF_ID = "fail_bad_cfdb_sysref_id";
    private static final String MSG_INVALID_SYSREF_ID = "invalid_sysref_id";
    private static final String MSG_INVALID_MAPPING_ID = "invalid_mapping_id";
    private static final String MSG_ERROR_EXEC_MAPPING = "error_exec_mapping";
    private static final String MSG_INVALID_JOB_ID = "invalid_job_id";
    private static final String MSG_NO_JOB_ID_PROVIDED = "no_job_id_provided";
    private static final String MSG_MAPPING_EXCEPTION = "mapping_exception";
    private static final String MSG_UNKNOWN_ARG = "unknown_arg";
    private static final String MSG_CREATING_SYSREF = "creating_sysref";
    private static final String MSG_CREATED_SYSREF = "created_sysref";
    private static final String MSG_INTROSPECTING_SYSREF = "introspecting_sysref";
    private static final String MSG_INTROSPECTED_SYSREF = "introspected_sysref";
    private static final String MSG_FAIL_CREATE_MAPPING = "fail_create_mapping";
    private static final String MSG_CREATED_MAPPING = "created_mapping";
    private static final String MSG_CREATING_MAPPING = "creating_mapping";
    private static final String MSG_FAIL_EMPTY_MAPPING = "fail_empty_mapping";
    private static final String MSG_CREATED_MAPPING_FILENAME = "created_mapping_filename";
    private static final String MSG_STARTING_JOB = "starting_job";
    private static final String MSG_STARTED_JOB = "started_job";
    private static final String MSG_STATUS_WAITING = "status_waiting";
    private static final String MSG_STATUS_NONE_YET = "status_none_yet";
    private static final String MSG_STATUS_RPT_X = "status_rpt_status_x";
    private static final String MSG_STATUS_OK = "status_rpt_status_ok";
    private static final String MSG_STATUS_FAIL = "status_rpt_status_fail";
    private static final String MSG_FAIL_MISSING_REMOTE_PATH = "fail_missing_remote_path";
    private static final String MSG_NO_CSV_WITH_JOB_ID = "no_csv_option_with_job_id";
    private static final String MSG_NOTIFY_CFM_SUCCESSFUL = "notify_cfm_successful";
    private static final String MSG_NO_NOTIFY_PROCESSED  = "no_notify_is_processed";
    private static final String MSG_DELJOB_FAIL  = "deljob_fail";
    private static final String MSG_DELJOB_OK  = "deljob_ok";
    private static final String MSG_DELJOB_EXCEPTION  = "deljob_exception";
    private static final String MSG_DELJOB_START  = "deljob_start";
    private static final String MSG_DELMAP_FAIL  = "delmap_fail";
    private static final String MSG_DELMAP_OK  = "delmap_ok";
    private static final String MSG_DELMAP_EXCEPTION  = "delmap_exception";
    private static final String MSG_DELMAP_START  = "delmap_start";
    private static final String MSG_DELSYS_FAIL  = "delsys_fail";
    private static final String MSG_DELSYS_OK  = "delsys_ok";
    private static final String MSG_DELSYS_EXCEPTION  = "delsys_exception";
    private static final String MSG_DELSYS_START  = "delsys_start";

    /**
     * Filled from the mandatory -username and -password options. jwtToken stays empty unless -jwt
     * is given. All three are handed to the REST client when setupDataImport builds it.
     */
    private String username = "";
    private String password = "";
    /**
     * Static defaults, localhost and 9080, which -host and -port overwrite before the client is
     * built. The port is kept as text and only parsed to check it.
     */
    private static String host = "localhost";
    private static String port = "9080";
    private String jwtToken = "";
    /**
     * Rows per batch, passed to startJob for every job this run starts. Stays 500 unless
     * -batchSize is given.
     */
    private int batchSize = 500;
    /**
     * Single-character separator passed to every introspect call and to mapping loads in the file
     * loop. -regMapping takes its own separator argument instead.
     */
    private String sepChar = ",";
    /**
     * Null means CSV files are resolved on the local disk and must exist there. When -remotePath
     * sets it, CSV sys refs point under this path and local CSV files are not checked.
     */
    private String remotePath = null;
    /**
     * Created lazily and only once by setupDataImport. Connection fields changed after that point
     * have no effect on the client.
     */
    private DataImportViaREST di = null;
    /**
     * Gates the output of debug().
     */
    private boolean debugging = false;

    /**
     * Exit statuses returned by run and passed to System.exit. They are separate from the -1 that
     * xfail returns.
     */
    private static final int OK = 0;
    private static final int FAIL = 1;
    /**
     * Static. Holds the job id of the last mapping that executeMapping saw finish successfully, so
     * run can send that job to processNotify.
     */
    private static long interimJobId = 0;
       
    // default to the below types for notify.
    private static final String defaultTypes = "account,event,party,physical_object,transaction";

    /**
     * Builds the client on the first call and does nothing afterwards. run calls it right after
     * reading the connection options. Helpers that use di without calling this themselves, such as
     * listStatus, displayMapping, the delete helpers and executeMapping, rely on that order.
     */
    private void setupDataImport() {
    	if (di == null) {
    		di = new DataImportViaREST(username, password, host, port, jwtToken);
    	}
    }

    /**
     * Takes a String.format pattern and its arguments. Prints only when debugging is true, and
     * flushes at once so the output interleaves correctly with status lines.
     */
    private void debug(String msg, Object... args) {
        if (debugging) {
            System.out.println(String.format(msg, args));
            System.out.flush();
        }
    }

    /**
     * Writes one status line to stdout and flushes, so progress shows up while executeMapping
     * sleeps between polls.
     */
    private void xstatus(String msg) {
    	System.out.println(msg);
    	System.out.flush();
    }
    
    private int xfail(String msg) {
    	return xfail(msg, null);
    }
    /**
     * Prints the message to stderr, plus a full stack trace when e is not null. Always returns -1.
     * Callers in this class discard that value and return FAIL themselves.
     */
    private int xfail(String msg, Throwable e) {
    	System.err.println(msg);
    	if (e != null) {
    		System.err.print("Exception:  ");
    		e.printStackTrace(System.err);
    	}
    	return -1;
    }

    /**
     * Platform line separator. It is passed as an argument to the usage patterns and appended
     * after every line read by fileContents.
     */
    private String crlf = System.getProperty("line.separator");

    /**
     * A missing key does not throw. It yields the key wrapped in exclamation marks, so a missing
     * "usage" entry prints "!usage!", and the gap shows in the output instead of aborting the
     * command.
     */
    private static String getMessage(String key) {
        String result = null;
        try {
            result = rb.getString(key);
        } catch (MissingResourceException mre) {
            result = new StringBuilder("!").append(key).append("!").toString();
        }
        return result;
    }

    /**
     * Looks up the pattern and formats it with a clone of the arguments, leaving the caller's
     * array unchanged. For example, a Long 12345 would print as "12,345" under a locale that
     * groups digits; after conversion to the String "12345" it prints as typed.
     */
    private static String makeMessage(String prop_token, Object... args) {
        // Integer and Long arguments are passed as plain strings, so IDs print without grouping
        // separators. A single quote in the bundle text starts a quoted section.
        Object[] plain = args.clone();
        for (int j = 0; j < plain.length; j++) {
            if ((plain[j] instanceof Long) || (plain[j] instanceof Integer)) {
                plain[j] = String.valueOf(plain[j]);
            }
        }
        return MessageFormat.format(getMessage(prop_token), plain);
    }

    /**
     * Prints the full usage pattern, with an empty program name as {0} and the line separator as
     * {1}. Output goes to stderr through xfail, even when help was asked for and run returns OK.
     */
    private void helpMessage() {
        String me = this.getClass().getSimpleName();
        me = "";  // make it empty
        String msg = MessageFormat.format(getMessage(MSG_USAGE), new Object[]{me,crlf});
        xfail(msg);
    }

    /**
     * Shorter usage text, shown when credentials are missing or out of order and when a command is
     * unknown.
     */
    private void helpMessageShort() {
        String me = this.getClass().getSimpleName();
        me = "";  // make it empty
        String msg = MessageFormat.format(getMessage(MSG_USAGE_SHORT), new Object[]{me,crlf});
        xfail(msg);
    }

    /**
     * Finds the data file that goes with a mapping properties file. It swaps the extension for
     * ".csv", then tries ".CSV", and returns null when neither is an existing regular file.
     */
    private File getCSVFile(String propertiesFile) {
		File result = null;
		int index = propertiesFile.lastIndexOf('.');
		// For example, "conf/acct.properties" becomes "conf/acct.csv". A name with no dot at all,
		// such as "acct", becomes "acct.csv".
		String fname = ((index == -1) ? propertiesFile : propertiesFile.substring(0,index)) + ".csv";
		File csvFile = new File(fname);
		if (csvFile.exists() && !csvFile.isDirectory()) {
			result = csvFile;
		} else {
			// try uppercase CSV
			fname = ((index == -1) ? propertiesFile : propertiesFile.substring(0,index)) + ".CSV";
			csvFile = new File(fname);
			if (csvFile.exists() && !csvFile.isDirectory()) {
				result = csvFile;
			}
		}
		debug("File " + fname + " was %sfound", (result == null ? "not" : ""));
		return result;
    }

    // check file name arguments for validity, checking for existence of
    // properties and csv files
    private boolean allFilesExist(String[] args, int startIndex, boolean checkForCsvFiles) {
    	// Checks the arguments from startIndex to the end. A missing properties file stops the
    	// scan at the first one. A missing CSV is reported but the scan continues, so every
    	// missing CSV gets listed. With no file arguments the result is true.
    	boolean result = true;
    	for (int i = startIndex; i < args.length; i++) {
    		String fname = args[i];
    		File f = new File(fname);
    		if (!f.exists() || f.isDirectory()) {
    			xfail(makeMessage(MSG_FILE_NOT_FOUND, fname));
    			result = false;
    			break;
    		} else if (checkForCsvFiles) {
    			// Only asked for by -csv runs without -remotePath, where createSysRefCSV needs a
    			// local CSV beside each properties file.
    			f = getCSVFile(fname);
    			if (f == null) {
    				xfail(makeMessage(MSG_CSV_FILE_NOT_FOUND, fname));
    				result = false;
    			}
    		}
    	}
    	return result;
    }

    /**
     * Returns the whole file as one string, with every line, the last included, ended by the
     * platform separator. On Unix, "a\r\nb" comes back as "a\nb\n". Any Throwable prints the file
     * error message and returns null, which createMapping treats like an empty file.
     */
    private String fileContents(String fName) {
        StringBuilder sb = new StringBuilder();

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(fName));

            String fLine = null;
            while ((fLine = br.readLine()) != null) {
                sb.append(fLine).append(crlf);
            }
        } catch (Throwable t) {
        	xfail(makeMessage(MSG_EXCPT_FILE, fName));
            return null;
        } finally {
            // Runs on both paths. Close errors are ignored because by then the contents are
            // already built, or null is already the result.
            if (br != null) {
               try { br.close(); } catch (IOException e) { }
            }
        }

        return sb.toString();
    }

    /**
     * Prints whatever mapping text the client returns for this sys ref and mapping pair, and
     * always returns true. It uses di without calling setupDataImport.
     */
    private boolean displayMapping(long sys_id, long map_id) {
        String theMap = di.getMappingAsMappingFile(sys_id, map_id);
        System.out.println(theMap);

        return true;
    }

    /**
     * Prints one labelled line per job field. When the client returns null, nothing at all is
     * printed, and the -listJobStatus command still returns OK.
     */
    private void listStatus(int jobId) {
        DataImportPOJO jobStatus = di.jobStatus(jobId);
        if (jobStatus != null) {
            xstatus(new StringBuilder("job_id     = ").append(jobStatus.getId()).toString());
            xstatus(new StringBuilder("status     = ").append(jobStatus.getStatus()).toString());
            xstatus(new StringBuilder("mapping_id = ").append(jobStatus.getMappingId()).toString());
            xstatus(new StringBuilder("recordCount= ").append(jobStatus.getRecordCount()).toString());
            xstatus(new StringBuilder("errorCount = ").append(jobStatus.getErrorCount()).toString());
            xstatus(new StringBuilder("importStart= ").append(jobStatus.getImportStart()).toString());
            xstatus(new StringBuilder("importEnd  = ").append(jobStatus.getImportEnd()).toString());
            xstatus(new StringBuilder("numSeqBands= ").append(jobStatus.getNumSeqBands()).toString());
            xstatus(new StringBuilder("currSeqBand= ").append(jobStatus.getCurrSeqBand()).toString());
            xstatus(new StringBuilder("userId     = ").append(jobStatus.getUserId()).toString());
        }
    }

    /**
     * count comes from the caller. It is -1 when -listErrorLog is given no count, and 5 when
     * executeMapping reports a failed job. The header reports how many entries actually came back.
     */
    private void listErrorLog(long jobId, int count) {
    	setupDataImport();
        List<DataImportErrorLogPOJO> errorLogList = di.getErrorLog(jobId, count);
        if (errorLogList.size() != 0) {
            xstatus(makeMessage(MSG_FIRST_ERR_MSGS, errorLogList.size(), jobId));
            // The SQL text is printed once, taken from the first entry. Three entries print
            // sql_str=..., then sql_err[1], sql_err[2] and sql_err[3].
            boolean sql_only_once = true;
            int cnt = 1;
            for (DataImportErrorLogPOJO i : errorLogList) {
                if (sql_only_once) {
                    sql_only_once = false;
                    xstatus(new StringBuilder("sql_str=").append(i.getSql_str()).toString());
                }
                xstatus(new StringBuilder("sql_err[").append(cnt).append("]=").append(i.getSql_err()).toString());
                cnt++;
            }
        } else {
            xstatus(makeMessage(MSG_NO_ERR_MSGS, (Object) jobId));
        }
    }

    /**
     * Works in two passes over the list. The first measures column widths and the second prints a
     * header and one padded row per mapping.
     */
    private void listMappings(long sysRefId) {
    	setupDataImport();
        List<MetadataMappingPOJO> mappings_list = di.getMappings(sysRefId);
        if (mappings_list.size() != 0) {
            xstatus(makeMessage(MSG_DEFINED_MAPPINGS, mappings_list.size(), sysRefId));

            // Starting widths, which match or exceed the English header lengths ("SysRefID" is 8).
            // Each grows to its longest value. A longer localized header is printed in full and
            // shifts that row.
            int maxId = 4;
            int maxName = 4;
            int maxSysRefId = 8;
            int maxDesc = 4;

            for (MetadataMappingPOJO i : mappings_list) {
                // Ids are turned into text only to measure them. String building never gives null,
                // so the null checks matter only for the name and description.
                String value = new StringBuilder().append(i.getMapping_id()).toString();
                if ( (value != null) && (value.length() > maxId) ) {
                     maxId = value.length();
                }

                value = i.getName();
                if ( (value != null) && (value.length() > maxName) ) {
                     maxName = value.length();
                }

                value = new StringBuilder().append(i.getSystem_id()).toString();
                if ( (value != null) && (value.length() > maxSysRefId) ) {
                     maxSysRefId = value.length();
                }

                value = i.getDescription();
                if ( (value != null) && (value.length() > maxDesc) ) {
                     maxDesc = value.length();
                }
            }  // end for

            // With a mapping id of 12345 and short names, the pattern is "%-5s | %-8s | %-4s |
            // %-4s". %-Ns pads but never truncates, so the table stays aligned.
            String formatString = new StringBuilder("%-").append(maxId).append("s | %-").append(maxSysRefId).append("s | %-").append(maxName).append("s | %-").append(maxDesc).append("s").toString();
            xstatus(String.format(formatString, new Object[]{"ID", "SysRefID", makeMessage(MSG_NAME), makeMessage(MSG_DESC)}));
            for (MetadataMappingPOJO i : mappings_list) {
                // A null name or description prints as "null".
                xstatus(String.format(formatString, new Object[]{i.getMapping_id(), i.getSystem_id(), i.getName(), i.getDescription()}));
            }

        } else {
            xstatus(makeMessage(MSG_NO_MAPPINGS, (Object) sysRefId));
        }
    }

    /**
     * Prints one line per sequence band of the job. Each bundle label is followed by '=' and the
     * value, with no other separator between pairs.
     */
    private void listSeqStatus(long jobId) {
    	setupDataImport();
        List<SeqStatusPOJO> sequences = di.getJobSeqStatus(jobId);
        if (sequences.size() > 0) {
            xstatus(makeMessage(MSG_SEQ_COUNT, sequences.size()));
            for (SeqStatusPOJO i : sequences) {
                xstatus(new StringBuilder(makeMessage(MSG_IMPORT_ID)).append("=").append(i.getImport_id())
                        .append(makeMessage(MSG_MAPPING_ID)).append("=").append(i.getMappingId())
                        .append(makeMessage(MSG_SEQ_BAND)).append("=").append(i.getSequence_band())
                        .append(makeMessage(MSG_COUNT)).append("=").append(i.getRecord_count())
                        .append(makeMessage(MSG_BATCH_COUNT)).append("=").append(i.getBatch_count())
                        .append(makeMessage(MSG_BATCH_SIZE)).append("=").append(i.getBatch_size())
                        .append(makeMessage(MSG_STATUS)).append("=").append(i.getImport_status_id())
                        .append(makeMessage(MSG_START)).append("=").append(i.getSeq_start_time())
                        .append(makeMessage(MSG_END)).append("=").append(i.getSeq_stop_time()).toString());
            }
        } else {
            // An empty band list prints the no_sysrefs message text.
            xstatus(makeMessage(MSG_NO_SYSREFS));
        }
    }

    /**
     * Sizes the columns from this single row. The id column is fixed at 4, and the resource
     * location is last and unpadded. Exceptions from the client propagate to run's outer handler.
     */
    private void listSysRef(long sysRefId) throws Throwable {
    	setupDataImport();
        SystemRefPOJO sr = di.getSystemRef(sysRefId);
        if (sr != null) {
            int maxId = 4;
            int maxName = 4;
            int maxDescription = 11;
            int maxSchema = 23;

            String value = sr.getName();
            if ((value != null) && (value.length() > maxName)) {
                maxName = value.length();
            }
            value = sr.getDescription();
            if ((value != null) && (value.length() > maxDescription)) {
                maxDescription = value.length();
            }
            value = sr.getLocal_schema();
            if ((value != null) && (value.length() > maxSchema)) {
                maxSchema = value.length();
            }

            String formatString = new StringBuilder("%-").append(maxId).append("s | %-").append(maxName).append("s | %-").append(maxDescription).append("s | %-").append(maxSchema).append("s | %s").toString();
            xstatus(String.format(formatString, new Object[]{makeMessage(MSG_ID), makeMessage(MSG_NAME), makeMessage(MSG_DESC), makeMessage(MSG_SCHEMAS), makeMessage(MSG_RESOURCE_LOC)}));
            // A missing name or description prints as "null"; padding still applies.
            xstatus(String.format(formatString, new Object[]{sr.getId(), sr.getName(), sr.getDescription(), sr.getLocal_schema(), sr.getResource_location()}));
        } else {
            xstatus(makeMessage(MSG_SYSREF_NOT_FOUND, (Object) sysRefId));
        }
    }

    /**
     * Same column layout as listSysRef, but the widths are taken across every sys ref before any
     * row is printed.
     */
    private void listSysRefs() {
    	setupDataImport();
        List<SystemRefPOJO> sys_list = di.getAllSystemRefs();
        if (sys_list.size() > 0) {
            xstatus(makeMessage(MSG_SYSREF_COUNT, sys_list.size()));

            int maxId = 4;
            int maxName = 4;
            int maxDescription = 11;
            int maxSchema = 23;

            for (SystemRefPOJO sr : sys_list) {
                // set maximums
                String value = sr.getName();
                if ( (value != null) && (value.length() > maxName) ) {
                     maxName = value.length();
                }
                value = sr.getDescription();
                if ( (value != null) && (value.length() > maxDescription) ) {
                     maxDescription = value.length();
                }
                value = sr.getLocal_schema();
                if ( (value != null) && (value.length() > maxSchema) ) {
                     maxSchema = value.length();
                }
            }  // end for

            String formatString = new StringBuilder("%-").append(maxId).append("s | %-").append(maxName).append("s | %-").append(maxDescription).append("s | %-").append(maxSchema).append("s | %s").toString();
            xstatus(String.format(formatString, new Object[]{makeMessage(MSG_ID), makeMessage(MSG_NAME), makeMessage(MSG_DESC), makeMessage(MSG_SCHEMAS), makeMessage(MSG_RESOURCE_LOC)}));
            for (SystemRefPOJO sr : sys_list) {
                xstatus(String.format(formatString, new Object[]{sr.getId(), sr.getName(), sr.getDescription(), sr.getLocal_schema(), sr.getResource_location()}));
            }
        } else {
            xstatus(makeMessage(MSG_NO_SYSREFS));
        }
    }

    /**
     * Returns the id of an existing sys ref whose resource location equals jndiName, without
     * creating anything. Otherwise it creates a sys ref, introspects it and returns the new id, or
     * returns -1 when creation gives null. An existing id is never -1, so run reports OK even
     * though the exists message goes to stderr.
     */
    private long registerSourceJdbcSysRef(String jndiName, String srcName, String srcDescription, String localSchema) {
    	setupDataImport();
        boolean jndiNotFound = true;
        long sysRefId = -1;

        // go through system references to find JNDI name match (last match wins)
    	setupDataImport();
        // Without a break, a later sys ref with the same location overwrites sysRefId, so the last
        // match is returned.
        List<SystemRefPOJO> sys_list = di.getAllSystemRefs();
        for (SystemRefPOJO sr : sys_list) {
            if ( (sr.getResource_location() != null) && (sr.getResource_location().equals(jndiName)) ) {
                sysRefId = sr.getId();
                jndiNotFound = false;
            }
        }

        if (jndiNotFound) {
            xstatus(new StringBuilder(makeMessage(MSG_CREATING)).append(" ").append(srcName).toString());
            SystemRefPOJO sys_ref = di.createSysRefJDBC(srcName, srcDescription, localSchema, jndiName);
            if (sys_ref != null) {
                sysRefId = sys_ref.getId();
                xstatus(new StringBuilder("...").append(makeMessage(MSG_INTRO_SYSREF)).append(" ").append(sysRefId).append("...").toString());
                // The introspect result is not checked. The new id is returned even if
                // introspection fails.
                di.introspect(sysRefId,sepChar);
            }
        } else {
            xfail(makeMessage(MSG_SYS_REF_JNDI_EXISTS, jndiName, sysRefId));
        }
        return sysRefId;
    }

    /**
     * Same flow as the JDBC variant, but the first matching sys ref wins because of the break. The
     * path is compared exactly as typed, without the canonicalization that createSysRefCSV
     * applies.
     */
    private long registerSourceCsvSysRef(String srcName, String srcDescription, String csvFilePath) {
    	setupDataImport();
        boolean jndiNotFound = true;
        long sysRefId = -1;

        // go through system references to find file name match
    	setupDataImport();
        List<SystemRefPOJO> sysRefs = di.getAllSystemRefs();
        for (SystemRefPOJO sr : sysRefs) {
            if ( (sr.getResource_location() != null) && (sr.getResource_location().equals(csvFilePath)) ) {
                sysRefId = sr.getId();
                jndiNotFound = false;
                break;
            }
        }

        if (jndiNotFound) {
            xstatus(new StringBuilder(makeMessage(MSG_CREATING)).append(" ").append(srcName).toString());
            SystemRefPOJO sys_ref = di.createSysRefCSV(srcName, srcDescription, csvFilePath);
            if (sys_ref != null) {
                sysRefId = sys_ref.getId();
                xstatus(new StringBuilder("...").append(makeMessage(MSG_INTRO_SYSREF)).append(" ").append(sysRefId).append("...").toString());
                di.introspect(sysRefId,sepChar);
            }
        } else {
            // The message goes to stderr, but the existing id is returned, so run still reports
            // OK.
            xfail(makeMessage(MSG_SYS_REF_CSV_EXISTS, csvFilePath, sysRefId));
        }
        return sysRefId;
    }

    /**
     * Returns a new array without the first element; {"-batchCommit","-csv","a.properties"}
     * becomes {"-csv","a.properties"}. An empty input prints an error and yields an empty array.
     * Callers test the length first.
     */
    private String[] shiftArgsToLeftOnce(String[] args) {
        if (args.length < 1) {
            xfail(makeMessage(MSG_FAIL_NOT_ENUF_ARGS));
            return new String[0];
        }

        String[] new_ret = new String[args.length-1];
        for(int i=0; i < (args.length-1); i++) {
            new_ret[i] = args[i+1];
        }
        return new_ret;
    }

    /**
     * Drops a flag together with its value; {"-host","h","-port","9"} becomes {"-port","9"}. Fewer
     * than two elements prints an error and yields an empty array.
     */
    private String[] shiftArgsToLeftTwice(String[] args) {
        if (args.length < 2) {
            xfail(makeMessage(MSG_FAIL_NOT_ENUF_ARGS));
            return new String[0];
        }

        String[] new_ret = new String[args.length-2];
        for(int i=0; i < (args.length-2); i++) {
            new_ret[i] = args[i+2];
        }
        return new_ret;
    }

    /**
     * Tries every id even after a failure. A null reply from the client counts as a failure. For
     * ids [5, 6] with 6 failing, both deletes are attempted and the result is false, which run
     * turns into FAIL.
     */
    private boolean deleteJob(ArrayList<Integer> job_id_list) {
      boolean b = true;
      for (Integer i : job_id_list) {
          long job_id = i.longValue();
          xstatus(makeMessage(MSG_DELJOB_START, job_id));
          String s = di.deleteJobById(job_id);
          if (s == null) {
              xstatus(makeMessage(MSG_DELJOB_FAIL, job_id));
              b = false;
          } else {
              xstatus(makeMessage(MSG_DELJOB_OK, job_id));
          }
      }
      return b;
    }

    /**
     * Same pattern as deleteJob, applied to mappings.
     */
    private boolean deleteMapping(ArrayList<Integer> map_id_list) {
      boolean b = true;
      for (Integer i : map_id_list) {
          long map_id = i.longValue();
          xstatus(makeMessage(MSG_DELMAP_START, map_id));
          String s = di.deleteMapping(map_id);
          if (s == null) {
              xstatus(makeMessage(MSG_DELMAP_FAIL, map_id));
              b = false;
          } else {
              xstatus(makeMessage(MSG_DELMAP_OK, map_id));
          }
      }
      return b;
    }

    /**
     * Same pattern as deleteJob, applied to sys refs.
     */
    private boolean deleteSysRef(ArrayList<Integer> sys_id_list) {
      boolean b = true;
      for (Integer i : sys_id_list) {
          long sys_id = i.longValue();
          xstatus(makeMessage(MSG_DELSYS_START, sys_id));
          String s = di.deleteSysRef(sys_id);
          if (s == null) {
              xstatus(makeMessage(MSG_DELSYS_FAIL, sys_id));
              b = false;
          } else {
              xstatus(makeMessage(MSG_DELSYS_OK, sys_id));
          }
      }
      return b;
    }

    /**
     * Reads the options in one fixed order: -username, then -password, both required, then
     * optional -jwt, -host, -port, -batchSize, -batchCommit, -notify or -nonotify, -sepChar and
     * -remotePath. Each is checked once, in that order, before the command is read. An option
     * given out of order reaches the command dispatch and is rejected there. For example, "-port
     * 9443 -host h" leaves "-host" to be read as an unknown command.
     */
    private int run(String[] args) {
        boolean is_csv = false;
        int start_idx = 0;
        long sourceSysRef = 0;
        long userImportJobId = 0;
        String notifyTypes = null;
        boolean noDefaultNotify = false;
        Long totalProcessed = Long.valueOf(0);
        boolean batchCommit = false;

        // Help and version are accepted before credentials. "-?" must match exactly, while the
        // other forms are compared after lowercasing.
        if ((args == null) || (args.length == 0)) {
            helpMessage();
            return FAIL;
        } else if ("-?".equals(args[0])
                || "/?".equals(args[0].toLowerCase())
                || "-help".equals(args[0].toLowerCase())
                || "--help".equals(args[0].toLowerCase())) {
            helpMessage();
            return OK;
        } else if ("-version".equals(args[0].toLowerCase())
                || "--version".equals(args[0].toLowerCase())) {
            xstatus(new StringBuilder(makeMessage(MSG_VERSION)).append(" ").append(CFBuildStamp.getVersion()).toString());
            return OK;
        } else if ((args.length != 0) && "-username".equalsIgnoreCase(args[0]) && (args.length >= 2)) {
            username = args[1];
            args = shiftArgsToLeftTwice(args);
        } else {
            helpMessageShort();
            return FAIL;
        }

        // The password must immediately follow the username pair.
        if ((args.length != 0) && "-password".equalsIgnoreCase(args[0]) && (args.length >= 2)) {
            password = args[1];
            args = shiftArgsToLeftTwice(args);
        } else {
            helpMessageShort();
            return FAIL;
        }

        // A flag with no value after it fails with short usage, rather than taking the next option
        // as its value.
        if ((args.length > 0) && "-jwt".equalsIgnoreCase(args[0])) {
            if (args.length <= 1) {
                helpMessageShort();
                return FAIL;
            }
        	// jwt token
        	jwtToken = args[1];
            args = shiftArgsToLeftTwice(args);        	
        }
        
        if ((args.length > 0) && "-host".equalsIgnoreCase(args[0])) {
            if (args.length <= 1) {
                helpMessageShort();
                return FAIL;
            }
            host = args[1];
            args = shiftArgsToLeftTwice(args);
        }

        if ((args.length > 0) && "-port".equalsIgnoreCase(args[0])) {
            if (args.length <= 1) {
                helpMessageShort();
                return FAIL;
            }
            try {
            	port = args[1];
                // The parse only validates the value. "abc" prints the invalid port message and
                // returns FAIL; a valid value stays in port as the original text.
                Integer.valueOf(args[1]).intValue();
            } catch (NumberFormatException e) {
            	xfail(makeMessage(MSG_INV_PORT_NUM, args[1]));
                return FAIL;
            }
            args = shiftArgsToLeftTwice(args);
        }
        // The client is built here, after jwt, host and port are known and before any command
        // runs. The options read after this point are passed on each call, not stored in the
        // client.
        setupDataImport();
        if ((args.length > 0) && "-batchSize".equalsIgnoreCase(args[0])) {
            if (args.length < 2) {
                xfail(makeMessage(MSG_MISSING_BATCHSIZE));
                return FAIL;
            }
            try {
                // A non-numeric value fails with a stack trace. Otherwise the value replaces the
                // default of 500.
                batchSize = Integer.valueOf(args[1]).intValue();
            } catch (NumberFormatException e) {
                xfail(makeMessage(MSG_INVALID_BATCHSIZE, args[1]), e);
                return FAIL;
            }
            args = shiftArgsToLeftTwice(args);
        }

        if ((args.length > 0) && "-batchCommit".equalsIgnoreCase(args[0])) {
            // A bare flag with no value. It is forwarded as commitBatch to every startJob call
            // this run makes.
            batchCommit = true;
            args = shiftArgsToLeftOnce(args);
        }

        // they can specify the DataImportJobId for Notify
        if ((args.length > 0) && "-notify".equalsIgnoreCase(args[0])) {
            if (args.length <= 1) {
               xfail(makeMessage(MSG_MISSING_NOTIFY_TYPES));
                return FAIL;
            }
            try {
                // The syntax is "-notify <jobId> <types>". A non-numeric id prints the no-job-id
                // message, and zero or a negative id prints the invalid job id message; both
                // return FAIL.
                userImportJobId = Integer.valueOf(args[1]).intValue();
                if(userImportJobId <= 0)
                {
                    xfail(makeMessage(MSG_INVALID_JOB_ID, userImportJobId));
                    return FAIL;
                }
            } catch (NumberFormatException e) {
                 xfail(makeMessage(MSG_NO_JOB_ID_PROVIDED));
                 return FAIL;
            }
            // Trace: {"-notify","42","account,party","-sysref",...} becomes
            // {"42","account,party","-sysref",...}. The types are then read from index 1, and
            // dropping two more elements leaves {"-sysref",...}.
            if(userImportJobId > 0) {
               args = shiftArgsToLeftOnce(args);
            }

            if (args.length <= 1)
            {
                xfail(makeMessage(MSG_MISSING_NOTIFY_TYPES));
                return FAIL;
            }
            notifyTypes = args[1];
            args = shiftArgsToLeftTwice(args);

            // A bad type list fails the run before any command executes. verifyTypes rejects
            // spaces, wrong case and empty entries.
            boolean areTypesValid = verifyTypes(notifyTypes);
            if(!areTypesValid)
            {
            	xfail(makeMessage(MSG_INVALID_NOTIFY_TYPES));
                return FAIL;
            }
        } else if ((args.length > 0) && "-nonotify".equalsIgnoreCase(args[0])) {
              // Turns off the automatic notify after each job run by the file loop. Because of the
              // else, -notify and -nonotify cannot both be given.
              noDefaultNotify = true;
              args = shiftArgsToLeftOnce(args);
        }

        // allow user to change default separator character
        if ((args.length > 0) && "-sepChar".equalsIgnoreCase(args[0])) {
            if (args.length < 2) {
                xfail(makeMessage(MSG_MISSING_SEPCHAR));
                return FAIL;
            }
            // allow tabs and other single character separators
            sepChar = args[1];
            // Exactly one character is required: ";" is accepted and "||" is rejected. A tab works
            // when the shell passes a literal tab character.
            if (1 != sepChar.length()) {
                xfail(makeMessage(MSG_SEPCHAR_SINGLE, sepChar));
                return FAIL;
            }
            args = shiftArgsToLeftTwice(args);
        }

        // CSV sys refs are created with this path as the resource location.
        // Only referenced when we are using the -csv command.
        if ((args.length > 0) && "-remotePath".equalsIgnoreCase(args[0])) {
            if (args.length < 2) {
                xfail(makeMessage(MSG_FAIL_MISSING_REMOTE_PATH));
                return FAIL;
            }
        	// Read only by createSysRefCSV, and by the CSV check that decides whether local CSV
        	// files must exist.
        	remotePath = args[1];
            args = shiftArgsToLeftTwice(args);
        }
        
        // *****************************************************
        // Handle specific commands (switches)
        // *****************************************************

        boolean deleted = true;
        long sysRefId = -1;
        try {

            // When no command is left, dispatch is skipped. The run then either sends the given
            // job to notify or, with no files to load, simply returns OK.
            if (args.length > 0) {
                // Lowercased, so commands are case-insensitive; -regMapping is matched as
                // "-regmapping".
                String cmd = args[0].toLowerCase();
                if (cmd.equals("-regjndisysref")) {
                    // This length check guarantees that args[1] exists for the jdbc/cfdb test
                    // below, which reads args[1] only when the command is -regjndisysref.
                    if (args.length < 2) {
                        xfail(makeMessage(MSG_MISSING_PARAM));
                        xfail(makeMessage(MSG_USAGE_REG_JNDI, crlf));
                        return FAIL;
                    }
                }

                // Make sure that the CFDB system ref exists.  Create it if it doesn't.
                if (!((cmd.equals("-regjndisysref") && args[1].equals("jdbc/cfdb")))) {
                    // Every command except registering jdbc/cfdb itself, including -help and
                    // unknown commands, first makes sure sys ref -1 exists. When it is absent, it
                    // is created with JNDI name jdbc/cfdb and then introspected.
                    SystemRefPOJO sys_ref = di.getSystemRef(-1);
                    if (sys_ref == null) {
                        xstatus(makeMessage(MSG_CFDB_SYSREF_MISSING));
                        xstatus(new StringBuilder("...").append(makeMessage(MSG_CREATING)).append("...").toString());
                        sys_ref = di.createSysRefJDBC("CFDB","CounterFraud main database","CFFACT,SPATIAL","jdbc/cfdb");
                        if (sys_ref == null) {
                            xfail(makeMessage(MSG_FAIL_CREATE_CFDB_SYSREF));
                            return FAIL;
                        }

                        // Make sure system reference ID is as hard-coded
                        if (sys_ref.getId() != -1) {
                            // The new reference must come back with id -1, because it is looked up
                            // by that id. Any other id stops the run with FAIL, and the message
                            // goes to stdout.
                            xstatus(makeMessage(MSG_FAIL_BAD_CFDB_SYSREF_ID, -1L, sys_ref.getId()));
                            return FAIL;
                        }
                        xstatus(new StringBuilder("...").append(makeMessage(MSG_INTROSPECTING)).append("...").toString());
                        di.introspect(-1,sepChar);
                    }
                }

                if (cmd.equals("-dispmap")) {
                    // Takes exactly a sys ref id and a mapping id. A non-numeric value throws
                    // NumberFormatException, which the outer handler prints with a stack trace
                    // before returning FAIL.
                    if (args.length == 3) {
                        long sys_id = Integer.parseInt(args[1]);
                        long map_id = Integer.parseInt(args[2]);
                        displayMapping(sys_id, map_id);
                        return OK;
                    } else {
                        xfail(makeMessage(MSG_MISSING_PARAM));
                        xfail(makeMessage(MSG_USAGE_DISPMAP, crlf));
                        return FAIL;
                    }
                }// -csv case will create a new SysRef entry for every CSV file included in cmdline
                else if (cmd.equals("-csv")) {
                	// If a job id were allowed here, the notify-only branch after dispatch would
                	// return before any CSV file was loaded.
                	if (userImportJobId > 0) {
                		xfail(makeMessage(MSG_NO_CSV_WITH_JOB_ID));
                		return FAIL;
                	}
                    is_csv = true;
                    // -csv does not return. It falls through to the file loop, which reads
                    // properties files from index 1 and gives each its own new CSV sys ref.
                    start_idx = 1;   // index to first properties file name, after "-csv" is removed

                    if (args.length < 2) {
                        xfail(makeMessage(MSG_MISSING_PARAM));
                        xfail(makeMessage(MSG_USAGE_CSV, crlf));
                        return FAIL;
                    }
                } // option -sysref #
                else if (cmd.equals("-sysref")) {
                    if (args.length < 2) {
                        xfail(makeMessage(MSG_MISSING_PARAM));
                        xfail(makeMessage(MSG_USAGE_SYS_REF, crlf));
                        return FAIL;
                    }

                    // The syntax is "-sysref <id> <files...>". Every mapping file in the loop is
                    // attached to this one sys ref.
                    start_idx = 2;   // index to first properties file name, after "-sysref" is removed
                    try {
                        sourceSysRef = Integer.parseInt(args[1]);
                    } catch (Throwable t) {
                        xfail(makeMessage(MSG_INVALID_SYSREF_ID, args[1]), t);
                        return FAIL;
                    }
                } // execute mapping(s)
                else if (cmd.equals("-mapping")) {
                    if (args.length == 1) {
                        xfail(makeMessage(MSG_MISSING_PARAM));
                        xfail(makeMessage(MSG_USAGE_MAPPING, crlf));
                        return FAIL;
                    }
                    int i = 1;  // used by exception handler
                    try {
                        // Runs the mappings one after another and stops at the first failing job.
                        // i lives outside the loop so the handlers can name the argument in use.
                        // "-mapping 3 x 7" runs 3, rejects "x" as an invalid mapping id and never
                        // runs 7.
                        for (i = 1; i < args.length; i++) {
                            Integer mapping_id = Integer.parseInt(args[i]);
                            if (executeMapping(mapping_id, batchCommit) != OK) {
                                return FAIL;
                            }
                        }
                        return OK;
                    } catch (NumberFormatException t) {
                        xfail(makeMessage(MSG_INVALID_MAPPING_ID, args[i]), t);
                        return FAIL;
                    } catch (Throwable t) {
                        xfail(makeMessage(MSG_ERROR_EXEC_MAPPING, args[i]), t);
                        return FAIL;
                    }
                } // option -listsysref [#]
                else if (cmd.equals("-listsysref")) {
                    // The id is optional. A non-numeric id reaches the outer handler and returns
                    // FAIL.
                    if (args.length >= 2) {
                        sourceSysRef = Integer.parseInt(args[1]);
                        listSysRef(sourceSysRef);
                        return OK;
                    } else {
                        listSysRefs();
                        return OK;
                    }
                } // optional parm:  -listmappings [#]
                else if (cmd.equals("-listmappings")) {
                    if (args.length >= 2) {
                    	try {
                            sourceSysRef = Integer.parseInt(args[1]);
                    	} catch(NumberFormatException e) {
                    		xfail(makeMessage(MSG_INVALID_SYSREF_ID, args[1]));
                            return FAIL;
                    	}
                        listMappings(sourceSysRef);
                        return OK;
                    } else {
                    	setupDataImport();
                        // With no id, prints one listing per existing sys ref, each with its own
                        // header or its no-mappings line.
                        List<SystemRefPOJO> sysRefs = di.getAllSystemRefs();
                        for (SystemRefPOJO sr : sysRefs) {
                            listMappings(sr.getId());
                        }
                        return OK;
                    }
                } // option:  -introspect  #
                else if (cmd.equals("-introspect")) {
                    if (args.length < 2) {
                        xfail(makeMessage(MSG_MISSING_PARAM));
                        xfail(makeMessage(MSG_USAGE_INTROSPECT, crlf));
                        return FAIL;
                    }

                    try {
                        // Any failure here, a non-numeric id or an exception from introspect, is
                        // reported as an invalid sys ref id with a stack trace.
                        int systemId = Integer.parseInt(args[1]);

                        xstatus(new StringBuilder("...").append(makeMessage(MSG_INTROSPECTING)).append("...").toString());
                        if (di.introspect(systemId, sepChar)) {
                            xstatus(makeMessage(MSG_INTROSPECTED_SYSREF, systemId));
                            return OK;
                        } else {
                            xfail(makeMessage(MSG_INTROSPECTED_SYSREF, systemId));
                            return FAIL;
                        }
                    } catch (Throwable t) {
                        xfail(makeMessage(MSG_INVALID_SYSREF_ID, args[1]));
                        t.printStackTrace(System.err);
                        return FAIL;
                    }

                } // option:  -listerrorlog #
                else if (cmd.equals("-listerrorlog")) {
                    if (args.length == 1) {
                        xfail(makeMessage(MSG_MISSING_PARAM));
                        xfail(makeMessage(MSG_USAGE_ERRORLOG, crlf));
                        return FAIL;
                    }
                    try {
                        int count = -1;
                        // The count is read only when there are exactly three arguments. With
                        // more, it stays -1.
                        if (args.length == 3) {
                            count = Integer.parseInt(args[2]);
                        }
                        int jobId = Integer.parseInt(args[1]);
                        listErrorLog(jobId, count);
                        return OK;
                    } catch (Throwable t) {
                        xfail(makeMessage(MSG_INVALID_JOB_ID, args[1]));
                        return FAIL;
                    }
                } // option:  -listjobstatus #
                else if (cmd.equals("-listjobstatus")) {
                    if (args.length == 1) {
                        xfail(makeMessage(MSG_MISSING_PARAM));
                        xfail(makeMessage(MSG_USAGE_JOBSTATUS, crlf));
                        return FAIL;
                    }
                    try {
                        // Exactly one id is allowed. Extra arguments print the full usage and
                        // return FAIL.
                        if (args.length == 2) {
                            int jobId = Integer.parseInt(args[1]);
                            listStatus(jobId);
                            return OK;
                        } else {
                            helpMessage();
                            return FAIL;
                        }
                    } catch (Throwable t) {
                        xfail(makeMessage(MSG_INVALID_JOB_ID, args[1]));
                        return FAIL;
                    }
                } // option:  -deljob # # # ...
                else if (cmd.equals("-deljob")) {
                    if (args.length < 2) {
                        xfail(makeMessage(MSG_MISSING_PARAM));
                        xfail(makeMessage(MSG_USAGE_DEL_JOB, crlf));
                        return FAIL;
                    }

                    int i = 1;  // used by exception handler
                    try {
                    	ArrayList<Integer> job_id_list = new ArrayList<Integer>();
                        // Every id is parsed before any delete runs, so one bad id means nothing
                        // is deleted. "-deljob 4 abc" deletes neither job.
                        for(i=1; i<args.length; i++) {
                        	job_id_list.add(Integer.parseInt(args[i]));
                        }
                        deleted = deleteJob(job_id_list);
                        return deleted ? OK : FAIL;
                    } catch (NumberFormatException t) {
                        xfail(makeMessage(MSG_INVALID_JOB_ID, args[i]), t);
                        return FAIL;
                    } catch (Throwable t) {
                        xfail(makeMessage(MSG_DELJOB_EXCEPTION, args[1]), t);
                        return FAIL;
                    }
                } // option:  -delmapping # # # ...
                else if (cmd.equals("-delmapping")) {
                    if (args.length < 2) {
                        xfail(makeMessage(MSG_MISSING_PARAM));
                        xfail(makeMessage(MSG_USAGE_DEL_MAP, crlf));
                        return FAIL;
                    }

                    int i = 1;  // used by exception handler
                    try {
                        ArrayList<Integer> map_id_list = new ArrayList<Integer>();
                        // As with -deljob, every id is parsed first, so a bad id deletes nothing.
                        for(i=1; i<args.length; i++) {
                            map_id_list.add(Integer.parseInt(args[i]));
                        }
                        deleted = deleteMapping(map_id_list);
                        return deleted ? OK : FAIL;
                    } catch (NumberFormatException t) {
                        xfail(makeMessage(MSG_INVALID_MAPPING_ID, args[i]), t);
                        return FAIL;
                    } catch (Throwable t) {
                        xfail(makeMessage(MSG_DELMAP_EXCEPTION, args[1]), t);
                        return FAIL;
                    }
                } // option:  -delsysref # # # ...
                else if (cmd.equals("-delsysref")) {
                    if (args.length < 2) {
                        xfail(makeMessage(MSG_MISSING_PARAM));
                        xfail(makeMessage(MSG_USAGE_DEL_SYS, crlf));
                        return FAIL;
                    }

                    int i = 1;  // used by exception handler
                    try {
                        ArrayList<Integer> sys_id_list = new ArrayList<Integer>();
                        // As with -deljob, every id is parsed first, so a bad id deletes nothing.
                        for(i=1; i<args.length; i++) {
                            sys_id_list.add(Integer.parseInt(args[i]));
                        }
                        deleted = deleteSysRef(sys_id_list);
                        return deleted ? OK : FAIL;
                    } catch (NumberFormatException t) {
                        xfail(makeMessage(MSG_INVALID_SYSREF_ID, args[i]), t);
                        return FAIL;
                    } catch (Throwable t) {
                        xfail(makeMessage(MSG_DELSYS_EXCEPTION, args[1]), t);
                        return FAIL;
                    }
                } // option:  -listseqstatus
                else if (cmd.equals("-listseqstatus")) {
                    if (args.length == 1) {
                        xfail(makeMessage(MSG_MISSING_PARAM));
                        xfail(makeMessage(MSG_USAGE_SEQSTATUS, crlf));
                        return FAIL;
                    }
                    try {
                        // A non-numeric id is reported as an invalid job id.
                        int jobId = Integer.parseInt(args[1]);
                        listSeqStatus(jobId);
                        return OK;
                    } catch (Throwable t) {
                        xfail(makeMessage(MSG_INVALID_JOB_ID, args[1]));
                        return FAIL;
                    }
                } // option:  -regMapping
                else if (cmd.equals("-regmapping")) {
                    long tmp_map_id = 0;
                    if ((args.length != 5) && (args.length != 6)) {
                        xfail(makeMessage(MSG_MISSING_PARAM));
                        xfail(makeMessage(MSG_USAGE_REG_MAP, crlf));
                        return FAIL;
                    }
                    String sep_char = ",";
                    if (args.length == 6) {
                        sep_char = args[5];
                    }

                    try {
                        // The file is args[4], the name args[2] and the description args[3]. Only
                        // a result of -1 counts as failure here.
                        tmp_map_id = createMapping(Integer.parseInt(args[1]), args[4], args[2], args[3], sep_char);
                        return (tmp_map_id == -1) ? FAIL : OK;
                    } catch (NumberFormatException t) {
                        xfail(makeMessage(MSG_INVALID_SYSREF_ID, args[1]));
                        t.printStackTrace(System.err);
                        return FAIL;
                    } catch (Throwable t) {
                        xfail(makeMessage(MSG_MAPPING_EXCEPTION), t);
                        return FAIL;
                    }

                } // option:  -regcsvsysref
                else if (cmd.equals("-regcsvsysref")) {
                    // The syntax is "-regCsvSysRef <name> <desc> <path>". With a wrong count,
                    // sysRefId is still -1, so the command returns FAIL.
                    if (args.length == 4) {
                        sysRefId = registerSourceCsvSysRef(args[1], args[2], args[3]);
                        return (sysRefId == -1) ? FAIL : OK;
                    } else {
                        xfail(makeMessage(MSG_MISSING_PARAM));
                        xfail(makeMessage(MSG_USAGE_REG_CSV, crlf));
                        return (sysRefId == -1) ? FAIL : OK;
                    }
                } // option:  -regjndisysref
                else if (cmd.equals("-regjndisysref")) {
                    // The syntax is "-regJndiSysRef <jndi> <name> <desc> <schema>", with the same
                    // -1 rule for failure.
                    if (args.length == 5) {
                        sysRefId = registerSourceJdbcSysRef(args[1], args[2], args[3], args[4]);
                        return (sysRefId == -1) ? FAIL : OK;
                    } else {
                        xfail(makeMessage(MSG_MISSING_PARAM));
                        xfail(makeMessage(MSG_USAGE_REG_JNDI, crlf));
                        return (sysRefId == -1) ? FAIL : OK;
                    }
                } // option: help
                else if (cmd.equals("-help")) {
                    // Reached only after credentials and after the sys ref -1 check above.
                    helpMessage();
                    return OK;
                } // unknown argument
                else {
                    // Names the bad argument on stderr, then prints the short usage.
                    xfail(makeMessage(MSG_UNKNOWN_ARG, cmd));
                    helpMessageShort();
                    return FAIL;
                }

            }

            // This notify-only branch is reached with no command or after -sysref. It processes
            // the given types for the given job and returns OK without touching any file
            // arguments.
            if (userImportJobId > 0) {
	            totalProcessed = di.processNotify(userImportJobId, notifyTypes);

            	// A count of zero or less prints the nothing-processed message, and the run still
            	// returns OK.
            	if (totalProcessed > 0) {
            		xstatus(makeMessage(MSG_NOTIFY_CFM_SUCCESSFUL, userImportJobId, totalProcessed));
            	} else {
            		xstatus(makeMessage(MSG_NO_NOTIFY_PROCESSED, userImportJobId, notifyTypes));
            	}
            	
                return OK;
            }

            // Preprocess... make sure all file arguments exist (includes
            // additional CSV-specific processing)
            if (!allFilesExist(args, start_idx, is_csv && (remotePath == null))) {
            	// For -sysref, and for -csv with -remotePath, only the properties files must exist
            	// locally.
            	return FAIL;
            }
            
        	// Process import mapping files
            for (int i = start_idx; i < args.length; i++) {
                // Each argument is a mapping properties file. With -csv, the CSV beside it becomes
                // the data source.
                String mapping_file_name = args[i];
                xstatus("======================================");

                // If this is a CSV, create a new SysRef entry and introspect on it...
                if (is_csv) {
                    xstatus(makeMessage(MSG_CREATING_SYSREF, mapping_file_name));
                    // A failure to create the sys ref or to introspect it skips this file, and the
                    // loop moves on to the next one.
                    sourceSysRef = createSysRefCSV(mapping_file_name);
                    if (sourceSysRef < 0) {
                        continue;
                    }
                    xstatus(makeMessage(MSG_CREATED_SYSREF, sourceSysRef));
                    xstatus(makeMessage(MSG_INTROSPECTING_SYSREF, sourceSysRef));
                    if (di.introspect(sourceSysRef, sepChar)) {
                        xstatus(makeMessage(MSG_INTROSPECTED_SYSREF, sourceSysRef));
                    } else {
                        continue;
                    }
                }

                // create mapping for pre-defined SysRef entry
                String s = File.separator;
                // The base name after the last separator serves as both mapping name and
                // description; "conf/acct.properties" gives "acct.properties". A separator only at
                // index 0 leaves the name unchanged.
                String mapName = mapping_file_name;
                int lastIdx = mapping_file_name.lastIndexOf(s);
                if (lastIdx > 0) {
                    mapName = mapName.substring(lastIdx+1);
                }
                String mapDesc = mapping_file_name;
                lastIdx = mapping_file_name.lastIndexOf(s);
                if (lastIdx > 0) {
                    mapDesc = mapDesc.substring(lastIdx+1);
                }

                // Loads the mapping with the global separator from -sepChar, or "," by default.
                long mapping_id = createMapping(sourceSysRef, mapping_file_name, mapName, mapDesc, sepChar);
                if (mapping_id < 0) {
                    xfail(makeMessage(MSG_FAIL_CREATE_MAPPING, sourceSysRef, mapping_file_name));
                    continue;
                }
                xstatus(makeMessage(MSG_CREATED_MAPPING, mapping_id, sourceSysRef));

                // Notify runs only after a successful job and only without -nonotify. It uses
                // interimJobId, which executeMapping has just set to this job.
                if (FAIL != executeMapping(mapping_id, batchCommit) && !noDefaultNotify) {
                	// -notify always ends the run in the notify-only branch above, so here
                	// notifyTypes is null until this sets it to defaultTypes. Later files keep
                	// that value.
                	if (notifyTypes == null) {
                		notifyTypes = defaultTypes;
                	}
                    totalProcessed = di.processNotify(interimJobId, notifyTypes);

                	if (totalProcessed > 0) {
                		xstatus(makeMessage(MSG_NOTIFY_CFM_SUCCESSFUL, interimJobId, totalProcessed));
                	} else {
                		xstatus(makeMessage(MSG_NO_NOTIFY_PROCESSED, interimJobId, notifyTypes));
                	}

                }

            }  // end for()

        } catch (Throwable t) {
            // Anything thrown by the dispatch or the file loop ends here, with a stack trace and
            // FAIL.
            t.printStackTrace(System.err);
            return FAIL;
        }
        // Files that failed in the loop were reported and skipped; they do not change this result.
        return OK;
    }  // end...  run()

    /**
     * Reads the file; a null or empty result prints the empty-mapping message and returns -1.
     * Otherwise it returns whatever id loadMapping gives, printing the created message only for
     * ids above zero.
     */
    private long createMapping(long sys_ref_id, String mapping_file_name, String map_name, String map_desc, String sep_char) {
        xstatus(makeMessage(MSG_CREATING_MAPPING, mapping_file_name));
        String mapping_contents = fileContents(mapping_file_name);
        if ((mapping_contents != null) && (mapping_contents.length() >= 1)) {
            long map_id = di.loadMapping(sys_ref_id, map_name, map_desc, mapping_contents,sep_char);
            if (map_id > 0) {
                xstatus(makeMessage(MSG_CREATED_MAPPING_FILENAME, map_id, mapping_file_name));
            }
            return map_id;
        } else {
            xfail(makeMessage(MSG_FAIL_EMPTY_MAPPING, mapping_file_name));
            return -1;
        }
    }

    /**
     * Starts a job for the mapping, then polls its status every three seconds until the status
     * leaves the running state.
     */
    private int executeMapping(long mapping_id, boolean commitBatch) {
        xstatus(makeMessage(MSG_STARTING_JOB, mapping_id));
        // The mapping id is cast to int for startJob. A job id of -1 is reported as an invalid
        // mapping.
        long job_id = di.startJob((int) mapping_id, batchSize, commitBatch);
        if (job_id == -1) {
            xstatus(makeMessage(MSG_INVALID_MAPPING_ID, mapping_id));
            return FAIL;
        } else {
            xstatus(makeMessage(MSG_STARTED_JOB, job_id, mapping_id));
        }

        boolean bStop = false;
        int sleep_secs = 3;
        xstatus(makeMessage(MSG_STATUS_WAITING, sleep_secs));
        while (!bStop) {
            try {
                // An interruption is ignored and the loop simply polls again. There is no overall
                // limit on the number of polls.
                Thread.sleep(sleep_secs * 1000);
            } catch (InterruptedException e) {
                // ignore
            }

            DataImportPOJO dip = di.jobStatus(job_id);
            // A missing status object, or a null status inside it, is treated as not yet
            // available, and polling continues.
            if (dip == null) {
            	xstatus(makeMessage(MSG_STATUS_NONE_YET, job_id));
            } else {
            	// The code treats status 1 as running, 2 as success and any other value as
            	// failure.
            	Long status = dip.getStatus();
            	if (status == null) {
                	xstatus(makeMessage(MSG_STATUS_NONE_YET, job_id));
            	} else if (1L == dip.getStatus().longValue()) {
                    // still running
                    xstatus(makeMessage(MSG_STATUS_RPT_X, job_id, status));
                } else if (2L != dip.getStatus().longValue()) {
                    // error
                    xstatus(makeMessage(MSG_STATUS_FAIL, job_id, status));
                    // Shows the first five error log entries. interimJobId stays unchanged, so no
                    // notify runs for this job.
                    listErrorLog(job_id, 5);
                    return FAIL;
                } else {  // success!
                    xstatus(makeMessage(MSG_STATUS_OK, job_id, status));
                    bStop = true;
            	}
            }
        }  // end while

        // Set only on success. run reads it right after this returns, to decide which job to send
        // to processNotify.
        interimJobId = job_id;
        
        return OK;
    }

    // main-line
    public static void main(String[] args) {
        CmdLineImport clci = new CmdLineImport();
        
        // The JVM exits with run's status: 0 on success, 1 on any failure.
        System.exit(clci.run(args));
    }

    // returns the ID of the new CSV SysRef, or -1 on failure
    private long createSysRefCSV(String fName) {
        // Prints only when debugging is on.
        debug("createSysRef(%s)", fName);

        String resourceLocation = null;
        // Not null when remotePath is null, because allFilesExist has already required the CSV to
        // exist. Only the local branch uses it.
        File csvFile = getCSVFile(fName);
        if (remotePath != null) {
            String fNameExt = fName.substring(fName.lastIndexOf('.'));
            fName = fName.replace(fNameExt, ".csv");
            // Example: with remotePath "/data/in" and fName "conf/acct.properties", ".properties"
            // is replaced by ".csv" and the location becomes "/data/in/conf/acct.csv".
            resourceLocation = Paths.get(remotePath, fName).toString();
        }
        else {
            try {
                // The canonical path resolves "." and ".." segments. If it throws, the absolute
                // path is used instead.
                resourceLocation = csvFile.getCanonicalPath();
                System.out.println("canonicalPath = " + resourceLocation);
            } catch (Throwable t) {
                resourceLocation = csvFile.getAbsolutePath();
                System.out.println("absolutePath = " + resourceLocation);
            }
        }

        String s = File.separator;
        String sysName = fName;
        // In the remote case fName was rewritten, so the sys ref is named "acct.csv". Locally it
        // keeps the properties name, "acct.properties".
        int lastIdx = fName.lastIndexOf(s);
        if (lastIdx > 0) {
            sysName = sysName.substring(lastIdx+1);
        }
        String sysDesc = fName;
        lastIdx = fName.lastIndexOf(s);
        if (lastIdx > 0) {
            sysDesc = sysDesc.substring(lastIdx+1);
        }

        SystemRefPOJO sys_ref = di.createSysRefCSV(sysName, sysDesc, resourceLocation);
        // Returns -1 when the client gives no sys ref. The caller then skips this file.
        return (sys_ref) == null ? -1 : sys_ref.getId();
    }

    /**
     * Splits the list on commas and requires every entry to equal one of six ObjectType values
     * exactly, case-sensitive and untrimmed. "account,party" passes, while "account, party" and
     * "Account" fail. Null or empty input is invalid. GROUP is accepted here even though
     * defaultTypes does not include it.
     */
    private boolean verifyTypes(String notifyTypes){
    	boolean isValid = true;
    	if(notifyTypes != null && notifyTypes.length() > 0) {
    		String[] objTypes = notifyTypes.split(",");
    		// "," splits to an empty array because trailing empty strings are dropped, so that
    		// input is rejected here. "account,,event" yields an empty middle entry, which fails
    		// the match below.
    		if(objTypes.length > 0){
    			for(int index = 0; index < objTypes.length; index++) {
    				if((!objTypes[index].equals(ObjectType.ACCOUNT.value())) && 
    					(!objTypes[index].equals(ObjectType.EVENT.value())) && 
    					(!objTypes[index].equals(ObjectType.GROUP.value())) &&
						(!objTypes[index].equals(ObjectType.PARTY.value())) && 
						(!objTypes[index].equals(ObjectType.PHYSICAL_OBJECT.value())) && 
						(!objTypes[index].equals(ObjectType.TRANSACTION.value()))) {
    					isValid = false;
    					break;
    				}
    			}
    		} else {
    			isValid = false;
    		}
    	} else {
    		isValid = false;
    	}
    	
		return isValid;
    }
}
