// Stand-in for the maker's messaging administration API (com.ibm.mq.pcf.MQCFH): the header of a PCF reply,
// read first from the reply message (command, reason); reason 0 means the command succeeded.
package com.ibm.mq.pcf;

import java.io.IOException;

import com.ibm.mq.MQMessage;

public class MQCFH {

    public int command;
    public int reason;

    public MQCFH(MQMessage message) throws IOException {
        this.command = ((Integer) message.readObject()).intValue();
        this.reason = ((Integer) message.readObject()).intValue();
    }
}
