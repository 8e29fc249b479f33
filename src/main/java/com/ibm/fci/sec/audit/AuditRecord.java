/*
 * Builds audit records that classify an event by product, level, type and subtype, and turns them
 * into JSON through Jackson. Each static factory makes a new record, copies the four codes from an
 * AuditActionEnumInterface, and stores a payload string. The HTTP factories build that payload as
 * a JSONObject summary of a servlet request or response, then store its string form. Request
 * factories take the user id from the request principal, and the response factory with a uid
 * parameter takes it from the caller. The creation time is stamped when the record is constructed.
 */
package com.ibm.fci.sec.audit;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.ibm.fci.sec.audit_filter.AuditActionEnumInterface;
import com.ibm.fci.sec.audit_filter.AuditFilterRequestWrapper;
import com.ibm.fci.sec.audit_filter.AuditFilterResponseWrapper;
import com.ibm.json.java.JSONObject;

import java.time.OffsetDateTime;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuditRecord {
    public static final String COPYRIGHT =
            "\n\n" +
            "Licensed Materials - Property of Example Vendor\n\n" +
            "Example Product PID 0000-000\n\n" +
            "(C) Copyright Example Vendor 2018  All Rights Reserved\n\n";
    
    private static final String CLS = AuditRecord.class.getName();
    /**
     * The logger is named after the package, so level settings for the package decide whether the
     * FINER entry and exit traces run.
     */
    private static final Logger _logger = Logger.getLogger(AuditRecord.class.getPackage().getName());
    
    private Long db_id;
    private Integer productId;
    private Integer level;              /* SEVERE = 1, WARNING = 2, INFO = 3, CFG=4 */
  
    private Integer type;
    private Integer subtype;
        
    /**
     * Set once per instance from the current clock as ISO-8601 text with a zone offset; setTime
     * can replace it afterwards.
     */
    private String time=(OffsetDateTime.now()).toString();
    /**
     * None of the factories set db_id, db_log_timestamp or fragment; these change only through
     * their setters.
     */
    private String db_log_timestamp; 
    private String payload;
    private String uid;
    private Long object_id;
    private Integer fragment;

    @Override
    public String toString() {
        // Logging a record, as the exiting calls below do, prints this JSON form, or the error
        // text from toJson if serialization fails.
        return this.toJson();
    }

    /**
     * Stores the payload string unchanged and leaves uid and object_id null.
     */
    public static AuditRecord makeAuditRecord(AuditActionEnumInterface aaei, String payload) {

        String method = "makeAuditRecord";
        AuditRecord ar = new AuditRecord();
        
        ar.setProductId(aaei.getProductId());
        ar.setLevel(aaei.getLevel());
        ar.setType(aaei.getType());
        ar.setSubtype(aaei.getSubType());
        ar.setPayload(payload);

        // The guard keeps toJson, which builds a new ObjectMapper, from running when FINER tracing
        // is off.
        if(_logger.isLoggable (Level.FINER)){
            _logger.exiting(CLS, method, ar.toJson());
        }

        return ar;

    }
    
    /**
     * The internal codes are negative, so they never clash with the positive PRODUCT_* ids 1 to 8
     * below.
     */
    public static final Integer PRODUCT_AUDIT_INTERNAL_USE = -1;
    public static final int INTERNAL_TYPE_INVALID_DECRYPT = -1;
    public static final int INTERNAL_TYPE_INVALID_AR_FORMAT = -2;
    public static final int INTERNAL_TYPE_INVALID_LEVEL = -3;

    /**
     * Builds a record for a failure inside the audit code itself, with product -1 and level -1, so
     * such records stand apart from product records.
     */
    public static AuditRecord makeErrorAuditRecord(Integer type, Integer subtype, String payload) {

        String method = "makeErrorAuditRecord";
        
        if(_logger.isLoggable (Level.FINER)){
            _logger.entering(CLS, method, new Object[] {type, subtype});
        }

        AuditRecord ar = new AuditRecord();
        
        ar.setProductId(PRODUCT_AUDIT_INTERNAL_USE);        
        // The enum's private field can be read directly because AuditLevel is nested in this
        // class; its value is -1.
        ar.setLevel(AuditLevel.LEVEL_AUDIT_INTERNAL_USE.level);
        ar.setType(type);
        ar.setSubtype(subtype);
        ar.setPayload(payload);
        
        if(_logger.isLoggable (Level.FINER)){
            _logger.exiting(CLS, method, ar.toJson());
        }

        return ar;

    }
    
    public static final int PRODUCT_CORE = 1;

    public static final int PRODUCT_AI = 2;

    public static final int PRODUCT_SI = 3;

    public static final int PRODUCT_DD = 4;

    public static final int PRODUCT_EM = 5;
    
    public static final int PRODUCT_CM = 6;
    
    public static final int PRODUCT_RM = 7;

    public static final int PRODUCT_AU = 8;

    /**
     * These keys are the JSON field names used in the payloads built by makeAuditPayload.
     */
    public static final String PT_METHOD = "method";
    public static final String PT_USER = "user";
    public static final String PT_REMHOST = "remoteHost";
    public static final String PT_REMADDR = "remoteAddr";
    public static final String PT_URI = "uri";

    public static final String PT_PARAMS = "params";
    public static final String PT_BODY = "body";

    public static final String PT_STATUS = "statusCode";
    public static final String PT_CT = "contentType";
    
    /**
     * The caller supplies the body and the object id; a null body leaves the body key out of the
     * payload.
     */
    public static AuditRecord makeAuditRecord (HttpServletRequest httpRequest, AuditActionEnumInterface aaei, String body, Long objId) {
        String method = "makeAuditRecord";
        if(_logger.isLoggable (Level.FINER)){
            _logger.entering(CLS, method, new Object[] {aaei, httpRequest});
        }
        
        AuditRecord ar = new AuditRecord();

        ar.setObject_id(objId);
        ar.setProductId(aaei.getProductId());
        ar.setLevel(aaei.getLevel());
        ar.setType(aaei.getType());
        ar.setSubtype(aaei.getSubType());
        ar.setPayload(makeAuditPayload(httpRequest, body).toString());
        // An unauthenticated request has no principal, so uid is null.
        if(httpRequest.getUserPrincipal() != null) {
            ar.setUid(httpRequest.getUserPrincipal().getName());
         } else {
            ar.setUid(null);
         }    	
        
        if(_logger.isLoggable (Level.FINER)){
            _logger.exiting(CLS, method, ar);
        }
        
        return ar;
    }
    
    /**
     * A response has no principal, so the caller passes the uid, usually taken from the matching
     * request.
     */
    public static AuditRecord makeAuditRecord(HttpServletResponse httpResp, AuditActionEnumInterface aaei, String body, Long objId, String uid) {
        String method = "makeAuditRecord";
        
        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(CLS, method, new Object[] {aaei, body, objId, uid});
        }

        AuditRecord ar = new AuditRecord();

        ar.setObject_id(objId);
        ar.setProductId(aaei.getProductId());
        ar.setLevel(aaei.getLevel());
        ar.setType(aaei.getType());
        ar.setSubtype(aaei.getSubType());
        ar.setUid(uid);
        ar.setPayload(makeAuditPayload(httpResp, body).toString());

        if(_logger.isLoggable (Level.FINER)){
            _logger.exiting(CLS, method, ar);
        }

        return ar;
    }
    
    /**
     * The request body goes into the payload only when aaei.logRequestBody() is true, and
     * object_id is left null.
     */
    public static AuditRecord makeAuditRecord (AuditFilterRequestWrapper httpRequest, AuditActionEnumInterface aaei) {
        String method = "makeAuditRecord";
        if(_logger.isLoggable (Level.FINER)){
            _logger.entering(CLS, method, new Object[] {aaei, httpRequest});
        }
        
        AuditRecord ar = new AuditRecord();

        ar.setProductId(aaei.getProductId());
        ar.setLevel(aaei.getLevel());
        ar.setType(aaei.getType());
        ar.setSubtype(aaei.getSubType());
        ar.setPayload(makeAuditPayload(httpRequest, aaei.logRequestBody()).toString());
        if (httpRequest.getUserPrincipal() != null) {
            ar.setUid(httpRequest.getUserPrincipal().getName());
        } else {
            ar.setUid(null);
        }

        if(_logger.isLoggable (Level.FINER)){
            _logger.exiting(CLS, method, ar);
        }
        return ar;
    }
    
    /**
     * Neither uid nor object_id is set, and the response body is logged only when
     * aaei.logResponseBody() is true.
     */
    public static AuditRecord makeAuditRecord (AuditFilterResponseWrapper httpResponse, AuditActionEnumInterface aaei) {
        String method = "makeAuditRecord";
        if(_logger.isLoggable (Level.FINER)){
            _logger.entering(CLS, method, new Object[] {aaei, httpResponse});
        }
        
        AuditRecord ar = new AuditRecord();

        ar.setProductId(aaei.getProductId());
        ar.setLevel(aaei.getLevel());
        ar.setType(aaei.getType());
        ar.setSubtype(aaei.getSubType());
        ar.setPayload(makeAuditPayload(httpResponse, aaei.logResponseBody()).toString());

        if(_logger.isLoggable (Level.FINER)){
            _logger.exiting(CLS, method, ar);
        }
        return ar;
    }

    /**
     * For a request like GET /x?a=1&a=2 the params object holds {"a":"1"}, because getParameter
     * returns only the first value of a multi-valued parameter.
     */
    public static JSONObject makeAuditPayload(HttpServletRequest req, String body) {
        JSONObject jRet = new JSONObject();
        jRet.put(PT_METHOD, req.getMethod());
        jRet.put(PT_REMHOST, req.getRemoteHost());
        jRet.put(PT_REMADDR, req.getRemoteAddr());
        jRet.put(PT_URI, req.getRequestURI());
        
        if(req.getUserPrincipal() != null) {
            jRet.put(PT_USER, req.getUserPrincipal().getName());
         } else {
            // The user key is written with a null value so the key is present whether or not
            // anyone is logged in.
            jRet.put(PT_USER, null);
         } 

        JSONObject jParams = new JSONObject();
        for(String key : req.getParameterMap().keySet()) {
            jParams.put(key, req.getParameter(key));
        }
        jRet.put(PT_PARAMS, jParams);
        
        if(body != null) {
            jRet.put(PT_BODY, body);
        }

        return jRet;
    }

    /**
     * Same layout as the HttpServletRequest variant, but the body comes from the wrapper's own
     * getRequestBody when logBody is set.
     */
    public static JSONObject makeAuditPayload(AuditFilterRequestWrapper req, boolean logBody) {
        JSONObject jRet = new JSONObject();
        jRet.put(PT_METHOD, req.getMethod());
        jRet.put(PT_REMHOST, req.getRemoteHost());
        jRet.put(PT_REMADDR, req.getRemoteAddr());
        jRet.put(PT_URI, req.getRequestURI());
        
        if(req.getUserPrincipal() != null) {
            jRet.put(PT_USER, req.getUserPrincipal().getName());
         } else {
            jRet.put(PT_USER, null);
         } 

        JSONObject jParams = new JSONObject();
        for(String key : req.getParameterMap().keySet()) {
            jParams.put(key, req.getParameter(key));
        }
        jRet.put(PT_PARAMS, jParams);
        
        if (logBody) {
            jRet.put(PT_BODY, req.getRequestBody());
        }

        return jRet;
    }

    public static JSONObject makeAuditPayload(AuditFilterResponseWrapper resp, boolean logBody) {
        JSONObject jRet = new JSONObject();
        // The assignment shows the wrapper is an HttpServletResponse; status and content type are
        // read through that interface.
        HttpServletResponse httpResp = resp;
        
        jRet.put(PT_STATUS, (httpResp).getStatus());
        jRet.put(PT_CT, (httpResp).getContentType());

        if(logBody) {
            jRet.put(PT_BODY, resp.getResponseBody());
        }

        return jRet;
    }
    
    public static JSONObject makeAuditPayload(HttpServletResponse resp, String respBody) {
        JSONObject jRet = new JSONObject();
        HttpServletResponse httpResp = resp;
        
        jRet.put(PT_STATUS, (httpResp).getStatus());
        jRet.put(PT_CT, (httpResp).getContentType());
        // Unlike the request variant, the body key is written even when respBody is null.
        jRet.put(PT_BODY, respBody);

        return jRet;
    }
    
    public Long getObject_id() {
        return object_id;
    }

    public void setObject_id(Long object_id) {
        this.object_id = object_id;
    }

    /**
     * The annotation fixes the JSON key as "fragment"; the other properties take Jackson's default
     * names from their getters, such as "object_id" and "db_log_timestamp".
     */
    @JsonProperty("fragment")
    public Integer getFragment() {
        return this.fragment;
    }

    @JsonProperty("fragment")
    public void setFragment(Integer in_fragment) {
        this.fragment = in_fragment;
    }
    
    /**
     * Serializes every public getter, so payload, which already holds JSON text, appears as an
     * escaped string inside the record. On failure it returns the error text instead of throwing.
     */
    public String toJson() {
        // instantiate ObjectMapper
        ObjectMapper mapper = new ObjectMapper();
        ObjectWriter writer = mapper.writer();

        String result = null;
        try {
            // convert this record to String using ObjectWriter instance
            result = writer.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            result = "JsonProcessingException:"+ e.getMessage();
        }

        return result;
    }

    public Integer getProductId() {
        return productId;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getSubtype() {
        return subtype;
    }

    public void setSubtype(Integer subtype) {
        this.subtype = subtype;
    }

    /**
     * The declared type is Object, but the field is a String, and Jackson writes the runtime type,
     * so it comes out as a JSON string.
     */
    public Object getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }


    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Long getDb_id() {
        return db_id;
    }

    public void setDb_id(Long db_id) {
        this.db_id = db_id;
    }

    public String getTime()
    {
        return time;
    }

    public void setTime(String time)
    {
        this.time = time;
    }

    public String getDb_log_timestamp()
    {
        return db_log_timestamp;
    }

    public void setDb_log_timestamp(String db_log_timestamp)
    {
        this.db_log_timestamp = db_log_timestamp;
    }
    
    /**
     * The numeric values are the ones stored in the record's level field; the constructor takes
     * them as Integer so they can be assigned without unboxing.
     */
    public enum AuditLevel 
    { 
    	SEVERE (1),
        WARNING (2), 
        INFO (3),
        CONFIG (4),
        //Level used for internal error records made by makeErrorAuditRecord
        LEVEL_AUDIT_INTERNAL_USE (-1); 

        private Integer level;
        
        public Integer getLevel() {
            return level;
        }
        
        AuditLevel(Integer level) 
        { 
            this.level = level; 
        } 
    } 
}
