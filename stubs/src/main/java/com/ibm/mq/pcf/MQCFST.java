// Stand-in for the maker's messaging administration API (com.ibm.mq.pcf.MQCFST): a string PCF parameter.
package com.ibm.mq.pcf;

public class MQCFST extends PCFParameter {

    public int parameter;
    public String string;

    public MQCFST(int parameter, String string) {
        this.parameter = parameter;
        this.string = string;
    }

    @Override
    public int getParameter() {
        return parameter;
    }

    @Override
    public Object getValue() {
        return string;
    }
}
