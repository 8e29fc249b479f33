// Stand-in for the maker's messaging administration API (com.ibm.mq.pcf.PCFParameter): one parameter of a
// PCF command, an identifier with a value.
package com.ibm.mq.pcf;

public abstract class PCFParameter {

    public abstract int getParameter();

    public abstract Object getValue();
}
