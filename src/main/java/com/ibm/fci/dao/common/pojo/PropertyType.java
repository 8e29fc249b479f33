/*
 * Maps each kind of property table to the strings and lookup that describe it: the table name, the
 * column holding the property type id, the column or columns that identify the owning row, and the
 * StereotypeLookupType for that type. Each constant fixes these values when the enum loads, and
 * the getters only return them. Callers read a constant's getters to learn which table and columns
 * belong to that kind of property.
 */
package com.ibm.fci.dao.common.pojo;

public enum PropertyType {

    /**
     * The third argument is the owning key and the fourth is the lookup, which is not the order in
     * which the fields are declared below.
     */
    ACCOUNT_PROPERTY("CFFACT.ACCOUNT_PROPERTY","ACCOUNT_PROPERTY_TYPE_ID","ACCOUNT_ID",StereotypeLookupType.ACCOUNT_PROPERTY_TYPE),
    /**
     * One key string can name several columns in a comma-separated list, here three. A caller that
     * splits or embeds it must handle both a single column and a list.
     */
    ACCOUNT_ADDRESS_REF_PROPERTY("CFFACT.ACCOUNT_ADDRESS_REF_PROPERTY","ACCOUNT_ADDRESS_REF_PROPERTY_TYPE_ID","ACCOUNT_ID, ADDRESS_ID, ADDRESS_TYPE_ID",StereotypeLookupType.ACCOUNT_ADDRESS_REF_PROPERTY_TYPE),

    /**
     * Table and column names mix upper and lower case across constants, and they are stored and
     * returned exactly as written.
     */
    PARTY_PROPERTY("cffact.party_property","party_property_type_id","PARTY_ID",StereotypeLookupType.PARTY_PROPERTY_TYPE),
    PARTY_ADDRESS_REF_PROPERTY("CFFACT.PARTY_ADDRESS_REF_PROPERTY","PARTY_ADDRESS_REF_PROPERTY_TYPE_ID","PARTY_ID, ADDRESS_ID, ADDRESS_TYPE_ID",StereotypeLookupType.PARTY_ADDRESS_REF_PROPERTY_TYPE),

    TRANSACTION_PROPERTY("cffact.TRANSACTION_PROPERTY","TXN_PROPERTY_TYPE_ID","transaction_id",StereotypeLookupType.TRANSACTION_PROPERTY_TYPE),

    FOLIO_PROPERTY("cffolio.folio_property","folio_property_type_id","folio_id",StereotypeLookupType.FOLIO_PROPERTY_TYPE),
    FOLIO_ACTION_HISTORY_PROPERTY("cffolio.folio_action_history_property","folio_action_history_property_type_id","folio_action_history_id",StereotypeLookupType.FOLIO_ACTION_HISTORY_PROPERTY_TYPE),
    FOLIO_ACTION_PROPERTY("cffolio.folio_action_property","folio_action_property_type_id","folio_action_id",StereotypeLookupType.FOLIO_ACTION_PROPERTY_TYPE),
    FOLIO_RELATIONSHIP_PROPERTY("cffolio.folio_relationship_property","folio_relationship_property_type_id","folio_relationship_id",StereotypeLookupType.FOLIO_RELATIONSHIP_PROPERTY_TYPE),
    FOLIO_STATE_PROPERTY("cffolio.folio_state_property","folio_state_property_type_id","folio_state_id",StereotypeLookupType.FOLIO_STATE_PROPERTY_TYPE),

    EVENT_PROPERTY("cffact.event_property","event_property_type_id","event_id",StereotypeLookupType.EVENT_PROPERTY_TYPE),

    PHYSICAL_OBJECT_PROPERTY("cffact.physical_object_property","physical_object_property_type_id","object_id",StereotypeLookupType.PHYSICAL_OBJECT_PROPERTY_TYPE),

    GROUP_PROPERTY("cffact.group_property","group_property_type_id","group_id",StereotypeLookupType.GROUP_PROPERTY_TYPE),

    SPATIAL_PROPERTY("SPATIAL.SPATIAL_LOCATION_PROPERTY","SPATIAL_LOCATION_PROPERTY_TYPE_ID","spatial_location_id",StereotypeLookupType.SPATIAL_LOCATION_PROPERTY_TYPE),

    DOCUMENT_REF_PROPERTY("CFDOC.DOCUMENT_REF_PROPERTY","DOCUMENT_REF_PROPERTY_TYPE_ID","document_ref_id",StereotypeLookupType.DOCUMENT_REF_PROPERTY_TYPE),

    TRANSACTION_DISPOSITION_PROPERTY("CFFACT.TRANSACTION_DISPOSITION_PROPERTY","TXN_DISP_PROPERTY_TYPE_ID","TRANSACTION_DISPOSITION_ID",StereotypeLookupType.TRANSACTION_DISPOSITION_PROPERTY_TYPE),

    REFERENCE_FACT_PROPERTY("CFREFFACT.REFERENCE_FACT_PROPERTY", "REFERENCE_FACT_PROPERTY_TYPE_ID","REFERENCE_FACT_ID",StereotypeLookupType.REFERENCE_FACT_PROPERTY_TYPE),
    REFERENCE_DIMENSION_PROPERTY("CFREFFACT.REFERENCE_DIMENSION_PROPERTY","REFERENCE_DIMENSION_PROPERTY_TYPE_ID","REFERENCE_DIMENSION_VALUE_ID",StereotypeLookupType.REFERENCE_DIMENSION_PROPERTY_TYPE),
    REFERENCE_FACT_VALUE_SET_PROPERTY("CFREFFACT.REFERENCE_FACT_VALUE_SET_PROPERTY","REFERENCE_FACT_VALUE_SET_PROPERTY_TYPE_ID","REFERENCE_FACT_VALUE_SET_ID",StereotypeLookupType.REFERENCE_FACT_VALUE_SET_PROPERTY_TYPE)
    ,
	/**
	 * The semicolon after this constant ends the list. A new constant needs a comma before it and
	 * the same four arguments.
	 */
	WATCHLIST_ITEM_PROPERTY("CFFACT.WATCHLIST_ITEM_PROPERTY","WATCHLIST_ITEM_PROPERTY_TYPE_ID","WATCHLIST_ITEM_ID",StereotypeLookupType.WATCHLIST_ITEM_PROPERTY_TYPE);
    
    private String tableName;
    private String typeColumn;
    private StereotypeLookupType lookupType;
	/**
	 * Holds the owning key column, or the comma-separated column list, passed as the constructor's
	 * third argument.
	 */
	private String typePrimaryKey;

    PropertyType(String tableName, String typeColumn, String typePrimaryKey, StereotypeLookupType lookupType) {
        this.tableName = tableName;
        this.typeColumn = typeColumn;
        this.lookupType = lookupType;
		this.typePrimaryKey = typePrimaryKey;
    }

    /**
     * Returns the table name with its dotted prefix, for example cffolio.folio_property for
     * FOLIO_PROPERTY.
     */
    public String getTableName() {
        return tableName;
    }

    public String getTypeColumn() {
        return typeColumn;
    }
	public StereotypeLookupType getLookupType() {
		return lookupType;
	}
	
	public String getTypePrimaryKey() {
		return typePrimaryKey;
	}
}
