// Stand-in for the maker's messaging client (com.ibm.mq.MQMessage): here only the reply of a PCF command, a
// sequence of values written by the PCF agent and read back, in the same order, by the PCF structures.
package com.ibm.mq;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

public class MQMessage {

    private final List<Object> values = new ArrayList<Object>();
    private int readPosition = 0;

    public MQMessage() {
    }

    public void writeObject(Object value) {
        values.add(value);
    }

    public Object readObject() throws EOFException {
        if (readPosition >= values.size()) {
            throw new EOFException("No more data in the message");
        }
        return values.get(readPosition++);
    }
}
