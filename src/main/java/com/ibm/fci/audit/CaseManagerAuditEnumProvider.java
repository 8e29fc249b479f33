package com.ibm.fci.audit;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.ibm.fci.sec.audit.AuditRecord;
import com.ibm.fci.sec.audit_filter.AuditActionEnumInterface;
import com.ibm.fci.sec.audit_filter.AuditActionEnumProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Provides CaseManager implemented AuditActionEnum Enumerations.
 */
public class CaseManagerAuditEnumProvider implements AuditActionEnumProvider

{
    /**
     * Enumeration defining the component specific audit action entries and
     * providing accessors to properties that define the behavior of "Auditable"
     * REST call invocations.
     *
     */
    @JsonFormat(shape = JsonFormat.Shape.OBJECT)
    public static enum CaseMgrAuditEnum implements AuditActionEnumInterface
    {
        /*********** BEGIN application specific entries  ***********/

        /***********************************************************
         * ****************** REST and Auth Failure enums
         ***************************************************/
        CASE_REST_CALL(AL2, 1, 1, true, true, "REST call into Case Manager"), 
        /**
         * Type groups entries by area (1 REST, 2 LOE, 3 FactStore, 4 DataImport, 5 Folio) and
         * subType numbers them within it, so every (type, subType) pair below is distinct; a new
         * entry takes the next free subType in its group.
         */
        CASE_REST_AUTH_FAIL(AL1,1, 2, true, true, "REST call Authentication Failure"),

        /*************************************************************
         * ******************* LOE Enums ******************************************
         ***************************************************************************/
        LOE_LODEF_CREATE(AL2, 2, 1, true, true, "LogicalObject Definition Create Attempt"), 
        LOE_REDACT_VIEW(AL1, 2, 2, true, true, "Redacted field viewed"), 
        LOE_INSTANCE_CREATE(AL2, 2, 3, true, true, "Logical Object Instance Data Created"), 
        LOE_INSTANCE_EDIT(AL3, 2, 4, true, true, "Logical Object Instance Data Edited"), 
        LOE_LODEF_DELETE(AL1, 2, 5, true, true, "LogicalObject Definition Deleted"),	        
        LOE_INSTANCE_CLONE(AL2, 2, 6, true, true, "LogicalObject Instance Data Cloned"),	        

        /*********************************************************************
        * ******************* HVS FactStore Enums ******************************************
        *************************************************************************************/
        FACTSTORE_PUT_PARTY(AL2, 3,  1, true, true, "FactStoreAccess-Put Party"), 
        FACTSTORE_PUT_ACCOUNT(AL2, 3, 2, true, true, "FactStoreAccess-Put Account"), 
        FACTSTORE_PUT_EVENT(AL2, 3, 3, true, true, "FactStoreAccess-Put Event"), 
        FACTSTORE_PUT_GROUP(AL2, 3, 4, true, true, "FactStoreAccess-Put Group"), 
        FACTSTORE_PUT_PHYOBJ(AL2, 3, 5, true, true, "FactStoreAccess-Put PhysicalObject"), 
        FACTSTORE_PUT_TRANS(AL2, 3, 6, true, true, "FactStoreAccess-Put Transaction"), 

        /*********************************************************************
         * ******************* DataImport Enums *****************************
         *******************************************************************/
       DATA_IMPORT_SYSREF_CREATE(AL2, 4,  1, true, true, "Create a SysRef"), 
       DATA_IMPORT_SYSREF_DEL(AL1, 4, 2, true, true, "Delete a SysRef"), 
       DATA_IMPORT_SYSREF_EDIT(AL3, 4, 3, true, true, "Edit a SysRef"), 
       DATA_IMPORT_MAPPING_CREATE(AL2, 4, 4, true, true, "Create a DataImport mapping"), 
       DATA_IMPORT_MAPPING_DEL(AL1, 4, 5, true, true, "Delete a DataImport mapping"), 
       DATA_IMPORT_MAPPING_EDIT(AL3, 4, 6, true, true, "Edit a DataImport mapping"), 
       DATA_IMPORT_JOB_START(AL1, 4, 7, true, true, "Start a DataImport job"), 
       DATA_IMPORT_JOB_DELETE(AL1, 4, 8, true, true, "Delete a DataImport job"), 


