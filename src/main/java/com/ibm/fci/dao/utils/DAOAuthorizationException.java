package com.ibm.fci.dao.utils;

import com.ibm.fci.CFReason;

/**
 * This exception is thrown whenever a user doesn't have authorization for the requested access.
 * <p>
 */
public class DAOAuthorizationException extends DAOException {

	private static final long	serialVersionUID	= 1L;

	/**
	 * Construct an exception that indicates the user isn't authorized for the requested access.
	 * <p>
	 * @param argReason Reason that identifies why the access was refused.
	 */
	public DAOAuthorizationException(CFReason argReason) {
		// Being a DAOException, this passes through DAOHandler's catch blocks unchanged and keeps
		// its reason instead of becoming UNKNOWN_ERROR.
		super(argReason);
	}

    /**
     * Construct an exception that indicates the user isn't authorized for the requested access.
     * <p>
     * @param argReason Reason that identifies the reason for some action failing
     * @param argArgs   These are the arguments to be substituted in the message based on the
     *                  reason specified.
     */
	public DAOAuthorizationException(CFReason argReason, Object[] argArgs) {
	    super(argReason, argArgs);
	}
}
