// Stand-in for the maker's messaging administration API (com.ibm.mq.pcf.MQCFIN): an integer PCF parameter.
package com.ibm.mq.pcf;

public class MQCFIN extends PCFParameter {

    public int parameter;
    public int value;

    public MQCFIN(int parameter, int value) {
        this.parameter = parameter;
        this.value = value;
    }

    @Override
    public int getParameter() {
        return parameter;
    }

    @Override
    public Object getValue() {
        return Integer.valueOf(value);
    }
}