        /*********************************************************************
         * ******************* Folio Enums *********************************************
        *************************************************************************************/
        FOLIO_CONF_DATA_ACCESS(AL1, 5, 1, true,true, "Folio - Confidential Case data access"),
        FOLIO_CONF_SET(AL1, 5, 2, true,true, "Folio - Confidential Case flag set"),
        FOLIO_CONF_CLEAR(AL1, 5, 3, true,true, "Folio - Confidential Case flag cleared"),
        FOLIO_CONF_INV_ACCESS_ATTEMPT(AL1, 5, 4, true,true, "Folio - Confidential Case invalid access attempt"),
        /***********************************************************
         * ******************* Misconfigured enum - *****************
         ***************************************************/
        MISCONFIGURED(AL1, 999, 8, true, true, "Misconfigured");

        /*********** END application specific entries  ***********/

        int level, type, subType;
        private String desc;
        boolean logReqBody,logRespBody;
        /**
         * Every entry reports the same product id, so type and subType are only distinct within
         * this enum.
         */
        public int getProductId() {
            return 6;// CaseManager!
        }
        /**
         *  Constructor
         *  @param level     - Represents the "impact" of this enum entry.
         *  @param type      - Represents the area within the component.
         *  @param subType   - Represents a subset of enum entries for this component.
         *  @param logReqBody- True if Request Body should be captured in the audit record
         *                     for this operation otherwise false.
         *  @param logRespBody- True if Response Body should be captured in the audit record
         *                     for this operation otherwise false.
         *  @param desc      - String description.
         */
        CaseMgrAuditEnum(int level, int type, int subType, boolean logReqBody, boolean logRespBody, String desc) {
            // All current entries pass true for both body flags, so request and response bodies
            // are captured for every action.
            this.level = level;
            this.type = type;
            this.subType = subType;
            this.desc = desc;
            this.logReqBody=logReqBody;
            this.logRespBody=logRespBody;
        }

        public int getLevel() {
            return level;
        }

        public int getType() {
            return type;
        }

        public int getSubType() {
            return subType;
        }

        public String getDesc() {
            return desc;
        }
        public boolean logRequestBody(){
            return this.logReqBody;
        }
        public boolean logResponseBody(){
            return this.logRespBody;
        }

        /**
         * Provides a JSON presentation of the enum.
         *
         * @return (String) the JSON.
         */
        public String toJson() {
            // @JsonFormat(OBJECT) makes Jackson write the entry as an object built from its
            // getters (level, type, subType, desc and so on), not as its bare name.
            ObjectMapper mapper = new ObjectMapper();
            ObjectWriter writer = mapper.writer();
            String result = null;
            try {
                result = writer.writeValueAsString(this);
            } catch (JsonProcessingException e) {
                // On a serialization failure this returns a plain message string rather than JSON,
                // so the result is never null.
                result = "JsonProcessingException:"
                        + e.getMessage();
            }
            return result;
        }        
    };
    
    
    /**
     * Retrieve the CaseManager Enum for the audit action.
     * 
     * @param enumStr
     *            (String) a String representation of the CaseMgrAuditEnum
     *            entry.
     * @return CaseMgrAuditEnum, or MISCONFIGURED if the name is invalid.
     */
    @Override
    public CaseMgrAuditEnum getEnum(String enumStr) {
        String method="getEnum";
        CaseMgrAuditEnum eRet=null;
        try {
            // valueOf needs the exact, case-sensitive constant name; it throws on null as well as
            // on an unknown name, and both cases are caught below.
            eRet = CaseMgrAuditEnum.valueOf(enumStr);
        } catch (Exception e) {
            // An unknown name is logged at WARNING on every lookup and mapped to MISCONFIGURED, so
            // this method never returns null.
            _logger.logp(Level.WARNING, CLS, method, "Invalid enum name \"" +
                enumStr + "\" configured. Defaulting to \"" +
                CaseMgrAuditEnum.MISCONFIGURED +"\""  );
            eRet= CaseMgrAuditEnum.MISCONFIGURED;
        }
        return eRet;
        
    }
    /**
     * The enum constants read these levels even though they are declared here. This works because
     * the nested enum is a separate class, and its initialization triggers this class's. AL1 maps
     * to SEVERE, AL2 to WARNING and AL3 to INFO.
     */
    private static final int AL1= AuditRecord.AuditLevel.SEVERE.getLevel();
    private static final int AL2= AuditRecord.AuditLevel.WARNING.getLevel();
    private static final int AL3= AuditRecord.AuditLevel.INFO.getLevel();
    private static final int AL4= AuditRecord.AuditLevel.CONFIG.getLevel();
    private static final String CLS = CaseManagerAuditEnumProvider.class.getName();
    /**
     * The logger is named after the package, not this class; CLS supplies the class name in each
     * log call.
     */
    private static final Logger _logger=Logger.getLogger(CaseManagerAuditEnumProvider.class.getPackage().getName());
}
