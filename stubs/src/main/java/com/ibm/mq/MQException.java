// Stand-in for the maker's messaging client (com.ibm.mq.MQException): a failed queue manager call, with the
// completion code and reason code of the call.
package com.ibm.mq;

public class MQException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int MQCC_FAILED = 2;

    public final int completionCode;
    public final int reasonCode;

    public MQException(int completionCode, int reasonCode, String message) {
        super(message + " (completion code " + completionCode + ", reason " + reasonCode + ")");
        this.completionCode = completionCode;
        this.reasonCode = reasonCode;
    }
}
