/*
 * Describes each reference table that links two kinds of object, and which way a lookup runs
 * across it. Non-reflexive tables appear twice, as mirror constants such as PARTY_TO_TXN and
 * TXN_TO_PARTY. These share every value except objectKey, key and objectType. A caller can take
 * key as the column it filters on and objectKey as the column to read. objectType gives that
 * column's type. typeKey, lookupTable and lookupType describe the relationship-type column and its
 * lookup. objectTypeString is shared by both directions of a table.
 */
package com.ibm.fci.dao.common.pojo;

import com.ibm.fci.ObjectType;

public enum ObjectReferenceType {

    /**
     * Worked pair: ACCOUNT_TO_PHYSOBJ has key ACCOUNT_ID and objectKey OBJECT_ID, typed
     * PHYSICAL_OBJECT. Its mirror swaps them to key OBJECT_ID and objectKey ACCOUNT_ID, typed
     * ACCOUNT.
     */
    ACCOUNT_TO_PHYSOBJ("CFFACT.ACCOUNT_PHYSICAL_OBJ_REF", "OBJECT_ID", "ACCOUNT_ID", "ACCOUNT_OBJ_REF_TYPE_ID",
            "CFFACT.ACCOUNT_OBJ_REF_TYPE", StereotypeLookupType.ACCOUNT_OBJ_REF_TYPE, ObjectType.PHYSICAL_OBJECT, false, "OBJECT_TYPE_ACCOUNT_PHYS_OBJ_REFERENCE"),
   
    PHYSOBJ_TO_ACCOUNT ("CFFACT.ACCOUNT_PHYSICAL_OBJ_REF", "ACCOUNT_ID", "OBJECT_ID", "ACCOUNT_OBJ_REF_TYPE_ID",
            "CFFACT.ACCOUNT_OBJ_REF_TYPE", StereotypeLookupType.ACCOUNT_OBJ_REF_TYPE, ObjectType.ACCOUNT, false, "OBJECT_TYPE_ACCOUNT_PHYS_OBJ_REFERENCE"),
    
    
    PARTY_TO_PHYSOBJ( "CFFACT.PARTY_PHYSICAL_OBJ_REF", "OBJECT_ID", "PARTY_ID","PARTY_OBJ_REF_TYPE_ID", "CFFACT.PARTY_OBJ_REF_TYPE",
            StereotypeLookupType.PARTY_OBJ_REF_TYPE,ObjectType.PHYSICAL_OBJECT, false, "OBJECT_TYPE_PARTY_PHYS_OBJ_REFERENCE"),
    PHYSOBJ_TO_PARTY("CFFACT.PARTY_PHYSICAL_OBJ_REF", "PARTY_ID","OBJECT_ID", "PARTY_OBJ_REF_TYPE_ID", "CFFACT.PARTY_OBJ_REF_TYPE",
            StereotypeLookupType.PARTY_OBJ_REF_TYPE,ObjectType.PARTY, false, "OBJECT_TYPE_PARTY_PHYS_OBJ_REFERENCE"),
    
    ACCOUNT_TO_EVENT("CFFACT.EVENT_ACCOUNT_REFERENCE", "EVENT_ID", "ACCOUNT_ID", "EVENT_ACCOUNT_REF_TYPE_ID",
            "CFFACT.EVENT_ACCOUNT_REF_TYPE", StereotypeLookupType.EVENT_ACCOUNT_REF_TYPE, ObjectType.EVENT, false,  "OBJECT_TYPE_EVENT_ACCOUNT_REFERENCE"),
    EVENT_TO_ACCOUNT("CFFACT.EVENT_ACCOUNT_REFERENCE", "ACCOUNT_ID","EVENT_ID", "EVENT_ACCOUNT_REF_TYPE_ID",
            "CFFACT.EVENT_ACCOUNT_REF_TYPE", StereotypeLookupType.EVENT_ACCOUNT_REF_TYPE, ObjectType.ACCOUNT, false, "OBJECT_TYPE_EVENT_ACCOUNT_REFERENCE"),
    
    /**
     * Event-party links live in a role table, so typeKey here names the role-type column rather
     * than a relationship-type column.
     */
    EVENT_TO_PARTY("CFFACT.EVENT_ROLE", "PARTY_ID", "EVENT_ID", "EVENT_ROLE_TYPE_ID",
            "CFFACT.EVENT_ROLE_TYPE", StereotypeLookupType.EVENT_ROLE_TYPE, ObjectType.PARTY, false, "OBJECT_TYPE_EVENT_PARTY_ROLE"),
    PARTY_TO_EVENT("CFFACT.EVENT_ROLE","EVENT_ID", "PARTY_ID", "EVENT_ROLE_TYPE_ID",
            "CFFACT.EVENT_ROLE_TYPE", StereotypeLookupType.EVENT_ROLE_TYPE, ObjectType.EVENT, false, "OBJECT_TYPE_EVENT_PARTY_ROLE"),
    
