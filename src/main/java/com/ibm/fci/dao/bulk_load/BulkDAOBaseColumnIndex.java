package com.ibm.fci.dao.bulk_load;

/**
 * Lets column enums expose their position in a CSV row.
 */
public interface BulkDAOBaseColumnIndex
{
	// Column index enums implement getIndex()
	int getIndex();
}
