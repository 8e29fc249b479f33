/*
 * Holds one shared integer constant for the bulk load package.
 */
package com.ibm.fci.dao.bulk_load;

public final class BulkDAOConstants
{
	/**
	 * Negative, so it differs from any non-negative index value.
	 */
	public final static int IGNORE = -1;
}