    TXN_TO_PARTY("CFFACT.TRANSACTION_ROLE","PARTY_ID", "TRANSACTION_ID", "TXN_ROLE_TYPE_ID",
            "CFFACT.TRANSACTION_ROLE_TYPE", StereotypeLookupType.TRANSACTION_ROLE_TYPE,ObjectType.PARTY, false, "OBJECT_TYPE_TRANSACTION_ROLE"),
    PARTY_TO_TXN("CFFACT.TRANSACTION_ROLE","TRANSACTION_ID", "PARTY_ID", "TXN_ROLE_TYPE_ID",
            "CFFACT.TRANSACTION_ROLE_TYPE", StereotypeLookupType.TRANSACTION_ROLE_TYPE,ObjectType.TRANSACTION, false, "OBJECT_TYPE_TRANSACTION_ROLE"),
    
    TXN_TO_EVENT("CFFACT.TRANSACTION_EVENT_RELATIONSHIP","EVENT_ID", "TRANSACTION_ID","TRANSACTION_EVENT_RELATIONSHIP_TYPE_ID",
            "CFFACT.TRANSACTION_EVENT_RELATIONSHIP_TYPE",StereotypeLookupType.TRANSACTION_EVENT_RELATIONSHIP_TYPE,ObjectType.EVENT, false, "OBJECT_TYPE_TRANSACTION_EVENT_RELATIONSHIP"),
    EVENT_TO_TXN("CFFACT.TRANSACTION_EVENT_RELATIONSHIP","TRANSACTION_ID", "EVENT_ID","TRANSACTION_EVENT_RELATIONSHIP_TYPE_ID",
            "CFFACT.TRANSACTION_EVENT_RELATIONSHIP_TYPE",StereotypeLookupType.TRANSACTION_EVENT_RELATIONSHIP_TYPE,ObjectType.TRANSACTION, false, "OBJECT_TYPE_TRANSACTION_EVENT_RELATIONSHIP"),

    /**
     * The four reflexive constants join a table to itself. objectKey is the SRC_ column and key
     * the TRG_ column. No mirror constant exists for these tables, so the reverse lookup is not
     * expressed by this enum.
     */
    TXN_TO_TXN("CFFACT.TRANSACTION_TRANSACTION_RELATIONSHIP", "SRC_TRANSACTION_ID",
            "TRG_TRANSACTION_ID",
            "TRANSACTION_RELATIONSHIP_TYPE_ID",
            "CFFACT.TRANSACTION_RELATIONSHIP_TYPE",
            StereotypeLookupType.TRANSACTION_RELATIONSHIP_TYPE,ObjectType.TRANSACTION, true, "OBJECT_TYPE_TRANSACTION_TRANSACTION_RELATIONSHIP"),
    EVENT_TO_EVENT("CFFACT.EVENT_RELATIONSHIP", "SRC_EVENT_ID", "TRG_EVENT_ID",
            "EV_RELATIONSHIP_TYPE_ID",
            "CFFACT.EVENT_RELATIONSHIP_TYPE",
            StereotypeLookupType.EVENT_RELATIONSHIP_TYPE,ObjectType.EVENT, true, "OBJECT_TYPE_EVENT_EVENT_RELATIONSHIP"),

    PARTY_TO_PARTY("CFFACT.PARTY_RELATIONSHIP", "SRC_PARTY_ID", "TRG_PARTY_ID",
            "PARTY_RELATIONSHIP_TYPE_ID",
            "CFFACT.PARTY_RELATIONSHIP_TYPE",
            StereotypeLookupType.PARTY_RELATIONSHIP_TYPE,ObjectType.PARTY, true, "OBJECT_TYPE_PARTY_PARTY_RELATIONSHIP"),

    OBJECT_TO_OBJECT(
            "CFFACT.PHYSICAL_OBJECT_PHYSICAL_OBJECT_RELATIONSHIP",
            "SRC_OBJECT_ID", "TRG_OBJECT_ID",
            "PHYSICAL_OBJECT_RELATIONSHIP_TYPE_ID",
            "CFFACT.PHYSICAL_OBJECT_RELATIONSHIP_TYPE",
            StereotypeLookupType.PHYSICAL_OBJECT_RELATIONSHIP_TYPE,
            ObjectType.PHYSICAL_OBJECT, true, "OBJECT_TYPE_PHYS_OBJ_PHYS_OBJ_RELATIONSHIP"),

