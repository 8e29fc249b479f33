/*
 * Wraps a remote data-import REST service so callers can register source systems (JDBC or CSV),
 * introspect them, upload mapping files, start and track import jobs, read error logs, trigger
 * notifications and delete what they created. Every public method builds a URL relative to the
 * host/port base from baseUriPrefix plus baseUriPath and sends it through one shared RESTClient,
 * passing a token that getCSRFToken fetches once and caches. Typed responses come back as POJOs,
 * and list responses come back as raw JSON strings that Jackson turns into lists. Failures are
 * printed through fail and become null, -1, 0 or an empty list, except in getSystemRef, which
 * rethrows. A typical flow is createSysRef*, introspect, loadMapping, startJob, then jobStatus or
 * getErrorLog.
 */
package com.ibm.fci.dao.data_import.pojo;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFException;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.RESTClient;
import com.ibm.fci.dao.audit.pojo.DataImportErrorLogPOJO;
import com.ibm.fci.dao.audit.pojo.DataImportPOJO;
import com.ibm.fci.dao.audit.pojo.SeqStatusPOJO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class DataImportViaREST {

    /**
     * Text-only constant that no method here reads.
     */
    public static final String	COPYRIGHT	= "\n\nLicensed Materials - Property of"
                                                        + " Example Corp\n\n"
                                                        + "Example Analytics Suite"
                                                        + " PID 5900-A0H\n\n"
                                                        + "Example Analytics Suite,"
                                                        + " Private PID 5737-E41\n\n"
                                                        + "(C) Copyright Example Corp. 2017, 2018  All"
                                                        + " Rights Reserved\n\n"
                                                        + "US Government Users Restricted Rights - "
                                                        + "Use, duplication or\n"
                                                        + "disclosure restricted by GSA ADP "
                                                        + "Schedule Contract with\n"
                                                        + "Example Corp.\n\n";

    /**
     * Host and port default to a local endpoint on 9443; only the two-argument constructor keeps
     * these defaults, because the others overwrite them before baseUrl is built.
     */
    private String				host 		= "localhost";
    private String				port		= "9443";
    private static final String	proto 		= "HTTPS";
    private String				baseUrl = "";
    private static final String j2cAlias 	= "FCIRESTUser";
    /**
     * Unlike the other constants this prefix is static but not final, so any change to it would
     * affect every instance; it has no leading slash because baseUrl already ends with one.
     */
    private static String		baseUriPrefix = "ibm/fci/platform/";
    private static final String baseUriPath = "dataimport";
    RESTClient 					restClient;

    /**
     * Starts false in every constructor and nothing in this class sets it, so debug output appears
     * only if it is switched on some other way.
     */
    private boolean				debugging ;
    /**
     * Token sent with every request; null means getCSRFToken must fetch it on first use.
     */
    private String				csrfToken;

    /**
     * Uses the default host and port and fetches the token lazily on the first request.
     */
    public DataImportViaREST(String username, String password) {
        debugging = false;
        csrfToken = null;
        baseUrl = new StringBuilder().append( proto).append( "://")
                .append( host).append( ":").append( port).append( "/").toString();

        restClient = new RESTClient( baseUrl, j2cAlias);
        restClient.setCredentials( username, password);
    }

    /**
     * The jwtToken argument pre-seeds csrfToken, so getCSRFToken never calls the token service for
     * this instance unless a null is passed.
     */
    public DataImportViaREST(String username, String password, String host, String port, String jwtToken) {
        debugging = false;
        csrfToken = null;
        this.host = host;
        this.port = port;
        this.csrfToken = jwtToken;
        this.baseUrl = new StringBuilder().append( proto).append( "://")
                .append( this.host).append( ":").append( this.port).append( "/").toString();

        restClient = new RESTClient( baseUrl, j2cAlias);
        restClient.setCredentials( username, password);
    }

    /**
     * Same as the two-argument form but against the given host and port; the token is fetched
     * lazily.
     */
    public DataImportViaREST(String username, String password, String host, String port) {
        debugging = false;
        csrfToken = null;
        this.host = host;
        this.port = port;
        this.baseUrl = new StringBuilder().append( proto).append( "://")
                .append( this.host).append( ":").append( this.port).append( "/").toString();

        restClient = new RESTClient( baseUrl, j2cAlias);
        restClient.setCredentials( username, password);
    }

    private boolean debugging() {
        return this.debugging;
    }

    /**
     * Formats with String.format only when debugging is on, so the cost of formatting is skipped
     * otherwise; the flush keeps output ordered with stderr from fail.
     */
    private void debug(String msg, Object... args) {
        if (this.debugging) {
            System.out.println( String.format( msg, args));
            System.out.flush();
        }
    }

    /**
     * Passes a null varargs array so messages with no format specifiers still go through the same
     * path.
     */
    private void debug(String msg) {
        Object[] args = null;
        this.debug( msg, args);

    }

    /**
     * Each typed debug overload reads getters on its argument before debug checks the flag, so a
     * null argument fails even with debugging off; callers guard with null checks or debugging().
     */
    private void debug(GenericTypePOJO genType) {
        debug( "{ type:'GenericTypePOJO', id:%d, name:'%s', description:'%s', stereotype:'%s'}",
                genType.getId(), genType.getName(), genType.getDescription(),
                genType.getStereotype());
    }

    private void debug(SystemRefPOJO sysRef) {
        debug( "{ type:'SystemRefPOJO', system_id:%d, name:'%s', description:'%s', system_type:%s,"
                + " stereotype:'%s', local_schema:'%s', resource_location:'%s',"
                + " resource_provider:'%s', resource_version:'%s'}", sysRef.getId(),
                sysRef.getName(), sysRef.getDescription(), sysRef.getType(),
                sysRef.getStereotype(), sysRef.getLocal_schema(), sysRef.getResource_location(),
                sysRef.getResource_provider(), sysRef.getResource_version());
    }

    private void debug(DataImportPOJO di) {
        debug( "{ type:'DataImportPOJO', id:%d, dataImportPattern:'%s', importStart:'%s',"
                + " importEnd:'%s', recordCount:%d, errorCount %d, userId:'%s',"
                + " conversationId:'%s'}", di.getId(), di.getDataImportPattern(), di.getImportStart(),
                di.getImportEnd(), di.getRecordCount(), di.getErrorCount(), di.getUserId(),
                di.getConversationId());
    }

    /**
     * Returns -1 so methods with an int result, such as startJob, can report failure with return
     * fail(...).
     */
    private int fail(String msg) {
        return fail( msg, null);
    }

    /**
     * Null passes through unchanged; a non-null value is form-encoded as UTF-8, so "a b&c" becomes
     * "a+b%26c".
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode( value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required by the Java platform, so this branch is not expected to
            // run; it is wrapped because the checked exception must be handled.
            throw new IllegalStateException( e);
        }
    }

    /**
     * Writes the message, then the exception text and stack trace, to stderr, and always returns
     * -1.
     */
    private int fail(String msg, Throwable e) {
        System.err.println( msg);
        if (e != null) {
            System.err.print( new StringBuilder().append( "Exception Msg:")
                    .append( e.getLocalizedMessage()).toString());
            System.err.print( "Stack Trace:  ");
            e.printStackTrace( System.err);
        }
        return -1;
    }

    /**
     * Returns null when the service reports the system as missing, so callers can test for
     * existence without catching.
     */
    public SystemRefPOJO getSystemRef(long sysRefId) throws Throwable {
        SystemRefPOJO result = null;
        String url = new StringBuilder().append( baseUriPrefix).append( baseUriPath)
                .append( "/system/").append( sysRefId).toString();
        try {
            debug( new StringBuilder().append( "requesting sysref ").append( sysRefId).toString());
            result = (SystemRefPOJO) restClient.issueRESTGet( url, null, SystemRefPOJO.class, getCSRFToken());
            if (debugging()) {
                debug( result);
            }
        } catch (CFException e) {
            // The missing case is recognised only when the reason is REST_REQUEST_FAILED, the args
            // hold at least three entries and the second equals 404; then result stays null and is
            // returned.
            if (CFReason.REST_REQUEST_FAILED.equals( e.getReasonCode()) && (e.getArgs() != null)
                    && (e.getArgs().length >= 3) && (e.getArgs()[1].equals( 404))) {
                // do nothing
            } else
                throw e;
        } catch (Throwable t) {
            fail( new StringBuilder()
                    .append( "Exception calling URL '")
                    .append( url)
                    .append( "'").toString(), t);
            // This is the only method here that rethrows after logging, which is why it declares
            // throws Throwable.
            throw t;
        }
        return result;
    }

    /**
     * Returns an empty list, not null, when the request or parsing fails, because restList starts
     * empty and is left alone on error.
     */
    @SuppressWarnings("unchecked")
    public List<SystemRefPOJO> getAllSystemRefs() {
        List<SystemRefPOJO> restList = new ArrayList<SystemRefPOJO>();
        String url = new StringBuilder().append( baseUriPrefix)
                .append( baseUriPath).append( "/system?systemType=default")
                .toString();
        try {
            debug( "requesting all sysrefs");
            // Passing null as the result class makes the response come back as a String, which
            // Jackson then parses into the typed list below.
            String result = (String) restClient.issueRESTGet( url, null, null, getCSRFToken());
            ObjectMapper om = new ObjectMapper();
            restList = om.readValue( result, new TypeReference<List<SystemRefPOJO>>() {});
            if (debugging()) {
                debug( "After requesting all system refs, here are results");
                int i = 1;
                for (SystemRefPOJO srp : restList) {
                    debug( "%d:  %s", i, srp);
                    i++;
                }
                // Returns the same list as the fall-through return below; the early return only
                // skips reaching it after the debug loop.
                return restList;

            }

        } catch (Throwable t) {
            fail( new StringBuilder()
                    .append( "Exception calling URL '")
                    .append( url)
                    .append( "'").toString(), t);
        }
        return restList;
    }

    /**
     * Returns the mapping as a POJO, or null when the call fails; the path is
     * datamap/{system}/{map}, so both ids are needed.
     */
    public MetadataMappingPOJO getMapping(long sysRefId, long map_id) {
        MetadataMappingPOJO result = null;
        String url = new StringBuilder().append( baseUriPrefix).append( baseUriPath)
                .append( "/datamap/").append( sysRefId).append( "/").append( map_id)
                .toString();
        try {
            debug( "request mapp %d for sysRefId %d", map_id, sysRefId);
            result = (MetadataMappingPOJO) restClient.issueRESTGet( url, null, MetadataMappingPOJO.class, getCSRFToken());
        } catch (Throwable t) {
            fail( new StringBuilder()
                    .append( "Exception calling URL '")
                    .append( url)
                    .append( "'").toString(), t);
        }
        return result;
    }

    /**
     * Same resource as getMapping but with wantText=true; the mapping file text is read from the
     * description field of the returned POJO.
     */
    public String getMappingAsMappingFile(long sysRefId, long map_id) {
        String result = null;
        String url = new StringBuilder().append( baseUriPrefix).append( baseUriPath)
                .append( "/datamap/").append( sysRefId).append( "/").append( map_id)
                .append( "?wantText=true").toString();
        try {
            debug( "getting map for (sys_id=%d,map_id=%d)", sysRefId, map_id);
            MetadataMappingPOJO mp = (MetadataMappingPOJO) restClient.issueRESTGet( url, null,
                    MetadataMappingPOJO.class, getCSRFToken());
            // A null response makes this line throw; the catch below turns that into a logged
            // failure and a null result.
            debug( new StringBuilder().append( "mp=").append( mp.getDescription()).toString());
            result = mp.getDescription();
        } catch (Throwable t) {
            fail( new StringBuilder()
                    .append( "Exception calling URL '")
                    .append( url)
                    .append( "'").toString(), t);
        }
        return result;

    }

    /**
     * Empty list on failure; the cast to ArrayList relies on Jackson building an ArrayList for a
     * List target type.
     */
    @SuppressWarnings({"unchecked"})
    public List<MetadataMappingPOJO> getMappings(long sysRefId) {

        ArrayList<MetadataMappingPOJO> resultList = new ArrayList<MetadataMappingPOJO>();

        String url = new StringBuilder().append( baseUriPrefix).append( baseUriPath).append( "/datamap/")
                .append( sysRefId).toString();
        try {
            debug( "requesting all mappings for sysRefId %d", sysRefId);
            String result = (String) restClient.issueRESTGet( url, null, null, getCSRFToken());
            ObjectMapper om = new ObjectMapper(); 
            resultList = (ArrayList<MetadataMappingPOJO>) om.readValue( result, new TypeReference<List<MetadataMappingPOJO>>() {});
        } catch (Throwable t) {
            fail( new StringBuilder()
                    .append( "Exception calling URL '")
                    .append( url)
                    .append( "'").toString(), t);
        }
        return resultList;
    }

    // The count argument represents the max number of error messages to fetch.
    // If -1,then don't limit the number of messages returned.
    @SuppressWarnings({"unchecked"})
    public List<DataImportErrorLogPOJO> getErrorLog(long jobId, int count) {

        List<DataImportErrorLogPOJO> resultList = new ArrayList<DataImportErrorLogPOJO>();

        String url = new StringBuilder().append( baseUriPrefix).append( baseUriPath)
                .append( "/error_log/").append( jobId).toString();
        if (count != -1) {
            url = url + "?count=" + count;
        }
        try {
            debug( "requesting error log messages for import id %d", jobId);
            String result = (String) restClient.issueRESTGet( url, null, null, getCSRFToken());
            ObjectMapper om = new ObjectMapper();
            resultList = om.readValue( result, new TypeReference<List<DataImportErrorLogPOJO>>() {});
        } catch (Throwable t) {
            fail( new StringBuilder()
                    .append( "Exception calling URL '")
                    .append( url)
                    .append( "'").toString(), t);
        }
        return resultList;
    }

    // return a count of the total number of errors logged by DM for a given job.
    public long getErrorCount(long jobId) {
        String url = new StringBuilder().append( baseUriPrefix).append( baseUriPath)
                .append( "/error_log/").append( jobId).append( "/error_count").toString();
        Long err_count = new Long( -1);

        try {
            debug( "requesting error log messages for import id %d", jobId);
            String result = (String) restClient.issueRESTGet( url, null, null, getCSRFToken());
            // The response is a JSON object, for example {"error_count":3}; the value is cast to
            // Long, so it is expected to be parsed as a whole number.
            JSONObject jo = JSONObject.parse( result);
            err_count = (Long) jo.get( "error_count");
        } catch (Throwable t) {
            fail( new StringBuilder()
                    .append( "Exception calling URL '")
                    .append( url)
                    .append( "'").toString(), t);
        }
        return err_count;

    }

    /**
     * Introspects without a separator, so the service chooses its own.
     */
    public boolean introspect(long sys_ref_id) {
        return introspect( sys_ref_id, null);
    }

    /**
     * Returns true once the POST completes without an exception, even if the body maps to null;
     * false on any validation, encoding or request failure.
     */
    public boolean introspect(long system_id, String sep_char) {
        boolean bRet = false;
        String url = null;
        // Longer separators are refused before any request is made; an empty string passes and is
        // sent as an empty sep_char value.
        if ((sep_char != null) && (sep_char.length() > 1)) {
            fail( "sep_char can only be 1 char");
            return false;
        }
        if (sep_char != null) {
            url = new StringBuilder().append( baseUriPrefix)
                    .append( baseUriPath).append( "/introspect/").append( system_id)
                    .append( "?sep_char=").toString();
            try {
                // The separator is URL-encoded so characters like "," or tab survive in the query,
                // giving "%2C" and "%09".
                url = url + URLEncoder.encode( sep_char, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                fail( new StringBuilder().append( "UnsupportedEncodingException on (")
                        .append( sep_char).append( ").").toString());
                return false;
            }
        } else {
            url = new StringBuilder().append( baseUriPrefix)
                    .append( baseUriPath).append( "/introspect/").append( system_id)
                    .toString();
        }

        GenericTypePOJO genType = null;
        try {
            debug( "requesting introspection of system_id %d", system_id);
            // The POST has an empty body; all input travels in the path and query.
            genType = (GenericTypePOJO) restClient.issueRESTPost( url, "", GenericTypePOJO.class, getCSRFToken());
            if (genType != null) {
                debug( genType);
            }
            bRet = true;
        } catch (Throwable t) {
            fail( new StringBuilder()
                    .append( "Exception calling URL '")
                    .append( url)
                    .append( "'").toString(), t);
            bRet = false;
        }
        return bRet;
    }

    /**
     * Uploads the mapping text as a text/plain body and returns the id the service assigns, or -1
     * on any failure.
     */
    public long loadMapping(long system_id, String map_name, String desc, String mapping,
            String sep_char) {
        String url = new StringBuilder().append( baseUriPrefix).append( baseUriPath)
                .append( "/datamap/").append( system_id).toString();
        long mapping_id = -1;
        // Switches from "?" to "&" after the first parameter, so id 5, name "acct", no desc and
        // sep_char ";" yields ".../datamap/5?name=acct&sep_char=%3B".
        String param_prefix = "?";
        GenericTypePOJO genType = null;
        try {
            // Only names and descriptions longer than one character are added; a one-character or
            // empty value is left out of the URL.
            if ((map_name != null) && (map_name.length() > 1)) {
                url = url + param_prefix + "name=" + URLEncoder.encode( map_name, "UTF-8");
                param_prefix = "&";
            }
            if ((desc != null) && (desc.length() > 1)) {
                url = url + param_prefix + "desc=" + URLEncoder.encode( desc, "UTF-8");
                param_prefix = "&";
            }
            // Unlike introspect, no length check is applied here, so any non-null separator string
            // is encoded and sent.
            if (sep_char != null) {
                url = url + param_prefix + "sep_char=" + URLEncoder.encode( sep_char,
                        "UTF-8");
            }
            // mapping.length() is evaluated whether or not debugging is on, so a null mapping
            // throws here, is caught below and gives -1.
            debug(
                    "requesting to load the mapping file %s for system_id %s, it has a length of %d.",
                    map_name, system_id, mapping.length());

            genType = (GenericTypePOJO) restClient.issueRESTPost( url, mapping, "text/plain", GenericTypePOJO.class, getCSRFToken());
            debug( genType);
            // A null response leaves mapping_id at -1.
            if (genType != null) {
                mapping_id = genType.getId();
            }
        } catch (UnsupportedEncodingException e) {
            fail( new StringBuilder()
                    .append( "Exception encoding sepChar (")
                    .append( sep_char).append( ")").toString(), e);
            mapping_id = -1;
        } catch (Throwable t) {
            fail( new StringBuilder()
                    .append( "Exception calling URL '")
                    .append( url)
                    .append( "'").toString(), t);
            mapping_id = -1;
        }
        return mapping_id;
    }

    /**
     * Builds a "default" system reference pointing at a JDBC resource and returns the created
     * object, or null if validation or the request fails.
     */
    public SystemRefPOJO createSysRefJDBC(String name, String description,
            String localSchema, String jdbcName) {
        // The prefix check ignores case, so both "jdbc/..." and "JDBC/..." pass; null is rejected
        // before toLowerCase is reached.
        if ((jdbcName == null)
                || (!jdbcName.toLowerCase().startsWith( "jdbc"))) {
            fail( "Invalid resourceLocation - must start w/ jdbc");
            return null;
        }
        if ((localSchema == null) || (localSchema.length() < 1)) {
            fail( "Local Schema can not be null or empty");
            return null;
        }
        SystemRefPOJO sysRef = new SystemRefPOJO();
        sysRef.setName( name);
        sysRef.setDescription( description);
        sysRef.setType( "default");
        sysRef.setLocal_schema( localSchema);
        sysRef.setResource_location( jdbcName);
        return createSysRef( sysRef);
    }

    /**
     * name and description must be non-null; both are cut back to their last path component before
     * being stored.
     */
    public SystemRefPOJO createSysRefCSV(String name, String description,
            String pathToCsvFile) {
        if ((pathToCsvFile != null) && (pathToCsvFile.length() >= 1)) {
            SystemRefPOJO sysRef = new SystemRefPOJO();
            String separator = File.separator;
            int lastIdx = name.lastIndexOf( separator);
            // Only a separator after position 0 triggers the cut, so on a Unix-style separator
            // "data/in/acct.csv" becomes "acct.csv", while "/acct.csv" is kept as is.
            if( lastIdx > 0) {
                name = name.substring(lastIdx+1);
            }
            lastIdx = description.lastIndexOf( separator);
            if( lastIdx > 0) {
                description = description.substring(lastIdx+1);
            }
            sysRef.setName( name);
            sysRef.setDescription( description);
            sysRef.setType( "default");
            // CSV systems carry no local schema; the file path goes into resource_location
            // instead.
            sysRef.setLocal_schema( null);
            sysRef.setResource_location( pathToCsvFile);
            return createSysRef( sysRef);
        }
        fail( "pathToCsvFile can not be empty");

        return null;
    }

    /**
     * Serialises the POJO with Jackson and posts it as the request body; returns the object the
     * service sends back, or null on a serialisation or request failure.
     */
    public SystemRefPOJO createSysRef(SystemRefPOJO sys_ref) {
        ObjectMapper mapper = new ObjectMapper();
        String json_sys_ref = null;
        try {
            json_sys_ref = mapper.writeValueAsString( sys_ref);
        } catch (JsonProcessingException e) {
            fail( "FAILURE creating sys_ref");
            return null;
        }

        String url = new StringBuilder().append( baseUriPrefix).append( baseUriPath)
                .append( "/system").toString();
        try {
            return (SystemRefPOJO) restClient.issueRESTPost( url, json_sys_ref, SystemRefPOJO.class, getCSRFToken());
        } catch (Throwable t) {
            fail( new StringBuilder().append( "Exception caught invoking URL '").append( url)
                    .append( "' with input (").append( json_sys_ref).append( ")").toString(), t);
            return null;
        }
    }

    /**
     * Uses the same URL as getDataImportById; the difference is the debug dump of the returned
     * POJO.
     */
    public DataImportPOJO jobStatus(long job_id) {
        String url = new StringBuilder().append( baseUriPrefix).append( baseUriPath)
                .append( "/dataimport/").append( job_id).toString();
        DataImportPOJO job_status = null;
        try {
            debug( "requesting job status of job #%d", job_id);
            job_status = (DataImportPOJO) restClient.issueRESTGet( url, null, DataImportPOJO.class, getCSRFToken());
            // debug(DataImportPOJO) reads its getters before the flag is checked, so a null
            // response throws here and the catch turns it into a logged failure and a null result.
            debug( job_status);
        } catch (Throwable t) {
            fail( new StringBuilder().append( "Exception calling URL '").append( url)
                    .append( "'").toString(), t);
        }
        return job_status;
    }

    /**
     * Example URL for mapping 7, batch size 500 and batchCommit true:
     * "ibm/fci/platform/dataimport/dataimport/7?batch_size=500&batch_commit=true".
     */
    public int startJob(int mapping_id, int batch_size, boolean batchCommit) {
        String url = new StringBuilder().append( baseUriPrefix).append( baseUriPath)
                .append( "/dataimport/").append( mapping_id).append( "?batch_size=")
                .append( batch_size).append( "&batch_commit=")
                .append( batchCommit).toString();
        GenericTypePOJO genType = null;
        try {
            debug( "requesting to start processing mapping #%d", mapping_id);
            // The service replies with the new job as a GenericTypePOJO, and its id is the job id
            // that jobStatus and getErrorLog take.
            genType = (GenericTypePOJO) restClient.issueRESTPost( url, "", "text/plain", GenericTypePOJO.class, getCSRFToken());
            debug( genType);
        } catch (Throwable t) {
            return fail( new StringBuilder().append( "Exception calling URL '").append( url)
                    .append( "'").toString(), t);
        }
        // intValue narrows the id to int; a null response, or any failure through fail, gives -1.
        return (genType == null) ? -1 : genType.getId().intValue();
    }

    // Default batch size
    public long startJob(long mapping_id) {
        String url = new StringBuilder().append( baseUriPrefix).append( baseUriPath)
                .append( "/dataimport/").append( mapping_id).toString();
        GenericTypePOJO genType = null;
        try {
            debug( "requesting to start processing mapping #%d", mapping_id);
            genType = (GenericTypePOJO) restClient.issueRESTPost( url, "", "text/plain", GenericTypePOJO.class, getCSRFToken());
            debug( genType);
        } catch (Throwable t) {
            return fail( new StringBuilder().append( "Exception calling URL '").append( url)
                    .append( "'").toString(), t);
        }
        return (genType == null) ? -1 : genType.getId().longValue();
    }

    @SuppressWarnings("unchecked")
    public List<com.ibm.fci.dao.audit.pojo.SeqStatusPOJO> getJobSeqStatus(long job_id) {
        String url = new StringBuilder().append( baseUriPrefix).append( baseUriPath)
                .append( "/sequence_status/").append( job_id).toString();

        List<com.ibm.fci.dao.audit.pojo.SeqStatusPOJO> job_status = new ArrayList<com.ibm.fci.dao.audit.pojo.SeqStatusPOJO>();
        try {
            debug( "requesting job status of job #%d", job_id);
            String result_str = (String) restClient.issueRESTGet( url, null, null, getCSRFToken());
            ObjectMapper om = new ObjectMapper();
            job_status = om.readValue( result_str,
                    new TypeReference<List<com.ibm.fci.dao.audit.pojo.SeqStatusPOJO>>() {});
        } catch (Throwable t) {
            fail( new StringBuilder().append( "Exception calling URL '").append( url)
                    .append( "'").toString(), t);
        }
        return job_status;
    }

    /**
     * Returns null on failure; no debug dump of the result is made here.
     */
    public DataImportPOJO getDataImportById(long job_id) {
        String url = new StringBuilder().append( baseUriPrefix).append( baseUriPath)
                .append( "/dataimport/").append( job_id).toString();

        DataImportPOJO data_import_pojo = null;
        try {
            debug( "requesting data import POJO for #%d", job_id);
            data_import_pojo = (DataImportPOJO) restClient.issueRESTGet( url, null, DataImportPOJO.class, getCSRFToken());
        } catch (Throwable t) {
            fail( new StringBuilder().append( "Exception calling URL '").append( url)
                    .append( "'").toString(), t);
        }
        return data_import_pojo;
    }

    /**
     * Returns the service's response text as a String, or null if the delete failed.
     */
    public String deleteJobById(long job_id) {
        String url = new StringBuilder().append( baseUriPrefix).append( baseUriPath)
                .append( "/dataimport/").append( job_id).toString();

        String result = null;
        try {
            debug( "deleting job #%d", job_id);
            result = (String) restClient.issueRESTDelete( url, null, getCSRFToken());
        } catch (Throwable t) {
            fail( new StringBuilder().append( "Exception calling URL '").append( url)
                    .append( "'").toString(), t);
        }

        return result;

    }

    /**
     * The path takes only the map id, unlike the get calls that also need the system id.
     */
    public String deleteMapping(long map_id) {
        String url = new StringBuilder().append( baseUriPrefix).append( baseUriPath)
                .append( "/datamap/").append( map_id).toString();
        String result = null;
        try {
            debug( "deleting map #%d", map_id);
            result = (String) restClient.issueRESTDelete( url, null, getCSRFToken());
        } catch (Throwable t) {
            fail( new StringBuilder().append( "Exception calling URL '").append( url)
                    .append( "'").toString(), t);
        }
        return result;

    }

    /**
     * Same pattern as the other deletes: the response text, or null on failure.
     */
    public String deleteSysRef(long sys_id) {
        String url = new StringBuilder().append( baseUriPrefix).append( baseUriPath)
                .append( "/system").append( "/").append( sys_id).toString();
        String result = null;
        try {
            debug( "deleting sysref #%d", sys_id);
            result = (String) restClient.issueRESTDelete( url, null, getCSRFToken());
        } catch (Throwable t) {
            fail( new StringBuilder().append( "Exception calling URL '").append( url)
                    .append( "'").toString(), t);
        }
        return result;
    }

    /**
     * Posts with a null body and a null result class, so the reply is read as text, expected to be
     * the number of objects notified.
     */
    public Long processNotify(long jobId, String objTypes) {
        String url = new StringBuilder().append( baseUriPrefix).append( baseUriPath)
                .append( "/notify").append( "?jobId=").append( jobId)
                .append( "&objStereotype=").append( encodeParam( objTypes)).toString();
        String body = null;
        String result = null;
        Long totalNotified = 0L;
        try {
            debug( "Processing notify for import id %d", jobId);
            result = (String) restClient.issueRESTPost( url, body, null, getCSRFToken());
        } catch (Throwable t) {
            fail( new StringBuilder().append( "Exception calling URL '").append( url)
                    .append( "'").toString(), t);
        }
        // A failed request leaves result null, and Long.valueOf(null) throws
        // NumberFormatException, so both a failure and a non-numeric reply yield 0.
        try {
            totalNotified = Long.valueOf( result);
        } catch (NumberFormatException e) {
            totalNotified = 0L;
        }
        return totalNotified;
    }

    /**
     * get the bearer token we use for csrf protection
     */
    private String getCSRFToken() throws CFException {
        // make sure we have a token
        if (this.csrfToken == null) {
            // Fetched at most once per instance and then reused; this path starts with "/" while
            // the data-import paths are relative, and the token is read from the cookie named
            // "x-access-token".
            this.csrfToken = restClient.issueGetForCookie( "/ibm/fci/platform/token_service/token", "x-access-token");
        }
        return this.csrfToken;
    }
}
