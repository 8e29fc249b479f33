package com.ibm.fci.dao.logical_object_engine.base.exceptions;

import com.ibm.fci.CFException;
import com.ibm.fci.CFReason;

/**
 * A failure while logical object instance data is turned into a statement.
 */
public class LogicalObjectPrepareException extends CFException {

	private static final long serialVersionUID = 1L;

	public LogicalObjectPrepareException(CFReason reason, Object... args) {
		super(reason, args);
	}

	public LogicalObjectPrepareException(CFReason reason, Object[] args, Throwable t) {
		super(reason, args, t);
	}
}
