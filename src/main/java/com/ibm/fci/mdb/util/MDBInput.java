/*
 * Turns an incoming JMS message into AnalysisRunParameters. readRunParameters gets the body
 * through getMessageText and unmarshals it as XML with CFXmlObject. Text messages give their text
 * directly. Bytes messages are read whole and decoded as UTF-8. Any other message type yields no
 * text and a null result, and any exception is logged at FINEST and also returns null, so callers
 * must handle null.
 */
package com.ibm.fci.mdb.util;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.analysis.message.AnalysisRunParameters;
import com.ibm.fci.common.util.CFXmlObject;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.logging.Level;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

public class MDBInput {

    
    /** Description of the Copyright */
    public final static String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n"
            + "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
            + "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
            + "(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\n"
            + "US Government Users Restricted Rights - Use, duplication or\n"
            + "disclosure restricted by GSA ADP Schedule Contract with\n"
            + "IBM Corp.\n\n";

 // Class
    private static final String CLS = MDBInput.class.getName();

    private static CFMLogger _logger = CFMLogger.getLogger(MDBInput.class.getPackage().getName());

    /**
     * A null result can mean an unsupported message type or a read or unmarshal failure, and the
     * caller cannot tell which.
     */
    public static AnalysisRunParameters readRunParameters(Message message) {
        final String METHOD_NAME = "readRunParameters";
        _logger.entering(CLS, METHOD_NAME, new Object[] {message});

        AnalysisRunParameters runParameters = null;
        try {

            String messageText = getMessageText(message);

            if (messageText != null) {

                runParameters = CFXmlObject.unmarshal(messageText, AnalysisRunParameters.class);
            }
        } catch (Exception ex) {
            _logger.logp(Level.FINEST, CLS, METHOD_NAME, //$NON-NLS-1$
                    CFReason.UNKNOWN_ERROR.getLocalizedMessage(Locale.getDefault(),
                            new Object[] { ex.getLocalizedMessage() }),
                    ex);
            // The early return skips the exiting trace, so a failed read leaves only the FINEST
            // error record.
            return null;
        }

        _logger.exiting(CLS, METHOD_NAME, new Object[] {String.valueOf(runParameters)});
        return runParameters;
    }

    private static String getMessageText(Message message) throws JMSException, UnsupportedEncodingException {

        String messageText = null;

        if (message instanceof TextMessage) {

            messageText = ((TextMessage)message).getText();

        } else if (message instanceof BytesMessage) {

            BytesMessage bytesMessage = (BytesMessage) message;

            // The array is sized from getBodyLength and filled by one readBytes call. Reading
            // advances the message's position, so the body can be read only once per message.
            long length = bytesMessage.getBodyLength();
            byte[] value = new byte[(int) length];
            bytesMessage.readBytes(value);
            messageText = new String(value, "UTF-8");
        }

        return messageText;
    }
}
