// Stand-in for the maker's messaging administration API (com.ibm.mq.pcf.MQCFSL): a string list read from a
// PCF reply message after its header (parameter, strings).
package com.ibm.mq.pcf;

import java.io.IOException;

import com.ibm.mq.MQMessage;

public class MQCFSL {

    public int parameter;
    public String[] strings;

    public MQCFSL(MQMessage message) throws IOException {
        this.parameter = ((Integer) message.readObject()).intValue();
        this.strings = (String[]) message.readObject();
    }
}
