/*
 * Describes each link table between accounts, parties, events, transactions and physical objects
 * as one constant, giving the table, its two id columns, the link-type column with its lookup
 * table, and the type of object reached. Most links appear twice, once per direction, sharing the
 * table, type column and lookup but swapping the two id columns, so the same rows can be walked
 * from either end. The three constants that join a type to itself are marked reflexive and have no
 * mirror. Values are set only by the private constructor and read through getters, with no
 * setters.
 */
package com.ibm.fci.dao.common.pojo;

import com.ibm.fci.ObjectType;

public enum ObjectReferenceType {
	
	/**
	 * Constructor order matters: the second argument is the far-side column (objectKey) and the
	 * third the near-side one (key). Here ACCOUNT_TO_PHYSOBJ keys on ACCOUNT_ID and reaches
	 * OBJECT_ID, a PHYSICAL_OBJECT, while the next constant reads the same table with the columns
	 * swapped and reaches an ACCOUNT. In each constant the name's first part matches key and its
	 * second part matches objectKey and objectType.
	 */
	ACCOUNT_TO_PHYSOBJ("CFFACT.ACCOUNT_PHYSICAL_OBJ_REF", "OBJECT_ID", "ACCOUNT_ID", "ACCOUNT_OBJ_REF_TYPE_ID", "CFFACT.ACCOUNT_OBJ_REF_TYPE", StereotypeLookupType.ACCOUNT_OBJ_REF_TYPE, ObjectType.PHYSICAL_OBJECT, false, "OBJECT_TYPE_ACCOUNT_PHYS_OBJ_REFERENCE"),
	PHYSOBJ_TO_ACCOUNT("CFFACT.ACCOUNT_PHYSICAL_OBJ_REF", "ACCOUNT_ID", "OBJECT_ID", "ACCOUNT_OBJ_REF_TYPE_ID", "CFFACT.ACCOUNT_OBJ_REF_TYPE", StereotypeLookupType.ACCOUNT_OBJ_REF_TYPE, ObjectType.ACCOUNT, false, "OBJECT_TYPE_ACCOUNT_PHYS_OBJ_REFERENCE"),
	
	PARTY_TO_PHYSOBJ("CFFACT.PARTY_PHYSICAL_OBJ_REF", "OBJECT_ID", "PARTY_ID", "PARTY_OBJ_REF_TYPE_ID", "CFFACT.PARTY_OBJ_REF_TYPE", StereotypeLookupType.PARTY_OBJ_REF_TYPE, ObjectType.PHYSICAL_OBJECT, false, "OBJECT_TYPE_PARTY_PHYS_OBJ_REFERENCE"),
	PHYSOBJ_TO_PARTY("CFFACT.PARTY_PHYSICAL_OBJ_REF", "PARTY_ID", "OBJECT_ID", "PARTY_OBJ_REF_TYPE_ID", "CFFACT.PARTY_OBJ_REF_TYPE", StereotypeLookupType.PARTY_OBJ_REF_TYPE, ObjectType.PARTY, false, "OBJECT_TYPE_PARTY_PHYS_OBJ_REFERENCE"),
	
	ACCOUNT_TO_EVENT("CFFACT.EVENT_ACCOUNT_REFERENCE", "EVENT_ID", "ACCOUNT_ID", "EVENT_ACCOUNT_REF_TYPE_ID", "CFFACT.EVENT_ACCOUNT_REF_TYPE", StereotypeLookupType.EVENT_ACCOUNT_REF_TYPE, ObjectType.EVENT, false, "OBJECT_TYPE_EVENT_ACCOUNT_REFERENCE"),
	EVENT_TO_ACCOUNT("CFFACT.EVENT_ACCOUNT_REFERENCE", "ACCOUNT_ID", "EVENT_ID", "EVENT_ACCOUNT_REF_TYPE_ID", "CFFACT.EVENT_ACCOUNT_REF_TYPE", StereotypeLookupType.EVENT_ACCOUNT_REF_TYPE, ObjectType.ACCOUNT, false, "OBJECT_TYPE_EVENT_ACCOUNT_REFERENCE"),
	
	EVENT_TO_PARTY("CFFACT.EVENT_ROLE", "PARTY_ID", "EVENT_ID", "EVENT_ROLE_TYPE_ID", "CFFACT.EVENT_ROLE_TYPE", StereotypeLookupType.EVENT_ROLE_TYPE, ObjectType.PARTY, false, "OBJECT_TYPE_EVENT_PARTY_ROLE"),
	PARTY_TO_EVENT("CFFACT.EVENT_ROLE", "EVENT_ID", "PARTY_ID", "EVENT_ROLE_TYPE_ID", "CFFACT.EVENT_ROLE_TYPE", StereotypeLookupType.EVENT_ROLE_TYPE, ObjectType.EVENT, false, "OBJECT_TYPE_EVENT_PARTY_ROLE"),
	