    EVENT_TO_PHYSOBJ("CFFACT.PHYS_OBJ_EVENT_RELATIONSHIP", "OBJECT_ID",
            "EVENT_ID", "PO_EV_RELATIONSHIP_TYPE_ID",
            "CFFACT.PHYS_OBJ_EVENT_RELATIONSHIP_TYPE",
            StereotypeLookupType.PHYS_OBJ_EVENT_RELATIONSHIP_TYPE,
            ObjectType.PHYSICAL_OBJECT, false, "OBJECT_TYPE_EVENT_PHYSICAL_OBJECT_RELATIONSHIP"),
    PHYSOBJ_TO_EVENT("CFFACT.PHYS_OBJ_EVENT_RELATIONSHIP", "EVENT_ID",
            "OBJECT_ID", "PO_EV_RELATIONSHIP_TYPE_ID",
            "CFFACT.PHYS_OBJ_EVENT_RELATIONSHIP_TYPE",
            StereotypeLookupType.PHYS_OBJ_EVENT_RELATIONSHIP_TYPE,
            ObjectType.EVENT, false, "OBJECT_TYPE_EVENT_PHYSICAL_OBJECT_RELATIONSHIP"),

    TXN_TO_PHYSOBJ("CFFACT.PHYSICAL_OBJECT_TRANSACTION_ROLE", "OBJECT_ID","TRANSACTION_ID","PHYSICAL_OBJECT_TXN_ROLE_TYPE_ID",
            "CFFACT.PHYSICAL_OBJECT_TRANSACTION_ROLE_TYPE",StereotypeLookupType.PHYSICAL_OBJECT_TRANSACTION_ROLE_TYPE,ObjectType.PHYSICAL_OBJECT, false, "OBJECT_TYPE_TRANSACTION_PHYSICAL_OBJECT_RELATIONSHIP"),
    PHYSOBJ_TO_TXN("CFFACT.PHYSICAL_OBJECT_TRANSACTION_ROLE", "TRANSACTION_ID","OBJECT_ID","PHYSICAL_OBJECT_TXN_ROLE_TYPE_ID",
            "CFFACT.PHYSICAL_OBJECT_TRANSACTION_ROLE_TYPE",StereotypeLookupType.PHYSICAL_OBJECT_TRANSACTION_ROLE_TYPE,ObjectType.TRANSACTION, false, "OBJECT_TYPE_TRANSACTION_PHYSICAL_OBJECT_RELATIONSHIP"),

    PARTY_TO_ACCOUNT("CFFACT.ACCOUNT_ROLE", "ACCOUNT_ID", "PARTY_ID",
            "AC_ROLE_TYPE_ID", "CFFACT.ACCOUNT_ROLE_TYPE",
            StereotypeLookupType.ACCOUNT_ROLE_TYPE, ObjectType.ACCOUNT, false, "OBJECT_TYPE_PARTY_ACCOUNT_ROLE"),
    ACCOUNT_TO_PARTY("CFFACT.ACCOUNT_ROLE", "PARTY_ID", "ACCOUNT_ID",
            "AC_ROLE_TYPE_ID", "CFFACT.ACCOUNT_ROLE_TYPE",
            StereotypeLookupType.ACCOUNT_ROLE_TYPE, ObjectType.PARTY, false, "OBJECT_TYPE_PARTY_ACCOUNT_ROLE");

    /**
     * Qualified name of the reference table that holds the link rows.
     */
    private String tableName;
    /**
     * Column holding the id of the object reached through the reference; objectType gives its
     * type.
     */
    private String objectKey;
    /**
     * Column holding the id of the object the lookup starts from, named first in the constant.
     */
    private String key;
    /**
     * Column in tableName that holds the relationship or role type id.
     */
    private String typeKey;
    /**
     * Qualified table listing the allowed values of the typeKey column.
     */
    private String lookupTable;
    private StereotypeLookupType lookupType;
    private ObjectType objectType;
    private boolean reflexive; // i.e. does reference fromTable & toTable have
                               // the same table type & is reference to self
    private String objectTypeString;

    /**
     * Argument order matters: objectKey comes before key. Listing the same two columns the other
     * way round produces the mirror constant, not a duplicate.
     */
    private ObjectReferenceType(String tableName, String objectKey, String key, String typeKey,
            String lookupTable, StereotypeLookupType lookupType,
            ObjectType objectType, boolean reflexive, String objectTypeString) {
        this.tableName = tableName;
        this.objectKey = objectKey;
        this.key = key;
        this.typeKey = typeKey;
        this.lookupTable = lookupTable;
        this.lookupType = lookupType;
        this.objectType = objectType;
        this.reflexive = reflexive;
        this.objectTypeString = objectTypeString;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Column to match against the starting object's id, such as PARTY_ID for PARTY_TO_TXN.
     */
    public String getKey() {
        return key;
    }

    /**
     * Column whose values are the linked ids, such as TRANSACTION_ID for PARTY_TO_TXN.
     */
    public String getObjectKey() {
        return objectKey;
    }

    public String getTypeKey() {
        return typeKey;
    }

    public String getLookupTable() {
        return lookupTable;
    }

    public StereotypeLookupType getLookupType() {
        return lookupType;
    }

    /**
     * Type of the ids read from the objectKey column, not of the starting object.
     */
    public ObjectType getObjectType() {
        return objectType;
    }

    /**
     * True only for the four self-joining tables.
     */
    public boolean isReflexive() {
        return reflexive;
    }
    public String getObjectTypeString(){
    	return this.objectTypeString;
    }
}
