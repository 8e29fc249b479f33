/*
 * Holds String constants for the FCI_CEDM schema name and a set of CEDM_-prefixed names, with no
 * behaviour of its own.
 */
package com.ibm.fci.cm.cedm.pojo;

public class CDMConstants {

    /**
     * The trailing dot lets this be prefixed directly to any name below, so CDM_SCHEMA_NAME +
     * CDM_PARTY yields "FCI_CEDM.CEDM_PARTY" without the caller adding a separator.
     */
    public static final String CDM_SCHEMA_NAME = "FCI_CEDM.";
    /**
     * Every value equals its constant's name with the CDM_ prefix written as CEDM_, e.g.
     * CDM_PARTY_PROPERTY holds "CEDM_PARTY_PROPERTY"; new entries that follow the same pattern
     * stay easy to match.
     */
    public static final String CDM_ADDRESS_TYPE = "CEDM_ADDRESS_TYPE";
    public static final String CDM_COUNTRY_REGION = "CEDM_COUNTRY_REGION";
    public static final String CDM_FCI_RELATIONSHIP = "CEDM_FCI_RELATIONSHIP";
    public static final String CDM_GENDER = "CEDM_GENDER";
    public static final String CDM_INDIVIDUAL = "CEDM_INDIVIDUAL";
    public static final String CDM_INDIVIDUAL_IDENTIFICATION = "CEDM_INDIVIDUAL_IDENTIFICATION";
    public static final String CDM_INDIVIDUAL_IDENTIFICATION_TYPE = "CEDM_INDIVIDUAL_IDENTIFICATION_TYPE";
    public static final String CDM_MARITAL_STATUS = "CEDM_MARITAL_STATUS";
    public static final String CDM_ORGANIZATION = "CEDM_ORGANIZATION";
    public static final String CDM_ORGANIZATION_IDENTIFICATION = "CEDM_ORGANIZATION_IDENTIFICATION";
    public static final String CDM_ORGANIZATION_IDENTIFICATION_TYPE = "CEDM_ORGANIZATION_IDENTIFICATION_TYPE";
    public static final String CDM_PARTY = "CEDM_PARTY";
    public static final String CDM_PARTY_ADDRESS_REF = "CEDM_PARTY_ADDRESS_REF";
    public static final String CDM_PARTY_RELATIONSHIP = "CEDM_PARTY_RELATIONSHIP";
    public static final String CDM_PARTY_RELATIONSHIP_TYPE = "CEDM_PARTY_RELATIONSHIP_TYPE";
    public static final String CDM_RESOLVED_ENTITY = "CEDM_RESOLVED_ENTITY";
    public static final String CDM_STREET_ADDRESS = "CEDM_STREET_ADDRESS";
    public static final String CDM_PARTY_PROPERTY = "CEDM_PARTY_PROPERTY";
    public static final String CDM_PARTY_PROPERTY_TYPE = "CEDM_PARTY_PROPERTY_TYPE";
    
}