	TXN_TO_PARTY("CFFACT.TRANSACTION_ROLE", "PARTY_ID", "TRANSACTION_ID", "TXN_ROLE_TYPE_ID", "CFFACT.TRANSACTION_ROLE_TYPE", StereotypeLookupType.TRANSACTION_ROLE_TYPE, ObjectType.PARTY, false, "OBJECT_TYPE_TRANSACTION_ROLE"),
	PARTY_TO_TXN("CFFACT.TRANSACTION_ROLE", "TRANSACTION_ID", "PARTY_ID", "TXN_ROLE_TYPE_ID", "CFFACT.TRANSACTION_ROLE_TYPE", StereotypeLookupType.TRANSACTION_ROLE_TYPE, ObjectType.TRANSACTION, false, "OBJECT_TYPE_TRANSACTION_ROLE"),
	
	TXN_TO_EVENT("CFFACT.TRANSACTION_EVENT_RELATIONSHIP", "EVENT_ID", "TRANSACTION_ID", "TRANSACTION_EVENT_RELATIONSHIP_TYPE_ID", "CFFACT.TRANSACTION_EVENT_RELATIONSHIP_TYPE", StereotypeLookupType.TRANSACTION_EVENT_RELATIONSHIP_TYPE, ObjectType.EVENT, false, "OBJECT_TYPE_TRANSACTION_EVENT_RELATIONSHIP"),
	EVENT_TO_TXN("CFFACT.TRANSACTION_EVENT_RELATIONSHIP", "TRANSACTION_ID", "EVENT_ID", "TRANSACTION_EVENT_RELATIONSHIP_TYPE_ID", "CFFACT.TRANSACTION_EVENT_RELATIONSHIP_TYPE", StereotypeLookupType.TRANSACTION_EVENT_RELATIONSHIP_TYPE, ObjectType.TRANSACTION, false, "OBJECT_TYPE_TRANSACTION_EVENT_RELATIONSHIP"),
	/**
	 * Reflexive links keep both ends in one table as SRC_ and TRG_ columns; objectKey is the SRC_
	 * column and key the TRG_ column, and no reversed constant exists.
	 */
	TXN_TO_TXN("CFFACT.TRANSACTION_TRANSACTION_RELATIONSHIP", "SRC_TRANSACTION_ID", "TRG_TRANSACTION_ID", "TRANSACTION_RELATIONSHIP_TYPE_ID", "CFFACT.TRANSACTION_RELATIONSHIP_TYPE", StereotypeLookupType.TRANSACTION_RELATIONSHIP_TYPE, ObjectType.TRANSACTION, true, "OBJECT_TYPE_TRANSACTION_TRANSACTION_RELATIONSHIP"),
	
	EVENT_TO_EVENT("CFFACT.EVENT_RELATIONSHIP", "SRC_EVENT_ID", "TRG_EVENT_ID", "EV_RELATIONSHIP_TYPE_ID", "CFFACT.EVENT_RELATIONSHIP_TYPE", StereotypeLookupType.EVENT_RELATIONSHIP_TYPE, ObjectType.EVENT, true, "OBJECT_TYPE_EVENT_EVENT_RELATIONSHIP"),

	OBJECT_TO_OBJECT("CFFACT.PHYSICAL_OBJECT_PHYSICAL_OBJECT_RELATIONSHIP", "SRC_OBJECT_ID", "TRG_OBJECT_ID", "PHYSICAL_OBJECT_RELATIONSHIP_TYPE_ID", "CFFACT.PHYSICAL_OBJECT_RELATIONSHIP_TYPE", StereotypeLookupType.PHYSICAL_OBJECT_RELATIONSHIP_TYPE, ObjectType.PHYSICAL_OBJECT, true, "OBJECT_TYPE_PHYS_OBJ_PHYS_OBJ_RELATIONSHIP"),
	
