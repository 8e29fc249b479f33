/*
 * A checked exception type that adds no fields, constructors or behavior of its own.
 */
package com.ibm.fci.batch.step;

public class BulkLoadIncludeException extends Exception {
	
	private static final long serialVersionUID = 1L;

}
