package com.ibm.fci.bulk_load;

/**
 * Constants applicable to the bulk load
 */
public class BulkLoadConstants {
    
    /**
     * Same values as the private type constants in BulkLoadBatchlet; keep both in step.
     */
    public static final String CSV_TYPE_INDIVIDUAL = "Individual";				
	public static final String CSV_TYPE_ORGANIZATION = "Organization";

}
