package com.ibm.fci.dao.metadatacache;

import com.ibm.fci.CFReason;

import java.util.Locale;

/**
 * Raised by the metadata cache when an element or logical object is not known to it, when the
 * cache cannot be loaded, or when its lock cannot be taken.
 */
public class MetadataCacheException extends Exception {

	private static final long serialVersionUID = 1L;

	private CFReason reason = null;
	private Object[] args = null;

	public MetadataCacheException(CFReason reason, Object... args) {
		this.reason = reason;
		this.args = args;
	}

	public MetadataCacheException(CFReason reason, Throwable cause, Object... args) {
		super(cause);
		this.reason = reason;
		this.args = args;
	}

	public CFReason getReason() {
		return reason;
	}

	public Object[] getArgs() {
		return args;
	}

	@Override
	public String getLocalizedMessage() {
		return reason == null ? null : reason.getLocalizedMessage(Locale.getDefault(), args);
	}
}
