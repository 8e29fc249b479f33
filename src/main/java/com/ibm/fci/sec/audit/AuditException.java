/*
 * Checked exception that carries either an AuditError reason with optional message arguments, or a
 * plain message string. The String constructor leaves reason and args null, so a caller must check
 * getReason for null before using it.
 */
package com.ibm.fci.sec.audit;

import com.ibm.fci.sec.audit.interfaces.AuditError;

public class AuditException extends Exception {
    public static final String COPYRIGHT =
            "\n\n" +
            "Licensed Materials - Property of Example Vendor\n\n" +
            "Example Product PID 0000-000\n\n" +
            "(C) Copyright Example Vendor 2018  All Rights Reserved\n\n";
    
    private static final long serialVersionUID = 1L;
    
    private AuditError reason = null;
    private Object[] args = null;
    
    public AuditException(AuditError reason) {
        this.reason = reason;
    }

    /**
     * The args array is kept as given; getArgs returns that same reference.
     */
    public AuditException(AuditError reason, Object[] args) {
        this.reason = reason;
        this.args = args;
    }

    public AuditException(String msg) {
        super(msg);
    }

    public AuditError getReason() {
        return reason;
    }

    public Object[] getArgs() {
        return args;
    }
}