	EVENT_TO_PHYSOBJ("CFFACT.PHYS_OBJ_EVENT_RELATIONSHIP", "OBJECT_ID", "EVENT_ID", "PO_EV_RELATIONSHIP_TYPE_ID", "CFFACT.PHYS_OBJ_EVENT_RELATIONSHIP_TYPE", StereotypeLookupType.PHYS_OBJ_EVENT_RELATIONSHIP_TYPE, ObjectType.PHYSICAL_OBJECT, false, "OBJECT_TYPE_EVENT_PHYSICAL_OBJECT_RELATIONSHIP"),
	PHYSOBJ_TO_EVENT("CFFACT.PHYS_OBJ_EVENT_RELATIONSHIP", "EVENT_ID", "OBJECT_ID", "PO_EV_RELATIONSHIP_TYPE_ID", "CFFACT.PHYS_OBJ_EVENT_RELATIONSHIP_TYPE", StereotypeLookupType.PHYS_OBJ_EVENT_RELATIONSHIP_TYPE, ObjectType.EVENT, false, "OBJECT_TYPE_EVENT_PHYSICAL_OBJECT_RELATIONSHIP"),
	
	TXN_TO_PHYSOBJ("CFFACT.PHYSICAL_OBJECT_TRANSACTION_ROLE", "OBJECT_ID", "TRANSACTION_ID", "PHYSICAL_OBJECT_TXN_ROLE_TYPE_ID", "CFFACT.PHYSICAL_OBJECT_TRANSACTION_ROLE_TYPE", StereotypeLookupType.PHYSICAL_OBJECT_TRANSACTION_ROLE_TYPE, ObjectType.PHYSICAL_OBJECT, false, "OBJECT_TYPE_TRANSACTION_PHYSICAL_OBJECT_RELATIONSHIP"),
	PHYSOBJ_TO_TXN("CFFACT.PHYSICAL_OBJECT_TRANSACTION_ROLE", "TRANSACTION_ID", "OBJECT_ID", "PHYSICAL_OBJECT_TXN_ROLE_TYPE_ID", "CFFACT.PHYSICAL_OBJECT_TRANSACTION_ROLE_TYPE", StereotypeLookupType.PHYSICAL_OBJECT_TRANSACTION_ROLE_TYPE, ObjectType.TRANSACTION, false, "OBJECT_TYPE_TRANSACTION_PHYSICAL_OBJECT_RELATIONSHIP"),
	
	PARTY_TO_ACCOUNT("CFFACT.ACCOUNT_ROLE", "ACCOUNT_ID", "PARTY_ID", "AC_ROLE_TYPE_ID", "CFFACT.ACCOUNT_ROLE_TYPE", StereotypeLookupType.ACCOUNT_ROLE_TYPE, ObjectType.ACCOUNT, false, "OBJECT_TYPE_PARTY_ACCOUNT_ROLE"),
	ACCOUNT_TO_PARTY("CFFACT.ACCOUNT_ROLE", "PARTY_ID", "ACCOUNT_ID", "AC_ROLE_TYPE_ID", "CFFACT.ACCOUNT_ROLE_TYPE", StereotypeLookupType.ACCOUNT_ROLE_TYPE, ObjectType.PARTY, false, "OBJECT_TYPE_PARTY_ACCOUNT_ROLE");
	
	/**
	 * Schema-qualified link table, shared by both directions of a pair.
	 */
	private String tableName;
	/**
	 * Column holding the id of the object reached, whose type is objectType.
	 */
	private String objectKey;
	/**
	 * Column holding the id of the object the link starts from.
	 */
	private String key;
	/**
	 * Column in the link table holding the link's type id.
	 */
	private String typeKey;
	/**
	 * Schema-qualified table that typeKey values refer to.
	 */
	private String lookupTable;
	/**
	 * Lookup constant paired with lookupTable for the same link type.
	 */
	private StereotypeLookupType lookupType;
	/**
	 * Type of the object named by objectKey, not of the starting object.
	 */
	private ObjectType objectType;
	/**
	 * True only for the three constants whose both columns hold ids of the same object type.
	 */
	private boolean reflexive;
	/**
	 * Type name shared by both directions of a pair, e.g. OBJECT_TYPE_PARTY_ACCOUNT_ROLE for
	 * PARTY_TO_ACCOUNT and ACCOUNT_TO_PARTY.
	 */
	private String objectTypeString;
	
	private ObjectReferenceType(String tableName, String objectKey, String key, String typeKey, String lookupTable, StereotypeLookupType lookupType, ObjectType objectType, boolean reflexive, String objectTypeString) {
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

	public String getKey() {
		return key;
	}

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

	public ObjectType getObjectType() {
		return objectType;
	}

	public boolean isReflexive() {
		return reflexive;
	}

	public String getObjectTypeString() {
		return objectTypeString;
	}
}
